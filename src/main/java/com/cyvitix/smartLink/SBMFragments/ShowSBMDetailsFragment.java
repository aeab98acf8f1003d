/*
 * Shows the details of the connected SBM, built from the JSON list stored under the "sbdatalist"
 * preference, and lets the user switch smartness, start a VIN update, and add or delete the
 * attached keyfob. Requests to the SBM go out as local broadcasts, and the SBM's answers come back
 * through mMessageReceiver, which is registered only between onResume and onPause. An answer that
 * changes the device's state starts an AsyncTask that sends the same change to the cloud, while
 * the one shared progressDialog stays up. Once the view is built, battery levels for the SBM and
 * its keyfob are fetched. A successful keyfob delete on the cloud reloads the SBM record and
 * replaces this fragment with a fresh instance.
 */
package com.cyvitix.smartLink.SBMFragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.cyvitix.smartLink.Activity.AddKeyFob;
import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Activity.UpdateVIN;
import com.cyvitix.smartLink.ApplicationSettings;
import com.cyvitix.smartLink.BottomSheetFragment;
import com.cyvitix.smartLink.Interceptor.OkhttpSingletonAuthenticator;
import com.cyvitix.smartLink.Model.BatteryStatus;
import com.cyvitix.smartLink.Model.KeyFobModel;
import com.cyvitix.smartLink.Model.SBMModel;
import com.cyvitix.smartLink.R;
import com.cyvitix.smartLink.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Widget fields are bound only in onCreateView, so they are null before the first view is built.
 * The receiver, the click listeners and the AsyncTask callbacks all read them, so they rely on
 * that order.
 */
public class ShowSBMDetailsFragment extends Fragment{
    //declartion of variables
    private static final Logger LOG = LoggerFactory.getLogger(MainActivity.class);
    LinearLayout barcode_layout, hardwareVersion_layout,firmwareVersion_layout,macAddress_layout,dateofmapping_layout;
    LinearLayout lock_unlock_layout, smartnessTextLayout;
    TextView BarcodeId, HardwareVersion,Smartness,FirmwareVersion , VIN, MacAddress, dateofMapping, titleofKeyfob,keyfobBatteryData,ndTimeStampBattery,BatteryLevelSBM;
    TextView Keyfob_battery;
    AutoCompleteTextView keyFobAttached;
    ImageButton keyFobDropDown;
    LinearLayout vin_layout, numberOfKeyfob;
    Button deleteKeyFob,addKeyFob,updateVin, unlockLock;
    /**
     * Keyfobs parsed from the keyfobs_mapped text. Their ids are what DeleteKeyfobTask sends to
     * the cloud.
     */
    List<KeyFobModel> KEYfobList;
    /**
     * Names of the KEYfobList entries in the same order, filled in displaydatainUI. Its size sets
     * the add button's colour and enforces the one-keyfob limit in the add handler.
     */
    List<String> dropDownList;
    /**
     * Battery entries for keyfobs whose battery_level is not null, filled by
     * BatteryLevelFetchTask. setTextofKeyfobBatteryData compares only entry 0 against the selected
     * name.
     */
    ArrayList<BatteryStatus> KeyfobData;
    private ProgressDialog progressDialog;
    /**
     * Holds the last keyfob object created while parsing. The delete handler reads its secondary
     * key length.
     */
    KeyFobModel keyFob;
    /**
     * dataKeyfob is the keyfobs_mapped text with its outer quotes stripped. sbmBarcode holds the
     * barcode of the last stored record and is used to refetch that record after a delete.
     */
    String dataKeyfob,sbmBarcode;
    LinearLayout batterylevel_layoutSBM,Keyfob_battery_layout,Keyfob_ndTimeStamp_layout;
    TextView VehicleBatteryLevel;
    LinearLayout vehicleBatterylevel_layout,vehicleId_layout,sbm_layout;
    Button dfu;
    /**
     * existingVIN comes from the vin key of the stored functionality JSON and is handed to
     * UpdateVIN when that screen opens.
     */
    String existingVIN, updatedVin;
    /**
     * The immobilisation_enabled flag from the stored functionality JSON. It stays null when the
     * key is absent or nothing is stored, and onCreateView shows null the same way as true.
     */
    Boolean value;
    private int mFileType;
    /**
     * Set to -1 for no reading. BatteryLevelFetchTask sets it from the SBM's own entry, and
     * onPostExecute shows the SBM battery row only when the value is not -1.
     */
    int SBMBatteryLevel = -1;


    /**
     * One handler serves all seven actions registered in registerForLocalBroadcast. Each if tests
     * a different action string, so at most one branch runs for a given intent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //get event type

            if ("disconnectsbm".equals(intent.getAction())) {
                // getFragmentManager returns null once the fragment is detached, so the return to
                // EnterSBmFragment happens only while attached. The hide_button broadcast goes out
                // before the swap. commitAllowingStateLoss keeps the commit from throwing if state
                // has already been saved.
                if (getFragmentManager() != null) {
                    Intent hideButton = new Intent("visibledisconnectbutton");
                    hideButton.putExtra("hide_button", true);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(hideButton);
                    EnterSBmFragment addFragment = new EnterSBmFragment();
                    FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.container_fragment, addFragment, "enter sbm fragment");
                    fragmentTransaction.commitAllowingStateLoss();
                }
                if (getContext()!=null){
                    Toast.makeText(getContext(),"SBM DISCONNECTED" , Toast.LENGTH_LONG).show();
                }
            }
            // Treated as the SBM confirming that the keyfob was removed. The cloud record whose
            // name matches the text in keyFobAttached is then deleted, and DeleteKeyfobTask's
            // onPostExecute closes the dialog.
            if ("keyfob_paired".equals(intent.getAction())) {
                Toast.makeText(getContext(),"Keyfob deleted on SBM" , Toast.LENGTH_LONG).show();
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Deleting KeyFob on Cloud");
                int i;
                // i is declared outside the loop so the check below can tell a match from no
                // match. Example: one keyfob whose name matches gives break at i = 0; with no
                // match the loop ends at i = 1, which equals the size.
                for (i=0;i<KEYfobList.size(); i++) {
                    if (keyFobAttached.getText().toString().equals(KEYfobList.get(i).getName())) {
                        // Cloud ids are stored as strings and parsed here, so an id that is not
                        // numeric throws NumberFormatException inside onReceive.
                        int id = Integer.parseInt(KEYfobList.get(i).getId());
                        DeleteKeyfobTask postTask = new DeleteKeyfobTask(id);
                        postTask.execute((Void) null);
                        break;
                    }
                }
                // a name that no listed keyfob has: there is no cloud record to delete
                if (i == KEYfobList.size()) {
                    progressDialog.cancel();
                    Toast.makeText(getContext(),"Keyfob not found on Cloud" , Toast.LENGTH_LONG).show();
                }


            }
            // Answer to a smartness write. The failed_VIN extra marks failure; otherwise the
            // locked extra says whether smartness is now on. In either success case the new state
            // is shown at once and uploaded, and the upload task's onPostExecute closes the
            // dialog.
            if ("vinwritten".equals(intent.getAction())) {
                Log.d("VINPairedSbm", "VIN paired with SBM"  );
                if (!intent.hasExtra("failed_VIN")) {
                    if (intent.hasExtra("locked")) {
                        // cancel and then show again reopens the dialog with the cloud-step
                        // message in place of the SBM-step one.
                        progressDialog.cancel();
                        Toast.makeText(getContext(), "Smartness Enabled on SBM", Toast.LENGTH_LONG).show();
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Enabling SmartLink on Cloud");
                        // The third argument true selects the immobilisation payload, so the empty
                        // firmware string is not sent. The first argument becomes
                        // immobilisation_enabled.
                        UploadSbmFunctionality uploadData = new UploadSbmFunctionality(true,"",true);
                        uploadData.execute((Void) null);
                        // The labels change here, before the cloud upload reports its result. The
                        // toggle handler reads unlockLock's text to choose its next request.
                        Smartness.setText("YES");
                        unlockLock.setText("DISABLE");
                    } else {
                        progressDialog.cancel();
                        progressDialog.show();
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.setCancelable(false);
                        Toast.makeText(getContext(), "Smartness Disabled on SBM", Toast.LENGTH_LONG).show();
                        progressDialog.setMessage("Disabling SmartLink on Cloud");
                        UploadSbmFunctionality uploadData = new UploadSbmFunctionality(false,"",true);
                        uploadData.execute((Void) null);
                        Smartness.setText("NO");
                        unlockLock.setText("ENABLE");
                    }
                } else {
                    progressDialog.cancel();
                    Toast.makeText(getContext(), "Failed to update Smartness on SBM", Toast.LENGTH_LONG).show();
                }
            }
            // Ignition-on answer. The dialog closes and UpdateVIN opens, carrying the vin extra
            // only when a VIN was parsed from the stored record.
            if ("BikeStarted".equals(intent.getAction())) {
                Log.d("BikeStarted", "OpenVINPage"  );
                progressDialog.cancel();
                Context mcontext= ShowSBMDetailsFragment.this.getContext();
                Intent updateVin = new Intent(mcontext, UpdateVIN.class);
                if (existingVIN != null){
                    updateVin.putExtra("vin",existingVIN);
                }
                ShowSBMDetailsFragment.this.startActivity(updateVin);

            }
            // Ignition-off answer: no VIN screen opens. The toast tells the user what to change
            // before pressing the VIN button again.
            if ("BikeStopped".equals(intent.getAction())) {
                Log.d("BikeStopped", "BikeStopped"  );
                progressDialog.cancel();
                Toast.makeText(getContext(),"Please TURN ON the Ignition and keep the Keyfob in UNLOCK (BLUE/GREEN) mode" , Toast.LENGTH_LONG).show();
            }
            // The firmware row is filled from ApplicationSettings.FIRMWARE_VERSION, and that
            // version is uploaded as sw_ver. With false as the third argument the firmware payload
            // is chosen and the first flag is not used.
            if ("firmwareversionreceieved".equals(intent.getAction())) {
                firmwareVersion_layout.setVisibility(View.VISIBLE);
                FirmwareVersion.setText(ApplicationSettings.FIRMWARE_VERSION);
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Updating firmware version on Cloud");
                UploadSbmFunctionality updateFirmwareVersion = new UploadSbmFunctionality(true,ApplicationSettings.FIRMWARE_VERSION,false);
                updateFirmwareVersion.execute((Void) null);
            }
            // The SBM refused the delete, so nothing is sent to the cloud and only the dialog is
            // closed.
            if ("keyfobNotPaired".equals(intent.getAction())) {
                Log.d("KeyfobNotDeleted", "Keyfob not deleted on SBM"  );
                progressDialog.cancel();
                Toast.makeText(getActivity(),"Failed to delete Keyfob on SBM" , Toast.LENGTH_LONG).show();
            }

        }
    };

    /**
     * Writes nothing into outState and does not call super, so no saved state is added here for
     * this fragment.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onAttach(Context context) {
        Log.d("FragmentAttach","resumeAttach");
        super.onAttach(context);
    }

    /**
     * The receiver was already removed in onPause, so in the normal lifecycle this call finds
     * nothing left to remove.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

    }

    /**
     * Registering here and unregistering in onPause means answers only arrive while the fragment
     * is resumed. LocalBroadcastManager does not queue intents for a receiver that is not
     * registered, so an answer sent while paused is lost.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("Fragmentresume","resumeFragment");
        registerForLocalBroadcast();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Pairs with registerForLocalBroadcast in onResume, so every resume registers the receiver
        // exactly once.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);

    }

    //Oncreate , displayview is called

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d("SBMFragment","detailSBM");
        // Clears whatever the container holds before this layout is inflated into it with
        // attachToRoot false.
        if (container != null) {
            container.removeAllViews();
        }
        View view = inflater.inflate(R.layout.fragment_sbm_details, container, false);

        BarcodeId = view.findViewById(R.id.barcode_api);
        HardwareVersion = view.findViewById(R.id.hardware_version_api);
        FirmwareVersion= view.findViewById(R.id.firmware_version_api);
        VIN= view.findViewById(R.id.vin_api);
        MacAddress = view.findViewById(R.id.mac_address_api);
        dateofMapping = view.findViewById(R.id.date_of_mapping_api);
        titleofKeyfob  = view.findViewById(R.id.keyfob_mapping);
        keyFobAttached = view.findViewById(R.id.keyfob_name);
        keyFobDropDown = view.findViewById(R.id.keyfob_dropdown);
        deleteKeyFob = view.findViewById(R.id.keyfob_delete);
        addKeyFob = view.findViewById(R.id.add_new_keyfob);
        updateVin = view.findViewById(R.id.send_learn_mode);
        numberOfKeyfob = view.findViewById(R.id.number_of_keyfobs);
        lock_unlock_layout = view.findViewById(R.id.unlock_lock_learnmode_layout);
        smartnessTextLayout = view.findViewById(R.id.smartness_text_layout);
        unlockLock = view.findViewById(R.id.unlock_lock_learnmode_button);
        barcode_layout= view.findViewById(R.id.barcode_layout);
        hardwareVersion_layout= view.findViewById(R.id.hardware_version_layout);
        firmwareVersion_layout= view.findViewById(R.id.firmware_version_layout);
        vin_layout= view.findViewById(R.id.vin_layout);
        macAddress_layout= view.findViewById(R.id.mac_address_layout);
        dateofmapping_layout= view.findViewById(R.id.date_of_mapping_layout);
        KEYfobList = new ArrayList<>();
        dropDownList = new ArrayList<>();
        KeyfobData = new ArrayList<>();
        // One dialog per view, shared by the receiver, the click handlers and every task. Each
        // setMessage replaces the text of whichever step came before.
        progressDialog = new ProgressDialog(getContext());
        batterylevel_layoutSBM = view.findViewById(R.id.sbm_battery_level_layout);
        BatteryLevelSBM = view.findViewById(R.id.battery_level_api);
        Keyfob_battery_layout = view.findViewById(R.id.keyfob_battery_level_layout);
        Keyfob_ndTimeStamp_layout = view.findViewById(R.id.keyfob_timeStamp_layout);
        Keyfob_battery = view.findViewById(R.id.keyfob_battery_level);
        keyfobBatteryData = view.findViewById(R.id.details_of_keyfob_battery);
        ndTimeStampBattery = view.findViewById(R.id.nd_timeStamp_battery);
        Smartness = view.findViewById(R.id.smartness_value_api);
        // The three battery rows start hidden. BatteryLevelFetchTask and
        // setTextofKeyfobBatteryData reveal them when there is data.
        batterylevel_layoutSBM.setVisibility(View.GONE);
        Keyfob_battery_layout.setVisibility(View.GONE);
        Keyfob_ndTimeStamp_layout.setVisibility(View.GONE);
        // The stored text is a JSON array of SBM records. When nothing is stored, the parse below
        // and displaydatainUI are skipped, and only the smartness defaults and the click listeners
        // are set up.
        String sb = ApplicationSettings.getSharedPref(getActivity(),"sbdatalist");
        Log.d("sbmDatalist",sb);
        if (sb != null && sb!= ""){
            try {
                // A single SBMModel is reused for every array element. With several records, the
                // unconditional setters end with the last record's values, while hw_ver, sw_ver
                // and date_of_mapping keep an earlier value if a later record holds "null".
                SBMModel sbModel = new SBMModel();
                JSONArray array = new JSONArray(sb);
                for (int i = 0;i<array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    sbModel.setBarcodeId(jsonObj.getString("sbm_barcode"));
                    sbmBarcode= jsonObj.getString("sbm_barcode");
                    Log.d("sbm_barcode",jsonObj.getString("sbm_barcode"));
                    // org.json returns JSON null from getString as the text "null", which is why
                    // each optional field is compared with that string.
                    if (!jsonObj.getString("hw_ver").equals("null")) {
                        sbModel.setHardwareVersion(jsonObj.getString("hw_ver"));
                    }
                    if (!jsonObj.getString("sw_ver").equals("null")) {
                        sbModel.setFirmwareVersion(jsonObj.getString("sw_ver"));
                    }
                    if (!jsonObj.getString("date_of_mapping").equals("null")){
                        // date_of_mapping is read as a Unix timestamp in a long and formatted by
                        // Utils. A value that is not numeric throws and ends the whole parse in
                        // the outer catch.
                        sbModel.setDateOfMapping(Utils.getDateTimeFromUnixTimestamp(Long.parseLong(jsonObj.getString("date_of_mapping"))));
                    }
                    sbModel.setSBMId(jsonObj.getString("sbm_id"));
                    sbModel.setMacAddress(jsonObj.getString("mac_address"));
                    sbModel.setVehicleId(jsonObj.getString("vehicle_id"));
                    // These statics are read later by BatteryLevelFetchTask (barcode) and
                    // UploadSbmFunctionality (id). Each record overwrites them, so the last record
                    // wins.
                    ApplicationSettings.SBM_ID = sbModel.getSBMId();
                    ApplicationSettings.SBM_BARCODE = sbModel.getBarcodeId();
                    // The regex removes leading and trailing double quotes so a list stored as a
                    // quoted string can be parsed. Example: "\"[{...}]\"" becomes "[{...}]".
                    dataKeyfob = jsonObj.getString("keyfobs_mapped").replaceAll("^\"+|\"+$","");
                    System.out.println("keyfobs_mapped: "+dataKeyfob);
                    String functionality = jsonObj.getString("functionality");
                    String functionalityJson = functionality.replaceAll("^\"+|\"+$","");
                    System.out.println("Immobili-Result: "+functionalityJson);
                    ApplicationSettings applicationSettings = new  ApplicationSettings(getContext());
                    System.out.println("LOGIN_USER_ID : " + applicationSettings.getAppSettingString(ApplicationSettings.LOGIN_USER_ID));
                    // The check is made on the unstripped value. Any non-null value must parse as
                    // a JSON object after its quotes are stripped, or the outer catch ends the
                    // parse.
                    if (!functionality.equalsIgnoreCase("null")) {
                        JSONObject keyfobJsonData = new JSONObject(functionalityJson);
                        if (keyfobJsonData.has("vin") && !keyfobJsonData.getString("vin").equals("null")){
                            sbModel.setVIN(keyfobJsonData.getString("vin"));
                            existingVIN = sbModel.getVIN();
                            System.out.println("FunctionalityVIN: "+keyfobJsonData.getString("vin"));
                        }
                        // getBoolean accepts a JSON true or false, or the strings "true" and
                        // "false"; any other value throws JSONException.
                        if (keyfobJsonData.has("immobilisation_enabled")){
                            value = keyfobJsonData.getBoolean("immobilisation_enabled");
                        }
                    }
                }
                // Keyfob parsing has its own try, so a bad keyfob entry is logged and display
                // still runs. Entries added before the failing one stay in KEYfobList.
                try {
                    if (dataKeyfob!="" && dataKeyfob!=null) {
                        JSONArray keyfobArray = new JSONArray(dataKeyfob);
                        // An empty array leaves KEYfobList empty and sbModel without mapped
                        // keyfobs, which later shows "NO KEYFOB ATTACHED".
                        if (keyfobArray.length()>0) {
                            for (int i = 0; i < keyfobArray.length(); i++) {
                                JSONObject jsonKeyfobData = keyfobArray.getJSONObject(i);
                                keyFob = new KeyFobModel();
                                keyFob.setId(jsonKeyfobData.getString("id"));
                                keyFob.setName(jsonKeyfobData.getString("name"));
                                keyFob.setEncryptionKeySecondary(jsonKeyfobData.getString("enc_key_secondary"));
                                keyFob.setMacAddress(jsonKeyfobData.getString("mac_address"));
                                KEYfobList.add(keyFob);
                            }
                            sbModel.setKeyFobMapped(KEYfobList);
                        }
                        else {
                            System.out.println("Came here");
                        }
                    }
                }  catch (Exception e)         {
                    Log.d("ExceptionFragment1",e.toString());
                    e.printStackTrace();
                }
                // A failure while filling the views is logged here, and the smartness labels and
                // listeners below are still set up.
                try {
                    displaydatainUI(sbModel);
                }  catch (Exception e)         {
                    e.printStackTrace();
                    Log.d("ExceptionFragment2",e.toString());
                }
            }  catch (Exception e) {
                e.printStackTrace();
                Log.d("ExceptionFragment2",e.toString());
            }
        }
        // A missing flag is shown as enabled: YES with a DISABLE button, the same as an explicit
        // true.
        if (value != null) {
            if (value) {

                Smartness.setText("YES");
                unlockLock.setText("DISABLE");
            }
            else {
                Smartness.setText("NO");
                unlockLock.setText("ENABLE");
            }
        }
        else {
            Smartness.setText("YES");
            unlockLock.setText("DISABLE");
        }
        // When the flag is off, the toggle button is hidden and the margins of the smartness text
        // row are set to zero.
        if ((ApplicationSettings.FLAG_SHOW_LOCK_UNLOCK_MODE)) {
            unlockLock.setVisibility(View.VISIBLE);
        }
        else {
            LinearLayout.MarginLayoutParams marginlp = (LinearLayout.MarginLayoutParams) smartnessTextLayout.getLayoutParams();
                    marginlp.setMargins(0, 0, 0, 0);
                    smartnessTextLayout.setLayoutParams(marginlp);
                    unlockLock.setVisibility(View.GONE);
        }
        System.out.println("ShowLockUnlock"+ApplicationSettings.FLAG_SHOW_LOCK_UNLOCK_MODE);
        Log.d("StartedDisplaying","UIStarted");
        // Every listener is attached on each view build and reads the fields bound above.
        addonClickListenerOfaddKeyfob();
        addonClickListenerofUpdateVIN();
        addonClickListenerofdeleteKeyFob();
        addonClickListenerofUnlockLockMode();
        addonClickListenerofKeyfobData();
        return view;
    }

    /**
     * Called only from onCreateView after the stored record is parsed. Each text row is filled or
     * hidden, then the keyfob dropdown is set up, and the battery fetch starts when a keyfob
     * exists.
     */
    private void displaydatainUI(SBMModel sbModel) {
        Log.d("sbmdisplaybar",sbModel.getBarcodeId()+"databar");
        // A row is hidden when its value is null or empty. The layout's default visibility is kept
        // otherwise.
        if (sbModel.getBarcodeId() != ""  && sbModel.getBarcodeId() != null){
            BarcodeId.setText(sbModel.getBarcodeId());
        }
        else {
            barcode_layout.setVisibility(View.GONE);
        }
        if (sbModel.getHardwareVersion() != ""  && sbModel.getHardwareVersion() != null){
            HardwareVersion.setText(sbModel.getHardwareVersion());
        }
        else {
            hardwareVersion_layout.setVisibility(View.GONE);
        }
        if (sbModel.getFirmwareVersion() != ""  && sbModel.getFirmwareVersion() != null){
            FirmwareVersion.setText(sbModel.getFirmwareVersion());
        }
        else {
            firmwareVersion_layout.setVisibility(View.GONE);
        }
        if (sbModel.getDateOfMapping() != ""  && sbModel.getDateOfMapping() != null) {
            dateofMapping.setText(sbModel.getDateOfMapping());
        }
        else {
            dateofmapping_layout.setVisibility(View.GONE);
        }
        if (sbModel.getVIN() != ""  && sbModel.getVIN() != null) {
            VIN.setText(sbModel.getVIN());
        }
        else {
            vin_layout.setVisibility(View.GONE);
        }
        if (sbModel.getMacAddress() != ""  && sbModel.getMacAddress() != null){
            MacAddress.setText(sbModel.getMacAddress());
        }
        else {

            macAddress_layout.setVisibility(View.GONE);
        }
        // dropDownList is built from KEYfobList in the same order, so index k names KEYfobList
        // entry k. BatteryLevelFetchTask copies these names as client ids.
        if (KEYfobList.size() > 0) {
            for (int k = 0; k< KEYfobList.size(); k++) {
                dropDownList.add(KEYfobList.get(k).getName());
            }
        }
        if (dropDownList.size()>0) {
            numberOfKeyfob.setVisibility(View.VISIBLE);
        }
        else  {
            titleofKeyfob.setText("NO KEYFOB ATTACHED");
            numberOfKeyfob.setVisibility(View.GONE);
        }
        // Grey once a keyfob exists, black when none does. This matches the add handler, which
        // opens AddKeyFob only when the list is empty.
        if (dropDownList.size() >= 1) {
            addKeyFob.setBackgroundColor(Color.GRAY);
        }
        else {
            addKeyFob.setBackgroundColor(Color.BLACK);
        }

        if (KEYfobList.size()> 0) {
            // The first keyfob is preselected. No text watcher exists yet, so this does not
            // trigger a battery refresh.
            keyFobAttached.setText(dropDownList.get(0));
            ArrayAdapter adapter = new ArrayAdapter(Objects.requireNonNull(getActivity()), android.R.layout.simple_dropdown_item_1line, dropDownList);
            keyFobAttached.setAdapter(adapter);
            System.out.println("SizeofkeyfobDropDown "+ dropDownList.size() + " keyfobize" + KEYfobList.size());
        }
        // The dropdown button opens the suggestion list. It also attaches the watcher that
        // re-evaluates the battery rows when the selection changes.
        keyFobDropDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                keyFobAttached.showDropDown();
                addOnTextChangeListenerofKeyfob();
            }
        });
        Log.d("SBMFragm","SBmdet");
        // The battery request runs only when at least one keyfob is mapped. With none, the SBM
        // battery row also stays hidden.
        if (dropDownList.size() >0) {
            progressDialog.show();
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Trying to fetch the Battery Details of SBM and Keyfob");
            BatteryLevelFetchTask batteryTask = new BatteryLevelFetchTask();
            batteryTask.execute((Void) null);
        }
        updateVin.setBackgroundColor(Color.BLACK);
        // The firmware row is decided by ApplicationSettings.FIRMWARE_VERSION, overriding the
        // sw_ver result above. Example: stored sw_ver "2.0" with an empty FIRMWARE_VERSION ends
        // with the row hidden.
        if (!ApplicationSettings.FIRMWARE_VERSION.equals("")) {
            firmwareVersion_layout.setVisibility(View.VISIBLE);
            FirmwareVersion.setText(ApplicationSettings.FIRMWARE_VERSION);
        }
        else {
            firmwareVersion_layout.setVisibility(View.GONE);
        }
    }
    // function to update battery details in UI
    private void addOnTextChangeListenerofKeyfob(){
        // Only afterTextChanged acts, so each edit or dropdown pick of keyFobAttached redraws the
        // battery rows for the new text.
        keyFobAttached.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                setTextofKeyfobBatteryData();
            }
        });
    }

    /**
     * Fills the keyfob battery rows from KeyfobData entry 0 when its client id matches the
     * selected name, ignoring case. On a mismatch the rows are hidden and nothing is drawn. With
     * an empty KeyfobData, level stays 0 and the timestamp stays "".
     */
    private void setTextofKeyfobBatteryData(){
        int level = 0;
        String timeStamp = "";
        String status = "";
        if (KeyfobData.size()>0) {
            if (!KeyfobData.get(0).getClient_id().equalsIgnoreCase(keyFobAttached.getText().toString())) {
                Keyfob_battery_layout.setVisibility(View.GONE);
                Keyfob_ndTimeStamp_layout.setVisibility(View.GONE);
                return;
            }
            else {
                Keyfob_battery_layout.setVisibility(View.VISIBLE);
                Keyfob_ndTimeStamp_layout.setVisibility(View.VISIBLE);
                level = KeyfobData.get(0).getBatteryLevel();
                timeStamp = KeyfobData.get(0).getLastSeenTime();
                status = KeyfobData.get(0).getBatteryStatus();
            }
        }
        String batteryStatus = "";
        // The label uses the same 90 threshold as BatteryLevelFetchTask. Example: 95 gives "Good"
        // and 89 gives "Replace".
        if (level >= 90){
            batteryStatus = "Good";
        }
        else {
            batteryStatus = "Replace";
        }

        int length = batteryStatus.length();
        Spannable strSpan = new SpannableString(batteryStatus);
        ForegroundColorSpan foregroundColorSpanGreen = new ForegroundColorSpan(Color.rgb(94,198,57));
        ForegroundColorSpan foregroundColorSpanRed = new ForegroundColorSpan(Color.rgb(255,99,71));
        ForegroundColorSpan foregroundColorSpanYellow = new ForegroundColorSpan(Color.rgb(255,215,0));
        ForegroundColorSpan foregroundColorSpanBlue = new ForegroundColorSpan(Color.rgb(255,69,0));
        // The colour bands cover every int: 90 and up, 50 to 89, 11 to 49, and 10 or less.
        // Example: 60 colours "Replace" with the first red span, and exactly 10 falls into the
        // last branch.
        if (level >= 90) {
            strSpan.setSpan(foregroundColorSpanGreen, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (level >= 50 && level < 90) {
            strSpan.setSpan(foregroundColorSpanRed, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (level > 10 && level < 50) {
            strSpan.setSpan(foregroundColorSpanYellow, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (level <= 10){
            strSpan.setSpan(foregroundColorSpanBlue, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        keyfobBatteryData.setText(strSpan, TextView.BufferType.SPANNABLE);
        // timeStamp can be the literal "null" stored by the battery task, or "" when there is no
        // entry. Either way it goes straight to Utils.getTimeStampToLocal.
        String  time = Utils.getTimeStampToLocal(timeStamp);
        ndTimeStampBattery.setText(time);
    }

    /**
     * Asks the cloud for the latest state of the SBM and each keyfob in one POST, fills
     * SBMBatteryLevel and KeyfobData off the main thread, then shows the results in onPostExecute.
     */
    private class BatteryLevelFetchTask
            extends AsyncTask<Void, Void, Boolean> {

        /**
         * The client is taken when the task is created on the main thread, from the fragment's
         * context at that moment.
         */
        private OkHttpClient client = OkhttpSingletonAuthenticator.getInstanceTemp(getContext()).getOkHttpClient();

        @Override
        protected Boolean doInBackground(Void... voids) {
            return getDetailsofBattery();
        }

        private Boolean getDetailsofBattery() {
            ApplicationSettings applicationSettings = new  ApplicationSettings(Objects.requireNonNull(getContext()));
            final String apiurl = "https://api.cloud-service.example/external/engservice/v2/node/shadow";
            String companyName = applicationSettings.getAppSettingString(ApplicationSettings.STRING_COMPANY_NAME);
            int tenantId = applicationSettings.getAppSettingInt(ApplicationSettings.TENANT_ID);
            JSONObject filterData= new JSONObject();
            JSONObject postData= new JSONObject();
            // One slot for the SBM barcode plus one per keyfob name. Example: a single keyfob
            // "FOB1" gives [SBM_BARCODE, "FOB1"].
            String[] clientIds = new String[KEYfobList.size() +1];
            clientIds[0] = ApplicationSettings.SBM_BARCODE;
            if (KEYfobList.size() >0 ) {
                    for (int j = 0; j< dropDownList.size(); j++) {
                        clientIds[j+1] = dropDownList.get(j);
                    }
            }
            try {
                // The body has the shape {"filters":{"client_id":[...]}}. If building it fails,
                // the empty postData is still sent.
                filterData.put("client_id", new JSONArray(Arrays.asList(clientIds)));
                postData.put("filters", filterData);
            } catch (Exception e) {
                Log.d("ExceptionGetBattery", e.toString());
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postData.toString());
            Request request = new Request.Builder()
                    .url(apiurl)
                    .method("POST", requestBody)
                    .post(requestBody)
                    .build();
            Log.d("requestBody",postData.toString());
            boolean checkFlag;
            // try-with-resources closes the response on every path, including the early return
            // below.
            try (Response response = client.newCall(request).execute()) {
                if (response.code() == 200) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.d("BodyGetBattery", "" + jsonObject);
                    // Only a 200 response whose status is "success" is parsed. Any other response
                    // leaves checkFlag false.
                    if (jsonObject.get("status").toString().equalsIgnoreCase("success")) {
                        try {
                            JSONArray batteryEntries = jsonObject.getJSONArray("data");
                            for (int i = 0; i < batteryEntries.length(); i++) {
                                JSONObject jsonKeyfobData = batteryEntries.getJSONObject(i);
                                BatteryStatus batteryStatus = new BatteryStatus();
                                // The SBM's own entry gives the SBM battery level, so KeyfobData
                                // holds only keyfob entries. A keyfob with a null battery_level is
                                // not added.
                                if (jsonKeyfobData.getString("client_id").equalsIgnoreCase(ApplicationSettings.SBM_BARCODE)) {
                                    // The SBM's own entry is matched on client_id, ignoring case.
                                    // A null battery_level becomes -1 so its row stays hidden.
                                    SBMBatteryLevel = jsonKeyfobData.isNull("battery_level") ? -1 : jsonKeyfobData.getInt("battery_level");
                                } else {
                                    batteryStatus.setClient_id(jsonKeyfobData.getString("client_id"));
                                    // A JSON null timestamp is stored as the literal text "null"
                                    // rather than being left unset.
                                    if (!jsonKeyfobData.getString("nd_timestamp").equalsIgnoreCase("null")) {
                                        batteryStatus.setLastSeenTime(jsonKeyfobData.getString("nd_timestamp"));
                                        Log.d("Batterynd_timestamp", jsonKeyfobData.getString("nd_timestamp"));

                                    } else {
                                        batteryStatus.setLastSeenTime("null");
                                    }
                                    // Only keyfobs with a numeric level enter KeyfobData, with
                                    // status "Good" at 90 or more and "Replace" below.
                                    if (!jsonKeyfobData.isNull("battery_level")) {
                                        if (jsonKeyfobData.getInt("battery_level") >= 90) {
                                            batteryStatus.setBatteryStatus("Good");
                                        } else {
                                            batteryStatus.setBatteryStatus("Replace");
                                        }
                                        batteryStatus.setBatteryLevel(jsonKeyfobData.getInt("battery_level"));
                                        KeyfobData.add(batteryStatus);
                                    }
                                    else {
                                        // views are changed on the main thread only
                                        getActivity().runOnUiThread(() -> {
                                            Keyfob_battery_layout.setVisibility(View.VISIBLE);
                                            Keyfob_ndTimeStamp_layout.setVisibility(View.VISIBLE);
                                            keyfobBatteryData.setText("NA");
                                        });
                                    }
                                }
                            }
                            // True whenever the data array parsed, even if no entry matched the
                            // SBM or a keyfob.
                            checkFlag=true;
                        } catch (JSONException e) {
                            Log.d("sbmPairKey",""+e);
                            checkFlag = false;
                        }
                    }
                    else {
                        checkFlag = false;
                    }
                }
                else {
                    checkFlag = false;
                }
                return checkFlag;
            } catch (Exception e) {
                Log.d("GetBatteryexception",e.toString());
                checkFlag = false;
            }

            return checkFlag;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // On success the dialog closes and each row is shown only when it has a value. On
            // failure all three battery rows are hidden.
            if (success) {
                progressDialog.cancel();
                // The rows are shown first. setTextofKeyfobBatteryData may hide them again if
                // entry 0 is for a name other than the selected one.
                if (KeyfobData.size()>0) {
                    Keyfob_battery_layout.setVisibility(View.VISIBLE);
                    Keyfob_ndTimeStamp_layout.setVisibility(View.VISIBLE);
                    setTextofKeyfobBatteryData();
                }
                if (SBMBatteryLevel != -1) {
                    batterylevel_layoutSBM.setVisibility(View.VISIBLE);
                    // The level is shown as a percentage, e.g. 76 becomes "76%".
                    BatteryLevelSBM.setText(SBMBatteryLevel + "%");
                }
                else {
                    batterylevel_layoutSBM.setVisibility(View.GONE);
                }
            } else {
                progressDialog.cancel();
                batterylevel_layoutSBM.setVisibility(View.GONE);
                Keyfob_battery_layout.setVisibility(View.GONE);
                Keyfob_ndTimeStamp_layout.setVisibility(View.GONE);
            }

        }
    }

    /**
     * The button's current label picks the request: "ENABLE" sends learnWrite "5", any other label
     * sends "3". The dialog stays up until the receiver cancels it, typically on vinwritten.
     */
    private void addonClickListenerofUnlockLockMode() {
        unlockLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                if (unlockLock.getText().equals("ENABLE")) {
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Enabling SmartLink on SBM");
                    Intent intent = new Intent("sendlearnmode");
                    intent.putExtra("learnWrite", "5");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
                else {
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Disabling SmartLink on SBM");
                    Intent intent = new Intent("sendlearnmode");
                    intent.putExtra("learnWrite", "3");
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        });
    }
    //function to delete keyfob

    private void addonClickListenerofdeleteKeyFob(){
        // A blank name only shows a toast. Otherwise the add_keyfob broadcast carries a
        // zero-filled string: 12 characters when keyFob's secondary key has 12, and 24 for any
        // other length. The SBM's answer comes back as keyfob_paired or keyfobNotPaired.
        deleteKeyFob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (keyFobAttached.getText().toString().trim().length() >0) {
                     //All Zero value of 12/24 length
                    Log.d("DeleteKeyfob",keyFobAttached.getText().toString());
                    progressDialog.show();
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Deleting Keyfob from SBM");
                    Log.d("DeleteKeyfob",keyFobAttached.getText().toString());
                    String zero;
                    // keyFob is the last keyfob created during parsing, not looked up from the
                    // selected name.
                    if (keyFob.getEncryptionKeySecondary().length() == 12) {
                        zero = "000000000000";
                    }
                    else {
                        zero = "000000000000000000000000";
                    }
                    Intent intent = new Intent("add_keyfob");
                    intent.putExtra("Keyfob",zero);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
                else {
                    Toast.makeText(getContext(),"Please Select the Keyfob",Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Does nothing when PAIR_KEYFOB_AFTER_SBM_CONNECT is false. When it is true, AddKeyFob opens
     * only when no keyfob is mapped; otherwise a toast states the one-keyfob limit.
     */
    private void addonClickListenerOfaddKeyfob(){
        addKeyFob.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApplicationSettings.PAIR_KEYFOB_AFTER_SBM_CONNECT) {
                    if (dropDownList.size() == 0) {
                        Log.d("Addkeyfob","AddkeyfobClicked");
                        Intent in = new Intent(getContext(),AddKeyFob.class);
                        startActivity(in);
                    }
                    else {
                        Toast.makeText(getContext(),"Max 1 Keyfob can be Attached",Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    /**
     * Opens a bottom sheet with the whole KeyfobData list, passed as a Serializable argument.
     */
    private void addonClickListenerofKeyfobData(){
        Keyfob_battery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomSheetFragment bottomSheetDialogFragment = new BottomSheetFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("KeyfobData",KeyfobData);
                bottomSheetDialogFragment.setArguments(bundle);
                bottomSheetDialogFragment.show(getChildFragmentManager(),"show bottom sheet");
            }
        });
    }

    /**
     * Only asks for the ignition state. The dialog stays up until BikeStarted or BikeStopped
     * cancels it, and BikeStarted then opens UpdateVIN.
     */
    private void addonClickListenerofUpdateVIN()  {
        updateVin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Checking Ignition state");
                System.out.println("Clicked");
                Intent intent = new Intent("checkIgnition");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);

            }
        });
    }

    //Fetching keyfob and vehicle details in the background

    private class SBMDetailsFetchTask extends AsyncTask<Void, Void, Integer> {

        /**
         * Barcode sent as the query parameter of the lookup.
         */
        String barcode;
        private OkHttpClient client;
        private Context context;

        /**
         * The context is kept so the result can be written to the preference list from the
         * background thread.
         */
        SBMDetailsFetchTask(String barcodeId, Context context){
            this.barcode = barcodeId;
            client = OkhttpSingletonAuthenticator.getInstanceTemp(context).getOkHttpClient();
            this.context = context;
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return fetchSBM(barcode);
        }

        /**
         * Returns 1 when the record list was stored and 2 otherwise. Status starts at 2, so a
         * non-200 reply, a "No records found" message, a failed parse and any exception all return
         * 2.
         */
        private int fetchSBM(String barcode) {
            //sbm details
            int status = 2;
            ApplicationSettings applicationSettings = new  ApplicationSettings(getContext());
            String loginId = applicationSettings.getAppSettingString(ApplicationSettings.LOGIN_USER_ID);
            String companyName = applicationSettings.getAppSettingString(ApplicationSettings.STRING_COMPANY_NAME);
            final String apiurl = "https://api.cloud-service.example/external/sbm/sbmTree?barcode="+barcode;

            Request request = new Request.Builder()
                    .url(apiurl)
                    .get()
                    .build();
            Log.d("Url_tenant_SBM", request.url() + " " + request.headers() + " " + request);
            try (Response response = client.newCall(request).execute()) {
                Log.d("ResponseSBM", response + "status code: " + response.code());
                if (response.code() == 200) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.d("ResponseBody", "" + jsonObject);
                    if (jsonObject.get("status").toString().equalsIgnoreCase("success")) {
                        String checkNoRecordFound = "No records found";
                        // A "success" reply whose message is "No records found" leaves both the
                        // stored list and the status unchanged.
                        if (!jsonObject.has("message") || !jsonObject.getString("message").equalsIgnoreCase(checkNoRecordFound)) {
                            try {
                                JSONArray sbmDataList = jsonObject.getJSONArray("data");
                                Log.d("sbmDataFromKeyfob", "" + sbmDataList);
                                // Overwrites the stored list, which the rebuilt fragment's
                                // onCreateView reads back.
                                applicationSettings.setSbmDatalistPref(context, sbmDataList.toString());
                                status = 1;
                            } catch (JSONException e) {
                                Log.d("sbmP",""+e);
                                status = 2;
                            }
                        }
                    }
                } else {
                    status = 2;
                }

            } catch (Exception e) {
                Log.d("login exception",e.toString());
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer success) {
            // Any status other than 1 or 2 would leave the dialog open; fetchSBM returns only
            // those two values.
            if (success == 1) {
                progressDialog.cancel();
                if (getContext() != null){
                    Toast.makeText(getContext(),"Page Refreshed", Toast.LENGTH_LONG).show();
                }
                // This replaces the current fragment with a new instance, so onCreateView runs
                // again against the saved list. A plain commit throws if state has already been
                // saved, as when the app went to the background meanwhile.
                if (getFragmentManager() != null) {
                    ShowSBMDetailsFragment sbmDetailsFragment = new ShowSBMDetailsFragment();
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.replace(R.id.container_fragment,sbmDetailsFragment, "show sbm fragment");
                    transaction.commitAllowingStateLoss();
                }
            } else if (success == 2) {
                progressDialog.cancel();
                if (getContext() != null) {
                    Toast.makeText(getContext(),"Failed to load the Data", Toast.LENGTH_LONG).show();
                }
            }
        }
    }


    //DeleteKeyfob
    private class DeleteKeyfobTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Cloud id of the keyfob, already parsed from its string form by the receiver.
         */
        int keyfob;
        private OkHttpClient client;
        DeleteKeyfobTask(int id){
            this.keyfob=id;
            client = OkhttpSingletonAuthenticator.getInstanceTemp(getContext()).getOkHttpClient();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return DeleteKeyfob(keyfob);
        }

        /**
         * Sends a PUT whose body lists the keyfob id. The delete counts as done only when the
         * first response entry reports exactly one success and no failure.
         */
        private Boolean DeleteKeyfob(int id) {
            ApplicationSettings applicationSettings = new  ApplicationSettings(getContext());
            final String apiurl = "https://api.cloud-service.example/external/sbm/sbmKeyfobMap";
            String loginId = applicationSettings.getAppSettingString(ApplicationSettings.LOGIN_USER_ID);
            String companyName = applicationSettings.getAppSettingString(ApplicationSettings.STRING_COMPANY_NAME);
            JSONObject postData= new JSONObject();
            try {
                JSONArray keyfobIdArray = new JSONArray();
                // Example: id 7 gives the body {"id":[7]}.
                keyfobIdArray.put(id);
                postData.put("id",keyfobIdArray);
            }
            catch (Exception e){
                Log.d("ExceptionAddKeyfob",e.toString());
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postData.toString());
            Request request = new Request.Builder()
                    .url(apiurl)
                    .method("PUT", requestBody)
                    .put(requestBody)
                    .build();
            Log.d("requestBodyDelete",postData.toString() + " " + request.url() + " " + request.headers() + " " + request);
            boolean deleted = false;
            try (Response response = client.newCall(request).execute()) {
                Log.d("ResponseDeleteKeyfob1", response.code() + "" + response);
                if (response.code() == 200) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.d("ResponseDeleteKeyfob2", "" + jsonObject);
                    if (jsonObject.get("status").toString().equalsIgnoreCase("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("response");
                        if (jsonArray.length() > 0) {
                            JSONObject jsonObj = jsonArray.getJSONObject(0);
                            int success = jsonObj.getInt("success");
                            int failed = jsonObj.getInt("failed");
                            // Example: {"success":1,"failed":0} returns true, while
                            // {"success":0,"failed":1} or an empty response array returns false.
                            if (success == 1 && failed == 0) {
                                Log.d("ResponseDeleteKeyfob6", "" + success + failed);
                                deleted = true;
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                Log.d("login exception",e.toString());
            }
            return deleted;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A successful cloud delete chains straight into a refresh, and the dialog stays up
            // until SBMDetailsFetchTask finishes. A fragment that has left its screen shows nothing.
            if (getContext() == null) {
                progressDialog.cancel();
                return;
            }
            if (success) {
                Toast.makeText(getContext(),"Keyfob deleted on Cloud",Toast.LENGTH_SHORT).show();
                progressDialog.cancel();
                progressDialog.show();
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Refreshing the Page");
                new SBMDetailsFetchTask(sbmBarcode,getContext()).execute((Void) null);
            } else {
                progressDialog.cancel();
                Toast.makeText(getContext(),"Failed to delete Keyfob",Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Sends one of two updates for the current SBM to the cloud and shows the result. The
     * isImmobilize flag picks the immobilisation state or the firmware version.
     */
    private class UploadSbmFunctionality extends AsyncTask<Void, Void, Boolean> {

        /**
         * This task's own flag, separate from the fragment's Boolean field of the same name.
         */
        boolean value;
        private OkHttpClient client;
        String firmware;
        boolean isImmobile;
        UploadSbmFunctionality(boolean flag, String firmwareVersion, boolean isImmobilize){
            value = flag;
            client = OkhttpSingletonAuthenticator.getInstanceTemp(getContext()).getOkHttpClient();
            this.firmware = firmwareVersion;
            this.isImmobile = isImmobilize;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return uploadStateofVIN(value, firmware, isImmobile);
        }

        /**
         * Builds one of two payloads. Example with SBM_ID "42":
         * {"sbm_id":42,"functionality":{"immobilisation_enabled":true}} or
         * {"sbm_id":42,"sw_ver":"1.4"}.
         */
        private Boolean uploadStateofVIN(boolean value,String firmwareVersion, boolean isImmobillisationEnable) {
            ApplicationSettings applicationSettings = new  ApplicationSettings(getContext());
            final String apiurl = "https://api.cloud-service.example/external/sbm/sbm";
            String loginId = applicationSettings.getAppSettingString(ApplicationSettings.LOGIN_USER_ID);
            String companyName = applicationSettings.getAppSettingString(ApplicationSettings.STRING_COMPANY_NAME);
            JSONObject postfunctionalityData = new JSONObject();
            JSONObject postData= new JSONObject();

            try {
                if (isImmobillisationEnable) {
                    // If SBM_ID is not an integer, parseInt throws before any key is put, and an
                    // empty object is sent.
                    postData.put("sbm_id", Integer.parseInt(ApplicationSettings.SBM_ID));
                    postfunctionalityData.put("immobilisation_enabled", value);
                    postData.put("functionality", postfunctionalityData);
                }
                else {
                    postData.put("sbm_id", Integer.parseInt(ApplicationSettings.SBM_ID));
                    postData.put("sw_ver", firmwareVersion);
                }
            }
            catch (Exception e) {
                System.out.println("UploadFunctionality " + e);
            }
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), postData.toString());
            Request request = new Request.Builder()
                    .url(apiurl)
                    .method("PUT", requestBody)
                    .put(requestBody)
                    .build();

            Log.d("requestBody_Func",postData.toString());
            boolean checkFlag;
            try (Response response = client.newCall(request).execute()) {
                Log.d("Response_Func", response + "" + response.body());
                // True only for a 200 response whose status is "success". Any exception, including
                // a body that is not JSON, gives false.
                if (response.code() == 200) {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    Log.d("Response_Func_1", "" + jsonObject);
                    if (jsonObject.get("status").toString().equalsIgnoreCase("success")) {
                        checkFlag = true;
                    } else {
                        checkFlag = false;
                    }
                } else {
                    checkFlag = false;
                }
            } catch (Exception e) {
                Log.d("Immobilise_exception",e.toString());
                checkFlag = false;
            }
            return checkFlag;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A fragment that has left its screen only closes the dialog and shows no toast.
            if (getContext() == null) {
                progressDialog.cancel();
                return;
            }
            if (success) {
                if (isImmobile) {
                    progressDialog.cancel();
                    Toast.makeText(getContext(), "Smartness Updated on Cloud", Toast.LENGTH_SHORT).show();
                }
                else {
                    progressDialog.cancel();
                    Toast.makeText(getContext(), "Updated Firmware Version on Cloud", Toast.LENGTH_SHORT).show();
                }
            } else {
                progressDialog.cancel();
                Toast.makeText(getContext(),"Failed to upload on Cloud",Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Registers the seven actions that mMessageReceiver handles. Called from onResume and undone
     * in onPause.
     */
    private void registerForLocalBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("disconnectsbm");
        intentFilter.addAction("keyfob_paired");
        intentFilter.addAction("vinwritten");
        intentFilter.addAction("firmwareversionreceieved");
        intentFilter.addAction("BikeStarted");
        intentFilter.addAction("BikeStopped");
        intentFilter.addAction("keyfobNotPaired");
        // LocalBroadcastManager is a single instance per process, so registering through
        // getActivity() here reaches the same instance that the getContext() calls use to
        // unregister.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, intentFilter);

    }

}
