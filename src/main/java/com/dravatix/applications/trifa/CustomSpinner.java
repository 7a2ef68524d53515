package com.dravatix.applications.trifa;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class CustomSpinner extends Spinner
{
    public CustomSpinner(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position)
    {
        super.setSelection(position);
        // A Spinner tells its listener only on its next layout, which a hidden one never gets, and
        // not at all when the selection is unchanged; the menu's choice must reach it either way.
        if (getOnItemSelectedListener() != null)
        {
            getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getItemIdAtPosition(position));
        }
    }
}
