/*
 * A horizontal-free row holding one 18-size TextView, inflated from layout XML, whose text callers
 * set.
 */
package com.cyvitix.smartLink;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A labelled row of a tag item: the tag's name.
 */
public class CompoundCtrlLblTv extends LinearLayout {

    private final TextView label;

    public CompoundCtrlLblTv(Context context, AttributeSet attrs) {
        super(context, attrs);
        label = new TextView(context);
        // The size is in scaled pixels, the unit TextView uses for a bare float.
        label.setTextSize(18);
        addView(label);
    }

    public void setLabel(String text) {
        label.setText(text);
    }
}
