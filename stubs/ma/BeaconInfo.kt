package ma

import java.util.UUID

/**
 * Stands in for the identity the KBeacon SDK reads from a connected button.
 */
class BeaconInfo(val uuid: UUID)
