package com.cyvitix.smartLink;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The app's barcode scanner: returns the Barcode read under "Barcode".
 */
public class BarcodeCaptureActivity extends AppCompatActivity {
}
