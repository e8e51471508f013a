package common;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import java.io.File;

public class AppConstants {

    // SharedPreferences files.
    public static final String SMS_BACKUP_PREFS = "SMS_BACKUP";
    public static final String CONFIGURATION_PREFS = "CONFIGURATION";

    // Images of the account's branding, downloaded from the reader's images URL into the app's
    // private files.
    public static final String LOGO_BUTTON_PATH = new File(RenvaTroApplication.getInstance().getFilesDir(), "logo_button.png").getPath();
    public static final String BACKGROUND_PATH = new File(RenvaTroApplication.getInstance().getFilesDir(), "background.png").getPath();
    public static final String ALTERNATE_LOGO_PATH = new File(RenvaTroApplication.getInstance().getFilesDir(), "alternate_logo.png").getPath();

    public static final String LOGO_BUTTON_URL = "/logo_button.png";
    public static final String BACKGROUND_URL = "/background.png";
    public static final String ALTERNATE_LOGO_URL = "/alternate_logo.png";

    // The server parameter that the "I am here" alert reads: how far from the phone, in metres,
    // the alert's point may be moved.
    public static final String PARAMETERS_PATH = "/rest/parametros/?codigo=DISTANCIAESTOYAQUI";

    // The Flic button SDK's credentials are issued to the app's publisher by the vendor; they are
    // not part of the sources.
    public static final String FLIC_APP_ID = "";
    public static final String FLIC_APP_SECRET = "";
}
