/*
 * Fetches the tag whitelist for the stored mobile number from the server on a background thread,
 * saves it to the settings and the tag log database, then reports the outcome on the main thread.
 * The constructor reads the server address and takes the passed Context as the result listener.
 * doInBackground posts the login request and returns a status code. onPostExecute passes success
 * or failure to that listener and shows a toast. Status 0 means success, 2 means a non-200 reply
 * and 1 means an exception was thrown.
 */
package com.cyvitix.smartLink;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cyvitix.gateway_library.utility.database.DatabaseHandler;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecordKeyFetch extends AsyncTask<Void,Void,Integer> {

    private OkHttpClient client;
    private ApplicationSettings applicationSettings;
    public int fetchValue;
    public Context context;
    private int go_enabled;
    public static final String COMMAND_ALARM_CLEAR = "GwAlarm";
    public static final String INTENT_GATEWAY_RESTART = "com.cyvitix.intent.gateway_restart";
    private FetchWhitelistListener fetchWhitelistListener;
    private String ipAddress;


    public RecordKeyFetch(Context context) {
        this.context = context;
        applicationSettings = new ApplicationSettings(context);
        client = new OkHttpClient();
        client.retryOnConnectionFailure();
        // The address is read once, at construction; the request URL in fetchRecordKeys uses this
        // captured value, not the one assigned to SERVER_ADDRESS there.
        ipAddress = ApplicationSettings.getSharedPref(context,"serverAddress");
        // The cast throws ClassCastException if the context does not implement
        // FetchWhitelistListener, so only such a host can construct this task.
        fetchWhitelistListener = (FetchWhitelistListener) context; // Get reference to the hosting activity which implements the fetchwhitelist listener

    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return fetchRecordKeys();
    }


    /**
     * Returns 0 when the server answers 200 and the qtags array is stored, 2 for any other HTTP
     * status, and 1 when sending or parsing throws, for example on a reply without a qtags array.
     */
    private int fetchRecordKeys() {
        ApplicationSettings applicationSettings = new ApplicationSettings(context);
        String phone_number = applicationSettings.getAppSettingString(ApplicationSettings.STRING_MOBILE_NUMBER);
        JSONObject jo = new JSONObject();
        Log.d("fetchUser",phone_number);
        try {
            jo.put("phoneNumber", phone_number);
        } catch (Exception e) {
        }
        // The JSON object, holding only the phoneNumber field, is sent as a text/plain body rather
        // than as application/json.
        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), jo.toString());


        ApplicationSettings.SERVER_ADDRESS = ApplicationSettings.getSharedPref(context,"serverAddress");

        Request request = new Request.Builder()
                .url("https://" + ipAddress + ":8080/restservice/v1/d2c/taglinkLogin")
                .method("POST", body)
                .post(body)
                .build();

        Log.d("requestBody",jo.toString());

        // Try-with-resources closes the response whether a status branch returns or an exception
        // is thrown.
        try (Response response = client.newCall(request).execute()) {
            Log.d("response", response.code()+"");
            if (response.code() == 200) {
                JSONObject responseJson = new JSONObject(response.body().string());
                JSONArray qtags = responseJson.getJSONArray("qtags");
                // The whole array is kept as one JSON string, and its length is stored separately.
                applicationSettings.setWhitelistPref(context,qtags.toString());
                applicationSettings.setAppSetting(ApplicationSettings.INT_WHITELIST_LENGTH,qtags.length()) ;

                // The flag is set only after a 200 reply has been parsed and stored, and before
                // the tag log is written.
                ApplicationSettings.SESSION_FLAG = true;
                updateTagLog(qtags);
                return 0;
            }else{
                return 2;
            }
        } catch (Exception e) {
            Log.d("login exception", e.toString());
        }
        return 1;
    }


    @Override
    protected void onPostExecute(Integer result) {
        // The listener is told on the main thread whether the fetch was successful.
        fetchWhitelistListener.onWhitelistFetched(result == 0);
        // Only status 0 counts as success; a non-200 reply (2) and an exception (1) show the same
        // failure toast.
        if (result==0)
            Toast.makeText(context,"Fetched tag list succesfully",Toast.LENGTH_SHORT).show();
        else
            Toast.makeText(context,"Failed to get tag list  Pull to refresh the list", Toast.LENGTH_SHORT).show();
    }


    /**
     * Writes one tag log row for each whitelist entry. An entry whose recordKey or unixTimestamp
     * is JSON null reads back as the string "null" and is stored with a counter and timestamp of
     * 0. Otherwise both values are parsed, so a non-numeric value throws and only that entry is
     * skipped.
     */
    private void updateTagLog(JSONArray jsonArray){
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
              // a tag entry that cannot be read is passed over, not the tags after it
              try {
                JSONObject f = jsonArray.getJSONObject(i);
                String macId = f.getString("deviceId") ;
                String counter =  f.getString("recordKey");
                String timestamp = f.getString("unixTimestamp");
                String clientId = f.getString("clientId");
                DatabaseHandler db = new DatabaseHandler(context);
                if (!(counter.equals("null")||timestamp.equals("null"))) {

                    db.addTagLogData(macId,clientId, Integer.parseInt(counter),Long.parseLong(timestamp),0);
                    Log.d("macIdCounter",db.getTagLogData(macId).lastCounter+" "+macId + " "+timestamp + "  "+ clientId);
                }
                else
                {
                    Log.d("Saving empty Tag",macId+counter+clientId);
                    db.addTagLogData(macId,clientId,0L,0L,0);
                }
              } catch (Exception e) {
                  Log.d("Tag entry skipped", e.toString());
              }
            }
        }catch(Exception e){
        }
    }

    // This is the interface that needs to be implemented in the activity that is hosting to get the results of the connection
    public interface FetchWhitelistListener{
        void onWhitelistFetched(boolean bool);
    }

}
