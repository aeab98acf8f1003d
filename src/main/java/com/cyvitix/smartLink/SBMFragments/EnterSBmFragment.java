package com.cyvitix.smartLink.SBMFragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.barcode.Barcode;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.BarcodeCaptureActivity;
import com.cyvitix.smartLink.Interceptor.OkhttpSingletonAuthenticator;
import com.cyvitix.smartLink.R;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EnterSBmFragment
 *
 * This class controls Entering of SBM fields
 */

public class EnterSBmFragment extends Fragment {

    //0bject Creation
    protected View mView;
    private EditText enterSBM;
    private EditText enterVIN;
    private EditText enterKeyfob;
    private AppCompatButton submit;
    private ImageButton mBarcodeSBM;
    private ImageButton mBarcodekeyfob;
    BarcodeCaptureActivity activity;
    private OkHttpClient client;
    private ProgressDialog progressDialog;
    boolean noSBMAttached = false;
    boolean isKeyfob = false;
    /**
     * These request codes tell scans apart: 9001 fills the SBM field and 9004 fills the KeyFob
     * field.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int RC_BARCODE_CAPTURE_KEYFOB = 9004;
    public EnterSBmFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    //On destry unregister Local broadcast listener that listens events on fragment
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);

    }


    @Override
    public void onPause() {
        // The dialog cannot be dismissed by the user, so it is cancelled here. Otherwise it would
        // stay on screen after the fragment leaves the foreground.
        progressDialog.cancel();
        // Registration is paired with onResume, so broadcasts are handled only while this fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    //On Resume register local broadcast listner
    @Override
    public void onResume() {
        super.onResume();
        registerForLocalBroadcast();
    }

    /**
     * onCreateView
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return View
     */

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Inflates the layout for this fragment
        Log.d("CheckingFragment","EnterSBMFragment");
        View view = inflater.inflate(R.layout.fragment_enter_sbm, container, false);
        progressDialog = new ProgressDialog(getContext());
        // The dialog is made non-dismissable so that it stays up until a fetch or connect outcome
        // cancels it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        /*
         * Initialisation of input fields and buttons of the  screen
         * Submit button to fetch details of the Entered SBM, KeyFob, VIN
         * Scan button to Scan the barcode of SBM and KeyFob
         */

        enterSBM = view.findViewById(R.id.enter_sbm);
        enterVIN = view.findViewById(R.id.enter_vin);

        // VIN stays hidden, so in practice only SBM or KeyFob can be filled.
        enterVIN.setVisibility(View.GONE);
        enterKeyfob = view.findViewById(R.id.enter_newkeyFob);
        mBarcodeSBM=view.findViewById(R.id.scan_sbm);
        mBarcodekeyfob=view.findViewById(R.id.scan_KeyFob);
        submit = view.findViewById(R.id.submit_detail);

        client = new OkHttpClient();

        //Scroll sbm, KeyFob to left
        enterSBM.setSelection(0);
        enterKeyfob.setSelection(0);

        //Listeners on the button and fields
        addOnClickListenerofSBM();
        addOnClickListenerofKeyFob();
        addOnClickListenerofVIN();
        addOnClickListenerofSBMBarcode();
        addOnClickListenerofKeyFobBarcode();
        addOnClickListenerofSubmit();

        return view;
    }

    /**
     * Method to When user clicks on submit button
     * check for SBM ,KeyFob and VIN Details
     * If details are entered then it will fetch details of SBM
     */

    private void addOnClickListenerofSubmit() {
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check values in fields if empty do not start service and fetch details of SBM
                if(((enterSBM.getText().toString().trim().length()==0)) && (enterKeyfob.getText().toString().trim().length()==0) && (enterVIN.getText().toString().trim().length()==0)){
                    Toast.makeText(getContext(),"Please fill any one of the field",Toast.LENGTH_SHORT).show();
                }
                //Check if more than one fields is entered ex SBM and KeyFob then enter only ony
                else if(((enterSBM.getText().toString().trim().length()>0)) && (enterKeyfob.getText().toString().trim().length()>0)){
                    Toast.makeText(getContext(),"Please enter only one field",Toast.LENGTH_SHORT).show();
                }

                else if(((enterSBM.getText().toString().trim().length()>0)) && (enterVIN.getText().toString().trim().length()>0)){
                    Toast.makeText(getContext(),"Please enter only one field",Toast.LENGTH_SHORT).show();
                }
                else if(((enterVIN.getText().toString().trim().length()>0)) && (enterKeyfob.getText().toString().trim().length()>0)){
                    Toast.makeText(getContext(),"Please enter only one field",Toast.LENGTH_SHORT).show();
                }

                else {
                    //Start Service only here

                    System.out.println("Testing Submit Button");
                    //If the SBM is entered in the field  show progress bar and fetch details on SBM
                    if (enterSBM.getText().toString().trim().length() > 0) {
                        progressDialog.show();
                        progressDialog.setMessage("Fetching details of SBM");
                        // The service start is broadcast before the fetch, for the same three
                        // field choices.
                        Intent i = new Intent("startTaglinkService");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

                        // The first argument becomes the query parameter name, here "barcode",
                        // "keyfob" or "vin".
                        SBMFetchTask task = new SBMFetchTask("barcode", enterSBM.getText().toString().trim(), getContext());
                        task.execute((Void) null);
                    }
                    //If the KeyFob is entered in the field  show progress bar and fetch details on SBM attached to that KeyFob
                    else if (enterKeyfob.getText().toString().trim().length() > 0) {
                        progressDialog.show();
                        progressDialog.setMessage("Fetching details of SBM");
                        // This flag is reset only when a failure message is shown. After a
                        // successful keyfob fetch it stays set for the next submit.
                        isKeyfob = true;
                        Intent i = new Intent("startTaglinkService");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

                        SBMFetchTask task = new SBMFetchTask("keyfob", enterKeyfob.getText().toString().trim(), getContext());
                        task.execute((Void) null);
                    }
                    //Fetch the details from this Entered VIN
                    else {
                        progressDialog.show();
                        progressDialog.setMessage("Fetching details of SBM");
                        Intent i = new Intent("startTaglinkService");
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

                        SBMFetchTask task = new SBMFetchTask("vin", enterVIN.getText().toString().trim(), getContext());
                        task.execute((Void) null);
                    }
                }


            }
        });
    }

    private final Handler timeoutHandler = new Handler();

    //Timer Method ends at 60 seconds
    private void timeOut() {

        // The Handler binds to the main thread's looper, where the fragment is made. A new attempt
        // drops the timer of the one before.
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getFragmentManager() != null) {
                    // The timeout only fires if the fragment registered under this tag is still
                    // resumed and the progress dialog is still up. A connect or disconnect
                    // broadcast cancels the dialog and so disarms it.
                    if (getFragmentManager().findFragmentByTag("enter sbm fragment").isResumed()) {

                        if (progressDialog.isShowing()) {
                            Log.d("ExecutedTimer4", "Started");
                            Intent i = new Intent("forcedisconnect");
                            i.putExtra("timeout_disconnect",true);
                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(i);
                        }
                    }

                }
            }
        }, 60 * 1000);
    }

    //On Click listener on Barcode field to start barcode scanner
    private void addOnClickListenerofKeyFobBarcode() {
        mBarcodekeyfob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("scanType", "cam");
                // The request code decides which field receives the scanned value in
                // onActivityResult.
                startActivityForResult(intent, RC_BARCODE_CAPTURE_KEYFOB);

            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        // A scan only fills the field when the activity reports success and returns data. The
        // static scan flag is then set for other screens to read.
        if (requestCode == RC_BARCODE_CAPTURE) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    enterSBM.setText(barcode.displayValue);
                    ApplicationSettings.BARCODE_SCAN = true;
                    Log.d("barcodeValueSBM", barcode.displayValue);
                } else {
                    Log.d("barcode", "No barcode captured, intent data is null");
                }
            }
        }

        // Unlike the SBM branch, missing data for a KeyFob scan is not logged.
        if (requestCode == RC_BARCODE_CAPTURE_KEYFOB) {
            if (resultCode == CommonStatusCodes.SUCCESS) {
                if (data != null) {
                    Barcode barcode = data.getParcelableExtra("Barcode");
                    enterKeyfob.setText(barcode.displayValue);
                    ApplicationSettings.BARCODE_SCAN = true;
                    Log.d("barcodeValueKeyfob", barcode.displayValue);
                }
            }
        }

    }

    //On Click listener on Barcode field to start barcode scanner
    private void addOnClickListenerofSBMBarcode() {

        mBarcodeSBM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(getActivity(), BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("scanType", "cam");
                startActivityForResult(intent, RC_BARCODE_CAPTURE);

            }
        });
    }
    //On Click listener on VIN field defining cusrsor is visible when user manually clicks on the field
    private void addOnClickListenerofVIN() {

        enterVIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == enterVIN.getId()) {
                    enterVIN.setCursorVisible(true);
                }
            }
        });
    }

    //On Click listener on KeyFob field defining cusrsor is visible when user manually clicks on the field
    private void addOnClickListenerofKeyFob() {
        enterKeyfob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == enterKeyfob.getId()) {
                    enterKeyfob.setCursorVisible(true);
                }
            }
        });
    }

    //On Click listener on SBM field defining cusrsor is visible when user manually clicks on the field
    private void addOnClickListenerofSBM() {
        enterSBM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getId() == enterSBM.getId()) {
                    enterSBM.setCursorVisible(true);
                }
            }
        });
    }

    private void registerForLocalBroadcast() {
        // Register to receive messages.
        // We are registering an observer (mMessageReceiver) to receive Intents
        // with actions named "connected_sbm" and "disconnectsbm".
        IntentFilter filter = new IntentFilter();
        filter.addAction("connected_sbm");
        filter.addAction("disconnectsbm");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A single intent matches at most one of these two actions, so only one branch runs.
            if ("connected_sbm".equals(intent.getAction())) {
                //SBM Connected successfully
                Log.d("SBMConnected","EnterSBM "+System.currentTimeMillis());
                progressDialog.cancel();
                if (getFragmentManager() != null) {
                    // This lets the host show its disconnect control once the SBM is connected.
                    Intent i = new Intent("visibledisconnectbutton");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

                    ShowSBMDetailsFragment showSBMDetailsFragment = new ShowSBMDetailsFragment();
                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fm.beginTransaction();
                    // add, not replace, leaves this fragment under the details fragment in the
                    // same container.
                    fragmentTransaction.add(R.id.container_fragment, showSBMDetailsFragment, "show sbm fragment");
                    Log.d("SBMShowFragment", "Adding Fragment");
                    fragmentTransaction.commit();
                }

                Toast.makeText(getContext(),"SBM CONNECTED",Toast.LENGTH_LONG).show();

            }

            if ("disconnectsbm".equals(intent.getAction())) {
                // SBM disconnected, ask the user to try again

                progressDialog.cancel();

                if (getContext() != null) {
                    Toast.makeText(getContext(), "SBM Disconnected Please Try Again!", Toast.LENGTH_LONG).show();
                }
            }

        }
    };


    public void onsbmDataFetched(boolean isSuccess) {
        Log.d("onsbmDataFetched",isSuccess+"");
        // The dialog is cancelled and shown again so that the toast appears between the two
        // phases. The dialog then stays up until a connected or disconnected broadcast, or until
        // the 60 s timeout.
        if (isSuccess) {
            progressDialog.cancel();
            Toast.makeText(getContext(),"Details Fetched",Toast.LENGTH_LONG).show();
            progressDialog.show();
            progressDialog.setMessage("Initiating connection with SBM");
            Intent i = new Intent("connect_sbm");
            // The MAC address comes from the last record stored by the fetch task.
            i.putExtra("sbmTag", ApplicationSettings.CONNECT_TO_THIS_SBM);
            Log.d("SBMPairing",ApplicationSettings.CONNECT_TO_THIS_SBM);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

            timeOut();

        } else {

            progressDialog.cancel();

            // Posting to the main looper runs the toast after the current message on the UI
            // thread, whichever thread called this.
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {

                            // A missing SBM takes precedence over the keyfob message. Each flag is
                            // cleared only when its own message is shown.
                            if (noSBMAttached) {
                              Toast.makeText(getActivity(),"No SBM attached to this Keyfob",Toast.LENGTH_SHORT).show();
                                noSBMAttached = false;
                            } else if (isKeyfob) {
                                isKeyfob = false;
                               Toast.makeText(getActivity(),"Failed to fetch the details of SBM attached to this KeyFob",Toast.LENGTH_SHORT).show();
                            } else
                               Toast.makeText(getActivity(),"Failed to fetch the details of SBM",Toast.LENGTH_SHORT).show();

                        }
                    });
        }
    }



    /**
     * Fetches SBM records off the main thread and reports the outcome back through
     * onsbmDataFetched on the main thread.
     */
    class SBMFetchTask extends AsyncTask<Void, Void, Integer> {

        private final String queryParam;
        private final String item;
        private Context context;
        private OkHttpClient newClient;


        SBMFetchTask(String queryParam, String item, Context context) {
            this.queryParam = queryParam;
            this.item = item;
            this.context = context;
            this.newClient = OkhttpSingletonAuthenticator.getInstanceTemp(context).getOkHttpClient();

        }

        @Override
        protected Integer doInBackground(Void... params) {
            return fetchSBM(queryParam, item);
        }

        //Method fetchSBM
        //Call URL and fetch data of SBM
        //Data will be stored in SharedPreference
        private int fetchSBM(String queryParam, String sbmValue) {

            ApplicationSettings smarcellUser = new ApplicationSettings(context);

            // Query value is encoded so user input cannot alter the request
            HttpUrl URL = HttpUrl.parse("https://api.sbm-portal.example/external/sbm/sbmTree").newBuilder()
                    .addQueryParameter(queryParam, sbmValue)
                    .build();
            Request request = new Request.Builder()
                    .url(URL)
                    .get().build();

            Log.d("Url_tenant_SBM",request.url()+" "+request.headers()+" "+request);

            // try-with-resources closes the response on every return path, including the early
            // returns inside.
            try (Response response = newClient.newCall(request).execute()) {
                //body of response
                Log.d("ResponseSBM", response + "status code: " + response.code());

                // Only 200 is treated as a result. Any other code, even another 2xx, returns 2.
                if (response.code() == 200) {
                    JSONObject result = new JSONObject(response.body().string());
                    Log.d("ResponseBody",""+result);


                    if (result.get("status").toString().equalsIgnoreCase("success")) {

                            // A "success" status carrying "No records found" ends the fetch as a
                            // failure before "data" is read.
                            if(result.has("message"))
                                if (result.getString("message").equalsIgnoreCase("No records found"))
                                    return  2;

                            try {
                                JSONArray sbmDataArray = result.getJSONArray("data");
                                // no record is no SBM to connect to
                                if (sbmDataArray.length() == 0) {
                                    return 2;
                                }
                                for (int i = 0; i < sbmDataArray.length(); i++) {

                                    JSONObject jsonObject = sbmDataArray.getJSONObject(i);

                                    // A barcode of the literal string "null" marks a record with
                                    // no SBM attached. The flag set here makes the failure toast
                                    // say so, and the loop stops at the first such record.
                                    if (jsonObject.getString("sbm_barcode").equals("null")) {
                                        // Written here on the background thread and read later on
                                        // the main thread.
                                        noSBMAttached = true;
                                        return 2;
                                    }
                                    // Each record overwrites the target, so with three records the
                                    // MAC of the third one is used.
                                    ApplicationSettings.CONNECT_TO_THIS_SBM = jsonObject.getString("mac_address");
                                    // The SBM screens send these with their requests.
                                    ApplicationSettings.SBM_ID = jsonObject.getString("sbm_id");
                                    ApplicationSettings.SBM_BARCODE = jsonObject.getString("sbm_barcode");
                                }

                                Log.d("sbmData", "" + sbmDataArray);
                                // The whole array is stored, not only the record whose MAC was
                                // taken.
                                smarcellUser.setSbmDatalistPref(context, sbmDataArray.toString());
                                return 1;
                            } catch (JSONException e) {
                                // A "data" value that is not an array lands here and falls through
                                // to the failure result.
                                Log.d("sbmP", "" + e);   //response data is not array is object
                                }
                            }

                        // Any status other than "success" (compared ignoring case) counts as a
                        // failure.
                        return 2;
                } else {
                    return 2;

                }
            } catch (Exception e) {

                Log.d("EnterSBM exception", e.toString());

            }
            return 2;
        }

        @Override
        protected void onPostExecute(final Integer resultCode) {
            // the user has left the screen meanwhile: there is nothing to connect or report to
            if (getContext() == null) {
                progressDialog.cancel();
                return;
            }
            if (resultCode == 1) {

                onsbmDataFetched(true);

            } else if (resultCode == 2) {

                onsbmDataFetched(false);
            }

        }

    }

}
