/*
 * Feeds a RecyclerView with a chat's rows, whatever the message type. all holds every message of
 * the chat and shown holds the filtered subset. refresh() rebuilds shown from all using only_files
 * and query, and it must run after either changes or after all grows. The static helpers file,
 * text and timestamp cover the three types' differences, and onBindViewHolder hands each row's
 * data and delivery flags to ChatUI. A long press toggles a message in selected.
 */
package com.dravatix.applications.trifa;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravatix.applications.sorm.ConferenceMessage;
import com.dravatix.applications.sorm.GroupMessage;
import com.dravatix.applications.sorm.Message;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The rows of a friend, conference or group chat: Message, ConferenceMessage or GroupMessage.
 */
final class MessageListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    // Conference and group rows: no delivery states.
    static final int ROOM_ROW = 3001;
    /**
     * The caller's own list, not a copy: MessageListActivity appends sent messages to it.
     */
    final List<Object> all;
    final List<Object> shown = new ArrayList<>();
    /**
     * Holds message objects rather than positions, so a selection stays with its message when
     * filtering moves rows.
     */
    final Set<Object> selected = new HashSet<>();
    /**
     * The empty query matches every text, because every string contains the empty string.
     */
    String query = "";
    boolean only_files = false;

    MessageListAdapter(List<Object> all)
    {
        this.all = all;
        refresh();
    }

    void refresh()
    {
        shown.clear();
        for (Object message : all)
        {
            // A row is shown only if it passes both filters. The search ignores case, so CALL
            // matches Call me back. A file message's text is its file name, so files are found by
            // name too.
            if ((!only_files || file(message) != null) &&
                text(message).toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT)))
            {
                shown.add(message);
            }
        }
        notifyDataSetChanged();
    }

    static String file(Object message)
    {
        // Conference messages never carry a file, so they always count as text rows.
        return message instanceof Message ? ((Message) message).filename_fullpath :
               message instanceof GroupMessage ? ((GroupMessage) message).filename_fullpath : null;
    }

    static String text(Object message)
    {
        // A file message shows its file's name.
        String text = file(message) != null ? Uri.parse(file(message)).getLastPathSegment() :
                      message instanceof Message ? ((Message) message).text :
                      message instanceof GroupMessage ? ((GroupMessage) message).text :
                      ((ConferenceMessage) message).text;
        // A null text or file-name segment becomes empty, so searching and binding never see null.
        return text == null ? "" : text;
    }

    static long timestamp(Object message)
    {
        // Each type goes to its own ChatUI.messageTimestamp overload. Anything that is neither a
        // Message nor a GroupMessage is cast to ConferenceMessage.
        return message instanceof Message ? ChatUI.messageTimestamp((Message) message) :
               message instanceof GroupMessage ? ChatUI.messageTimestamp((GroupMessage) message) :
               ChatUI.messageTimestamp((ConferenceMessage) message);
    }

    @Override
    public int getItemCount()
    {
        return shown.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // View types are ROOM_ROW for conference and group rows, 1001 for friend text, 2001 for
        // outgoing friend files and 2002 for incoming ones. A group file message stays ROOM_ROW.
        if (!(shown.get(position) instanceof Message))
        {
            return ROOM_ROW;
        }
        Message message = (Message) shown.get(position);
        return message.filename_fullpath == null ? 1001 : message.direction == 1 ? 2001 : 2002;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int view_type)
    {
        // Only the two friend file types get their own layouts; 1001 and ROOM_ROW both inflate
        // message_row.
        View row = LayoutInflater.from(parent.getContext()).inflate(view_type == 2001 ? R.layout.message_row_file_out :
                view_type == 2002 ? R.layout.message_row_file_in : R.layout.message_row, parent, false);
        RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(row)
        {
        };
        row.setOnLongClickListener(v -> {
            // The position is read when the press happens, because a holder is reused for other
            // rows. A second long press on the same message removes it from the set.
            Object message = shown.get(holder.getBindingAdapterPosition());
            if (!selected.remove(message))
            {
                selected.add(message);
            }
            notifyItemChanged(holder.getBindingAdapterPosition());
            return true;
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        View row = holder.itemView;
        Context context = row.getContext();
        Object message = shown.get(position);
        long timestamp = timestamp(message);
        // The previous date comes from shown, not all, so it belongs to the row actually displayed
        // above this one.
        ChatUI.bindDate(row, ChatUI.date(context, timestamp),
                position == 0 ? null : ChatUI.date(context, timestamp(shown.get(position - 1))), timestamp, true);
        ((TextView) row.findViewById(R.id.m_text)).setText(text(message));

        // Conference and group messages carry no delivery flags: an empty Message stands for them.
        Message flags = message instanceof Message ? (Message) message : new Message();
        String peer_name = null;
        // For friend rows direction comes from the Message. For room rows the new Message has
        // direction 0, so the room message's own direction overrides it just below.
        boolean outgoing = flags.direction == 1;
        if (message instanceof GroupMessage)
        {
            peer_name = ((GroupMessage) message).tox_peername;
            outgoing = ((GroupMessage) message).direction == 1;
        }
        else if (message instanceof ConferenceMessage)
        {
            peer_name = ((ConferenceMessage) message).tox_peername;
            outgoing = ((ConferenceMessage) message).direction == 1;
        }
        // Only others' messages in conferences and groups name their sender.
        TextView peer_name_view = row.findViewById(R.id.peer_name_text);
        peer_name_view.setVisibility(peer_name != null && !outgoing ? View.VISIBLE : View.GONE);
        peer_name_view.setText(peer_name);
        // For room rows every delivery flag passed is false and the count is 0. For Ann's first
        // message sync_count is 2, so the count flag is true and 2 is passed along.
        ChatUI.decorate(row, getItemViewType(position), timestamp, outgoing, flags.read, flags.relayed,
                flags.push_requested, selected.contains(message), flags.sync_confirmed, flags.sync_count > 0,
                flags.sync_count, peer_name);
    }
}
