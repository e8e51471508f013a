package yb;

/**
 * Intent actions of the button services, passed by name.
 */
public enum ServiceAction {
    START_SCAN,
    STOP_SERVICE
}
