package flags;

/**
 * Marks that this session reached the home screen straight from a login, without the device-lock
 * confirmation.
 */
public class SessionFlags {

    private static boolean fromLogin = false;

    public static void setFromLogin(boolean value) {
        fromLogin = value;
    }
}
