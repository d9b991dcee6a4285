/*
 * Runs Main.main against a TestBackend whose base URL is handed over through the serviceUrl system
 * property, with standard output captured in a buffer. It then checks the printed message, that
 * exactly one request went to the register path, and that its form fields are the demo user's.
 */
import static org.junit.Assert.assertEquals;

import com.calvodor.insuco.cli.TestBackend;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class MainTest {

    @Test
    public void startRegistersTheDemoUserAtTheServiceUrlSetting() throws Exception {
        TestBackend backend = new TestBackend("{\"status\":\"success\"}");
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("serviceUrl", backend.url());
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[0]);
        } finally {
            System.setOut(stdout);
            System.clearProperty("serviceUrl");
            backend.stop();
        }
        assertEquals("Registered successfully", printed.toString().trim());
        assertEquals(Arrays.asList("/ubi/dispatch/user/register"), backend.paths);
        // The body's fields are compared as a set, so their order does not matter. The '@' of the
        // e-mail arrives percent-encoded as %40.
        assertEquals(new HashSet<>(Arrays.asList("login=demo_user", "email=demo_user%40mail.example",
                "password=password-placeholder")), backend.fields(0));
    }
}
