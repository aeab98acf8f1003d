/*
 * Fetches a customer's configuration over HTTPS on a background thread, stores what the server
 * returns, and then reports back to the UI. doInBackground checks connectivity first and then
 * calls getCustAddress. That method requests a JSON record and copies each recognised
 * customerConfig key into ApplicationSettings. It then saves the server host, stores the encrypted
 * host:port for the gateway library, and calls AzureCredentialsManager. onPostExecute runs on the
 * UI thread and turns the integer result into either a listener callback or a failure toast.
 */
package com.cyvitix.smartLink;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cyvitix.gateway_library.utility.AzureCredentialsManager;
import com.cyvitix.gateway_library.utility.Crypto;
import com.cyvitix.smartLink.Interceptor.OkHttpSingleton;

import java.text.SimpleDateFormat;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Integer result is a status code: 102 means no connection, 0 means success, 1 means a non-200
 * reply and 2 means an exception.
 */
public class FetchAddressTask extends AsyncTask<Void, Void, Integer> {
    private String customerName;
    private String emailId;
    private String mobileNumber;
    private String userName;
    private Context context;
    private FetchAddressListener fetchAddressListener;
    private Integer returnCode;
    /**
     * Taken from OkHttpSingleton when the task is constructed, so requests go through whatever
     * interceptors that client carries.
     */
    private OkHttpClient client = OkHttpSingleton.getInstance().getOkHttpClient();

    public FetchAddressTask(String customerName,String mobileNumber,String userName,String emailId, Integer returnCode, Context context) {
        this.customerName = customerName;
        this.mobileNumber = mobileNumber;
        this.userName = userName;
        this.emailId = emailId;
        this.context = context;
        this.returnCode = returnCode;
        // The cast throws ClassCastException at construction unless the context implements
        // FetchAddressListener, so only such a context can start this task.
        this.fetchAddressListener = (FetchAddressListener) context;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        if (!Utils.checkInternetConnection(context)) {
            // onPostExecute treats 102 like any other non-zero code and shows the failure toast.
            return 102;
        } else {
            return getCustAddress(customerName);
        }
    }

    // Returns 0 on success, 1 on a non-200 response, 2 on any exception
    private int getCustAddress(String customerName) {
        HttpUrl.Builder builder = new HttpUrl.Builder();
        // addQueryParameter percent-encodes the customer name, so spaces or symbols in it do not
        // break the URL.
        HttpUrl url = builder.scheme("https")
                .host("api.service.example")
                .addPathSegments("external/v2/otp/get-otp/{countryCode}/{mobileNumber}/{username}/{emailId}")
                .addQueryParameter("name",customerName)
                .build();

        Log.d("Config url",""+url);
        // Created before the request so the config block below can write into it.
        ApplicationSettings appSettings = new ApplicationSettings(context);
        Request request = new Request.Builder()
                .url(url)
                .build();

        // try-with-resources closes the response on every path. Any IO, JSON or date-parse error
        // thrown here reaches the outer catch and returns 2. Settings already written before the
        // error stay saved.
        try (Response response = client.newCall(request).execute()) {
            if(response.code() == 200){

                String responseString = response.body().string();
                JSONObject customerDetail = new JSONObject(responseString);
                // get throws when a key is absent, and this happens outside the inner try. So a
                // reply without customerVirtualAddress or serverTimeUtc makes the method return 2.
                String virtualAddress = customerDetail.get("customerVirtualAddress").toString();
                String serverTime = customerDetail.get("serverTimeUtc").toString();
                // The pattern needs exactly three fractional digits and a literal trailing Z. A
                // timestamp without the fraction fails to parse and the method returns 2.
                long serverTimemillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(serverTime).getTime();
                // The inner try limits a bad config to this block. A malformed value stops the
                // remaining keys from being copied, but the address steps below still run and the
                // task can still return 0.
                try {
                    if (customerDetail.has("customerConfig")) {
                        // customerConfig is read through getString and parsed again, so its text
                        // form must be valid JSON.
                        JSONObject customerConfig = new JSONObject(customerDetail.getString("customerConfig"));
                        Log.d("config", "" + customerConfig);
                        // Each key is copied only if present, so an absent key leaves the setting
                        // already stored unchanged. A value of the wrong type, for example a
                        // string where getInt expects a number, throws JSONException into the
                        // inner catch.
                        if (customerConfig.has(ApplicationSettings.TENANT_ID)) {
                            appSettings.setAppSetting(ApplicationSettings.TENANT_ID, customerConfig.getInt(ApplicationSettings.TENANT_ID));
                        }
                        // The customer server's credentials (uid, ukey) for its shipment calls.
                        if (customerConfig.has(ApplicationSettings.STRING_UUID)) {
                            appSettings.setAppSetting(ApplicationSettings.STRING_UUID, customerConfig.getString(ApplicationSettings.STRING_UUID));
                        }
                        if (customerConfig.has(ApplicationSettings.STRING_UKEY)) {
                            appSettings.setAppSetting(ApplicationSettings.STRING_UKEY, customerConfig.getString(ApplicationSettings.STRING_UKEY));
                        }
                        if (customerConfig.has(ApplicationSettings.BOOL_UI)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_UI, customerConfig.getBoolean(ApplicationSettings.BOOL_UI));
                        }
                        if (customerConfig.has(ApplicationSettings.BOOL_BARCODE)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_BARCODE, customerConfig.getBoolean(ApplicationSettings.BOOL_BARCODE));
                        }
                        if (customerConfig.has(ApplicationSettings.BOOL_END_TRIP)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_END_TRIP, customerConfig.getBoolean(ApplicationSettings.BOOL_END_TRIP));
                        }
                        if (customerConfig.has(ApplicationSettings.BOOL_LOCATION)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_LOCATION, customerConfig.getBoolean(ApplicationSettings.BOOL_LOCATION));
                        }
                        if (customerConfig.has(ApplicationSettings.BOOL_LOGOUT)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_LOGOUT, customerConfig.getBoolean(ApplicationSettings.BOOL_LOGOUT));
                        }
                        if (customerConfig.has(ApplicationSettings.LONG_LOGOUT)) {
                            appSettings.setAppSetting(ApplicationSettings.LONG_LOGOUT, customerConfig.getLong(ApplicationSettings.LONG_LOGOUT));
                        }
                        if(customerConfig.has(ApplicationSettings.BOOL_BARCODE_MATCH_ENABLED)){
                            appSettings.setAppSetting(ApplicationSettings.BOOL_BARCODE_MATCH_ENABLED, customerConfig.getBoolean(ApplicationSettings.BOOL_BARCODE_MATCH_ENABLED));
                        }
                        if(customerConfig.has(ApplicationSettings.BOOL_SHIPMENT_VIEW)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_SHIPMENT_VIEW, customerConfig.getBoolean(ApplicationSettings.BOOL_SHIPMENT_VIEW));
                        }
                        if(customerConfig.has(ApplicationSettings.BOOL_GRAPH_VIEW)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_GRAPH_VIEW, customerConfig.getBoolean(ApplicationSettings.BOOL_GRAPH_VIEW));
                        }
                        if(customerConfig.has(ApplicationSettings.BOOL_ENDTRIP_VIEW)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_ENDTRIP_VIEW, customerConfig.getBoolean(ApplicationSettings.BOOL_ENDTRIP_VIEW));
                        }
                        if(customerConfig.has(ApplicationSettings.BOOL_ENDTAG_VIEW)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_ENDTAG_VIEW, customerConfig.getBoolean(ApplicationSettings.BOOL_ENDTAG_VIEW));
                        }
                        if(customerConfig.has(ApplicationSettings.BOOL_ENDTAG_BARCODESCAN)) {
                            appSettings.setAppSetting(ApplicationSettings.BOOL_ENDTAG_BARCODESCAN, customerConfig.getBoolean(ApplicationSettings.BOOL_ENDTAG_BARCODESCAN));
                        }
                    } else {
                        Log.d("configE", "" + customerDetail);
                    }
                } catch (JSONException e) {
                    Log.d("configP", "" + e);
                }
                String serverAddress = virtualAddress.split(":")[0];
                ApplicationSettings.setServerAddressPref(context,serverAddress);
                // The gateway posts record keys and its version to the same server (host:port).
                new com.cyvitix.gateway_library.constants.ApplicationSettings(context).setAppSetting(
                        com.cyvitix.gateway_library.constants.ApplicationSettings.STRING_IP_ADDRESS, Crypto.encrypt(context, virtualAddress));
                // Runs only on the 200 path, after both address settings are stored.
                AzureCredentialsManager.manageAzureFile(context);

            } else {
                return 1;
            }
        } catch (Exception e) {
            Log.d("login exception", e.toString());
            return 2;
        }
        // Reached only when the reply was 200 and every step above finished without throwing.
        return 0;
    }

    @Override
    protected void onPostExecute(Integer val){
        // The Integer is unboxed here. Only 0 triggers the callback; 1, 2 and 102 all show the
        // same toast.
        if(val == 0) {
            fetchAddressListener.onAddressFetched(mobileNumber);
        } else {
            Toast.makeText(context,"Failed to get customer info",Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(val);
    }

    /**
     * Implemented by the Context given to the constructor. It receives the mobile number the task
     * was created with, not a value from the reply.
     */
    public interface FetchAddressListener {
        void onAddressFetched(String mobileNumber);
    }
}
