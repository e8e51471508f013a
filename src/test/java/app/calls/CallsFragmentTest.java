/*
 * Robolectric tests of an account's calls screen, which is opened through AccountsScreen. The
 * first test checks the outbound and recorded lists against the test server's data. It then posts
 * a new call and reopens the screen to find it. The second test switches AppRun between an
 * unreachable server and the stub server. A failed load shows a toast and a retry row, and a retry
 * fills the lists. After Home is recreated with the server unreachable again, the restored screen
 * must show the same counts and no retry row.
 */
package app.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import accounts.AccountsFragment;
import accounts.AccountsScreen;
import app.notification.NotificationCenterScreen;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class CallsFragmentTest {

    @Test
    public void anAccountsOutboundAndRecordedCallsAreListedAndFetchedAnewWhenReopened() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        AccountsFragment accounts = AccountsScreen.tab(home, "MIS CUENTAS", AccountsFragment.class);
        View calls = AccountsScreen.openAccount(accounts, "Casa Lopez", R.id.btnAccountCalls, CallsFragment.class).requireView();
        RecyclerView outbound = calls.findViewById(R.id.list);
        RecyclerView recorded = calls.findViewById(R.id.listGrabadas);
        // Only the recordings count is awaited; the outbound list is then read as it stands.
        AppRun.waitUntil("the recordings", () -> recorded.getChildCount() == 1);

        View call = AccountsScreen.row(outbound, R.id.labelName, "Policía");
        assertEquals("911 Operador Central", AccountsScreen.text(call, R.id.labelInfo));
        // The expected text comes from dateTime, which formats in the JVM's default time zone, not
        // from a fixed string.
        assertEquals(dateTime("2025-01-09T22:14:00Z"), AccountsScreen.text(call, R.id.labelDateTime));
        // A call in another state is no outbound call.
        assertNull(AccountsScreen.row(outbound, R.id.labelName, "Bruno Diaz"));
        View recording = recorded.getChildAt(0);
        assertEquals("SPPA Pánico", AccountsScreen.text(recording, R.id.labelName));
        assertEquals("Duración: 00:01", AccountsScreen.text(recording, R.id.labelDuration));
        // The title bar colour is compared as a full ARGB value with an opaque alpha.
        assertEquals(0xFFD32F2F, ((ColorDrawable) recording.findViewById(R.id.layoutTitle).getBackground()).getColor());

        // The call is added on the server while the screen is open, so only a new fetch on
        // reopening can show it.
        AppRun.send("POST", "/rest/p_recepcion/", "{\"rec_iidcuenta\":1,\"rec_nestado\":8,\"destino\":\"Bomberos\","
                + "\"fecha\":\"2025-01-10T08:00:00Z\",\"telefono\":\"100\",\"operador\":\"Operador Central\"}");
        calls.findViewById(R.id.btnCerrar).performClick();
        AppRun.waitUntil("the accounts again", () -> AccountsScreen.opened(accounts) == null);
        // Opened again, the calls are fetched anew.
        RecyclerView again = AccountsScreen.openAccount(accounts, "Casa Lopez", R.id.btnAccountCalls, CallsFragment.class).requireView().findViewById(R.id.list);
        AppRun.waitUntil("the new call", () -> AccountsScreen.row(again, R.id.labelName, "Bomberos") != null);
    }

    @Test
    public void aFailedLoadOffersRetryAndTheLoadedCallsSurviveARecreationWithoutTheServer() {
        // homeWithAccounts returns the controller, which this test needs later to recreate Home.
        ActivityController<HomeActivity> controller = AccountsScreen.homeWithAccounts();
        AccountsFragment accounts = AccountsScreen.find(controller.get(), AccountsFragment.class);

        // The server is made unreachable before the screen opens, so the screen's first load
        // fails.
        AppRun.useUnreachableServer();
        View calls = AccountsScreen.openAccount(accounts, "Casa Lopez", R.id.btnAccountCalls, CallsFragment.class).requireView();
        AppRun.waitUntil("the retry button", () -> calls.findViewById(R.id.layoutReintentar).isShown());
        assertEquals(controller.get().getString(R.string.connection_error_android), ShadowToast.getTextOfLatestToast());

        AppRun.useStubServer();
        calls.findViewById(R.id.buttonReintentar).performClick();
        RecyclerView recorded = calls.findViewById(R.id.listGrabadas);
        AppRun.waitUntil("the recordings", () -> recorded.getChildCount() == 1);
        assertFalse(calls.findViewById(R.id.layoutReintentar).isShown());
        // The count is kept to compare after recreation. At least two outbound calls are expected
        // from the stub server.
        int outboundCalls = ((RecyclerView) calls.findViewById(R.id.list)).getAdapter().getItemCount();
        assertTrue(outboundCalls >= 2);

        // With the server unreachable, whatever shows after recreation must come from saved state,
        // not from a new load.
        AppRun.useUnreachableServer();
        controller.recreate();
        AppRun.makeVisible(controller.get());
        // Recreation replaces the fragments, so the accounts tab and the calls screen are looked
        // up again on the new activity.
        AppRun.waitUntil("the restored calls", () -> {
            AccountsFragment restored = AccountsScreen.find(controller.get(), AccountsFragment.class);
            return restored != null && AccountsScreen.opened(restored) instanceof CallsFragment
                    && AccountsScreen.opened(restored).getView() != null;
        });
        View restored = AccountsScreen.opened(AccountsScreen.find(controller.get(), AccountsFragment.class)).requireView();
        assertEquals(outboundCalls, ((RecyclerView) restored.findViewById(R.id.list)).getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) restored.findViewById(R.id.listGrabadas)).getAdapter().getItemCount());
        // The retry row must be GONE itself, not merely hidden by a parent.
        assertEquals(View.GONE, restored.findViewById(R.id.layoutReintentar).getVisibility());
    }

    private static String dateTime(String iso) {
        // The pattern combines a 24-hour H with an am/pm marker. For example, 2025-01-09T22:14:00Z
        // in a UTC zone gives "9/1/2025 22:14:00 PM".
        return new SimpleDateFormat("d/M/yyyy H:mm:ss a", Locale.US).format(Date.from(Instant.parse(iso)));
    }
}
