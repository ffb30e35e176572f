/*
 * Drives a firmware upgrade screen. It asks GpsService to copy a firmware file to the receiver and
 * shows the copy percentage. When the transfer succeeds it asks the service to upgrade, and it
 * finishes with a result message once the upgrade ends or fails. Commands go out through
 * startService and answers come back as broadcasts handled by the inner receiver, which moves
 * mStatusUpgrade through COPY, RESET, UPGRADE or CANCEL and sets the views to match.
 * mStatusUpgrade and mPercent are saved across recreation, so restoreStatesControls can redraw the
 * same stage without resending the file. A dim-screen wake lock is held while the screen is alive,
 * and back presses are ignored.
 */
package com.renveren.gnssloader.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renveren.gnssloader.Gps;
import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.HashMap;

public class FirmwareLoadingProgress extends AppCompatActivity {

    private TextView mTxtProgress = null;
    private ProgressBar mRefreshProgressHor=null;

    private ProgressBar mRefreshProgressCircle=null;

    /**
     * True while mFirmwareLoadingReceiver is registered; it guards against registering or
     * unregistering twice.
     */
    boolean         mIsRegistered = false;
    private Button mBtnCancel = null;

    /**
     * Both names come from the application in onCreate. mNameFile is sent only with the copy
     * command, while mNameFileMb2 travels with the copy, upgrade and delete commands.
     */
    private String mNameFile=null;
    private String mNameFileMb2=null;

    /**
     * -1 means no percentage has arrived yet; getStringFileCopyWithPercent then shows the label
     * without a number.
     */
    int             mPercent = -1;

    FirmwareLoadingReceiver mFirmwareLoadingReceiver = null;
    /**
     * Created in onCreate, acquired in onResume when not already held, and released in onDestroy.
     */
    private                 PowerManager.WakeLock wakeLock;

    private static final String                 TAG = "FirmwareLoadingProgress";
    private static final String                 KEY_PERCENT = "percent";
    private static final String                 KEY_STATUS_UPGRADE = "upgrade";

    private GnssLoaderApplication               mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;

    /**
     * The stage the screen is in. It is saved in onSaveInstanceState and drives
     * restoreStatesControls after recreation.
     */
    StatusUpgrade                               mStatusUpgrade=StatusUpgrade.STATUS_NONE;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.firmware_loading_progress);

        mTxtProgress = (TextView) findViewById(R.id.progressText);
        mRefreshProgressHor = (ProgressBar) findViewById(R.id.refresh_progress);
        mRefreshProgressCircle = (ProgressBar) findViewById(R.id.refresh_progress_circle);
        mFirmwareLoadingReceiver = new FirmwareLoadingReceiver();
        mBtnCancel = (Button) findViewById(R.id.btnCancel);

        mNameFile = mGnssLoaderApplication.getFirmwareUpgradeFile();
        mNameFileMb2 = mGnssLoaderApplication.getFirmwareUpgradeFileMb2();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);

        // SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, while the lock is held; the string is
        // only the lock's tag.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GNSSLoader:FirmwareLoadingProgress");

        // Cancel marks the CANCEL stage before asking the service to interrupt. It then shows the
        // spinner and hides the button so it cannot be pressed again while the interruption runs.
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                mStatusUpgrade=StatusUpgrade.STATUS_CANCEL;

                interruptTransferFirmwareLoadingFile();
                mTxtProgress.setText(getText(R.string.file_copy_interrupting));
                mRefreshProgressHor.setVisibility(View.GONE);
                mRefreshProgressCircle.setVisibility(View.VISIBLE);
                mBtnCancel.setVisibility(View.INVISIBLE);

            }
        });

        // Only a fresh start posts the file transfer. A recreated instance restores the saved
        // stage and percentage instead, so a rotation does not start the copy a second time.
        if (savedInstanceState == null)
        {
            sendNameFileForTransfer();
            mStatusUpgrade=StatusUpgrade.STATUS_COPY;
            mPercent=-1;
        }
        else
        {
            mStatusUpgrade = (StatusUpgrade) savedInstanceState.getSerializable(KEY_STATUS_UPGRADE);

            mPercent = savedInstanceState.getInt(KEY_PERCENT);
            restoreStatesControls();
        }


    }

    /**
     * Sets each stage's views to the same set the receiver applies on entering that stage.
     * STATUS_NONE, or a null restored value if the bundle lacks one, is not given a view state
     * here.
     */
    void restoreStatesControls()
    {
        switch (mStatusUpgrade)
        {
            case STATUS_COPY:
                String copy=getStringFileCopyWithPercent();

                mBtnCancel.setVisibility(View.VISIBLE);
                mTxtProgress.setText(copy);
                mRefreshProgressHor.setVisibility(View.VISIBLE);
                mRefreshProgressCircle.setVisibility(View.INVISIBLE);

                break;

            case STATUS_RESET:
                mBtnCancel.setVisibility(View.INVISIBLE);
                mRefreshProgressHor.setVisibility(View.GONE);
                mRefreshProgressCircle.setVisibility(View.VISIBLE);
                mTxtProgress.setText(getString(R.string.receiver_reset));

                break;

            case STATUS_UPGRADE:
                mBtnCancel.setVisibility(View.INVISIBLE);
                mRefreshProgressHor.setVisibility(View.GONE);
                mRefreshProgressCircle.setVisibility(View.VISIBLE);
                mTxtProgress.setText(getString(R.string.firmware_upgrade_in_progress));

                break;

            case STATUS_CANCEL:
                mTxtProgress.setText(getText(R.string.file_copy_interrupting));
                mRefreshProgressHor.setVisibility(View.GONE);
                mRefreshProgressCircle.setVisibility(View.VISIBLE);
                mBtnCancel.setVisibility(View.INVISIBLE);
                break;
            default:
                Log.d(TAG, "Unknown status");
        }
    }

    /**
     * With mPercent 42 this gives the file_copy_in_progress text followed by " 42%"; with -1 only
     * the text is returned.
     */
    String getStringFileCopyWithPercent()
    {
        String copyFile = getString(R.string.file_copy_in_progress);
        if (mPercent>=0)
        {
            copyFile = copyFile + " " + Integer.valueOf(mPercent).toString() + "%";
        }
        return copyFile;
    }

    /**
     * Saved to the Bundle with putSerializable, which works because every Java enum is
     * Serializable.
     */
    enum StatusUpgrade
    {
        STATUS_NONE,
        STATUS_COPY,
        STATUS_UPGRADE,
        STATUS_RESET,
        STATUS_CANCEL,
    }

    /**
     * Sends the delete command with mNameFileMb2 as the file name extra; it is called after a
     * failed transfer.
     */
    public void deleteFirmwareFile(String nameFile)
    {
        Intent serviceIntent = new Intent(this, GpsService.class);
        serviceIntent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_DELETE_MB2_FILE);
        serviceIntent.putExtra("com.renveren.gnssloader.MB2_FIRMWARE_LOADING_FILE_NAME", mNameFileMb2);

        startService(serviceIntent);

    }


    /**
     * Maps a transfer error code to display text. Some codes give fixed English strings and others
     * localized resources; UNKNOWN_ERROR, EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS and any unlisted code
     * give unknown_error. Within this activity it is called only for MEMORY_FULL,
     * OPEN_FAILED_INPUT_FILE and INTERRUPTED_PROCESS.
     */
    String  getError(Gps.ErrorTransferFileData error)
    {
        String                      ret="";

        switch (error)
        {
            case BAD_COMMAND:
                ret = "Bad command";
                break;
            case OPEN_FAILED:
                ret = "Open failed";
                break;
            case CLOSE_FAILED:
                ret = "Close failed";
                break;
            case BAD_CHECKSUM:
                ret = "Bad checksum";
                break;
            case FILE_NOT_OPENED:
                ret = getString(R.string.file_not_opened);
                break;
            case MEMORY_FULL:
                ret = getString(R.string.memory_full);
                break;
            case BAD_FILE_POSITION:
                ret = "Bad file position";
                break;
            case FORCED_TO_CLOSE:
                ret = getString(R.string.forced_to_close);
                break;
            case OPEN_FAILED_INPUT_FILE:
                ret = getString(R.string.open_failed_input_file);
                break;
            case UNKNOWN_ERROR:
            case EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS:
                ret = getString(R.string.unknown_error);
                break;
            case FAIL_READ_INPUT_FILE:
                ret = getString(R.string.fail_read_input_file);
                break;
            case INTERRUPTED_PROCESS:
                ret = getString(R.string.file_sending_is_interrupted);
                break;
            default:
                ret = getString(R.string.unknown_error);
                break;
        }

        return ret;
    }

    /**
     * Sent only after the transfer reports NO_ERROR; the service's later UPGRADE_FIRMWARE_IS_END
     * or UPLOAD_FAIL broadcast closes the screen.
     */
    void upgradeFirmware()
    {
        Intent serviceIntent = new Intent(this, GpsService.class);
        serviceIntent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_UPGRADE_FIRMWARE);
        serviceIntent.putExtra("com.renveren.gnssloader.MB2_FIRMWARE_LOADING_FILE_NAME", mNameFileMb2);

        startService(serviceIntent);
    }

    /**
     * Subscribes to the six actions the receiver branches on: progress, transfer result, upgrade
     * end, upload failure, upload begin and processor reset.
     */
    private void registerForBluetoothBroadcasts()
    {
        if(mFirmwareLoadingReceiver!=null && mIsRegistered==false)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.renveren.gnssloader.PERCENTAGE_OF_WORK_PERFORMED");
            intentFilter.addAction("com.renveren.gnssloader.RESULT_CODE_WORK");
            intentFilter.addAction("com.renveren.gnssloader.UPGRADE_FIRMWARE_IS_END");
            intentFilter.addAction("com.renveren.gnssloader.UPLOAD_FAIL");
            intentFilter.addAction("com.renveren.gnssloader.UPLOAD_BEGIN");
            intentFilter.addAction("com.renveren.gnssloader.ACTION_INI_PROCESSOR");


            registerReceiver(mFirmwareLoadingReceiver, intentFilter);
            mIsRegistered=true;
        }
    }

    private void unRegisterForBroadcasts()
    {
        if (mFirmwareLoadingReceiver!=null && mIsRegistered)
        {
            try
            {
                unregisterReceiver(mFirmwareLoadingReceiver);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "unRegBroadcasts exception "+e.getMessage());
            }
            mIsRegistered=false;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The lock is reference counted and released only once in onDestroy
        if (!wakeLock.isHeld())
        {
            wakeLock.acquire();
        }
        registerForBluetoothBroadcasts();

    }

    @Override
    public void onPause()
    {
        super.onPause();
        unRegisterForBroadcasts();

    }


    /**
     * Unregisters if onPause has not already done so, releases the wake lock only if it is held,
     * and drops the receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mIsRegistered) {
            unRegisterForBroadcasts();
        }
        if (wakeLock!=null)
        {
            if (wakeLock.isHeld())
            {
                wakeLock.release();
            }
        }
        mFirmwareLoadingReceiver=null;
    }

    /**
     * Posts sendNameFile with zero delay, so the copy command is sent after onCreate returns.
     */
    void        sendNameFileForTransfer()
    {
        Log.d(TAG, "sendNameFileforTransfer");

        Handler handler = new Handler();
        Runnable r=new Runnable() {
            public void run() {
                sendNameFile();
            }
        };
        handler.postDelayed(r, 0);

    }

    /**
     * Starts the copy. Its outcome arrives as PERCENTAGE_OF_WORK_PERFORMED broadcasts followed by
     * one RESULT_CODE_WORK broadcast.
     */
    void        sendNameFile()
    {
        Intent serviceIntent = new Intent(this, GpsService.class);
        serviceIntent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_SEND_FIRMWARE_LOADING_FILE);
        serviceIntent.putExtra("com.renveren.gnssloader.FULL_NAME_FIRMWARE_LOADING_FILE", mNameFile);
        serviceIntent.putExtra("com.renveren.gnssloader.MB2_FIRMWARE_LOADING_FILE_NAME", mNameFileMb2);

        startService(serviceIntent);
    }

    /**
     * Send service command for interrupt file transfer.
     */
    void        interruptTransferFirmwareLoadingFile()
    {
        Intent serviceIntent = new Intent(this, GpsService.class);
        serviceIntent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_INTERRUPT_TRANSFER_FIRMWARE_LOADING_FILE);

        startService(serviceIntent);
    }

    private class FirmwareLoadingReceiver extends BroadcastReceiver
    {
        private static final String TAG = "FirmwareLoadingFragment";

        private HashMap<String, Integer> mTexts = new HashMap<>();

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveConfigBroadcast(intent);
        }


        protected void onReceiveConfigBroadcast(Intent intent)
        {
            // A missing percentage extra is read as 0. The bar and the label are both updated from
            // the same value.
            if(intent.getAction() == "com.renveren.gnssloader.PERCENTAGE_OF_WORK_PERFORMED")
            {
                mPercent = intent.getIntExtra("com.renveren.gnssloader.PARAMETER_PERCENTAGE_OF_WORK_PERFORMED", 0);

                mRefreshProgressHor.setProgress(mPercent);

                String copy=getStringFileCopyWithPercent();
                mTxtProgress.setText(copy);

            }
            else if(intent.getAction() == "com.renveren.gnssloader.RESULT_CODE_WORK")
            {

                // The stage is set to UPGRADE before the result code is checked; on an error the
                // screen finishes right after.
                mStatusUpgrade=StatusUpgrade.STATUS_UPGRADE;

                int i;

                i= intent.getIntExtra("com.renveren.gnssloader.PARAMETER_RESULT_CODE_WORK", 0);
                // The integer extra is used as an ordinal into ErrorTransferFileData.values(), so
                // the sender must use this enum's constant order; a missing extra selects the
                // constant at index 0.
                final Gps.ErrorTransferFileData errorTransferDataCode = Gps.ErrorTransferFileData.values() [i];

                if(errorTransferDataCode== Gps.ErrorTransferFileData.NO_ERROR)
                {

                    mBtnCancel.setVisibility(View.INVISIBLE);
                    mRefreshProgressHor.setVisibility(View.GONE);
                    mRefreshProgressCircle.setVisibility(View.VISIBLE);
                    mTxtProgress.setText(getString(R.string.firmware_upgrade_in_progress));

                    upgradeFirmware();
                }
                else
                {
                    Log.d(TAG, String.format("Transfer code error %s", errorTransferDataCode.name()));


                    // The base message is the transfer-failure text. MEMORY_FULL and
                    // OPEN_FAILED_INPUT_FILE append their detail, giving for MEMORY_FULL the
                    // failure text, a space and the memory_full text. INTERRUPTED_PROCESS replaces
                    // the whole message with the interruption text.
                    String msg="";

                    msg = getString(R.string.transfer_firmware_file_fails);
                    if (errorTransferDataCode == Gps.ErrorTransferFileData.MEMORY_FULL || errorTransferDataCode == Gps.ErrorTransferFileData.OPEN_FAILED_INPUT_FILE )
                    {
                        msg = msg + " " + getError(errorTransferDataCode);
                    }

                    if (errorTransferDataCode == Gps.ErrorTransferFileData.INTERRUPTED_PROCESS )
                    {
                        msg = getError(errorTransferDataCode);
                    }

                    // On any transfer error the copied file is deleted, a RESULT_CANCELED result
                    // carries the message, and the screen closes.
                    deleteFirmwareFile(mNameFile);

                    setResultUpgrade(msg, RESULT_CANCELED);

                    finish();
                }

            }
            else if(intent.getAction() == "com.renveren.gnssloader.UPGRADE_FIRMWARE_IS_END")
            {
                // Upgrade finished: the screen returns RESULT_OK with the success message.
                String msg = getString(R.string.upgrade_firmware_OK);

                setResultUpgrade(msg, RESULT_OK);

                finish();
            }
            else if(intent.getAction() == "com.renveren.gnssloader.UPLOAD_FAIL")
            {
                String msg = getString(R.string.firmware_upgrade_failed);

                setResultUpgrade(msg, RESULT_CANCELED);

                finish();
            }
            else if(intent.getAction() == "com.renveren.gnssloader.ACTION_INI_PROCESSOR")
            {

                // The processor-reset broadcast moves the screen into the RESET stage, with the
                // same views restoreStatesControls uses for that stage.
                mStatusUpgrade=StatusUpgrade.STATUS_RESET;

                mBtnCancel.setVisibility(View.INVISIBLE);
                mRefreshProgressHor.setVisibility(View.GONE);
                mRefreshProgressCircle.setVisibility(View.VISIBLE);
                mTxtProgress.setText(getString(R.string.receiver_reset));
            }

        }
    }

    /**
     * The message travels under the RESULT_UPGRADE_FIRMWARE extra for the activity that started
     * this one; setResult must run before finish for the caller to receive it.
     */
    void setResultUpgrade(String msg, int result)
    {
        Intent intent = new Intent();

        intent.putExtra("com.renveren.gnssloader.RESULT_UPGRADE_FIRMWARE", msg);

        setResult(result, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        Log.d(TAG, "onSaveInstanceState");


        // These two values are what onCreate reads back to restore the screen without restarting
        // the transfer.
        savedInstanceState.putInt(KEY_PERCENT, mPercent);
        savedInstanceState.putSerializable(KEY_STATUS_UPGRADE,  mStatusUpgrade);
    }

    /**
     * Left empty so the back key does nothing; the screen closes only through the result
     * broadcasts, and Cancel only asks the service to stop.
     */
    @Override
    public void onBackPressed() {

    }
}
