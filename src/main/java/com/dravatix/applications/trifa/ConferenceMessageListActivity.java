/*
 * Opens a conference chat on the shared chat screen. open() takes the conference index from the
 * intent, keeps only that conference's entries from MainActivity.conference_messages, builds the
 * participants drawer and registers this activity in MainActivity until onDestroy clears it. Sent
 * texts are stored under the same index and passed to show_added.
 */
package com.dravatix.applications.trifa;

import com.dravatix.applications.sorm.ChatRoom;
import com.dravatix.applications.sorm.ConferenceMessage;

import java.util.ArrayList;
import java.util.List;

public class ConferenceMessageListActivity extends MessageListActivity
{
    ParticipantsDrawer conference_message_drawer;

    @Override
    void open()
    {
        // conference_num() falls back to 0 without the extra; it must be a valid index into
        // MainActivity.conferences.
        ChatRoom conference = MainActivity.conferences.get(conference_num());
        List<Object> messages = new ArrayList<>();
        for (ConferenceMessage message : MainActivity.conference_messages)
        {
            if (message.conference_num == conference_num())
            {
                messages.add(message);
            }
        }
        conference_message_drawer = new ParticipantsDrawer(this, conference);
        MainActivity.conference_message_list_activity = this;
        // The title holds the name and topic on two lines, for example Team above Weekly planning.
        open_chat(ChatUI.CONFERENCE, conference.name + "\n" + conference.topic, messages);
    }

    int conference_num()
    {
        return getIntent().getIntExtra("conference_num", 0);
    }

    @Override
    void add_message(String text, String file)
    {
        // A conference sends text only: ChatUI gives it no attach or audio.
        ConferenceMessage message = new ConferenceMessage();
        message.conference_num = conference_num();
        message.direction = 1;
        message.sent_timestamp = System.currentTimeMillis();
        message.text = text;
        MainActivity.conference_messages.add(message);
        show_added(message);
    }

    @Override
    protected void onDestroy()
    {
        MainActivity.conference_message_list_activity = null;
        super.onDestroy();
    }
}
