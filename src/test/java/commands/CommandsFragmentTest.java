/*
 * Walks the commands screen in one test. Two commands are listed, and the second is cancelled. The
 * first is confirmed with location permission granted and must produce a CMPA event at the
 * reported position but no CMLU event. The server config is then pointed at a free local port with
 * nothing listening, so the retry layout appears. A stub server is started on that port, and retry
 * reloads the list. Finally a second account is logged in, and the screen shows its no-commands
 * card. open is the navigation path used each time.
 */
package commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import server.StubServer;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CommandsFragmentTest {

    @Test
    public void theAccountsCommandsAreListedAndAConfirmedOneIsSentAsAnEvent() throws Exception {
        HomeActivity home = SettingsScreen.openHome();
        RecyclerView list = open(home);
        // Two rows are expected, and row 1 reads "Encender luces".
        AppRun.waitUntil("the commands", () -> list.getChildCount() == 2);
        assertEquals("Mis comandos", ((TextView) home.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Encender luces", ((TextView) list.getChildAt(1)).getText().toString());

        list.getChildAt(1).performClick();
        // The second command's dialog is cancelled, and the CMLU check below expects no event of
        // that code.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancelDialog).performClick();
        // Location permission is granted only before the command that is confirmed.
        shadowOf(RenvaTroApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        list.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmDialog).performClick();
        // The position -34.6, -58.38 is reported until the command-sent toast shows; the event
        // stores the latitude with seven decimals, as "-34.6000000".
        HomeSession.reportPositionUntil(-34.6, -58.38, "the command sent",
                () -> ShadowToast.showedToast(home.getString(R.string.command_sent)));
        JSONObject event = HomeSession.event("CMPA");
        assertEquals("-34.6000000", event.getJSONObject("positioninfo").getString("latitude"));
        assertNull(HomeSession.event("CMLU"));

        int port;
        // Port 0 lets the system pick a free port; try-with-resources closes the socket, so
        // nothing listens there when the config points at it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        RenvaTroApplication.getInstance().saveServerConfig("http://127.0.0.1", String.valueOf(port), HomeSession.NAME, HomeSession.PHONE);
        RecyclerView again = open(home);
        AppRun.waitUntil("retry offered", () -> home.findViewById(R.id.layout_retry).isShown());
        // The stub server starts on that port only after the retry layout has shown.
        StubServer back = StubServer.start(port);
        try {
            SettingsScreen.click(home, R.id.btn_retry);
            AppRun.waitUntil("the commands again", () -> again.getChildCount() == 2);
        } finally {
            // The stub is stopped even when the wait fails.
            back.stop();
        }

        // This second account is expected to have no commands.
        AppRun.login("Diego Sosa", "1155550104");
        open(home);
        AppRun.waitUntil("no commands", () -> home.findViewById(R.id.cvNoCommands).isShown());
    }

    private static RecyclerView open(HomeActivity home) {
        // The nav button opens the menu, and llComandos is its commands entry.
        home.findViewById(R.id.button_nav_view).performClick();
        SettingsScreen.click(home, R.id.llComandos);
        AppRun.waitUntil("commands", () -> SettingsScreen.shown(home, CommandsFragment.class));
        return SettingsScreen.current(home).requireView().findViewById(R.id.rvCommands);
    }
}
