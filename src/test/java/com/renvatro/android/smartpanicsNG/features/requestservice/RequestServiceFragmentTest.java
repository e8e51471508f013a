/*
 * Tests the technical-service request flow that is reached from the side menu. The user picks an
 * account type, sees the accounts the server lists, and chooses one. The first test checks the
 * fixed installations listed and that picking the second one adds a mail row naming that account
 * and the installation type. The second test points the app at a closed local port so that loading
 * the vehicles fails. It then starts a stub server on that same port and retries.
 */
package com.renvatro.android.smartpanicsNG.features.requestservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;
import com.renvatro.android.smartpanicsNG.features.settings.SettingsScreen;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import server.StubServer;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RequestServiceFragmentTest {

    /**
     * Waits for each screen before the next click, because the next button only exists once its
     * fragment is shown.
     */
    private static void openAccountsOfType(HomeActivity home, int typeButton) {
        home.findViewById(R.id.button_nav_view).performClick();
        SettingsScreen.click(home, R.id.llServicioTecnico);
        AppRun.waitUntil("request service", () -> SettingsScreen.shown(home, RequestServiceFragment.class));
        SettingsScreen.click(home, typeButton);
        AppRun.waitUntil("accounts screen", () -> SettingsScreen.shown(home, RequesServiceSelectFragment.class));
    }

    /**
     * Reads only the rows currently laid out as RecyclerView children, in layout order, so items
     * not bound to a view are not included.
     */
    private static List<String> accounts(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tvAccount)).getText().toString());
        }
        return names;
    }

    @Test
    public void fixedInstallationsAreListedAndPickingOneMailsTheRequest() throws Exception {
        HomeActivity home = SettingsScreen.openHome();
        openAccountsOfType(home, R.id.btnFixes);
        RecyclerView list = home.findViewById(R.id.rv_items_list);
        AppRun.waitUntil("accounts", () -> list.getChildCount() > 0);
        assertEquals(List.of("Casa Lopez", "Comercio Diaz"), accounts(list));

        // Picks the second row, which is why the mail is expected to mention "(2)".
        list.getChildAt(1).performClick();
        AppRun.waitUntil("request sent", () -> home.getString(R.string.request_service_ok).equals(ShadowToast.getTextOfLatestToast()));
        JSONArray mails = HomeSession.rows("SmartMailProgram");
        // Only the last mail row is checked, so this relies on the newest mail being at the end of
        // the returned array.
        String mail = mails.getJSONObject(mails.length() - 1).toString();
        assertTrue(mail, mail.contains("central@monitoreo.example") && mail.contains("Comercio Diaz (2)") && mail.contains("Instalación fija"));
    }

    @Test
    public void accountsThatFailToLoadCanBeRetried() throws Exception {
        HomeActivity home = SettingsScreen.openHome();
        int port;
        // Port 0 lets the system pick a free port. Closing the socket at once leaves nothing
        // listening there, so requests fail until the stub server takes the port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The server is down when the vehicles are asked for.
        RenvaTroApplication.getInstance().saveServerConfig("http://127.0.0.1", String.valueOf(port), "Ana Lopez", "1155550101");
        openAccountsOfType(home, R.id.btnMobiles);
        View retry = home.findViewById(R.id.layoutReintentarDispositivos);
        // A failed load must show the retry layout rather than an empty list.
        AppRun.waitUntil("retry offered", retry::isShown);

        // Uses the port already saved in the server config, so the retry reaches it without
        // changing any settings.
        StubServer back = StubServer.start(port);
        try {
            SettingsScreen.click(home, R.id.buttonReintentarDispositivos);
            RecyclerView list = home.findViewById(R.id.rv_items_list);
            AppRun.waitUntil("accounts", () -> list.getChildCount() > 0);
            assertEquals(List.of("Camioneta reparto", "Auto particular"), accounts(list));
            // A successful retry hides the retry layout again.
            assertTrue(!retry.isShown());
        } finally {
            back.stop();
        }
    }
}
