/*
 * Drives the Flic 2 button test screen end to end under Robolectric. It also gives other tests two
 * ways to get a Flic 2 button. foundFlic2Button starts a scan and advertises a button to
 * ButtonManager, and pairedFlic2Button does the same and then starts Flic2ButtonService by hand.
 * The test opens settings and starts the button test. It then holds the button, checks for the
 * success icon and checks that no alarm service started. Finally it closes the test and expects
 * settings again.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.btbutton.service.Flic2ButtonService;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsFragment;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;
import com.renvatro.android.smartpanicsNG.service.impl.AlarmBackgroundService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import dg.ButtonCallback;
import flic2.ButtonManager;
import flic2.FlicButton;
import support.AppRun;
import xf.AlarmTypes;

@RunWith(RobolectricTestRunner.class)
public class TestButtonActivityTest {

    /** A Flic 2 button paired with the phone (the SDK's scan finds it), its service listening. */
    public static FlicButton pairedFlic2Button(String address) {
        FlicButton button = foundFlic2Button(address);
        // Robolectric does not run a started service on its own, so the service is created here
        // and given one start command carrying ACTION_START.
        Robolectric.buildService(Flic2ButtonService.class, new Intent().setAction(AlarmTypes.ACTION_START)).create().startCommand(0, 1);
        return button;
    }

    /** A Flic 2 button paired with the phone by the SDK's scan; no service listens yet. */
    public static FlicButton foundFlic2Button(String address) {
        // Every callback is left empty; the scan only has to be running for the advertised button
        // to be found, and its events are not checked.
        ButtonManager.getInstance().startScan(new ButtonCallback() {
            @Override
            public void onScanStarted() {
            }

            @Override
            public void onButtonFound(int event, int message, FlicButton button) {
            }

            @Override
            public void onButtonAlreadyConnected(FlicButton button) {
            }

            @Override
            public void onSyncing(String mac) {
            }
        });
        // The uuid is built from the address, so each address gives its own button; the returned
        // FlicButton is what tests call press on.
        return ButtonManager.getInstance().advertise(address, "uuid-" + address, "F2");
    }

    @Test
    public void aHeldButtonDuringTheTestShowsSuccessRaisesNoAlarmAndClosingEndsTheTest() {
        HomeActivity home = SettingsScreen.openHome();
        FlicButton button = pairedFlic2Button("80:E4:DA:70:33:01");
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llTestButton);
        // The static flag has to be set before the press, since a hold during the test is expected
        // to show success instead of raising an alarm.
        assertTrue(AlarmTypes.testInProgress);

        button.press(true);
        ImageView icon = home.findViewById(R.id.buttonSimulationTest);
        // Polls until the image's drawable was created from the success resource.
        AppRun.waitUntil("success", () -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_asistente_tb_exito);
        assertNull(HomeSession.startedService(AlarmBackgroundService.class));

        SettingsScreen.click(home, R.id.btnCerrar);
        assertFalse(AlarmTypes.testInProgress);
        AppRun.waitUntil("settings again", () -> SettingsScreen.shown(home, SettingsFragment.class));
        // ButtonManager is reached through getInstance, so the button is removed to leave no
        // paired button behind for later tests.
        ButtonManager.getInstance().removeButton(button);
    }
}
