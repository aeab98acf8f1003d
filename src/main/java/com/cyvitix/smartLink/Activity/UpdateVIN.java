/*
 * Runs the screen where a user confirms or enters a VIN for the connected SBM, then records it in
 * the cloud and returns to the home screen. Each press of the submit button broadcasts a
 * learn-mode request and shows a blocking progress dialog. The receiver waits for the "vinwritten"
 * reply. On success it either uploads the VIN with UploadSbmVINFunctionality or skips the upload,
 * based on the calledApi flag the press set. Both paths end in SBMDetailsVINFetchTask, which
 * stores the SBM tree in settings and opens MainActivity. The single progressDialog is shared by
 * the click handler, the receiver and both tasks.
 */
package com.cyvitix.smartLink.Activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.Interceptor.OkhttpSingletonAuthenticator;
import com.cyvitix.smartLink.Model.SBMModel;
import com.cyvitix.smartLink.R;
import com.cyvitix.smartLink.TagLinkService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateVIN extends AppCompatActivity {
    EditText enterVIN, vehicleModel;
    Button mAddVIN;
    String modelName, newVin = "";
    int VIN_id;
    /**
     * Set by the submit press and read by the receiver when the "vinwritten" reply arrives, so it
     * links that press to the reply.
     */
    boolean calledApi = false;
    String existingVIN;
    SBMModel sbm;
    private OkHttpClient client;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_vin_to_sbm);
        enterVIN = findViewById(R.id.add_vin);
        mAddVIN = findViewById(R.id.submit_vin);
        vehicleModel = findViewById(R.id.add_vehicle_model);

        progressDialog = new ProgressDialog(this);

        // A VIN passed in by the caller pre-fills the field; without the extra the field starts
        // empty and existingVIN stays null.
        if (getIntent().hasExtra("vin")) {
            existingVIN = getIntent().getStringExtra("vin");
        }
        if (existingVIN != null)
            enterVIN.setText(existingVIN);

        // The listener and the receiver are set up only after the dialog exists, because both use
        // it.
        addOnClickListenerofAddVIN();
        registerForLocalBroadcast();
    }

    private void addOnClickListenerofAddVIN() {
        mAddVIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // only this press decides whether the VIN goes to the cloud
                calledApi = false;
                //send write mode to SBM with the same VIN
                if (existingVIN != null && existingVIN.equalsIgnoreCase(enterVIN.getText().toString())) {
                    Log.d("SendLearnMode1", "SentLearnMode_1");
                    sendLearnMode();
                    return;
                }
                // The earlier check compares untrimmed text, ignoring case, so existing "abc123"
                // and typed "ABC123" take that branch and skip the upload. Typed " ABC123 "
                // differs, trims to length 6 and lands here with an upload. Blank or
                // whitespace-only input falls to the else branch, also without an upload.
                if (enterVIN.getText().toString().trim().length() > 0) {
                    sendLearnMode();
                    // Setting the flag after the broadcast still works, because the reply is
                    // handled later on the main thread, after this click handler returns.
                    calledApi = true;
                    return;
                } else {
                    Log.d("SendLearnMode3", "SentLearnMode_3");
                    sendLearnMode();
                }
            }
        });
    }

    private void registerForLocalBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("vinwritten");
        filter.addAction("disconnectsbm");
        filter.addAction("refresh_Token_Expired");
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, filter);
    }

    /**
     * The three actions are tested one after another, but an intent carries one action, so at most
     * one branch runs per delivery.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("vinwritten".equals(intent.getAction())) {
                Log.d("VINPairedSbm", "VIN paired with SBM");
                progressDialog.cancel();
                // Success is signalled only by the absence of the "failed_VIN" extra; its presence
                // counts as failure whatever its value.
                if (!intent.hasExtra("failed_VIN")) {
                    Toast.makeText(getApplicationContext(), "VIN MAPPED", Toast.LENGTH_LONG).show();
                    ApplicationSettings.FLAG_SHOW_LOCK_UNLOCK_MODE = true;
                    if (calledApi) {
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Updating VIN on Cloud");

                        Log.d("SendLearnMode2", "SentLearnMode_2");
                        // The field is read when the reply arrives, not when the button was
                        // pressed, so edits made in between are what gets uploaded.
                        String newWriteVin = enterVIN.getText().toString();
                        new UploadSbmVINFunctionality(newWriteVin).execute((Void) null);

                    } else {
                        Log.d("VINPairedSbm", "VIN paired with SBM");
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Redirecting to Homepage");
                        new SBMDetailsVINFetchTask(getApplicationContext()).execute((Void) null);
                    }
                } else {
                    Log.d("VINDidNotPairedSbm", "VIN didn't paired with SBM");
                    Toast.makeText(getApplicationContext(), "Failed to Map VIN", Toast.LENGTH_LONG).show();
                }
            }
            if ("disconnectsbm".equals(intent.getAction())) {
                Log.d("DisconnectSBMVIN", "SBM Disconnected");
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "SBM DISCONNECTED", Toast.LENGTH_LONG).show();
                Intent i = new Intent(UpdateVIN.this, MainActivity.class);
                // The extra carries an empty value and serves only as a marker that MainActivity
                // can test with hasExtra.
                i.putExtra("sbm_disconnected", "");
                startActivity(i);
            }

            if ("refresh_Token_Expired".equals(intent.getAction())) {
                onRefreshTokenExpired();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver stops getting broadcasts once
        // the screen is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        progressDialog.cancel();
    }

    /**
     * Forces a new login by stopping TagLinkService and resetting the last-login time to 0. It
     * then opens OTPActivity with CLEAR_TOP and finishes this screen.
     */
    private void onRefreshTokenExpired() {
        stopService(new Intent(UpdateVIN.this, TagLinkService.class));
        Intent intent = new Intent(UpdateVIN.this, OTPActivity.class);
        Log.d("OTPActivity", "onClickLogout");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        ApplicationSettings settings = new ApplicationSettings(UpdateVIN.this);
        settings.setAppSetting(ApplicationSettings.LONG_LAST_LOGIN, 0L);
        finish();
    }

    /**
     * The dialog cannot be dismissed by the user, so it stays until the receiver cancels it on a
     * "vinwritten" or "disconnectsbm" broadcast.
     */
    void sendLearnMode() {
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setMessage("Sending Learn Mode to SBM");
        // asks the connected SBM to enter learn mode
        Intent intent = new Intent("sendlearnmode");
        intent.putExtra("learnWrite", "1");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }


    /**
     * Sends the VIN to the cloud off the main thread and reports true only on a confirmed success.
     */
    private class UploadSbmVINFunctionality extends AsyncTask<Void, Void, Boolean> {
        private OkHttpClient client;
        String value;

        UploadSbmVINFunctionality(String value) {
            this.value = value;
            // The client is fetched in the constructor, which runs on the main thread where the
            // task is created.
            client = OkhttpSingletonAuthenticator.getInstanceTemp(getApplicationContext()).getOkHttpClient();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return uploadVIN(value);
        }

        private Boolean uploadVIN(String value) {

            String url = "https://api.vendor.example/external/sbm/sbm";

            JSONObject functionality = new JSONObject();
            JSONObject func_VINjson = new JSONObject();
            try {
                // Builds a body like {"sbm_id":12,"functionality":{"vin":"ABC123"}}. A non-numeric
                // SBM_ID throws before any key is added; the exception is only printed and the
                // request still goes out as {}.
                func_VINjson.put("sbm_id", Integer.parseInt(ApplicationSettings.SBM_ID));
                functionality.put("vin", value);
                func_VINjson.put("functionality", functionality);
            } catch (Exception e) {
                System.out.println("UploadFunctionality " + e);
            }

            final MediaType JSON = MediaType.parse("application/json");
            RequestBody body = RequestBody.create(JSON, func_VINjson.toString());
            // Both method("PUT", body) and put(body) set the same verb and body, so the request is
            // a single PUT.
            Request requestUpVIN = new Request.Builder()
                    .url(url)
                    .method("PUT", body)
                    .put(body)
                    .build();
            Log.d("requestBody_UpVIN", "" + func_VINjson.toString());
            // Try-with-resources closes the response on every path. Any exception, including a
            // missing "status" key in the reply, ends in the return false below.
            try (Response response = client.newCall(requestUpVIN).execute()) {
                Log.d("Response_UpVIN", "" + response + response.body());
                if (response.code() == 200) {
                    JSONObject obj_response = new JSONObject(response.body().string());
                    Log.d("Response_UpVIN_1", "" + obj_response);
                    // The status check ignores case, so "SUCCESS" also counts.
                    if (obj_response.get("status").toString().equalsIgnoreCase("success"))
                        return true;
                    return false;
                } else return false;
            } catch (Exception e) {
                Log.d("UpVIN exception", e.toString());
            }

            return false;


        }

        @Override
        protected void onPostExecute(Boolean result) {
            // the screen is gone, and with it the window the dialog would show on
            if (isDestroyed()) {
                return;
            }
            // The dialog is reset and relabelled instead of dismissed, so it stays up while the
            // follow-up fetch runs.
            if (result) {
                progressDialog.cancel();
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Redirecting to Homepage");
                new SBMDetailsVINFetchTask(getApplicationContext()).execute((Void) null);
                Toast.makeText(getApplicationContext(), "VIN Updated on Cloud", Toast.LENGTH_SHORT).show();
                Log.d("UpdateVIN", "API executed");
            } else {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Failed to upload on Cloud", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fetches the SBM tree for the current barcode and returns 1 when the data was stored, 2 for
     * any failure.
     */
    class SBMDetailsVINFetchTask extends AsyncTask<Void, Void, Integer> {
        private OkHttpClient client;
        private Context context;

        SBMDetailsVINFetchTask(Context context) {
            client = OkhttpSingletonAuthenticator.getInstanceTemp(context).getOkHttpClient();
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return fetchSBM();
        }

        private int fetchSBM() {
            // Built from the application context passed in, so saving the result does not depend
            // on this activity.
            ApplicationSettings settings = new ApplicationSettings(context);
            String url = "https://api.vendor.example/external/sbm/sbmTree?barcode=" + ApplicationSettings.SBM_BARCODE;
            Request request = new Request.Builder()
                    .url(url)
                    .get()
                    .build();
            Log.d("Url_tenant_SBM", request.url() + " " + request.headers() + " " + request);
            try (Response response = client.newCall(request).execute()) {
                Log.d("ResponseSBM", response + "status code: " + response.code());
                if (response.code() == 200) {
                    JSONObject responseBody = new JSONObject(response.body().string());
                    Log.d("ResponseBody", responseBody + "");
                    if (responseBody.get("status").toString().equalsIgnoreCase("success")) {
                        try {
                            // A "success" reply whose message is "No records found" is treated as
                            // a failure, so nothing is stored.
                            if (responseBody.has("message") && responseBody.getString("message").equalsIgnoreCase("No records found")) {
                                return 2;
                            }
                            JSONArray sbmDataFromKeyfob = responseBody.getJSONArray("data");
                            Log.d("sbmDataFromKeyfob", sbmDataFromKeyfob + "");
                            // The "data" array is saved as a JSON string, replacing whatever SBM
                            // list was stored before.
                            settings.setSbmDatalistPref(context, sbmDataFromKeyfob.toString());
                            return 1;
                        } catch (JSONException e) {
                            Log.d("sbmP", e + "");
                            return 2;
                        }
                    } else return 2;
                } else return 2;
            } catch (Exception e) {
                Log.d("UpdateVInExcep", e.toString());
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer res) {
            // Only 1 leads to the home screen; 2 leaves the user here with a toast so they can
            // retry the press.
            if (res == 1) {
                progressDialog.cancel();
                Intent intent = new Intent(UpdateVIN.this, MainActivity.class);
                startActivity(intent);
            } else if (res == 2) {
                progressDialog.cancel();
                Toast.makeText(getApplicationContext(), "Failed to Redirect", Toast.LENGTH_LONG).show();
            }
        }

    }
}
