/*
 * Shows the activity_remove_option layout and logs its creation under its TAG; it has no state,
 * listeners or service calls of its own.
 */
package com.renveren.gnssloader.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.renveren.gnssloader.R;

public class ActivityRemoveOption extends AppCompatActivity {

    private static final String                 TAG = "ActivityRemoveOption";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_remove_option);

    }
}
