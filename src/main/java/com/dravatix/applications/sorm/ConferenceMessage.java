package com.dravatix.applications.sorm;

/**
 * A message of a conference; direction 0 is incoming, 1 outgoing.
 */
public class ConferenceMessage
{
    // The conference's index in MainActivity.conferences.
    public int conference_num;
    public String tox_peername;
    public String text;
    public int direction;
    public long sent_timestamp;
}
