package xf;

/**
 * The alarm kinds, button actions and button types the app compares and sends.
 *
 * One alarm kind goes by several names: the home buttons (ALARM_A..D), the Flic actions
 * (ALARM_1..3), the other button services (ALARM_PANIC, ...) and the SOS of the application all
 * start the same alarms, so their values are those of PANIC, ON_THE_GO, FIRE and ASSISTANCE. The
 * same holds for a button's stored action: the action chosen on the action screen (ACTION_*) is
 * the one the button services compare (TYPE_*, BT_ACTION_*) and the one a button alarm waits
 * with (BUTTON_*).
 */
public class AlarmTypes {

    // Alarm kinds, as the alarm service compares and names them.
    public static final String PANIC = "PANIC";
    public static final String ON_THE_GO = "ON_THE_GO";
    public static final String FIRE = "FIRE";
    public static final String ASSISTANCE = "ASSISTANCE";

    public static final String SOS = PANIC;

    public static final String ALARM_A = PANIC;
    public static final String ALARM_B = ON_THE_GO;
    public static final String ALARM_C = FIRE;
    public static final String ALARM_D = ASSISTANCE;

    public static final String ALARM_1 = PANIC;
    public static final String ALARM_2 = FIRE;
    public static final String ALARM_3 = ASSISTANCE;

    public static final String ALARM_PANIC = PANIC;
    public static final String ALARM_FIRE = FIRE;
    public static final String ALARM_MEDICAL = ASSISTANCE;

    // Tag of the event sent when the user rejects the license.
    public static final String EVENT_LICENSE = "LICENSE";

    // Action associated with a panic button: the ids of the action screen's list (1 panic,
    // 2 fire, 3 assistance).
    public static final String ACTION_PANIC = "1";
    public static final String ACTION_FIRE = "2";
    public static final String ACTION_ASSISTANCE = "3";

    public static final String TYPE_1 = ACTION_PANIC;
    public static final String TYPE_2 = ACTION_FIRE;
    public static final String TYPE_3 = ACTION_ASSISTANCE;

    public static final String BT_ACTION_PANIC = ACTION_PANIC;
    public static final String BT_ACTION_FIRE = ACTION_FIRE;
    public static final String BT_ACTION_MEDICAL = ACTION_ASSISTANCE;

    public static final String BUTTON_A = ACTION_PANIC;
    public static final String BUTTON_C = ACTION_FIRE;
    public static final String BUTTON_D = ACTION_ASSISTANCE;

    // Actions of the intents that start and stop the button services.
    public static final String ACTION_START = "com.renvatro.android.AlertaDelta2.START_BUTTON_SERVICE";
    public static final String STOP_ACTION = "com.renvatro.android.AlertaDelta2.STOP_BUTTON_SERVICE";

    // Button types of the account configuration.
    public static final int FLIC = 1;
    public static final int VALRT = 2;
    public static final int GARNET = 5;
    public static final int KBEACON = 6;

    public static final int BUTTON_TYPE_BT = FLIC;
    public static final int BUTTON_TYPE_VALRT = VALRT;
    public static final int BUTTON_TYPE_VALRT_ALT = 3;
    public static final int BUTTON_TYPE_VALRT_OTHER = 4;

    // What the scan result page shows: a found button.
    public static final int TYPE_BUTTON = 1;

    // Kinds of the events kept in the pending events queue.
    public static final int EVENT = 1;
    public static final int FILE = 2;

    // Minutes between two heartbeats.
    public static final int HEART_BEAT = 15;

    // Interval, in milliseconds, of the location updates a web page waits for.
    public static final long LOCATION = 60 * 1000L;

    // Scheme put in front of a server address typed without one.
    public static final String scheme = "http";

    // Set while the button test screen is open: a button press is then a test, not an alarm.
    public static boolean testInProgress = false;
}
