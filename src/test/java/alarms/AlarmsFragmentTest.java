/*
 * Robolectric test of Home's alarm grid and shortcut buttons. It logs in, grants the permissions
 * including CALL_PHONE, opens Home and checks the seven alarm titles in order. It then switches
 * the emergency-button setting to check how the Asistencia card is dimmed. A tap on an alarm only
 * shows a hint, while a long press acts: a confirmation dialog for Pánico, a call intent for the
 * call alarm, and the compose screen for the report alarm. Last, one shortcut moves the pager to
 * page 4 and another shows the commands panel.
 */
package alarms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.talerts.AlertaComposeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dialogs.AlarmConfirmationDialog;
import session.SessionManager;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AlarmsFragmentTest {

    @Test
    public void alarmGridActsOnLongPressAndShortcutsOpenTheFunctions() {
        HomeSession.login();
        HomeSession.grantPermissions();
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(Manifest.permission.CALL_PHONE);
        // This is read before Home opens, so the later wait can tell when Home's own login has
        // stored a newer time.
        long loggedIn = SessionManager.getLoginTime();
        HomeActivity home = HomeSession.open(new Intent());
        RecyclerView grid = home.findViewById(R.id.rvAlarms);
        AppRun.waitUntil("alarm grid", () -> grid.getChildCount() > 0);
        assertEquals(Arrays.asList("Pánico", "En camino", "Incendio", "Asistencia", "Llamar a la central",
                "Reportar luminaria", "Vecino sospechoso"), titles(grid));
        // Assistance shown disabled is dimmed; enabled again, no card is left dimmed (cards are reused).
        AppRun.waitUntil("Home's login", () -> SessionManager.getLoginTime() > loggedIn);
        ViewPager pager = home.findViewById(R.id.pager);
        // The first pass uses 2 for the dimmed state and the second uses 1 for the undimmed state.
        for (int visible : new int[] {2, 1}) {
            SessionManager.setEmergencyButtonVisible(visible);
            // Leaving the alarms page and coming back makes it show again under the new setting.
            // The second wait's condition is already true, so it adds no check of its own.
            pager.setCurrentItem(1);
            AppRun.waitUntil("next tab", () -> true);
            pager.setCurrentItem(0);
            float alpha = visible == 2 ? 0.6f : 1f;
            // The alpha is polled because it changes only after the grid is shown again. If the
            // card is missing, item throws and the test fails with the card's title.
            AppRun.waitUntil("assistance alpha " + alpha, () -> item(grid, "Asistencia").findViewById(R.id.txt_item_alarm).getAlpha() == alpha);
        }
        // After the enabled pass every attached card must be at alpha exactly 1, with a zero
        // delta.
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(1f, grid.getChildAt(i).findViewById(R.id.txt_item_alarm).getAlpha(), 0f);
        }

        // A single tap must not trigger the alarm; it only shows the keep-pressed toast.
        HomeSession.tap(item(grid, "Pánico"));
        assertEquals(home.getString(R.string.alarm_keep_pressed), ShadowToast.getTextOfLatestToast());
        HomeSession.longPress(item(grid, "Pánico"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlarmConfirmationDialog);
        // The dialog is dismissed so that it does not cover the cards pressed next.
        ShadowDialog.getLatestDialog().dismiss();

        HomeSession.longPress(item(grid, "Llamar a la central"));
        // getNextStartedActivity returns the started intents in order, so each long press is
        // matched to the activity it started.
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1140000002", call.getDataString());
        HomeSession.longPress(item(grid, "Reportar luminaria"));
        Intent compose = shadowOf(home).getNextStartedActivity();
        assertEquals(AlertaComposeActivity.class.getName(), compose.getComponent().getClassName());
        // The report alarm passes its code to the compose screen as an extra.
        assertEquals("SPA1", compose.getStringExtra("EXTRA_ALERT_CODE"));

        home.findViewById(R.id.btnShortcut1).performClick();
        // Shortcut 1 moves the pager to index 4 directly, without any wait.
        assertEquals(4, pager.getCurrentItem());
        pager.setCurrentItem(0);
        // Back on page 0, the wait makes sure shortcut 5 is on screen before it is clicked.
        AppRun.waitUntil("alarms tab", () -> home.findViewById(R.id.btnShortcut5).isShown());
        home.findViewById(R.id.btnShortcut5).performClick();
        AppRun.waitUntil("commands", () -> home.findViewById(R.id.flFunciones).isShown());
        assertEquals(home.getString(R.string.my_command), ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
    }

    /**
     * This reads only the attached children, so cards scrolled off screen would be missing from
     * the list.
     */
    private static List<String> titles(RecyclerView grid) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i).findViewById(R.id.txt_item_alarm)).getText().toString());
        }
        return titles;
    }

    private static View item(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            if (title.equals(((TextView) item.findViewById(R.id.txt_item_alarm)).getText().toString())) {
                return item;
            }
        }
        // Throwing here, instead of returning null, makes a missing card fail with its title in
        // the message.
        throw new AssertionError("no alarm " + title);
    }
}
