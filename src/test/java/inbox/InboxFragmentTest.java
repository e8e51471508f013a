/*
 * Checks the home screen's message centre against the server's messages for this device. It first
 * opens the centre with no messages and waits for the empty card, then goes back and posts one
 * read and one unread message through AppRun.send. Opening the centre again loads the list after
 * both posts, so it should show two rows, newest first, with only the unread one bold and marked.
 * Tapping that row should clear its mark, and a search on the server should then report the
 * message as read.
 */
package inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.notification.NotificationCenterScreen;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class InboxFragmentTest {

    @Test
    public void theInboxListsTheDevicesMessagesNewestFirstAndATapMarksOneRead() {
        HomeActivity home = NotificationCenterScreen.home(NotificationCenterScreen.ANA, false);
        NotificationCenterScreen.open(home);
        home.findViewById(R.id.llMessage).performClick();
        // The device starts with no messages, so the empty card must show before anything is
        // posted.
        AppRun.waitUntil("the empty inbox", () -> home.findViewById(R.id.cvNoMessages) != null
                && home.findViewById(R.id.cvNoMessages).isShown());
        home.onBackPressed();

        String device = NotificationCenterScreen.device();
        // This message is dated 2 January and already read; the next is dated 7 January and
        // unread, so newest first puts the unread one in row 0.
        AppRun.send("POST", "/rest/mensajes/", "{\"Imei\":\"" + device + "\",\"title\":\"Bienvenida\","
                + "\"text\":\"Tu cuenta ya está activa.\",\"date\":\"2025-01-02T10:00:00Z\",\"read\":true}");
        // The reply is kept because it carries the new message's Id, which the check at the end
        // needs.
        String unread = AppRun.send("POST", "/rest/mensajes/", "{\"Imei\":\"" + device + "\",\"title\":\"Corte programado\","
                + "\"text\":\"El martes de 9 a 11 h.\",\"date\":\"2025-01-07T15:00:00Z\",\"read\":false}");
        AppRun.waitUntil("the centre", () -> home.findViewById(R.id.llMessage) != null);
        home.findViewById(R.id.llMessage).performClick();
        AppRun.waitUntil("the messages", () -> home.findViewById(R.id.rvMessages) != null
                && ((RecyclerView) home.findViewById(R.id.rvMessages)).getChildCount() == 2);
        RecyclerView list = home.findViewById(R.id.rvMessages);
        assertFalse(home.findViewById(R.id.cvNoMessages).isShown());

        View newest = list.getChildAt(0);
        TextView title = newest.findViewById(R.id.tvMessageTitle);
        assertEquals("Corte programado", title.getText().toString());
        // Unread titles are drawn bold; the read row below shows no unread mark.
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
        assertTrue(newest.findViewById(R.id.ivUnread).isShown());
        assertEquals("Bienvenida", ((TextView) list.getChildAt(1).findViewById(R.id.tvMessageTitle)).getText().toString());
        assertFalse(list.getChildAt(1).findViewById(R.id.ivUnread).isShown());

        newest.performClick();
        // Keeps only the digits after "Id":, so a reply such as {"Id":15,...} gives "15"; a reply
        // without that key would come back whole.
        String id = unread.replaceAll(".*\"Id\":(\\d+).*", "$1");
        // The mark goes first, and only then does the server search confirm that the read flag was
        // stored.
        AppRun.waitUntil("the message read", () -> !list.getChildAt(0).findViewById(R.id.ivUnread).isShown());
        assertTrue(AppRun.send("GET", "/rest/search/mensajes?Id=" + id, null).contains("\"read\":true"));
    }
}
