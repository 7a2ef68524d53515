/*
 * Runs a chat screen. onCreate calls open(), which subclasses override to pick the messages and
 * title, and every variant calls open_chat. open_chat inflates the shared layout, creates the
 * adapter and wires search, send or attach, emoji and voice recording. Sending goes through
 * add_message, which each screen overrides to store its own message type. show_added then appends
 * the same object to the adapter. The friend variant also adds the files-only filter and the
 * gallery button, and both must be wired after open_chat has set the layout and adapter.
 */
package com.dravatix.applications.trifa;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dravatix.applications.sorm.Friend;
import com.dravatix.applications.sorm.Message;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The friend chat; the conference and group screens extend it for the parts all three share.
 */
public class MessageListActivity extends AppCompatActivity
{
    /**
     * Request code that lets onActivityResult pick out the file picker's answer.
     */
    static final int PICK_FILE = 4201;
    MessageListAdapter adapter;
    /**
     * Non-null while a recording is in progress; record_audio uses it as its start and stop
     * switch.
     */
    MediaRecorder recorder = null;
    /**
     * Path of the current recording, sent as a file message when the recording stops.
     */
    String recording_path = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // No views exist yet: setContentView happens inside open_chat, so an override of open()
        // must call open_chat before it touches any view.
        open();
    }

    void open()
    {
        // friendnum picks the friend by list index. Its messages are those whose tox_friendpubkey
        // equals the friend's key, kept in stored order.
        Friend friend = MainActivity.friends.get(get_current_friendnum());
        List<Object> messages = new ArrayList<>();
        for (Message message : MainActivity.messages)
        {
            if (message.tox_friendpubkey.equals(friend.tox_public_key_string))
            {
                messages.add(message);
            }
        }
        // A friend's subtitle is the presence, which ChatUI refreshes.
        open_chat(ChatUI.FRIEND, friend.name, messages);
        ChatUI.friendAvatar(this, friend.tox_public_key_string);

        // Position 0 means all messages and position 1 means files only, following the order of
        // the two strings below.
        CustomSpinner filter = findViewById(R.id.spinner_filter_msgs);
        filter.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                new String[]{getString(R.string.chat_all_messages), getString(R.string.chat_only_files)}));
        filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The adapter field is read at call time, so this filters the adapter that
                // open_chat created above.
                adapter.only_files = position == 1;
                adapter.refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        // The gallery gets every file in the chat, including messages hidden by the filter or
        // search.
        findViewById(R.id.gallery_btn).setOnClickListener(v -> open_gallery());
    }

    @Override
    public boolean onSupportNavigateUp()
    {
        // Only the friend screen shows the up arrow; it goes back to the chats list.
        finish();
        return true;
    }

    int get_current_friendnum()
    {
        return getIntent().getIntExtra("friendnum", 0);
    }

    void refresh_friend_presence()
    {
        Friend friend = MainActivity.friends.get(get_current_friendnum());
        ChatUI.friendPresence(this, friend.connected, friend.status);
    }

    void open_chat(int type, String maintext, List<Object> messages)
    {
        // All three chat types share this layout; ChatUI.setup adapts it to the given type.
        setContentView(R.layout.activity_chat);
        setSupportActionBar(findViewById(R.id.toolbar));
        SearchView search = findViewById(R.id.chat_search);
        ChatUI.setup(this, type, search);
        ((TextView) findViewById(R.id.ml_maintext)).setText(maintext);

        // The adapter keeps this very list as its all list, so show_added extends it by appending
        // to adapter.all.
        adapter = new MessageListAdapter(messages);
        RecyclerView list = findViewById(R.id.message_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // Submitting a query filters the same way as typing one.
                return onQueryTextChange(query);
            }

            @Override
            public boolean onQueryTextChange(String query)
            {
                // ChatUI's close clears the query, which shows every message again.
                adapter.query = query;
                adapter.refresh();
                return true;
            }
        });

        EditText input = findViewById(R.id.ml_new_message);
        findViewById(R.id.ml_button_01).setOnClickListener(v -> {
            // Trimmed text is sent, so whitespace-only input counts as empty and leading or
            // trailing spaces are dropped.
            String text = input.getText().toString().trim();
            if (!text.isEmpty())
            {
                add_message(text, null);
                input.setText("");
            }
            else if (type != ChatUI.CONFERENCE)
            {
                // With empty input ChatUI shows this button as attach.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), PICK_FILE);
            }
        });
        findViewById(R.id.insert_emoji).setOnClickListener(
                v -> input.getText().insert(Math.max(0, input.getSelectionStart()), "\uD83D\uDE00"));
        findViewById(R.id.ml_button_recaudio).setOnClickListener(v -> record_audio((ImageButton) v));
    }

    /**
     * Adds an outgoing text (file null) or file message, in its first delivery state.
     */
    void add_message(String text, String file)
    {
        Message message = new Message();
        // The current friend's key is stored so that open() can find this message again by
        // tox_friendpubkey.
        message.tox_friendpubkey = MainActivity.friends.get(get_current_friendnum()).tox_public_key_string;
        message.direction = 1;
        message.sent_timestamp = System.currentTimeMillis();
        message.text = text;
        message.filename_fullpath = file;
        MainActivity.messages.add(message);
        show_added(message);
    }

    void show_added(Object message)
    {
        // refresh() reapplies the search and file filters, so a new message that does not match
        // them stays hidden. The scroll then goes to the last shown row.
        adapter.all.add(message);
        adapter.refresh();
        ((RecyclerView) findViewById(R.id.message_list)).scrollToPosition(adapter.getItemCount() - 1);
    }

    @Override
    protected void onActivityResult(int request_code, int result_code, Intent data)
    {
        super.onActivityResult(request_code, result_code, data);
        // Only this screen's picker request with an OK result and a URI adds a message, so a
        // cancelled pick adds nothing. The URI string is stored as the file path.
        if (request_code == PICK_FILE && result_code == RESULT_OK && data != null && data.getData() != null)
        {
            add_message(null, data.getData().toString());
        }
    }

    void open_gallery()
    {
        ArrayList<String> files = new ArrayList<>();
        // file() returns null for text and conference messages, so only file paths are collected,
        // in chat order.
        for (Object message : adapter.all)
        {
            if (MessageListAdapter.file(message) != null)
            {
                files.add(MessageListAdapter.file(message));
            }
        }
        startActivity(new Intent(this, MediaGalleryActivity.class).putStringArrayListExtra("files", files));
    }

    void record_audio(ImageButton button)
    {
        if (recorder != null)
        {
            // A tap while recording stops it: the button returns to idle first, then the finished
            // file is sent.
            ChatUI.recordButtonState(button, R.drawable.chat_ic_mic, false);
            try
            {
                recorder.stop();
                add_message(null, recording_path);
            }
            catch (RuntimeException e)
            {
                // stop() fails when nothing was recorded: there is nothing to send then.
                ChatUI.audioToast(this, e.toString());
            }
            // The recorder is released and cleared whether stop() succeeded or not, so the next
            // tap starts a fresh recording.
            recorder.release();
            recorder = null;
            return;
        }
        // If ChatUI reports that recording cannot start, nothing is created and the button keeps
        // its state.
        if (!ChatUI.prepareAudioRecording(this))
        {
            return;
        }
        // The file name carries the current time in milliseconds, giving for example voice_123.m4a
        // inside the tmp folder.
        recording_path = new File(MainActivity.SD_CARD_TMP_DIR, "voice_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        try
        {
            // MediaRecorder requires source, then format, then encoder and output file, then
            // prepare() before start(); another order throws.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recording_path);
            recorder.prepare();
            recorder.start();
            ChatUI.recordButtonState(button, R.drawable.chat_ic_mic, true);
        }
        catch (Exception e)
        {
            // A failed setup leaves no recorder behind, so the next tap tries again from the
            // beginning.
            recorder.release();
            recorder = null;
            ChatUI.audioToast(this, e.toString());
        }
    }
}
