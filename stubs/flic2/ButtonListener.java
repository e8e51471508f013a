package flic2;

/**
 * Stands in for the Flic 2 SDK's button listener (Flic2ButtonListener of io.flic.flic2libandroid):
 * a class whose callbacks do nothing until overridden.
 */
public class ButtonListener {

    public void onClick(FlicButton button, boolean wasQueued, boolean lastQueued, long timestamp, boolean isClick, boolean isHold) {
    }

    public void onConnect(FlicButton button) {
    }

    public void onDisconnect(FlicButton button) {
    }
}
