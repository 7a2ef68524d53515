package com.dravatix.applications.sorm;

import java.util.ArrayList;
import java.util.List;

/**
 * A conference or a group: its name, topic and the names of its participants.
 */
public class ChatRoom
{
    public String name;
    public String topic;
    public final List<String> participants = new ArrayList<>();
}
