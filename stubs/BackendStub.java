// Stand-in for the real back-end, which is not part of this project: serves the two calls the client
// makes under /ubi/dispatch, keeps the users in memory and prints the confirmation code instead of
// mailing it. Start it with: java stubs/BackendStub.java [port]   (listens on 127.0.0.1, default 8080)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class BackendStub {

    private static class User {
        String login;
        String confirmationCode;
    }

    // users by e-mail
    private static final Map<String, User> users = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        serve(server, "/ubi/dispatch/user/register", BackendStub::register);
        serve(server, "/ubi/dispatch/user/confirmEmail", BackendStub::confirmEmail);
        server.start();
        System.out.println("back-end stand-in listening on http://127.0.0.1:" + port + "/ubi");
    }

    private static String register(Map<String, String> form) {
        String login = form.get("login");
        String email = form.get("email");
        String password = form.get("password");
        if (isEmpty(login) || isEmpty(email) || isEmpty(password)) {
            return error("login, email and password are required");
        }
        if (users.containsKey(email)) {
            return error("e-mail is already registered");
        }
        for (User other : users.values()) {
            if (other.login.equals(login)) {
                return error("login is already taken");
            }
        }
        User user = new User();
        user.login = login;
        user.confirmationCode = String.format("%06d", random.nextInt(1000000));
        users.put(email, user);
        System.out.println("confirmation code for " + email + ": " + user.confirmationCode);
        return "{\"status\":\"success\"}";
    }

    private static String confirmEmail(Map<String, String> form) {
        User user = users.get(form.get("email"));
        if (user == null || !user.confirmationCode.equals(form.get("confirmationCode"))) {
            return error("wrong e-mail or confirmation code");
        }
        return "{\"status\":\"success\"}";
    }

    private static String error(String message) {
        return "{\"status\":\"error\",\"message\":\"" + message + "\"}";
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    // serves the exact path only; anything below it, like any other path, is 404
    private static void serve(HttpServer server, String path, Function<Map<String, String>, String> call) {
        server.createContext(path, ex -> {
            if (!ex.getRequestURI().getPath().equals(path)) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = call.apply(readForm(ex)).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (!kv[0].isEmpty()) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return form;
    }
}
