/*
 * Drives Home's notification centre through NotificationCenterScreen, which logs a user in, ties
 * this device to their account on the server, optionally runs one heartbeat and then opens Home.
 * The tests check which section rows the centre shows depending on whether the heartbeat brought
 * the polls flag, that each row opens its screen as a single back-stack entry with back returning
 * to the centre, and that an unread message lights Home's badge until it is read. Server replies
 * arrive asynchronously, so every check on them goes through AppRun.waitUntil rather than a plain
 * assertion.
 */
package app.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.chats.ChatListFragment;
import app.polls.PollsFragment;
import inbox.InboxFragment;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class NotificationCenterTest {

    @Test
    public void theCentreShowsTheEnabledSectionsAndOpensEachOnHomesBackStack() {
        // The heartbeat is asked for because it brings the polls flag; without it the surveys row
        // would be hidden, as the second test shows.
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, true);
        NotificationCenterScreen.open(home);

        // Messages, polls and chat all show, so "here I am" takes the full-width row below them.
        for (int row : new int[]{R.id.llMessage, R.id.llSurveys, R.id.llChat, R.id.llEstoyAquiD}) {
            // The resource entry name is the failure message, so a failed check names the row that
            // was hidden.
            assertTrue(home.getResources().getResourceEntryName(row), home.findViewById(row).isShown());
        }
        assertFalse(home.findViewById(R.id.llEstoyAqui).isShown());
        // The text is Spanish because signing in sets the app language to Spanish.
        assertEquals("Estoy aquí", ((TextView) home.findViewById(R.id.tvEstoyAquiD)).getText().toString());
        // The account has an open chat.
        AppRun.waitUntil("the chat badge", () -> home.findViewById(R.id.tvChatAvailable).isShown());

        // rows and screens are parallel arrays: the row at index i must open the screen at index
        // i, so reordering one without the other breaks the check.
        int[] rows = {R.id.llMessage, R.id.llSurveys, R.id.llChat, R.id.llEstoyAquiD};
        Class<?>[] screens = {InboxFragment.class, PollsFragment.class, ChatListFragment.class, EventosEstoyAquiFragment.class};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            Class<?> screen = screens[i];
            // screen is copied into a local because i changes across iterations and cannot be
            // captured by the lambda.
            AppRun.waitUntil(screen.getSimpleName(), () -> screen.isInstance(NotificationCenterScreen.shown(home)));
            // Exactly one entry means the opened screen sits above the centre, so a single back
            // press returns to it instead of leaving Home.
            assertEquals(1, home.getSupportFragmentManager().getBackStackEntryCount());
            home.onBackPressed();
            // The next iteration clicks a row of the centre, so its view must be back before the
            // loop continues.
            AppRun.waitUntil("back to the centre", () -> NotificationCenterScreen.shown(home) instanceof NotificationCenterFragment);
        }
    }

    @Test
    public void withoutThePollsFlagTheSurveysRowHidesAndHereIAmSitsBesideChat() {
        // No heartbeat, so the polls flag never arrives.
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        NotificationCenterScreen.open(home);

        assertFalse(home.findViewById(R.id.llSurveys).isShown());
        assertTrue(home.findViewById(R.id.llMessage).isShown());
        assertTrue(home.findViewById(R.id.llEstoyAqui).isShown());
        assertFalse(home.findViewById(R.id.llEstoyAquiD).isShown());
        // The half-width row must open the same screen as the full-width one.
        home.findViewById(R.id.llEstoyAqui).performClick();
        AppRun.waitUntil("here I am", () -> NotificationCenterScreen.shown(home) instanceof EventosEstoyAquiFragment);
    }

    @Test
    public void anUnreadMessageLightsHomesBadgeUntilItIsRead() {
        // The message is addressed to this install's id before Home opens, so Home's first check
        // can already find it unread.
        AppRun.send("POST", "/rest/mensajes/", "{\"Imei\":\"" + NotificationCenterScreen.device() + "\",\"title\":\"Visita técnica\","
                + "\"text\":\"Mañana a las 10 h.\",\"date\":\"2025-02-01T10:00:00Z\",\"read\":false}");
        // This account has no chats, so the unread message is the only thing that can light the
        // badge, as the hidden chat badge below confirms.
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.DIEGO, true);
        AppRun.waitUntil("the lit badge", () -> NotificationCenterScreen.badgeLit(home));

        NotificationCenterScreen.open(home);
        AppRun.waitUntil("the message badge", () -> home.findViewById(R.id.tvMessageAvailable).isShown());
        assertFalse(home.findViewById(R.id.tvChatAvailable).isShown());
        home.findViewById(R.id.llMessage).performClick();
        // rvMessages is null until the inbox screen has inflated, so it is checked for null before
        // the cast; one row means exactly the posted message.
        AppRun.waitUntil("the message", () -> home.findViewById(R.id.rvMessages) != null
                && ((RecyclerView) home.findViewById(R.id.rvMessages)).getChildCount() == 1);
        ((RecyclerView) home.findViewById(R.id.rvMessages)).getChildAt(0).performClick();
        // Read, and with no open chat and no pending poll nothing else lights the badge.
        AppRun.waitUntil("the badge off", () -> !NotificationCenterScreen.badgeLit(home));
    }
}
