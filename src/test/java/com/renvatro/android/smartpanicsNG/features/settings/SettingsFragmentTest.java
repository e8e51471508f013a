package com.renvatro.android.smartpanicsNG.features.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.LifecycleCallbacks;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.Contact;
import com.renvatro.android.smartpanicsNG.features.btbutton.ConfigurationActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.SelectActionBtActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.TestButtonActivity;
import com.renvatro.android.smartpanicsNG.features.btbutton.ValrtScanActivity;
import com.renvatro.android.smartpanicsNG.features.connection.ServerFragment;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import support.AppRun;
import tasks.ContactSyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void settingsEntriesOpenTheirScreensAndBackReturnsToTheSettings() {
        HomeActivity home = SettingsScreen.openHome();
        SettingsScreen.openSettings(home);
        assertEquals("Configuración", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        SwitchCompat smsBackup = home.findViewById(R.id.swSmsBackup);
        assertFalse(smsBackup.isChecked());
        smsBackup.performClick();
        assertEquals(1, RenvaTroApplication.getInstance().getSmsBackupEnabled());

        SettingsScreen.click(home, R.id.llServer);
        assertTrue(SettingsScreen.shown(home, ServerFragment.class));
        home.onBackPressed();
        AppRun.waitUntil("settings again", () -> SettingsScreen.shown(home, SettingsFragment.class));
        SettingsScreen.click(home, R.id.llFlicButton);
        assertTrue(SettingsScreen.current(home) instanceof ConfigurationActivity);
        home.onBackPressed();
        AppRun.waitUntil("settings again", () -> SettingsScreen.shown(home, SettingsFragment.class));
        SettingsScreen.click(home, R.id.llTestButton);
        assertTrue(SettingsScreen.current(home) instanceof TestButtonActivity);
        home.onBackPressed();
        AppRun.waitUntil("settings again", () -> SettingsScreen.shown(home, SettingsFragment.class));
        assertTrue(((SwitchCompat) home.findViewById(R.id.swSmsBackup)).isChecked());

        SettingsScreen.click(home, R.id.llLanguage);
        assertEquals(ConfigLanguageActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        SettingsScreen.click(home, R.id.llValrtButton);
        assertEquals(ValrtScanActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        SettingsScreen.click(home, R.id.llButtonAction);
        assertEquals(SelectActionBtActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void syncedContactsShowTheirAlarmsWhichAreSavedAndDeletedOnConfirmation() {
        HomeActivity home = SettingsScreen.openHome();
        // The contacts sync that the logins run (ContactsSync): the user's contacts on the server.
        AtomicReference<Object> synced = new AtomicReference<>();
        new ContactSyncTask().start(synced::set);
        AppRun.waitUntil("contacts synced", () -> synced.get() != null);
        assertEquals(true, synced.get());
        SettingsScreen.openSettings(home);

        LinearLayout contacts = home.findViewById(R.id.llContacts);
        assertEquals(2, contacts.getChildCount());
        assertEquals("Marta lopez", ((TextView) contacts.getChildAt(0).findViewById(R.id.labelName)).getText().toString());
        CheckBox jorgeFire = contacts.getChildAt(1).findViewById(R.id.buttonFire);
        assertEquals(false, jorgeFire.isChecked());
        jorgeFire.performClick();
        assertTrue(jorgeFire.isChecked());

        contacts.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRun.waitUntil("kept", () -> !confirm.isShowing());
        assertEquals(2, contacts.getChildCount());
        contacts.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("deleted", () -> contacts.getChildCount() == 1);

        // The automatic login of the next start syncs again; what the phone keeps is read back
        // from its database as at that start.
        AtomicReference<Object> again = new AtomicReference<>();
        new ContactSyncTask().start(again::set);
        AppRun.waitUntil("contacts synced again", () -> again.get() != null);
        RenvaTroApplication.getInstance().loadConfigFromDatabase();
        List<String> stored = new ArrayList<>();
        for (Contact contact : RenvaTroApplication.getConfig().getContacts()) {
            stored.add(contact.getName() + " " + contact.getNumber() + " " + contact.getSosAlarm() + contact.getFireAlarm()
                    + contact.getEmergencyAlarm() + contact.getOnMyWayAlarm());
        }
        assertEquals(List.of("jorge lopez 1144440002 1101"), stored);
    }

    @Test
    public void chosenLanguageShowsAtOnceAndAtTheNextStart() {
        HomeActivity home = chooseLanguage(SettingsScreen.openHome(), R.id.btnPortuguese);
        assertEquals("Configurações", menuText(home));
        SettingsScreen.openSettings(home);
        assertEquals("Segurança", ((TextView) home.findViewById(R.id.llSecurity)).getText().toString());

        // The next start: the phone's own language, then the application's start.
        RuntimeEnvironment.setQualifiers("es");
        RenvaTroApplication.getInstance().loadConfigFromDatabase();
        assertEquals("pt", Locale.getDefault().getLanguage());
        assertEquals("Configurações", RenvaTroApplication.getInstance().getString(R.string.settings));
        home = HomeSession.open(new Intent());
        assertEquals("Configurações", menuText(home));

        assertEquals("Configuración", menuText(chooseLanguage(home, R.id.btnSpanish)));
    }

    /** The settings' language screen, then Home again as the user comes back to it. */
    private static HomeActivity chooseLanguage(HomeActivity home, int button) {
        HomeActivity[] shown = {home};
        RenvaTroApplication.getInstance().registerActivityLifecycleCallbacks(new LifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                if (activity instanceof HomeActivity) {
                    shown[0] = (HomeActivity) activity;
                }
            }
        });
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llLanguage);
        AppRun.next(home).findViewById(button).performClick();
        new Instrumentation().callActivityOnResume(home);
        AppRun.waitUntil("home made again", () -> shown[0] != home);
        AppRun.makeVisible(shown[0]);
        return shown[0];
    }

    private static String menuText(HomeActivity home) {
        return ((TextView) ((ViewGroup) home.findViewById(R.id.llConfig)).getChildAt(1)).getText().toString();
    }
}
