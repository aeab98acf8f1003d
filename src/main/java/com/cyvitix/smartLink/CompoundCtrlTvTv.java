/*
 * A horizontal row with an icon followed by a value text, vertically centred, whose image, text
 * and colour callers set.
 */
package com.cyvitix.smartLink;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * A reading of a tag item: an icon and its value.
 */
public class CompoundCtrlTvTv extends LinearLayout {

    private final ImageView icon;
    private final TextView value;

    public CompoundCtrlTvTv(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        value = new TextView(context);
        // An 8-pixel left padding keeps the text off the icon; setPadding takes raw pixels.
        value.setPadding(8, 0, 0, 0);
        addView(icon);
        addView(value);
    }

    /**
     * Takes a drawable resource id, not a Drawable.
     */
    public void setIcon(int drawableRes) {
        icon.setImageResource(drawableRes);
    }

    public void setValue(String text) {
        value.setText(text);
    }

    /**
     * Takes a colour resource id and resolves it against this view's context; passing an ARGB int
     * here would be read as an id.
     */
    public void setValueColor(int colorRes) {
        value.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }
}
