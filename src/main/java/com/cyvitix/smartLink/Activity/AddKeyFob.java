/*
 * Runs a screen that looks up a keyfob typed or scanned by the user, pairs it with the current SBM
 * and then records that mapping on a cloud API. A lookup by FetchKeyfobTask fills keyFobObject and
 * internal_id, and sets hasKeyFob only when the record is marked on_shelf. Pressing the add button
 * sends the secondary key out in an add_keyfob local broadcast. A later keyfob_paired broadcast
 * starts AddKeyfob, and on success SBMDetailsFetchTask stores the refreshed SBM tree before
 * opening MainActivity. A single ProgressDialog is reused for every stage, so each stage cancels
 * it and sets a new message.
 */
package com.cyvitix.smartLink.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.BarcodeCaptureActivity;
import com.cyvitix.smartLink.Interceptor.OkhttpSingletonAuthenticator;
import com.cyvitix.smartLink.Model.KeyFobModel;
import com.cyvitix.smartLink.R;
import com.cyvitix.smartLink.TagLinkService;

import java.util.Arrays;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddKeyFob extends AppCompatActivity {
    Button mAddKeyFob;
    ImageButton mBarcodeButton;
    EditText enterKeyfob;
    private ProgressDialog progressDialog;
    /**
     * internal_id is written by FetchKeyfobTask on its background thread from the last entry of
     * the lookup result and read in its onPostExecute on the UI thread.
     */
    String enteredKeyfob, internal_id;
    /**
     * Holds the record from the most recent successful lookup; a later lookup overwrites its
     * fields rather than replacing the object.
     */
    KeyFobModel keyFobObject;
    private OkHttpClient client;
    String enteredKeyfobName;
    HashMap<String,String> keyFobname;
    /**
     * Request code passed to startActivityForResult for the scanner and matched in
     * onActivityResult to tell its result from others.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    /**
     * True only after a lookup whose record had internal_id on_shelf; it is the only gate on the
     * add button, since the grey colour does not disable the button.
     */
    boolean hasKeyFob = false;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerForLocalBroadcast in onCreate, so the receiver stops acting on a
        // destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        // Cancelling here keeps a still-showing dialog from staying attached to the window being
        // torn down.
        progressDialog.cancel();
    }
    /**
     * Handles the four actions registered in registerForLocalBroadcast; each action is tested on
     * its own, and an unlisted action does nothing.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("keyfob_paired".equals(intent.getAction())) {
                // Cancel then show resets the dialog still showing "Pairing Keyfob to SBM" so it
                // can take the cloud message.
                progressDialog.cancel();
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Adding Keyfob on Cloud");
                // The result is handled in AddKeyfob.onPostExecute, which either moves on to the
                // SBM fetch or reports failure.
                new AddKeyfob().execute((Void) null);
                Toast.makeText(getApplicationContext(), "Keyfob Paired on SBM", Toast.LENGTH_LONG).show();
                Log.d("KeyfobPairedSbm", "SBM Paired with keyfob");
            }
            if ("disconnectsbm".equals(intent.getAction())){
                Log.d("DisconnectSBMkey", "SBM Disconnected");
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "SBM DISCONNECTED", Toast.LENGTH_LONG).show();
                Intent intentHome = new Intent(AddKeyFob.this, MainActivity.class);
                intentHome.putExtra("sbm_disconnected", "");
                startActivity(intentHome);
            }
            if ("keyfobNotPaired".equals(intent.getAction())) {
                Log.d("KeyfobNotPairedSbm","SBM Not Paired with keyfob");
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(),"KEYFOB DID NOT PAIR",Toast.LENGTH_LONG).show();
                Intent intentHome=new Intent(AddKeyFob.this, MainActivity.class);
                startActivity(intentHome);
            }
            if ("refresh_Token_Expired".equals(intent.getAction())) {
                onRefreshTokenExpired();
            }
        }
    };
    /**
     * Sets up three entry points: the keyboard Done action and the scan result both start a
     * lookup, and the add button starts pairing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_keyfob);
        enterKeyfob = findViewById(R.id.enter_newkeyFob);
        mBarcodeButton = findViewById(R.id.scan_KeyFob);
        mAddKeyFob = findViewById(R.id.add_keyfob);
        progressDialog=new ProgressDialog(this);
        keyFobObject=new KeyFobModel();
        keyFobname = new HashMap<>();
        registerForLocalBroadcast();

        enterKeyfob.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action starts a lookup and returning true consumes it; any other
                // action returns false and keeps its default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Fetching details of KEYFOB");
                    // The trimmed text is the name filter for the lookup, so "  abc " is sent as
                    // "abc".
                    new FetchKeyfobTask(v.getText().toString().trim()).execute((Void) null);
                    // Logged before the task has run, so it shows the value left by the previous
                    // lookup.
                    Log.d("KeyfobPairinghas1", hasKeyFob + "");
                    return true;
                }
                return false;
            }
        });


        mBarcodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddKeyFob.this, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("scanType","cam");
                startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
        });

        mAddKeyFob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("KeyfobPairinghas",hasKeyFob+"");
                // A tap before a successful on_shelf lookup does nothing, and no message is shown.
                if(hasKeyFob){
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Pairing Keyfob to SBM");
                    Intent i = new Intent("add_keyfob");
                    // Only the secondary encryption key is put in the broadcast; the progress
                    // dialog stays up until a keyfob_paired, keyfobNotPaired or disconnectsbm
                    // broadcast cancels it.
                    i.putExtra("Keyfob",keyFobObject.getEncryptionKeySecondary());

                    Log.d("KeyfobPairing","Sending keyfob key to SBM");
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);
                }
            }
        });
    }

    /**
     * Does not call super, so instead of the default back handling a new MainActivity is started.
     */
    public void onBackPressed() {
        Intent intent=new Intent(AddKeyFob.this,MainActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes go to super unchanged.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    Log.d("barcodeValue",barcode.displayValue);
                    enterKeyfob.setText(barcode.displayValue);
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Fetching details of KEYFOB");
                    // Same lookup as the Done action, but the scanned display value is sent
                    // without trimming.
                    new FetchKeyfobTask(barcode.displayValue).execute((Void) null);

                } else{
                    Log.d("barcode", "No barcode captured, intent data is null");
                }
            } else {
                Log.d("barcode", "No barcode captured, intent data is null");
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Posts the mapping of the fetched keyfob to the current SBM and yields true only when the
     * server reports exactly one success.
     */
    private class AddKeyfob extends AsyncTask<Void, Void, Boolean> {
        private OkHttpClient client;

        AddKeyfob() {
            // The client is taken once per task when the task is built on the UI thread, before
            // doInBackground runs.
            client = OkhttpSingletonAuthenticator.getInstanceTemp(getApplicationContext()).getOkHttpClient();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return addKeyfobonCloud();
        }

        /**
         * Returns true only when the reply is HTTP 200, status is "success" in any case, and the
         * first element of response has success 1 and failed 0. For example
         * {"status":"success","response":[{"success":1,"failed":0}]} gives true, while failed 1 or
         * an empty response array gives false.
         */
        private Boolean addKeyfobonCloud() {
            String REQUEST_URL = "https://api.keyfob-cloud.example/external/sbm/mapSbmKeyfob";
            JSONObject jsonObjectforAddKeyfob = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            try {
                // If either id is not an integer, parseInt throws before the object is added, so
                // the catch leaves jsonArray empty and the request is still sent with the body [].
                jsonObjectforAddKeyfob.put("keyfob_id", Integer.parseInt(keyFobObject.getId()));
                jsonObjectforAddKeyfob.put("sbm_id", Integer.parseInt(ApplicationSettings.SBM_ID));
                // start_time is the device clock in epoch milliseconds.
                jsonObjectforAddKeyfob.put("start_time",System.currentTimeMillis());
                jsonArray.put(jsonObjectforAddKeyfob);
            } catch (Exception e) {
                Log.d("ExceptionAddKeyfob", e.toString());
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonArray.toString());
            // method("POST", ...) and post(...) both set the same POST method and body, so the
            // second call only repeats the first.
            Request request = new Request.Builder()
                    .url(REQUEST_URL)
                    .method("POST", requestBody)
                    .post(requestBody)
                    .build();
            Log.d("RequestBodyAddKeyfob",jsonArray.toString());
            // try-with-resources closes the response on every path; any network, null-body or JSON
            // error falls into the catch and yields false.
            try (Response response = client.newCall(request).execute()) {
                Log.d("ResponseBodyAddKeyfob",response.code()+""+response);
                // Checking status of server
                if (response.code() == 200) {
                    JSONObject body = new JSONObject(response.body().string());
                    Log.d("ResponseBodyAddKeyfob2", body + "");
                    if (body.get("status").toString().equalsIgnoreCase("success")) {
                        JSONArray results = body.getJSONArray("response");
                        if (results.length() > 0) {
                            JSONObject result = results.getJSONObject(0);
                            int success = result.getInt("success");
                            int failed = result.getInt("failed");
                            if(success==1 && failed==0){
                                Log.d("ResponseBodyAddKeyfob6", success +""+ failed);
                                return true;
                            }else{
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } catch (Exception e) {
                Log.d("AddKeyfob exception",e.toString());
                return false;
            }

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success the dialog is switched to "Redirecting to Homepage" and stays up until
            // SBMDetailsFetchTask ends; on failure the user stays on this screen.
            if (success) {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Keyfob added on Cloud", Toast.LENGTH_SHORT).show();
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Redirecting to Homepage");

                new SBMDetailsFetchTask(getApplicationContext()).execute((Void) null);

            } else {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Failed to Add Keyfob", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reloads the SBM tree after a mapping and returns 1 when it was stored or 2 otherwise;
     * onPostExecute acts on these two codes.
     */
    class SBMDetailsFetchTask extends AsyncTask<Void, Void, Integer> {
        String Keyfob_name;
        private OkHttpClient client;
        private Context context;

        SBMDetailsFetchTask(Context context) {
            client = OkhttpSingletonAuthenticator.getInstanceTemp(context).getOkHttpClient();
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchSBM();
        }


        /**
         * Returns 1 only for HTTP 200 with status "success", no "No records found" message and a
         * data array, which it saves through setSbmDatalistPref. A missing data array, a "No
         * records found" message, another status or code, and any exception all end in 2.
         */
        private int fetchSBM() {
            ApplicationSettings applicationSettings = new ApplicationSettings(context);
            // The barcode comes from the static ApplicationSettings.SBM_BARCODE and is appended to
            // the query string as is.
            String requestUrl = "https://api.keyfob-cloud.example/external/sbm/sbmTree"+"?barcode="+ApplicationSettings.SBM_BARCODE;

            Request request = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
            Log.d("Url_tenant_SBM", request.url() + " " + request.headers() + " " + request);
            try (Response response = client.newCall(request).execute()) {
                Log.d("ResponseSBM",response+"status code: "+response.code());
                // Checking status of server
                if (response.code() == 200) {
                    JSONObject body = new JSONObject(response.body().string());
                    Log.d("ResponseBody", body + "");
                    if (body.get("status").toString().equalsIgnoreCase("success")) {
                        // The empty branch makes "No records found" fall through to the final
                        // return 2, the same as a failure.
                        if(body.has("message") && body.getString("message").equalsIgnoreCase("No records found")){
                        }
                        else {
                            try {
                                JSONArray sbmEachData=body.getJSONArray("data");
                                Log.d("sbmDataFromKeyfob",sbmEachData+"");
                                // The array is saved as its JSON text.
                                applicationSettings.setSbmDatalistPref(context,sbmEachData.toString());
                                return 1;
                            } catch (JSONException e) {
                                Log.d("sbmP",e+"");
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.d("login exception",e.toString());
                return 2;
            }
            return 2;
        }

        @Override
        protected void onPostExecute(final Integer checkSBM) {
            // fetchSBM returns only 1 or 2, so one of these branches always runs.
            if (checkSBM == 1) {
                progressDialog.cancel();
                Intent i=new Intent(AddKeyFob.this,MainActivity.class);
                i.putExtra("keyFobPaired",true);
                startActivity(i);
            } else if (checkSBM == 2) {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Failed to Redirect", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Looks up a keyfob by name and copies the matching record into keyFobObject and internal_id
     * for the add button and AddKeyfob to use.
     */
    private class FetchKeyfobTask extends AsyncTask<Void, Void, Boolean> {
        private OkHttpClient client;
        String keyfob;

        FetchKeyfobTask(String keyfobId) {
            this.keyfob=keyfobId;
            client = OkhttpSingletonAuthenticator.getInstanceTemp(getApplicationContext()).getOkHttpClient();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return getDetailsofkeyFob(keyfob);
        }

        /**
         * Returns true when the reply is HTTP 200 with status "success", has no message key, and
         * carries a non-empty data array whose every entry has the six fields read below. Anything
         * else, including an exception, returns false.
         */
        private Boolean getDetailsofkeyFob(String keyFobName) {

            String REQUEST_URL = "https://api.keyfob-cloud.example/external/sbm/keyfob";
            JSONObject jsonObjectforGetKeyfob = new JSONObject();
            JSONObject jsonObjectforFiltersKeyfob = new JSONObject();

            try {
                // A one-element list becomes a one-element JSON array, so a name "abc" gives the
                // body {"filters":{"name":["abc"]}}.
                jsonObjectforFiltersKeyfob.put("name",new JSONArray(Arrays.asList(keyFobName)));
                jsonObjectforGetKeyfob.put("filters",jsonObjectforFiltersKeyfob);
            } catch (Exception e) {
                Log.d("ExceptionAddKeyfob", e.toString());
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), jsonObjectforGetKeyfob.toString());
            Request request = new Request.Builder()
                    .url(REQUEST_URL)
                    .method("POST", requestBody)
                    .post(requestBody)
                    .build();
            Log.d("requestBody",jsonObjectforGetKeyfob.toString());
            try (Response response = client.newCall(request).execute()) {
                Log.d("ResponseGetKeyfob",response+""+response.body());
                // Checking status of server
                if (response.code() == 200) {
                    JSONObject body = new JSONObject(response.body().string());
                    Log.d("BodyGetKeyob", "status: " + body.opt("status"));
                    if (body.get("status").toString().equalsIgnoreCase("success")) {
                        // Any message key, whatever its text, is treated as no match, even
                        // alongside a success status.
                        if(body.has("message")){
                            return false;
                        }
                        else{
                            try {
                                JSONArray jsonArray = body.getJSONArray("data");
                                Log.d("GetKeyfobData",jsonArray.length()+" entries");
                                // no entry is no match
                                if (jsonArray.length() == 0) {
                                    return false;
                                }
                                // Each pass overwrites the same fields, so with several matches
                                // the last entry is the one kept.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // If an entry lacks a field, getString throws and the method
                                    // returns false, but fields already set from earlier entries
                                    // or earlier lookups stay in keyFobObject.
                                    keyFobObject.setId(jsonObject.getString("id"));
                                    keyFobObject.setName(jsonObject.getString("name"));
                                    keyFobObject.setEncryptionKeySecondary(jsonObject.getString("enc_key_secondary"));
                                    keyFobObject.setMacAddress(jsonObject.getString("mac_address"));
                                    keyFobObject.setEncryptionKeyPrimary(jsonObject.getString("enc_key_primary"));
                                    internal_id = jsonObject.getString("internal_id");
                                    Log.d("Internal_id_of_Keyfob", internal_id + "");
                                }
                            } catch (JSONException e) {
                                Log.d("sbmPairKey",e+"");
                                return false;
                            }
                            return true;
                        }
                    }
                    else return false;
                }
                else return false;
            } catch (Exception e) {
                Log.d("GetKeyfob exception",e.toString());
                return false;
            }
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // The comparison ignores case; any other value is treated as a keyfob already
                // taken and leaves hasKeyFob false.
                if(internal_id.equalsIgnoreCase("on_shelf")){
                    hasKeyFob = true;
                    mAddKeyFob.setBackgroundColor(Color.BLACK);
                    progressDialog.cancel();
                    Toast.makeText(getApplicationContext(), "Details Fetched", Toast.LENGTH_SHORT).show();

                }
                else{
                    hasKeyFob = false;
                    mAddKeyFob.setBackgroundColor(Color.GRAY);
                    progressDialog.cancel();
                    Toast.makeText(getApplicationContext(), "Keyfob is already attached to another SBM", Toast.LENGTH_SHORT).show();
                }

            } else {
                // A failed lookup also clears hasKeyFob, so an earlier successful match can no
                // longer be added.
                hasKeyFob = false;
                mAddKeyFob.setBackgroundColor(Color.GRAY);
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Failed to fetch details.", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * The actions here must match those tested in mMessageReceiver; registration is on this
     * activity, and onDestroy undoes it.
     */
    private void registerForLocalBroadcast() {
        IntentFilter intentFilter = new IntentFilter("keyfob_paired");
        intentFilter.addAction("disconnectsbm");
        intentFilter.addAction("keyfobNotPaired");
        intentFilter.addAction("refresh_Token_Expired");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, intentFilter);
    }
    /**
     * Stops TagLinkService, opens OTPActivity with FLAG_ACTIVITY_CLEAR_TOP, stores 0 under
     * LONG_LAST_LOGIN and finishes this activity.
     */
    private void onRefreshTokenExpired() {
        stopService(new Intent(this, TagLinkService.class));
        Intent intent = new Intent(AddKeyFob.this, OTPActivity.class);
        Log.d("OTPActivity", "onClickLogout");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ApplicationSettings applicationSettings=new ApplicationSettings(AddKeyFob.this);
        applicationSettings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN,0l);
        finish();
    }
}
