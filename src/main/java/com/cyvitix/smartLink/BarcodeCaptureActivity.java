/*
 * Runs a full-screen barcode scan and returns the first barcode Mobile Vision reads. The camera
 * source feeds frames to the detector, and the detector calls back into this activity. The camera
 * is started only once two things hold: the surface exists and camera permission is granted. Both
 * the surface callback and the permission answer therefore try to start it. The result is set from
 * the UI thread, and the finishing guard makes sure only one result and one broadcast leave per
 * scan.
 */
package com.cyvitix.smartLink;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

/**
 * The app's barcode scanner: the camera preview feeds Mobile Vision's barcode detector, and the
 * first barcode read is returned under "Barcode" with CommonStatusCodes.SUCCESS, beside the scan's own
 * extras. A scan for a tag (extra "address") is also broadcast as "BarcodeIntent" for upload.
 */
public class BarcodeCaptureActivity extends AppCompatActivity implements Detector.Processor<Barcode>, SurfaceHolder.Callback {

    /**
     * Request code for the camera permission prompt.
     */
    private static final int RC_CAMERA = 2;

    private BarcodeDetector detector;
    private CameraSource cameraSource;
    private SurfaceHolder holder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        // The detector is built with default settings, so any barcode format it supports can end
        // the scan.
        detector = new BarcodeDetector.Builder(this).build();
        // Registering this activity as processor routes every detection batch to
        // receiveDetections.
        detector.setProcessor(this);
        cameraSource = new CameraSource.Builder(this, detector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setAutoFocusEnabled(getIntent().getBooleanExtra("AutoFocus", false))
                .build();
        // Start is deferred to surfaceCreated, because the camera needs the holder stored there.
        preview.getHolder().addCallback(this);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // If permission is already held, nothing is started here; surfaceCreated starts the
            // camera alone.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, RC_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. Refusal, or an empty result from a cancelled
        // prompt, closes the scanner with no result set.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        holder = surfaceHolder;
        // Needed for the case where permission was already granted before the surface appeared.
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops frame capture while the surface is gone; the source stays built for a later start.
        cameraSource.stop();
    }

    private void startCamera() {
        // Whichever of the two callbacks arrives first returns here, and the second one starts the
        // camera.
        if (holder == null || ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            cameraSource.start(holder);
        } catch (IOException | RuntimeException e) {
            // A failed start is only logged, so the preview stays blank and the activity stays
            // open.
            Log.e("BarcodeCapture", e.toString());
        }
    }

    /** The detector's results, on its own thread: the first barcode ends the scan. */
    @Override
    public void receiveDetections(Detector.Detections<Barcode> detections) {
        SparseArray<Barcode> barcodes = detections.getDetectedItems();
        if (barcodes.size() == 0) {
            return;
        }
        // When several barcodes appear in one frame, index 0 of the sparse array wins.
        Barcode barcode = barcodes.valueAt(0);
        runOnUiThread(() -> {
            // Detections keep arriving until finish takes effect; this guard drops the later ones.
            if (isFinishing()) {
                return;
            }
            Intent scan = getIntent();
            if (scan.hasExtra("address")) {
                // Only a scan launched with "address" broadcasts; position falls back to -1 when
                // the launcher gave none.
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("BarcodeIntent")
                        .putExtra("address", scan.getStringExtra("address"))
                        .putExtra("clientId", scan.getStringExtra("clientId"))
                        .putExtra("scanType", scan.getStringExtra("scanType"))
                        .putExtra("position", scan.getIntExtra("position", -1))
                        .putExtra("barcode", barcode.displayValue));
            }
            // The result carries every extra of the launching intent plus the Barcode parcelable.
            setResult(CommonStatusCodes.SUCCESS, new Intent().putExtras(scan).putExtra("Barcode", barcode));
            finish();
        });
    }

    /**
     * Nothing to free here; the camera source is released in onDestroy.
     */
    @Override
    public void release() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the camera source and its detector for good; this instance can't restart it.
        cameraSource.release();
    }
}
