/*
 * Wraps account operations around RequestService. Each operation packs its arguments into form
 * parameters under the key names held in the nested constant classes and posts them to a /user
 * path. It answers true only when the returned JSON object has a String status equal to success. A
 * null reply, a missing or non-string status and any other status value all give false, so a
 * caller cannot tell a transport failure from a refusal.
 */
package com.calvodor.insuco.cli;

import java.util.Properties;

import org.json.simple.JSONObject;

public class UserService {

    private RequestService requestService;

    public UserService(RequestService requestService) {
        this.requestService = requestService;
    }

    /**
     * Form field names used as parameter keys by register.
     */
    public static class Register {
        public static final String login = "login";
        public static final String email = "email";
        public static final String password = "password";
    }

    /**
     * Form field names used as parameter keys by confirmEmail.
     */
    public static class ConfirmEmail {
        public static final String email = "email";
        public static final String confirmationCode = "confirmationCode";
    }
    public static class SendConfirmation {
        public static final String login = "login";
    }

    public boolean register(String login, String email, String password) {

        // Properties is a Hashtable, so a null login, email or password makes put throw
        // NullPointerException before the RequestService check and before any request.
        Properties parameters = new Properties();
        parameters.put(Register.login, login);
        parameters.put(Register.email, email);
        parameters.put(Register.password, password);

        if (requestService == null) {
            throw new RuntimeException("RequestService was not configured");
        }
        JSONObject ret = requestService.performRequest("/user/register", parameters);
        // Example: {"status":"success"} gives true, while {"status":"error"}, {"status":1}, {} or
        // a null reply give false.
        if (ret != null && ret.containsKey("status")) {
            Object status = ret.get("status");
            if (status != null && status instanceof String && status.toString().equals("success")) {

                return true;
            } else {

                return false;
            }
        }

        return false;
    }

    public boolean confirmEmail(String email, String confirmationCode) {
        Properties parameters = new Properties();
        parameters.put(ConfirmEmail.email, email);
        parameters.put(ConfirmEmail.confirmationCode, confirmationCode);

        if (requestService == null) {
            throw new RuntimeException("RequestService was not configured");
        }
        // The reply is judged the same way as in register.
        JSONObject ret = requestService.performRequest("/user/confirmEmail", parameters);
        if (ret != null && ret.containsKey("status")) {
            Object status = ret.get("status");
            if (status != null && status instanceof String && status.toString().equals("success")) {
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
