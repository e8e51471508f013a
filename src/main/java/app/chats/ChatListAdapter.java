/*
 * Lists chats with the sender's name, the date and an open or closed state, and opens the one
 * tapped. openChat packs the room id, name, date and idEnable into a new ChatFragment's arguments.
 * Inside ChatActivity it replaces flChat in the given manager and adds the step to the back stack;
 * anywhere else it hands the fragment to HomeActivity.addFragment. Both paths use the fragment
 * manager passed to the constructor.
 */
package app.chats;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.domain.model.chat.Chat;
import com.renvatro.android.smartpanicsNG.features.chat.ChatActivity;
import com.renvatro.android.smartpanicsNG.features.chat.ChatFragment;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;

import java.util.ArrayList;

/**
 * The account's chats. A tap opens the room (ChatFragment) in place of the list, on the back stack
 * of the list's fragment manager.
 */
public class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ChatViewHolder> {

    private final ArrayList<Chat> chats;
    private final Context context;
    private final FragmentManager fragmentManager;

    public ChatListAdapter(ArrayList<Chat> chats, Context context, FragmentManager fragmentManager) {
        this.chats = chats;
        this.context = context;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public int getItemCount() {
        return chats.size();
    }

    @Override
    public ChatViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat, parent, false);
        return new ChatViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ChatViewHolder holder, int position) {
        Chat chat = chats.get(position);
        holder.nameText.setText(chat.getNameUser());
        holder.dateText.setText(chat.getDate());
        // Status 1 shows open; any other value shows closed.
        holder.stateText.setText(chat.getStatus() == 1 ? R.string.chat_open : R.string.chat_closed);
        // The listener is set again on every bind because holders are recycled, and it captures
        // this position's chat.
        holder.itemView.setOnClickListener(view -> openChat(chat));
    }

    private void openChat(Chat chat) {
        Bundle args = new Bundle();
        // These string keys are the only link to the room's arguments, so renaming one here
        // changes what the room receives.
        args.putString("idRoom", chat.getIdRoom());
        args.putString("nameUser", chat.getNameUser());
        args.putString("date", chat.getDate());
        args.putString("idEnable", chat.getIdEnable());
        ChatFragment fragment = new ChatFragment();
        fragment.setArguments(args);
        // The branch is chosen by the context given at construction: a ChatActivity context
        // replaces flChat, and any other context goes through HomeActivity.addFragment.
        if (context instanceof ChatActivity) {
            fragmentManager.beginTransaction().replace(R.id.flChat, fragment).addToBackStack(null).commit();
        } else {
            HomeActivity.addFragment(fragmentManager, fragment);
        }
    }

    static class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView dateText;
        TextView stateText;

        /**
         * Views are looked up once per holder, not once per bind.
         */
        ChatViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.tvChatName);
            dateText = itemView.findViewById(R.id.tvChatDate);
            stateText = itemView.findViewById(R.id.tvChatState);
        }
    }
}
