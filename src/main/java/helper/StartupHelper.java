package helper;

import android.content.Context;

import java.io.File;

/**
 * Prepares the folder where the app keeps its recordings, photos and logs.
 */
public class StartupHelper {

    private final Context context;

    public StartupHelper(Context context) {
        this.context = context;
    }

    public void run() {
        File folder = new File(context.getExternalFilesDir(null), "SmartPanics");
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
}
