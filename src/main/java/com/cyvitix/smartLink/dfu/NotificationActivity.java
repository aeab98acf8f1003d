package com.cyvitix.smartLink.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyvitix.smartLink.Activity.MainActivity;

public class NotificationActivity extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // with no screen of the app open, the tap opens the app
        if (isTaskRoot()) {
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }
}
