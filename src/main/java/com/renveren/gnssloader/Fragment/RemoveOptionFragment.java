/*
 * Shows the receiver options that have a stored expiration date, lets the user check several of
 * them, and asks GpsService to remove each checked one before querying the installed options
 * again. onCreateView builds a multi-choice list whose rows come from two parallel lists, one with
 * display text and one with option codes. It fills them from PreferenceStore straight away, or
 * asks the service to query and fills them when the QUERY_INSTALL_OPTION broadcast arrives. The
 * broadcast receiver is registered on onStart and onResume and unregistered on onPause, onStop and
 * onDetach, with mIsRegistered keeping each call idempotent.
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
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.Options;
import com.renveren.gnssloader.PreferenceStore;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class RemoveOptionFragment extends Fragment {
    private final String TAG = "RemoveOptionFragment";

    private ListView mListView = null;
    /**
     * Set only by the register and unregister helpers, so repeated lifecycle callbacks neither
     * register the receiver twice nor unregister it when it is not registered.
     */
    boolean mIsRegistered = false;
    /**
     * Expiration dates read from PreferenceStore in loadOptions, each turned by Options into the
     * row text for one option.
     */
    private Date dateFullRtk = null;
    private Date dateFlyingRtk = null;
    private Date date30x30Rtk = null;
    private Date date7x2Rtk = null;
    private Date dateCenterPointRtx = null;
    private Date dateRangePointRtx = null;
    private Date dateViewPointRtx = null;
    private Date dateFieldPointRtx = null;

    private TextView selection;
    RtkOptionReceiver mRtkOptionReceiver = null;
    private GnssLoaderApplication mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;

    private ProgressBar mRefreshProgress = null;
    private Button   mBtnOk = null;
    int              mCountSelectedPosition = 0;

    /**
     * list is the adapter's backing store, so adapter.add and adapter.clear change it;
     * listOptionCode is kept index-aligned with it, so row i is removed with code
     * listOptionCode.get(i).
     */
    ArrayList<String> list = new ArrayList<>();
    ArrayList<String> listOptionCode = new ArrayList<>();

    private boolean                 mShowCompleteDialog = false;
    /**
     * Codes sent to GpsService as REMOVE_CODE, one per option type, attached to rows in
     * loadOptions.
     */
    String RTK30x30 = "3";
    String RTK7x2 = "7";
    String FLYING_RTK = "F";
    String FIXED_RTK = "J";
    String CENTER_POINT_RTX = "C";
    String RANGE_POINT_RTX = "P";
    String VIEW_POINT_RTX = "4";
    String FIELD_POINT_RTX = "9";

    public RemoveOptionFragment() {
    }

    public static RemoveOptionFragment getInstance() {
        return new RemoveOptionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setRetainInstance(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_installed_options, container, false);

        mListView = (ListView) v.findViewById(R.id.listViewOptions);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.config_name, list) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View v = convertView;

                // Reuses the recycled row view when one is given and inflates a new one only
                // otherwise.
                if (v == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    v = vi.inflate(R.layout.config_name, null);
                }

                TextView tv = (TextView) v.findViewById(R.id.textViewConfig);
                tv.setTextColor(Color.BLACK);
                tv.setText(list.get(position));
                // Checked rows get a fixed highlight background and unchecked rows a zero one, so
                // the colour follows the checked state each time the row is redrawn.
                if (mListView.isItemChecked(position)){
                    v.setBackgroundColor(0xFF005288);
                } else {
                    v.setBackgroundColor(0);
                }
                return v;

            }
        };
        // Runs before setAdapter; when cached data is used the rows are added at once, otherwise
        // the list stays empty until the receiver loads it.
        boolean bHaveOptions = checkRtkOptions(adapter);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String selectedText = (String) parent.getAdapter().getItem(position);
                // Forces getView to run again so the row backgrounds match the new checked state.
                if (!selectedText.isEmpty()) {
                    adapter.notifyDataSetChanged();
                }
                // OK is enabled only while at least one row is checked; with rows 0 and 2 checked
                // the loop stops at i=0 with result true.
                SparseBooleanArray checked = mListView.getCheckedItemPositions();
                int length = mListView.getCount();
                boolean result = false;
                for (int i = 0; i < length; i++) {
                    if (checked.get(i) == true) {
                        result = true;
                        break;
                    }
                }

                if (result == true) {
                    mBtnOk.setEnabled(true);
                } else {
                    mBtnOk.setEnabled(false);
                }
            }
        });
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mBtnOk = (Button) v.findViewById(R.id.btnOk);

        // Created before registering because the register helper does nothing while the receiver
        // is null.
        mRtkOptionReceiver = new RtkOptionReceiver();
        registerForBluetoothBroadcasts();

        mRefreshProgress = (ProgressBar) v.findViewById(R.id.refresh_progress);
        // The spinner stays visible while a query is pending and is hidden by the receiver when
        // the answer arrives.
        if (bHaveOptions == false)
            mRefreshProgress.setVisibility(View.VISIBLE);
        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locks the UI during removal; the list is enabled again only when a later query
                // reports success.
                mBtnOk.setEnabled(false);
                mRefreshProgress.setVisibility(View.VISIBLE);
                mListView.setEnabled(false);
                // Runs on a separate thread so the sleeps do not block the UI thread. One remove
                // command is sent per checked row, one second apart, then it waits five more
                // seconds and re-queries. With two rows checked, two commands go out about two
                // seconds apart, and the refresh follows five seconds later.
                new Thread() {
                    public void run() {
                        int count = mListView.getCount();
                        SparseBooleanArray checked = mListView.getCheckedItemPositions();
                        int removed = 0;
                        for (int i = 0; i < count; i++) {
                            if (checked.get(i) == true) {
                                removed++;
                                String code = listOptionCode.get(i);
                                removeOption(code);
                                try {
                                    sleep(1 * 1000);
                                }catch (InterruptedException e)
                                {}
                            }
                        }
                        // When nothing was checked, no refresh is requested.
                        if (removed > 0) {
                            try {
                                sleep(5 * 1000);
                            }catch (InterruptedException e)
                            {}
                            refreshOptions();
                        }
                    }
                }.start();
            }
        });
        // Initial state: the list is usable and OK stays disabled until a row is checked.
        mListView.setEnabled(true);
        mBtnOk.setEnabled(false);
        return v;
    }

    /**
     * Returns true when the application reports stored option dates, after loading them into the
     * adapter. Otherwise it starts a service query and returns false, so the caller shows the
     * spinner.
     */
    boolean checkRtkOptions(final ArrayAdapter<String> adapter) {
        if (mGnssLoaderApplication.isStatusLastOptionDate()) {
            loadOptions(adapter);
            return true;
        }
        else {
            queryOptions();
            return false;
        }
    }

    /**
     * Only sends the remove command to GpsService together with the code; the outcome is seen only
     * through the later query and broadcast.
     */
    void removeOption(String code) {
        Intent intent = new Intent(mGnssLoaderApplication, GpsService.class);
        // command 41: remove option
        intent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_REMOVE_OPTION);
        intent.putExtra("com.renveren.gnssloader.REMOVE_CODE", code);
        mGnssLoaderApplication.startService(intent);
        Log.d(TAG, "Remove option " + code);
    }

    /**
     * Rebuilds both lists from the eight stored dates. An option whose Options text is empty gets
     * no row, and the others are appended in a fixed order, each with its code at the same index.
     * For example, if only the 7x2 and CenterPoint texts are non-empty, the rows are those two and
     * the codes are "7" and "C".
     */
    void loadOptions(final ArrayAdapter<String> adapter) {
        if (adapter != null) {
            dateFullRtk = PreferenceStore.getExpirationDateFullRtk(getContext());
            dateFlyingRtk = PreferenceStore.getExpirationDateFlyingRtk(getContext());
            date30x30Rtk = PreferenceStore.getExpirationDate30x30Rtk(getContext());
            date7x2Rtk = PreferenceStore.getExpirationDate7x2Rtk(getContext());
            String infoOptionFullRtk = Options.getInfoOptionFullRtk(dateFullRtk);
            String infoOptionFlyingRtk = Options.getInfoOptionFlyingRtk(dateFlyingRtk);
            String infoOption7x2Rtk = Options.getInfoOption7x2Rtk(date7x2Rtk);
            String infoOption30x30Rtk = Options.getInfoOption30x30Rtk(date30x30Rtk);

            dateCenterPointRtx = PreferenceStore.getExpirationDateCenterPointRtx(getContext());
            dateRangePointRtx = PreferenceStore.getExpirationDateRangePointRtx(getContext());
            dateViewPointRtx = PreferenceStore.getExpirationDateViewPointRtx(getContext());
            dateFieldPointRtx = PreferenceStore.getExpirationDateFieldPointRtx(getContext());

            String infoOptionCPRTX = Options.getInfoOptionCPRTX(dateCenterPointRtx);
            String infoOptionRPRTX = Options.getInfoOptionRPRTX(dateRangePointRtx);
            String infoOptionVPRTX = Options.getInfoOptionVPRTX(dateViewPointRtx);
            String infoOptionFPRTX = Options.getInfoOptionFPRTX(dateFieldPointRtx);

            // Both lists are cleared together so their indices stay aligned.
            adapter.clear();
            listOptionCode.clear();
            if (!infoOption30x30Rtk.isEmpty()) {
                adapter.add(infoOption30x30Rtk);
                listOptionCode.add(RTK30x30);
            }
            if (!infoOption7x2Rtk.isEmpty()) {
                adapter.add(infoOption7x2Rtk);
                listOptionCode.add(RTK7x2);
            }
            if (!infoOptionFlyingRtk.isEmpty()) {
                adapter.add(infoOptionFlyingRtk);
                listOptionCode.add(FLYING_RTK);
            }
            if (!infoOptionFullRtk.isEmpty()) {
                adapter.add(infoOptionFullRtk);
                listOptionCode.add(FIXED_RTK);
            }
            if (!infoOptionCPRTX.isEmpty()) {
                adapter.add(infoOptionCPRTX);
                listOptionCode.add(CENTER_POINT_RTX);
            }
            if (!infoOptionRPRTX.isEmpty()) {
                adapter.add(infoOptionRPRTX);
                listOptionCode.add(RANGE_POINT_RTX);
            }
            if (!infoOptionVPRTX.isEmpty()) {
                adapter.add(infoOptionVPRTX);
                listOptionCode.add(VIEW_POINT_RTX);
            }
            if (!infoOptionFPRTX.isEmpty()) {
                adapter.add(infoOptionFPRTX);
                listOptionCode.add(FIELD_POINT_RTX);
            }
            // Clears the old checked positions, because after the rebuild a position can refer to
            // a different option.
            mListView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Posts with zero delay to a Handler on the calling thread's looper, so the query starts after
     * the current call, here onCreateView, has returned.
     */
    void queryOptions() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                queryOpt();
            }
        }, 0);
    }

    /**
     * Asks GpsService to query the installed options; the answer comes back as the
     * QUERY_INSTALL_OPTION broadcast handled by the receiver.
     */
    void queryOpt() {
        Intent intent = new Intent(mGnssLoaderApplication, GpsService.class);
        // command 39: query installed options
        intent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_QUERY_INSTALL_RECEIVER_OPTION);
        mGnssLoaderApplication.startService(intent);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Also registers here; when onStart has already registered, mIsRegistered makes this call
        // do nothing.
        registerForBluetoothBroadcasts();
    }
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach()
    {
        Log.i(TAG, "onDetach called");
        super.onDetach();
        // Unregisters through the guarded helper, so calling it after onPause or onStop has
        // already unregistered does nothing.
        unRegisterForBroadcasts();


    }
    @Override
    public void onPause() {
        Log.i(TAG, "onPause called");
        super.onPause();
        unRegisterForBroadcasts();
    }
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy called");
        super.onDestroy();

        // The receiver reference is cleared only when it was still registered at this point.
        if (mIsRegistered) {
            unRegisterForBroadcasts();
            mRtkOptionReceiver = null;
        }

    }
    private class RtkOptionReceiver extends BroadcastReceiver {
        private static final String TAG = "RtkOptionFragment";

        private HashMap<String, Integer> mTexts = new HashMap<String, Integer>();

        RtkOptionReceiver() {

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveConfigBroadcast(intent);
        }

        protected void onReceiveConfigBroadcast(Intent intent) {
            // Only this action is acted on, and any other action received here has no effect. The
            // spinner is hidden whatever the result, but the rows are reloaded and the list
            // re-enabled only when the result extra is true.
            if ("com.renveren.gnssloader.QUERY_INSTALL_OPTION".equals(intent.getAction())) {
                boolean result = intent.getBooleanExtra("com.renveren.gnssloader.RESULT_QUERY_INSTALL_OPTION", false);
                mRefreshProgress.setVisibility(View.GONE);
                if (result) {
                    // This is the adapter set in onCreateView, so loadOptions refills the same
                    // backing list.
                    ArrayAdapter<String> adapter = (ArrayAdapter<String>) mListView.getAdapter();
                    loadOptions(adapter);
                    mListView.setEnabled(true);
                }
            }
        }
    }



    private void registerForBluetoothBroadcasts() {
        if (mRtkOptionReceiver != null)
            if (!mIsRegistered) {
                Log.d(TAG, "registerForBluetoothBroadcasts");
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.renveren.gnssloader.QUERY_INSTALL_OPTION");
                filter.addAction("com.renveren.gnssloader.REFRESH_QUERY_INSTALL_OPTION");
                // Registers with the host activity, so the fragment must be attached when this
                // runs.
                getActivity().registerReceiver(mRtkOptionReceiver, filter);
                mIsRegistered = true;
            }
    }

    private	void unRegisterForBroadcasts(){
        if (mRtkOptionReceiver != null)
            if (mIsRegistered) {
                Log.d(TAG, "unRegisterForBluetoothBroadcasts");

                // Any exception from unregistering is logged, and the flag is cleared either way
                // so later calls do not try again.
                try {
                    getActivity().unregisterReceiver(mRtkOptionReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "unRegBroadcasts exception " + e.getMessage());
                }
                mIsRegistered = false;
            }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart called");
        super.onStart();
        registerForBluetoothBroadcasts();

    }

    @Override
    public void onStop() {
        super.onStop();

        Log.i(TAG, "onStop called");
        unRegisterForBroadcasts();

    }

    /**
     * Marks in application state that the options have changed, then re-queries; the new list
     * arrives through the receiver.
     */
    void refreshOptions() {
        Log.d(TAG, "refreshOptions");
        mGnssLoaderApplication.setOptionsHaveBeenChanged(true);
        queryOpt();
    }
}
