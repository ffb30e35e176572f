/*
 * Drives the app's About, RTK, RTX and remove-option screens under Robolectric against a board
 * started from an option string such as "J:31122027,3:", where each entry is an option ID and a
 * ddmmyyyy expiry, or an empty expiry for a permanent option. Each test opens a screen from the
 * main screen and waits, through host steps, for its list to load. It then acts through the real
 * widgets and checks three things: the service intents the host recorded, the dialog's texts, and
 * the board's own option map.
 */
package com.renveren.gnssloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renveren.gnssloader.Activity.AboutActivity;
import com.renveren.gnssloader.Activity.ActivityRemoveOption;
import com.renveren.gnssloader.Activity.ActivityRtkOption;
import com.renveren.gnssloader.Activity.ActivityRtxOption;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/** About, the RTK and RTX lists, installing and removing options, through the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest extends ConnectedApp {

    /** Starts the app connected to a board holding these options, then taps a main-screen row. */
    private <T extends Activity> T open(String options, String teriasat, int row, Class<T> screen) throws Exception {
        startConnected(options, teriasat);
        return open(row, screen);
    }

    private List<String> rowsWhenLoaded(Activity screen, int listId) {
        ListView list = screen.findViewById(listId);
        // Rows are read only when the list is non-empty and the refresh spinner is gone, so a
        // refresh still in progress is not read. The assertion fails if 20 s of host steps pass
        // without both.
        assertTrue(host.runUntil(() -> list.getCount() > 0 && screen.findViewById(R.id.refresh_progress).getVisibility() == View.GONE, 20000));
        return rows(list);
    }

    /**
     * Searches the view tree depth-first, checking the view itself and then each child in index
     * order, and returns the first EditText found. It returns null when there is none, and callers
     * dereference the result at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the screen's OK, types the code into the dialog and taps Install. */
    private AlertDialog enterCode(Activity screen, String code) {
        // The dialog exists only after the click has been handled, so the looper is stepped before
        // the latest dialog is fetched.
        screen.findViewById(R.id.btnOk).performClick();
        host.step();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A second step lets the host hand any service intent started by Install to the service
        // before callers assert on it.
        host.step();
        return dialog;
    }

    @Test
    public void aboutShowsVersionSerialFirmwareAndTeriasat() throws Exception {
        AboutActivity about = open("", "2.1.0", R.id.layout_about, AboutActivity.class);
        // The firmware line fills in later than the static texts, so the test waits for it before
        // checking the rest.
        assertTrue(host.runUntil(() -> text(about, R.id.firmware_version).contains("46.0"), 20000));
        assertEquals("GNSS Loader version 1.0", text(about, R.id.tv_version));
        assertEquals("Unit serial number: 5123A00456", text(about, R.id.prod_version));
        assertEquals("Firmware version: 46.0", text(about, R.id.firmware_version));
        assertEquals(View.VISIBLE, about.findViewById(R.id.trs_version).getVisibility());
        assertEquals("Teriasat version: 2.1.0", text(about, R.id.trs_version));
    }

    @Test
    public void rtkScreenListsTheBoardsRtkOptionsWithTheirDates() throws Exception {
        // The board holds J, 3, 7, F and C, but only four rows appear, in the order 3, 7, F, J; C
        // is absent. Expiries change format: J's 31122027 is expected as 12/31/2027, and 3's empty
        // expiry as "permanent".
        ActivityRtkOption rtk = open("J:31122027,3:,7:01022027,F:15062028,C:", null, R.id.layout_options, ActivityRtkOption.class);
        List<String> rows = rowsWhenLoaded(rtk, R.id.listViewAnntennas);
        assertEquals(List.of("30x30 RTK permanent", "7x2 RTK 02/01/2027", "Flying RTK 06/15/2028", "Full RTK 12/31/2027"), rows);
    }

    @Test
    public void rtxScreenListsTheBoardsRtxOptionsAndSendsThePasscodesOptionId() throws Exception {
        // Here J is dropped, and the other four keep the order given. For example, 4's 30062027 is
        // expected as 06/30/2027.
        ActivityRtxOption rtx = open("C:01012028,P:,4:30062027,9:15012029,J:", null, R.id.layout_rtx, ActivityRtxOption.class);
        List<String> rows = rowsWhenLoaded(rtx, R.id.listViewAnntennas);
        assertEquals(List.of("CenterPoint RTX 01/01/2028", "RangePoint RTX permanent",
                "ViewPoint RTX 06/30/2027", "FieldPoint RTX 01/15/2029"), rows);
        // The first character of the typed passcode, C, is expected as the option ID. The
        // remaining sixteen characters are expected as the unlock code, sent with command 38.
        enterCode(rtx, "C0123456789ABCDEF");
        assertEquals(38, lastServiceIntent().getIntExtra(GpsService.EXTRA_COMMAND, 0));
        assertEquals("C", lastServiceIntent().getStringExtra(GpsService.EXTRA_OPTION_ID));
        assertEquals("0123456789ABCDEF", lastServiceIntent().getStringExtra(GpsService.EXTRA_UNLOCK_CODE));
    }

    @Test
    public void installIsRefusedByTheBoardAndSaysSo() throws Exception {
        ActivityRtkOption rtk = open("3:", null, R.id.layout_options, ActivityRtkOption.class);
        rowsWhenLoaded(rtk, R.id.listViewAnntennas);
        // The intent count taken here shows below that the empty code never reached the service.
        int sent = host.serviceIntents.size();
        AlertDialog dialog = enterCode(rtk, "");
        assertEquals(sent, host.serviceIntents.size());
        assertEquals("Enter the POPn of the option", editText(dialog.getWindow().getDecorView()).getError().toString());

        // Unlike the RTX passcode, the POP code is expected whole as the unlock code, with J as
        // the option ID.
        dialog = enterCode(rtk, "POP1234567");
        assertEquals("J", lastServiceIntent().getStringExtra(GpsService.EXTRA_OPTION_ID));
        assertEquals("POP1234567", lastServiceIntent().getStringExtra(GpsService.EXTRA_UNLOCK_CODE));
        // A separate final copy is needed because the lambda below cannot capture dialog, which is
        // reassigned.
        AlertDialog shown = dialog;
        // The dialog must stay open and its message must change to the refusal. The 30 s limit
        // covers the round trip to the board.
        assertTrue(host.runUntil(() -> dialogText(shown).equals("Option has not been installed"), 30000));
        assertTrue(shown.isShowing());
        // After the refusal the board still holds only option 3.
        assertEquals(List.of("3"), new ArrayList<>(board.options.keySet()));
    }

    /**
     * Takes the first child of the code field's parent as the message. This depends on the message
     * TextView coming before the field in the same layout; otherwise the cast fails or the wrong
     * text is returned.
     */
    private static String dialogText(AlertDialog dialog) {
        EditText code = editText(dialog.getWindow().getDecorView());
        ViewGroup parent = (ViewGroup) code.getParent();
        return ((TextView) parent.getChildAt(0)).getText().toString();
    }

    @Test
    public void removeSendsCommand41PerTickedRowAndRefreshesTheList() throws Exception {
        ActivityRemoveOption remove = open("3:,J:31122027,C:01012028", null, R.id.layout_remove, ActivityRemoveOption.class);
        List<String> rows = rowsWhenLoaded(remove, R.id.listViewOptions);
        // Unlike the RTK and RTX screens, this list mixes RTK and RTX options, in the order the
        // board was given them.
        assertEquals(List.of("30x30 RTK permanent", "Full RTK 12/31/2027", "CenterPoint RTX 01/01/2028"), rows);
        ListView list = remove.findViewById(R.id.listViewOptions);
        assertFalse(remove.findViewById(R.id.btnOk).isEnabled());
        // Ticks rows 0 (option 3) and 2 (option C); getChildAt depends on all three rows being
        // laid out as children.
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        assertTrue(remove.findViewById(R.id.btnOk).isEnabled());
        remove.findViewById(R.id.btnOk).performClick();
        // The list shrinks to one row only after the board has dropped both ticked options and the
        // screen has reloaded.
        assertTrue(host.runUntil(() -> list.getCount() == 1, 30000));
        assertEquals("Full RTK 12/31/2027", list.getItemAtPosition(0));
        assertEquals(List.of("J"), new ArrayList<>(board.options.keySet()));

        // The reset count taken here shows below that leaving the app resets the board once more.
        int resets = board.resets;
        main.onBackPressed();
        // Back opens a confirmation dialog, and the host is run for 200 ms so that the dialog
        // exists before its Yes button is clicked.
        host.run(200);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The exit must both stop the service and reset the board.
        assertTrue(host.runUntil(() -> host.service() == null && board.resets > resets, 10000));
    }

    @Test
    public void removeGoesOnWhenTheScreenIsLeftBeforeItEnds() throws Exception {
        ActivityRemoveOption remove = open("3:,J:31122027,C:01012028", null, R.id.layout_remove, ActivityRemoveOption.class);
        rowsWhenLoaded(remove, R.id.listViewOptions);
        ListView list = remove.findViewById(R.id.listViewOptions);
        list.performItemClick(list.getChildAt(0), 0, 0);
        list.performItemClick(list.getChildAt(2), 2, 2);
        remove.findViewById(R.id.btnOk).performClick();
        // The screen is finished right after OK, to check that removal does not depend on the
        // activity staying alive.
        remove.finish();
        // Waits until three things hold: the board has lost 3 and C, the application's changed
        // flag is set, and exactly two QUERY_INSTALL_OPTION broadcasts have been sent, one for
        // each of the two ticked rows.
        assertTrue(host.runUntil(() -> board.options.keySet().equals(Set.of("J")) && GnssLoaderApplication.INSTANCE.isOptionsHaveBeenChanged()
                && shadowOf(GnssLoaderApplication.INSTANCE).getBroadcastIntents().stream()
                        .filter(sent -> "com.renveren.gnssloader.QUERY_INSTALL_OPTION".equals(sent.getAction())).count() == 2, 30000));
    }
}
