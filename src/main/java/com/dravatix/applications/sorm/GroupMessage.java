package com.dravatix.applications.sorm;

/**
 * A message of a group; direction 0 is incoming, 1 outgoing.
 */
public class GroupMessage
{
    // The group's index in MainActivity.groups.
    public int group_num;
    public String tox_peername;
    public String text;
    public int direction;
    public long sent_timestamp;
    // Set for a file message, null for a text message.
    public String filename_fullpath;
}
