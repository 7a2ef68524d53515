/*
 * Opens a group chat on the shared chat screen. open() selects the group's messages by index,
 * builds the participants drawer, registers the activity in MainActivity until onDestroy, and
 * wires the group gallery and add-participant buttons. Sent texts and files are stored in
 * MainActivity.group_messages under the same index and passed to show_added.
 */
package com.dravatix.applications.trifa;

import android.app.AlertDialog;

import com.dravatix.applications.sorm.ChatRoom;
import com.dravatix.applications.sorm.GroupMessage;

import java.util.ArrayList;
import java.util.List;

public class GroupMessageListActivity extends MessageListActivity
{
    ParticipantsDrawer group_message_drawer;

    @Override
    void open()
    {
        // group_num() falls back to 0 without the extra; it must be a valid index into
        // MainActivity.groups.
        ChatRoom group = MainActivity.groups.get(group_num());
        List<Object> messages = new ArrayList<>();
        for (GroupMessage message : MainActivity.group_messages)
        {
            if (message.group_num == group_num())
            {
                messages.add(message);
            }
        }
        group_message_drawer = new ParticipantsDrawer(this, group);
        MainActivity.group_message_list_activity = this;
        open_chat(ChatUI.GROUP, group.name + "\n" + group.topic, messages);
        // open_gallery collects the file paths of this group's messages from the adapter's full
        // list.
        findViewById(R.id.group_gallery_btn).setOnClickListener(v -> open_gallery());
        findViewById(R.id.add_friend_conference).setOnClickListener(v -> {
            // Friends are listed by name in MainActivity.friends order, so the chosen position is
            // also the friend's index. Picking a name appends it to the group's participants, and
            // choosing the same friend twice adds the name twice.
            String[] names = new String[MainActivity.friends.size()];
            for (int i = 0; i < names.length; i++)
            {
                names[i] = MainActivity.friends.get(i).name;
            }
            // Only the app's own record changes: the network that would carry the invitation is
            // not part of this program.
            new AlertDialog.Builder(this).setTitle(R.string.add_friend_activity_name)
                    .setItems(names, (dialog, which) -> group.participants.add(names[which])).show();
        });
    }

    int group_num()
    {
        return getIntent().getIntExtra("group_num", 0);
    }

    @Override
    void add_message(String text, String file)
    {
        GroupMessage message = new GroupMessage();
        message.group_num = group_num();
        message.direction = 1;
        message.sent_timestamp = System.currentTimeMillis();
        message.text = text;
        // Unlike a conference message, a group message keeps its file path, so attached files and
        // voice messages reach the group list and its gallery.
        message.filename_fullpath = file;
        MainActivity.group_messages.add(message);
        show_added(message);
    }

    @Override
    protected void onDestroy()
    {
        MainActivity.group_message_list_activity = null;
        super.onDestroy();
    }
}
