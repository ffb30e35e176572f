/*
 * Lists the receiver's installed RTX services with their expiration info. The list is loaded from
 * stored dates or, otherwise, fetched through GpsService. onCreateView attaches the adapter, then
 * checkRtxOptions either fills it via loadRtxOptions or calls queryOptions and reveals a progress
 * bar. RtxOptionReceiver, registered on the host activity, reacts to the query result by hiding
 * the bar and reloading from PreferenceStore. It reacts to a refresh request by starting another
 * query and optionally arming a completion dialog. Register and unregister calls from several
 * lifecycle callbacks are kept paired by mIsRegistered.
 */
package com.renveren.gnssloader.Fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renveren.gnssloader.Common.Util;
import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.Options;
import com.renveren.gnssloader.Pandora.RtxDataDialog;
import com.renveren.gnssloader.PreferenceStore;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RtxOptionFragment extends Fragment {
    private final String TAG = "RtxOptionFragment";
    private TextView selection;
    /**
     * Null until onCreateView; the receiver reads the adapter back from it when a result arrives.
     */
    private ListView mListView = null;
    private ProgressBar mRefreshProgress = null;
    private Button mBtnOk = null;
    private String mNameAntenna = null;
    /**
     * Tracks whether mRtxOptionReceiver is currently registered, so that registration and
     * unregistration each happen once per cycle.
     */
    boolean mIsRegistered = false;
    private GnssLoaderApplication mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;
    /**
     * Built in onCreateView; before that, the register and unregister helpers skip all work.
     */
    RtxOptionReceiver mRtxOptionReceiver = null;
    /**
     * Dates last read from PreferenceStore by loadRtxOptions; they remain null before the first
     * load.
     */
    private Date dateCenterPointRtx = null;
    private Date dateRangePointRtx = null;
    private Date dateViewPointRtx = null;
    private Date dateFieldPointRtx = null;
    int mSelectedPosition = AdapterView.INVALID_POSITION;
    /**
     * The adapter stores its rows in this list and getView reads them back by position, so clear
     * and add on the adapter change what getView shows.
     */
    ArrayList<String> list = new ArrayList<>();
    /**
     * Armed by a refresh broadcast and cleared by the next result broadcast, which shows the
     * completion dialog whatever the result.
     */
    private boolean mShowCompleteDialog = false;

    public RtxOptionFragment()
    {
    }

    public static RtxOptionFragment getInstance()
    {
        return new RtxOptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "OnCreate");
        // Not retained across configuration changes; views, adapter and receiver are recreated
        // each time.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_option_rtx, container, false);

        // Get reference to UI elements
        mListView = (ListView) v.findViewById(R.id.listViewAnntennas);
        // Create the list items
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.antenna_name, list) {
            // Reuses convertView when the list supplies one and inflates antenna_name otherwise.
            // The row text is taken from list, and the background is forced transparent so a
            // reused row carries no earlier colour.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null){
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.antenna_name,null);
                }

                final TextView main = (TextView) convertView.findViewById(R.id.textViewAntenna);

                final TextView mainOne = (TextView) convertView.findViewById(R.id.textViewAntenna);
                mainOne.setText(list.get(position));

                convertView.setBackgroundColor(Color.TRANSPARENT);

                return convertView;
            }
        };
        // The adapter is attached before checkRtxOptions runs, so rows added by loadRtxOptions
        // reach the visible list through the adapter's change notification.
        mListView.setAdapter(adapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Set adapter with the date of expire option, or start a query for them.
        boolean isLoadRtxOptions = checkRtxOptions(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mBtnOk = (Button) v.findViewById(R.id.btnOk);

        // Register for broadcasts
        mRtxOptionReceiver = new RtxOptionReceiver();
        // Registers here, ahead of onStart; the mIsRegistered check makes the onStart and onResume
        // calls no-ops afterwards.
        registerForBluetoothBroadcasts();

        mRefreshProgress = (ProgressBar) v.findViewById(R.id.refresh_progress);
        // The bar appears only when a query was launched; the QUERY_INSTALL_OPTION broadcast hides
        // it.
        if (!isLoadRtxOptions) {
            mRefreshProgress.setVisibility(View.VISIBLE);
        }
        //Initialization of event
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking for the tag first prevents a second dialog on repeated taps; the lookup
                // uses the activity's framework FragmentManager.
                if(getActivity().getFragmentManager().findFragmentByTag("app_activation") == null){
                    new RtxDataDialog().show(getActivity().getFragmentManager(), "app_activation");
                }
            }
        });

        mListView.setEnabled(true);

        return v;
    }

    /**
     * Returns true after loading stored dates when isStatusLastOptionDate() is true. Otherwise it
     * posts a query and returns false, which makes onCreateView show the progress bar.
     */
    boolean checkRtxOptions(ArrayAdapter<String> adapter) {
        if (mGnssLoaderApplication.isStatusLastOptionDate()) {
            loadRtxOptions(adapter);
            return true;
        } else {
            queryOptions();
            return false;
        }
    }

    /**
     * Reads four stored dates and formats each with Options. It then clears the adapter, so
     * repeated loads replace rather than append, and adds only non-empty texts in the order
     * CenterPoint, RangePoint, ViewPoint, FieldPoint. For example, if only the RangePoint and
     * FieldPoint texts are non-empty, two rows appear: RangePoint, then FieldPoint. A null adapter
     * changes nothing.
     */
    void loadRtxOptions(ArrayAdapter<String> adapter) {
        if (adapter != null) {
            // Get dates of expire option
            dateCenterPointRtx = PreferenceStore.getExpirationDateCenterPointRtx(getContext());
            dateRangePointRtx = PreferenceStore.getExpirationDateRangePointRtx(getContext());
            dateViewPointRtx = PreferenceStore.getExpirationDateViewPointRtx(getContext());
            dateFieldPointRtx = PreferenceStore.getExpirationDateFieldPointRtx(getContext());

            // Create info to display about activation
            String infoCPRTX = Options.getInfoOptionCPRTX(dateCenterPointRtx);
            String infoRPRTX = Options.getInfoOptionRPRTX(dateRangePointRtx);
            String infoVPRTX = Options.getInfoOptionVPRTX(dateViewPointRtx);
            String infoFPRTX = Options.getInfoOptionFPRTX(dateFieldPointRtx);

            // Deleted all option of ListView
            adapter.clear();
            // Set new date to ListView.
            if (!infoCPRTX.isEmpty()) adapter.add(infoCPRTX);
            if (!infoRPRTX.isEmpty()) adapter.add(infoRPRTX);
            if (!infoVPRTX.isEmpty()) adapter.add(infoVPRTX);
            if (!infoFPRTX.isEmpty()) adapter.add(infoFPRTX);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts queryOpt with zero delay through a Handler on the current thread's Looper, so the
     * service starts only after the running callback returns.
     */
    void queryOptions() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                queryOpt();

            }
        }, 0);

    }

    /**
     * Sends GpsService the query command; the answer arrives as the QUERY_INSTALL_OPTION broadcast
     * handled by RtxOptionReceiver.
     */
    void queryOpt() {

        Intent intent = new Intent(getActivity(), GpsService.class);
        // Mark it's a message for the service
        intent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_QUERY_INSTALL_RECEIVER_OPTION);
        getActivity().startService(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResune called");
        super.onResume();
        // Registers again after a pause, because onPause unregisters the receiver.
        registerForBluetoothBroadcasts();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach called");
        super.onDetach();
        unRegisterForBroadcasts();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause called");
        super.onPause();
        // While paused, result broadcasts are not received here; the progress bar stays as it was
        // until a later result arrives.
        unRegisterForBroadcasts();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDetroy called");
        super.onDestroy();
        // The receiver is unregistered and discarded only if it is still registered at this point.
        if (mIsRegistered) {
            unRegisterForBroadcasts();
            mRtxOptionReceiver = null;
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and can touch this
     * fragment's views directly.
     */
    private class RtxOptionReceiver extends BroadcastReceiver
    {
        private static final String TAG = "RtxOptionFragment";

        private HashMap<String, Integer> mTexts = new HashMap<String, Integer>();

        RtxOptionReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            onReceiveConfigBroadcast(intent);
        }

        /**
         * A result broadcast hides the progress bar, reloads the list on success and shows any
         * pending completion dialog. A refresh broadcast flags the application's options as
         * changed, shows the progress bar, stores whether a completion dialog is wanted and
         * launches a new query, so each refresh is settled by the following result broadcast.
         */
        protected void onReceiveConfigBroadcast(Intent intent)
        {
            if (intent.getAction() == "com.renveren.gnssloader.QUERY_INSTALL_OPTION") {
                // A missing result extra counts as false: the progress bar is hidden but the list
                // is not reloaded.
                boolean success = intent.getBooleanExtra("com.renveren.gnssloader.RESULT_QUERY_INSTALL_OPTION", false);
                // Hide progress bar
                mRefreshProgress.setVisibility(View.GONE);

                if (success) {
                    // The adapter built in onCreateView, fetched back from the list view.
                    ArrayAdapter adapter = (ArrayAdapter) mListView.getAdapter();
                    loadRtxOptions(adapter);
                }

                // Show the pending complete message
                if (mShowCompleteDialog) {
                    mShowCompleteDialog = false;
                    showAlertDlg();
                }
            } else if(intent.getAction() == "com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION") {
                // Set options have been changed
                mGnssLoaderApplication.setOptionsHaveBeenChanged(true);
                // Show progress bar
                mRefreshProgress.setVisibility(View.VISIBLE);
                // Show complete message
                mShowCompleteDialog = intent.getBooleanExtra("com.renveren.gnssloader.PARAMETER_SHOW_COMPLETE_DIALOG", false);
                // Query Options
                queryOptions();
            }

        }

    }

    public void refreshData() {
    }

    protected void showAlertDialog(CharSequence text, int positiveButtonId){
    }

    protected void showAlertDialog(int messageId, int positiveButtonId){
    }

    /**
     * One receiver covers both actions and is registered on the host activity, so getActivity()
     * must be non-null; the flag prevents a double registration.
     */
    private void registerForBluetoothBroadcasts()
    {
        if (mRtxOptionReceiver != null) {
            if (!mIsRegistered) {
                Log.d(TAG, "registerForBluetoothBroadcasts");
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.renveren.gnssloader.QUERY_INSTALL_OPTION");
                filter.addAction("com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION");
                getActivity().registerReceiver(mRtxOptionReceiver, filter);
                mIsRegistered = true;
            }
        }
    }

    /**
     * Any exception from unregisterReceiver is logged and swallowed, and the flag is reset
     * regardless, so a later register call is not blocked.
     */
    private void unRegisterForBroadcasts()
    {
        if (mRtxOptionReceiver != null) {
            if (mIsRegistered) {
                Log.d(TAG, "unRegisterForBluetoothBroadcasts");
                try {
                    getActivity().unregisterReceiver(mRtxOptionReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "unRegBroadcasts exception " + e.getMessage());
                }
                mIsRegistered = false;
            }
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart called");
        super.onStart();
        // onStart and onStop mirror onResume and onPause; the flag turns the repeated calls into
        // no-ops.
        registerForBluetoothBroadcasts();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop called");
        unRegisterForBroadcasts();
    }

    private void showAlertDlg() {
        // Reached only from the receiver, after a refresh broadcast asked for a completion
        // message.
        Util.showAlertDlg(R.string.option_has_been_successfully_installed, R.string.complete, getActivity(), 100);
    }

}
