package setup;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import session.SessionManager;

/**
 * The texts of the server chosen by language: when the server changes, the translations of the
 * previous one are dropped until the next login brings the new ones.
 */
public class LanguageSetup {

    public static void reset() {
        RenvaTroApplication.getReaderConfig().setTranslation(null);
        RenvaTroApplication.getReaderConfig().setSecondaryTranslation(null);
        SessionManager.setTranslation(null);
        SessionManager.setSecondaryTranslation(null);
    }
}
