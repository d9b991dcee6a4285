/*
 * Builds a RequestService from the serviceUrl system property, falling back to a built-in address,
 * then registers one fixed account through UserService and prints whether the back end reported
 * success.
 */
import com.calvodor.insuco.cli.RequestService;
import com.calvodor.insuco.cli.UserService;

public class Main {
    public static void main(String[] args) {
        // create request service to talk to the back-end
        RequestService reqServ = new RequestService(System.getProperty("serviceUrl", "http://203.0.113.10/ubi"));

        // register user
        boolean res = new UserService(reqServ).register("demo_user", "demo_user@mail.example", "password-placeholder");
        if (res) {
            System.out.println("Registered successfully");
        } else {
            System.out.println("Unable to register");
        }
    }
}
