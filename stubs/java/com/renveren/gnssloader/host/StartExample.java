/*
 * Drives MainActivity through Host against an Mb2Board holding options J and 3, and waits up to 30
 * s for a dialog or the enabled About row. It then either confirms that dialog, or prints each
 * row's state and leaves by the Back confirmation, waiting until the port and the service close.
 */
package com.renveren.gnssloader.host;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renveren.gnssloader.Activity.MainActivity;
import com.renveren.gnssloader.R;
import com.teltelio.sbas.GNSSJni;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Start example, not a test: starts GNSS Loader as a user would on the handheld given by
 * -Ddisplay (SP20 unless told otherwise) against the board stand-in, prints the main screen once
 * the board is connected, and leaves with Back, Yes. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private static final int[] ROWS = {R.id.layout_upgrade, R.id.layout_options, R.id.layout_rtx,
            R.id.layout_remove, R.id.layout_reset_gnss_board, R.id.layout_about};

    @Test
    public void start() throws Exception {
        Host host = new Host(System.getProperty("display", "SP20.1"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        try (Mb2Board board = new Mb2Board("5123A00456", "46.0", "J:31122027,3:", "2.1.0")) {
            MainActivity activity = host.launch(MainActivity.class);
            host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                    || (activity.findViewById(R.id.layout_about) != null
                    && activity.findViewById(R.id.layout_about).isEnabled()), 30000);
            host.run(300);
            if (ShadowDialog.getLatestDialog() != null) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText() + " OK");
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                host.step();
                System.out.println("GNSS Loader closed: " + activity.isFinishing());
                return;
            }
            System.out.println("GNSS Loader main screen (board connected: " + GNSSJni.isOpen() + ")");
            for (int row : ROWS) {
                ViewGroup layout = activity.findViewById(row);
                System.out.println("  " + ((TextView) layout.getChildAt(0)).getText()
                        + (layout.isEnabled() ? "  [enabled]" : "  [disabled]"));
            }
            activity.onBackPressed();
            host.run(300);
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            System.out.println("Back: " + ((TextView) confirm.findViewById(android.R.id.message)).getText() + " Yes");
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            host.runUntil(() -> !GNSSJni.isOpen() && host.service() == null, 10000);
            System.out.println("GNSS Loader closed; port open: " + GNSSJni.isOpen());
        } finally {
            host.shutdown();
        }
    }
}
