package flic;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands in for a paired button of the Flic 1 button SDK: its address, uuid, name, connection
 * state and callbacks. {@link #press(boolean)} makes it report a click or a hold, as pressing the
 * real button does.
 */
public class FlicButton {

    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    /** Disconnect reason when the app itself ends the connection. */
    private static final int REASON_CANCELLED = 9;

    private final String address;
    private final String uuid;
    private final String name;
    private int state = STATE_DISCONNECTED;
    private final List<FlicButtonCallback> callbacks = new CopyOnWriteArrayList<>();

    public FlicButton(String address, String uuid, String name) {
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

    public String getId() {
        return address;
    }

    public int getState() {
        return state;
    }

    public void connect() {
        if (state != STATE_CONNECTED) {
            state = STATE_CONNECTED;
            for (FlicButtonCallback callback : callbacks) {
                callback.onConnect(this);
            }
        }
    }

    void disconnect() {
        if (state != STATE_DISCONNECTED) {
            boolean wasConnected = state == STATE_CONNECTED;
            state = STATE_DISCONNECTED;
            for (FlicButtonCallback callback : callbacks) {
                callback.onDisconnect(this, REASON_CANCELLED, wasConnected);
            }
        }
    }

    /**
     * There is no LED to light; the pattern is logged.
     */
    public void setLedPattern(int first, int second, int third, int fourth) {
        Log.d("FlicButton", "LED " + first + " " + second + " " + third + " " + fourth + " on " + address);
    }

    public void addListener(FlicButtonCallback callback) {
        callbacks.add(callback);
    }

    public void removeListener(FlicButtonCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The user presses the button: a hold when hold is true, else a click. Only a connected
     * button reports it.
     */
    public void press(boolean hold) {
        if (state == STATE_CONNECTED) {
            for (FlicButtonCallback callback : callbacks) {
                callback.onClick(this, false, 0, false, hold);
            }
        }
    }
}
