package com.dravatix.applications.sorm;

/**
 * A friend as the network last reported it.
 */
public class Friend
{
    public String tox_public_key_string;
    public String name;
    public boolean connected;
    // 0 online, 1 away, 2 busy.
    public int status;
    // The avatar picture's file, or null when the friend has none.
    public String avatar_filename;
}
