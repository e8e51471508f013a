package flic2;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import dg.ButtonCallback;

/**
 * Stands in for the Flic 2 SDK's button manager (Flic2Manager of io.flic.flic2libandroid, which
 * Maven Central does not serve). It keeps the paired buttons in memory and runs one scan at a
 * time; there is no radio, so a button enters the scan through {@link #advertise}.
 */
public class ButtonManager {

    private static final ButtonManager instance = new ButtonManager();

    private final List<FlicButton> buttons = new ArrayList<>();
    private ButtonCallback scanCallback;

    private ButtonManager() {
    }

    /**
     * Callbacks are made on the caller's thread, so the handler is not kept.
     */
    public static void init(Context context, Handler handler) {
    }

    public static ButtonManager getInstance() {
        return instance;
    }

    /**
     * A copy, so callers may forget buttons while they walk it.
     */
    public synchronized List<FlicButton> getButtons() {
        return new ArrayList<>(buttons);
    }

    public synchronized void removeButton(FlicButton button) {
        buttons.remove(button);
        button.disconnect();
    }

    public void startScan(ButtonCallback callback) {
        scanCallback = callback;
        callback.onScanStarted();
    }

    public void stopScan() {
        scanCallback = null;
    }

    /**
     * A button in pairing mode comes into range, as when the user presses a new button during a
     * scan. A running scan pairs and connects it and reports it; an already paired button is
     * reported as such. Returns the button, or null when no scan is running.
     */
    public FlicButton advertise(String address, String uuid, String name) {
        ButtonCallback callback = scanCallback;
        if (callback == null) {
            return null;
        }
        for (FlicButton button : getButtons()) {
            if (button.getAddress().equals(address)) {
                callback.onButtonAlreadyConnected(button);
                return button;
            }
        }
        callback.onSyncing(address);
        FlicButton button = new FlicButton(address, uuid, name);
        synchronized (this) {
            buttons.add(button);
        }
        button.connect();
        scanCallback = null;
        callback.onScanFinished();
        callback.onButtonFound(0, 0, button);
        return button;
    }
}
