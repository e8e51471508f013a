/*
 * Binds a list of Message objects to item_message rows and reports taps to the listener the owner
 * passes in. Each row's read flag sets both the title's weight and whether the unread marker
 * shows, so a change to that flag shows once the owner refreshes the adapter.
 */
package inbox;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import app.messages.model.Message;

/**
 * Message rows: unread ones have a bold title and a marker.
 */
public class InboxAdapter extends RecyclerView.Adapter<InboxAdapter.MessageViewHolder> {

    public interface OnMessageClickListener {
        void onMessageClick(Message message);
    }

    private final List<Message> messages;
    private final OnMessageClickListener listener;

    /**
     * The list is kept as given, not copied: InboxFragment sets read flags on these same Message
     * objects and then calls notifyDataSetChanged.
     */
    public InboxAdapter(List<Message> messages, OnMessageClickListener listener) {
        this.messages = messages;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        Message message = messages.get(position);
        holder.titleText.setText(message.getTitle());
        // A null typeface keeps the TextView's current font family and only switches the style:
        // normal when read, bold when unread.
        holder.titleText.setTypeface(null, message.isRead() ? Typeface.NORMAL : Typeface.BOLD);
        holder.unreadMarker.setVisibility(message.isRead() ? View.GONE : View.VISIBLE);
        holder.bodyText.setText(message.getText());
        if (message.getDate() != null) {
            // The date is shown as day/month/year and 24-hour time in the device's locale; a
            // message without a date leaves the date text as it is.
            holder.dateText.setText(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(message.getDate()));
        }
        // The listener is set again on every bind and captures this position's message, so a
        // reused row reports the message it shows now.
        holder.itemView.setOnClickListener(view -> listener.onMessageClick(message));
    }

    static class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        TextView dateText;
        TextView bodyText;
        View unreadMarker;

        MessageViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvMessageTitle);
            dateText = itemView.findViewById(R.id.tvMessageDate);
            bodyText = itemView.findViewById(R.id.tvMessageText);
            unreadMarker = itemView.findViewById(R.id.ivUnread);
        }
    }
}
