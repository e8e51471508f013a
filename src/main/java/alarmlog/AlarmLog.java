package alarmlog;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import alarm.AlarmPrefs;
import logging.DebugLogger;
import utils.AppUtils;

/**
 * Keeps the alarms the user raises: the last one in the alarm preferences, each one in the log.
 */
public class AlarmLog {

    public static void record(String alarm) {
        AlarmPrefs.setLastAlarm(alarm);
        String timestamp = AppUtils.getTimestamp();
        new DebugLogger().logEvent(alarm, timestamp.substring(0, 8), timestamp.substring(8, 14), "ALARM SENT", RenvaTroApplication.getServerConfig().getName(), "");
    }
}
