// Stand-in for the library class of this name, which no package registry serves: a TextView whose
// links (android:autoLink) can be recoloured; written from ChatUI's use of it.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class EmojiTextViewLinks extends AppCompatTextView
{
    public EmojiTextViewLinks(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void recolorLinks(int link_color, int pressed_color)
    {
        setLinkTextColor(link_color);
        // A pressed link is drawn on the highlight colour.
        setHighlightColor(pressed_color);
    }
}
