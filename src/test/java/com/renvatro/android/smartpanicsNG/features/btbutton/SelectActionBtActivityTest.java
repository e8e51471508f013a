/*
 * Robolectric tests of the screen for choosing a button's action, opened from Settings. choose()
 * picks an alarm by its label in the spinner, taps Finish and expects the screen to finish with
 * result 201. rows() keeps only the server's smartpanicbutton rows for this device; both helpers
 * are public so other tests can use them. One test checks that the choice lands on the server and
 * in Session, and that a second choice updates the same row. The other checks that a failed
 * association keeps the screen open, and that Finish does nothing when every alarm is hidden.
 */
package com.renvatro.android.smartpanicsNG.features.btbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import session.Session;
import support.AppRun;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class SelectActionBtActivityTest {

    /** Settings, "Acción del botón": the alarm picked is sent when Finish is tapped. */
    public static SelectActionBtActivity choose(HomeActivity home, String alarm) {
        SettingsScreen.click(home, R.id.llButtonAction);
        // AppRun.next returns the activity the home screen started.
        SelectActionBtActivity screen = (SelectActionBtActivity) AppRun.next(home);
        Spinner alarms = screen.findViewById(R.id.sAlarmas);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < alarms.getAdapter().getCount(); i++) {
            names.add(alarms.getAdapter().getItem(i).toString());
        }
        // The spinner must list exactly three alarms in this order: the panic text, INCENDIO and
        // ASISTENCIA MÉDICA.
        assertEquals(List.of(home.getString(R.string.panic), "INCENDIO", "ASISTENCIA MÉDICA"), names);
        alarms.setSelection(names.indexOf(alarm));
        screen.findViewById(R.id.btnFinish).performClick();
        AppRun.waitUntil("the association", screen::isFinishing);
        // 201 is the result code the screen sets after a successful association.
        assertEquals(201, shadowOf(screen).getResultCode());
        return screen;
    }

    /** The server's rows for this phone's button. */
    public static JSONArray rows(HomeActivity home) throws Exception {
        JSONArray mine = new JSONArray();
        JSONArray all = HomeSession.rows("smartpanicbutton");
        for (int i = 0; i < all.length(); i++) {
            // optString gives an empty string when a row has no srb_spimei, so such rows are
            // skipped.
            if (AppUtils.getDeviceId(home).equals(all.getJSONObject(i).optString("srb_spimei"))) {
                mine.put(all.getJSONObject(i));
            }
        }
        return mine;
    }

    @Test
    public void theChosenAlarmIsAssociatedOnTheServerStoredAndOfferedAgainToChange() throws Exception {
        HomeActivity home = SettingsScreen.openHome();
        // The button's address and name are placed in Session before Settings opens, as the screen
        // reads them from there.
        Session.setButtonAddress("80:E4:DA:70:22:01");
        Session.setButtonName("F2");
        SettingsScreen.openSettings(home);

        choose(home, "INCENDIO");
        JSONObject row = rows(home).getJSONObject(0);
        assertEquals("80:E4:DA:70:22:01", row.getString("srb_button_uuid"));
        // INCENDIO, the second entry, is stored as action "2"; the panic entry below is stored as
        // "1".
        assertEquals("2", row.getString("srb_action"));
        assertEquals("2", Session.getAction());
        // Session keeps the Id of the server row, which later choices update.
        assertEquals(row.getString("Id"), Session.getAssociationId());

        // Opened again, the stored alarm is the one shown; another one updates the same row.
        SettingsScreen.click(home, R.id.llButtonAction);
        SelectActionBtActivity again = (SelectActionBtActivity) AppRun.next(home);
        // Reopened, the spinner starts on position 1, the stored INCENDIO.
        assertEquals(1, ((Spinner) again.findViewById(R.id.sAlarmas)).getSelectedItemPosition());
        again.finish();
        choose(home, home.getString(R.string.panic));
        // Still one row for this device, now with action "1": the row was updated, not added.
        assertEquals(1, rows(home).length());
        assertEquals("1", rows(home).getJSONObject(0).getString("srb_action"));
        assertEquals("1", Session.getAction());
        assertTrue(Session.isAssociated());
    }

    @Test
    public void aFailedAssociationIsToldAndTheScreenStaysToRetry() {
        HomeActivity home = SettingsScreen.openHome();
        Session.setButtonAddress("80:E4:DA:70:22:02");
        SettingsScreen.openSettings(home);
        SettingsScreen.click(home, R.id.llButtonAction);
        SelectActionBtActivity screen = (SelectActionBtActivity) AppRun.next(home);
        // Cut only after the screen has opened, so only the association request fails.
        AppRun.useUnreachableServer();
        screen.findViewById(R.id.btnFinish).performClick();
        AppRun.waitUntil("the failure told", () -> "Hubo un problema al asociar la acción. Por favor, reintente.".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the screen stays open so the user can retry.
        assertFalse(screen.isFinishing());

        // An account that hides all three alarms: Finish has nothing to associate.
        screen.finish();
        // With all three alarms hidden, the spinner has no entry to associate.
        RenvaTroApplication.getReaderConfig().setSosButtonVisible(0);
        RenvaTroApplication.getReaderConfig().setFireButtonVisible(0);
        RenvaTroApplication.getReaderConfig().setEmergencyButtonVisible(0);
        SettingsScreen.click(home, R.id.llButtonAction);
        SelectActionBtActivity empty = (SelectActionBtActivity) AppRun.next(home);
        empty.findViewById(R.id.btnFinish).performClick();
        // Finish does nothing then, so the screen stays open.
        assertFalse(empty.isFinishing());
    }
}
