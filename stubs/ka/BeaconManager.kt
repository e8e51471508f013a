package ka

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Stands in for the KBeacon SDK's scanner (KBeaconsMgr of kbeaconlib2). startScan answers 0 when
 * scanning, 1 without the scan permission, 2 with Bluetooth off, 3 without an adapter. There is no
 * radio; a button enters a running scan through [advertise].
 */
class BeaconManager private constructor(private val context: Context) {

    interface Listener {
        fun onBeaconsFound(beacons: Array<Beacon>)

        fun onBleStateChanged(state: Int)

        fun onScanFailed(code: Int)
    }

    var listener: Listener? = null
    private var minRssi = Int.MIN_VALUE
    private var scanning = false

    fun setRssiFilter(rssi: Int) {
        minRssi = rssi
    }

    /**
     * Without a radio there is nothing to tune.
     */
    fun setScanMode(mode: Int) {
    }

    fun startScan(): Int {
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return 3
        if (Build.VERSION.SDK_INT >= 31 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            return 1
        }
        if (!adapter.isEnabled) {
            return 2
        }
        scanning = true
        return 0
    }

    fun stopScan() {
        scanning = false
    }

    fun release() {
        scanning = false
        listener = null
    }

    /**
     * A button with the given address and signal strength comes into range. A running scan
     * reports it when the signal passes the RSSI filter. Returns the beacon reported, or null.
     */
    fun advertise(mac: String, rssi: Int): Beacon? {
        if (!scanning || rssi < minRssi) {
            return null
        }
        val beacon = Beacon(mac, context)
        listener?.onBeaconsFound(arrayOf(beacon))
        return beacon
    }

    companion object {
        private var instance: BeaconManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): BeaconManager {
            return instance ?: BeaconManager(context.applicationContext).also { instance = it }
        }
    }
}
