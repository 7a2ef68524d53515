/*
 * Builds the app's screens under Robolectric without a device. fill() writes sample chats straight
 * into MainActivity's static lists, and it must run before MainActivity is built, because onCreate
 * reads those lists once. start() then clicks each chats-list row in turn and builds the activity
 * that the click asked for from the recorded intent. show() gives each screen a fixed size and
 * print() walks its view tree to stdout.
 */
package com.dravatix.applications.trifa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dravatix.applications.sorm.ChatRoom;
import com.dravatix.applications.sorm.ConferenceMessage;
import com.dravatix.applications.sorm.Friend;
import com.dravatix.applications.sorm.GroupMessage;
import com.dravatix.applications.sorm.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): puts what the network would deliver into MainActivity's lists, opens the
 * chats list, each chat from it and the friend's media gallery, and prints the visible texts of
 * each screen, since screenshots need native graphics that Arm machines lack. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    /**
     * Two friends, a conference and a group, with messages over two days; the tests use them too.
     */
    static void fill()
    {
        // 24 * 60 * 60 * 1000L is 86,400,000 ms, so the sample messages fall on two different
        // days. The L on the last factor makes the product a long before it is subtracted from
        // now.
        long now = System.currentTimeMillis();
        long yesterday = now - 24 * 60 * 60 * 1000L;
        // Ann is connected with status 0 and Bob is offline with status 2, so the two chat headers
        // show different presences.
        friend("Ann", "A1", true, 0);
        friend("Bob", "B2", false, 2);
        // message() returns the stored Message, so one flag per row can be set in the same
        // statement. Ann's chat gets an incoming text with a link and sync count 2, a read
        // outgoing text, an outgoing file with null text, and a plain outgoing text.
        message("A1", 0, "Are we still on for tomorrow? https://example.org/plan", null, yesterday).sync_count = 2;
        message("A1", 1, "Yes, see you at ten", null, yesterday).read = true;
        message("A1", 1, null, "/files/cat.png", now).relayed = true;
        message("A1", 1, "On my way", null, now);
        message("B2", 1, "Call me back", null, yesterday).push_requested = true;
        // The conference and group messages keep the default index 0, which matches each room's
        // place as the first entry of its list.
        room(MainActivity.conferences, "Team", "Weekly planning", "Carl", "Dora");
        ConferenceMessage hello = new ConferenceMessage();
        hello.tox_peername = "Carl";
        hello.text = "Minutes are up";
        hello.sent_timestamp = yesterday;
        MainActivity.conference_messages.add(hello);
        room(MainActivity.groups, "Book club", "This month: poems", "Dora", "Eve");
        // Each pair is a sender and a text. A null sender marks the user's own message, so
        // direction becomes 1 and the adapter hides the sender name.
        for (String[] text : new String[][]{{"Dora", "Who has the book?"}, {"Eve", "I do"}, {null, "Great"}})
        {
            GroupMessage message = new GroupMessage();
            message.tox_peername = text[0];
            message.direction = text[0] == null ? 1 : 0;
            message.text = text[1];
            message.sent_timestamp = now;
            MainActivity.group_messages.add(message);
        }
    }

    @Test
    public void start() throws Exception
    {
        fill();
        // setup() takes the activity through creation to resumed, so onCreate has already turned
        // the filled lists into the chats list.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("Chats", main);
        // MainActivity sets a bare ListView as its content view, so it is the content frame's
        // first child.
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++)
        {
            // The click runs MainActivity.open_chat, whose startActivity Robolectric only records;
            // the next line builds that activity by hand.
            list.performItemClick(null, i, i);
            // getNextStartedActivity takes the intent that the click recorded, and start() turns
            // it into a running screen.
            Activity chat = start(shadowOf(main).getNextStartedActivity());
            show(list.getAdapter().getItem(i).toString(), chat);
            // Row 0 is Ann, the first friend, whose chat holds /files/cat.png, so her gallery
            // shows one picture printed as [cat.png].
            if (i == 0)
            {
                chat.findViewById(R.id.gallery_btn).performClick();
                show("Media gallery of Ann", start(shadowOf(chat).getNextStartedActivity()));
            }
        }
    }

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws Exception
    {
        // The intents started here name their activity class explicitly. The cast is unchecked
        // because Class.forName returns Class<?>.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Building with the intent keeps its extras, such as friendnum, available to the new
        // activity's getIntent().
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void show(String name, Activity activity)
    {
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at a fixed 1080 by 2400 lets the RecyclerView bind the rows
        // that fit before the tree is printed.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 2400);
        System.out.println("== " + name);
        print(root);
    }

    static void print(View view)
    {
        // A hidden or gone view is skipped together with its whole subtree, so only what a user
        // could see is printed.
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        // Buttons extend TextView, so they print their label. Views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("   " + ((TextView) view).getText());
        }
        else if (view instanceof ImageView && view.getContentDescription() != null)
        {
            // Images print their description in brackets. An image without a description prints
            // nothing.
            System.out.println("   [" + view.getContentDescription() + "]");
        }
        // The loop condition also guards the cast: for a view that is not a group the loop ends
        // before getChildCount is called. Children print depth first in layout order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            print(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Appends to MainActivity.friends, so the order of calls decides each friend's index, which is
     * the friendnum of its chat.
     */
    static void friend(String name, String key, boolean connected, int status)
    {
        Friend friend = new Friend();
        friend.name = name;
        friend.tox_public_key_string = key;
        friend.connected = connected;
        friend.status = status;
        MainActivity.friends.add(friend);
    }

    /**
     * The sent and received times are equal. The chat shows messages in the order of these calls,
     * and the caller sets delivery flags on the returned object.
     */
    static Message message(String key, int direction, String text, String file, long timestamp)
    {
        Message message = new Message();
        message.tox_friendpubkey = key;
        message.direction = direction;
        message.text = text;
        message.filename_fullpath = file;
        message.sent_timestamp = timestamp;
        message.rcvd_timestamp = timestamp;
        MainActivity.messages.add(message);
        return message;
    }

    /**
     * participants is a final list created by ChatRoom, so the names are added to it rather than
     * assigned.
     */
    static void room(java.util.List<ChatRoom> rooms, String name, String topic, String... participants)
    {
        ChatRoom room = new ChatRoom();
        room.name = name;
        room.topic = topic;
        room.participants.addAll(java.util.Arrays.asList(participants));
        rooms.add(room);
    }
}
