/*
 * Hosts the loader's main settings screen. It first runs device and service checks that can end
 * the activity through a dialog, and starts GpsService if it is not already running. Each
 * navigation row opens its own activity, while the reset row sends a command to GpsService and
 * then waits for a broadcast. A private BroadcastReceiver, registered only between onResume and
 * onPause, turns the reset-result and connection-restored broadcasts back into enabled rows and
 * result dialogs. The rows stay disabled while the service is loading or a reset is pending.
 */
package com.renveren.gnssloader.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.renveren.gnssloader.Common.Util;
import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity {
    private Switch mSwitchPower = null;
    private LinearLayout mLnLayoutUpgrade = null;
    private LinearLayout mLnLayoutOption = null;
    private LinearLayout mLnLayoutRtx = null;
    private LinearLayout mLnLayoutRemoveOption = null;
    private LinearLayout mLnLayoutSwitchPower = null;
    private LinearLayout mLnLayoutResetGnss = null;
    private ProgressBar mRefreshProgressWaitReset = null;
    private ProgressBar mRefreshProgressLoadService = null;
    /**
     * Tracks whether mMainReceiver is registered, so registration and unregistration each happen
     * at most once per resume/pause cycle. Unregistering a receiver that is not registered would
     * throw.
     */
    private boolean mIsRegistered = false;
    private LinearLayout mLnLayoutAbout = null;
    private boolean mStatusGnssPower = true;

    /**
     * Shared application object. Through it this screen resets connection flags, starts the
     * service, reads the connection state and stops GPS.
     */
    private GnssLoaderApplication mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;

    private static final String TAG = "MainActivity";

    /**
     * Created in onCreate only after the device checks pass. While it stays null,
     * registerForBluetoothBroadcasts does nothing, so an activity that returned early never
     * registers.
     */
    private MainReceiver mMainReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate");
        String lTitle = getString(R.string.warning);
        String lPositiveButton = getString(R.string.ok);
        // There are two early exits. On a supported device where isServiceSpaceRunning returns
        // true, or on an unsupported device, a one-button dialog is queued whose button finishes
        // the activity. Both paths return before setContentView, so no view field or receiver is
        // set.
        if (GnssLoaderApplication.isUsedTrotter()) {
            if (Util.isServiceSpaceRunning(this)) {
                showAlertDialog(lTitle, getString(R.string.gnnsloader_cannot_be_started), lPositiveButton, true);
                return;
            }
        } else {
            showAlertDialog(lTitle, getString(R.string.support_only_devices_sp20_and_tdc150), lPositiveButton, true);
            return;
        }
        setContentView(R.layout.fragment_settings);

        mSwitchPower = (Switch) findViewById(R.id.simpleSwitchPower);
        mLnLayoutUpgrade = (LinearLayout) findViewById(R.id.layout_upgrade);
        mLnLayoutOption = (LinearLayout) findViewById(R.id.layout_options);
        mLnLayoutRtx = (LinearLayout) findViewById(R.id.layout_rtx);

        mLnLayoutRemoveOption = (LinearLayout) findViewById(R.id.layout_remove);

        mLnLayoutSwitchPower = (LinearLayout) findViewById(R.id.layout_switch_gnss_power);
        mLnLayoutResetGnss = (LinearLayout) findViewById(R.id.layout_reset_gnss_board);
        mRefreshProgressWaitReset = (ProgressBar)findViewById(R.id.wait_reset);
        mRefreshProgressLoadService = (ProgressBar)findViewById(R.id.service_wait_progressBar);
        // The power switch row is hidden on every start.
        mLnLayoutSwitchPower.setVisibility(LinearLayout.GONE);
        mLnLayoutAbout = (LinearLayout) findViewById(R.id.layout_about);

        mMainReceiver = new MainReceiver();

        // When GpsService is not running, the rows stay disabled and the load spinner shows until
        // a RESTORE_BLUETOOTH_CONNECTION broadcast reaches MainReceiver. The application flags are
        // set before startService, so by the time the service starts they already read not
        // connected, baud rate tune needed and no option changes pending.
        if (!Util.isServiceRunning(GpsService.class, this)) {
            disableAllSettings();
            mRefreshProgressLoadService.setVisibility(LinearLayout.VISIBLE);
            mRefreshProgressWaitReset.setVisibility(LinearLayout.GONE);
            mGnssLoaderApplication.setOptionsHaveBeenChanged(false);
            mGnssLoaderApplication.setStatusLastOptionDate(false);
            mGnssLoaderApplication.setConnected(false);
            mGnssLoaderApplication.setNecessaryTuneBaudRate(true);
            mGnssLoaderApplication.startService();
        } else {
            // If the service already runs, the rows keep the enabled state the layout gives them
            // and neither spinner is changed.
            Log.d(TAG, "Service is running");
        }

        // Reset disables every row and shows the wait spinner. Both are undone only when a
        // RESET_RECEIVER broadcast arrives while this activity is resumed.
        mLnLayoutResetGnss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableAllSettings();
                resetReceiver(true);
                mRefreshProgressWaitReset.setVisibility(LinearLayout.VISIBLE);
            }
        });

        // Each navigation row marks itself selected, starts its activity and clears the mark
        // within the same click, whether or not a connection exists.
        mLnLayoutUpgrade.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (mGnssLoaderApplication.isConnected()) {
                }
                mLnLayoutUpgrade.setSelected(true);
                Intent intent = new Intent(MainActivity.this, ActivityFirmwareLoading.class);
                startActivity(intent);
                mLnLayoutUpgrade.setSelected(false);
            }
        });

        mLnLayoutRtx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGnssLoaderApplication.isConnected()) {
                }
                mLnLayoutRtx.setSelected(true);
                Intent intent = new Intent(MainActivity.this, ActivityRtxOption.class);
                startActivity(intent);
                mLnLayoutRtx.setSelected(false);
            }
        });

        mLnLayoutRemoveOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGnssLoaderApplication.isConnected()) {
                }
                mLnLayoutRemoveOption.setSelected(true);
                Intent intent = new Intent(MainActivity.this, ActivityRemoveOption.class);
                startActivity(intent);
                mLnLayoutRemoveOption.setSelected(false);
            }
        });

        mLnLayoutAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGnssLoaderApplication.isConnected()) {
                }
                mLnLayoutAbout.setSelected(true);
                Intent intent = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(intent);
                mLnLayoutAbout.setSelected(false);
            }
        });

        mLnLayoutOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGnssLoaderApplication.isConnected()) {
                }
                mLnLayoutOption.setSelected(true);
                Intent intent = new Intent(MainActivity.this, ActivityRtkOption.class);
                startActivity(intent);
                mLnLayoutOption.setSelected(false);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Back does not close the screen directly. It asks for confirmation, and the positive button
     * stops GPS through the application before finishing.
     */
    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed");
        showAlertDialog(getString(R.string.confirm),
                getString(R.string.do_you_want_to_exit_the_application),
                getString(R.string.yes),
                getString(R.string.no));
    }

    /**
     * Asks GpsService to reset the receiver by delivering a command intent to its onStartCommand,
     * with pWait passed as the WAIT_RESPONSE extra. The result is expected as the RESET_RECEIVER
     * broadcast handled in MainReceiver.
     */
    void resetReceiver(boolean pWait) {
        Intent intent = new Intent(MainActivity.this, GpsService.class);
        intent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_RESET_RECEIVER);
        intent.putExtra("com.renveren.gnssloader.WAIT_RESPONSE", (pWait) ? true : false);
        startService(intent);
    }

    /**
     * Two-button confirmation dialog: the positive button stops GPS and finishes the activity,
     * while the negative button only closes the dialog. The two overloads differ only in the type
     * of the fourth argument, a String here and a boolean below, and that type selects which one
     * runs.
     */
    public void showAlertDialog(final String strTitle,
                                final String strMessage,
                                final String strNamePositiveButton,
                                final String strNameNegativeButton) {
        // The Handler binds to the calling thread's Looper. When called from the main thread, the
        // dialog is therefore built there 100 ms later, after the current callback such as
        // onCreate or onBackPressed has returned.
        Handler handler = new Handler();
        Runnable runnable;
        runnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                // set title
                alertDialogBuilder.setTitle(strTitle);
                // set dialog message
                alertDialogBuilder
                        .setMessage(strMessage)
                        .setPositiveButton(strNamePositiveButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                mGnssLoaderApplication.stopGps();
                                MainActivity.this.finish();
                            }
                        })
                        .setNegativeButton(strNameNegativeButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });


                // create alert dialog
                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                // Back and outside touches cannot dismiss it, so the dialog ends only through one
                // of its buttons.
                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                // show it
                alertDialog.show();
            }
        };
        handler.postDelayed(runnable, 100);
    }

    /**
     * One-button notice. bFinishLayout decides whether the button also finishes the activity: true
     * for the device warnings in onCreate, false for the serial port warning.
     */
    public void showAlertDialog(final String strTitle,
                                final String strMessage,
                                final String strNameButton,
                                final boolean bFinishLayout) {
        Handler handler = new Handler();
        Runnable runnable;
        runnable = new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
                // set title
                alertDialogBuilder.setTitle(strTitle);
                // set dialog message
                alertDialogBuilder
                        .setMessage(strMessage)
                        .setPositiveButton(strNameButton, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (bFinishLayout) {
                                    MainActivity.this.finish();
                                }
                            }
                        });

                // create alert dialog
                android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.setCancelable(false);
                alertDialog.setCanceledOnTouchOutside(false);
                // show it
                alertDialog.show();
            }
        };
        handler.postDelayed(runnable, 100);
    }

    /**
     * Warns that the serial port could not be opened, and leaves the activity open when the button
     * is pressed.
     */
    void showAlertDialogNoOpenPort() {
        showAlertDialog(getString(R.string.warning),
                getString(R.string.cannot_open_serial_port),
                getString(R.string.ok),
                false);
    }

    /**
     * Disables all six navigation and reset rows; the hidden power row is not touched. It must run
     * after setContentView, because it dereferences the view fields.
     */
    void disableAllSettings() {
        mLnLayoutUpgrade.setEnabled(false);
        mLnLayoutOption.setEnabled(false);
        mLnLayoutRtx.setEnabled(false);
        mLnLayoutAbout.setEnabled(false);
        mLnLayoutResetGnss.setEnabled(false);
        mLnLayoutRemoveOption.setEnabled(false);
    }

    /**
     * Counterpart of disableAllSettings. MainReceiver calls it when a reset result arrives or the
     * connection is restored.
     */
    void enableAllSettings() {
        mLnLayoutUpgrade.setEnabled(true);
        mLnLayoutOption.setEnabled(true);
        mLnLayoutRtx.setEnabled(true);
        mLnLayoutAbout.setEnabled(true);
        mLnLayoutResetGnss.setEnabled(true);
        mLnLayoutRemoveOption.setEnabled(true);
    }

    /**
     * Listens for the reset-result and connection-restored actions. It is called from every
     * onResume, and the flag check keeps a repeated call from registering the receiver twice.
     */
    private void registerForBluetoothBroadcasts() {

        if (mMainReceiver != null && !mIsRegistered) {

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.renveren.gnssloader.RESET_RECEIVER");
            intentFilter.addAction("com.renveren.gnssloader.RESTORE_BLUETOOTH_CONNECTION");

            registerReceiver(mMainReceiver, intentFilter);
            mIsRegistered = true;
        }
    }

    /**
     * Called from onPause and onDestroy. Failures from unregisterReceiver are logged, and the flag
     * is cleared anyway so a later resume can register again.
     */
    private void unRegisterForBroadcasts() {

        if (mMainReceiver != null && mIsRegistered) {

            try {
                unregisterReceiver(mMainReceiver);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "unRegBroadcasts exception " + e.getMessage());
            }

            mIsRegistered = false;
        }
    }

    /**
     * A receiver registered without a Handler runs onReceive on the main thread, so it can update
     * the views directly.
     */
    private class MainReceiver extends BroadcastReceiver {
        private HashMap<String, Integer> mTexts = new HashMap<>();
        private static final String TAG = "MainReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveConfigBroadcast(intent);
        }

        /**
         * For a reset result, the spinner hides and the rows re-enable whatever the outcome. Only
         * a successful reset also clears the options-changed flag, and a missing result extra
         * counts as a failed reset.
         */
        protected void onReceiveConfigBroadcast(Intent intent) {

            if (intent.getAction() == "com.renveren.gnssloader.RESET_RECEIVER") {
                boolean lIsResetted = intent.getBooleanExtra("com.renveren.gnssloader.RESULT_RESET_RECEIVER", false);
                mRefreshProgressWaitReset.setVisibility(LinearLayout.GONE);
                enableAllSettings();
                if (lIsResetted) {
                    mGnssLoaderApplication.setOptionsHaveBeenChanged(false);
                    Util.showAlertDlg(R.string.gnss_has_been_reset_to_the_default_settings, R.string.complete, MainActivity.this, 100);
                } else {
                    Util.showAlertDlg(R.string.gnss_has_not_been_reset_to_the_default_settings, R.string.warning, MainActivity.this, 100);
                }
            } else if (intent.getAction() == "com.renveren.gnssloader.RESTORE_BLUETOOTH_CONNECTION") {
                // Connection restored after a service start: the load spinner becomes INVISIBLE
                // and keeps its space, unlike the GONE used for the reset spinner, and the rows
                // are enabled.
                mRefreshProgressLoadService.setVisibility(LinearLayout.INVISIBLE);
                enableAllSettings();

            }
        }
    }

    /**
     * Registration lasts from resume to pause. Broadcasts sent while another activity, such as a
     * settings screen opened from here, is in front are therefore not delivered to this receiver.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerForBluetoothBroadcasts();
    }

    @Override
    public void onPause() {
        super.onPause();
        unRegisterForBroadcasts();
    }

    /**
     * Drops the receiver only if it is still registered at destruction. After a normal onPause the
     * flag is already false, and this block is skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "OnDestroy");
        if (mIsRegistered) {
            unRegisterForBroadcasts();
            mMainReceiver = null;
        }
    }
}
