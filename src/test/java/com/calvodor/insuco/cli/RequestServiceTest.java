/*
 * Exercises RequestService against a local TestBackend that answers {"status":"success"} to every
 * path unless a test changes its answer. It checks four things: cookie handling across calls, null
 * for answers that are not a JSON object, null when nothing answers, and the login/logout results.
 */
package com.calvodor.insuco.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class RequestServiceTest {
    private final TestBackend backend;
    private final RequestService requestService;

    public RequestServiceTest() throws Exception {
        backend = new TestBackend("{\"status\":\"success\"}");
        requestService = new RequestService(backend.url());
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void cookieSetByOneAnswerGoesBackOnTheNextRequest() {
        backend.setCookie = "session=abc123; Path=/ubi; HttpOnly";
        // The client is given "/user/login", but the backend sees "/ubi/dispatch/user/login",
        // which is the base URL, then /dispatch, then the path.
        assertEquals("success", requestService.performRequest("/user/login", null).get("status"));
        backend.setCookie = null;
        requestService.performRequest("/user/profile", null);
        requestService.performRequest("/user/profile", null);
        // The first request carries no Cookie header, hence the null. Later ones send back only
        // the name=value pair, without Path or HttpOnly. The cookie keeps being sent after the
        // server stops setting it.
        assertEquals(Arrays.asList(null, "session=abc123", "session=abc123"), backend.cookies);
        assertEquals(Arrays.asList("/ubi/dispatch/user/login", "/ubi/dispatch/user/profile",
                "/ubi/dispatch/user/profile"), backend.paths);
    }

    @Test
    public void answerThatIsNotAJsonObjectGivesNull() {
        backend.answer = "[\"success\"]";
        assertNull(requestService.performRequest("/user/register", null));
        backend.answer = "<html>not json</html>";
        assertNull(requestService.performRequest("/user/register", null));
    }

    @Test
    public void backEndThatDoesNotAnswerGivesNull() {
        // With the server stopped the connection fails. performRequest gives null instead of
        // throwing, and UserService.register turns that into false.
        backend.stop();
        assertNull(requestService.performRequest("/user/register", null));
        assertFalse(new UserService(requestService).register("alice", "alice@mail.example", "secret"));
    }

    @Test
    public void loginAndLogoutReportSuccess() {
        // The backend answers success on every path, so these checks hold whichever paths login
        // and logout call.
        assertTrue(requestService.login());
        assertTrue(requestService.logout());
    }
}
