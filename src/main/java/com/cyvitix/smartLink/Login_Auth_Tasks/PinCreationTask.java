/*
 * Runs one of three authentication requests on an AsyncTask worker thread and reports the result
 * to the context, which must implement PinCreationListener. doInBackground checks connectivity,
 * then picks updatePin when auth_expired is set, else updateTokens when isTokensExpired is set,
 * else createPin. Each of these sends the device id and PIN as JSON with tenantId and userId
 * headers, and returns an integer code. The request methods store tokens and user details in
 * fields, and onPostExecute reads those fields on the main thread after doInBackground returns.
 * Codes 200, 102 and 104 each get their own outcome, and every other code becomes a generic
 * failure message.
 */
package com.cyvitix.smartLink.Login_Auth_Tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.Interceptor.OkHttpSingleton;
import com.cyvitix.smartLink.Interceptor.OkhttpSingletonAuthenticator;
import com.cyvitix.smartLink.Utils;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class PinCreationTask extends AsyncTask<Void,Void,Integer> {
    /**
     * Shared client used by all three request methods; its calls are synchronous, so they rely on
     * running inside doInBackground.
     */
    private OkHttpClient client;
    private PinCreationListener pinCreationListener;
    /**
     * Filled by whichever request succeeds and read by onPostExecute; fields a path does not set
     * stay null, so after updatePin, onPinCreated gets only the company name, SAS token and PIN as
     * non-null values.
     */
    private String pin, android_id, userName, mobileNumber, companyName, accessToken, refreshToken, sasToken, ipAddress;
    private Context context;
    boolean isTokensExpired;
    private boolean auth_expired;
    private OkHttpClient updateClient;

    /**
     * isExpired sets auth_expired, which selects updatePin, and tokenExpired sets isTokensExpired,
     * which selects updateTokens; both are booleans, so swapping them still compiles.
     */
    public PinCreationTask(String compName,String pinNo,String android_Id,boolean isExpired, Context context,boolean tokenExpired){
        this.context = context;
        client = OkHttpSingleton.getInstance().getOkHttpClient();
        auth_expired = isExpired;
        pin = pinNo;
        android_id = android_Id;
        // The context is cast here, so a context that does not implement PinCreationListener fails
        // with ClassCastException when the task is built, not when it finishes.
        pinCreationListener = (PinCreationListener)context;
        ipAddress = "apis.vendor.example";
        companyName = compName;
        updateClient = OkhttpSingletonAuthenticator.getInstanceTemp(context).getOkHttpClient();
        isTokensExpired = tokenExpired;
    }

    /**
     * Callback contract for the context; onPostExecute calls exactly one of these methods per run,
     * on the main thread.
     */
    public interface PinCreationListener{
        void onPinCreated(String companyName, String sasToken, String pinInput, String accessToken, String refreshToken, String userName, String mobileNumber);
        void onPinCreationFailed(String errorMsg);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Without connectivity no request is made and 102 is returned, which onPostExecute turns
        // into the connectivity message.
        if(Utils.checkInternetConnection(context)){
            // auth_expired is checked before isTokensExpired, so with both true only updatePin
            // runs and the verify endpoint is not called.
            if(auth_expired){
                return updatePin(pin,android_id,companyName);
            }else
                if(isTokensExpired){
                    return updateTokens(pin,android_id,companyName);
                }else
                    return createPin(pin,android_id,companyName);
        }else
            return 102; //internet issue
    }

    /**
     * Logs in with the device id and PIN. The tokens, user name and mobile number are filled only
     * for a 200 whose body status is "success"; any other body status returns 401. Otherwise the
     * raw HTTP code is returned.
     */
    private int createPin(String pin,String a_id,String com_name){

        ApplicationSettings appSettings = new ApplicationSettings(context);
        // The stored login user id goes out as the userId header, while the tenantId header is the
        // company name passed to the constructor.
        String userId = appSettings.getAppSettingString(ApplicationSettings.LOGIN_USER_ID);
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("androidId",a_id);
            requestBody.put("userPin",pin);
        }catch (Exception e){

        }

        RequestBody body = RequestBody.create(MediaType.parse("application/json"), requestBody.toString());
        Request request = new Request.Builder()
                .url("https://api.vendor.example/external/mobile/auth/v2/login?singleDevice=false")
                .addHeader("tenantId", com_name)
                .addHeader("userId", userId)
                .addHeader("Content-Type", "application/json")
                .method("POST", body)
                .post(body)
                .build();
        Log.d("urlOnPinCreate",request.url()+"");
        Response response;
        try {
            // execute blocks until the response arrives; an IOException, or a JSONException from a
            // missing field below, falls to the outer catch and becomes 104.
            response = client.newCall(request).execute();
            try {
                int code = response.code();
                if(response.code()==200){
                    // peekBody copies at most 10000 bytes without consuming the body; a longer
                    // body is cut off, fails to parse and so yields 104 rather than 200.
                    JSONObject responseObj = new JSONObject(response.peekBody(10000).string());
                    String statusResCall = responseObj.get("status").toString();
                    if(statusResCall.equalsIgnoreCase("success")){
                        JSONObject dataObj = responseObj.getJSONObject("data");
                        accessToken = dataObj.getString("accessToken");
                        refreshToken = dataObj.getString("refreshToken");
                        // The SAS token comes from a response header, not the JSON body, and is
                        // null when that header is absent.
                        sasToken = response.header("tbx-sas-token");
                        JSONObject userDataObj = dataObj.getJSONObject("userData");
                        userName = userDataObj.getString("username");
                        // The mobile number is taken from contact_number inside the
                        // loggedinDeviceId object, not from userData.
                        JSONObject logedInObj = dataObj.getJSONObject("loggedinDeviceId");
                        mobileNumber = logedInObj.getString("contact_number");
                    } else {
                        // a 200 whose body refuses the login is a failure
                        return 401;
                    }
                }
                // Non-200 codes pass through unchanged, for example 403 or 500, and onPostExecute
                // shows the generic error for them.
                return  code;
            } finally {
                // The finally block closes the response on every return, including the early 401,
                // so the connection is released.
                if (response != null) {
                    response.close();
                }
            }
        }catch (Exception e){
            Log.d("login_CreatePIN",e.toString());
            return  104; //connection time out
        }
    }

    /**
     * Sends the device id and PIN with PUT to the refresh endpoint. The body is never parsed: a
     * 200 only captures the SAS header, and the raw HTTP code, or 104 on any exception, is
     * returned.
     */
    private int updatePin(String pin,String a_id,String com_name){

        ApplicationSettings appSettings = new ApplicationSettings(context);
        String userId = appSettings.getAppSettingString(ApplicationSettings.LOGIN_USER_ID);
        // The stored tenant id is only logged; the tenantId header is still built from com_name.
        int tenantId = appSettings.getAppSettingInt(ApplicationSettings.TENANT_ID);
        Log.d("tenant_id", String.valueOf(tenantId));

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("androidId",a_id);
            requestBody.put("userPin",pin);
        }catch (Exception e){
        }

        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), requestBody.toString());
        Request request = new Request.Builder()
                .url("https://api.vendor.example/external/mobile/auth/v2/refresh")
                .addHeader("tenantId", com_name+"")
                .addHeader("userId", userId)
                .addHeader("Content-Type", "application/json")
                .method("PUT", body)
                .put(body)
                .build();
        Log.d("urlReLogin",request.url()+"");
        Response response;
        try {
            response = client.newCall(request).execute();
            try {
                int code = response.code();
                if(response.code()==200) {
                    sasToken = response.header("tbx-sas-token");
                }
                return code;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }catch (Exception e){
            Log.d("exceptionReLogin",e.toString());
            return  104; //connection time out
        }
    }

    /**
     * Posts to the verify endpoint. On a successful body it refreshes access, refresh and SAS
     * tokens, but leaves userName and mobileNumber null; any other body status returns 401.
     */
    private int updateTokens(String pin,String a_id,String com_name){

        ApplicationSettings appSettings = new ApplicationSettings(context);
        String userId = appSettings.getAppSettingString(ApplicationSettings.LOGIN_USER_ID);
        int tenantId = appSettings.getAppSettingInt(ApplicationSettings.TENANT_ID);
        Log.d("tenant_id", String.valueOf(tenantId));

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("androidId",a_id);
            requestBody.put("userPin",pin);
        }catch (Exception e){
        }

        RequestBody body = RequestBody.create(MediaType.parse("text/plain"), requestBody.toString());
        Request request = new Request.Builder()
                .url("https://api.vendor.example/external/mobile/auth/v2/verify")
                .addHeader("tenantId", com_name+"")
                .addHeader("userId", userId)
                .addHeader("Content-Type", "application/json")
                .method("POST", body)
                .post(body)
                .build();
        Log.d("urlToken",request.url()+"");
        Response response;
        try {
            response = client.newCall(request).execute();
            try {
                int code = response.code();
                if(response.code()==200){
                    // Same 10000-byte peek as in createPin, so a body that fails to parse ends in
                    // the catch and returns 104.
                    JSONObject responseObj = new JSONObject(response.peekBody(10000).string());
                    String statusResCall = responseObj.get("status").toString();
                    if(statusResCall.equalsIgnoreCase("success")){
                        JSONObject dataObj = responseObj.getJSONObject("data");
                        accessToken = dataObj.getString("accessToken");
                        refreshToken = dataObj.getString("refreshToken");
                        sasToken = response.header("tbx-sas-token");
                    } else {
                        return 401;
                    }
                }
                // Reached only for a successful body or a non-200 code, which is returned as it
                // came.
                return code;
            } finally {
                if (response != null) {
                    response.close();
                }
            }
        }catch (Exception e){
            Log.d("exceptionToken",e.toString());
            return  104; //connection time out
        }
    }


    @Override
    protected void onPostExecute(Integer responseCode) {
        super.onPostExecute(responseCode);
        if(responseCode==102){
            pinCreationListener.onPinCreationFailed("Connectivity issue. Retry");
        }else
            if(responseCode==104){
                pinCreationListener.onPinCreationFailed("Connection timed out while creating pin. Retry");
            }else
                if(responseCode==200){
                    // The token fields read here were written on the worker thread; AsyncTask runs
                    // onPostExecute after doInBackground, so their values are visible here.
                    pinCreationListener.onPinCreated(companyName,sasToken,pin,accessToken,refreshToken,userName,mobileNumber);
                }else
                    pinCreationListener.onPinCreationFailed("Error while generating pin. If issue persist Email us at contactus@vendor.example");
    }
}
