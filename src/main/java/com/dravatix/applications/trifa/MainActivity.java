/*
 * Shows the chats list and routes a tap to the right chat screen. It also holds the in-memory
 * lists that every screen reads and writes. onCreate reads friends, conferences and groups once,
 * so entries added later appear only after the activity is created again. open_chat turns a list
 * position back into an index into one of the three lists and passes it as an intent extra.
 */
package com.dravatix.applications.trifa;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravatix.applications.sorm.ChatRoom;
import com.dravatix.applications.sorm.ConferenceMessage;
import com.dravatix.applications.sorm.Friend;
import com.dravatix.applications.sorm.GroupMessage;
import com.dravatix.applications.sorm.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    // The chats live in memory only; the network side, which is not part of this program, would
    // fill them.
    static final List<Friend> friends = new ArrayList<>();
    static final List<ChatRoom> conferences = new ArrayList<>();
    static final List<ChatRoom> groups = new ArrayList<>();
    static final List<Message> messages = new ArrayList<>();
    static final List<ConferenceMessage> conference_messages = new ArrayList<>();
    static final List<GroupMessage> group_messages = new ArrayList<>();
    /**
     * Set in onCreate to the tmp folder under the app's files directory. Voice recordings are
     * written there, so it stays null until MainActivity has been created.
     */
    static String SD_CARD_TMP_DIR = null;
    // Set only while those screens are open, so ChatUI's menu reaches their drawers.
    static ConferenceMessageListActivity conference_message_list_activity = null;
    static GroupMessageListActivity group_message_list_activity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        SD_CARD_TMP_DIR = new File(getFilesDir(), "tmp").getAbsolutePath();
        List<String> names = new ArrayList<>();
        for (Friend friend : friends)
        {
            names.add(friend.name);
        }
        for (ChatRoom conference : conferences)
        {
            names.add(conference.name);
        }
        for (ChatRoom group : groups)
        {
            names.add(group.name);
        }
        // A plain ListView of names is the whole content view; friend, conference and group names
        // appear in that order.
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((parent, view, position, id) -> open_chat(position));
        setContentView(list);
    }

    void open_chat(int position)
    {
        // The list holds the friends, then the conferences, then the groups.
        int conference_num = position - friends.size();
        // Worked example with 2 friends and 1 conference. Position 1 gives conference_num -1, so
        // it opens friend 1. Position 2 gives conference_num 0 and group_num -1, so it opens
        // conference 0. Position 3 gives group_num 0, so it opens the first group.
        int group_num = conference_num - conferences.size();
        if (conference_num < 0)
        {
            // Friends open the base MessageListActivity, which reads friendnum from this extra.
            startActivity(new Intent(this, MessageListActivity.class).putExtra("friendnum", position));
        }
        else if (group_num < 0)
        {
            startActivity(new Intent(this, ConferenceMessageListActivity.class).putExtra("conference_num", conference_num));
        }
        else
        {
            startActivity(new Intent(this, GroupMessageListActivity.class).putExtra("group_num", group_num));
        }
    }
}
