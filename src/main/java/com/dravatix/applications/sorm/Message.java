package com.dravatix.applications.sorm;

/**
 * A message of a friend chat; direction 0 is incoming, 1 outgoing.
 */
public class Message
{
    public String tox_friendpubkey;
    public int direction;
    public int msg_version;
    public long rcvd_timestamp;
    public long sent_timestamp;
    public String text;
    // Set for a file message, null for a text message.
    public String filename_fullpath;
    public boolean read;
    public boolean relayed;
    public boolean push_requested;
    public boolean sync_confirmed;
    // How many of the friend's devices confirmed an incoming message; 0 shows no count.
    public int sync_count;
}
