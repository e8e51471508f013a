package ma

/**
 * Stands in for the KBeacon SDK's trigger setting (KBCfgTrigger of kbeaconlib2): which trigger
 * (type 4 is a single click of the button) and what it does (flags, 16 reports it to the app).
 */
class TriggerConfig(val index: Int, val type: Int) {

    private var action = 0

    fun setFlags(flags: Int) {
        action = flags
    }

    fun reportsToApp(): Boolean = (action and REPORT_TO_APP) != 0

    private companion object {
        const val REPORT_TO_APP = 16
    }
}
