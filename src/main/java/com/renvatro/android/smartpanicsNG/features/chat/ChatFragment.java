/*
 * Shows one chat room's messages and lets the user send to it while the fragment is started.
 * onCreateView reads the room id, user name, date and an enable flag from the arguments, sets up
 * the views, and builds the adapter over the shared ChatMessages.Messages list. onStart binds
 * ChatService, which joins the room once connected, and registers a MessageReceiver that refreshes
 * the list or locks input; onStop unregisters the receiver, unbinds and empties the shared list.
 * Sending works only after the binding has delivered the service.
 */
package com.renvatro.android.smartpanicsNG.features.chat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.adapters.ChatMessagesAdapter;
import app.messages.ChatMessages;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.ChatService;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ChatFragment extends Fragment {

    /**
     * Holds the adapter and views it is given at onStart; any of them may be null, and each is
     * checked before use.
     */
    public static final class MessageReceiver extends BroadcastReceiver {
        private EditText editText;
        private ChatMessagesAdapter adapter;
        private LinearLayout layout;

        public MessageReceiver(ChatMessagesAdapter adapter, EditText editText, LinearLayout layout) {
            this.editText = editText;
            this.adapter = adapter;
            this.layout = layout;
        }

        /**
         * Disabling removes focusability and hides the input row; enabling restores focusability
         * only, so a hidden row stays hidden.
         */
        public final void setInputEnabled(boolean enabled) {
            if (this.editText != null) {
                this.editText.setFocusable(enabled);
            }
            if (!enabled && this.layout != null) {
                this.layout.setVisibility(View.GONE);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                // Each branch checks the action with equals after the hash test, so a matching
                // hash alone does nothing; newMessage is registered but matches neither branch and
                // has no effect here.
                int hashCode = action.hashCode();
                if (hashCode != -949252154) {
                    if (hashCode == -2052838711 &&
                            action.equals("com.renvatro.android.smartpanicsNG.features.chat.ENDCHAT")) {
                        setInputEnabled(false);
                    }
                } else if (action.equals("notifyAdapter")) {
                    if (this.adapter != null) {
                        this.adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private ChatMessagesAdapter adapter;
    private LinearLayoutManager layoutManager;
    private LinearLayout messageLayout;

    private CardView sendButton;

    public void clearViewCache() {
        viewCache.clear();
    }

    /**
     * Emptied by clearViewCache when the view is destroyed.
     */
    public Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>();
    private ImageView closeButton;
    private TextView titleLabel, dateLabel;
    private EditText messageInput;
    private View rootView;

    private final String TAG = ChatFragment.class.getSimpleName();

    /**
     * Filled from the arguments in onCreateView; a missing argument becomes the text "null"
     * through String.valueOf.
     */
    private String userName = "";
    private String roomId = "";
    private String userId = "";
    private String date = "";

    /**
     * Set when the binding connects; serviceBound tells onStop whether unbindService is needed.
     */
    private ChatService chatService;
    private boolean serviceBound;
    private MessageReceiver messageReceiver;

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ChatService.ChatBinder chatBinder = (ChatService.ChatBinder) binder;
            chatService = chatBinder.getService(roomId);

            serviceBound = true;

            // The room is joined only here, once the binder has arrived, because chatService is
            // null until then.
            chatService.connectRoom(roomId);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; chatService keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * Sends only when the text is non-empty and the service is set, with the room id as both the
     * first and the last argument; the input is cleared either way, so text typed before the
     * binding connects is not sent.
     */
    private static final void onSendClick(ChatFragment fragment, View it) {
        if (String.valueOf(fragment.messageInput != null ? fragment.messageInput.getText() : null).length() > 0 && fragment.chatService != null) {
            ChatService chatService = fragment.chatService;
            if (chatService != null) {
                chatService.sendMessage(fragment.roomId, String.valueOf(fragment.messageInput != null ? fragment.messageInput.getText() : null), fragment.roomId);
            }
        }
        if (fragment.messageInput != null) {
            fragment.messageInput.setText("");
        }
    }

    /**
     * Closing depends on the parent's back stack; if nothing was pushed, popBackStack does
     * nothing.
     */
    private static final void onCloseClick(ChatFragment fragment, View it) {
        fragment.getParentFragmentManager().popBackStack();
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = requireContext();
        Intent serviceIntent = new Intent(context, ChatService.class);
        serviceIntent.putExtra("idRoom", this.roomId);
        // BIND_AUTO_CREATE creates the service if it is not running; the room id goes in the extra
        // as well as to getService and connectRoom.
        requireContext().bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);

        // A new receiver on each start, holding the adapter and views made in onCreateView.
        this.messageReceiver = new MessageReceiver(adapter, messageInput, messageLayout);

        IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("newMessage");
        intentFilter.addAction("notifyAdapter");
        intentFilter.addAction("com.renvatro.android.smartpanicsNG.features.chat.ENDCHAT");
        ContextCompat.registerReceiver(requireContext(), this.messageReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        // Undoes what onStart set up, removing the receiver first and then the binding.
        unregisterMessageReceiver();

        // Unbinds only after a connection was reported, and resets the flag so a repeated stop
        // does not unbind twice.
        if (serviceBound) {
            requireContext().unbindService(this.serviceConnection);
            serviceBound = false;
        }
        // The adapter shows this same shared list, so clearing it empties this chat and any chat
        // opened later starts from an empty list.
        ChatMessages.Messages.clear();
        super.onStop();

    }

    public final void initLayoutManager() {
        layoutManager = new LinearLayoutManager(requireContext());
    }

    public final ChatService getChatService() {
        return chatService;
    }

    public final String getRoomId() {
        return roomId;
    }

    /**
     * Public setters let other code replace the service or the flag that onStop checks.
     */
    public final void setChatService(ChatService service) {
        chatService = service;
    }

    public final void setServiceBound(boolean bound) {
        serviceBound = bound;
    }

    /**
     * Must follow onStart, since unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    public final void unregisterMessageReceiver() {
        requireContext().unregisterReceiver(this.messageReceiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_chat, container, false);
        roomId = String.valueOf(getArguments() != null ? getArguments().getString("idRoom") : null);
        userName = String.valueOf(getArguments() != null ? getArguments().getString("nameUser") : null);
        date = String.valueOf(getArguments() != null ? getArguments().getString("date") : null);
        // Input is enabled only when idEnable is exactly "1"; otherwise the text row is hidden,
        // and when enabled the title turns green.
        boolean inputEnabled = String.valueOf(getArguments() != null ? getArguments().getString("idEnable") : null).equals("1");
        userId = RenvaTroApplication.currentUserId;

        GridView lvMessages = rootView.findViewById(R.id.gvMessages);
        closeButton = rootView.findViewById(R.id.btnCerrar);
        titleLabel = rootView.findViewById(R.id.labelTitle);
        dateLabel = rootView.findViewById(R.id.labelDate);
        messageLayout = rootView.findViewById(R.id.llTexto);
        messageInput = rootView.findViewById(R.id.editMessage);
        this.sendButton = rootView.findViewById(R.id.btnSend);
        titleLabel.setText(userName);
        dateLabel.setText(date);
        if (!inputEnabled) {
            messageLayout.setVisibility(View.GONE);
        } else {
            titleLabel.setTextColor(Color.GREEN);
        }

        // Scrolls to the newest message whenever the data changes.
        lvMessages.setTranscriptMode(GridView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // userId comes from the application's current user and goes to the adapter with the shared
        // list.
        adapter = new ChatMessagesAdapter(requireContext(), ChatMessages.Messages, userId);
        lvMessages.setAdapter(adapter);

        if (sendButton != null) {
            sendButton.setOnClickListener(view -> ChatFragment.onSendClick(this, view));
        }

        closeButton.setOnClickListener(view -> onCloseClick(this, view));

        initLayoutManager();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }
}
