/*
 * Keeps the gateway's settings in two private SharedPreferences files, one for general settings
 * and one for alarm flags, along with the key names and default values used with them. Building an
 * instance opens both files into static fields that every instance shares, keeps the context, and
 * then writes a default for each key that is not yet stored. If write-external-storage permission
 * is granted, that step ends by loading credentials from a file in external storage: a plain JSON
 * file is first encrypted in place, then its values are stored, three of them encrypted. Typed
 * getters and overloaded setters read and write single keys, and the type a value is stored with
 * depends on which setter overload Java picks.
 */
package com.cyvitix.gateway_library.constants;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.cyvitix.gateway_library.utility.AzureCredentialsManager;
import com.cyvitix.gateway_library.utility.Crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The preference handles are static, so each new instance replaces the handles that older
 * instances and the static containsKey use.
 */
public class ApplicationSettings {

    // Internal settings - not configured by Azure IOTHub
    public static final String APP_PREFERENCES = "ApplicationPreference";
    public static final String ALARM_PREFERENCES = "AlarmPreference";

    /**
     * Assigned by the constructor, and alarmSettings also by getAlarmSetting; calling static
     * containsKey before any instance exists dereferences null.
     */
    public static SharedPreferences appSettings;
    public static SharedPreferences alarmSettings;

    /**
     * Needed by populateAppSettings for the permission check and for the credential and crypto
     * calls, so it must be set before that method runs.
     */
    public Context context;

    public ApplicationSettings(Context _context){
        appSettings = _context.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        alarmSettings = _context.getSharedPreferences(ALARM_PREFERENCES, Context.MODE_PRIVATE);
        context = _context;
        // Runs last because it relies on both preference handles and on context being assigned
        // above.
        populateAppSettings();
    }

    // Application Settings
    public static String INT_WHITELIST_ENABLE = "int_get_whitelist_status";
    /**
     * These are key names, not values, and the prefixes do not fix the stored type:
     * populateAppSettings passes long constants for most of these keys, so they are stored as
     * longs and must be read with getAppSetting.
     */
    public static String INT_LOG_LEVEL = "int_get_log_level";
    public static String INT_APP_RESTART_PERIOD = "int_get_restart_period"; //app restart period
    public static String INT_APP_REBOOT_PERIOD = "int_get_reboot_period"; //S1 reboot period
    public static String INT_ACC_SCAN_PERIOD = "int_get_acc_period"; //accelerometer acquisition period
    public static String INT_LOC_SCAN_PERIOD = "int_get_loc_period"; //location scan period
    public static String INT_RESTART_BLUETOOTH_PERIOD = "int_get_restart_bluetooth"; //bluetooth restart period
    public static String INT_STOP_BLUETOOTH_PERIOD = "int_get_stop_bluetooth"; //bluetooth stop period
    public static String INT_LOC_OFF_PERIOD = "int_loc_off_period"; //location off period
    public static String INT_S1_SCAN_PERIOD = "int_get_san_period"; //S1 scan period
    public static String INT_POST_TAG_DATA = "int_post_tag_data"; //post tag data period
    public static String INT_ALARM_COUNT = "int_alarm_count"; //alarm count
    public static String INT_ALARM_OFFSET = "int_alarm_offset"; //alarm offset
    public static String INT_FETCH_RECORD_KEY = "int_fetch_record_key"; //record key fetch interval
    public static String INT_FETCH_MDRECORD_KEY = "int_fetch_mdrecord_key"; //md record key fetch interval
    public static String INT_BTSCAN_ON = "int_btscan_on";
    public static String INT_BTSCAN_OFF = "int_btscan_off";

    public static String INT_GET_TAGS = "int_get_tags";
    public static String LONG_LOCATION_UPDATE_INTERVAL = "long_location_update_interval";

    public static String STRING_TAG_WHITELIST_AM = "string_tag_whitelist_am";
    public static String STRING_TAG_WHITELIST_DOOR_ACT = "string_tag_whitelist_door_act";

    public static String BOOL_BLUETOOTH_ENABLED = "bool_bluetooth_enabled";
    public static String STRING_DFU_HEX_NAME = "string_dfu_hex_name";
    public static String STRING_DFU_XT_HEX_NAME = "string_dfu_hex_xt_name";
    public static String STRING_DFU_SH_HEX_NAME = "string_dfu_hex_sh_name";
    public static String STRING_DFU_MX_HEX_NAME = "string_dfu_hex_mx_name";

    public static String STRING_DFU_HEX = "string_dfu_hex";
    public static String STRING_DFU_WHITELIST = "string_dfu_whitelist";

    /**
     * Empty by default; getTaghubLoginUrl builds its URL from whatever this public field holds
     * when it is called.
     */
    public static String SERVER_ADDRESS = "";
    public static String IP_ADDRESS = "203.0.113.10:8080";

    public static String BOOL_DFU_ENABLED = "bool_dfu_enable";
    public static String BOOL_NETWORK_ENABLED = "bool_network_enable";
    public static String BOOL_LOCATION_ENABLED = "bool_location_enable";
    public static String BOOL_MQTT_ENABLED = "bool_mqtt_enable";
    public static String INT_GO_ENABLED = "int_go_enable";
    public static String INT_LOC_OFF_ENABLED = "int_loc_off_enable";
    public static String BOOL_PARSED_MX_ENABLED = "bool_parsed_mx";
    public static String BOOL_RAW_MX_ENABLED = "bool_raw_mx";
    public static String BOOL_WHITELIST_AM_ENABLED = "bool_whitelist_enable";
    /**
     * The key text starts with string_, but populateAppSettings stores a long under it.
     */
    public static String INT_MONITORING_ON = "string_monitoring_on";
    public static String INT_MONITORING_INTERVAL = "string_monitoring_interval";
    public static String BOOL_ENABLE_PERIOD_SHUTDOWN = "string_enable_periodic_shutdown";
    public static String BOOL_CRYPTO = "bool_crypto";

    public static String STRING_LOGIN_USERNAME = "user_name";
    public static String STRING_LOGIN_PASSWORD = "password";
    public static String STRING_CUSTOMER_NAME = "customer_name";
    public static String STRING_MOBILE_NUMBER = "string_mobile_number";
    public static String STRING_NEXT_ALARM = "string_next_alarm";

    public static String STRING_DATABASE_NAME = "string_database_name";
    public static String STRING_ANALYTICS_DATABASE_NAME = "string_analytics_database_name";

    /**
     * These key names are also the JSON field names that getSasKeyFromFile reads from the
     * credentials file.
     */
    public static String STRING_GATEWAY_ID = "string_gateway_id";
    public static String STRING_IOTHUB_HOST = "string_iothub_host";
    public static String STRING_IOTHUB_SAS_KEY = "string_iothub_sas_key";
    public static String STRING_IP_ADDRESS = "string_ip_address";

    public static String STRING_SERVER_ADDRESS = "serverAddress";

    public static String TAG_WHITELIST = "whitelist";

    // Default Settings
    public static final long WHITELIST_FLAG = 1; //whitelist flag
    /**
     * These defaults are written only when their key is absent, so changing a value here has no
     * effect on a device that already stores that key.
     */
    public static final long LOC_SCAN_PERIOD = 170; //location scan period
    public static final long ACC_SCAN_BLACKLIST_PERIOD = 10; //accelerometer acquisition period
    public static final long LOCATION_UPDATE_INTERVAL = 30; //location update interval
    public static final long APP_RESTART_PERIOD = 2; //app restart period
    public static final long APP_REBOOT_PERIOD = 3; //device reboot period
    public static final long BLUETOOTH_RESTART_PERIOD = 30; //bluetooth restart period
    public static final long BLUETOOTH_STOP_PERIOD = 10; //bluetooth stop period
    public static final long S1_SCAN_BLACKLIST_PERIOD = 30; //bluetooth scan blacklist period
    public static final long GATEWAY_LOG_LEVEL = 1; //logging level for the gateway
    public static final long POST_TAG_DATA_INTERVAL = 60; //post tag data period
    public static final boolean BLUETOOTH_ENABLED_DEFAULT = true; //bluetooth enabled default
    public static final boolean LOCATION_ENABLED_DEFAULT = true; //location enabled default
    public static final boolean NETWORK_ENABLED_DEFAULT = true; //network enabled default
    public static final boolean MQTT_ENABLED_DEFAULT = true; //mqtt enabled default
    public static final boolean ENABLE_PERIOD_SHUTDOWN_DEFAULT = true; //periodic shutdown enabled default
    public static final boolean WHITELIST_AM_ENABLED_DEFAULT = true; //active monitoring whitelist enabled default
    public static final long MONITORING_ON_INTERVAL_DEFAULT = 600; //bluetooth monitoring on
    public static final long MONITORING_INTERVAL_DEFAULT = 1500; //bluetooth monitoring interval
    public static final String DFU_HEX_FILE_NAME = "sbmzip.zip"; //DFU Hex filename
    public static final boolean DFU_ENABLED = false; //DFU enabled default
    public static final boolean CRYPTO_ENABLED = false; //crypto enabled default
    public static final String GATEWAY_ID = "gateway-01"; //gateway id
    public static final String MASTER_SERVER_ADDRESS = "master-server.example"; //master server address
    public static final String IOTHUB_HOST = "iot-hub.example"; //iot hub host
    public static final String IOTHUB_SAS_KEY = "<IOTHUB_SAS_KEY>"; //sas key

    public static final String TAG_WHITELIST_AM = ""; //whitelist tags for the active monitoring set
    public static final String TAG_WHITELIST_DOOR_ACT = ""; //whitelist tags for the door activity set
    public static final String APP_VERSION = "Gateway Service 0.7.19"; //app version

    //AM Alarm Settings
    public static final int ALARM_COUNT = 4;
    public static final int ALARM_OFFSET = 0;

    //DB Update settings
    public static final long FETCH_RECORD_KEY_INTERVAL = 3600;
    /**
     * Written as a long through the Long setter overload, as are the two scan intervals below.
     */
    public static final long FETCH_MDRECORD_KEY_INTERVAL = 1800;

    public static final long BTSCAN_ON_INTERVAL = 1500; //bluetooth scan on interval
    public static final long BTSCAN_OFF_INTERVAL = 45; //bluetooth scan off interval

    public static final int RESTART_DELAY_PERIOD = 20; //software restart delay
    public static final int RESTART_SCAN_PERIOD = 60; //software restart period
    public static final int BACKUP_MESSAGE_PERIOD = 2; //backup message period
    public static final int BACKUP_UPLOAD_PERIOD = 4; //backup upload period

    /**
     * Checks only the general settings file, never the alarm file.
     */
    public static Boolean containsKey(String key){
        return appSettings.contains(key);
    }

    /**
     * Returns 0 when the key is absent; if the key holds an int, string or boolean,
     * SharedPreferences throws ClassCastException instead.
     */
    public Long getAppSetting(String key) {
        return appSettings.getLong(key, 0); // 0 is the default value.
    }

    public int getAppSettingInt(String key) {
        return appSettings.getInt(key, 0); // 0 is the default value.
    }

    public String getAppSettingString(String key) {
        return appSettings.getString(key, ""); // Blank is the default value.
    }

    public boolean getAppSettingBoolean(String key) {
        return appSettings.getBoolean(key, false); // false is the default value.
    }

    /**
     * putLong takes a primitive, so passing a null Long throws NullPointerException on unboxing.
     * apply updates the in-memory map at once and writes to disk in the background, so a contains
     * or get that follows sees the new value straight away.
     */
    public void setAppSetting(String key, Long value) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static String getTaghubLoginUrl(){
        if (SERVER_ADDRESS != null){
            return "https://" + SERVER_ADDRESS + "/restservice/v1/d2c/thlogin";
        }else{
            return null;
        }
    }

    /**
     * Turns every entry of the general settings file, of any type, into one JSONObject and logs it
     * at debug level; alarm settings are not included.
     */
    public JSONObject getAllSharedPrefs() {
        Map<String,?> keys = appSettings.getAll();
       JSONObject sharedMap = new JSONObject(keys);
        Log.d("sharedmap", "" + sharedMap);
       return sharedMap;
    }

    public void setAppSetting(String key, int value) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void setAlarmSetting(String key, boolean value) {
        SharedPreferences.Editor editor = alarmSettings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Reopens the alarm file through context before each read and overwrites the static handle, so
     * the read does not depend on which instance set it last; returns false when the key is
     * absent.
     */
    public boolean getAlarmSetting(String key) {
        alarmSettings = context.getSharedPreferences(ALARM_PREFERENCES, Context.MODE_PRIVATE);
        return alarmSettings.getBoolean(key, false); // False is the default value.
    }

    public void setAppSetting(String key, String value) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void setAppSetting(String key, boolean value) {
        SharedPreferences.Editor editor = appSettings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Each block writes only when its key is missing, so values changed at run time survive a
     * restart. On a first run with empty storage, INT_LOG_LEVEL gets 1 through the Long overload
     * (a long argument boxes to Long), while INT_GO_ENABLED gets int 0 through the int overload,
     * because a bare int literal matches that overload exactly.
     */
    public void populateAppSettings(){

        if (!appSettings.contains(INT_WHITELIST_ENABLE)){
            setAppSetting(INT_WHITELIST_ENABLE, WHITELIST_FLAG);
        }

        if (!appSettings.contains(INT_LOG_LEVEL)){
            setAppSetting(INT_LOG_LEVEL, GATEWAY_LOG_LEVEL);
        }

        if (!appSettings.contains(INT_ACC_SCAN_PERIOD)){
            setAppSetting(INT_ACC_SCAN_PERIOD, ACC_SCAN_BLACKLIST_PERIOD);
        }

        if (!appSettings.contains(INT_LOC_SCAN_PERIOD)){
            setAppSetting(INT_LOC_SCAN_PERIOD, LOC_SCAN_PERIOD);
        }

        if (!appSettings.contains(INT_APP_RESTART_PERIOD)){
            setAppSetting(INT_APP_RESTART_PERIOD, APP_RESTART_PERIOD);
        }

        if (!appSettings.contains(INT_APP_REBOOT_PERIOD)){
            setAppSetting(INT_APP_REBOOT_PERIOD, APP_REBOOT_PERIOD);
        }

        if (!appSettings.contains(INT_RESTART_BLUETOOTH_PERIOD)){
            setAppSetting(INT_RESTART_BLUETOOTH_PERIOD, BLUETOOTH_RESTART_PERIOD);
        }

        if (!appSettings.contains(INT_STOP_BLUETOOTH_PERIOD)){
            setAppSetting(INT_STOP_BLUETOOTH_PERIOD, BLUETOOTH_STOP_PERIOD);
        }

        // The L suffix selects the Long overload; a bare 5 would be stored as an int, and a later
        // getAppSetting on this key would throw.
        if (!appSettings.contains(INT_LOC_OFF_PERIOD)){
            setAppSetting(INT_LOC_OFF_PERIOD, 5L);
        }

        if (!appSettings.contains(INT_S1_SCAN_PERIOD)){
            setAppSetting(INT_S1_SCAN_PERIOD, S1_SCAN_BLACKLIST_PERIOD);
        }

        if (!appSettings.contains(INT_POST_TAG_DATA)){
            setAppSetting(INT_POST_TAG_DATA, POST_TAG_DATA_INTERVAL);
        }

        if (!appSettings.contains(INT_FETCH_RECORD_KEY)){
            setAppSetting(INT_FETCH_RECORD_KEY, FETCH_RECORD_KEY_INTERVAL);
        }
        if (!appSettings.contains(INT_FETCH_MDRECORD_KEY)){
            setAppSetting(INT_FETCH_MDRECORD_KEY, FETCH_MDRECORD_KEY_INTERVAL);
        }


        if (!appSettings.contains(INT_BTSCAN_OFF)){
            setAppSetting(INT_BTSCAN_OFF, BTSCAN_OFF_INTERVAL);
        }

        if (!appSettings.contains(INT_BTSCAN_ON)){
            setAppSetting(INT_BTSCAN_ON, BTSCAN_ON_INTERVAL);
        }

        if (!appSettings.contains(LONG_LOCATION_UPDATE_INTERVAL)){
            setAppSetting(LONG_LOCATION_UPDATE_INTERVAL, LOCATION_UPDATE_INTERVAL);
        }

        if (!appSettings.contains(STRING_TAG_WHITELIST_AM)){
            setAppSetting(STRING_TAG_WHITELIST_AM, TAG_WHITELIST_AM);
        }

        if (!appSettings.contains(STRING_TAG_WHITELIST_DOOR_ACT)){
            setAppSetting(STRING_TAG_WHITELIST_DOOR_ACT, TAG_WHITELIST_DOOR_ACT);
        }

        if (!appSettings.contains(BOOL_BLUETOOTH_ENABLED)){
            setAppSetting(BOOL_BLUETOOTH_ENABLED, BLUETOOTH_ENABLED_DEFAULT);
        }

        if (!appSettings.contains(STRING_DFU_HEX_NAME)){
            setAppSetting(STRING_DFU_HEX_NAME, DFU_HEX_FILE_NAME);
        }

        if (!appSettings.contains(BOOL_DFU_ENABLED)){
            setAppSetting(BOOL_DFU_ENABLED, DFU_ENABLED);
        }

        if (!appSettings.contains(BOOL_NETWORK_ENABLED)){
            setAppSetting(BOOL_NETWORK_ENABLED, NETWORK_ENABLED_DEFAULT);
        }

        if (!appSettings.contains(BOOL_LOCATION_ENABLED)){
            setAppSetting(BOOL_LOCATION_ENABLED, LOCATION_ENABLED_DEFAULT);
        }

        if (!appSettings.contains(BOOL_MQTT_ENABLED)){
            setAppSetting(BOOL_MQTT_ENABLED, MQTT_ENABLED_DEFAULT);
        }

        // These int literals select the int overload, so these keys have to be read with
        // getAppSettingInt.
        if (!appSettings.contains(INT_GO_ENABLED)){
            setAppSetting(INT_GO_ENABLED, 0);
        }

        if (!appSettings.contains(INT_LOC_OFF_ENABLED)){
            setAppSetting(INT_LOC_OFF_ENABLED, 1);
        }

        if (!appSettings.contains(BOOL_PARSED_MX_ENABLED)){
            setAppSetting(BOOL_PARSED_MX_ENABLED, true);
        }

        if (!appSettings.contains(BOOL_RAW_MX_ENABLED)){
            setAppSetting(BOOL_RAW_MX_ENABLED, false);
        }

        if (!appSettings.contains(BOOL_WHITELIST_AM_ENABLED)){
            setAppSetting(BOOL_WHITELIST_AM_ENABLED, WHITELIST_AM_ENABLED_DEFAULT);
        }

        if (!appSettings.contains(INT_MONITORING_ON)){
            setAppSetting(INT_MONITORING_ON, MONITORING_ON_INTERVAL_DEFAULT);
        }

        if (!appSettings.contains(INT_MONITORING_INTERVAL)){
            setAppSetting(INT_MONITORING_INTERVAL, MONITORING_INTERVAL_DEFAULT);
        }

        // ALARM_COUNT and ALARM_OFFSET are ints, so both keys are stored with putInt and must be
        // read with getAppSettingInt.
        if (!appSettings.contains(INT_ALARM_COUNT)){
            setAppSetting(INT_ALARM_COUNT, ALARM_COUNT);
        }

        if (!appSettings.contains(INT_ALARM_OFFSET)){
            setAppSetting(INT_ALARM_OFFSET, ALARM_OFFSET);
        }

        if (!appSettings.contains(BOOL_ENABLE_PERIOD_SHUTDOWN)){
            setAppSetting(BOOL_ENABLE_PERIOD_SHUTDOWN, ENABLE_PERIOD_SHUTDOWN_DEFAULT);
        }

        if (!appSettings.contains(BOOL_ENABLE_PERIOD_SHUTDOWN)){
            setAppSetting(BOOL_ENABLE_PERIOD_SHUTDOWN, ENABLE_PERIOD_SHUTDOWN_DEFAULT);
        }

        if (!appSettings.contains(BOOL_CRYPTO)){
            setAppSetting(BOOL_CRYPTO, CRYPTO_ENABLED);
        }

        // The two database names are stored as strings through the String overload.
        if (!appSettings.contains(STRING_DATABASE_NAME)){
            setAppSetting(STRING_DATABASE_NAME, "iotNetworkData");
        }

        if (!appSettings.contains(STRING_ANALYTICS_DATABASE_NAME)){
            setAppSetting(STRING_ANALYTICS_DATABASE_NAME, "iotAnalyticsData");
        }

        // Without this permission the credential file is never read, but the defaults above have
        // already been written.
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            getSasKeyFromFile();
        }

    }

    /**
     * _context is not used; the whitelist string is stored under TAG_WHITELIST in the general
     * settings file.
     */
    public void setWhitelistPref(Context _context, String _whitelist){
        setAppSetting(TAG_WHITELIST, _whitelist);
    }

    /**
     * _context is not used; returns the empty string when the key is absent.
     */
    public String getSharedPref(Context _context, String _key){
        return getAppSettingString(_key);
    }


    /**
     * _context is not used; the flag always goes under the fixed key boolean_alarm in the alarm
     * file.
     */
    public void setAlarmPref(Context _context, boolean _alarmPref){
        setAlarmSetting("boolean_alarm", _alarmPref);
    }

    /**
     * Both arguments are ignored; this always reads boolean_alarm through getAlarmSetting, which
     * reopens the alarm file first.
     */
    public boolean getAlarmSharedPref(Context _context, String _key){
        return getAlarmSetting("boolean_alarm");
    }

    // Reads the gateway credentials file from external storage; a plain-text file is
    // encrypted in place, an encrypted one is decrypted before its values are stored.
    public void getSasKeyFromFile(){
        File path = Environment.getExternalStorageDirectory();
        // The file name is resolved against the primary external storage root.
        File file = new File(path, "azure_creds.txt");

        StringBuilder text = new StringBuilder();

        try {
            // Each line is added back with a trailing newline, so the text keeps its line breaks
            // when it is parsed or decrypted.
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        }
        catch (IOException e) {
            // A missing or unreadable file hands off to AzureCredentialsManager.manageAzureFile
            // and leaves text empty, and execution then goes on to the parse step below.
            AzureCredentialsManager.manageAzureFile(context);
            Log.e("fileIOException", e.toString());
        }

        try {
            // Plain JSON is recognised only by the key name string_gateway_id appearing in the
            // text; any other text, including the empty text left after a failed read, goes to the
            // decrypt branch.
            if (text.toString().contains(STRING_GATEWAY_ID)){
                final JSONObject itemsObj = new JSONObject(text.toString());
                // The file is overwritten with ciphertext and BOOL_CRYPTO is set before the four
                // fields are read. If a field is missing, getString throws after the file is
                // already encrypted, and the next run takes the decrypt branch.
                Crypto.writeToFile(file,Crypto.encrypt(context, text.toString()));
                setAppSetting(BOOL_CRYPTO, true);
                final String gatewayId = itemsObj.getString(STRING_GATEWAY_ID);
                final String iotHubHost = itemsObj.getString(STRING_IOTHUB_HOST);
                final String iotHubSasKey = itemsObj.getString(STRING_IOTHUB_SAS_KEY);
                final String ipAddress = itemsObj.getString(STRING_IP_ADDRESS);
                // The gateway id is stored as clear text, while the host, SAS key and IP address
                // are stored encrypted, so any reader of those three keys has to decrypt them.
                setAppSetting(STRING_GATEWAY_ID, gatewayId);
                setAppSetting(STRING_IOTHUB_HOST, Crypto.encrypt(context, iotHubHost));
                setAppSetting(STRING_IOTHUB_SAS_KEY, Crypto.encrypt(context, iotHubSasKey));
                setAppSetting(STRING_IP_ADDRESS, Crypto.encrypt(context, ipAddress));
            } else if (!text.toString().contains(STRING_GATEWAY_ID)){
                // Extracts and stores the same four fields after decryption; this branch leaves
                // the file on disk unchanged.
                String clearText = Crypto.decrypt(context, text.toString());
                final JSONObject itemsObj = new JSONObject(clearText);
                final String gatewayId = itemsObj.getString(STRING_GATEWAY_ID);
                final String iotHubHost = itemsObj.getString(STRING_IOTHUB_HOST);
                final String iotHubSasKey = itemsObj.getString(STRING_IOTHUB_SAS_KEY);
                final String ipAddress = itemsObj.getString(STRING_IP_ADDRESS);
                setAppSetting(STRING_GATEWAY_ID, gatewayId);
                setAppSetting(STRING_IOTHUB_HOST, Crypto.encrypt(context, iotHubHost));
                setAppSetting(STRING_IOTHUB_SAS_KEY, Crypto.encrypt(context, iotHubSasKey));
                setAppSetting(STRING_IP_ADDRESS, Crypto.encrypt(context, ipAddress));
            }
        } catch (JSONException e) {
            // A parse failure or missing field, or a NullPointerException from any step, hands off
            // to AzureCredentialsManager.manageAzureFile; other runtime exceptions pass up to the
            // caller.
            AzureCredentialsManager.manageAzureFile(context);
            Log.e("fileJSONException", e.toString());
        } catch (NullPointerException ne){
            AzureCredentialsManager.manageAzureFile(context);
            Log.e("fileJSONException", ne.toString());
        }
    }


}
