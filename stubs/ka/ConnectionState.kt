package ka

/**
 * Stands in for the KBeacon SDK's connection states (KBConnState of kbeaconlib2).
 */
enum class ConnectionState {
    Connected,
    Disconnected
}
