/*
 * Callback for item clicks, with view, position and a long-press flag.
 */
package com.cyvitix.smartLink.Interface;

import android.view.View;

public interface ItemClickListener {
    void onClick(View view, int position, boolean isLongClick);
}
