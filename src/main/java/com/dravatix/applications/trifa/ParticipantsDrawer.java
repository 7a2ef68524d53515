package com.dravatix.applications.trifa;

import android.app.Activity;
import android.app.AlertDialog;

import com.dravatix.applications.sorm.ChatRoom;

/**
 * The participants list of a conference or group screen.
 */
final class ParticipantsDrawer
{
    private final Activity activity;
    private final ChatRoom chat;

    ParticipantsDrawer(Activity activity, ChatRoom chat)
    {
        this.activity = activity;
        this.chat = chat;
    }

    void openDrawer()
    {
        // Read at each opening, so those who joined since are listed too.
        new AlertDialog.Builder(activity).setTitle(R.string.chat_participants)
                .setItems(chat.participants.toArray(new String[0]), null).show();
    }
}
