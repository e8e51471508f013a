package config;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

/**
 * Loads the account's configuration again, from the server now set: a login that stores and
 * applies it.
 */
public class ConfigLoader {

    public static void reload() {
        RenvaTroApplication.getInstance().login();
    }
}
