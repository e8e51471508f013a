package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.ListView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import session.Session;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ValrtScanActivityTest {

    @Test
    public void anAlrtButtonFoundByTheScanIsConnectedAssignedToThePhoneAndItsActionAsked() {
        HomeActivity home = SettingsScreen.openHome();
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llValrtButton);
        ValrtScanActivity scan = (ValrtScanActivity) AppRun.next(home);

        // Next starts the scan; a V.ALRT button and a headset are in range.
        scan.findViewById(R.id.buttonSettingsNext).performClick();
        BluetoothDevice alrt = adapter.getRemoteDevice("00:A0:50:11:22:33");
        shadowOf(alrt).setName("V.ALRT 2233");
        BluetoothDevice headset = adapter.getRemoteDevice("00:A0:50:44:55:66");
        shadowOf(headset).setName("Auriculares");
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(headset, -60, new byte[0]);
            callback.onLeScan(alrt, -50, new byte[0]);
        }
        ListView devices = scan.findViewById(R.id.managedevices_scanning_device_listview);
        AppRun.hideScrollBars(devices);
        AppRun.waitUntil("the button listed", () -> devices.getChildCount() == 1);
        assertTrue(AppRun.visibleTexts(scan).contains("V.ALRT 2233"));
        devices.performItemClick(devices.getChildAt(0), 0, 0);

        // The service connects to the button; the server has it for no other phone.
        Intent start = HomeSession.startedService(ValrtService.class);
        assertEquals("00:A0:50:11:22:33", start.getStringExtra("DEVICE_ADDRESS"));
        Robolectric.buildService(ValrtService.class, start).create().startCommand(0, 1);
        shadowOf(alrt).getBluetoothGatts().get(0).connect();
        AppRun.waitUntil("the button assigned", scan::isFinishing);
        assertTrue(Session.isButtonPaired());
        assertEquals("00:A0:50:11:22:33", Session.getButtonAddress());
        assertEquals(SelectActionBtActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }
}
