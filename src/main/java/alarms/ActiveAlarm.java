package alarms;

import com.renvatro.android.smartpanicsNG.domain.AlarmData;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

/**
 * The alarm the background alarm service is running, or null when none runs.
 */
public class ActiveAlarm {

    public static String getActiveAlarm() {
        AlarmData alarm = AlarmBackgroundService.currentAlarm;
        return alarm != null ? alarm.getAlarm() : null;
    }
}
