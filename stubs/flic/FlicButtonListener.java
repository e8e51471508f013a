package flic;

/**
 * Stands in for the Flic 1 button SDK's button listener, the callback that apps subclass.
 */
public abstract class FlicButtonListener extends FlicButtonCallback {
}
