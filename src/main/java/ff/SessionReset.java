package ff;

import session.SessionManager;

/**
 * Forgets the session of the previous server (its login reply and what came with it) before the
 * app connects to another one.
 */
public class SessionReset {

    public static void clearSession() {
        SessionManager.clear();
    }
}
