/*
 * Covers pairing a V.ALRT button from settings. openScan turns on Bluetooth LE in the Robolectric
 * shadows and opens the pairing screen. connectFoundButton then feeds scan results to the
 * registered LE callbacks, taps the listed button, runs the ValrtService the screen asked for and
 * connects its first GATT. One test has overlays already allowed. The other first sends the user
 * to the overlay settings and checks that the scan goes on after coming back, with the button's
 * server row marked free.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import session.Session;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ValrtScanActivityTest {

    /** Settings, "Botón V.ALRT": the pairing screen, with Bluetooth LE on. */
    private static ValrtScanActivity openScan(HomeActivity home) {
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // The pairing screen is opened only after the package manager reports Bluetooth LE and the
        // adapter is on, the state a phone with Bluetooth enabled gives.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llValrtButton);
        // AppRun.next returns the activity the home screen started, which the settings click makes
        // the scan screen.
        return (ValrtScanActivity) AppRun.next(home);
    }

    /** While the scan runs, a V.ALRT button and a headset are in range; the button is tapped and its service connects it. */
    private static void connectFoundButton(ValrtScanActivity scan, String address) {
        BluetoothAdapter adapter = RenvaTroApplication.getInstance().getSystemService(BluetoothManager.class).getAdapter();
        BluetoothDevice alrt = adapter.getRemoteDevice(address);
        shadowOf(alrt).setName("V.ALRT 2233");
        BluetoothDevice headset = adapter.getRemoteDevice("00:A0:50:44:55:66");
        shadowOf(headset).setName("Auriculares");
        // Each registered LE callback gets the headset at -60 dBm first and the button at -50,
        // both with an empty scan record; the list must still end with one row, so only the button
        // is listed.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(headset, -60, new byte[0]);
            callback.onLeScan(alrt, -50, new byte[0]);
        }
        ListView devices = scan.findViewById(R.id.managedevices_scanning_device_listview);
        AppRun.hideScrollBars(devices);
        AppRun.waitUntil("the button listed", () -> devices.getChildCount() == 1);
        assertTrue(AppRun.visibleTexts(scan).contains("V.ALRT 2233"));
        // Clicking row 0 is what starts ValrtService with the chosen address.
        devices.performItemClick(devices.getChildAt(0), 0, 0);

        Intent start = HomeSession.startedService(ValrtService.class);
        assertEquals(address, start.getStringExtra("DEVICE_ADDRESS"));
        // Robolectric only records the start intent, so the service is built from that same intent
        // and given one start command.
        Robolectric.buildService(ValrtService.class, start).create().startCommand(0, 1);
        // get(0) is the GATT the service opened for the button; connecting it moves the flow on to
        // the assignment the callers wait for.
        shadowOf(alrt).getBluetoothGatts().get(0).connect();
    }

    @Test
    public void anAlrtButtonFoundByTheScanIsConnectedAssignedToThePhoneAndItsActionAsked() {
        HomeActivity home = SettingsScreen.openHome();
        // Overlays are already allowed, so Next goes straight to the scan without the settings
        // detour of the other test.
        ShadowSettings.setCanDrawOverlays(true);
        ValrtScanActivity scan = openScan(home);

        // Next starts the scan; the server has the button for no other phone.
        scan.findViewById(R.id.buttonSettingsNext).performClick();
        connectFoundButton(scan, "00:A0:50:11:22:33");
        // The scan screen finishing marks the assignment done; after that the session holds the
        // paired address and the action screen is the next one started.
        AppRun.waitUntil("the button assigned", scan::isFinishing);
        assertTrue(Session.isButtonPaired());
        assertEquals("00:A0:50:11:22:33", Session.getButtonAddress());
        assertEquals(SelectActionBtActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void overlaysAllowedInSettingsTheScanStartsAndAButtonFreeOnTheServerIsAssigned() {
        HomeActivity home = SettingsScreen.openHome();
        // The server row for this address has an empty srb_spimei, which this test expects to
        // count as a button held by no phone.
        AppRun.send("POST", "/rest/smartpanicbutton/", "{\"srb_button_uuid\":\"00:A0:50:11:22:34\",\"srb_spimei\":\"\",\"srb_action\":\"1\"}");
        ShadowSettings.setCanDrawOverlays(false);
        ValrtScanActivity scan = openScan(home);
        scan.findViewById(R.id.buttonSettingsNext).performClick();
        // With overlays not allowed, Next opens the overlay permission screen for a result instead
        // of scanning.
        ShadowActivity.IntentForResult settings = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // The result is RESULT_CANCELED although the permission is now granted; the screen must
        // stay open and the scan go on, so the granted state decides and not the result code.
        shadowOf(scan).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertFalse(scan.isFinishing());
        connectFoundButton(scan, "00:A0:50:11:22:34");
        AppRun.waitUntil("the button assigned", scan::isFinishing);
        assertTrue(Session.isButtonPaired());
    }
}
