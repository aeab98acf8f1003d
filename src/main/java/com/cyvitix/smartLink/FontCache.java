package com.cyvitix.smartLink;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;

/*
  Caches typefaces loaded from the assets.
  Fonts are supposed to be in the "fonts" folder of the assets
*/
public class FontCache {
    /**
     * Static, so it is shared by every caller for the life of the process, keyed by file name.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = fontCache.get(fontName);

        // Failed loads are not cached, so a missing font is retried and returns null on every
        // call.
        if (typeface == null) {
            try {
                // The name is relative to the fonts folder, so "bold.ttf" loads "fonts/bold.ttf".
                typeface =  Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
            }
            catch (Exception e) {
                return null;
            }
            fontCache.put(fontName, typeface);
        }
        return typeface;
    }
}
