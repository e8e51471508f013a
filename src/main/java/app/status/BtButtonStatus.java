package app.status;

/**
 * What a button service reports about pairing its button.
 */
public enum BtButtonStatus {
    CONNECTED,
    SYNC_FAILED
}
