/*
 * Lets the user pick a bike RSSI threshold from -100 to -75 in steps of 5, then saves it and
 * broadcasts it locally. onCreate shows the stored value and preselects the matching picker slot.
 * A change listener keeps pickedInteger in step with the picker. The reset button writes the
 * setting, sends a BikeRssiUpdated broadcast carrying the value, and closes the activity.
 */
package com.cyvitix.smartLink;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class ResetRssiActivity extends AppCompatActivity {

    private Button resetButton;
    private NumberPicker numberPicker;
    private TextView currentRssiText;
    TextView BikeRangeInfo;

    private String[] pickerVals;
    private Long pickedInteger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_rssi);

        final ApplicationSettings applicationSettings    = new ApplicationSettings(getApplicationContext());

        currentRssiText   = findViewById(R.id.BikeRssiValue);
        resetButton       = findViewById(R.id.resetButton);
        BikeRangeInfo     =findViewById(R.id.BikeRssiInfo);

        String infoString = "Note:\n    Set -75 for very close bikes"+
                 "\n    Set -100 for far away bikes" ;

        BikeRangeInfo.setText(infoString);

        final long currentValue        =  applicationSettings.getAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE);

        currentRssiText.setText(currentValue+"");




        numberPicker=  findViewById(R.id.number_picker);
        numberPicker.setMaxValue(5);
        numberPicker.setMinValue(0);

        // Maps the stored value to a picker index: -85 gives (100 - 85) / 5 = 3, which is the
        // "-85" slot in pickerVals. The cast applies to the sum before the division.
        numberPicker.setValue((int) (100+currentValue)/5);

        // Index i must hold -100 + 5*i, matching the 0 to 5 range and the index formula above.
        pickerVals = new String[]{"-100","-95","-90","-85","-80","-75"};
        numberPicker.setDisplayedValues(pickerVals);

        // Seeds pickedInteger from the preselected slot, so pressing reset without moving the
        // picker saves the value shown.
        pickedInteger    = Long.parseLong(pickerVals[numberPicker.getValue()]);
        Log.d("defaultValue",pickedInteger+"");

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {

            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                int pickedIndex  = numberPicker.getValue();
                pickedInteger   = Long.parseLong(pickerVals[pickedIndex]);
                Log.d("picker value",pickerVals[pickedIndex]);
            }
        });




        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                // The setting is saved before any broadcast, whether or not the value changed.
                applicationSettings.setAppSetting(ApplicationSettings.STRING_RSSI_SMARTBIKE,pickedInteger);

                // Both branches send the same broadcast and differ only in the toast. The Long is
                // unboxed for the comparison with currentValue.
                if (pickedInteger==currentValue){
                    Toast.makeText(getApplicationContext(), "Same value as previously set. Writing to smartbike",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent("BikeRssiUpdated");
                    intent.putExtra("value",pickedInteger);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                }else{
                    Intent intent = new Intent("BikeRssiUpdated");
                    intent.putExtra("value",pickedInteger);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                    Toast.makeText(getApplicationContext(), "Bike Rssi threshold value updated to :"+ pickedInteger,Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        });


    }
}
