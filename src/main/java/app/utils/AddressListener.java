package app.utils;

/**
 * Receives the address found for a position.
 */
public interface AddressListener {
    void onAddressFound(String result);
}
