package com.renveren.gnssloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.renveren.gnssloader.R;
import com.renveren.gnssloader.host.Host;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Host host;

    @After
    public void tearDown() {
        host.shutdown();
    }

    @Test
    public void onSp20RowsWaitBehindSpinnerAndServiceGetsCommand1() {
        host = new Host("SP20.1");
        MainActivity activity = host.launch(MainActivity.class);
        assertFalse(activity.findViewById(R.id.layout_upgrade).isEnabled());
        assertFalse(activity.findViewById(R.id.layout_about).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.service_wait_progressBar).getVisibility());
        host.step();
        Intent start = host.serviceIntents.get(0);
        assertEquals(1, start.getIntExtra("com.renveren.gnssloader.COMMAND", 0));
        assertEquals("SerialPortInterface", start.getStringExtra("com.renveren.gnssloader.BLUETOOTH_ADDRESS"));
    }

    @Test
    public void onAnotherDeviceWarnsAndFinishesOnOk() {
        host = new Host("MC10.2");
        MainActivity activity = host.launch(MainActivity.class);
        host.run(300);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Only SP20 and TDC150 devices are supported",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
        assertTrue(activity.isFinishing());
        assertTrue(host.serviceIntents.isEmpty());
    }
}
