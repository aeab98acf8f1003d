package com.cyvitix.gateway_library.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.cyvitix.gateway_library.constants.ApplicationSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Makes the gateway credentials file (azure_creds.txt) anew when it is missing or unreadable,
 * from the credentials the app holds, or the defaults where it holds none (but for the gateway
 * server's address, which only the customer's config gives). The next load
 * (ApplicationSettings.getSasKeyFromFile) reads it and encrypts it in place.
 */
public class AzureCredentialsManager {

    public static void manageAzureFile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ApplicationSettings.APP_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject creds = new JSONObject();
        try {
            creds.put(ApplicationSettings.STRING_GATEWAY_ID, settings.getString(ApplicationSettings.STRING_GATEWAY_ID, ApplicationSettings.GATEWAY_ID));
            creds.put(ApplicationSettings.STRING_IOTHUB_HOST, stored(context, settings, ApplicationSettings.STRING_IOTHUB_HOST, ApplicationSettings.IOTHUB_HOST));
            creds.put(ApplicationSettings.STRING_IOTHUB_SAS_KEY, stored(context, settings, ApplicationSettings.STRING_IOTHUB_SAS_KEY, ApplicationSettings.IOTHUB_SAS_KEY));
            // the gateway server comes from the customer's config; no address is made up for it
            creds.put(ApplicationSettings.STRING_IP_ADDRESS, stored(context, settings, ApplicationSettings.STRING_IP_ADDRESS, ""));
        } catch (JSONException e) {
            return;
        }
        Crypto.writeToFile(new File(Environment.getExternalStorageDirectory(), "azure_creds.txt"), creds.toString());
    }

    // The settings keep these values encrypted.
    private static String stored(Context context, SharedPreferences settings, String key, String fallback) {
        String value = Crypto.decrypt(context, settings.getString(key, ""));
        return value.isEmpty() ? fallback : value;
    }
}
