package flic;

/**
 * Stands in for the Flic 1 button SDK's button callback: a class whose callbacks do nothing until
 * overridden.
 */
public abstract class FlicButtonCallback {

    public void onClick(FlicButton button, boolean wasQueued, int timeDiff, boolean lastQueued, boolean isHold) {
    }

    public void onConnect(FlicButton button) {
    }

    public void onDisconnect(FlicButton button, int reason, boolean wasConnected) {
    }
}
