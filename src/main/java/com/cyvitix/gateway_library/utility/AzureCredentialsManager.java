package com.cyvitix.gateway_library.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.cyvitix.gateway_library.constants.ApplicationSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Writes the gateway credentials file (azure_creds.txt) from the credentials the app holds, so that
 * the next load (ApplicationSettings.getSasKeyFromFile) reads back what the app holds. Until a login
 * has stored the hub credentials there is nothing to write; no value is made up.
 */
public class AzureCredentialsManager {

    public static void manageAzureFile(Context context) {
        SharedPreferences settings = context.getSharedPreferences(ApplicationSettings.APP_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject creds = new JSONObject();
        try {
            creds.put(ApplicationSettings.STRING_GATEWAY_ID, settings.getString(ApplicationSettings.STRING_GATEWAY_ID, ""));
            creds.put(ApplicationSettings.STRING_IOTHUB_HOST, stored(context, settings, ApplicationSettings.STRING_IOTHUB_HOST));
            creds.put(ApplicationSettings.STRING_IOTHUB_SAS_KEY, stored(context, settings, ApplicationSettings.STRING_IOTHUB_SAS_KEY));
            // the gateway server comes from the customer's config, after the login
            creds.put(ApplicationSettings.STRING_IP_ADDRESS, stored(context, settings, ApplicationSettings.STRING_IP_ADDRESS));
        } catch (JSONException e) {
            return;
        }
        if (creds.optString(ApplicationSettings.STRING_GATEWAY_ID).isEmpty() || creds.optString(ApplicationSettings.STRING_IOTHUB_HOST).isEmpty()
                || creds.optString(ApplicationSettings.STRING_IOTHUB_SAS_KEY).isEmpty()) {
            return;
        }
        Crypto.writeToFile(new File(Environment.getExternalStorageDirectory(), "azure_creds.txt"), creds.toString());
    }

    // The settings keep these values encrypted.
    private static String stored(Context context, SharedPreferences settings, String key) {
        return Crypto.decrypt(context, settings.getString(key, ""));
    }
}
