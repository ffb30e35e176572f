/*
 * Shows the app version, the unit serial number, the firmware version and, when a stored flag is
 * set, one more version line. On creation it checks an application-wide status flag. If the flag
 * is set, the values are read at once from PreferenceStore. If not, a spinner is shown and a query
 * command is posted to GpsService. The service answers with a broadcast that the inner receiver
 * catches: it hides the spinner and fills the texts only if the query succeeded. The receiver is
 * registered in onResume and unregistered in onPause, so an answer broadcast while the screen is
 * paused is not delivered here.
 */
package com.renveren.gnssloader.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.PreferenceStore;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.HashMap;

public class AboutActivity extends AppCompatActivity {

    private TextView mTxtVersion = null;
    private TextView mTxtProductVersion = null;
    private TextView mTxtFirmwareVersion = null;
    private TextView mTxtTeriasatVersion = null;
    private ProgressBar mRefreshProgress = null;

    /**
     * Tracks whether mAboutReceiver is currently registered, so registerReceiver and
     * unregisterReceiver are not called twice in a row for the same receiver.
     */
    boolean         mIsRegistered = false;
    AboutReceiver mAboutReceiver = null;

    private Button mBtnOk = null;

    private static final String                 TAG = "ActivityRtkOption";

    /**
     * Taken from the application singleton when the field is initialised; it supplies the status
     * flag read in checkLoadData and the app version shown in loadData.
     */
    private GnssLoaderApplication               mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.about_info);

        mTxtVersion = (TextView) findViewById(R.id.tv_version);
        mTxtProductVersion = (TextView) findViewById(R.id.prod_version);
        mTxtFirmwareVersion = (TextView) findViewById(R.id.firmware_version);
        mTxtTeriasatVersion = (TextView) findViewById(R.id.trs_version);
        mRefreshProgress = (ProgressBar) findViewById(R.id.refresh_progress);
        mBtnOk = (Button) findViewById(R.id.btnOk);


        // False means a query was started instead of filling the texts, so the spinner stays
        // visible until the receiver hides it.
        boolean okLoad;
        okLoad = checkLoadData();

        if (!okLoad)
        {
            mRefreshProgress.setVisibility(View.VISIBLE);
        }

        // Must be created before onResume, because registerForBluetoothBroadcasts skips
        // registration while the receiver is null.
        mAboutReceiver = new AboutReceiver();

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    /**
     * Chooses between the two paths. A set status flag fills the views now and returns true.
     * Otherwise it starts the service query and returns false, leaving the views to be filled by
     * the broadcast answer.
     */
    boolean checkLoadData()
    {
        if (mGnssLoaderApplication.isStatusLastOptionDate())
        {
            loadData();
            return true;
        }
        else
        {
            queryData();
            return false;
        }

    }

    /**
     * Posts query to a Handler on the current thread with zero delay, so the service is started
     * after onCreate returns rather than inside it.
     */
    void queryData(){

        Handler handler = new Handler();
        Runnable r=new Runnable() {
            public void run() {
                query();
            }
        };
        handler.postDelayed(r, 0);
    }

    void query(){
        // The command extra tells GpsService which work to do; its answer comes back as the
        // QUERY_INSTALL_OPTION broadcast handled by AboutReceiver.
        Intent serviceIntent = new Intent(this, GpsService.class);
        serviceIntent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_QUERY_INSTALL_RECEIVER_OPTION);
        startService(serviceIntent);

    }

    /**
     * Each line is a localized label, a space, then the stored value. For example, with app
     * version "1.2" the first line reads the app name, the version label and "1.2".
     */
    void loadData()
    {
        String firmwareVersion=PreferenceStore.getFirmwareVersionNumber(this);
        String productNumber=PreferenceStore.getSerialProductNumber(this);
        String appVersion=mGnssLoaderApplication.getAppVersion();

        String out = getString(R.string.app_name)+ " "+ getString(R.string.version) + " "+ appVersion;
        mTxtVersion.setText(out);

        out = getString(R.string.unit_serial_number)+ " "+productNumber;
        mTxtProductVersion.setText(out);

        out = getString(R.string.firmware_version)+ " " + firmwareVersion;
        mTxtFirmwareVersion.setText(out);

        boolean isTeriasat = PreferenceStore.getStatusTeriasat(this);

        // The extra version line is made visible and filled only when the stored flag is true;
        // otherwise its visibility is left untouched.
        if (isTeriasat)
        {
            mTxtTeriasatVersion.setVisibility(View.VISIBLE);
            String version = PreferenceStore.getTeriasatVersionNumber(this);
            out = getString(R.string.teriasat_version) +" " +version;
            mTxtTeriasatVersion.setText(out);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registration is repeated on every resume because onPause unregisters the receiver each
        // time.
        registerForBluetoothBroadcasts();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unRegisterForBroadcasts();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only unregisters if onPause has not already done so, then drops the receiver so it
        // cannot be registered again.
        if (mIsRegistered) {
            unRegisterForBroadcasts();
            mAboutReceiver=null;
        }
    }

    private void registerForBluetoothBroadcasts()
    {
        // Skips registration when there is no receiver or it is already registered, so a second
        // registration cannot happen.
        if(mAboutReceiver!=null && mIsRegistered==false)
        {
            IntentFilter intentFilter = new IntentFilter();

            intentFilter.addAction("com.renveren.gnssloader.QUERY_INSTALL_OPTION");

            registerReceiver(mAboutReceiver, intentFilter);
            mIsRegistered=true;
        }
    }

    private void unRegisterForBroadcasts()
    {
        if (mAboutReceiver!=null && mIsRegistered)
        {
            // An exception from unregisterReceiver is logged and swallowed. The flag is cleared
            // either way, so a later resume can register again.
            try
            {
                unregisterReceiver(mAboutReceiver);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                Log.e(TAG, "unRegBroadcasts exception "+e.getMessage());
            }
            mIsRegistered=false;
        }
    }

    /**
     * Non-static inner class, so it can reach the activity's progress bar and call loadData
     * directly.
     */
    private class AboutReceiver extends BroadcastReceiver
    {
            private static final String TAG = "RtkOptionFragment";

            private HashMap<String, Integer> mTexts = new HashMap<>();

            @Override
            public void onReceive(Context context, Intent intent) {

                onReceiveConfigBroadcast(intent);

            }


            protected void onReceiveConfigBroadcast(Intent intent)
            {

                if(intent.getAction() == "com.renveren.gnssloader.QUERY_INSTALL_OPTION")
                {

                    // A missing extra counts as a failed query: the spinner is still hidden, but
                    // the texts are left unfilled.
                    boolean queryOk = intent.getBooleanExtra("com.renveren.gnssloader.RESULT_QUERY_INSTALL_OPTION", false);

                    mRefreshProgress.setVisibility(View.GONE);

                    if (queryOk)
                    {
                        loadData();
                    }

                }
            }
    }
}
