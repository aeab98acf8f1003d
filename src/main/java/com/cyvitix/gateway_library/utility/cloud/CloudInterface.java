/*
 * Sends gateway messages to an IoT hub's device-events endpoint and to a separate REST host, and
 * stores any message that is not delivered in a local database backlog so it can be resent later.
 * The constructor reads and decrypts the settings, puts them in static fields and builds the URLs,
 * so all instances share the values from the latest construction. Queued Volley requests write the
 * message back to the backlog from their error handler, and also on a 2xx reply other than 204.
 * Blocking calls wait on an OkHttp call or a RequestFuture and report the outcome as a value.
 * Before sending, checkInternetConnection requires both an active network and a reachability
 * probe; the backlog is drained by postDataToCloud, which queues everything, and by
 * postBackupToCloud, which sends one message at a time.
 */
package com.cyvitix.gateway_library.utility.cloud;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.ArrayMap;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.cyvitix.gateway_library.constants.ApplicationSettings;
import com.cyvitix.gateway_library.models.PostMessageData;
import com.cyvitix.gateway_library.utility.CheckNetworkAccess;
import com.cyvitix.gateway_library.utility.Crypto;
import com.cyvitix.gateway_library.utility.Utils;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudInterface {

    private static final Logger LOG = LoggerFactory.getLogger(CloudInterface.class);

    /**
     * Every constructor call rewrites these static fields, so all instances and their pending
     * callbacks read the values stored by the most recent construction.
     */
    private static Context mContext;
    private static String AZUREDATAURL;
    /**
     * Holds the decrypted value, which is sent unchanged as the authorization header to both the
     * hub and the record-key service.
     */
    private static String sasKey;
    private static String iotHub;

    private static String ipAddress;
    private static String REC_KEY_URL;
    private static String gatewayId;
    private OkHttpClient okHttpClient;
    private static RequestQueue requestQueue;

    private static String POST_D2C_VERSION_URL;
    /**
     * Each method that touches the backlog replaces this with a new DatabaseHandler, so it carries
     * no state between calls.
     */
    private DatabaseHandler mDb;


    public CloudInterface(Context context) {


        mContext = context;
        okHttpClient = new OkHttpClient();
        requestQueue = Volley.newRequestQueue(context);
        ApplicationSettings applicationSettings = new ApplicationSettings(mContext);
        gatewayId = applicationSettings.getAppSettingString(ApplicationSettings.STRING_GATEWAY_ID);
        sasKey = Crypto.decrypt(mContext, applicationSettings.getAppSettingString(ApplicationSettings.STRING_IOTHUB_SAS_KEY));
        ipAddress = Crypto.decrypt(mContext,applicationSettings.getAppSettingString(ApplicationSettings.STRING_IP_ADDRESS));
        REC_KEY_URL = "https://" + ipAddress + "/restservice/v1/qtag/tagpos";
        iotHub = Crypto.decrypt(mContext, applicationSettings.getAppSettingString(ApplicationSettings.STRING_IOTHUB_HOST));
        // Every hub post in this class, asynchronous or blocking, goes to this events URL for this
        // gateway id.
        AZUREDATAURL = "https://" + iotHub + "/devices/" +gatewayId +"/messages/events?api-version=2016-02-03";

        POST_D2C_VERSION_URL =  "https://" + ipAddress + "/gatewayparamservice/v1/d2c/version";
        LOG.info("URL to send data -- {}", AZUREDATAURL);

    }

    /**
     * Makes a blocking POST of one record to the record-key endpoint, because execute() runs on
     * the calling thread. It returns true only for status 200, so any other code, including 204,
     * and any thrown exception such as a timeout give false.
     */
    public boolean postDataRecordKey(JSONObject jsonObject) {
        boolean response;

        final MediaType JSON
                = MediaType.parse("application/json; " + "charset=utf-8");

        // Concatenating with an empty string turns the object into its JSON text through
        // toString().
        RequestBody body = RequestBody.create(JSON, jsonObject+"");

        okHttpClient.retryOnConnectionFailure();

        Request request = new Request.Builder()
                .url(REC_KEY_URL)
                .post(body)
                .addHeader("content-type", "application/json; charset=utf-8")
                .addHeader("authorization", sasKey)
                .addHeader("cache-control", "no-cache")
                .build();


        // try-with-resources closes the response and its body on every path, including the non-200
        // ones.
        try (Response returnedResponse = okHttpClient.newCall(request).execute()) {
            Log.d("response", returnedResponse.code()+ " " + jsonObject);

            if (returnedResponse.code() == 200) {
                response = true;
            } else {

                response = false;

            }
        } catch (Exception e) {
            response = false;
            Log.d("rKey exception", e.toString());
        }
        return response;
    }


    /**
     * Posts a fixed sample message to the device endpoint built from the given host and id, with
     * token as the authorization header, to see how the hub answers those credentials. The caller
     * gets the raw HTTP status, for example 204 when accepted or 401 when refused, and 104 when
     * the call throws.
     */
    public Integer checkAuthorization(String iotHostName, String token, String GatewayID){
        Integer response;
        JSONObject postData = null;
        try {
            postData = new JSONObject("{  \n" +
                    "   \"GwId\":\"taglink-afaaa6a8937caf7e\",\n" +
                    "   \"GwBat\":0,\n" +
                    "   \"GwTs\":\"2019-03-06 13:21:47\",\n" +
                    "   \"GwIsPwr\":false,\n" +
                    "   \"GwNetInfo\":null,\n" +
                    "   \"Data\":{  \n" +
                    "      \"MXScan\":[  \n" +
                    "         {  \n" +
                    "            \"NdId\":\"E8:24:A8:80:0B:C1\",\n" +
                    "            \"Temp\":\"16.69\",\n" +
                    "            \"NdTs\":\"2019-03-06 13:21:29\",\n" +
                    "            \"NdBat\":\"100.0\",\n" +
                    "            \"NdRssi\":\"-73\",\n" +
                    "            \"recKey\":1259\n" +
                    "         }\n" +
                    "      ]\n" +
                    "   }\n" +
                    "}");
        } catch (JSONException e) {
            // If parsing fails, postData stays null and the request body below becomes the text
            // "null".
            e.printStackTrace();
        }

        final MediaType JSON
                = MediaType.parse("application/json; " + "charset=utf-8");

        RequestBody body = RequestBody.create(JSON, postData +"");

        okHttpClient.retryOnConnectionFailure();

        String loginURL = "https://" + iotHostName + "/devices/" + GatewayID + "/messages/events?api-version=2016-02-03";
        Request request = new Request.Builder()
                .url(loginURL)
                .post(body)
                .addHeader("content-type", "application/json; charset=utf-8")
                .addHeader("authorization", token)
                .addHeader("cache-control", "no-cache")
                .build();


        try (Response returnedResponse = okHttpClient.newCall(request).execute()) {


            Log.d("response", returnedResponse.code() + " " );
            // 204 is the status postDataAzure also treats as accepted; both branches return the
            // code unchanged.
            if (returnedResponse.code() == 204) {

                response = returnedResponse.code();
            } else {

                response = returnedResponse.code();
            }

        } catch (Exception e) {

            response = 104;
            Log.d("login exception", e.toString());
        }
        return response;
    }


    // Asynchronous requests to Azure
    public void postDataToCloud(List<JSONObject> messagesCollection) {
        // Backlog messages and new messages both go through postDataAzure, which only queues
        // requests, so this returns before any reply arrives. The backlog is queued first, so
        // older messages are sent ahead of the new batch; a message that fails is written back by
        // its own request's error handler.
        Boolean connectedToNetwork = checkInternetConnection();

        List<PostMessageData> backlog = new ArrayList<>();


        if(connectedToNetwork) {
            backlog = getAllPostMessages();

            Utils.sendLocalBroadcast( mContext,
                    "PeripheralStatus",
                    "InternetConnectivityStatus",
                    "Up");


            if ( backlog != null ){
                // An empty backlog makes MessagingService.formTagLogData run instead of a resend,
                // and the new messages below are still posted.
                if (backlog.size() == 0){
                    MessagingService.formTagLogData( mContext);
                }
                for (PostMessageData postMessageData : backlog) {
                    try {
                        // Each backlog row holds the JSON text stored by backupUnsentMessageDb; a
                        // row that does not parse is logged and skipped.
                        JSONObject backupMessage =new JSONObject(postMessageData.getPostMessage());
                        LOG.debug( "AsynchronousPost " + " backupSize: " + backlog.size() );
                        postDataAzure(backupMessage);
                    } catch (JSONException ex) {
                        LOG.warn("Could not parse malformed JSON: {}", postMessageData.getPostMessage());
                    }
                }
            } else {
                Log.d( "backupCheck","empty backup" );
            }

            for (JSONObject message : messagesCollection) {
                LOG.debug( "AsynchronousPost " + " messageSize: " + messagesCollection.size() );
                postDataAzure(message);
            }

        } else {
            // When offline nothing is sent; each new message is stored so a later call with
            // connectivity can resend it.
            Utils.sendLocalBroadcast( mContext,
                    "PeripheralStatus",
                    "InternetConnectivityStatus",
                    "Down");
            LOG.warn( "NaS" );

            for (JSONObject message : messagesCollection) {
                backupUnsentMessageDb( new PostMessageData( message.toString() ));
            }

        }
    }

    /**
     * Resends the backlog through blocking postSynchronousToAzure calls, so the calling thread can
     * wait up to 25 s per message. It returns true when every attempted message succeeded or when
     * the database returns null. It returns false when offline, when the backlog is empty, or once
     * any send fails.
     */
    public boolean postBackupToCloud(){
        Boolean connectedToNetwork = checkInternetConnection();

        List<PostMessageData> backlog = new ArrayList<>();
        Boolean result = false;

        if(connectedToNetwork) {
            mDb = new DatabaseHandler(mContext);
            backlog = mDb.getAllPostMessagesOnStop();

            Utils.sendLocalBroadcast( mContext,
                    "PeripheralStatus",
                    "InternetConnectivityStatus",
                    "Up");


            if ( backlog != null ){
                if (backlog.size() == 0){
                    MessagingService.formTagLogData(mContext);
                    // An empty backlog reports false, the same as a failed upload, after asking
                    // MessagingService to form tag log data.
                    return false;
                }else {
                    boolean resState = true;
                    // Stop uploading after the first failed message
                    for (PostMessageData postMessageData : backlog) {
                        try {
                            JSONObject backupMessage = new JSONObject(postMessageData.getPostMessage());
                            Log.d("messageS" , ""+ backupMessage);
                            LOG.debug("AsynchronousPost " + " backupSize: " + backlog.size());

                            // Example: with three stored messages where the second fails, the
                            // first is sent and the second is backed up again by
                            // postSynchronousToAzure. The third is never attempted, and the method
                            // returns false.
                            if (resState) {
                                boolean posted = postSynchronousToAzure(backupMessage);
                                if (posted)
                                    resState = true;
                                else {
                                    resState = false;
                                }
                            }else{
                                resState = false;
                            }
                        } catch (JSONException ex) {
                            // A malformed row neither counts as a failure nor stops the rows after
                            // it.
                            LOG.warn("Could not parse malformed JSON: {}", postMessageData.getPostMessage());
                        }
                    }
                    result = resState;
                }
            }else {
                // A null list counts as nothing left to send, so the method reports success.
                Log.d( "backupCheck","empty backup" );
                result = true;
            }
            Log.d("resultUpload" , ""+ result);
        }

        return result;

    }

    // Synchronous requests to Azure
    public Boolean postSynchronousToCloud(List<JSONObject> messagesCollection) {
        // Online, messages go through postDataAzure, which only queues them, so true means queued,
        // not delivered; failures are backed up later by each request's error handler. Offline,
        // every message is stored and false is returned.
        Boolean positiveCheck = true;
        Boolean connectedToNetwork = checkInternetConnection();

        if (!connectedToNetwork) {

            LOG.warn( "NS" );

            for (JSONObject message : messagesCollection) {

                PostMessageData postMessageData = new PostMessageData( message.toString() );

                LOG.debug( "SynchronousBackup " + " backupSize: " + messagesCollection.size() );
                backupUnsentMessageDb(postMessageData);
            }
            return false;
        }

        else {
            for (JSONObject message : messagesCollection) {
                LOG.debug( "SynchronousUpload " + " backupSize: " + messagesCollection.size() );
                postDataAzure(message);
            }
            return positiveCheck;
        }

    }

    public void postGatewayVersion( JSONObject message) {

        checkInternetConnection();

        // Sends the gateway version to the REST host through the shared Volley queue; the reply is
        // only printed and a failure only logged, and the message is never backed up.
        final String requestBody = message.toString();
        com.android.volley.Response.Listener<String> listener = new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if ( response != null) {
                    System.out.println(response);
                }
            }
        };
        com.android.volley.Response.ErrorListener error = new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LOG.warn( "Error Sending Message : " + error.toString());


            }
        };
        StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, POST_D2C_VERSION_URL, listener, error) {

            // The body is the message's JSON text as UTF-8 bytes, declared as text/plain by
            // getBodyContentType below.
            @Override
            public byte[] getBody() {
                try {
                    return requestBody == null ? null : requestBody.getBytes( "utf-8" );
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }

            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }
        };

        // DefaultRetryPolicy multiplies the timeout by the backoff on each retry, giving 20 s,
        // then 60 s, then 180 s, for at most three attempts.
        stringRequest .setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                2,
                2f));
        VolleySingleton.getInstance(mContext).addToRequestQueue(stringRequest);
    }

    // Posting data to Azure
    public void postDataAzure(JSONObject message) {
        // Queues one POST to the hub and returns at once. The message is stored in the backlog
        // when the request fails after its retries, or when a 2xx reply other than 204 arrives.
        Map<String, String> mHeaders=new ArrayMap<>();
        mHeaders.put( "Authorization", sasKey );
        mHeaders.put( "Content-Type", "application/json; charset=utf-8" );
        com.android.volley.Response.Listener<JSONObject> listener = new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (response != null) {
                    Log.d("JsonOnResponse", "response: " + response + " " + message.length()  + " " + message + " " );
                    LOG.debug("JsonOnResponse " +" :size" +message.length() + " " + response);

                    System.out.println(response.toString());
                }
            }
        };
        com.android.volley.Response.ErrorListener error = new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {


                // Volley calls this after it gives up: no connection, a timeout on the last
                // attempt, a status outside 200–299, or a ParseError from parseNetworkResponse.
                // The message is stored before any broadcast.
                PostMessageData postMessageData = new PostMessageData( message.toString() );

                Log.d("backingUp", error.toString());
                if (error !=null){
                    LOG.debug("onErrorResponse" +error.getMessage()+ " code");
                }

                backupUnsentMessageDb(postMessageData);


                String stringResp = "Error Sending Message : " + error.toString();

                Utils.sendLocalBroadcast( mContext,
                        "GatewayServiceMessage",
                        stringResp );

                // The hub refuses an expired SAS token (401) and a deleted device (404), which
                // ends the app's session.
                int status = error.networkResponse == null ? 0 : error.networkResponse.statusCode;
                // With no HTTP reply, such as a timeout, status is 0 and only the general error
                // broadcast above goes out.
                if (status == 401) {
                    Utils.sendLocalBroadcast(mContext, "Auth_Expired", stringResp);
                } else if (status == 404) {
                    Utils.sendLocalBroadcast(mContext, "Device_deleted", stringResp);
                }
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                AZUREDATAURL,
                message,
                listener,
                error )

        {
            @Override
            public Map<String, String> getHeaders() {
                return mHeaders;
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    // Volley runs this on a worker thread, and only for statuses 200–299. A 204
                    // has no body, so jsonString is empty and the success result is null, which
                    // the listener's null check skips.
                    String jsonString = new String( response.data,
                            HttpHeaderParser.parseCharset( response.headers,
                                    "utf-8" ) );
                    // Example: a 200 with a body is parsed and delivered as success, but the
                    // message is still stored for resend, because only 204 counts as accepted
                    // here. The success broadcast below is sent either way.
                    if (response.statusCode != 204) {
                        PostMessageData postMessageData = new PostMessageData( message.toString() );
                        backupUnsentMessageDb( postMessageData );

                    }

                    Utils.sendLocalBroadcast( mContext,
                            "GatewayServiceMessage",
                            "Succesfully Sent Message to Cloud"
                    );

                    LOG.debug( "ParseNetworkResponse" + "Network Code" +response.statusCode +"timeout" +response.networkTimeMs );
                    // A non-empty body that is not JSON throws JSONException; the resulting
                    // ParseError goes to the error handler, which stores the message as well.
                    return com.android.volley.Response.success(jsonString.length() > 0 ? new JSONObject( jsonString ) : null,
                            HttpHeaderParser.parseCacheHeaders( response ) );
                } catch (UnsupportedEncodingException e) {
                    LOG.error("ParseNetworkEncodingEx: " + e.toString());
                    return com.android.volley.Response.error( new ParseError( e ) );
                } catch (JSONException je) {
                    LOG.error("ParseNetworkJSONEx: " + je.toString());
                    return com.android.volley.Response.error( new ParseError( je ) );
                }
            }

        };
        // Replies are not written to Volley's cache.
        request.setShouldCache(false);
        // Same schedule as the version post (20, 60, then 180 s, three attempts at most); the
        // error handler runs only after the last attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(
                20 * 1000,
                2,
                2f));
        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
    }

    public Boolean postSynchronousToAzure(JSONObject message){

        // The future acts as both listeners, and get() returns or throws once either one fires.
        // Any 2xx reply that parses counts as success, 200 included, unlike the 204-only rule of
        // postDataAzure.
        Boolean positiveCheckS = false;

        Map<String, String> mHeaders=new ArrayMap<>();
        mHeaders.put( "Authorization", sasKey );
        mHeaders.put( "Content-Type", "application/json; charset=utf-8" );

        final RequestFuture<JSONObject> future = RequestFuture.newFuture();

        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.POST,
                AZUREDATAURL,
                message,
                future,
                future)
        {
            @Override
            public Map<String, String> getHeaders() {
                return mHeaders;
            }

            @Override
            protected com.android.volley.Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                try {
                    String jsonString = new String( response.data,
                            HttpHeaderParser.parseCharset( response.headers,
                                    "utf-8" ) );

                    LOG.debug( "ParseNetworkResponseSync" + "Network Code" +response.statusCode +"timeout" +response.networkTimeMs );


                    Log.d("statusCode", "" + response.statusCode);

                    // As in postDataAzure, an empty 204 body gives a null result. A non-JSON body
                    // becomes a ParseError, which get() throws, so the catch below stores the
                    // message.
                    return com.android.volley.Response.success(jsonString.length() > 0 ? new JSONObject( jsonString ) : null,
                            HttpHeaderParser.parseCacheHeaders( response ) );
                } catch (UnsupportedEncodingException e) {
                    LOG.error("NetworkEncodingExSync: " + e.toString());
                    return com.android.volley.Response.error( new ParseError( e ) );
                } catch (JSONException je) {
                    LOG.error("ParseNetworkJSONExSync: " + je.toString());
                    return com.android.volley.Response.error( new ParseError( je ) );
                }
            }
        };
        // One attempt, whose connect and read (10 s each) end within the 25 s wait below, so a
        // message is backed up only once its request is over, not while it may still arrive.
        request.setRetryPolicy(new DefaultRetryPolicy(
                10 * 1000,
                0,
                2f));

        VolleySingleton.getInstance(mContext).addToRequestQueue(request);
        try {
            future.get(25, TimeUnit.SECONDS); // Blocks for at most 25 seconds.
            positiveCheckS = true;
        } catch(Exception   e) {
            LOG.error("ResponseExceptionSync" + e.toString());
            request.cancel(); // one still queued is never sent
            PostMessageData postMessageData = new PostMessageData( message.toString() );

            backupUnsentMessageDb( postMessageData );

        }
        return positiveCheckS;
    }

    // A tag's barcode goes to the cloud as a device-to-cloud message
    public Boolean uploadTagBarcodeDetails(JSONObject message){
        // Blocks for up to 25 s; true only when the hub accepted the message, otherwise it has
        // already been stored in the backlog.
        return postSynchronousToAzure(message);
    }

    // A tag's end of trip goes to the cloud as a device-to-cloud message
    public Boolean uploadEndTripDetails(JSONObject message){
        // Same blocking send and backlog rule as uploadTagBarcodeDetails.
        return postSynchronousToAzure(message);
    }

    // Send messages to backup table
    private void backupUnsentMessageDb(PostMessageData data){
        // Each call opens a new DatabaseHandler and replaces mDb. Volley error handlers,
        // parseNetworkResponse and the blocking paths all store messages through here.
        mDb = new DatabaseHandler(mContext);
        mDb.addPostMessage( data,mContext );
    }

    // Retrieve backup messages from the table
    public List<PostMessageData> getAllPostMessages(){
        // Returns the list from DatabaseHandler as it is; postDataToCloud handles a null result
        // differently from an empty one.
        mDb = new DatabaseHandler(mContext);
        return mDb.getAllPostMessageData();
    }


    // Check for network connectivity
    private Boolean isConnectedToNetwork() {
        // A network that is still connecting counts as connected here; whether the network is
        // actually reachable is left to checkInternetConnection.
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        return (activeNetwork != null
                && activeNetwork.isConnectedOrConnecting());
    }

    // Check for network reachability
    public Boolean checkInternetConnection(){
        // Checks in two stages: an active network first, then the CheckNetworkAccess probe.
        // doInBackground is called directly, so the probe runs on the calling thread, which waits
        // for it. The result is true only when both stages pass.
        Boolean connectivity = false;
        if (isConnectedToNetwork()){
            boolean connected = new CheckNetworkAccess().doInBackground();
            Log.d("success", ""+connected);
            if(connected){
                connectivity = true;
            }
            else {
                connectivity = false;
            }
        }
        else {
            connectivity = false;
        }

        return connectivity ;
    }
}
