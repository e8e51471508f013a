package flic2;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a paired button of the Flic 2 SDK (Flic2Button of io.flic.flic2libandroid): its
 * address, uuid, name, connection state (0 disconnected, 3 connected and ready) and listeners.
 * {@link #press(boolean)} makes it report a click or a hold, as pressing the real button does.
 */
public class FlicButton {

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTED_READY = 3;

    private final String address;
    private final String uuid;
    private final String name;
    private int state = STATE_DISCONNECTED;
    private final List<ButtonListener> listeners = new CopyOnWriteArrayList<>();

    FlicButton(String address, String uuid, String name) {
        this.address = address;
        this.uuid = uuid;
        this.name = name;
    }

    public String getUuid() {
        return uuid;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    public int getState() {
        return state;
    }

    public void connect() {
        if (state != STATE_CONNECTED_READY) {
            state = STATE_CONNECTED_READY;
            for (ButtonListener listener : listeners) {
                listener.onConnect(this);
            }
        }
    }

    void disconnect() {
        if (state != STATE_DISCONNECTED) {
            state = STATE_DISCONNECTED;
            for (ButtonListener listener : listeners) {
                listener.onDisconnect(this);
            }
        }
    }

    public void addListener(ButtonListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ButtonListener listener) {
        listeners.remove(listener);
    }

    /**
     * The user presses the button: a hold when hold is true, else a click. Only a connected
     * button reports it.
     */
    public void press(boolean hold) {
        if (state == STATE_CONNECTED_READY) {
            for (ButtonListener listener : listeners) {
                listener.onClick(this, false, true, System.currentTimeMillis(), !hold, hold);
            }
        }
    }
}
