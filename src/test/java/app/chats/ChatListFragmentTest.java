/*
 * Robolectric tests of the chat list. The first test opens the list from the notification centre
 * on Home, where opening it starts ChatService, and then runs that service itself. The second test
 * opens ChatActivity for a user with no chats. The first test also checks the first two rows'
 * names and states, and that going back stops the service and leaves the back stack empty.
 */
package app.chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.chat.ChatActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.service.impl.ChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.notification.NotificationCenterScreen;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ChatListFragmentTest {

    @Test
    public void theChatListShowsTheAccountsChatsWhileTheChatServiceRuns() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        NotificationCenterScreen.open(home);
        home.findViewById(R.id.llChat).performClick();
        AppRun.waitUntil("the chat list", () -> NotificationCenterScreen.shown(home) instanceof ChatListFragment);

        // The start request made by the list is fetched so the same intent can drive the service
        // created below.
        Intent started = NotificationCenterScreen.started(ChatService.class);
        // The system runs the foreground service the list asked for.
        ChatService service = Robolectric.buildService(ChatService.class, started).create().startCommand(0, 1).get();

        RecyclerView list = home.findViewById(R.id.rv_chats_list);
        // The wait is for at least two rows because more may follow; only the first two are
        // checked, by position.
        AppRun.waitUntil("the chats", () -> list.getChildCount() >= 2);
        assertEquals("Operador Central", text(list, 0, R.id.tvChatName));
        assertEquals("Abierto", text(list, 0, R.id.tvChatState));
        assertEquals("Soporte técnico", text(list, 1, R.id.tvChatName));
        assertEquals("Finalizado", text(list, 1, R.id.tvChatState));
        assertFalse(home.findViewById(R.id.cvNoChats).isShown());

        home.findViewById(R.id.btnVolver).performClick();
        // Leaving the list must make the service stop itself, which is why it is polled.
        AppRun.waitUntil("the chat service stopped", () -> shadowOf(service).isStoppedBySelf());
        // Opening the list must leave no back-stack entry behind.
        assertEquals(0, home.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void aUserWithoutChatsSeesTheEmptyCardInTheChatScreen() {
        NotificationCenterScreen.signIn(NotificationCenterScreen.DIEGO, false);
        // DIEGO is signed in and the chat screen is launched directly, not from Home.
        ChatActivity chat = AppRun.launch(ChatActivity.class, new Intent());
        AppRun.waitUntil("the empty card", () -> chat.findViewById(R.id.cvNoChats).isShown());
        // Nothing to go back to inside the chat screen.
        assertFalse(chat.findViewById(R.id.btnVolver).isShown());
    }

    /**
     * The row is taken by its position among the attached children, so only rows on screen can be
     * read.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
