/*
 * Static helpers that style and wire the chat screens for three chat kinds: one-to-one, conference
 * and group. setup runs once per activity and connects the toolbar, search bar, overflow menu,
 * header text and composer; it finishes by calling setupComposer, which keeps switching the send
 * button between an attach role and a send role as the input changes. Each message row goes
 * through decorate, which picks the bubble, colors and status icon. bindDate, date and time format
 * the day headers and clock times. Every color helper reads the night-mode flag from the current
 * configuration, so the same call returns different values after a theme change. setup expects the
 * activity layout to contain every view it looks up, and for FRIEND it expects the activity to be
 * a MessageListActivity.
 */
package com.dravatix.applications.trifa;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.RecyclerView;

import com.luseen.autolinklibrary.EmojiTextViewLinks;
import com.dravatix.applications.sorm.ConferenceMessage;
import com.dravatix.applications.sorm.GroupMessage;
import com.dravatix.applications.sorm.Message;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

final class ChatUI
{
    /**
     * Chat-kind codes passed to setup and setupComposer. setup treats any value other than FRIEND
     * as a multi-user chat, and only GROUP adds the gallery and add-friend menu entries.
     */
    static final int FRIEND = 0;
    static final int CONFERENCE = 1;
    static final int GROUP = 2;
    /**
     * Light-theme palette for peer names with 8 entries; senderColor picks one by hashing the name
     * modulo the array length.
     */
    private static final int[] SENDER_LIGHT = {
            0xFFE60000, 0xFFCC4B00, 0xFF198700, 0xFF008080, 0xFF0055FF, 0xFF7B00E6, 0xFFC7007D, 0xFF5D4037,
    };
    /**
     * Dark-theme palette with 12 entries; because the two lengths differ, the same name can land
     * on a different slot in each theme.
     */
    private static final int[] SENDER_DARK = {
            0xFFFF8282, 0xFFFF8754, 0xFFFFD70D, 0xFFD7FF0D, 0xFF72FF0D, 0xFF0DFFAE,
            0xFF0DFFFF, 0xFF17B2FF, 0xFFA49CFF, 0xFFC891FF, 0xFFFF78DD, 0xFFFF82AC,
    };

    /**
     * Not instantiable; every member is static.
     */
    private ChatUI()
    {
    }

    static int color(Context context, int color_id)
    {
        return ContextCompat.getColor(context, color_id);
    }

    static int color(View view, int color_id)
    {
        return color(view.getContext(), color_id);
    }

    /**
     * Masks uiMode down to its night bits and is true only for UI_MODE_NIGHT_YES, so an undefined
     * night mode is treated as light.
     */
    static boolean night(Context context)
    {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    static int textColor(Context context)
    {
        return ContextCompat.getColor(context, night(context) ? R.color.chat_text_dark : R.color.chat_text);
    }

    static int metadataColor(Context context)
    {
        return ContextCompat.getColor(context, night(context) ? R.color.chat_metadata_dark : R.color.chat_metadata);
    }

    static int linkColor(Context context)
    {
        return ContextCompat.getColor(context, night(context) ? R.color.chat_link_dark : R.color.chat_link);
    }

    /**
     * Needs a non-null support action bar, or the first line throws. For FRIEND the activity is
     * cast to MessageListActivity in several listeners, so passing another activity type with
     * FRIEND fails at runtime.
     */
    static void setup(AppCompatActivity activity, int type, SearchView search_view)
    {
        activity.getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Only one-to-one chats get the up arrow.
        if (type == FRIEND)
        {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar is used only as a source of a Context for the color lookup.
        activity.getWindow().setStatusBarColor(color(
                activity.findViewById(R.id.toolbar),
                night(activity) ? R.color.chat_header_dark : R.color.chat_header));

        final View search_bar = activity.findViewById(R.id.chat_search_bar);
        search_view.setIconifiedByDefault(false);
        search_view.setQueryHint(activity.getString(R.string.chat_search));

        // search_src_text is the inner text field of the AppCompat SearchView; the null check
        // skips recoloring if that view is not found.
        TextView query = search_view.findViewById(R.id.search_src_text);
        if (query != null)
        {
            query.setTextColor(textColor(activity));
            query.setHintTextColor(metadataColor(activity));
        }

        // Clears the query without submitting it, hides the bar and drops focus, so reopening
        // starts empty.
        activity.findViewById(R.id.chat_search_close).setOnClickListener(v -> {
            search_view.setQuery("", false);
            search_bar.setVisibility(View.GONE);
            search_view.clearFocus();
        });

        // Shared by menu item 1, which is the only caller of this runnable.
        final Runnable show_search = () -> {
            search_bar.setVisibility(View.VISIBLE);
            search_view.setIconified(false);
            search_view.requestFocus();
        };

        final ImageButton more = activity.findViewById(R.id.chat_more);
        // The popup is rebuilt on every tap. Item ids 1 to 6 are the keys of the switch below, and
        // the order argument sets the display order. FRIEND shows search, gallery, all messages
        // and only files; CONFERENCE shows search and participants; GROUP shows search,
        // participants, gallery and add.
        more.setOnClickListener(v -> {
            PopupMenu menu = new PopupMenu(activity, v);
            menu.getMenu().add(0, 1, 0, R.string.chat_search);

            if (type == FRIEND)
            {
                menu.getMenu().add(0, 2, 1, R.string.chat_media_gallery);
                menu.getMenu().add(0, 3, 2, R.string.chat_all_messages);
                menu.getMenu().add(0, 4, 3, R.string.chat_only_files);
            }
            else
            {
                menu.getMenu().add(0, 5, 1, R.string.chat_participants);
                if (type == GROUP)
                {
                    menu.getMenu().add(0, 2, 2, R.string.chat_media_gallery);
                    menu.getMenu().add(0, 6, 3, activity.getString(R.string.add_friend_activity_name));
                }
            }

            menu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId())
                {
                case 1:
                    show_search.run();
                    return true;
                // Gallery is reached by forwarding a click to an existing button in the layout,
                // chosen by chat kind.
                case 2:
                    activity.findViewById(type == FRIEND ? R.id.gallery_btn : R.id.group_gallery_btn)
                            .performClick();
                    return true;
                // Items 3 and 4 select spinner positions 0 and 1, so they depend on the spinner
                // keeping that entry order.
                case 3:
                    ((CustomSpinner) activity.findViewById(R.id.spinner_filter_msgs)).setSelection(0);
                    return true;
                case 4:
                    ((CustomSpinner) activity.findViewById(R.id.spinner_filter_msgs)).setSelection(1);
                    return true;
                // Opens the drawer through static MainActivity fields, which must hold the
                // currently shown group or conference activity, or this throws.
                case 5:
                    if (type == GROUP)
                    {
                        MainActivity.group_message_list_activity.group_message_drawer.openDrawer();
                    }
                    else
                    {
                        MainActivity.conference_message_list_activity.conference_message_drawer.openDrawer();
                    }
                    return true;
                case 6:
                    activity.findViewById(R.id.add_friend_conference).performClick();
                    return true;
                default:
                    return false;
                }
            });

            menu.show();
        });

        // For FRIEND, a header tap opens the friend info screen keyed by the current friend
        // number. For other kinds it opens the same popup as the overflow button.
        activity.findViewById(R.id.chat_header_text).setOnClickListener(v -> {
            if (type == FRIEND)
            {
                Intent intent = new Intent(activity, FriendInfoActivity.class);
                intent.putExtra("friendnum", ((MessageListActivity) activity).get_current_friendnum());
                activity.startActivity(intent);
            }
            else
            {
                more.performClick();
            }
        });

        ((TextView) activity.findViewById(R.id.ml_maintext)).addTextChangedListener(new SimpleWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // ml_maintext is the source of the header text. The split limit of 2 keeps any
                // later newlines in the subtitle: "Alice\nonline\nx" gives the title "Alice" and
                // the subtitle "online\nx". For FRIEND a null subtitle leaves that view alone and
                // presence refresh rewrites it. For other kinds a missing second line gives "",
                // which hides the subtitle.
                String[] parts = editable.toString().split("\\n", 2);
                if (type == FRIEND)
                {
                    setHeader(activity, parts[0], null);
                    ((MessageListActivity) activity).refresh_friend_presence();
                }
                else
                {
                    setHeader(activity, parts[0], parts.length > 1 ? parts[1] : "");
                }
            }
        });

        final TextView typing = activity.findViewById(R.id.ml_friend_typing);
        typing.addTextChangedListener(new SimpleWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                // The typing indicator takes space only while it has text.
                typing.setVisibility(editable.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });

        ImageView avatar = activity.findViewById(R.id.chat_avatar);
        // Multi-user chats get a generic person icon and a visible badge. The friend avatar keeps
        // only the white tint until friendAvatar replaces the image and clears the tint.
        if (type != FRIEND)
        {
            avatar.setImageResource(R.drawable.chat_ic_person);
            avatar.setColorFilter(Color.WHITE);
            activity.findViewById(R.id.chat_avatar_badge).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.chat_avatar_badge)
                    .setContentDescription(activity.getString(R.string.chat_participants));
        }
        else
        {
            avatar.setColorFilter(Color.WHITE);
        }
        // After the composer is wired, the FRIEND subtitle is filled straight away instead of
        // waiting for the first header text change.
        setupComposer(activity, type);
        if (type == FRIEND)
        {
            ((MessageListActivity) activity).refresh_friend_presence();
        }
    }

    /**
     * A null title shows as empty. A null subtitle leaves the current subtitle untouched, and an
     * empty one hides the view.
     */
    static void setHeader(Activity activity, String title, String subtitle)
    {
        ((TextView) activity.findViewById(R.id.chat_title)).setText(title == null ? "" : title);
        if (subtitle != null)
        {
            ((TextView) activity.findViewById(R.id.chat_subtitle)).setText(subtitle);
            activity.findViewById(R.id.chat_subtitle).setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * fill_friend_avatar_icon takes a Message, so a throwaway Message carrying only the public key
     * is built. The white tint from setup is cleared first so the real picture shows in its own
     * colors.
     */
    static void friendAvatar(Activity activity, String tox_friendpubkey)
    {
        Message message = new Message();
        message.tox_friendpubkey = tox_friendpubkey;
        CircleImageView avatar = activity.findViewById(R.id.chat_avatar);
        avatar.clearColorFilter();
        HelperGeneric.fill_friend_avatar_icon(message, activity, avatar);
    }

    /**
     * While connected, status 1 maps to away, 2 to busy and any other value to online. When
     * disconnected the result is offline whatever the status is. The subtitle is always made
     * visible, which undoes a hide done by setHeader.
     */
    static void friendPresence(Activity activity, boolean connected, int status)
    {
        int text = connected ? (status == 1 ? R.string.chat_away :
                                status == 2 ? R.string.chat_busy : R.string.chat_online)
                             : R.string.chat_offline;
        TextView subtitle = activity.findViewById(R.id.chat_subtitle);
        subtitle.setText(text);
        subtitle.setVisibility(View.VISIBLE);
    }

    /**
     * Styles the emoji, send and record buttons. For every kind except CONFERENCE it also installs
     * the attach/send toggle.
     */
    static void setupComposer(AppCompatActivity activity, int type)
    {
        final EditText input = activity.findViewById(R.id.ml_new_message);
        final ImageButton send = activity.findViewById(R.id.ml_button_01);
        final ImageButton emoji = activity.findViewById(R.id.insert_emoji);
        emoji.setImageResource(R.drawable.chat_ic_smile);
        emoji.setColorFilter(metadataColor(activity));

        // Conferences keep a fixed send icon with no attach or microphone toggle, so the code
        // returns before the record and move logic.
        if (type == CONFERENCE)
        {
            send.setImageResource(R.drawable.chat_ic_send);
            send.setColorFilter(Color.WHITE);
            return;
        }

        final ImageButton record_audio = activity.findViewById(R.id.ml_button_recaudio);
        record_audio.setImageResource(R.drawable.chat_ic_mic);
        record_audio.setColorFilter(Color.WHITE);
        // Assumes send sits inside composer_row, which itself sits inside attach_row. The index is
        // captured once so that an empty input puts send back into its original slot.
        final ViewGroup attach_row = (ViewGroup) send.getParent().getParent();
        final ViewGroup composer_row = (ViewGroup) send.getParent();
        final int send_index = composer_row.indexOfChild(send);

        // with empty input the button acts as "attach" inside the composer row,
        // otherwise it becomes a round send button placed next to the composer row
        Runnable update = () -> {
            // Trimming makes input that is only whitespace count as empty, so it still shows
            // attach and the microphone.
            boolean empty = input.getText().toString().trim().isEmpty();
            emoji.setImageResource(R.drawable.chat_ic_smile);
            emoji.setColorFilter(metadataColor(activity));
            record_audio.setVisibility(empty ? View.VISIBLE : View.GONE);
            send.setImageResource(empty ? R.drawable.chat_ic_attach : R.drawable.chat_ic_send);
            send.setContentDescription(activity.getString(empty ? R.string.chat_attach : R.string.chat_send));
            // The parent checks make the move happen only on a real change between empty and
            // non-empty. update runs on every keystroke, and without these checks the view would
            // be removed and re-added each time.
            if (empty && send.getParent() != composer_row)
            {
                attach_row.removeView(send);
                composer_row.addView(send, send_index);
                // Attach mode is a flat 42x48 dp icon. Send mode is a 50x50 dp round button with a
                // 6 dp start gap from the composer.
                send.setLayoutParams(new LinearLayout.LayoutParams(dp(activity, 42), dp(activity, 48)));
            }
            else if (!empty && send.getParent() != attach_row)
            {
                composer_row.removeView(send);
                attach_row.addView(send);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(dp(activity, 50), dp(activity, 50));
                lp.setMarginStart(dp(activity, 6));
                send.setLayoutParams(lp);
            }
            send.setBackgroundResource(empty ? android.R.color.transparent : R.drawable.chat_send_bg);
            send.setColorFilter(empty ? metadataColor(activity) : Color.WHITE);
            send.setPadding(dp(activity, empty ? 10 : 13), dp(activity, empty ? 12 : 13),
                    dp(activity, empty ? 10 : 13), dp(activity, empty ? 12 : 13));
        };
        input.addTextChangedListener(new SimpleWatcher()
        {
            @Override
            public void afterTextChanged(Editable editable)
            {
                update.run();
            }
        });
        // The first run brings the button in line with whatever text the field already holds
        // before any edit happens.
        update.run();
    }

    static int dp(Context context, int value)
    {
        // Rounds to the nearest pixel; for example 42 dp at density 2.75 is 115.5, which becomes
        // 116 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static String time(Context context, long timestamp)
    {
        // Zero or negative timestamps give an empty string, so rows with an unknown time show no
        // clock.
        if (timestamp <= 0)
        {
            return "";
        }
        // Builds a new formatter on every call and always uses the 24-hour HH:mm pattern in the
        // default locale.
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(timestamp));
    }

    /**
     * Compares against the current day in the default time zone. A match gives the today string,
     * one day earlier gives yesterday, and anything else gives an abbreviated date that includes
     * the year.
     */
    static String date(Context context, long timestamp)
    {
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(timestamp);
        Calendar today = Calendar.getInstance();
        if (sameDay(day, today))
        {
            return context.getString(R.string.chat_today);
        }
        // Calendar.add rolls the year back when needed, so for a current date of 1 January the
        // yesterday check correctly matches 31 December of the previous year.
        today.add(Calendar.DAY_OF_YEAR, -1);
        if (sameDay(day, today))
        {
            return context.getString(R.string.chat_yesterday);
        }
        return DateUtils.formatDateTime(context, timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
    }

    /**
     * Matches on year and day-of-year, so the same calendar day in different years does not count.
     */
    static boolean sameDay(Calendar a, Calendar b)
    {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) &&
               a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Clears the background of the given view, then paints or clears the whole RecyclerView row
     * that contains it, so the highlight covers the full row width.
     */
    static void select(View root, boolean selected)
    {
        if (root == null)
        {
            return;
        }
        root.setBackgroundColor(Color.TRANSPARENT);
        View row = messageRow(root);
        if (row == null)
        {
            return;
        }
        row.setBackgroundColor(selected ? color(row, R.color.chat_selection) : Color.TRANSPARENT);
    }

    /**
     * Walks up to the ancestor whose parent is the RecyclerView. If the walk reaches a parent that
     * is not a View without finding one, for example on a detached row, it returns the starting
     * view itself.
     */
    static View messageRow(View child)
    {
        if (child == null)
        {
            return null;
        }
        View current = child;
        while (current.getParent() instanceof View)
        {
            if (current.getParent() instanceof RecyclerView)
            {
                return current;
            }
            current = (View) current.getParent();
        }
        return child;
    }

    /**
     * Returns true only when the record-audio permission is already granted and the temp directory
     * exists or can be created.
     */
    static boolean prepareAudioRecording(Activity activity)
    {
        if (activity == null)
        {
            return false;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED)
        {
            // The permission request is asynchronous, so this call still returns false; the caller
            // has to try again after the user grants it.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 42001);
            audioToast(activity, activity.getString(R.string.chat_audio_permission_needed));
            return false;
        }

        // An exception thrown while checking or creating the directory is swallowed and ends in
        // the same failure toast as a failed mkdirs.
        try
        {
            File directory = new File(MainActivity.SD_CARD_TMP_DIR);
            if (directory.exists() || directory.mkdirs())
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }

        audioToast(activity, activity.getString(R.string.chat_audio_temp_dir_failed));
        return false;
    }

    /**
     * Posts the toast to the UI thread so recording code can call it from any thread; a null
     * activity or null text is ignored.
     */
    static void audioToast(Activity activity, String text)
    {
        if (activity == null || text == null)
        {
            return;
        }
        activity.runOnUiThread(() -> HelperGeneric.display_toast_with_context(activity, text, true, 0));
    }

    /**
     * Recording shows a red background, and idle shows the round send background; both keep a
     * white tint. Exceptions thrown while updating the button are swallowed.
     */
    static void recordButtonState(View button, int resource_id, boolean recording)
    {
        if (button == null)
        {
            return;
        }
        Runnable update = () -> {
            try
            {
                if (button instanceof ImageButton)
                {
                    ((ImageButton) button).setImageResource(resource_id);
                }
                if (recording)
                {
                    button.setBackgroundColor(Color.RED);
                    if (button instanceof ImageButton)
                    {
                        ((ImageButton) button).setColorFilter(Color.WHITE);
                    }
                }
                else
                {
                    button.setBackgroundResource(R.drawable.chat_send_bg);
                    if (button instanceof ImageButton)
                    {
                        ((ImageButton) button).setColorFilter(Color.WHITE);
                    }
                }
            }
            catch (Exception e)
            {
            }
        };
        // runOnUiThread runs at once when already on the UI thread. A button whose context is not
        // an Activity falls back to posting on the view.
        Context context = button.getContext();
        if (context instanceof Activity)
        {
            ((Activity) context).runOnUiThread(update);
        }
        else
        {
            button.post(update);
        }
    }

    /**
     * Incoming messages (direction 0) use the received time, unless msg_version is 1. Outgoing
     * messages and version-1 messages use the sent time.
     */
    static long messageTimestamp(Message message)
    {
        return message.direction == 0 && message.msg_version != 1 ?
                message.rcvd_timestamp : message.sent_timestamp;
    }

    static long messageTimestamp(ConferenceMessage message)
    {
        return message.sent_timestamp;
    }

    static long messageTimestamp(GroupMessage message)
    {
        return message.sent_timestamp;
    }

    /**
     * Returns without doing anything if the row layout has no date header views.
     */
    static void bindDate(View row, String date, String previous_date, long timestamp,
                         boolean show_date)
    {
        View date_layout = row.findViewById(R.id.message_text_date);
        TextView date_text = row.findViewById(R.id.message_text_date_string);
        if (date_layout == null || date_text == null)
        {
            return;
        }
        // The header appears only at a day boundary. When the previous row's date is also "Today"
        // it stays hidden, while a null previous date shows it.
        boolean visible = timestamp > 0 && date != null && !date.isEmpty() && !date.equals(previous_date);
        date_layout.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible)
        {
            date_text.setText(date);
        }
    }

    /**
     * Restyles a recycled row from scratch on every bind, so each view it touches is set
     * explicitly in both directions rather than only when a feature is present.
     */
    static void decorate(View row, int message_type, long timestamp, boolean outgoing, boolean read,
                         boolean relayed, boolean push_requested, boolean selected,
                         boolean sync_confirmed, boolean show_sync_count, int sync_count,
                         String peer_name)
    {
        Context context = row.getContext();
        // Only these three type codes get the receipt-state status icon and keep their existing
        // metadata gravity.
        boolean special =
                message_type == 1001 || message_type == 2001 ||
                message_type == 2002;
        // These two type codes render as a centered date pill and return early, skipping the
        // bubble, metadata and status steps.
        boolean date =
                message_type == 8001 || message_type == 8002;

        View container = row.findViewById(R.id.layout_message_container);
        if (container == null)
        {
            return;
        }
        // Selection is applied before the early return, so date rows can be highlighted too.
        select(container, selected);

        TextView text = row.findViewById(R.id.m_text);
        if (date)
        {
            View date_text_layout = row.findViewById(R.id.message_text_date);
            if (date_text_layout != null)
            {
                date_text_layout.setVisibility(View.GONE);
            }
            if (container instanceof LinearLayout)
            {
                ((LinearLayout) container).setGravity(Gravity.CENTER);
            }
            View bubble = row.findViewById(R.id.m_container);
            if (bubble != null)
            {
                bubble.setBackgroundResource(R.drawable.chat_date_bg);
                bubble.setPadding(dp(context, 12), dp(context, 6), dp(context, 12), dp(context, 6));
            }
            if (text != null)
            {
                text.setTextColor(metadataColor(context));
            }
            return;
        }

        TextView metadata = row.findViewById(R.id.date_time);
        ImageView status = row.findViewById(R.id.m_icon);
        // Avatars and corner decorations are hidden on every non-date row.
        View avatar = row.findViewById(R.id.img_avatar);
        View corner = row.findViewById(R.id.img_corner);
        if (avatar != null)
        {
            avatar.setVisibility(View.GONE);
        }
        if (corner != null)
        {
            corner.setVisibility(View.GONE);
        }

        View bubble;
        // Picks the bubble in a fixed order: the rounded file-transfer background for the row's
        // direction, then text_block_group, then m_container.
        if (row.findViewById(outgoing ? R.id.ft_outgoing_rounded_bg : R.id.ft_incoming_rounded_bg) != null)
        {
            bubble = row.findViewById(outgoing ? R.id.ft_outgoing_rounded_bg : R.id.ft_incoming_rounded_bg);
        }
        else if (row.findViewById(R.id.text_block_group) != null)
        {
            bubble = row.findViewById(R.id.text_block_group);
        }
        else
        {
            bubble = row.findViewById(R.id.m_container);
        }

        if (bubble != null)
        {
            bubble.setBackgroundResource(outgoing ? R.drawable.chat_bubble_outgoing : R.drawable.chat_bubble_incoming);
            bubble.setPadding(dp(context, 9), dp(context, 6),
                    dp(context, 9), dp(context, 5));
            bubble.setMinimumHeight(0);
            // A weight of 0 with wrap_content makes the bubble fit its content. The 48 dp margin
            // sits on the side away from the sender, so outgoing bubbles get it at the start.
            if (bubble.getLayoutParams() instanceof LinearLayout.LayoutParams)
            {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bubble.getLayoutParams();
                lp.weight = 0;
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                lp.setMargins(dp(context, outgoing ? 48 : 0), 0, dp(context, outgoing ? 0 : 48), 0);
                bubble.setLayoutParams(lp);
            }
        }

        if (container instanceof LinearLayout)
        {
            LinearLayout layout = (LinearLayout) container;
            layout.setGravity(outgoing ? Gravity.END : Gravity.START);
            layout.setOrientation(LinearLayout.HORIZONTAL);
        }
        // Aligns layout2 when the row has one, and otherwise layout1.
        View block = row.findViewById(row.findViewById(R.id.layout2) == null ? R.id.layout1 : R.id.layout2);
        if (block instanceof LinearLayout)
        {
            ((LinearLayout) block).setGravity(outgoing ? Gravity.END : Gravity.START);
        }
        if (text != null)
        {
            text.setTextColor(textColor(context));
            int links = linkColor(context);
            text.setLinkTextColor(links);
            if (text instanceof EmojiTextViewLinks)
            {
                ((EmojiTextViewLinks) text).recolorLinks(links,
                        ColorUtils.setAlphaComponent(links, 64));
            }
            // Sets the widest text to screen width minus 92 dp, with a floor of 160 dp. At 1080 px
            // and density 3 that is 1080 - 276 = 804 px, which is more than the 480 px floor.
            text.setMaxWidth(Math.max(dp(context, 160),
                    context.getResources().getDisplayMetrics().widthPixels - dp(context, 92)));
        }
        if (metadata != null)
        {
            metadata.setVisibility(View.VISIBLE);
            metadata.setText(time(context, timestamp));
            metadata.setTextColor(metadataColor(context));
            metadata.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            metadata.setMaxLines(1);
            // Metadata is forced to end gravity only for rows outside the three special types;
            // those keep whatever gravity the layout gave them.
            if (!special)
            {
                metadata.setGravity(Gravity.END);
            }
        }
        TextView peer_name_view = row.findViewById(R.id.peer_name_text);
        // The caller decides whether the name is visible; this step only styles a name that is
        // already shown.
        if (peer_name_view != null && peer_name_view.getVisibility() == View.VISIBLE)
        {
            peer_name_view.setTextColor(senderColor(context, peer_name));
            // Typeface.create returns DEFAULT when the family is unavailable, and in that case
            // bold is used so names still stand out.
            Typeface typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            if (typeface == Typeface.DEFAULT)
            {
                typeface = Typeface.DEFAULT_BOLD;
            }
            peer_name_view.setTypeface(typeface);
            peer_name_view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // The tinted chip behind the name is used only in light mode; dark mode removes the
            // background and keeps a small bottom padding.
            if (!night(context))
            {
                GradientDrawable chip = new GradientDrawable();
                chip.setShape(GradientDrawable.RECTANGLE);
                chip.setCornerRadius(dp(context, 9));
                chip.setColor(color(context, R.color.chat_peer_chip));
                peer_name_view.setBackground(chip);
                peer_name_view.setPadding(dp(context, 7), dp(context, 1), dp(context, 7), dp(context, 2));
            }
            else
            {
                peer_name_view.setBackground(null);
                peer_name_view.setPadding(0, 0, 0, dp(context, 2));
            }
        }
        if (status != null)
        {
            // Incoming rows show a status icon only for the special types and only when
            // show_sync_count is set. In that case the content description carries the count.
            if (!outgoing)
            {
                if (special)
                {
                    status.setVisibility(show_sync_count ? View.VISIBLE : View.GONE);
                    if (show_sync_count)
                    {
                        status.setContentDescription(
                                context.getString(R.string.chat_sync_confirmations, sync_count));
                    }
                }
                else
                {
                    status.setVisibility(View.GONE);
                    status.setContentDescription(null);
                }
            }
            else
            {
                int label_id = R.string.chat_sent;
                if (special)
                {
                    status.setVisibility(View.VISIBLE);
                    status.clearColorFilter();
                    // The states are checked in a fixed order: sync_confirmed, then read, then
                    // relayed or push_requested, then pending. When both relayed and
                    // push_requested are true, the relayed label wins.
                    if (sync_confirmed)
                    {
                        status.setImageResource(R.drawable.chat_ic_check);
                        status.setColorFilter(metadataColor(context));
                        label_id = R.string.chat_sent;
                    }
                    else if (read)
                    {
                        status.setImageResource(R.drawable.chat_ic_checks);
                        status.setColorFilter(color(row, R.color.chat_read));
                        label_id = R.string.chat_read;
                    }
                    else if (relayed || push_requested)
                    {
                        status.setImageResource(R.drawable.chat_ic_check);
                        status.setColorFilter(metadataColor(context));
                        label_id = relayed ? R.string.chat_relayed : R.string.chat_push_requested;
                    }
                    else
                    {
                        status.setImageResource(R.drawable.chat_ic_pending);
                        status.setColorFilter(metadataColor(context));
                        label_id = R.string.chat_pending;
                    }
                    status.setContentDescription(context.getString(label_id));
                }
                else
                {
                    // Outgoing rows of any other type always show a single sent check and ignore
                    // the read and relay flags.
                    status.setVisibility(View.VISIBLE);
                    status.setImageResource(R.drawable.chat_ic_check);
                    status.setColorFilter(metadataColor(context));
                    status.setContentDescription(context.getString(R.string.chat_sent));
                }
            }
        }

        View date_text_layout = row.findViewById(R.id.message_text_date);
        if (date_text_layout != null)
        {
            // Hides every icon inside the date header and centers it, so the header shows only the
            // styled date pill.
            for (int i = 0; i < ((ViewGroup) date_text_layout).getChildCount(); i++)
            {
                View child = ((ViewGroup) date_text_layout).getChildAt(i);
                if (child instanceof ImageView)
                {
                    child.setVisibility(View.GONE);
                }
            }
            if (date_text_layout instanceof LinearLayout)
            {
                ((LinearLayout) date_text_layout).setGravity(Gravity.CENTER);
            }
            TextView date_text = row.findViewById(R.id.message_text_date_string);
            if (date_text != null)
            {
                date_text.setBackgroundResource(R.drawable.chat_date_bg);
                date_text.setTextColor(metadataColor(context));
                date_text.setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5));
            }
        }
    }

    /**
     * The name is trimmed and lower-cased with the root locale, so "Alice " and "alice" get the
     * same color; null is treated as an empty name. floorMod keeps the index non-negative: a hash
     * of -3 with 8 colors gives index 5.
     */
    static int senderColor(Context context, String name)
    {
        String key = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        int[] colors = night(context) ? SENDER_DARK : SENDER_LIGHT;
        return colors[Math.floorMod(key.hashCode(), colors.length)];
    }

    /**
     * Gives empty bodies for the before and on callbacks, so the listeners in setup and
     * setupComposer only implement afterTextChanged.
     */
    abstract static class SimpleWatcher implements TextWatcher
    {
        @Override
        public void beforeTextChanged(CharSequence sequence, int start, int count, int after)
        {
        }

        @Override
        public void onTextChanged(CharSequence sequence, int start, int before, int count)
        {
        }
    }
}
