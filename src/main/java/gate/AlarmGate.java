package gate;

import com.renvatro.android.smartpanicsNG.domain.AlarmData;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import xf.AlarmTypes;

/**
 * Whether the panic alarm's map is to be opened: while a panic alarm runs, the map stays in front
 * of the home screen.
 */
public class AlarmGate {

    public static boolean isPanicAlarmRunning() {
        AlarmData alarm = AlarmBackgroundService.currentAlarm;
        return alarm != null && AlarmTypes.ALARM_A.equals(alarm.getAlarm());
    }
}
