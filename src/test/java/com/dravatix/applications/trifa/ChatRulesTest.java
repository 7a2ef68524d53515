/*
 * Checks three ChatUI rules under Robolectric without starting any screen: which delivery label a
 * message row's icon carries for a given set of flags, how a moment becomes a day name or a date,
 * and which of a message's two timestamps is shown. Each test builds its inputs directly and reads
 * back what ChatUI produced.
 */
package com.dravatix.applications.trifa;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.dravatix.applications.sorm.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The rules that the rows and their day headers rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest
{
    final Context context = RuntimeEnvironment.getApplication();

    // The delivery label of a friend text row, or "hidden".
    String delivery(boolean outgoing, boolean read, boolean relayed, boolean push_requested, boolean sync_confirmed, int sync_count)
    {
        // Inflated without a parent, so every case starts from a fresh, undecorated row.
        View row = LayoutInflater.from(context).inflate(R.layout.message_row, null);
        // The flag after sync_confirmed is derived from sync_count, so the two always agree; 1001,
        // 1, false and null stay fixed for every case.
        ChatUI.decorate(row, 1001, 1, outgoing, read, relayed, push_requested, false, sync_confirmed, sync_count > 0, sync_count, null);
        View icon = row.findViewById(R.id.m_icon);
        // The description is read only from a visible icon, so every hidden icon maps to the
        // single string "hidden".
        return icon.getVisibility() == View.VISIBLE ? String.valueOf(icon.getContentDescription()) : "hidden";
    }

    @Test
    public void delivery_states()
    {
        assertEquals("Pending", delivery(true, false, false, false, false, 0));
        assertEquals("Push requested", delivery(true, false, false, true, false, 0));
        // Relayed outranks push requested when both are set.
        assertEquals("Relayed", delivery(true, false, true, true, false, 0));
        assertEquals("Read", delivery(true, true, true, false, false, 0));
        // Read is set here too, yet the label is Sent: the sync confirmation outranks read, while
        // read outranks relayed just above.
        assertEquals("Sent", delivery(true, true, false, false, true, 0));
        // An incoming row reports its count, here 3.
        assertEquals("3 sync confirmations", delivery(false, false, false, false, false, 3));
        assertEquals("hidden", delivery(false, true, false, false, false, 0));
    }

    String date(int field, int amount)
    {
        // Offsets from the current moment, so the expectations do not depend on the run date.
        Calendar day = Calendar.getInstance();
        day.add(field, amount);
        return ChatUI.date(context, day.getTimeInMillis());
    }

    @Test
    public void day_names()
    {
        assertEquals("Today", date(Calendar.HOUR, 0));
        assertEquals("Yesterday", date(Calendar.DAY_OF_YEAR, -1));
        // An older day shows its date; the same day a year ago is no longer today: the year counts.
        String last_year = date(Calendar.YEAR, -1);
        // Only the last four characters are compared, so the check needs nothing of the date
        // format except that it ends with the year.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1), last_year.substring(last_year.length() - 4));
    }

    @Test
    public void message_times()
    {
        Message message = new Message();
        message.rcvd_timestamp = 20;
        message.sent_timestamp = 10;
        // With version 0 and the default direction, the received time 20 is shown.
        assertEquals(20, ChatUI.messageTimestamp(message));
        message.msg_version = 1;
        // Version 1 switches to the sent time 10.
        assertEquals(10, ChatUI.messageTimestamp(message));
        message.msg_version = 0;
        message.direction = 1;
        // Direction 1 also selects the sent time, even with version 0.
        assertEquals(10, ChatUI.messageTimestamp(message));
    }
}
