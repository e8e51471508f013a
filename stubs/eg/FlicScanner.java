package eg;

import java.util.List;

import flic.FlicButton;

/**
 * Stands in for the scanner of the Flic 1 button SDK. It scans while a listener is set; there is
 * no radio, so a button enters the scan through {@link #advertise}.
 */
public class FlicScanner {

    public interface Listener {
        void onDiscovered(FlicScanner scanner, String bdaddr, int rssi, boolean isPrivate, int pairStatus);

        void onError(FlicScanner scanner, int errorCode);

        void onCompleted(FlicScanner scanner, FlicButton button);

        void onBleConnected(FlicScanner scanner, String bdaddr);
    }

    private static final int RSSI = -50;

    private final List<FlicButton> pairedButtons;
    private Listener listener;

    /**
     * pairedButtons is the client's list, which a completed scan adds to.
     */
    public FlicScanner(List<FlicButton> pairedButtons) {
        this.pairedButtons = pairedButtons;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void cancel() {
        listener = null;
    }

    /**
     * A button comes into range while the scan runs. A private button is only reported as
     * discovered (it must be held until it turns public); a public one is connected, paired and
     * reported, which ends the scan. Returns the paired button, or null.
     */
    public FlicButton advertise(String bdaddr, String uuid, String name, boolean isPrivate) {
        Listener current = listener;
        if (current == null) {
            return null;
        }
        current.onDiscovered(this, bdaddr, RSSI, isPrivate, 0);
        if (isPrivate) {
            return null;
        }
        current.onBleConnected(this, bdaddr);
        FlicButton button = new FlicButton(bdaddr, uuid, name);
        button.connect();
        synchronized (pairedButtons) {
            pairedButtons.add(button);
        }
        listener = null;
        current.onCompleted(this, button);
        return button;
    }
}
