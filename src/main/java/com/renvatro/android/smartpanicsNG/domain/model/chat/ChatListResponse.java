/*
 * Wraps the rows list of chats or messages; rows is null until filled.
 */
package com.renvatro.android.smartpanicsNG.domain.model.chat;

import java.util.ArrayList;

public class ChatListResponse {
    private ArrayList<Chat> rows;

    public ArrayList<Chat> getRows() {
        return rows;
    }
}
