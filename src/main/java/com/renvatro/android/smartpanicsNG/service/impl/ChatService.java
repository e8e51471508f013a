/*
 * Polls one chat room on the main-thread handler. connectRoom sets roomId and posts pollRoom,
 * which fetches the room's messages and the chat's status as two separate requests. Only the
 * status reply schedules the next round, so a closed chat or an unbind ends the loop. Every reply
 * is checked against roomId and dropped if it belongs to another room or arrives after onUnbind
 * cleared it. sendMessage posts a line and, on success, restarts the loop at once instead of
 * waiting for the next round.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.domain.model.chat.Chat;
import com.renvatro.android.smartpanicsNG.domain.model.chat.ChatListResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.media.AlarmNotificationBuilder;
import app.messages.ChatMessages;
import http.RequestCallback;
import net.PostRequest;
import network.HttpRequest;
import util.QueryBuilder;

/**
 * The chat connection. Started in the foreground while the chat list is open (BROADCAST_ACTION
 * stops it); bound by the chat room, whose messages it polls from the server (table
 * chat_mensajes) into ChatMessages.Messages every few seconds, telling the room with
 * "notifyAdapter". When the room's chat is no longer open (status 1 in getSmartpanicChats) it
 * sends ENDCHAT and stops polling.
 */
public class ChatService extends Service {

    /**
     * The receiver registered in onCreate is not exported, so only broadcasts sent from this app
     * reach it.
     */
    public static final String BROADCAST_ACTION = "com.renvatro.android.smartpanicsNG.service.impl.ChatService.STOP";
    /**
     * Both actions go out with setPackage, so only this app's receivers get them.
     */
    private static final String ACTION_NOTIFY_ADAPTER = "notifyAdapter";
    private static final String ACTION_END_CHAT = "com.renvatro.android.smartpanicsNG.features.chat.ENDCHAT";
    private static final int NOTIFICATION_ID = 105;
    /**
     * This is the delay in milliseconds after a status reply, not a fixed period, so a slow server
     * stretches each round.
     */
    private static final long POLL_INTERVAL = 3000;

    private final IBinder binder = new ChatBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This is null before connectRoom and after onUnbind. Both reply callbacks compare their own
     * room with it, which is how stale replies are dropped and how the loop stops.
     */
    private String roomId;

    /**
     * Only checkRoomOpen's callback posts this again; loadMessages never schedules anything.
     */
    private final Runnable pollRoom = new Runnable() {
        @Override
        public void run() {
            loadMessages(roomId);
            checkRoomOpen(roomId);
        }
    };

    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Passing true removes the notification too. A client that is still bound keeps the
            // service alive after stopSelf.
            stopForeground(true);
            stopSelf();
        }
    };

    public class ChatBinder extends Binder {
        /**
         * The same instance is returned whatever room is passed; the room is chosen afterwards
         * with connectRoom.
         */
        public ChatService getService(String roomId) {
            return ChatService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver stays registered until onDestroy, so the stop broadcast works whether the
        // service was started, bound or both.
        ContextCompat.registerReceiver(this, stopReceiver, new IntentFilter(BROADCAST_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts the notification again under the same id, which updates the
        // one already shown.
        startForeground(NOTIFICATION_ID, new AlarmNotificationBuilder(getApplicationContext())
                .setContent(getText(R.string.app_name).toString(), getText(R.string.chat_service_running).toString()).build());
        // The system does not restart the service after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // With roomId null, replies still in flight fail their room check and do not reschedule.
        roomId = null;
        handler.removeCallbacks(pollRoom);
        return false;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollRoom);
        unregisterReceiver(stopReceiver);
        super.onDestroy();
    }

    /**
     * Starts polling the room's messages at once.
     */
    public void connectRoom(String roomId) {
        this.roomId = roomId;
        // A round already waiting in the handler is removed first so it does not run as a second
        // chain. The new round runs on a later pass of the main looper, not inside this call.
        handler.removeCallbacks(pollRoom);
        handler.post(pollRoom);
    }

    /**
     * Stores the user's message in roomId, then polls refreshRoomId (the room on screen) at once.
     */
    public void sendMessage(String roomId, String text, String refreshRoomId) {
        JsonObject message = new JsonObject();
        message.addProperty("idRoom", roomId);
        message.addProperty("idUser", RenvaTroApplication.currentUserId);
        message.addProperty("nameUser", RenvaTroApplication.getServerConfig().getName());
        message.addProperty("message", text);
        // Locale.US keeps the digits ASCII whatever the user's locale; the time is the device's
        // local time.
        message.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()));
        new PostRequest(serverUrl() + "/rest/chat_mensajes/" + QueryBuilder.build(true), "application/json",
                message.toString(), RenvaTroApplication.getInstance().getAwccToken(), new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // The refresh happens only if the screen is still on refreshRoomId. After an
                // unbind or a switch to another room, roomId differs and nothing is polled.
                if (result && refreshRoomId.equals(ChatService.this.roomId)) {
                    connectRoom(refreshRoomId);
                }
            }
        }).execute();
    }

    private void loadMessages(final String room) {
        String filter = Uri.encode("[{\"property\":\"idRoom\",\"value\":\"" + room + "\"}]");
        // Rows come back in ascending Id order.
        String sort = Uri.encode("[{\"property\":\"Id\",\"direction\":\"ASC\"}]");
        String url = serverUrl() + "/rest/search/chat_mensajes?filter=" + filter + "&sort=" + sort + QueryBuilder.build(false);
        new HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken(), new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // Failed requests and replies for a room that is no longer polled are ignored.
                if (!result || !room.equals(roomId)) {
                    return;
                }
                try {
                    ArrayList<Chat> rows = new Gson().fromJson(response, ChatListResponse.class).getRows();
                    // The shared list is replaced only when the row count differs. For example, 12
                    // stored and 13 returned replaces all 13 and notifies the room, while 12 and
                    // 12 leaves both the list and the adapter untouched. A null rows field also
                    // changes nothing.
                    if (rows != null && rows.size() != ChatMessages.Messages.size()) {
                        ChatMessages.Messages.clear();
                        ChatMessages.Messages.addAll(rows);
                        sendBroadcast(new Intent(ACTION_NOTIFY_ADAPTER).setPackage(getPackageName()));
                    }
                } catch (Exception e) {
                    // A bad reply is only logged; the status check still reschedules the next
                    // round.
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * Polls again while the room's chat is open; otherwise tells the room that the chat ended.
     */
    private void checkRoomOpen(final String room) {
        String url = serverUrl() + "/rest/search/getSmartpanicChats?idRoom=" + Uri.encode(room) + QueryBuilder.build(false);
        new HttpRequest(url, RenvaTroApplication.getInstance().getAwccToken(), new RequestCallback() {
            @Override
            public void onResult(boolean result, String response) {
                // There is no result check here, so the loop keeps running through failed
                // requests.
                if (!room.equals(roomId)) {
                    return;
                }
                try {
                    // A failed request gives null rows, which falls through to the reschedule, so
                    // a network error retries after POLL_INTERVAL instead of ending the chat.
                    ArrayList<Chat> rows = result ? new Gson().fromJson(response, ChatListResponse.class).getRows() : null;
                    // Only the first row's status counts, and any value other than 1 ends the
                    // chat. No rows, or a parse error caught below, keep polling.
                    if (rows != null && !rows.isEmpty() && rows.get(0).getStatus() != 1) {
                        sendBroadcast(new Intent(ACTION_END_CHAT).setPackage(getPackageName()));
                        // Returning skips the reschedule, which ends the loop for this room.
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handler.postDelayed(pollRoom, POLL_INTERVAL);
            }
        }).execute();
    }

    private String serverUrl() {
        // The server config is read on every request, so a changed ip or port applies from the
        // next poll.
        return RenvaTroApplication.getServerConfig().getIp() + ":" + RenvaTroApplication.getServerConfig().getPort();
    }
}
