package com.dravatix.applications.trifa;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.dravatix.applications.sorm.Friend;

public class FriendInfoActivity extends AppCompatActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);
        // The layout reuses the chat header's ids, so ChatUI fills it as it fills a chat header.
        Friend friend = MainActivity.friends.get(getIntent().getIntExtra("friendnum", 0));
        ChatUI.setHeader(this, friend.name, null);
        ChatUI.friendPresence(this, friend.connected, friend.status);
        ChatUI.friendAvatar(this, friend.tox_public_key_string);
        ((TextView) findViewById(R.id.friend_info_pubkey)).setText(friend.tox_public_key_string);
    }
}
