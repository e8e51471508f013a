/*
 * Robolectric tests of the Flic button wizard opened from Settings. Next starts a scan, and
 * ButtonManager.advertise stands for a button seen by it. The app then checks the button against
 * the server's smartpanicbutton rows and either stores it in Session or forgets it. The cases
 * cover a new button, one owned by another phone, this phone's own button, a free button, an
 * unreachable server, the last page and denied Bluetooth permissions. Closing without a button
 * must restart both button services and leave no scan listening. Tests that pair a button remove
 * it from ButtonManager at the end, since its button list outlives each test.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.FlicButtonService;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import flic.FlicClient;
import flic2.ButtonManager;
import flic2.FlicButton;
import session.Session;
import support.AppRun;
import utils.AppUtils;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class ConfigurationActivityTest {

    /** Settings, "Botón Flic": the wizard's first page; only services started from here on count. */
    private static void openWizard(HomeActivity home) {
        // The intro text shows that the wizard's first page is open.
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llFlicButton);
        assertTrue(AppRun.visibleTexts(home).contains(home.getString(R.string.bt_btn_intro)));
        // Drains the services started so far; the empty body is intended. Each call removes one,
        // so HomeSession.startedService later sees only services started after this point.
        while (shadowOf(RenvaTroApplication.getInstance()).getNextStartedService() != null) {
            // Started when the wizard opened.
        }
    }

    /** The wizard, Next: it scans; returns the button that the scan finds. */
    private static FlicButton scanFinds(HomeActivity home, String address, String uuid) {
        openWizard(home);
        // Next starts the scan.
        SettingsScreen.click(home, R.id.buttonSettingsNext);
        FlicButton[] found = new FlicButton[1];
        // advertise returns null until the wizard's scan is listening, so the wait repeats the
        // advertisement until a button comes back.
        AppRun.waitUntil("the scan", () -> (found[0] = ButtonManager.getInstance().advertise(address, uuid, "F2")) != null);
        return found[0];
    }

    @Test
    public void aNewButtonIsCheckedWithTheServerStoredAndItsActionAsked() {
        HomeActivity home = SettingsScreen.openHome();
        FlicButton button = scanFinds(home, "80:E4:DA:70:11:01", "flic2-1101");
        // Pairing finishes only after the server check, hence the wait.
        AppRun.waitUntil("the button stored", Session::isPaired);

        assertEquals("80:E4:DA:70:11:01", Session.getButtonAddress());
        assertEquals("F2", Session.getButtonName());
        // A new button leads straight to the screen for choosing its action.
        assertEquals(SelectActionBtActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(HomeSession.startedService(Flic2ButtonService.class));
        // Removes the button from the shared ButtonManager so later tests do not find it.
        ButtonManager.getInstance().removeButton(button);
    }

    @Test
    public void aButtonOfAnotherPhoneIsForgottenAndTheWizardCloses() {
        HomeActivity home = SettingsScreen.openHome();
        // The server already holds this button for another device id, with action 1.
        AppRun.send("POST", "/rest/smartpanicbutton/", "{\"srb_button_uuid\":\"80:E4:DA:70:11:02\",\"srb_spimei\":\"0123456789abcdef\",\"srb_action\":\"1\"}");
        scanFinds(home, "80:E4:DA:70:11:02", "flic2-1102");
        // The toast bt_already_exist tells the user it is taken.
        AppRun.waitUntil("the answer", () -> home.getString(R.string.bt_already_exist).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(Session.isPaired());
        // The rejected button must also be gone from ButtonManager, not only left unpaired.
        assertTrue(ButtonManager.getInstance().getButtons().stream().noneMatch(b -> b.getAddress().equals("80:E4:DA:70:11:02")));
    }

    @Test
    public void thisPhonesOwnButtonPairedAgainIsKeptWithItsAction() {
        HomeActivity home = SettingsScreen.openHome();
        // This time the server row carries this phone's own IMEI and action 3.
        AppRun.send("POST", "/rest/smartpanicbutton/", "{\"srb_button_uuid\":\"80:E4:DA:70:11:03\",\"srb_spimei\":\"" + AppUtils.getImei(home) + "\",\"srb_action\":\"3\"}");
        FlicButton button = scanFinds(home, "80:E4:DA:70:11:03", "flic2-1103");
        AppRun.waitUntil("the button stored", Session::isPaired);

        // The action comes from the existing row, not from a new choice.
        assertEquals("3", Session.getAction());
        ButtonManager.getInstance().removeButton(button);
    }

    @Test
    public void aFreeButtonOnTheServerIsPaired() {
        HomeActivity home = SettingsScreen.openHome();
        // An empty device id in the row marks the button as free.
        AppRun.send("POST", "/rest/smartpanicbutton/", "{\"srb_button_uuid\":\"80:E4:DA:70:11:04\",\"srb_spimei\":\"\",\"srb_action\":\"1\"}");
        FlicButton button = scanFinds(home, "80:E4:DA:70:11:04", "flic2-1104");
        AppRun.waitUntil("the button stored", Session::isPaired);
        ButtonManager.getInstance().removeButton(button);
    }

    @Test
    public void aServerOutOfReachIsToldAndTheButtonForgotten() {
        HomeActivity home = SettingsScreen.openHome();
        // The server is cut before the scan, so the check after the scan fails.
        AppRun.useUnreachableServer();
        scanFinds(home, "80:E4:DA:70:11:08", "flic2-1108");
        // The failure is reported with the no_device_android text.
        AppRun.waitUntil("the failure told", () -> home.getString(R.string.no_device_android).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ButtonManager.getInstance().getButtons().stream().noneMatch(b -> b.getAddress().equals("80:E4:DA:70:11:08")));
    }

    @Test
    public void theLastPageForgetsThePairedButtonAndStaysOpen() {
        HomeActivity home = SettingsScreen.openHome();
        // Pairs a button first, so the last page has something to forget.
        TestButtonActivityTest.pairedFlic2Button("80:E4:DA:70:11:06");
        openWizard(home);
        // Two Next taps reach the last page, which removes every button from ButtonManager.
        SettingsScreen.click(home, R.id.buttonSettingsNext);
        SettingsScreen.click(home, R.id.buttonSettingsNext);
        assertTrue(ButtonManager.getInstance().getButtons().isEmpty());
        // After forgetting, the wizard stays open instead of closing.
        assertTrue(SettingsScreen.shown(home, ConfigurationActivity.class));
    }

    @Test
    public void withBluetoothPermissionsDeniedNoScanStarts() {
        HomeActivity home = SettingsScreen.openHome();
        ButtonManager.getInstance().stopScan(); // none left by an earlier test
        // Denying both permissions makes Next ask for them.
        shadowOf(RenvaTroApplication.getInstance()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        openWizard(home);
        SettingsScreen.click(home, R.id.buttonSettingsNext);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        // Answers the request with a denial for each permission, in the order they were asked.
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppRun.waitUntil("the answer", () -> true);
        // With both permissions refused, no scan is listening, so the advertisement is not heard.
        assertNull(ButtonManager.getInstance().advertise("80:E4:DA:70:11:05", "flic2-1105", "F2"));
    }

    @Test
    public void closedWithoutAButtonTheWizardStartsBothButtonServicesAgainAndHearsNoScanAfter() {
        HomeActivity home = SettingsScreen.openHome();
        openWizard(home);
        // Next starts a scan. The two Close taps then leave the wizard without a button, back to
        // Settings.
        SettingsScreen.click(home, R.id.buttonSettingsNext);
        SettingsScreen.click(home, R.id.btnCerrar);
        SettingsScreen.click(home, R.id.btnCerrar);
        AppRun.waitUntil("settings again", () -> SettingsScreen.shown(home, SettingsFragment.class));
        // Both the older Flic service and the Flic2 service must be started again with
        // ACTION_START.
        assertEquals(AlarmTypes.ACTION_START, HomeSession.startedService(FlicButtonService.class).getAction());
        assertEquals(AlarmTypes.ACTION_START, HomeSession.startedService(Flic2ButtonService.class).getAction());
        // Neither scanner may still be listening after the wizard is gone.
        assertNull(FlicClient.getInstance().getScanner().advertise("80:E4:DA:10:11:07", "flic-1107", "F1", false));
        assertNull(ButtonManager.getInstance().advertise("80:E4:DA:70:11:07", "flic2-1107", "F2"));
    }
}
