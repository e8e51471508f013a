/*
 * Shows the chat screen and puts a new ChatListFragment in the flChat container on every create,
 * replacing whatever fragment was there.
 */
package com.renvatro.android.smartpanicsNG.features.chat;

import android.os.Bundle;

import app.chats.ChatListFragment;

import com.renvatro.android.AlertaDelta2.R;

import base.BaseActivity;

public class ChatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);
        setContentView(R.layout.activity_chat);

        getSupportFragmentManager().beginTransaction().replace(R.id.flChat,new ChatListFragment()).commit();
    }
}
