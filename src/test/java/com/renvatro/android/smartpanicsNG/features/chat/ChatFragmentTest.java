/*
 * Drives the chat screen against the test server. ChatActivity lists the chats and opens the first
 * one into a ChatFragment that shows its messages. The test sends one message and then sees one
 * posted by the station. It checks that the input hides when the server marks the chat closed and
 * that closing returns to the list. The two helpers read the fragment in the flChat container and
 * the texts on screen.
 */
package com.renvatro.android.smartpanicsNG.features.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.renvatro.android.AlertaDelta2.R;
import com.renvatro.android.smartpanicsNG.application.RenvaTroApplication;
import com.renvatro.android.smartpanicsNG.service.impl.ChatService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.chats.ChatListFragment;
import app.notification.NotificationCenterScreen;
import support.AppRun;

@RunWith(RobolectricTestRunner.class)
public class ChatFragmentTest {

    @Test
    public void theRoomSendsAndReceivesMessagesAndLocksWhenTheChatEnds() {
        NotificationCenterScreen.signIn(NotificationCenterScreen.ANA, false);
        RenvaTroApplication app = RenvaTroApplication.getInstance();
        // The system runs the chat service the room binds to.
        ChatService service = Robolectric.buildService(ChatService.class).create().get();
        // Robolectric binds no real service, so the ChatService built here is registered as what
        // any bind to its component returns.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ChatService.class), service.onBind(null));

        ChatActivity activity = AppRun.launch(ChatActivity.class, new Intent());
        RecyclerView chats = activity.findViewById(R.id.rv_chats_list);
        // At least two chats must be listed; the first is the open one used below.
        AppRun.waitUntil("the chats", () -> chats.getChildCount() >= 2);
        chats.getChildAt(0).performClick(); // "Operador Central", open
        AppRun.waitUntil("the room", () -> room(activity) instanceof ChatFragment);

        AppRun.waitUntil("the room's messages", () -> shows(activity, "Quería confirmar la alarma de anoche."));
        assertTrue(shows(activity, "Hola, ¿en qué podemos ayudarte?"));

        EditText input = activity.findViewById(R.id.editMessage);
        input.setText("Todo en orden, gracias.");
        activity.findViewById(R.id.btnSend).performClick();
        // The input is cleared on send, before the message shows up in the list.
        assertEquals("", input.getText().toString());
        AppRun.waitUntil("the sent message", () -> shows(activity, "Todo en orden, gracias."));

        // A message posted on the server for the same room from user id 0, which the open room
        // must pick up without any action on screen.
        AppRun.send("POST", "/rest/chat_mensajes/", "{\"idRoom\":\"room-51\",\"idUser\":\"0\",\"nameUser\":\"Operador Central\","
                + "\"message\":\"Perfecto, cerramos el chat.\",\"date\":\"2025-01-10 09:05:00\"}");
        AppRun.waitUntil("the station's message", () -> shows(activity, "Perfecto, cerramos el chat."));

        // Status 0 marks chat 51 closed; the finally puts status 1 back, so the server state is
        // restored even if the wait fails.
        try {
            AppRun.send("PUT", "/rest/getSmartpanicChats/51", "{\"status\":0}");
            AppRun.waitUntil("the input locked", () -> !activity.findViewById(R.id.llTexto).isShown());
        } finally {
            AppRun.send("PUT", "/rest/getSmartpanicChats/51", "{\"status\":1}");
        }

        activity.findViewById(R.id.btnCerrar).performClick();
        AppRun.waitUntil("the chat list again", () -> room(activity) instanceof ChatListFragment);
    }

    /**
     * Returns Object so callers can test it against both ChatFragment and ChatListFragment.
     */
    private static Object room(ChatActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.flChat);
    }

    /** Whether the room on screen shows text (its messages are the only texts that change). */
    private static boolean shows(ChatActivity activity, String text) {
        return AppRun.visibleTexts(activity).contains(text);
    }
}
