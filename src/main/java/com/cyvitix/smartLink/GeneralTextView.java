package com.cyvitix.smartLink;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The app's text view for plain status texts.
 */
public class GeneralTextView extends AppCompatTextView {

    public GeneralTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
