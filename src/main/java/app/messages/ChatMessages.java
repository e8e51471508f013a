package app.messages;

import com.renvatro.android.smartpanicsNG.domain.model.chat.Chat;

import java.util.ArrayList;

/**
 * The messages of the chat room on screen, oldest first. ChatService fills it on the main thread;
 * ChatFragment's adapter shows this same list.
 */
public class ChatMessages {
    public static ArrayList<Chat> Messages = new ArrayList<>();
}
