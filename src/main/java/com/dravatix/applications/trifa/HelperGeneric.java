/*
 * Two small UI helpers. One sets a chat row's avatar from the matching friend's picture file, or a
 * placeholder. The other shows a toast of the chosen length, with its placement changed only when
 * a gravity is given.
 */
package com.dravatix.applications.trifa;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.Toast;

import com.dravatix.applications.sorm.Friend;
import com.dravatix.applications.sorm.Message;

import java.io.File;

final class HelperGeneric
{
    private HelperGeneric()
    {
    }

    static void fill_friend_avatar_icon(Message message, Context context, ImageView avatar)
    {
        // Friends are matched on tox_public_key_string against the message's tox_friendpubkey. The
        // first friend with that key and an existing file supplies the picture; if the loop finds
        // none, the placeholder is set.
        for (Friend friend : MainActivity.friends)
        {
            // The friend may have no avatar yet, or its file may be gone: both show the placeholder.
            if (friend.tox_public_key_string.equals(message.tox_friendpubkey) &&
                friend.avatar_filename != null && new File(friend.avatar_filename).isFile())
            {
                avatar.setImageURI(Uri.fromFile(new File(friend.avatar_filename)));
                return;
            }
        }
        avatar.setImageResource(R.drawable.chat_ic_person);
    }

    static void display_toast_with_context(Context context, String text, boolean long_duration, int gravity)
    {
        // long_duration picks LENGTH_LONG over LENGTH_SHORT.
        Toast toast = Toast.makeText(context, text, long_duration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        // 0 keeps the system's placement.
        if (gravity != 0)
        {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
