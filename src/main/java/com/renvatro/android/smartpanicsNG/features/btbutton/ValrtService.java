/*
 * onStartCommand resolves the button address, closes any earlier GATT and connects, and the
 * callback drives everything after that. On connect it discovers services, then subscribes to
 * every characteristic that notifies and has a client configuration descriptor. Those descriptors
 * are written one by one, each write started from the previous write's callback. Every
 * notification counts as a press, which onButtonPressed routes either to the test screen or to the
 * alarm.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.renvatro.android.smartpanicsNG.features.btbutton.service.BaseBtButtonService;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.UUID;

import session.Session;

import xf.AlarmTypes;

/**
 * Keeps the GATT connection to a V.ALRT button: the one chosen in ValrtScanActivity (extra
 * DEVICE_ADDRESS) or, without it, the paired one. Connection changes go out as
 * the broadcasts VALRT_CONNECTED and VALRT_DISCONNECTED. The button reports a press as a
 * notification: during a button test it is broadcast locally as VALRT_TEST_CLICKED, otherwise it
 * raises the button's alarm.
 */
@SuppressLint("MissingPermission")
public class ValrtService extends BaseBtButtonService {

    /**
     * Set by the test screen once it has seen a test press, cleared when it closes.
     */
    public static boolean testInProgress;

    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it makes the device send notifications.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothGatt bluetoothGatt;

    /**
     * GATT runs one descriptor write at a time, so the subscriptions wait here for their turn.
     */
    private final Queue<BluetoothGattDescriptor> pendingSubscriptions = new ArrayDeque<>();

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastState("VALRT_CONNECTED");
                // Characteristics can only be subscribed after discovery; the result arrives in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastState("VALRT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            // Drops entries left from an earlier discovery, so each descriptor is queued once per
            // discovery.
            pendingSubscriptions.clear();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && descriptor != null) {
                        // Enables local delivery of notifications; the device sends them only
                        // after the queued descriptor write reaches it.
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        pendingSubscriptions.add(descriptor);
                    }
                }
            }
            writeNextSubscription(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs on success and failure alike, so one failed write does not stall the rest of
            // the queue.
            writeNextSubscription(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any characteristic change counts as a press; its value is not read.
            onButtonPressed();
        }
    };

    private void writeNextSubscription(BluetoothGatt gatt) {
        BluetoothGattDescriptor descriptor = pendingSubscriptions.poll();
        if (descriptor != null) {
            gatt.writeDescriptor(descriptor);
        }
    }

    private void broadcastState(String action) {
        Intent intent = new Intent(action);
        // Limiting the broadcast to this package sends it only to the app's own receivers.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void onButtonPressed() {
        if (testInProgress || AlarmTypes.testInProgress) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("VALRT_TEST_CLICKED"));
        } else if (!isAlarmRunning()) {
            startAlertService();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String address = intent != null ? intent.getStringExtra("DEVICE_ADDRESS") : null;
        if (address == null) {
            address = Session.getButtonAddress();
        }
        // With no address, or with Bluetooth off, there is nothing to connect to, so the service
        // stops and asks not to be recreated.
        if (address == null || address.isEmpty() || !checkBluetoothEnabled()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (bluetoothGatt != null) {
            // Closing the previous connection first keeps a repeated start from leaving two GATT
            // clients that both report presses.
            bluetoothGatt.close();
        }
        // autoConnect false makes a direct connection attempt. START_STICKY lets the system
        // recreate the service with a null intent, and that intent falls back to the paired
        // address.
        bluetoothGatt = getBluetoothAdapter().getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
        }
        unregisterReceiver(getAlarmReceiver());
    }
}
