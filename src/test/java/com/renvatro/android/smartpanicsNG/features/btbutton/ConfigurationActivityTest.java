package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowToast;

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
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llFlicButton);
        assertTrue(AppRun.visibleTexts(home).contains(home.getString(R.string.bt_btn_intro)));
        while (shadowOf(RenvaTroApplication.getInstance()).getNextStartedService() != null) {
            // Started when the wizard opened.
        }
    }

    /** The wizard, Next: it scans; returns the button that the scan finds. */
    private static FlicButton scanFinds(HomeActivity home, String address, String uuid) {
        openWizard(home);
        SettingsScreen.click(home, R.id.buttonSettingsNext);
        FlicButton[] found = new FlicButton[1];
        AppRun.waitUntil("the scan", () -> (found[0] = ButtonManager.getInstance().advertise(address, uuid, "F2")) != null);
        return found[0];
    }

    @Test
    public void aNewButtonIsCheckedWithTheServerStoredAndItsActionAsked() {
        HomeActivity home = SettingsScreen.openHome();
        FlicButton button = scanFinds(home, "80:E4:DA:70:11:01", "flic2-1101");
        AppRun.waitUntil("the button stored", Session::isPaired);

        assertEquals("80:E4:DA:70:11:01", Session.getButtonAddress());
        assertEquals("F2", Session.getButtonName());
        assertEquals(SelectActionBtActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(HomeSession.startedService(Flic2ButtonService.class));
        ButtonManager.getInstance().removeButton(button);
    }

    @Test
    public void aButtonOfAnotherPhoneIsForgottenAndTheWizardCloses() {
        HomeActivity home = SettingsScreen.openHome();
        AppRun.send("POST", "/rest/smartpanicbutton/", "{\"srb_button_uuid\":\"80:E4:DA:70:11:02\",\"srb_spimei\":\"0123456789abcdef\",\"srb_action\":\"1\"}");
        scanFinds(home, "80:E4:DA:70:11:02", "flic2-1102");
        AppRun.waitUntil("the answer", () -> home.getString(R.string.bt_already_exist).equals(ShadowToast.getTextOfLatestToast()));

        assertFalse(Session.isPaired());
        assertTrue(ButtonManager.getInstance().getButtons().stream().noneMatch(b -> b.getAddress().equals("80:E4:DA:70:11:02")));
    }

    @Test
    public void thisPhonesOwnButtonPairedAgainIsKeptWithItsAction() {
        HomeActivity home = SettingsScreen.openHome();
        AppRun.send("POST", "/rest/smartpanicbutton/", "{\"srb_button_uuid\":\"80:E4:DA:70:11:03\",\"srb_spimei\":\"" + AppUtils.getImei(home) + "\",\"srb_action\":\"3\"}");
        FlicButton button = scanFinds(home, "80:E4:DA:70:11:03", "flic2-1103");
        AppRun.waitUntil("the button stored", Session::isPaired);

        assertEquals("3", Session.getAction());
        ButtonManager.getInstance().removeButton(button);
    }

    @Test
    public void closedWithoutAButtonTheWizardStartsBothButtonServicesAgain() {
        HomeActivity home = SettingsScreen.openHome();
        openWizard(home);
        SettingsScreen.click(home, R.id.btnCerrar);
        AppRun.waitUntil("settings again", () -> SettingsScreen.shown(home, SettingsFragment.class));
        assertEquals(AlarmTypes.ACTION_START, HomeSession.startedService(FlicButtonService.class).getAction());
        assertEquals(AlarmTypes.ACTION_START, HomeSession.startedService(Flic2ButtonService.class).getAction());
    }
}
