package devicesettings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file of the device's settings.
 */
public class DevicePreferences {

    static SharedPreferences preferences;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("DEVICE_PREFS", Context.MODE_PRIVATE);
    }
}
