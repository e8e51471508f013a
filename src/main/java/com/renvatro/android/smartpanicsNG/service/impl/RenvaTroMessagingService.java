package com.renvatro.android.smartpanicsNG.service.impl;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;

import java.lang.ref.WeakReference;
import java.util.Map;

import app.chats.ChatListFragment;
import app.polls.PollsFragment;
import inbox.InboxFragment;
import notifications.NotificationHelper;
import session.Session;
import tasks.PushTokenUploadTask;

/**
 * The app's pushes. The data carries the action (INBOX_MESSAGE, SURVEY, START_CHAT,
 * EVENT_IM_HERE), a title and a body: each is shown as a notification that opens the action's
 * screen, lights the notification badges, and reloads that screen when the home screen shows it.
 */
public class RenvaTroMessagingService extends FirebaseMessagingService {

    private static WeakReference<FragmentManager> fragmentManager = new WeakReference<>(null);

    /**
     * The fragment manager of the home screen, whose function container shows the push screens.
     */
    public static void registerFragmentManager(FragmentManager manager) {
        fragmentManager = new WeakReference<>(manager);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        final String action = data.get("action");
        String title = data.containsKey("title") ? data.get("title") : getString(R.string.app_name);
        String body = data.containsKey("body") ? data.get("body") : "";
        NotificationHelper.getInstance(this).show(title, body, action);

        Intent intent = new Intent("NOTIFICATION_FILTER");
        intent.putExtra("showBadge", true);
        sendBroadcast(intent);

        new Handler(Looper.getMainLooper()).post(() -> reloadScreen(action));
    }

    /**
     * Detaching and attaching the shown fragment runs its view and resume again, which loads it.
     */
    private static void reloadScreen(String action) {
        FragmentManager manager = fragmentManager.get();
        if (manager == null || manager.isDestroyed() || manager.isStateSaved()) {
            return;
        }
        Fragment shown = manager.findFragmentById(R.id.flFunciones);
        if (shown != null && shown.getClass() == screenOf(action)) {
            manager.beginTransaction().detach(shown).commitNow();
            manager.beginTransaction().attach(shown).commitNow();
        }
    }

    private static Class<?> screenOf(String action) {
        if ("SURVEY".equals(action)) {
            return PollsFragment.class;
        } else if ("INBOX_MESSAGE".equals(action)) {
            return InboxFragment.class;
        } else if ("START_CHAT".equals(action)) {
            return ChatListFragment.class;
        } else if ("EVENT_IM_HERE".equals(action)) {
            return EventosEstoyAquiFragment.class;
        }
        return null;
    }

    /**
     * The new token is kept, and written to the device's row on the server when logged in.
     */
    @Override
    public void onNewToken(String token) {
        RenvaTroApplication.getConfig().setPushToken(token);
        if (Session.isLoggedIn()) {
            new PushTokenUploadTask().start(null);
        }
    }
}
