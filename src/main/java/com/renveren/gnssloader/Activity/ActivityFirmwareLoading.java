/*
 * Displays the activity_firmware_loading layout and does nothing else; it sends no service command
 * and registers no receiver.
 */
package com.renveren.gnssloader.Activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.renveren.gnssloader.R;

public class ActivityFirmwareLoading extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_firmware_loading);
    }
}
