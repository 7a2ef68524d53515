package com.dravatix.applications.trifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.dravatix.applications.sorm.ChatRoom;
import com.dravatix.applications.sorm.ConferenceMessage;
import com.dravatix.applications.sorm.Friend;
import com.dravatix.applications.sorm.GroupMessage;
import com.dravatix.applications.sorm.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of DESIGN.md, each through the screens as MainActivity opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest
{
    static final long DAY = 24 * 60 * 60 * 1000L;

    @Before
    public void fill()
    {
        MainActivity.friends.clear();
        MainActivity.conferences.clear();
        MainActivity.groups.clear();
        MainActivity.messages.clear();
        MainActivity.conference_messages.clear();
        MainActivity.group_messages.clear();
        MainActivity.friends.add(friend("Ann", "A1"));
        MainActivity.friends.add(friend("Bob", "B2"));
        MainActivity.conferences.add(room("Team", "weekly"));
        MainActivity.groups.add(room("Club", "books"));
        long now = System.currentTimeMillis();
        MainActivity.messages.add(message("hello there", null, 0, now - DAY));
        MainActivity.messages.add(message("see you", null, 1, now));
        MainActivity.messages.add(message(null, "/files/cat.png", 1, now));
        MainActivity.messages.add(message(null, "/files/voice.m4a", 0, now));
        GroupMessage group_message = new GroupMessage();
        group_message.tox_peername = "Dora";
        group_message.text = "news";
        group_message.sent_timestamp = now;
        MainActivity.group_messages.add(group_message);
        ConferenceMessage conference_message = new ConferenceMessage();
        conference_message.tox_peername = "Carl";
        conference_message.text = "hi all";
        conference_message.sent_timestamp = now;
        MainActivity.conference_messages.add(conference_message);
    }

    static Friend friend(String name, String key)
    {
        Friend friend = new Friend();
        friend.name = name;
        friend.tox_public_key_string = key;
        friend.connected = true;
        return friend;
    }

    static ChatRoom room(String name, String topic)
    {
        ChatRoom room = new ChatRoom();
        room.name = name;
        room.topic = topic;
        room.participants.add("Carl");
        return room;
    }

    static Message message(String text, String file, int direction, long timestamp)
    {
        Message message = new Message();
        message.tox_friendpubkey = "A1";
        message.text = text;
        message.filename_fullpath = file;
        message.direction = direction;
        message.sent_timestamp = timestamp;
        message.rcvd_timestamp = timestamp;
        return message;
    }

    /**
     * Opens the chat at that position of the chats list, as a tap does.
     */
    static MessageListActivity open(int position)
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        list.performItemClick(null, position, position);
        Intent intent = shadowOf(main).getNextStartedActivity();
        Class<? extends MessageListActivity> screen = position < 2 ? MessageListActivity.class :
                position == 2 ? ConferenceMessageListActivity.class : GroupMessageListActivity.class;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static PopupMenu menu(Activity activity)
    {
        activity.findViewById(R.id.chat_more).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(Activity activity, int title)
    {
        PopupMenu menu = menu(activity);
        for (int i = 0; i < menu.getMenu().size(); i++)
        {
            MenuItem item = menu.getMenu().getItem(i);
            if (item.getTitle().toString().equals(activity.getString(title)))
            {
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * The texts of the rows that the message list shows now.
     */
    static List<String> rows(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.message_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.m_text)).getText().toString());
        }
        return rows;
    }

    @Test
    public void chats_list_opens_each_kind_of_chat()
    {
        assertEquals("Bob", text(open(1), R.id.chat_title));
        assertEquals("Team", text(open(2), R.id.chat_title));
        assertEquals("Club", text(open(3), R.id.chat_title));
        assertTrue(MainActivity.SD_CARD_TMP_DIR.startsWith(open(0).getFilesDir().getPath()));
    }

    @Test
    public void header_shows_title_subtitle_badge_and_up_arrow()
    {
        MessageListActivity conference = open(2);
        assertEquals("weekly", text(conference, R.id.chat_subtitle));
        assertEquals(View.VISIBLE, conference.findViewById(R.id.chat_avatar_badge).getVisibility());
        ((TextView) conference.findViewById(R.id.ml_maintext)).setText("Team\nmonthly");
        assertEquals("monthly", text(conference, R.id.chat_subtitle));
        assertEquals(View.VISIBLE, open(3).findViewById(R.id.chat_avatar_badge).getVisibility());

        MessageListActivity friend = open(0);
        assertEquals(View.GONE, friend.findViewById(R.id.chat_avatar_badge).getVisibility());
        assertTrue((friend.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        friend.onSupportNavigateUp();
        assertTrue(friend.isFinishing());
    }

    @Test
    public void presence_follows_connection_and_status()
    {
        String[] shown = {"Online", "Away", "Busy"};
        for (int status = 0; status < 3; status++)
        {
            MainActivity.friends.get(0).status = status;
            assertEquals(shown[status], text(open(0), R.id.chat_subtitle));
        }
        MainActivity.friends.get(0).connected = false;
        assertEquals("Offline", text(open(0), R.id.chat_subtitle));
    }

    @Test
    public void header_tap_opens_friend_info_or_the_menu()
    {
        MainActivity.friends.get(1).connected = false;
        MessageListActivity friend = open(1);
        friend.findViewById(R.id.chat_header_text).performClick();
        Intent intent = shadowOf(friend).getNextStartedActivity();
        assertEquals(FriendInfoActivity.class.getName(), intent.getComponent().getClassName());
        Activity info = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
        assertEquals("Bob", text(info, R.id.chat_title));
        assertEquals("B2", text(info, R.id.friend_info_pubkey));
        assertEquals("Offline", text(info, R.id.chat_subtitle));

        MessageListActivity group = open(3);
        group.findViewById(R.id.chat_header_text).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(4, menu.getMenu().size());
        assertEquals("Participants", menu.getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void typing_line_shows_only_with_text()
    {
        TextView typing = open(0).findViewById(R.id.ml_friend_typing);
        typing.setText("Ann is typing");
        assertEquals(View.VISIBLE, typing.getVisibility());
        typing.setText("");
        assertEquals(View.GONE, typing.getVisibility());
    }

    @Test
    public void search_narrows_and_close_shows_all()
    {
        MessageListActivity friend = open(0);
        choose(friend, R.string.chat_search);
        assertEquals(View.VISIBLE, friend.findViewById(R.id.chat_search_bar).getVisibility());
        ((SearchView) friend.findViewById(R.id.chat_search)).setQuery("SEE", false);
        assertEquals(List.of("see you"), rows(friend));
        friend.findViewById(R.id.chat_search_close).performClick();
        assertEquals(View.GONE, friend.findViewById(R.id.chat_search_bar).getVisibility());
        assertEquals(4, rows(friend).size());
    }

    @Test
    public void friend_filter_shows_only_files_then_all()
    {
        MessageListActivity friend = open(0);
        choose(friend, R.string.chat_only_files);
        assertEquals(List.of("cat.png", "voice.m4a"), rows(friend));
        choose(friend, R.string.chat_all_messages);
        assertEquals(4, rows(friend).size());
    }

    @Test
    public void composer_sends_text_attaches_a_file_and_inserts_emoji()
    {
        MessageListActivity group = open(3);
        EditText input = group.findViewById(R.id.ml_new_message);
        group.findViewById(R.id.insert_emoji).performClick();
        assertEquals("\uD83D\uDE00", input.getText().toString());
        input.setText("on my way");
        // With text the send button leaves the composer row for the round slot beside it.
        assertEquals(R.id.ml_button_recaudio, ((ViewGroup) group.findViewById(R.id.ml_button_01).getParent())
                .getChildAt(1).getId());
        group.findViewById(R.id.ml_button_01).performClick();
        GroupMessage sent = MainActivity.group_messages.get(1);
        assertEquals("on my way", sent.text);
        assertEquals(1, sent.direction);
        assertEquals("", input.getText().toString());
        assertEquals(List.of("news", "on my way"), rows(group));

        group.findViewById(R.id.ml_button_01).performClick();
        Intent picker = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(group).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/report.pdf")));
        assertEquals("content://docs/report.pdf", MainActivity.group_messages.get(2).filename_fullpath);
        assertEquals("report.pdf", rows(group).get(2));
    }

    @Test
    public void conference_send_is_plain_and_never_attaches()
    {
        MessageListActivity conference = open(2);
        conference.findViewById(R.id.ml_button_01).performClick();
        assertEquals(null, shadowOf(conference).getNextStartedActivity());
        ((EditText) conference.findViewById(R.id.ml_new_message)).setText("agreed");
        conference.findViewById(R.id.ml_button_01).performClick();
        assertEquals("agreed", MainActivity.conference_messages.get(1).text);
    }

    @Test
    public void rows_show_delivery_peer_names_and_toggle_selection()
    {
        MainActivity.messages.get(1).read = true;
        MessageListActivity friend = open(0);
        rows(friend);
        RecyclerView list = friend.findViewById(R.id.message_list);
        View read_row = list.getChildAt(1);
        assertEquals("Read", read_row.findViewById(R.id.m_icon).getContentDescription());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.m_icon).getVisibility());
        read_row.performLongClick();
        rows(friend);
        int selection = friend.getColor(R.color.chat_selection);
        assertEquals(selection, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.layout_message_container).getBackground()).getColor());
        list.getChildAt(1).performLongClick();
        rows(friend);
        assertEquals(0, ((ColorDrawable) list.getChildAt(1).findViewById(R.id.layout_message_container).getBackground()).getColor());

        MessageListActivity group = open(3);
        rows(group);
        TextView peer = ((RecyclerView) group.findViewById(R.id.message_list)).getChildAt(0).findViewById(R.id.peer_name_text);
        assertEquals(View.VISIBLE, peer.getVisibility());
        assertEquals("Dora", peer.getText().toString());
    }

    @Test
    public void day_headers_show_once_per_day()
    {
        MessageListActivity friend = open(0);
        rows(friend);
        RecyclerView list = friend.findViewById(R.id.message_list);
        String[] headers = {"Yesterday", "Today", null, null};
        for (int i = 0; i < headers.length; i++)
        {
            View header = list.getChildAt(i).findViewById(R.id.message_text_date);
            assertEquals(headers[i] == null ? View.GONE : View.VISIBLE, header.getVisibility());
            if (headers[i] != null)
            {
                assertEquals(headers[i], text(list.getChildAt(i), R.id.message_text_date_string));
            }
        }
    }

    static String text(View row, int id)
    {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void gallery_shows_the_chats_pictures()
    {
        MessageListActivity friend = open(0);
        choose(friend, R.string.chat_media_gallery);
        Intent intent = shadowOf(friend).getNextStartedActivity();
        Activity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, intent).setup().get();
        ViewGroup pictures = (ViewGroup) ((ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertEquals(1, pictures.getChildCount());
        assertEquals("cat.png", pictures.getChildAt(0).getContentDescription());

        MessageListActivity group = open(3);
        choose(group, R.string.chat_media_gallery);
        gallery = Robolectric.buildActivity(MediaGalleryActivity.class, shadowOf(group).getNextStartedActivity()).setup().get();
        assertEquals(0, ((ViewGroup) ((ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0)).getChildCount());
    }

    @Test
    public void picked_friend_joins_the_group_drawer()
    {
        MessageListActivity group = open(3);
        choose(group, R.string.add_friend_activity_name);
        AlertDialog pick = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Bob", pick.getListView().getAdapter().getItem(1));
        shadowOf(pick).clickOnItem(1);
        choose(group, R.string.chat_participants);
        ListView drawer = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        assertEquals(2, drawer.getAdapter().getCount());
        assertEquals("Bob", drawer.getAdapter().getItem(1));
        // The conference keeps its own participants.
        choose(open(2), R.string.chat_participants);
        assertEquals(1, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void voice_message_asks_then_records_and_sends()
    {
        MessageListActivity friend = open(0);
        ImageView mic = friend.findViewById(R.id.ml_button_recaudio);
        mic.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(friend).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(friend.getString(R.string.chat_audio_permission_needed), ShadowToast.getTextOfLatestToast());

        shadowOf(friend.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mic.performClick();
        assertEquals(0xFFFF0000, ((ColorDrawable) mic.getBackground()).getColor());
        mic.performClick();
        assertTrue(!(mic.getBackground() instanceof ColorDrawable));
        Message voice = MainActivity.messages.get(4);
        assertEquals(1, voice.direction);
        assertTrue(voice.filename_fullpath.startsWith(MainActivity.SD_CARD_TMP_DIR + "/voice_"));
        assertTrue(rows(friend).get(4).startsWith("voice_"));
    }
}
