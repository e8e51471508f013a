/*
 * Tests the alarm panel screen that an account row opens from the accounts tab. One test checks
 * the panel's fields and catalog names as the server gives them, then closes the panel. Another
 * makes the first load fail and retries once the server is reachable. It then recreates the
 * activity with the server unreachable again, so the restored panel can only show data kept across
 * the recreation. The last test adds a panel with no arguments and expects blank labels.
 */
package panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import accounts.AccountsFragment;
import accounts.AccountsScreen;
import app.notification.NotificationCenterScreen;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AlarmPanelFragmentTest {

    @Test
    public void theAccountsPanelShowsItsDetailsWithTheCatalogsNames() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        AccountsFragment accounts = AccountsScreen.tab(home, "MIS CUENTAS", AccountsFragment.class);
        View panel = AccountsScreen.openAccount(accounts, "Casa Lopez", R.id.btnAccountPanel, AlarmPanelFragment.class).requireView();
        // The wait is on the equipment text, labelled as the catalog names; the other fields are
        // checked only once it holds.
        AppRun.waitUntil("the catalog names", () -> "Comunicador GPRS".equals(AccountsScreen.text(panel, R.id.textViewEquipo)));

        assertEquals("DSC PowerSeries 1832", AccountsScreen.text(panel, R.id.textViewPanel));
        assertEquals("Hall de entrada", AccountsScreen.text(panel, R.id.textViewUbicacion));
        assertEquals("1140000010", AccountsScreen.text(panel, R.id.textViewCelullarId));
        assertEquals("8954000000000000001", AccountsScreen.text(panel, R.id.textViewSim1));
        assertEquals("8954000000000000002", AccountsScreen.text(panel, R.id.textViewSim2));
        assertEquals("Movistar", AccountsScreen.text(panel, R.id.textViewEmpresa1));
        assertEquals("Claro", AccountsScreen.text(panel, R.id.textViewEmpresa2));
        // Once the data is shown, the loading view must be hidden.
        assertFalse(panel.findViewById(R.id.loading).isShown());

        panel.findViewById(R.id.btnCerrar).performClick();
        // Closing the panel should leave the accounts fragment with no opened child.
        AppRun.waitUntil("the accounts again", () -> AccountsScreen.opened(accounts) == null);
    }

    @Test
    public void aFailedLoadOffersRetryAndTheLoadedPanelSurvivesARecreationWithoutTheServer() {
        // An ActivityController is used here so the same activity can be recreated later in the
        // test.
        ActivityController<HomeActivity> controller = AccountsScreen.homeWithAccounts();
        AccountsFragment accounts = AccountsScreen.find(controller.get(), AccountsFragment.class);

        // The app's server is set to a free local port where nothing listens, so the panel's first
        // load fails.
        AppRun.useUnreachableServer();
        View panel = AccountsScreen.openAccount(accounts, "Casa Lopez", R.id.btnAccountPanel, AlarmPanelFragment.class).requireView();
        AppRun.waitUntil("the retry button", () -> panel.findViewById(R.id.layoutReintentar).isShown());

        // The server is made reachable again before the tap, so the retry is what loads the panel.
        AppRun.useStubServer();
        panel.findViewById(R.id.buttonReintentar).performClick();
        AppRun.waitUntil("the panel", () -> "Comunicador GPRS".equals(AccountsScreen.text(panel, R.id.textViewEquipo)));

        // With the server cut off before recreate(), any data the restored panel shows cannot come
        // from a new request.
        AppRun.useUnreachableServer();
        controller.recreate();
        // Recreation replaces the fragments, so the accounts fragment is found again through
        // controller.get() instead of reusing the old reference.
        AppRun.waitUntil("the restored panel", () -> {
            AccountsFragment restored = AccountsScreen.find(controller.get(), AccountsFragment.class);
            return restored != null && AccountsScreen.opened(restored) instanceof AlarmPanelFragment
                    && AccountsScreen.opened(restored).getView() != null;
        });
        View restored = AccountsScreen.opened(AccountsScreen.find(controller.get(), AccountsFragment.class)).requireView();
        assertEquals("DSC PowerSeries 1832", AccountsScreen.text(restored, R.id.textViewPanel));
        assertEquals("Comunicador GPRS", AccountsScreen.text(restored, R.id.textViewEquipo));
        // The retry layout must be GONE after the restore, not merely hidden by a parent.
        assertEquals(View.GONE, restored.findViewById(R.id.layoutReintentar).getVisibility());
    }

    @Test
    public void aPanelWithoutArgumentsOpensWithBlankLabels() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        AlarmPanelFragment panel = new AlarmPanelFragment();
        // commitNow() runs the transaction at once, so requireView() on the next line already has
        // a view; no arguments bundle is set.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, panel).commitNow();

        assertTrue(panel.requireView().isShown());
        assertEquals("", AccountsScreen.text(panel.requireView(), R.id.labelAccount));
    }
}
