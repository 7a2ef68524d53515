/*
 * Drives the chat screens end to end under Robolectric, starting from sample chats. Before each
 * test, MainActivity's static lists are emptied and refilled through StartExample.fill. A test
 * opens a screen the way the chats list does, then reads and clicks its views. The helpers build
 * on each other: open taps the list and builds the screen from the recorded intent, choose picks
 * an overflow menu item, rows forces a layout of the message list so that its row views exist, and
 * row returns one of those laid-out rows. The state lives in static collections that outlive each
 * activity, so every test depends on the reset in fill running first.
 */
package com.dravatix.applications.trifa;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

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
 * The jobs of DESIGN.md, each through the screens as the chats list opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest
{
    @Before
    public void fill()
    {
        // Static lists keep their contents across tests, so each one must be emptied here or
        // messages added by an earlier test would change counts and positions.
        MainActivity.friends.clear();
        MainActivity.conferences.clear();
        MainActivity.groups.clear();
        MainActivity.messages.clear();
        MainActivity.conference_messages.clear();
        MainActivity.group_messages.clear();
        // The sample data fixes what the tests expect: four chats in the list, four rows in Ann's
        // chat, and index 5 for the next message appended to it.
        StartExample.fill();
    }

    // Taps that position of the chats list (Ann, Bob, Team, Book club) and starts the screen it opens.
    static MessageListActivity open(int position)
    {
        // setup runs create, start and resume, so the list is filled before it is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, position, position);
        // Robolectric records the started intent instead of launching it, so the test builds the
        // target screen itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Positions 0 and 1 are friends, 2 is the conference and 3 the group; open(3), for
        // example, expects GroupMessageListActivity.
        Class<? extends MessageListActivity> screen = position < 2 ? MessageListActivity.class :
                position == 2 ? ConferenceMessageListActivity.class : GroupMessageListActivity.class;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent, so the screen reads the same extras the chats list sent.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(View view, int id)
    {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id)
    {
        // Searches from the decor view, so toolbar views outside the content frame are found as
        // well.
        return text(activity.getWindow().getDecorView(), id);
    }

    // Picks the overflow menu's item with that title.
    static void choose(Activity activity, int title)
    {
        // The tap shows a PopupMenu, which the shadow remembers as the latest one.
        activity.findViewById(R.id.chat_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < menu.getMenu().size(); i++)
        {
            // Titles are compared with the resolved string resource. There is no break, so every
            // item with that title is clicked.
            if (menu.getMenu().getItem(i).getTitle().equals(activity.getString(title)))
            {
                // The item listener is called directly; the popup is never tapped on screen.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            }
        }
    }

    // Lays the message list out and gives its rows' texts.
    static List<String> rows(Activity activity)
    {
        RecyclerView list = activity.findViewById(R.id.message_list);
        // A RecyclerView has no child views until it is measured and laid out. Only rows that fit
        // into 1080 by 4000 pixels become children, so rows returns the rows that were laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Every row is read through m_text, so each row layout must contain that view.
            rows.add(text(list.getChildAt(i), R.id.m_text));
        }
        return rows;
    }

    static View row(Activity activity, int position)
    {
        // Called only for its layout side effect.
        rows(activity);
        return ((RecyclerView) activity.findViewById(R.id.message_list)).getChildAt(position);
    }

    @Test
    public void chats_list_opens_each_kind_of_chat()
    {
        assertEquals("Bob", text(open(1), R.id.chat_title));
        assertEquals("Team", text(open(2), R.id.chat_title));
        assertEquals("Book club", text(open(3), R.id.chat_title));
        // The temporary directory must lie under the app's files directory.
        assertTrue(MainActivity.SD_CARD_TMP_DIR.startsWith(open(0).getFilesDir().getPath()));
    }

    @Test
    public void header_shows_title_subtitle_badge_and_up_arrow()
    {
        MessageListActivity conference = open(2);
        assertEquals("Weekly planning", text(conference, R.id.chat_subtitle));
        // Only the conference shows the avatar badge; the friend's is gone.
        assertEquals(VISIBLE, conference.findViewById(R.id.chat_avatar_badge).getVisibility());
        MessageListActivity friend = open(0);
        assertEquals(GONE, friend.findViewById(R.id.chat_avatar_badge).getVisibility());
        assertTrue((friend.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Navigating up finishes the screen.
        friend.onSupportNavigateUp();
        assertTrue(friend.isFinishing());
    }

    @Test
    public void presence_follows_connection_and_status()
    {
        // The index equals the status value: 0 is Online, 1 is Away, 2 is Busy.
        String[] shown = {"Online", "Away", "Busy"};
        for (int status = 0; status < 3; status++)
        {
            // Ann's status changes before each open, so every newly built screen must read the
            // current value.
            MainActivity.friends.get(0).status = status;
            assertEquals(shown[status], text(open(0), R.id.chat_subtitle));
        }
        // Bob is expected to show Offline.
        assertEquals("Offline", text(open(1), R.id.chat_subtitle));
    }

    @Test
    public void header_tap_opens_friend_info_or_the_menu()
    {
        MessageListActivity friend = open(1);
        // On a friend screen, the header tap starts FriendInfoActivity, which the test builds from
        // the recorded intent and checks for name, key and presence.
        friend.findViewById(R.id.chat_header_text).performClick();
        Intent intent = shadowOf(friend).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(FriendInfoActivity.class, intent).setup().get();
        assertEquals("Bob", text(info, R.id.chat_title));
        assertEquals("B2", text(info, R.id.friend_info_pubkey));
        assertEquals("Offline", text(info, R.id.chat_subtitle));

        // On a group screen the same tap opens a popup instead, with Participants as its second
        // item.
        open(3).findViewById(R.id.chat_header_text).performClick();
        assertEquals("Participants", ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(1).getTitle().toString());
    }

    @Test
    public void typing_line_shows_only_with_text()
    {
        TextView typing = open(0).findViewById(R.id.ml_friend_typing);
        // The text is set directly, so visibility must follow the text itself and not the code
        // that sets it.
        typing.setText("Ann is typing");
        assertEquals(VISIBLE, typing.getVisibility());
        typing.setText("");
        assertEquals(GONE, typing.getVisibility());
    }

    @Test
    public void search_narrows_and_close_shows_all()
    {
        MessageListActivity friend = open(0);
        choose(friend, R.string.chat_search);
        assertEquals(VISIBLE, friend.findViewById(R.id.chat_search_bar).getVisibility());
        ((SearchView) friend.findViewById(R.id.chat_search)).setQuery("WAY", false);
        assertEquals(List.of("On my way"), rows(friend));
        friend.findViewById(R.id.chat_search_close).performClick();
        assertEquals(GONE, friend.findViewById(R.id.chat_search_bar).getVisibility());
        // Closing the bar brings back all four rows.
        assertEquals(4, rows(friend).size());
    }

    @Test
    public void friend_filter_shows_only_files_then_all()
    {
        MessageListActivity friend = open(0);
        choose(friend, R.string.chat_only_files);
        // Only the row with a file, cat.png, remains.
        assertEquals(List.of("cat.png"), rows(friend));
        choose(friend, R.string.chat_all_messages);
        assertEquals(4, rows(friend).size());
    }

    @Test
    public void composer_sends_text_attaches_a_file_and_inserts_emoji()
    {
        MessageListActivity group = open(3);
        EditText input = group.findViewById(R.id.ml_new_message);
        group.findViewById(R.id.insert_emoji).performClick();
        // The emoji button inserts U+1F600, written as its UTF-16 surrogate pair.
        assertEquals("\uD83D\uDE00", input.getText().toString());
        input.setText("on my way");
        // With text in the input, the button sends it and clears the input; the message shows up
        // as the fourth row.
        group.findViewById(R.id.ml_button_01).performClick();
        assertEquals("", input.getText().toString());
        assertEquals("on my way", rows(group).get(3));

        // With the input empty, the same button opens a content picker instead.
        group.findViewById(R.id.ml_button_01).performClick();
        Intent picker = shadowOf(group).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker result is delivered directly, and the new row shows the last path segment,
        // report.pdf.
        shadowOf(group).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/report.pdf")));
        assertEquals("report.pdf", rows(group).get(4));

        // A conference has a plain send and no attach.
        MessageListActivity conference = open(2);
        // In a conference, the button with an empty input starts nothing.
        conference.findViewById(R.id.ml_button_01).performClick();
        assertNull(shadowOf(conference).getNextStartedActivity());
    }

    @Test
    public void rows_show_delivery_peer_names_and_toggle_selection()
    {
        MessageListActivity friend = open(0);
        // Ann's first row carries 2 sync confirmations and her second row is Read.
        assertEquals("2 sync confirmations", row(friend, 0).findViewById(R.id.m_icon).getContentDescription());
        assertEquals("Read", row(friend, 1).findViewById(R.id.m_icon).getContentDescription());
        int selection = friend.getColor(R.color.chat_selection);
        // The first long click selects the row, giving the selection colour, and the second clears
        // it again, giving 0.
        for (int color : new int[]{selection, 0})
        {
            row(friend, 1).performLongClick();
            // select paints the row once it is in the list, else its container.
            assertEquals(color, painted(row(friend, 1)) | painted(row(friend, 1).findViewById(R.id.layout_message_container)));
        }
        MessageListActivity group = open(3);
        // In the group, the first row shows the peer name Dora, while the third hides it.
        assertEquals("Dora", text(row(group, 0), R.id.peer_name_text));
        assertEquals(VISIBLE, row(group, 0).findViewById(R.id.peer_name_text).getVisibility());
        assertEquals(GONE, row(group, 2).findViewById(R.id.peer_name_text).getVisibility());
    }

    static int painted(View view)
    {
        // Any background other than a plain colour counts as 0.
        return view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : 0;
    }

    @Test
    public void day_headers_show_once_per_day()
    {
        MessageListActivity friend = open(0);
        // Only the first row of each day shows a header: row 1 falls on the same day as row 0, and
        // row 2 starts today.
        assertEquals("Yesterday", text(row(friend, 0), R.id.message_text_date_string));
        assertEquals(GONE, row(friend, 1).findViewById(R.id.message_text_date).getVisibility());
        assertEquals("Today", text(row(friend, 2), R.id.message_text_date_string));
    }

    static ViewGroup gallery(Activity chat, int title)
    {
        choose(chat, title);
        Activity gallery = Robolectric.buildActivity(MediaGalleryActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        // Unwraps the content frame, then its root layout, to reach the first child that holds the
        // pictures.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void gallery_shows_the_chats_pictures()
    {
        // Adds an audio file to Ann's chat; the gallery still lists only cat.png, so audio files
        // are left out.
        StartExample.message("A1", 0, null, "/files/talk.m4a", 1);
        ViewGroup pictures = gallery(open(0), R.string.chat_media_gallery);
        assertEquals(1, pictures.getChildCount());
        assertEquals("cat.png", pictures.getChildAt(0).getContentDescription());
        // The group chat has no pictures.
        assertEquals(0, gallery(open(3), R.string.chat_media_gallery).getChildCount());
    }

    @Test
    public void picked_friend_joins_the_group_drawer()
    {
        MessageListActivity group = open(3);
        choose(group, R.string.add_friend_activity_name);
        // Picks the second entry of the friend picker; the drawer below shows that this entry is
        // Bob.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        choose(group, R.string.chat_participants);
        ListView drawer = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Bob becomes the drawer's third entry.
        assertEquals("Bob", drawer.getAdapter().getItem(2));
        // The conference keeps its own participants.
        choose(open(2), R.string.chat_participants);
        // The conference keeps its own two participants.
        assertEquals(2, ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getCount());
    }

    @Test
    public void voice_message_asks_then_records_and_sends()
    {
        MessageListActivity friend = open(0);
        View mic = friend.findViewById(R.id.ml_button_recaudio);
        mic.performClick();
        // Runs the work posted to the main looper, so the permission request and the toast are in
        // place before the checks.
        ShadowLooper.idleMainLooper();
        // Without the permission, the first tap asks for RECORD_AUDIO and shows a toast instead of
        // recording.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(friend).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(friend.getString(R.string.chat_audio_permission_needed), ShadowToast.getTextOfLatestToast());

        shadowOf(friend.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        mic.performClick();
        // While recording, the button is painted opaque red.
        assertEquals(0xFFFF0000, ((ColorDrawable) mic.getBackground()).getColor());
        // The second tap stops recording, clears the red background and appends the voice message
        // at index 5 with direction 1.
        mic.performClick();
        assertTrue(!(mic.getBackground() instanceof ColorDrawable));
        assertEquals(1, MainActivity.messages.get(5).direction);
        // The recording is saved under SD_CARD_TMP_DIR with a voice_ prefix, and its file name
        // becomes the text of the fifth row.
        assertTrue(MainActivity.messages.get(5).filename_fullpath.startsWith(MainActivity.SD_CARD_TMP_DIR + "/voice_"));
        assertTrue(rows(friend).get(4).startsWith("voice_"));
    }
}
