package events;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's event bus, the one the application listens on.
 */
public class AlarmNotifier {

    public static EventBus getInstance() {
        return EventBus.getDefault();
    }
}
