/*
 * Runs a panic-button service built on Beacon and BeaconManager. With a configured button, it
 * connects straight to the stored address; otherwise it scans, takes the first beacon found, and
 * fails the sync after 6 seconds. Both paths connect with a fixed password. The Connected state
 * leads to configureBeaconTrigger, which sets up the trigger, reads the beacon info and saves the
 * button. Presses then arrive through onDataReceived.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanSettings
import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvatro.android.AlertaDelta2.R
import logging.DebugLogger
import ka.Beacon
import ka.BeaconManager
import ka.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ma.BeaconInfo
import ma.TriggerConfig
import session.Session
import xf.AlarmTypes
import yb.ServiceAction

class KbeaconButtonService : BaseBtButtonService(), Beacon.Listener, BeaconManager.Listener,
    Beacon.ScanListener {
    companion object {
        private val TAG: String = KbeaconButtonService::class.java.simpleName
    }

    /**
     * Created by initBeaconManager and released when a scan finds a beacon or the service is
     * destroyed; connectBeacon creates it when it is still null.
     */
    private var beaconManager: BeaconManager? = null
    private var beacon: Beacon? = null

    /**
     * Only startBeaconScan assigns it, so onBeaconsFound must not run before a scan started here,
     * or cancel throws UninitializedPropertyAccessException.
     */
    private lateinit var syncFailedJob: Job

    private fun stopBeaconScan() {
        beacon?.disconnect()
        beaconManager?.stopScan()
    }

    private fun connectWithPassword() {
        // The connect timeout is 6000 ms; when beacon is null, as after an empty scan result, the
        // call does nothing.
        beacon?.connect("0000000000000000",6000, this);
    }

    private fun configureBeaconTrigger() {
        // Runs from the Connected callback, after connectBeacon or onBeaconsFound has set beacon.
        if (!beacon!!.isTriggerSupported) {
            notifySyncFailed()
            return
        }

        val triggerConfig = TriggerConfig(0, 4)
        triggerConfig.setFlags(16)

        // Only a successful trigger write goes on to readInfo and saving the button.
        beacon!!.configureTrigger(triggerConfig
        ) { success, _ ->
            if (success) {
                beacon!!.readInfo(null, this) { success2, _ ->
                    if (success2) {
                        val beaconInfo: BeaconInfo? = beacon?.getBeaconInfo()
                        beaconInfo?.let {
                            // The button is saved under the beacon's MAC, or an empty string if
                            // there is none, with the info UUID as the second value. Without
                            // beacon info nothing is saved, yet notifyConnected still runs.
                            saveButton(
                                beacon?.mac ?: "",
                                it.uuid.toString()
                            )
                        }

                        notifyConnected()
                    } else {
                        notifySyncFailed()
                    }
                }
            }
        }
    }

    private fun connectBeacon() {
        if (!checkBluetoothPermissions()) return

        // buttonUuid holds the stored device address here; it is used both to build the Beacon and
        // to look up the BluetoothDevice.
        beacon = Beacon(buttonUuid, applicationContext)

        val bluetoothDevice: BluetoothDevice = bluetoothAdapter.getRemoteDevice(buttonUuid)
        if (beaconManager == null) {
            initBeaconManager()
        }

        beacon?.connectDevice(bluetoothDevice, beaconManager!!)
        connectWithPassword()
    }

    private fun initBeaconManager() {
        beaconManager = BeaconManager.getInstance(applicationContext)
        beaconManager?.let {
            it.listener = this
            it.setRssiFilter(-40)
            it.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
        }
    }

    private fun startBeaconScan() {
        if (!checkBluetoothPermissions()) return

        // Timeout: unless onBeaconsFound cancels this job within 6000 ms, the scan is stopped and
        // the sync is reported as failed.
        syncFailedJob = CoroutineScope(Dispatchers.IO).launch {
            delay(6000)

            stopBeaconScan()
            notifySyncFailed()
        }

        beaconManager!!.setRssiFilter(-60)
        val scanResult = beaconManager!!.startScan()
        // A nonzero result only shows a toast. Codes 1 and 2 each pick their own message, and any
        // other code picks the unknown-device one. The timeout job keeps running and reports
        // failure later.
        if (scanResult != 0) {
            val stringId: Int
            if (scanResult == 1) {
                stringId = R.string.bt_off
            } else if (scanResult == 2) {
                stringId = R.string.bt_off_on
            } else {
                stringId = R.string.unknown_device
            }
            Toast.makeText(applicationContext, getString(stringId), Toast.LENGTH_SHORT).show()
        } else {
            Log.d(TAG, "Scan success")
        }
    }

    private fun startMonitoring() {
        buttonUuid = Session.getBtButtonUuid()
        if (Session.isPanicButtonConfigured() && buttonUuid.isNotEmpty()) {
            connectBeacon()
        } else {
            initBeaconManager()
            if (beaconManager != null) {
                startBeaconScan()
            }
        }
    }

    /**
     * During a button test, presses only raise a test click when a button is configured. Other
     * presses start the alert whenever no alarm is running.
     */
    override fun onDataReceived(beacon: Beacon?, code: Int, data: ByteArray?) {
        if (Session.isPanicButtonConfigured() && AlarmTypes.testInProgress && !isAlarmRunning()) {
            // startTime must hold at least 14 characters, or substring throws.
            DebugLogger().log(
                "KBeacon test click", startTime.substring(0, 8),
                startTime.substring(8, 14), "", "", ""
            )

            val intent = Intent("BT_TEST_CLICKED")
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
        } else if (!AlarmTypes.testInProgress && !isAlarmRunning()) {
            startAlertService()
        }
    }

    override fun onBeaconsFound(beacons: Array<Beacon>) {
        // Only the first beacon is used; the timeout is cancelled before the manager is released.
        if (beacons.isNotEmpty()) {
            syncFailedJob.cancel()

            beacon = beacons[0]
            beaconManager?.release()
        }

        // Runs even for an empty array, where it connects only if a beacon was already set.
        connectWithPassword()
    }

    override fun onScanFailed(code: Int) {
        notifySyncFailed()
    }

    override fun onConnectionStateChanged(beacon: Beacon?, state: ConnectionState?, reason: Int) {
        // Disconnected is matched but does nothing, so a dropped link is neither retried nor
        // reported here.
        if (state == ConnectionState.Connected) {
            configureBeaconTrigger()
        } else if (state == ConnectionState.Disconnected) {
        }
    }

    override fun onBleStateChanged(state: Int) {
        Log.d(TAG, "onCentralBleStateChang: $state")
    }

    override fun onDestroy() {
        super.onDestroy()

        beaconManager?.release()
        beacon?.close()

        unregisterReceiver(alarmReceiver)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = if (intent == null) ServiceAction.START_SCAN.name else intent.action

        if (action == ServiceAction.START_SCAN.name) {
            showForegroundNotification()
            startMonitoring()
        } else if (action == ServiceAction.STOP_SERVICE.name) {
            stopSelf()
            stopForeground(true)
        }
        // A sticky restart passes a null intent, which restarts monitoring as START_SCAN does.
        return START_STICKY
    }
}
