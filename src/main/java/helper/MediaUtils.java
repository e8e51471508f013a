package helper;

import android.content.Context;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

/**
 * The app's sound and recording run in the alarm service (siren, audio clips); stopping that
 * service silences them.
 */
public class MediaUtils {

    private final Context context;

    public MediaUtils(Context context) {
        this.context = context;
    }

    public void stopAll() {
        context.stopService(new Intent(context, AlarmBackgroundService.class));
    }
}
