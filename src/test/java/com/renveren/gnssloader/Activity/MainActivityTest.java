/*
 * Robolectric tests of the main screen, built on the Host and Mb2Board helpers inherited from
 * ConnectedApp. They cover startup on a connected board, both exit-dialog answers, exiting before
 * the board is connected, the wrong-model warning, the board reset row and the boot broadcast.
 * Each test builds its own Host, either through startConnected or directly with a model string. It
 * then waits on the app with host.step, host.run or host.runUntil and checks views, dialogs, the
 * intents sent to the service and the port state reported by GNSSJni.
 */
package com.renveren.gnssloader.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.renveren.gnssloader.ConnectedApp;
import com.renveren.gnssloader.PreferenceStore;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;
import com.renveren.gnssloader.host.Host;
import com.renveren.gnssloader.host.Mb2Board;
import com.teltelio.sbas.GNSSJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ConnectedApp {

    /**
     * Shared by the exit tests: a back press, a 200 ms run so the dialog can appear, then a check
     * of its text before the dialog is returned for a button click.
     */
    private AlertDialog confirmExit(MainActivity activity) {
        activity.onBackPressed();
        host.run(200);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to exit the application?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void startOpensThePortAndEnablesTheRowsWhenTheBoardIsConnected() throws Exception {
        MainActivity activity = startConnected("", null);
        assertTrue(GNSSJni.isOpen());
        assertTrue(activity.findViewById(R.id.layout_upgrade).isEnabled());
        assertTrue(activity.findViewById(R.id.layout_reset_gnss_board).isEnabled());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.service_wait_progressBar).getVisibility());
    }

    @Test
    public void exitYesSendsCommand4StopsTheServiceAndClosesThePort() throws Exception {
        MainActivity activity = startConnected("", null);
        confirmExit(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The service stopping and the port closing are polled together for up to 10 s before the
        // test checks that the last service intent carried command 4.
        assertTrue(host.runUntil(() -> host.service() == null && !GNSSJni.isOpen(), 10000));
        assertEquals(4, lastServiceIntent().getIntExtra("com.renveren.gnssloader.COMMAND", 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitNoKeepsTheAppOpen() throws Exception {
        MainActivity activity = startConnected("", null);
        // Answering no keeps everything running; the 500 ms run gives any delayed exit work the
        // chance to show before the asserts.
        confirmExit(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(500);
        assertFalse(activity.isFinishing());
        assertTrue(GNSSJni.isOpen());
    }

    @Test
    public void exitWhileTheBoardIsStillConnectingLeavesThePortClosed() throws Exception {
        // No Mb2Board exists yet, so the connection cannot finish before exit is confirmed.
        host = new Host("SP20.1");
        MainActivity activity = host.launch(MainActivity.class);
        host.step();
        confirmExit(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> host.service() == null, 5000));
        // The board appears only after the service has stopped, and the 4 s run then shows that
        // nothing opens the port late.
        board = new Mb2Board("5123A00456", "46.0", "", null);
        host.run(4000);
        assertFalse(GNSSJni.isOpen());
    }

    @Test
    public void onSp20RowsWaitBehindSpinnerAndServiceGetsCommand1() {
        host = new Host("SP20.1");
        MainActivity activity = host.launch(MainActivity.class);
        // Before host.step the rows are disabled and the spinner shows. The step then lets the
        // first service intent go out, carrying command 1 and the serial-interface name in the
        // address extra.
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
        // A model string other than the two supported ones brings up the warning. After OK the
        // activity finishes, and no service intent is ever sent.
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

    @Test
    public void resetWaitsForTheBoardAndSaysItHasBeenReset() throws Exception {
        MainActivity activity = startConnected("", null);
        // Sets rate code 12 and the options-changed flag, so the test can see the reset change the
        // rate code to 9 and clear the flag.
        board.rateCode = 12;
        GnssLoaderApplication.INSTANCE.setOptionsHaveBeenChanged(true);
        activity.findViewById(R.id.layout_reset_gnss_board).performClick();
        // While the reset runs, the other rows are disabled and the wait indicator shows. The
        // service gets command 40 with WAIT_RESPONSE set to true.
        assertFalse(activity.findViewById(R.id.layout_about).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.wait_reset).getVisibility());
        host.step();
        assertEquals(40, lastServiceIntent().getIntExtra("com.renveren.gnssloader.COMMAND", 0));
        assertTrue(lastServiceIntent().getBooleanExtra("com.renveren.gnssloader.WAIT_RESPONSE", false));
        // The reset counts as finished once the About row is enabled again, polled for up to 20 s.
        // The extra 300 ms lets the result dialog appear.
        assertTrue(host.runUntil(() -> activity.findViewById(R.id.layout_about).isEnabled(), 20000));
        host.run(300);
        assertEquals(View.GONE, activity.findViewById(R.id.wait_reset).getVisibility());
        assertEquals("GNSS has been reset to the default settings",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(9, board.rateCode);
        assertFalse(GnssLoaderApplication.INSTANCE.isOptionsHaveBeenChanged());
    }

    @Test
    public void bootCompletedStoresTheGnssPowerStatusTrue() {
        host = new Host("SP20.1");
        // The stored value starts at false, so the final assertion shows that the boot broadcast
        // itself wrote true.
        PreferenceStore.storeStatusGnssPower(RuntimeEnvironment.getApplication(), false);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.step();
        assertTrue(PreferenceStore.getStatusGnssPower(RuntimeEnvironment.getApplication()));
    }
}
