/*
 * Robolectric tests of Home's main screen. Each test starts logged in with Spanish chosen, with
 * Home's permissions already granted, and opens HomeActivity through HomeSession. The login
 * against the server finishes asynchronously, so its results (menu modules, badge, dialogs,
 * toasts) are awaited with AppRun.waitUntil. The second test changes the account and its module on
 * the server and puts both back in finally, so that later tests see the seeded data again.
 */
package com.renvatro.android.smartpanicsNG.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Runs before every test. With the permissions granted, Home does not open the permission
     * dialogs that PermissionsTest walks through, and those dialogs would otherwise cover the
     * views clicked here.
     */
    @Before
    public void setUp() {
        HomeSession.login();
        HomeSession.grantPermissions();
    }

    @Test
    public void homeOffersTheConfiguredTabsTheSideMenuAndItsFunctions() {
        HomeActivity home = HomeSession.open(new Intent());
        TabLayout tabs = home.findViewById(R.id.sliding_tabs);
        List<String> titles = new ArrayList<>();
        // Collects the tab texts in their displayed order. String.valueOf turns a missing text
        // into "null" instead of throwing, so a missing title shows up in the assertion's diff.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        // There are six tabs in the account's configured order, and the title bar repeats the
        // first one in sentence case.
        assertEquals(Arrays.asList("MIS ALARMAS", "MIS MÓVILES", "GRUPOS", "MIS CUENTAS", "MIS CÁMARAS", "MI ENTORNO"), titles);
        TextView title = home.findViewById(R.id.tvTitle);
        assertEquals("Mis alarmas", title.getText().toString());
        // The side header shows the name of the user logged in by setUp.
        assertEquals(HomeSession.NAME, ((TextView) home.findViewById(R.id.tvName)).getText().toString());

        // The login of the first resume loads the account's modules, shows the terms to accept and,
        // with a badge, the menu offers the first module.
        AppRun.waitUntil("modules", () -> !RenvaTroApplication.getInstance().getMenuItems().isEmpty());
        // The terms panel is accepted first, and its hiding is checked before the menu is used.
        home.findViewById(R.id.btnOk).performClick();
        assertFalse(home.findViewById(R.id.rlTerms).isShown());
        // setPackage keeps the broadcast inside the app. The showBadge extra is what makes Home
        // show the additional menu entry, whose VISIBLE state is awaited next.
        home.sendBroadcast(new Intent("NOTIFICATION_FILTER").setPackage(home.getPackageName()).putExtra("showBadge", true));
        AppRun.waitUntil("badge", () -> home.findViewById(R.id.llAditionalMenuItems).getVisibility() == android.view.View.VISIBLE);

        // Opens the side menu. Clicking the additional entry there opens the cameras panel,
        // flFunciones, and retitles the screen "Mis cámaras".
        home.findViewById(R.id.button_nav_view).performClick();
        assertTrue(home.findViewById(R.id.llMenuH).isShown());
        assertEquals("Mis comandos", ((TextView) home.findViewById(R.id.tvComandos)).getText().toString());
        home.findViewById(R.id.llAditionalMenuItems).performClick();
        AppRun.waitUntil("cameras", () -> home.findViewById(R.id.flFunciones).isShown());
        assertEquals("Mis cámaras", title.getText().toString());
        // The notification centre is reached through the menu again, and its title arrives
        // asynchronously, so it is awaited rather than asserted.
        home.findViewById(R.id.button_nav_view).performClick();
        home.findViewById(R.id.llNotifCenter).performClick();
        AppRun.waitUntil("notification centre", () -> "Centro de notificaciones".equals(title.getText().toString()));

        // Back from a menu function returns to the tab pager with the first tab's title. Selecting
        // index 5, the sixth tab, retitles the screen "Mi entorno".
        home.onBackPressed();
        assertTrue(home.findViewById(R.id.pager).isShown());
        assertEquals("Mis alarmas", title.getText().toString());
        tabs.getTabAt(5).select();
        assertEquals("Mi entorno", title.getText().toString());
    }

    @Test
    public void aMenuModuleThatIsNoTabShowsItsDefaultTitle() throws Exception {
        // Ana's account keeps only the alarms as a tab; its side-menu module is the group.
        JSONObject config = HomeSession.rows("cuentas").getJSONObject(0).getJSONObject("Config");
        // Only element 0 of FuncionesPrincipales, the alarms, is kept, so the account has a single
        // tab.
        JSONArray alarmsOnly = new JSONArray().put(config.getJSONArray("FuncionesPrincipales").get(0));
        try {
            // The config is copied through toString before the put, so config itself stays
            // untouched for the restore in finally.
            AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + new JSONObject(config.toString()).put("FuncionesPrincipales", alarmsOnly) + "}");
            AppRun.send("PUT", "/rest/modulos/1", "{\"Function\":\"FuncMiGrupo\"}");
            // Logs in again after both PUTs, so the session is built from the changed account and
            // module.
            HomeSession.login();
            HomeActivity home = HomeSession.open(new Intent());
            AppRun.waitUntil("modules", () -> !RenvaTroApplication.getInstance().getMenuItems().isEmpty());
            home.sendBroadcast(new Intent("NOTIFICATION_FILTER").setPackage(home.getPackageName()).putExtra("showBadge", true));
            AppRun.waitUntil("badge", () -> home.findViewById(R.id.llAditionalMenuItems).getVisibility() == android.view.View.VISIBLE);
            // With FuncMiGrupo as the menu module and no tab for it, the additional entry carries
            // the default title "Mi grupo".
            assertEquals("Mi grupo", ((TextView) home.findViewById(R.id.tvAditionalMainFunction)).getText().toString());
        } finally {
            // Restores the seeded account config and module function even when an assertion above
            // failed.
            AppRun.send("PUT", "/rest/cuentas/1", "{\"Config\":" + config + "}");
            AppRun.send("PUT", "/rest/modulos/1", "{\"Function\":\"FuncMisCamaras\"}");
        }
    }

    @Test
    public void loginWithoutAccountTellsTheUserAndClosesHome() {
        // Points the app at the local server's port with a user that has no account, so Home's
        // login gets no account back.
        RenvaTroApplication.getInstance().saveServerConfig("http://127.0.0.1", String.valueOf(AppRun.server().port()), "Usuario Dado De Baja", "1100000000");
        HomeActivity home = HomeSession.open(new Intent());

        AppRun.waitUntil("no account", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The no_account toast shows and login_error does not, which tells this path apart from a
        // failed login.
        assertTrue(ShadowToast.showedToast(home.getString(R.string.no_account)));
        assertFalse(ShadowToast.showedToast(home.getString(R.string.login_error)));
        AlertDialog nak = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the dialog's positive button makes Home finish, which is awaited because it
        // happens asynchronously.
        nak.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.waitUntil("home closed", home::isFinishing);
    }
}
