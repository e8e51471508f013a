package flic;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import eg.FlicScanner;

/**
 * Stands in for the client of the Flic 1 button SDK (the partner-only standalone library, which no
 * public repository serves). It keeps the paired buttons in memory and owns the one scanner.
 */
public class FlicClient {

    private static FlicClient instance;

    private final List<FlicButton> buttons = new ArrayList<>();
    private final FlicScanner scanner = new FlicScanner(buttons);

    private FlicClient() {
    }

    /**
     * The stand-in checks no app credentials; it only makes sure the client exists.
     */
    public static synchronized void init(Context context, String appId, String appSecret) {
        getInstance();
    }

    public static synchronized FlicClient getInstance() {
        if (instance == null) {
            instance = new FlicClient();
        }
        return instance;
    }

    /**
     * A copy, so callers may forget buttons while they walk it.
     */
    public List<FlicButton> getButtons() {
        synchronized (buttons) {
            return new ArrayList<>(buttons);
        }
    }

    public void disconnectAll() {
        for (FlicButton button : getButtons()) {
            button.disconnect();
        }
    }

    public void forgetButton(FlicButton button) {
        synchronized (buttons) {
            buttons.remove(button);
        }
        button.disconnect();
    }

    public FlicScanner getScanner() {
        return scanner;
    }

    public void cancelScan() {
        scanner.cancel();
    }
}
