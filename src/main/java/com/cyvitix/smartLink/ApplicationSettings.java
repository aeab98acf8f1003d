/*
 * Holds the app's tunable constants, its static runtime state and the key names under which
 * settings are kept in the private "ApplicationPreference" store, plus instance wrappers that read
 * and write that store. Building an instance binds the shared static appSettings handle and then
 * seeds defaults for keys not yet stored, so it must happen before any instance getter or setter
 * runs. Hub credentials, the server address, the SBM data list, the bike list, the user name and
 * the user key go to the default shared preferences instead. Hub credentials are also copied into
 * the gateway library's own settings. The two URL helpers build endpoints from the static
 * SERVER_ADDRESS.
 */
package com.cyvitix.smartLink;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.cyvitix.gateway_library.utility.AzureCredentialsManager;
import com.cyvitix.gateway_library.utility.Crypto;

import java.util.HashMap;

public class ApplicationSettings {

    /////////////=============APP VERSION Application SETTINGS===========///////
    public static final String APP_VERSION = "SmartLink 4.22";
    public static String FIRMWARE_VERSION = "";
    /********** SERVICES*********/
    public static long STOP_SERVICES_PERIOD = 20 * 60; // Time to stop Services = 20 mins.In seconds
    public static long RESTART_SERVICES_PERIOD = 2 * 60;// Time to Restart Services = 2 mins.In seconds


    /*************APP PREFERENCES*****************/
    public static final String APP_PREFERENCES = "ApplicationPreference";
    /**
     * Static handle that every instance method uses; it is null until the first constructor call
     * and is reassigned by each constructor call and by ClearApplicationSettings.
     */
    public static SharedPreferences appSettings;
    public static final String MASTER_SERVER_ADDRESS = "central.server.example";
    // Time Counters
    public static long SESSION_TIME_SECONDS = 3600 * 120; // Time for which user is not required to login
    public static int POST_DATA_PERIOD = 60;         // Time Period in seconds to Post Tag ID
    public static int DEFAULT_TENANT_ID = 1;
    public static long FETCH_RECORDKEY_PERIOD = 30;            // Time Interval to get Record Key in seconds
    public static HashMap<String, String> CLIENT_MAP = new HashMap<>();
    public static boolean FLAG_FOR_RESTART_STOP_SERVICE = true; // TOGGLE TO SWITCH OFF TO MANAGE SERVICES
    /***********************APP SETTINGS ***************************/
    public static boolean PAIR_KEYFOB_AFTER_SBM_CONNECT = false;
    public static boolean BARCODE_SCAN = false;
    public static boolean FLAG_SHOW_LOCK_UNLOCK_MODE = false;
    public static boolean ALERT_ENABLED = false;  // Alert Toggle!
    public static boolean LOCATION_ENABLED = true;
    public static boolean UI_ENABLED_FLAG = true;
    public static boolean FLAG_NO_CALLBACK = false; // To be set true/false manually when no messages are required. by default false.
    public static boolean LOGOUT_ENABLED = true;
    public static boolean WRITE_AFTER_AUTHORIZE = false;
    public static boolean BARCODE_ENABLED = true;
    public static boolean GRAPH_ACTIVITY_ENABLED = true;
    public static boolean END_TRIP_ENABLED = true;
    public static boolean ENDTRIP_BUTTON_ENABLED = true;
    public static boolean BARCODE_MATCH_ENABLED = true;
    public static boolean IGNORE_UNCONNECTABLE_ENABLED = true;
    public static boolean CLICK_PICTURE_MODE = true;
    public static boolean SHIPMENT_VIEW_ENABLED = false;
    public static boolean ENDTAG_BUTTON_ENABLED = false;
    public static boolean ENDTAG_BARCODESCAN_ENABLED = true;
    public static boolean REFRESH_TOKEN_FLAG = false;

    /**
     * These two flags live only in memory; nothing in this class stores them, so they start false
     * in each new process.
     */
    public static boolean SESSION_FLAG = false;
    public static boolean LOGIN_FLAG = false;  // Are you Logged In?
    /**
     * Fields named STRING_, BOOL_, LONG_ or INT_ hold preference key names, not values; the
     * matching DEFAULT_ fields are the seeds written under them.
     */
    public static String LONG_LAST_LOGIN = "last_login";
    public static long DEFAULT_LAST_LOGIN = 0;
    public static String LONG_LAST_SCAN = "last_scan";
    public static long DEFAULT_LAST_SCAN = 0;
    public static String LAST_KNOWN_LOC_TIMESTAMP = "";
    public static String LAST_KNOWN_PROVIDER = "";
    public static String LAST_KNOWN_LATITUDE = "";
    public static String LAST_KNOWN_LONGITUDE = "";
    public static String LAST_KNOWN_ACCURACY = "";
    public static String CONNECT_TO_THIS_SBM;
    public static String STRING_LOGIN_USERNAME = "user_name";
    public static String STRING_CUSTOMER_NAME = "customer_name";
    public static String STRING_LOGIN_PASSWORD = "password";
    public static String STRING_PIN = "string_pin";
    public static String STRING_COMPANY_NAME = "string_company_name";
    public static String SBM_ID = "sbmid";
    public static String SBM_BARCODE = "sbmBarcode";
    public static String ACCESS_TOKEN = "accesstoken";
    public static String REFRESH_TOKEN = "refreshtoken";
    public static String TENANT_ID = "tenant_id";
    public static String STRING_UUID = "string_uuid";
    public static String STRING_UKEY = "string_ukey";
    public static String STRING_GEOFENCE_RADIUS = "string_geofence_radius";
    public static String STRING_MOBILE_NUMBER = "string_mobile_number";
    public static String STRING_UPLOAD_URI = "upload_uri";
    public static String STRING_GEOFENCE_LATITUDE = "string_geofence_latitude";
    public static String STRING_GEOFENCE_LONGITUDE = "string_geofence_longitude";
    public static String STRING_GEOFENCE_VALIDITY_TIME = "string_geofence_epoch";
    public static String STRING_BIKE_ON_STATUS = "string_bike_on";
    public static String INT_POST_TAG_DATA = "int_post_data_period";

    public static String GATEWAY_ID = null;
    public static String IOTHUB_SAS_KEY = null;
    public static String IOTHUB_HOST = null;
    /**
     * Stays null until assigned elsewhere; while it is null both URL helpers return null.
     */
    public static String SERVER_ADDRESS = null;
    public static String LOGIN_USER_ID = "";

    public static String BOOL_ALERT = "bool_alert";
    public static String BOOL_AUTH_EXPIRED = "bool_auth_expired";
    public static String BOOL_LOGOUT = "bool_logout";
    public static String LONG_LOGOUT = "long_logout";
    public static String BOOL_ENDTRIP_VIEW = "bool_endtrip_view";
    public static String BOOL_ENDTAG_VIEW = "bool_endtag_view";
    public static String BOOL_ENDTAG_BARCODESCAN = "bool_endtag_barcodescan";
    public static String BOOL_PIN_CREATED = "bool_pin_created";
    public static String BOOL_LOCATION = "bool_location";
    public static String BOOL_UI = "bool_ui";
    public static String BOOL_BARCODE = "bool_barcode";
    public static String BOOL_BARCODE_MATCH_ENABLED = "bool_barcode_match";
    public static String BOOL_CLICK = "bool_click";
    public static String BOOL_SHIPMENT_VIEW = "bool_shipment_view";
    public static String BOOL_IOT_DEVICE_DELETED = "bool_device_deleted";
    public static String BOOL_IGNORE_UNCONNECTABLE = "bool_ignore_uncon";
    public static String INT_WHITELIST_LENGTH = "int_get_whitelist_length";
    public static String LAST_KNOWN_EXCEPTION = "last_known_exception";
    public static String BOOL_END_TRIP = "bool_end_trip";
    public static String BOOL_GRAPH_VIEW = "bool_graph_view";
    public static String STRING_RSSI_SMARTBIKE = "string_rssi_bike";
    /**
     * Seed for the STRING_RSSI_SMARTBIKE key; because it is a long it goes through the Long
     * setter, so that key must be read with getAppSetting, not getAppSettingString.
     */
    public static long DEFAULT_BIKE_RSSI_VALUE = -90;

    /***************LOCATION AND WHITE LIST*****************/
    public static String LAST_KNOWN_LOCATION = "";
    /**
     * Key that setWhitelistPref writes into the private store, unlike the other list setters,
     * which write to the default preferences.
     */
    public static String TAG_WHITELIST = "whitelist";

    // Constructor
    public ApplicationSettings(Context context) {
        // The handle must be bound before populateAppSettings, which reads and writes through it.
        appSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        populateAppSettings();
    }

    /**
     * Rebinds the handle and wipes every key in the private store only; the default preferences
     * are left as they are. apply writes in the background, and defaults are not reseeded until
     * the next constructor call.
     */
    public void ClearApplicationSettings(Context context) {
        appSettings = context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = appSettings.edit();
        editor.clear();
        editor.apply();
    }

    //  Getters
    public Long getAppSetting(String key) {
        // Each getter returns its fallback (0, "" or false) when the key is missing; reading a key
        // stored under another type throws ClassCastException.
        return appSettings.getLong(key, 0);
    }

    public int getAppSettingInt(String key) {
        return appSettings.getInt(key, 0);
    }

    public String getAppSettingString(String key) {
        return appSettings.getString(key, "");
    }

    public boolean getAppSettingBoolean(String key) {
        return appSettings.getBoolean(key, false);
    }


    //  Setters
    public void setAppSetting(String key, Long value) {
        // The setters use commit, which writes synchronously on the calling thread, while the
        // static helpers below use apply.
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public void setAppSetting(String key, int value) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setAppSetting(String key, String value) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void setAppSetting(String key, boolean value) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    /**
     * After removal the getters return their fallbacks; a key that populateAppSettings seeds is
     * written again on the next constructor call.
     */
    public void deleteAppSetting(String key) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.remove(key);
        editor.commit();
    }

    public Boolean containsKey(String key) {
        return appSettings.contains(key);
    }

    /**
     * Static, so it needs neither an instance nor appSettings; the three values are stored as
     * given in the default preferences under "sasKey", "gatewayId" and "iotHost", each through its
     * own apply.
     */
    public static void setIothubSasKeyPref(Context context, String sasKey, String gateWayId, String iotHost) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sasKey", sasKey).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gatewayId", gateWayId).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("iotHost", iotHost).apply();
        // The gateway's CloudInterface reads the hub credentials from its own settings, encrypted.
        com.cyvitix.gateway_library.constants.ApplicationSettings gateway = new com.cyvitix.gateway_library.constants.ApplicationSettings(context);
        // The gateway id is written as given, while host and key pass through Crypto.encrypt
        // first.
        gateway.setAppSetting(gateway.STRING_GATEWAY_ID, gateWayId);
        gateway.setAppSetting(gateway.STRING_IOTHUB_HOST, Crypto.encrypt(context, iotHost));
        gateway.setAppSetting(gateway.STRING_IOTHUB_SAS_KEY, Crypto.encrypt(context, sasKey));
        // the credentials file, loaded over these at each start of the gateway settings, follows them
        AzureCredentialsManager.manageAzureFile(context);
    }

    /**
     * Writes through the instance store, so read it back with getAppSettingString(TAG_WHITELIST),
     * not getSharedPref.
     */
    public void setWhitelistPref(Context context, String whiteList) {
        setAppSetting(TAG_WHITELIST, whiteList);
    }

    /**
     * Read back with getSharedPref(context, "sbdatalist").
     */
    public void setSbmDatalistPref(Context context, String sbmDatalist) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("sbdatalist", sbmDatalist).apply();
    }

    public void setBikelistPref(Context context, String bikeList) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("bikelist", bikeList).apply();
    }

    /**
     * Stores only the preference; the static SERVER_ADDRESS that the URL helpers read is not
     * changed here.
     */
    public static void setServerAddressPref(Context context, String addressPref) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("serverAddress", addressPref).apply();
    }

    /**
     * Reads the default preferences only and returns "" when the key is missing.
     */
    public static String getSharedPref(Context context, String prefValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(prefValue, "");
    }

    /**
     * Key "userName" here is separate from STRING_LOGIN_USERNAME ("user_name") in the private
     * store, so the two values can differ.
     */
    public void setUserNamePref(Context context, String userNamePref) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("userName", userNamePref).apply();
    }

    public void setUserKeyPref(Context context, String userKeyPref) {
        // Uses the STRING_LOGIN_PASSWORD key name but in the default preferences, not in the
        // private store.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(STRING_LOGIN_PASSWORD, userKeyPref).apply();
    }


    /**************WRITE DEFAULTS FOR SETTINGS NOT STORED YET*************/
    private void populateAppSettings() {
        if (!appSettings.contains(STRING_LOGIN_USERNAME)) { // username is the key
            setAppSetting(STRING_LOGIN_USERNAME, ""); // default value username=""
        }
        if (!appSettings.contains(LONG_LAST_LOGIN)) {
            // A primitive long argument cannot widen to int, so it boxes into the Long overload
            // and is stored as a long.
            setAppSetting(LONG_LAST_LOGIN, DEFAULT_LAST_LOGIN);
        }
        if (!appSettings.contains(LONG_LAST_SCAN)) {
            setAppSetting(LONG_LAST_SCAN, DEFAULT_LAST_SCAN);
        }
        if (!appSettings.contains(BOOL_BARCODE_MATCH_ENABLED)) {
            setAppSetting(BOOL_BARCODE_MATCH_ENABLED, BARCODE_MATCH_ENABLED);
        }
        if (!appSettings.contains(INT_POST_TAG_DATA)) {
            // An int value picks the int overload, so read this key with getAppSettingInt; the
            // same holds for TENANT_ID.
            setAppSetting(INT_POST_TAG_DATA, POST_DATA_PERIOD);
        }
        if (!appSettings.contains(BOOL_END_TRIP)) {
            setAppSetting(BOOL_END_TRIP, END_TRIP_ENABLED);
        }
        if (!appSettings.contains(BOOL_SHIPMENT_VIEW)) {
            setAppSetting(BOOL_SHIPMENT_VIEW, SHIPMENT_VIEW_ENABLED);
        }
        if (!appSettings.contains(BOOL_UI)) {
            setAppSetting(BOOL_UI, UI_ENABLED_FLAG);
        }
        if (!appSettings.contains(BOOL_BARCODE)) {
            setAppSetting(BOOL_BARCODE, BARCODE_ENABLED);
        }
        if (!appSettings.contains(BOOL_IGNORE_UNCONNECTABLE)) {
            setAppSetting(BOOL_IGNORE_UNCONNECTABLE, IGNORE_UNCONNECTABLE_ENABLED);
        }
        if (!appSettings.contains(BOOL_CLICK)) {
            setAppSetting(BOOL_CLICK, CLICK_PICTURE_MODE);
        }
        if (!appSettings.contains(BOOL_LOCATION)) {
            setAppSetting(BOOL_LOCATION, LOCATION_ENABLED);
        }
        if (!appSettings.contains(LONG_LOGOUT)) {
            // Seeds 432000, the value of SESSION_TIME_SECONDS, as a long.
            setAppSetting(LONG_LOGOUT, SESSION_TIME_SECONDS);
        }
        if (!appSettings.contains(BOOL_LOGOUT)) {
            setAppSetting(BOOL_LOGOUT, LOGOUT_ENABLED);
        }
        if (!appSettings.contains(BOOL_ALERT)) {
            setAppSetting(BOOL_ALERT, ALERT_ENABLED);
        }
        if (!appSettings.contains(BOOL_GRAPH_VIEW)) {
            setAppSetting(BOOL_GRAPH_VIEW, GRAPH_ACTIVITY_ENABLED);
        }
        if (!appSettings.contains(BOOL_ENDTRIP_VIEW)) {
            setAppSetting(BOOL_ENDTRIP_VIEW, ENDTRIP_BUTTON_ENABLED);
        }
        if (!appSettings.contains(BOOL_ENDTAG_VIEW)) {
            setAppSetting(BOOL_ENDTAG_VIEW, ENDTAG_BUTTON_ENABLED);
        }
        if (!appSettings.contains(BOOL_ENDTAG_BARCODESCAN)) {
            setAppSetting(BOOL_ENDTAG_BARCODESCAN, ENDTAG_BARCODESCAN_ENABLED);
        }
        if (!appSettings.contains(TENANT_ID)) {
            setAppSetting(TENANT_ID, DEFAULT_TENANT_ID);
        }
        if (!appSettings.contains(STRING_RSSI_SMARTBIKE)) {
            setAppSetting(STRING_RSSI_SMARTBIKE, DEFAULT_BIKE_RSSI_VALUE);
        }
    }

    public static String getLoginUrl() {
        String url = null;
        if (SERVER_ADDRESS != null) {
            url = "https://" + SERVER_ADDRESS + ":8080/restservice/v1/d2c/taglinkLogin";
        }
        return url;
    }

    public static String getExceptionUrl() {
        String url = null;
        if (SERVER_ADDRESS != null) {
            url = "http://" + SERVER_ADDRESS + "/restservice/v1/d2c/exception";
        }
        return url;
    }
}
