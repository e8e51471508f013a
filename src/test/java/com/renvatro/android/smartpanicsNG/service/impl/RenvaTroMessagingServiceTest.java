/*
 * Sends one push per action kind through the messaging service and follows each resulting
 * notification to the screen it opens. Each loop pass runs the same steps. It finds the posted
 * notification by its title and checks the body. It fires the notification's tap intent and runs
 * the splash screen that intent starts. It waits for the splash to start Home. Finally it checks
 * which fragment fills Home's function container. The service, the application and the logged-in
 * session are shared by all four passes, so every screen is destroyed before the next push.
 */
package com.renvatro.android.smartpanicsNG.service.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.features.alarmiamhere.EventosEstoyAquiFragment;
import com.renvatro.android.smartpanicsNG.features.flowinit.SplashActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeActivity;
import com.renvatro.android.smartpanicsNG.features.home.HomeSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import app.chats.ChatListFragment;
import app.polls.PollsFragment;
import inbox.InboxFragment;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class RenvaTroMessagingServiceTest {

    @Test
    public void eachKindOfPushPostsItsNotificationWhoseTapOpensItsScreenInHome() throws Exception {
        // The session and permissions are set once, before the service is built, and every push in
        // the loop runs against that same state.
        HomeSession.login();
        HomeSession.grantPermissions();
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        RenvaTroMessagingService service = Robolectric.buildService(RenvaTroMessagingService.class).create().get();
        // Each row pairs the value sent under the "action" key with the fragment class Home is
        // expected to show for it.
        Object[][] kinds = {{"SURVEY", PollsFragment.class}, {"INBOX_MESSAGE", InboxFragment.class},
                {"START_CHAT", ChatListFragment.class}, {"EVENT_IM_HERE", EventosEstoyAquiFragment.class}};

        for (Object[] kind : kinds) {
            // The kind is put into the title so this push's notification can be told apart from
            // those earlier passes left posted.
            service.onMessageReceived(new RemoteMessage(Map.of("action", (String) kind[0], "title", "Aviso " + kind[0], "body", "Hay novedades")));
            Notification notification = null;
            // Every posted notification is scanned and the last one with the matching title wins;
            // if none matches, notification stays null and the next assertion fails with a
            // NullPointerException instead.
            for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
                if (("Aviso " + kind[0]).equals(String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                    notification = posted;
                }
            }
            assertEquals("Hay novedades", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));

            // Sending the PendingIntent only records the activity start; the intent is read back
            // from the application's shadow and used to build the splash screen.
            notification.contentIntent.send();
            ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            AppRun.makeVisible(splash.get());
            Intent[] home = new Intent[1];
            // The one-element array lets the lambda keep the intent it read, so the first activity
            // the splash starts is the one checked below.
            AppRun.waitUntil("home", () -> (home[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
            assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
            // Each screen closes before the next push, as the task the tap clears.
            ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class, home[0]).setup();
            assertEquals(kind[1], screen.get().getSupportFragmentManager().findFragmentById(R.id.flFunciones).getClass());
            // Home is destroyed before the splash that started it.
            screen.pause().stop().destroy();
            splash.pause().stop().destroy();
        }
    }
}
