/*
 * Tests UserService through a real RequestService aimed at a TestBackend whose default answer is
 * an error status. Tests expecting true therefore switch the answer to success first. The results
 * checked here follow the answer's status field, and each request lands under /ubi/dispatch/user.
 */
package com.calvodor.insuco.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Test;

public class UserServiceTest {
    private final TestBackend backend;
    private final UserService userService;

    public UserServiceTest() throws Exception {
        backend = new TestBackend("{\"status\":\"error\"}");
        userService = new UserService(new RequestService(backend.url()));
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void registerIsRefusedOnAnotherStatus() {
        assertFalse(userService.register("alice", "alice@mail.example", "secret"));
        assertEquals("/ubi/dispatch/user/register", backend.paths.get(0));
    }

    @Test
    public void confirmEmailSendsTheCodeAndReadsTheStatus() {
        backend.answer = "{\"status\":\"success\"}";
        assertTrue(userService.confirmEmail("alice@mail.example", "123456"));
        assertEquals("/ubi/dispatch/user/confirmEmail", backend.paths.get(0));
        // The field names are read from the UserService.ConfirmEmail constants, so the check
        // follows any renaming of them. The e-mail value is URL-encoded in the body.
        assertEquals(new HashSet<>(Arrays.asList(UserService.ConfirmEmail.email + "=alice%40mail.example",
                UserService.ConfirmEmail.confirmationCode + "=123456")), backend.fields(0));

        // An error status still gives false when it carries an extra message field.
        backend.answer = "{\"status\":\"error\",\"message\":\"wrong code\"}";
        assertFalse(userService.confirmEmail("alice@mail.example", "654321"));
    }
}
