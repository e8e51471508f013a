/*
 * Robolectric test of the accounts tab on Home for a signed-in ANA. It waits for exactly three
 * rows and checks their names in order. It then opens the calls screen of one account and the
 * panel screen of another through AccountsScreen. Each opened screen must show its account's name
 * and its own title, and closing it must empty the tab's account container.
 */
package accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.calls.CallsFragment;
import app.notification.NotificationCenterScreen;
import panel.AlarmPanelFragment;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AccountsFragmentTest {

    @Test
    public void theAccountsTabListsTheWatchedAccountsAndOpensTheirCallsAndPanel() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        AccountsFragment accounts = AccountsScreen.tab(home, "MIS CUENTAS", AccountsFragment.class);
        RecyclerView list = accounts.requireView().findViewById(R.id.rvAccounts);
        // The rows appear after a load, so the child count is polled rather than read once.
        AppRun.waitUntil("the accounts", () -> list.getChildCount() == 3);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(AccountsScreen.text(list.getChildAt(i), R.id.tvAccountName));
        }
        // The names are compared as a list, so both their order and their count matter.
        assertEquals(Arrays.asList("Casa Lopez", "Comercio Diaz", "Depósito Ruiz"), names);

        View calls = AccountsScreen.openAccount(accounts, "Casa Lopez", R.id.btnAccountCalls, CallsFragment.class).requireView();
        assertEquals("Casa Lopez", AccountsScreen.text(calls, R.id.labelAccount));
        assertEquals("Llamadas", AccountsScreen.text(calls, R.id.text_title));
        calls.findViewById(R.id.btnCerrar).performClick();
        // Without this wait, the next row tap could happen while the calls screen still covers the
        // list.
        AppRun.waitUntil("the list again", () -> AccountsScreen.opened(accounts) == null);

        View panel = AccountsScreen.openAccount(accounts, "Comercio Diaz", R.id.btnAccountPanel, AlarmPanelFragment.class).requireView();
        assertEquals("Comercio Diaz", AccountsScreen.text(panel, R.id.labelAccount));
        assertEquals("Panel", AccountsScreen.text(panel, R.id.text_title));
        panel.findViewById(R.id.btnCerrar).performClick();
        AppRun.waitUntil("the list again", () -> AccountsScreen.opened(accounts) == null);
        // After the final wait, this confirms that no account screen is left over the list.
        assertNull(AccountsScreen.opened(accounts));
    }
}
