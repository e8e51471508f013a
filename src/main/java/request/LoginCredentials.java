package request;

/**
 * The body of the login: {"user": name, "password": phone}.
 */
public class LoginCredentials {

    private final String user;
    private final String password;

    public LoginCredentials(String user, String password) {
        this.user = user;
        this.password = password;
    }
}
