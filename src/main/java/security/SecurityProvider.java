package security;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * The credentials the app's requests carry: the account's token from the login.
 */
public class SecurityProvider {

    private static SecurityProvider defaultProvider;

    public static synchronized SecurityProvider getDefault() {
        if (defaultProvider == null) {
            defaultProvider = new SecurityProvider();
        }
        return defaultProvider;
    }

    public String getToken() {
        return RenvaTroApplication.getInstance().getAwccToken();
    }
}
