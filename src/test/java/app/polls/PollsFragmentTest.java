/*
 * Drives the polls screen from the notification centre. An empty list shows the no-polls card; a
 * poll posted to the stub server appears when the screen is opened again, lights Home's badge, and
 * opens in a WebView card pointed at the server's poll page; once answered and closed, the list
 * reloads empty and the badge goes out. A second test makes the first load fail, shows the retry
 * button, and checks that a retry after the server returns lists the poll and hides the retry and
 * empty layouts.
 */
package app.polls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.notification.NotificationCenterFragment;
import app.notification.NotificationCenterScreen;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class PollsFragmentTest {

    @Test
    public void aPendingPollIsListedOpensInTheWebViewAndLeavesTheListOnceAnswered() {
        // The account without chats is used, so a pending poll is the only thing that can light
        // the badge.
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.DIEGO, true);
        NotificationCenterScreen.open(home);
        home.findViewById(R.id.llSurveys).performClick();
        // cvNoPolls is null until the polls screen has inflated, so it is checked for null first.
        AppRun.waitUntil("no polls", () -> home.findViewById(R.id.cvNoPolls) != null && home.findViewById(R.id.cvNoPolls).isShown());
        assertFalse(NotificationCenterScreen.badgeLit(home));

        String device = NotificationCenterScreen.device();
        String poll = AppRun.send("POST", "/rest/encuestas/", "{\"enr_eprcuser\":\"" + device + "\",\"enr_estado\":\"0\","
                + "\"question\":\"¿Cómo calificás la atención de la central?\",\"date\":\"2025-02-01T12:00:00Z\",\"options\":[\"Buena\",\"Mala\"]}");
        // The numeric Id is pulled from the server's reply, since the poll page URL must carry it.
        String id = poll.replaceAll(".*\"Id\":(\\d+).*", "$1");
        // Back to the centre and in again: the list loads anew.
        home.onBackPressed();
        // Home's centre must be shown again before its surveys row can be clicked.
        AppRun.waitUntil("the centre", () -> NotificationCenterScreen.shown(home) instanceof NotificationCenterFragment);
        home.findViewById(R.id.llSurveys).performClick();
        AppRun.waitUntil("the polls screen", () -> NotificationCenterScreen.shown(home) instanceof PollsFragment);
        RecyclerView list = home.findViewById(R.id.listPolls);
        // The list must be visible and hold exactly the posted poll.
        AppRun.waitUntil("the poll", () -> list.isShown() && list.getChildCount() == 1);
        assertFalse(home.findViewById(R.id.cvNoPolls).isShown());
        // Home is told: a pending poll lights its badge.
        AppRun.waitUntil("the lit badge", () -> NotificationCenterScreen.badgeLit(home));

        // Tapping the row replaces the list with the WebView card.
        list.getChildAt(0).performClick();
        View card = home.findViewById(R.id.cvWebView);
        assertTrue(card.isShown());
        assertFalse(list.isShown());
        // The card's title is the poll's question.
        assertEquals("¿Cómo calificás la atención de la central?", ((TextView) card.findViewById(R.id.text1)).getText().toString());
        String page = shadowOf((WebView) home.findViewById(R.id.wbEncuestas)).getLastLoadedUrl();
        // The page URL carries the poll Id, this install's id and the account's token; startsWith
        // allows further parameters after them.
        assertTrue(page, page.startsWith(AppRun.serverUrl() + "/handler/EncuestaHTML?Id=" + id + "&imei=" + device + "&oauth_token=awcc-norte-token"));

        // The user picks an answer on the page, which the page sends to the server.
        assertTrue(AppRun.send("GET", "/handler/EncuestaHTML?Id=" + id + "&imei=" + device + "&respuesta=Buena", null).contains("Gracias"));
        // Closing the card reloads the list; the answered poll is no longer pending, so the
        // no-polls card shows.
        card.findViewById(R.id.btnCerrar).performClick();
        AppRun.waitUntil("the list refreshed", () -> home.findViewById(R.id.cvNoPolls).isShown());
        assertFalse(card.isShown());
        // The refresh indicator must have stopped once the reload finished.
        assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.swipeContainer)).isRefreshing());
        AppRun.waitUntil("the badge off", () -> !NotificationCenterScreen.badgeLit(home));
    }

    @Test
    public void aFailedLoadOffersRetry() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, true);
        NotificationCenterScreen.open(home);
        // The server becomes unreachable only after the centre is open, so only the polls load
        // fails.
        AppRun.useUnreachableServer();
        home.findViewById(R.id.llSurveys).performClick();
        AppRun.waitUntil("the retry button", () -> home.findViewById(R.id.btn_retry) != null && home.findViewById(R.id.btn_retry).isShown());
        assertTrue(home.findViewById(R.id.cvNoPolls).isShown());
        // The loading layout is hidden once the retry button shows.
        assertFalse(home.findViewById(R.id.layout_loading).isShown());

        AppRun.useStubServer();
        // The poll is posted while the server is reachable again, so the retry can find it.
        AppRun.send("POST", "/rest/encuestas/", "{\"enr_eprcuser\":\"" + NotificationCenterScreen.device() + "\",\"enr_estado\":\"0\","
                + "\"question\":\"¿Recibiste la visita del técnico?\",\"date\":\"2025-02-01T12:00:00Z\",\"options\":[\"Sí\",\"No\"]}");
        home.findViewById(R.id.btn_retry).performClick();
        RecyclerView list = home.findViewById(R.id.listPolls);
        AppRun.waitUntil("the poll", () -> list.isShown() && list.getChildCount() == 1);
        // A successful retry hides both the retry layout and the no-polls card.
        assertFalse(home.findViewById(R.id.layout_retry).isShown());
        assertFalse(home.findViewById(R.id.cvNoPolls).isShown());
    }
}
