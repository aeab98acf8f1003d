package com.cyvitix.smartLink;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.cyvitix.gateway_library.utility.cloud.MessagingService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    public interface DelayCallback {
        void afterDelay();
    }

    /** Runs the callback on the main thread after the given number of seconds. */
    public static void delay(int seconds, final DelayCallback delayCallback) {
        new Handler(Looper.getMainLooper()).postDelayed(delayCallback::afterDelay, seconds * 1000L);
    }

    /** True when a network is up and the cloud answers; blocking, so call it off the main thread. */
    public static boolean checkInternetConnection(Context context) {
        return MessagingService.checkInternetConnection(context);
    }


    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** Epoch seconds of a local "yyyy-MM-dd'T'HH:mm:ss" time (fields may be unpadded) in the given zone. */
    public static Long tsToSec8601(String localDateTime, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        try {
            return format.parse(localDateTime).getTime() / 1000;
        } catch (ParseException e) {
            return 0L;
        }
    }

    /** Local date and time of epoch seconds. */
    public static String getDateTimeFromUnixTimestamp(long seconds) {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(new Date(seconds * 1000));
    }

    /** Local date and time of a cloud UTC time "yyyy-MM-dd'T'HH:mm:ss"; "" when there is none. */
    public static String getTimeStampToLocal(String utcTimestamp) {
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.US).format(utc.parse(utcTimestamp));
        } catch (ParseException e) {
            return "";
        }
    }
}
