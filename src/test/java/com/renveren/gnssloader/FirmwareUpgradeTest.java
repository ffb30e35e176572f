package com.renveren.gnssloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.renveren.gnssloader.Activity.AboutActivity;
import com.renveren.gnssloader.Activity.ActivityFirmwareLoading;
import com.renveren.gnssloader.Activity.FirmwareLoadingProgress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import static org.robolectric.Shadows.shadowOf;

/** Firmware upgrade through the app's screens, GpsService and the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest extends ConnectedApp {

    /**
     * The content is random, but the generator is seeded with the size, so the same call writes
     * the same bytes each time. The bytes are returned for comparison with what the board
     * received.
     */
    private static byte[] firmware(String name, int size) throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        Files.write(new File(downloads, name).toPath(), data);
        return data;
    }

    private ActivityFirmwareLoading openList() throws Exception {
        startConnected("", null);
        // Grants the same two permissions that Util.isHaveAllGrantsDangerousPermissions requires
        // before the list row is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return open(R.id.layout_upgrade, ActivityFirmwareLoading.class);
    }

    /** Chooses the row and presses OK; returns the progress screen. */
    private FirmwareLoadingProgress choose(ActivityFirmwareLoading screen, int row) {
        ListView list = screen.findViewById(R.id.listView1);
        // The row index is passed as both the position and the id.
        list.performItemClick(list.getChildAt(row), row, row);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.imagebtn_Ok).getVisibility());
        screen.findViewById(R.id.imagebtn_Ok).performClick();
        host.step();
        return (FirmwareLoadingProgress) top();
    }

    private String resultDialogMessage(ActivityFirmwareLoading screen, long timeoutMs) {
        // Waits until the list screen is back on top and some dialog exists, then runs 100 ms more
        // before reading the dialog's message.
        assertTrue(host.runUntil(() -> top() == screen && ShadowDialog.getLatestDialog() != null, timeoutMs));
        host.run(100);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void upgradeCopiesTheFileUpgradesAndAboutShowsTheNewVersion() throws Exception {
        // Of the three files, only the two with the sp20_upgrade prefix and a .tar extension are
        // listed; the file with the other prefix is left out.
        firmware("sp20_upgrade_47.1.tar", 10);
        byte[] data = firmware("sp20_upgrade_47.2.tar", 50000);
        firmware("tdc150_upgrade_47.2.tar", 10);
        ActivityFirmwareLoading screen = openList();
        ListView list = screen.findViewById(R.id.listView1);
        List<String> rows = rows(list);
        assertEquals(2, rows.size());
        assertTrue(rows.containsAll(List.of("sp20_upgrade_47.1.tar", "sp20_upgrade_47.2.tar")));

        // indexOf is used because the test does not assume any list order.
        FirmwareLoadingProgress progress = choose(screen, rows.indexOf("sp20_upgrade_47.2.tar"));
        List<String> seen = new ArrayList<>();
        // Records each distinct progress text in order while polling, so the 100% copy step can
        // still be checked after the text has moved on.
        assertTrue(host.runUntil(() -> {
            String now = text(progress, R.id.progressText);
            if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(now)) {
                seen.add(now);
            }
            return now.equals("Firmware upgrade in progress");
        }, 60000));
        assertTrue(seen.contains("File copy in progress 100%"));
        // The board holds the copy under the mb2_upgrade prefix, byte for byte equal to the seeded
        // source file.
        assertArrayEquals(data, board.files.get("mb2_upgrade_47.2.tar").toByteArray());
        assertTrue(host.runUntil(() -> text(progress, R.id.progressText).equals("Receiver reset"), 60000));

        assertEquals("Firmware upgrade OK", resultDialogMessage(screen, 60000));
        // The board's version becomes the one from the file name, and the About screen later reads
        // it back after OK and finishing the list.
        assertEquals("47.2", board.firmwareVersion);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.finish();
        host.step();
        main.findViewById(R.id.layout_about).performClick();
        host.step();
        AboutActivity about = (AboutActivity) top();
        assertTrue(host.runUntil(() -> text(about, R.id.firmware_version).equals("Firmware version: 47.2"), 30000));
    }

    @Test
    public void cancelDuringTheCopyDropsThePartialFileAndSaysInterrupted() throws Exception {
        // At 1,500,000 bytes the copy is slow enough to be caught between 1% and 99%, which the
        // regex checks before Cancel is pressed.
        firmware("sp20_upgrade_48.0.tar", 1500000);
        ActivityFirmwareLoading screen = openList();
        FirmwareLoadingProgress progress = choose(screen, 0);
        assertTrue(host.runUntil(() -> text(progress, R.id.progressText).matches("File copy in progress [1-9][0-9]?%"), 60000));
        progress.findViewById(R.id.btnCancel).performClick();
        // The interrupting text is set by the click itself, before any host step runs.
        assertEquals("Interrupting the file copy…", text(progress, R.id.progressText));
        assertEquals("File sending is interrupted", resultDialogMessage(screen, 60000));
        // The partial file leaves the board only later, so its removal is polled for up to 10 s.
        assertTrue(host.runUntil(() -> board.files.isEmpty(), 10000));
    }

    @Test
    public void withoutAMatchingFileTheListHoldsOneEmptyRowAndOkStaysHidden() throws Exception {
        // Neither file matches both the prefix and the .tar extension. The list therefore holds a
        // single empty row, and choosing that row keeps OK hidden.
        firmware("tdc150_upgrade_47.2.tar", 10);
        firmware("sp20_upgrade_47.2.zip", 10);
        ActivityFirmwareLoading screen = openList();
        ListView list = screen.findViewById(R.id.listView1);
        assertEquals(List.of(""), rows(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.imagebtn_Ok).getVisibility());
    }

    @Test
    public void leavingTheListScreenLetsTheScreenTurnOff() throws Exception {
        openList();
        // The list screen holds a wake lock while it is resumed; pausing the top activity must
        // release it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        host.activities.get(host.activities.size() - 1).pause();
        assertFalse(lock.isHeld());
    }

    @Test
    public void aFileGoneBeforeOkGivesTheOpenFailedMessage() throws Exception {
        firmware("sp20_upgrade_49.0.tar", 10);
        ActivityFirmwareLoading screen = openList();
        // The file is deleted after the list was built, so the row still exists but opening the
        // file fails, and nothing reaches the board.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sp20_upgrade_49.0.tar").delete();
        choose(screen, 0);
        assertEquals("Transfer of the firmware file fails Open failed: input file", resultDialogMessage(screen, 60000));
        assertFalse(board.files.containsKey("mb2_upgrade_49.0.tar"));
    }
}
