/*
 * Tests the security screen against the Robolectric keyguard shadow. With a secure lock screen,
 * the test turns on the biometric switch and accepts. This saves the PIN flag and returns to the
 * settings. Reopening the settings afterwards first starts the device-credential confirmation, and
 * the settings show only once an OK result comes back. Without a secure lock, the switch stays
 * disabled and unchecked, and the accept button is hidden.
 */
package com.renvatro.android.smartpanicsNG.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.SwitchCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SeguridadFragmentTest {

    /**
     * Sets the device-secure and keyguard-secure flags together, so either check the screen makes
     * gives the same answer.
     */
    private static void lockScreen(boolean secure) {
        KeyguardManager keyguard = (KeyguardManager) RenvaTroApplication.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setIsDeviceSecure(secure);
        shadowOf(keyguard).setIsKeyguardSecure(secure);
    }

    @Test
    public void pinSwitchesAreSavedAndTheSettingsThenAskForTheDeviceLock() {
        lockScreen(true);
        HomeActivity home = SettingsScreen.openHome();
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llSecurity);
        AppRun.waitUntil("security", () -> SettingsScreen.shown(home, SeguridadFragment.class));

        SettingsScreen.click(home, R.id.scBiometria);
        SettingsScreen.click(home, R.id.checkConfiguration);
        SettingsScreen.click(home, R.id.btnAccept);
        AppRun.waitUntil("back to settings", () -> SettingsScreen.shown(home, SettingsFragment.class));
        // The PIN setting is stored as the text "true", not as a boolean.
        assertEquals("true", RenvaTroApplication.getConfig().getPin());
        // This first save counts as one configuration, while the app-start count stays at zero.
        assertEquals(1, RenvaTroApplication.getInstance().getConfigurationCount());
        assertEquals(0, RenvaTroApplication.getInstance().getAppStarts());

        // The next time the settings are opened, the device lock is asked first.
        home.onBackPressed();
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(R.id.llConfig).performClick();
        // Once the PIN is on, the settings entry starts the confirm-credential activity for a
        // result instead of showing the fragment.
        ShadowActivity.IntentForResult unlock = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, unlock.intent.getAction());
        // Until that result arrives, the settings stay hidden.
        assertFalse(SettingsScreen.shown(home, SettingsFragment.class));
        // Returning RESULT_OK for the same intent is what lets Home go on to show the settings.
        shadowOf(home).receiveResult(unlock.intent, Activity.RESULT_OK, new Intent());
        AppRun.waitUntil("settings after unlocking", () -> SettingsScreen.shown(home, SettingsFragment.class));
    }

    @Test
    public void withoutSecureLockScreenTheSwitchesCannotBeSaved() {
        lockScreen(false);
        HomeActivity home = SettingsScreen.openHome();
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llSecurity);
        AppRun.waitUntil("security", () -> SettingsScreen.shown(home, SeguridadFragment.class));

        SwitchCompat biometric = home.findViewById(R.id.scBiometria);
        // Without a secure lock, the switch can neither be turned on nor be already on.
        assertFalse(biometric.isEnabled());
        assertFalse(biometric.isChecked());
        assertFalse(home.findViewById(R.id.btnAccept).isShown());
        // The configuration check stays visible even though there is nothing to accept.
        assertTrue(home.findViewById(R.id.checkConfiguration).isShown());
    }
}
