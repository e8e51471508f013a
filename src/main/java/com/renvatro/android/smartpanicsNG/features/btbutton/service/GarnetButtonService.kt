/*
 * Runs a Bluetooth LE panic-button service that either reconnects to a stored button address or
 * scans for a button advertising SCAN_SERVICE_UUID, with a 7 second limit on the scan. Once
 * connected, it discovers services, enables notifications on CHARACTERISTIC_UUID, and answers
 * every notification by writing "%ACK%" back to the same characteristic. The completion of that
 * write is where a press is handled. Before fireAlarmAvailable is set, the press registers the
 * button and arms alarms 5 seconds later; after that, it raises a test-click broadcast or starts
 * the alert service.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import logging.DebugLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import session.Session
import xf.AlarmTypes
import yb.ServiceAction
import java.util.UUID

class GarnetButtonService : BaseBtButtonService() {
    companion object {
        val TAG: String = GarnetButtonService::class.java.simpleName
        /**
         * SERVICE_UUID and CHARACTERISTIC_UUID locate the notifying characteristic after
         * discovery; DESCRIPTOR_UUID is the standard Client Characteristic Configuration
         * descriptor, which must be written to turn notifications on.
         */
        private val SERVICE_UUID = UUID.fromString("49535343-FE7D-4AE5-8FA9-9FAFD205E455")
        private val CHARACTERISTIC_UUID = UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616")
        private val DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        /**
         * Used only in the scan filter, so the scan reports just devices that advertise this
         * service UUID.
         */
        private val SCAN_SERVICE_UUID = UUID.fromString("55e405d2-af9f-a98f-e54a-7dfe43535349")
    }

    /**
     * Set only by connectToDevice, so onDestroy can reach a connection opened from a scan but not
     * one opened by connectAutomatically.
     */
    private var bluetoothGatt: BluetoothGatt? = null
    private val bleScanner: BluetoothLeScanner = bluetoothAdapter.bluetoothLeScanner

    /**
     * Gates alarms in onCharacteristicWrite: while false, a press registers the button instead of
     * raising an alert.
     */
    private var fireAlarmAvailable = false

    private val scanCallback = object : ScanCallback() {

        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)

            notifySyncFailed()
        }

        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)
            if (checkBluetoothPermissions()) {
                // The first matching result wins: scanning stops at once, so later results do not
                // start more connections.
                bleScanner.stopScan(this)
                connectToDevice(result.device)
            }
        }
    }

    @SuppressLint("MissingPermission")
    private var gattCallback: BluetoothGattCallback = object : BluetoothGattCallback() {

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            super.onServicesDiscovered(gatt, status)

            Log.d(TAG, "onServicesDiscovered, connection in process: $connectionInProcess")

            // connectionInProcess makes any further successful discovery within the next 3 seconds
            // do nothing, so notifications are enabled once per burst; startScanPreventTimer
            // clears the flag.
            if (status == BluetoothGatt.GATT_SUCCESS && !connectionInProcess) {
                connectionInProcess = true
                startScanPreventTimer()

                Log.d(TAG, "BluetoothGatt.GATT_SUCCESS ")
                // Assumes the device exposes SERVICE_UUID with this characteristic and descriptor;
                // if one is missing, these chained calls throw.
                val characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID)

                gatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(DESCRIPTOR_UUID)
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                gatt.writeDescriptor(descriptor)
            }
        }

        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            super.onConnectionStateChange(gatt, status, newState)
            Log.d(TAG, "onConnectionStateChange: $newState")

            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices()
            }
        }

        override fun onCharacteristicRead(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicRead(gatt, characteristic, status)

            Log.d(TAG, "onCharacteristicRead: ")
        }

        override fun onCharacteristicWrite(
            gatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int
        ) {
            super.onCharacteristicWrite(gatt, characteristic, status)

            Log.d(TAG, "onCharacteristicWrite, ispanicbuttonconfigured: " + Session.isPanicButtonConfigured())
            Log.d(TAG, "onCharacteristicWrite, firealarmavailable: $fireAlarmAvailable")

            if (Session.isPanicButtonConfigured() && fireAlarmAvailable) {
                // Here fireAlarmAvailable is true, so the press is either a test click, broadcast
                // as BT_TEST_CLICKED, or a real alarm; nothing happens while an alarm is already
                // running.
                if (AlarmTypes.testInProgress && !isAlarmRunning()) {

                    // startTime must hold at least 14 characters, or substring throws.
                    DebugLogger().log(
                        "G test click", startTime.substring(0, 8),
                        startTime.substring(8, 14), "", "", ""
                    )

                    val intent = Intent("BT_TEST_CLICKED")
                    LocalBroadcastManager.getInstance(this@GarnetButtonService).sendBroadcast(intent)
                } else if (!AlarmTypes.testInProgress && !isAlarmRunning()) {
                    startAlertService()
                }
            } else {
                // Pairing path: buttonUuid, which holds the address of the connected device, and
                // buttonName are saved. startAlarmTimer turns presses into alarms only after 5
                // seconds, so presses within that window come back to this branch.
                setSyncCompleted(true)
                saveButton(buttonUuid, buttonName)
                notifyConnected()
                startAlarmTimer()
            }
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            super.onCharacteristicChanged(gatt, characteristic)

            Log.d(TAG, "onCharacteristicChanged: ")

            // Every notification is answered by writing this text back, and the resulting
            // onCharacteristicWrite is what drives press handling.
            characteristic.setValue("%ACK%")
            gatt.writeCharacteristic(characteristic)
        }

    }

    private fun buildScanFilters(): MutableList<ScanFilter> {
        val scanFilters = ArrayList<ScanFilter>()
        val builder = ScanFilter.Builder().setServiceUuid(ParcelUuid(SCAN_SERVICE_UUID))
        scanFilters.add(builder.build())
        return scanFilters
    }

    private fun buildScanSettings(): ScanSettings {
        val builder = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        return builder.build()
    }

    @SuppressLint("MissingPermission")
    private fun connectAutomatically() {
        Log.d(TAG, "makeAutomaticConnection")
        // autoConnect is true, so the connection is made whenever the stored address comes into
        // range.
        bluetoothAdapter.getRemoteDevice(buttonUuid).connectGatt(application, true, gattCallback)
        // The stored button is already paired, so its presses raise alarms from the start.
        fireAlarmAvailable = true
    }

    /**
     * Sets fireAlarmAvailable after 5000 ms on a GlobalScope coroutine, which is not tied to the
     * service lifecycle.
     */
    private fun startAlarmTimer() {
        GlobalScope.launch(Dispatchers.IO) {
            delay(5000)
            fireAlarmAvailable = true
        }
    }

    private var connectionInProcess = false

    /**
     * Clears connectionInProcess 3000 ms after onServicesDiscovered set it.
     */
    private fun startScanPreventTimer() {
        GlobalScope.launch(Dispatchers.IO) {
            delay (3000)
            connectionInProcess = false
        }
    }

    private fun connectToDevice(device: BluetoothDevice) {
        if (checkBluetoothPermissions()) {
            buttonUuid = device.address
            bluetoothGatt = device.connectGatt(this, true, gattCallback)
        }
    }

    private fun startScan() {
        if (!checkBluetoothPermissions()) return
        if (!checkBluetoothEnabled()) return

        // A configured button with a stored address skips scanning, so no timeout is posted on
        // this path.
        if (Session.isPanicButtonConfigured() && buttonUuid.isNotEmpty()) {
            connectAutomatically()
        } else {
            Log.d(TAG, "startScan")
            // Scan timeout: after 7000 ms the scan is stopped and a sync failure is reported.
            Handler(Looper.getMainLooper()).postDelayed({
                bleScanner.stopScan(scanCallback)
                notifySyncFailed()
            }, 7000)

            bleScanner.startScan(buildScanFilters(), buildScanSettings(), scanCallback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        Log.d(TAG, "onDestroy: ")

        // The GATT link is closed only while no button is configured.
        if (checkBluetoothPermissions() && !Session.isPanicButtonConfigured()) {
            bluetoothGatt?.disconnect()
            bluetoothGatt?.close()
        }

        unregisterReceiver(alarmReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any action other than the two handled here is ignored, but still returns START_STICKY.
        val action = if (intent == null) ServiceAction.START_SCAN.name else intent.action

        if (action == ServiceAction.START_SCAN.name) {
            showForegroundNotification()
            startScan()
        } else if (action == ServiceAction.STOP_SERVICE.name) {
            if (checkBluetoothPermissions()) {
                bleScanner.stopScan(scanCallback)
            }
            stopSelf()
        }
        // A sticky restart passes a null intent, which is handled as START_SCAN.
        return START_STICKY
    }
}
