package app.preferences;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import app.login.model.AccountConfig;
import app.login.model.LoginResponse;
import session.SessionManager;

/**
 * Which sections the notification centre shows: messages and chats from the login's
 * configuration, polls from the heartbeat's (1 = shown), "here I am" with the home button's
 * visibility and text.
 */
public class FeatureFlags {

    public int getMessagesEnabled() {
        AccountConfig config = getLoginConfig();
        return config == null ? 0 : config.getMessagesEnabled();
    }

    public int getChatEnabled() {
        AccountConfig config = getLoginConfig();
        return config == null ? 0 : config.getChatEnabled();
    }

    public int getPollsEnabled() {
        return SessionManager.getBtnEncuestas();
    }

    public int getHereIAmEnabled() {
        return SessionManager.getIAmHereButtonVisible();
    }

    public String getHereIAmLabel() {
        return SessionManager.getIAmHereButtonText();
    }

    private AccountConfig getLoginConfig() {
        LoginResponse loginResponse = RenvaTroApplication.getLoginResponse();
        return loginResponse == null ? null : loginResponse.getConfig();
    }
}
