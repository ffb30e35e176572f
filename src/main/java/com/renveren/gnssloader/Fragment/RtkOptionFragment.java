/*
 * Lists the receiver's installed RTK options with their expiration info. The list is filled either
 * at once from stored dates or after asking GpsService to query the receiver. onCreateView builds
 * the adapter and calls checkRtkOptions, which either runs loadRtkOptions (dates from
 * PreferenceStore, text from Options) or runs queryOptions and shows a progress bar. A private
 * BroadcastReceiver, registered on the host activity, handles the query result by hiding the
 * progress bar and reloading the list, and handles a refresh request by starting a new query. The
 * mIsRegistered flag keeps the many register and unregister calls from the lifecycle callbacks
 * paired.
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
import com.renveren.gnssloader.Pandora.RtkDataDialog;
import com.renveren.gnssloader.PreferenceStore;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RtkOptionFragment extends Fragment {
    private final String TAG = "RtkOptionFragment";
    private TextView selection;
    private ListView mListView;
    /**
     * True while mRtkOptionReceiver is registered with the activity; it is checked so that
     * repeated lifecycle callbacks register once and unregister only what was registered.
     */
    boolean mIsRegistered = false;
    /**
     * Expiration dates last read by loadRtkOptions; each stays null until the first load.
     */
    private Date dateFullRtk = null;
    private Date dateFlyingRtk = null;
    private Date date30x30Rtk = null;
    private Date date7x2Rtk = null;
    /**
     * Created in onCreateView; while it is null, registerForBluetoothBroadcasts and
     * unRegisterForBroadcasts do nothing.
     */
    RtkOptionReceiver mRtkOptionReceiver = null;
    private GnssLoaderApplication mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;
    private ProgressBar mRefreshProgress = null;
    private Button mBtnOk = null;
    int mSelectedPosition = AdapterView.INVALID_POSITION;
    /**
     * Backing list of the adapter: adapter.clear and adapter.add change it in place, and getView
     * reads rows from it by position, so both must use this same list.
     */
    ArrayList<String> list = new ArrayList<>();
    /**
     * Set from a refresh broadcast and consumed by the next query result broadcast, which shows
     * the completion dialog once whether or not the query succeeded.
     */
    private boolean mShowCompleteDialog = false;

    public RtkOptionFragment() {
    }

    public static RtkOptionFragment getInstance() {
        return new RtkOptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Not retained, so on a configuration change the fragment, its views and its receiver are
        // built anew.
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_option_settings, container, false);

        // Initialize
        mListView = (ListView) v.findViewById(R.id.listViewAnntennas);
        // Rows reuse convertView when given and otherwise inflate antenna_name. The text comes
        // straight from list, and the background is reset to transparent so a recycled row keeps
        // no colour from earlier use.
        ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), R.layout.antenna_name, list) {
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

        // Set adapter with the date of expire option, or start a query for them.
        boolean isLoadRtkOptions = checkRtkOptions(adapter);

        mListView.setAdapter(adapter);

        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mBtnOk = (Button) v.findViewById(R.id.btnOk);
        // Register for broadcasts

        mRtkOptionReceiver = new RtkOptionReceiver();
        // The first registration happens here, before onStart; the mIsRegistered check turns the
        // later onStart and onResume calls into no-ops.
        registerForBluetoothBroadcasts();

        mRefreshProgress = (ProgressBar) v.findViewById(R.id.refresh_progress);
        // The progress bar is shown only when a query was started; the QUERY_INSTALL_OPTION
        // broadcast hides it again.
        if (!isLoadRtkOptions) {
            mRefreshProgress.setVisibility(View.VISIBLE);
        }

        //Initialization of event
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looking the tag up first keeps repeated taps from stacking a second dialog; this
                // uses the activity's framework FragmentManager, not the support one.
                if(getActivity().getFragmentManager().findFragmentByTag("app_activation") == null){
                    new RtkDataDialog().show(getActivity().getFragmentManager(), "app_activation");
                }
            }
        });

        mListView.setEnabled(true);

        return v;
    }

    /**
     * When isStatusLastOptionDate() is true, fills the adapter from stored dates and returns true.
     * Otherwise it starts a query and returns false, so onCreateView shows the progress bar.
     */
    boolean checkRtkOptions(ArrayAdapter<String> adapter) {
        if (mGnssLoaderApplication.isStatusLastOptionDate()) {
            loadRtkOptions(adapter);
            return true;
        } else {
            queryOptions();
            return false;
        }
    }

    /**
     * Reads the four stored dates, turns each into display text with Options, and adds only the
     * non-empty texts, in the order 30x30, 7x2, Flying, Full. For example, if only the Full and
     * 7x2 texts are non-empty, the list shows two rows: 7x2, then Full. A null adapter leaves
     * everything unchanged.
     */
    void loadRtkOptions(ArrayAdapter<String> adapter) {
        if (adapter != null) {
            // Get dates of expire option
            dateFullRtk = PreferenceStore.getExpirationDateFullRtk(getContext());
            dateFlyingRtk = PreferenceStore.getExpirationDateFlyingRtk(getContext());
            date30x30Rtk = PreferenceStore.getExpirationDate30x30Rtk(getContext());
            date7x2Rtk = PreferenceStore.getExpirationDate7x2Rtk(getContext());

            // Create info to display about activation
            String infoFullRtk = Options.getInfoOptionFullRtk(dateFullRtk);
            String infoFlyingRtk = Options.getInfoOptionFlyingRtk(dateFlyingRtk);
            String info7x2Rtk = Options.getInfoOption7x2Rtk(date7x2Rtk);
            String info30x30Rtk = Options.getInfoOption30x30Rtk(date30x30Rtk);

            // Deleted all option of ListView
            adapter.clear();
            // Set new date to ListView.
            if (!info30x30Rtk.isEmpty()) adapter.add(info30x30Rtk);
            if (!info7x2Rtk.isEmpty()) adapter.add(info7x2Rtk);
            if (!infoFlyingRtk.isEmpty()) adapter.add(infoFlyingRtk);
            if (!infoFullRtk.isEmpty()) adapter.add(infoFullRtk);

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts queryOpt with zero delay to a Handler on the calling thread's Looper, so the service
     * is started only after the current callback, such as onCreateView or onReceive, has returned.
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
     * Starts GpsService with the query command; the outcome comes back as the QUERY_INSTALL_OPTION
     * broadcast handled by RtkOptionReceiver.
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
        super.onResume();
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
        // Because the receiver is unregistered on pause, result broadcasts sent while paused are
        // not delivered here; onResume registers it again.
        unRegisterForBroadcasts();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy called");
        super.onDestroy();
        // Only a receiver still registered at this point is unregistered and dropped; otherwise
        // the field keeps its receiver.
        if (mIsRegistered) {
            unRegisterForBroadcasts();
            mRtkOptionReceiver = null;
        }
    }

    /**
     * Registered without a Handler, so onReceive runs on the main thread and may update this
     * fragment's views directly.
     */
    private class RtkOptionReceiver extends BroadcastReceiver {
        private static final String TAG = "RtkOptionFragment";

        private HashMap<String, Integer> mTexts = new HashMap<String, Integer>();

        RtkOptionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveConfigBroadcast(intent);
        }

        /**
         * A result broadcast hides the progress bar, reloads the list on success and shows any
         * pending completion dialog. A refresh broadcast marks the options as changed in the
         * application, shows the progress bar, stores whether a completion dialog is wanted and
         * starts a new query. Each refresh is thus settled by the result broadcast that follows
         * it.
         */
        protected void onReceiveConfigBroadcast(Intent intent) {
            if (intent.getAction() == "com.renveren.gnssloader.QUERY_INSTALL_OPTION") {
                // The result extra defaults to false, so a broadcast without it hides the progress
                // bar but leaves the list unchanged.
                boolean success = intent.getBooleanExtra("com.renveren.gnssloader.RESULT_QUERY_INSTALL_OPTION", false);
                // Hide progress bar
                mRefreshProgress.setVisibility(View.GONE);

                if (success) {
                    // This is the adapter created in onCreateView, read back from the list view.
                    ArrayAdapter adapter = (ArrayAdapter) mListView.getAdapter();
                    loadRtkOptions(adapter);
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

    protected void showAlertDialog(CharSequence text, int positiveButtonId){
    }

    protected void showAlertDialog(int messageId, int positiveButtonId){
    }

    /**
     * Registers one receiver for both actions on the host activity, so getActivity() must be
     * non-null here; the flag keeps it from being registered twice.
     */
    private void registerForBluetoothBroadcasts()
    {
        if (mRtkOptionReceiver != null) {
            if (!mIsRegistered) {
                Log.d(TAG, "registerForBluetoothBroadcasts");
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.renveren.gnssloader.QUERY_INSTALL_OPTION");
                filter.addAction("com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION");
                getActivity().registerReceiver(mRtkOptionReceiver, filter);
                mIsRegistered = true;
            }
        }
    }

    /**
     * Exceptions from unregisterReceiver are logged and swallowed, and the flag is cleared either
     * way, so the next register call still goes through.
     */
    private void unRegisterForBroadcasts()
    {
        if (mRtkOptionReceiver != null) {
            if (mIsRegistered) {
                Log.d(TAG, "unRegisterForBluetoothBroadcasts");
                try {
                    getActivity().unregisterReceiver(mRtkOptionReceiver);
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
        // onStart and onStop repeat what onResume and onPause do; the flag makes the duplicate
        // calls harmless.
        registerForBluetoothBroadcasts();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop called");
        unRegisterForBroadcasts();
    }

    private void showAlertDlg() {
        // Called only from the receiver, after a refresh broadcast asked for a completion message.
        Util.showAlertDlg(R.string.option_has_been_successfully_installed, R.string.complete, getActivity(), 100);
    }

}
