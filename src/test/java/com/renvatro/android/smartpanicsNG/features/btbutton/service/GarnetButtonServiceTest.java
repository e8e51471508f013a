/*
 * Checks GarnetButtonService after a restart by the system with a null intent. The service must
 * connect to the button address stored in the session, and the first press it hears must raise the
 * stored fire alarm. The test grants the permissions and turns on the default adapter first. It
 * then calls the service's GATT callback directly and waits for the alarm to finish.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;

import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

import session.Session;
import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class GarnetButtonServiceTest {

    @Test
    public void restartedByTheSystemTheServiceReconnectsTheStoredButtonWhoseFirstPressRaisesTheAlarm() {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        HomeSession.login();
        HomeSession.grantPermissions();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        Session.setAction(AlarmTypes.ACTION_FIRE);
        // The stored address is the device whose GATT is looked up below; get(0) fails if the
        // service opened no GATT for it.
        Session.setBtButtonUuid("00:80:E1:00:66:01");
        Robolectric.buildService(GarnetButtonService.class).create().get().onStartCommand(null, Service.START_FLAG_RETRY, 1);

        // A press: the button's notification is answered, and the stack reports the answer written.
        BluetoothGatt gatt = shadowOf(adapter.getRemoteDevice("00:80:E1:00:66:01")).getBluetoothGatts().get(0);
        // Properties and permissions are both 0; only the characteristic's UUID is set.
        BluetoothGattCharacteristic press = new BluetoothGattCharacteristic(UUID.fromString("49535343-1e4d-4bd9-ba61-23c647249616"), 0, 0);
        shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, press, BluetoothGatt.GATT_SUCCESS);
        assertEquals(AlarmTypes.FIRE, HomeSession.startedService(AlarmBackgroundService.class).getStringExtra("ALARM"));
        app.sendBroadcast(new Intent("ALARM_FINISHED").setPackage(app.getPackageName()));
        // Waits on the shared BaseBtButtonService flag so the test ends with no alarm marked
        // running.
        AppRun.waitUntil("the alarm finished", () -> !BaseBtButtonService.isAlarmRunning());
    }
}
