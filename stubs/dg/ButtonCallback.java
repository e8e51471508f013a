package dg;

import flic2.FlicButton;

/**
 * Stands in for the Flic 2 SDK's scan callback (Flic2ScanCallback of io.flic.flic2libandroid).
 * onButtonFound's first argument is the result, 0 for success.
 */
public interface ButtonCallback {

    void onScanStarted();

    default void onScanFinished() {
    }

    void onButtonFound(int event, int message, FlicButton button);

    void onButtonAlreadyConnected(FlicButton button);

    void onSyncing(String mac);
}
