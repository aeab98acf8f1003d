/*
 * Lets the user name a bike and pick a tag for it, then saves the pair and moves to the main
 * screen. The tag field autocompletes from a fixed list of four tag addresses, and it opens either
 * from typing or from the dropdown button. Pressing add checks both fields, stores a
 * SmartBikeModel through SmartDatabaseHandler and starts MainActivity.
 */
package com.cyvitix.smartLink;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.cyvitix.smartLink.Activity.MainActivity;
import com.cyvitix.smartLink.Model.SmartBikeModel;

import java.util.ArrayList;
import java.util.List;

public class AddBike extends AppCompatActivity {

    private AutoCompleteTextView mTaglist;
    private ImageButton mTaglistDropdown;
    private EditText mBikeName;
    private Button mAddBikeButton;
    private List<String> TagStrings;
    private SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_bike);
        // Suggestions come only from this fixed list; any other text typed into the field is still
        // accepted as the tag.
        TagStrings = new ArrayList<>();
        TagStrings.add("D5:6C:DE:E7:B0:A8");
        TagStrings.add("F0:30:18:C9:06:70");
        TagStrings.add("E0:F4:63:7C:F9:60");
        TagStrings.add("F8:51:A6:C1:D0:4B");
        mTaglist = findViewById(R.id.Add_Bike_Tagname_AutoCompleteTextview);
        mTaglistDropdown = findViewById(R.id.Add_Bike_Tagname_ImageButton);
        mBikeName = findViewById(R.id.BikeNameEditText);
        mAddBikeButton = findViewById(R.id.Add_Bike_Button);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        ApplicationSettings applicationSettings = new ApplicationSettings(getApplicationContext());

        ArrayAdapter<String> adapter = new   ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, TagStrings);
        mTaglist.setAdapter(adapter);
        // With a threshold of 1, suggestions appear after one typed character.
        mTaglist.setThreshold(1);


        mTaglistDropdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the suggestion list on demand, so a tag can be picked without typing
                // first.
                mTaglist.showDropDown();
            }
        });

        mAddBikeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The name is checked first, so only one field shows an error at a time; an empty
                // or whitespace-only field fails its check.
                if(mBikeName.getText().toString().trim().length()==0){
                    mBikeName.setError( "Enter Valid Bike Name" );
                }else if(mTaglist.getText().toString().trim().length()==0){
                    mTaglist.setError( "Enter Tag" );
                }else{

                    // Only the check uses trim(); the stored name and tag keep any surrounding
                    // spaces.
                    String BikeName = mBikeName.getText().toString();
                    String tagName = mTaglist.getText().toString();


                    // The model is built with false and four empty strings for its remaining
                    // fields.
                    SmartBikeModel smartBike = new SmartBikeModel(BikeName,tagName,false,"","","","");
                    SmartDatabaseHandler dbHandler = new SmartDatabaseHandler(AddBike.this);
                    dbHandler.addSmartBikeData(smartBike);
                    Intent goToMainScreen= new Intent(AddBike.this, MainActivity.class);
                    // AddBike is not finished here, so it stays on the back stack under
                    // MainActivity.
                    startActivity(goToMainScreen);
                }
            }
        });


    }
}
