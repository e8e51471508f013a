/*
 * Renders a chat room's messages, reusing row views and deciding for each message whether it is
 * the user's own. Each row shows the sender, the text and the date, then aligns the whole row and
 * picks a bubble background from that ownership test.
 */
package app.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.model.chat.Chat;

import java.util.ArrayList;

/**
 * The messages of a chat room. The user's own messages (idUser equal to userId) are shown on the
 * right in their own colour, the station's on the left.
 */
public class ChatMessagesAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Chat> messages;
    private final String userId;

    public ChatMessagesAdapter(Context context, ArrayList<Chat> messages, String userId) {
        this.context = context;
        this.messages = messages;
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Chat getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_chat_message, parent, false);
        }
        Chat message = messages.get(position);
        // A null userId makes every message count as someone else's. Because the comparison is
        // userId.equals, a null idUser gives false as well.
        boolean own = userId != null && userId.equals(message.getIdUser());

        LinearLayout bubble = view.findViewById(R.id.llBubble);
        ((TextView) view.findViewById(R.id.tvUser)).setText(message.getNameUser());
        ((TextView) view.findViewById(R.id.tvMessage)).setText(message.getMessage());
        ((TextView) view.findViewById(R.id.tvDate)).setText(message.getDate());
        ((LinearLayout) view).setGravity(own ? Gravity.END : Gravity.START);
        // The background is reset every time for the same reason, so a reused row never keeps the
        // other side's colour.
        bubble.setBackgroundResource(own ? R.drawable.bg_chat_own : R.drawable.bg_chat_other);
        return view;
    }
}
