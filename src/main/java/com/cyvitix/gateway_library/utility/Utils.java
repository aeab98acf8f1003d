/*
 * Small helpers: an in-process broadcast of one string extra, where the three-argument form puts
 * the value under the key "message", and the current UTC time as text.
 */
package com.cyvitix.gateway_library.utility;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public static void sendLocalBroadcast(Context context, String action, String key, String value) {
        Intent intent = new Intent(action);
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendLocalBroadcast(Context context, String action, String message) {
        sendLocalBroadcast(context, action, "message", message);
    }

    /** The current UTC time as "yyyy-MM-dd HH:mm:ss". */
    public static String getUtcDatetimeAsString() {
        // A new formatter per call, since SimpleDateFormat keeps state and must not be shared
        // between threads; Locale.US keeps ASCII digits, giving 19 characters for a four-digit
        // year.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
