package ka

import android.bluetooth.BluetoothDevice
import android.content.Context
import ma.BeaconInfo
import ma.TriggerConfig
import java.util.UUID

/**
 * Stands in for a button of the KBeacon SDK (KBeacon of kbeaconlib2, which Maven Central does not
 * serve): connection by password, the button trigger and the subscription to its reports. There is
 * no radio; [press] makes a connected, subscribed button report a press.
 */
class Beacon(val mac: String, context: Context) {

    interface Listener {
        fun onConnectionStateChanged(beacon: Beacon?, state: ConnectionState?, reason: Int)
    }

    interface ScanListener {
        fun onDataReceived(beacon: Beacon?, code: Int, data: ByteArray?)
    }

    private var state = ConnectionState.Disconnected
    private var listener: Listener? = null
    private var dataListener: ScanListener? = null
    private var trigger: TriggerConfig? = null

    val isTriggerSupported: Boolean = true

    /**
     * There is no radio link to attach the device to.
     */
    fun connectDevice(device: BluetoothDevice, manager: BeaconManager) {
    }

    fun connect(password: String, timeout: Int, listener: Listener) {
        this.listener = listener
        state = ConnectionState.Connected
        listener.onConnectionStateChanged(this, state, 0)
    }

    fun disconnect() {
        if (state == ConnectionState.Connected) {
            state = ConnectionState.Disconnected
            listener?.onConnectionStateChanged(this, state, 0)
        }
    }

    fun close() {
        disconnect()
        listener = null
        dataListener = null
    }

    fun configureTrigger(config: TriggerConfig, callback: (Boolean, Any?) -> Unit) {
        val connected = state == ConnectionState.Connected
        if (connected) {
            trigger = config
        }
        callback(connected, null)
    }

    /**
     * Subscribes listener to the reports of the configured trigger.
     */
    fun readInfo(type: Int?, listener: ScanListener, callback: (Boolean, Any?) -> Unit) {
        val subscribed = state == ConnectionState.Connected && trigger != null
        if (subscribed) {
            dataListener = listener
        }
        callback(subscribed, null)
    }

    fun getBeaconInfo(): BeaconInfo? {
        if (state != ConnectionState.Connected) {
            return null
        }
        return BeaconInfo(UUID.nameUUIDFromBytes(mac.toByteArray()))
    }

    /**
     * The user presses the button.
     */
    fun press() {
        val config = trigger ?: return
        if (state == ConnectionState.Connected && config.reportsToApp()) {
            dataListener?.onDataReceived(this, config.type, ByteArray(0))
        }
    }
}
