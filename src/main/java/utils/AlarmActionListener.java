package utils;

/**
 * The alarms of the home screen: A panic, B on my way, C fire, D assistance, and its shortcut
 * buttons (0 to 5).
 */
public interface AlarmActionListener {
    void onAlarmA();

    void onAlarmB();

    void onAlarmC();

    void onAlarmD();

    void onShortcutSelected(int buttonId);
}
