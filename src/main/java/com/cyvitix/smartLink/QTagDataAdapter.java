/*
 * Binds each QTagData item to a list row and wires the row's buttons to barcode scanning, photo
 * capture and ending a trip. getView fills the row from app settings, the item's battery,
 * temperature and breach readings, and the tag's sync record in the local database. Scan and
 * camera screens are started with startActivityForResult on the hosting Activity, so their results
 * go to that Activity. The end-trip path builds a JSON object with the client id and uploads it
 * through CloudInterface on a worker thread in EndTripTask; when the upload succeeds, a
 * RecordKeyFetch runs. Both EndjObj and ci are replaced on every getView call, and click handlers
 * read whatever those fields hold when they run.
 */
package com.cyvitix.smartLink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.cyvitix.gateway_library.models.TagLogData;
import com.cyvitix.gateway_library.utility.cloud.CloudInterface;
import com.cyvitix.gateway_library.utility.database.DatabaseHandler;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Also implements the whitelist-fetch callback from RecordKeyFetch; its only effect is a toast on
 * failure, in onWhitelistFetched.
 */
public class QTagDataAdapter extends ArrayAdapter<QTagData> implements RecordKeyFetch.FetchWhitelistListener {

    /**
     * Cast to Activity for inflation and for every startActivityForResult call, so any other
     * Context type fails with ClassCastException.
     */
    Context context;
    /**
     * Request code for the row's barcode button and barcode text; 9002 marks the end-trip scan, so
     * the Activity can tell the two results apart.
     */
    private static final int RC_BARCODE_CAPTURE = 9001;
    private static final int RC_BARCODE_CAPTURE_END_TRIP = 9002;
    /**
     * Recreated on each getView; the end-trip confirmation writes clientId into whichever object
     * the field holds at click time.
     */
    private JSONObject EndjObj;
    /**
     * Rebuilt from the application context on each getView and read by EndTripTask.doInBackground
     * when the task runs.
     */
    private CloudInterface ci;

    public QTagDataAdapter(Context context, ArrayList<QTagData> qTagData) {
        super(context, 0, qTagData);
        this.context = context;
    }

    /**
     * Set by createImageFile and read by galleryAddPic.
     */
    String mCurrentPhotoPath;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final QTagData qData = getItem(position);
        // Both shared fields are reset here, before the row is bound, so a later getView for any
        // row replaces the objects an earlier row's handlers will use.
        EndjObj = new JSONObject();
        ci = new CloudInterface(getContext().getApplicationContext());
        if (convertView == null) {
            // The context must be an Activity; the inflater and startActivityForResult both
            // depend on this cast.
            convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.qtag_row_item_v2, parent, false);
        }
        AppCompatImageView battery_icon = convertView.findViewById(R.id.battery_icon);
        final AppCompatTextView barcode_text = convertView.findViewById(R.id.barcode_text);
        AppCompatImageButton barcode_button = convertView.findViewById(R.id.barcode_button);

        AppCompatTextView click_text = convertView.findViewById(R.id.click_text);
        AppCompatImageButton click_icon = convertView.findViewById(R.id.click_icon);
        NumberProgressBar progress_sync = convertView.findViewById(R.id.progress_sync);

        AppCompatTextView breach_header = convertView.findViewById(R.id.breach_header);
        AppCompatTextView action_text = convertView.findViewById(R.id.action_text);
        RelativeLayout sync_completion = convertView.findViewById(R.id.sync_completion);
        RelativeLayout progress_layout = convertView.findViewById(R.id.progress_layout);
        RelativeLayout sync_layout = convertView.findViewById(R.id.sync_layout);
        RelativeLayout click_pic_layout = convertView.findViewById(R.id.click_pic_layout);

        RelativeLayout parameter_exc_view = convertView.findViewById(R.id.parameter_exc_view);
        RelativeLayout parentLayout = convertView.findViewById(R.id.parentLayout);
        RelativeLayout barcode_layout = convertView.findViewById(R.id.barcode_layout);
        // Scale factor from dp to pixels; at density 2.0 the progress text becomes 24 px and the
        // reached bar 8 px.
        float dpi = getContext().getResources().getDisplayMetrics().density;
        // Progress views are hidden first because a recycled convertView may still show another
        // item's progress.
        progress_layout.setVisibility(View.GONE);
        progress_sync.setVisibility(View.GONE);
        ApplicationSettings appSettings = new ApplicationSettings(context);
        boolean barcode = appSettings.getAppSettingBoolean(ApplicationSettings.BOOL_BARCODE);
        boolean ENDTripView = appSettings.getAppSettingBoolean(ApplicationSettings.BOOL_ENDTAG_VIEW);
        final boolean end_trip_barcodescan_enabled = appSettings.getAppSettingBoolean(ApplicationSettings.BOOL_ENDTAG_BARCODESCAN);
        boolean alert = appSettings.getAppSettingBoolean(ApplicationSettings.BOOL_ALERT);
        // The alert setting shows the exception panel and removes the parent padding; without it,
        // the panel stays hidden even when a breach exists.
        if (alert) {
            parentLayout.setPadding(0, 0, 0, 0);
            parameter_exc_view.setVisibility(View.VISIBLE);
        } else {
            parameter_exc_view.setVisibility(View.GONE);
        }
        if (barcode) {
            barcode_layout.setVisibility(View.VISIBLE);
        } else {
            barcode_layout.setVisibility(View.GONE);
        }
        if (ENDTripView) {
            click_pic_layout.setVisibility(View.VISIBLE);
        } else {
            click_pic_layout.setVisibility(View.GONE);
        }

        if (qData != null) {
            // Any completion above zero shows the bar at that value; for example, 40 draws a 40%
            // bar. Zero or less leaves it hidden.
            if (qData.getCompletionStatus() > 0) {
                progress_layout.setVisibility(View.VISIBLE);
                progress_sync.setVisibility(View.VISIBLE);
                progress_sync.setProgress(qData.getCompletionStatus());
                progress_sync.setProgressTextSize(12 * dpi);
                progress_sync.setReachedBarHeight(4 * dpi);
                progress_sync.setUnreachedBarColor(Color.GRAY);
                progress_sync.setReachedBarColor(Color.parseColor("#3498DB"));
            }
        }
        // Lookup view for data population
        CompoundCtrlLblTv name = convertView.findViewById(R.id.tv_name);
        CompoundCtrlTvTv temp = convertView.findViewById(R.id.tv_temp);
        CompoundCtrlTvTv hum = convertView.findViewById(R.id.tv_hum);
        CompoundCtrlTvTv accZ = convertView.findViewById(R.id.tv_acc_z);

        // All reading fields start hidden; only the type-10 branch below can reveal the
        // temperature field.
        temp.setVisibility(View.GONE);
        accZ.setVisibility(View.GONE);
        hum.setVisibility(View.GONE);
        CompoundCtrlTvTv temp_exc = convertView.findViewById(R.id.tv_temp_exc);
        CompoundCtrlTvTv hum_exc = convertView.findViewById(R.id.tv_hum_exc);
        CompoundCtrlTvTv accZ_exc = convertView.findViewById(R.id.tv_acc_z_exc);
        hum_exc.setVisibility(View.GONE);
        temp_exc.setVisibility(View.GONE);
        accZ_exc.setVisibility(View.GONE);

        TextView battery = convertView.findViewById(R.id.tv_node_battery);
        View battery_bar = convertView.findViewById(R.id.battery_bar);
        View battery_bar_vacant = convertView.findViewById(R.id.battery_bar_vacant);

        // This params object is changed in place for the battery bar width below.
        ViewGroup.LayoutParams batteryBarParams = battery_bar.getLayoutParams();

        click_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the end-trip scan; the barcode button and text use RC_BARCODE_CAPTURE.
                Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                // Row position, tag address and friendly name travel in the extras; AutoFocus true
                // and scanType "cam" are the same in all four scan launchers.
                intent.putExtra("position",position);
                intent.putExtra("address",qData.getTagAddress());
                intent.putExtra("clientId",qData.getFriendlyName());
                intent.putExtra("scanType","cam");
                ((Activity) context).startActivityForResult(intent, RC_BARCODE_CAPTURE_END_TRIP);
            }
        });

        click_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With end-trip scanning on, the camera intent (request 123) and the end-trip
                // scanner are both started, one right after the other.
                if(end_trip_barcodescan_enabled) {
                    dispatchTakePictureIntent();
                    Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                    intent.putExtra("AutoFocus", true);
                    intent.putExtra("position",position);
                    intent.putExtra("address",qData.getTagAddress());
                    intent.putExtra("clientId",qData.getFriendlyName());
                    intent.putExtra("scanType","cam");
                    ((Activity) context).startActivityForResult(intent, RC_BARCODE_CAPTURE_END_TRIP);
                }
                else{
                    // Without end-trip scanning, ending a trip needs confirmation and then uploads
                    // directly.
                    new AlertDialog.Builder(context).setMessage("Are you sure you want to end the trip?")
                            .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // A missing or empty friendly name blocks the upload and
                                        // only shows a toast; the JSON is still logged either way.
                                        if(qData.getFriendlyName() == null || qData.getFriendlyName().equals("")) {
                                            Toast.makeText(getContext().getApplicationContext(), "Please restart the application", Toast.LENGTH_LONG).show();
                                        }
                                        else {
                                            EndjObj.put("clientId", qData.getFriendlyName());
                                            // The task runs off the main thread; its result is
                                            // handled in EndTripTask.onPostExecute.
                                            new EndTripTask(EndjObj).execute();
                                        }
                                        Log.d("barcodeObj", EndjObj + " ");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setNegativeButton("CANCEL", null)
                            .show();
                }
            }
        });

        barcode_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("position",position);
                intent.putExtra("address",qData.getTagAddress());
                intent.putExtra("clientId",qData.getFriendlyName());
                intent.putExtra("scanType","cam");
                ((Activity) context).startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
        });

        barcode_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                intent.putExtra("AutoFocus", true);
                intent.putExtra("position",position);
                intent.putExtra("clientId",qData.getFriendlyName());
                intent.putExtra("address",qData.getTagAddress());
                intent.putExtra("scanType","cam");
                ((Activity) context).startActivityForResult(intent, RC_BARCODE_CAPTURE);
            }
        });

        // Full battery-bar width is 15 dp in pixels; at density 2.0 that is 30 px.
        final float barMaxWidth = 15 * dpi;


        float batPer = qData.getBattery();
        // Width is proportional to the battery percentage; battery 50 at density 2.0 gives 50 × 30
        // / 100 = 15 px.
        batteryBarParams.width = (int) (batPer * barMaxWidth / 100);
        battery_bar.setLayoutParams(batteryBarParams);

        // Readings above 85 are shown as their integer value; for example, 92.7 shows "92%".
        if (qData.getBattery() > 85) {
            battery.setText((int) qData.getBattery() + "%");
        } else if (qData.getBattery() > 0 && qData.getBattery() <= 85) {
            batteryBarParams.width = (int) (barMaxWidth * 85.0 / 100.0);
            battery.setText("85%");
        } else {
            // Zero or negative battery shows a blank label.
            battery.setText(" ");
        }

        TextView lastSync = convertView.findViewById(R.id.tv_node_last_sync);
        lastSync.setVisibility(View.GONE);
        // Populate the data into the template view using the data object

        if (qData.getType() == 10) {
            name.setLabel(qData.getFriendlyName());
            temp.setIcon(R.drawable.thermometer);
            if (qData.getTemperature() != null) {
                temp.setVisibility(View.VISIBLE);
                temp.setValue(qData.getTemperature() + "\u00B0C");
            }
            // A nonzero breach temperature is shown only when alerts are on, together with the
            // breach header and the coolant action text.
            if (!(qData.getBreachTemperature() == 0) && alert) {
                parameter_exc_view.setVisibility(View.VISIBLE);
                temp_exc.setVisibility(View.VISIBLE);
                temp_exc.setIcon(R.drawable.thermometer);
                temp_exc.setValue(qData.getBreachTemperature() + "\u00B0C");
                breach_header.setText("Breach:");
                action_text.setText("Add more coolant");
                temp_exc.setValueColor(R.color.red);
            }
        }
        // Status text comes from the tag's local log record. With no record it reads "No data
        // synced"; with a positive upload timestamp it shows the formatted time; otherwise it
        // reads "Sync time unavailable".
        String statusText = "";
        DatabaseHandler dbh = new DatabaseHandler(context);
        TagLogData tl = dbh.getTagLogData(qData.getTagAddress());
        if (tl == null) {
            Log.d("taglog", "null" + qData.getTagAddress());
            statusText = "(No data synced)";
        } else if (tl.uploadTimestamp > 0) {
            statusText = "(Synced: " + Utils.getDateTimeFromUnixTimestamp(tl.uploadTimestamp) + ")";
        } else {
            statusText = "(Sync time unavailable)";
        }

        // A nonempty item status is put in front; for example, status "Uploading" gives "Uploading
        // (Synced: …)".
        if (qData.getStatus() != null && !qData.getStatus().equals("")) {
            statusText = qData.getStatus() + " " + statusText;
            sync_completion.setVisibility(View.VISIBLE);
        }
        Log.d("uploadStatus", statusText + " check" + qData.getFriendlyName() + qData.getCompletionStatus());
        lastSync.setVisibility(View.VISIBLE);
        lastSync.setText(statusText);
        // Completion is hidden again here; only the checks below decide whether it finally shows.
        sync_completion.setVisibility(View.GONE);
        // A completion of exactly 100 hides the progress area and shows the completion view.
        if (qData.getCompletionStatus() == 100) {
            progress_layout.setVisibility(View.GONE);
            Log.d("row", qData.getFriendlyName());
            lastSync.setVisibility(View.VISIBLE);
            sync_completion.setVisibility(View.VISIBLE);
        }

        // Tag state is checked last and so overrides the completion checks. ADVERTISING shows the
        // sync layout and hides completion, SYNCED hides progress and shows completion, and any
        // other state hides completion even at 100.
        if (qData.getState().equals(ApplicationTaglink.Tag_State.ADVERTISING)) {
            lastSync.setVisibility(View.VISIBLE);
            lastSync.setText(statusText);
            sync_layout.setVisibility(View.VISIBLE);
            sync_completion.setVisibility(View.GONE);
        } else if (qData.getState().equals(ApplicationTaglink.Tag_State.SYNCED)) {
            progress_layout.setVisibility(View.GONE);
            lastSync.setVisibility(View.VISIBLE);
            lastSync.setText(statusText);
            sync_completion.setVisibility(View.VISIBLE);
            Log.d("row", qData.getFriendlyName());
        } else {
            sync_completion.setVisibility(View.GONE);
        }
        // return the completed view to render on screen
        return convertView;

    }

    /**
     * Only logs; the scan and camera results are delivered to the Activity that started them, not
     * here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MyAdapter", "onActivityResult");
    }

    /**
     * Starts the camera only when some activity can handle the capture intent and the output file
     * was created. The photo's content URI is passed as the output location, saved under
     * STRING_UPLOAD_URI in app settings, and the capture uses request code 123.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {

            // Create the File where the photo should go
            File photoFile = null;
            try {
                // If creation fails, photoFile stays null, so only the toast is shown and no
                // camera is started.
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(context, "Could not create the photo file", Toast.LENGTH_LONG).show();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // FileProvider turns the file into a content URI under the given authority string,
                // which must match a provider the app declares.
                Uri photoUri = FileProvider.getUriForFile(context,
                        "com.example.android.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                Log.d("uri", photoUri.toString());
                ApplicationSettings as = new ApplicationSettings(context);
                as.setAppSetting(ApplicationSettings.STRING_UPLOAD_URI,
                        photoUri.toString());
                ((Activity) context).startActivityForResult(takePictureIntent, 123);
            }
        }
    }

    /**
     * Asks the media scanner to index the saved photo; createImageFile must have run first,
     * because a null mCurrentPhotoPath makes new File throw NullPointerException.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }


    /**
     * The name uses a yyyyMMdd_HHmmss timestamp prefix, and createTempFile adds generated
     * characters before ".jpg", so two photos in the same second still get distinct files. If
     * getExternalFilesDir returns null, createTempFile falls back to the default temporary
     * directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Remember the file path for galleryAddPic
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }
    /**
     * A failed fetch shows a toast asking for a refresh; success does nothing.
     */
    @Override
    public void onWhitelistFetched(boolean success) {
        if (!success) {
            Toast.makeText(getContext().getApplicationContext(), "PLEASE REFRESH TAGLIST ", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Uploads the end-trip JSON on a background thread, then reports on the main thread.
     */
    private class EndTripTask extends AsyncTask<Void,Void,Boolean> {
        JSONObject jsonObject;
        EndTripTask( JSONObject _jsonObject){
            jsonObject = _jsonObject;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // The upload's boolean result decides the branch taken in onPostExecute.
            return ci.uploadEndTripDetails(jsonObject);
        }
        @Override
        protected void onPostExecute(Boolean success) {
            // On success a RecordKeyFetch is started with the adapter's context; on failure the
            // user is told to retry, and nothing else changes.
            if(success) {
                RecordKeyFetch rkf = new RecordKeyFetch(getContext());
                rkf.execute((Void) null);
            }
            else {
                Toast.makeText(getContext().getApplicationContext(), "FAILED TO END TRIP PLEASE TRY AGAIN", Toast.LENGTH_LONG).show();
            }
        }

    }

}
