/*
 * Lists the firmware archives (".tar") in the public Downloads directory whose names start with a
 * device-specific prefix, and lets the user pick one and start the upgrade. loadFileNames fills
 * the shared mList, which the adapter from createAdapter displays, with the row at
 * mSelectedPosition highlighted. An item click records the file and shows the OK button. OK stores
 * the paths in the application singleton and opens FirmwareLoadingProgress, whose result
 * onActivityResult reports and then uses to reset the selection. A screen-dim wake lock is held
 * while the fragment is in the foreground, and missing storage permissions are requested on
 * resume.
 */
package com.renveren.gnssloader.Fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renveren.gnssloader.Activity.FirmwareLoadingProgress;
import com.renveren.gnssloader.Common.Util;
import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.R;
import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Vector;

public class FirmwareLoadingFragment extends Fragment
{
    private final String TAG = "FirmwareLoadingFragment";
    private TextView selection;
    private ListView mListView = null;
    private ProgressBar mRefreshProgress = null;
    private ProgressBar mRefreshProgress_2 = null;
    final int REQUEST_UPGRADE_FIRMWARE = 1;
    /**
     * Backing list shared with the adapter. After loadFileNames it is never empty: when nothing
     * matches it holds a single "" placeholder, which the item click ignores.
     */
    private ArrayList<String> mList = new ArrayList<String>();

    /**
     * Firmware name prefixes. The OK handler turns an sp20 or tdc150 name into its mb2 counterpart
     * by swapping the prefix.
     */
    String prefixSp20  = "sp20_upgrade";
    String prefixTdc150 = "tdc150_upgrade";
    String prefixMb2 = "mb2_upgrade";

    private ImageButton mBtnOk = null;
    /**
     * mNameFile is the bare file name of the selection, and mDirFile is the directory with a
     * trailing "/". The two are joined in the OK handler.
     */
    private String mNameFile = null;
    private String mDirFile = null;

    private PowerManager.WakeLock wakeLock;

    /**
     * -1 means nothing is selected. The value also drives the row highlight and whether OK is
     * visible after the view is rebuilt.
     */
    int mSelectedPosition = -1;
    boolean mDisableExit = false;

    private GnssLoaderApplication mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;
    ArrayAdapter<String> adapter = null;
    private static final int PERMISSION_REQUEST_CODE = 14;

    static public FirmwareLoadingFragment getInstance()
    {
        return new FirmwareLoadingFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "OnCreate");

        // Retaining the instance keeps fields such as the selection and the wake lock across
        // configuration changes, so onCreateView can restore OK visibility from mSelectedPosition.
        setRetainInstance(true);

        // Releases any lock still held before it is replaced, so an old lock is never left
        // acquired.
        if(wakeLock != null && wakeLock.isHeld ())
            wakeLock.release();
        wakeLock = ((PowerManager)getActivity().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "GNSSLoader:FirmwareLoadingFragment");
        // Not counted, so the one release in onPause frees it after the acquires here and in onResume.
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "OnCreateView");

        View v = inflater.inflate(R.layout.fragment_firmware_loading, container, false);
        mListView = (ListView) v.findViewById(R.id.listView1);

        // loadFileNames also sets mDirFile, which the OK handler needs. It must therefore run
        // before the user can press OK.
        loadFileNames();
        createAdapter();

        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                String selectedItem = (String) parent.getAdapter().getItem(position);
                // The "" placeholder row is not selectable, so OK stays hidden when no firmware
                // file exists.
                if(!selectedItem.isEmpty())
                {
                    mNameFile = selectedItem;
                    mBtnOk.setVisibility(View.VISIBLE);
                    mSelectedPosition = position;
                    // Forces the rows to redraw so that the highlight moves to the new position.
                    adapter.notifyDataSetChanged();
                }
            }
        });

        mBtnOk = (ImageButton)v.findViewById(R.id.imagebtn_Ok);
        // Restores OK visibility for a selection that survived view recreation.
        if(mSelectedPosition >= 0)
        {
            mBtnOk.setVisibility(View.VISIBLE);
        }
        else
        {
            mBtnOk.setVisibility(View.INVISIBLE);
        }

        mRefreshProgress = (ProgressBar)v.findViewById(R.id.refresh_progress);
        mRefreshProgress_2 = (ProgressBar)v.findViewById(R.id.refresh_progress_2);

        mBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name_mb2;
                // Example: "sp20_upgrade_x.tar" becomes "mb2_upgrade_x.tar". Only the bare mb2
                // name is passed on, while the main file gets its full path.
                if(mNameFile.startsWith(prefixSp20))
                {
                    name_mb2 = mNameFile.replaceFirst(prefixSp20, prefixMb2);
                }
                else
                {
                    name_mb2 = mNameFile.replaceFirst(prefixTdc150, prefixMb2);
                }

                // For example "<Downloads>/" + "sp20_upgrade_x.tar". This relies on mDirFile
                // ending in "/".
                String pathFile = mDirFile + mNameFile;
                mGnssLoaderApplication.setFirmwareUpgradeFile(pathFile);
                mGnssLoaderApplication.setFirmwareUpgradeFileMb2(name_mb2);

                Intent intent = new Intent(getActivity(), FirmwareLoadingProgress.class);
                // The outcome comes back through onActivityResult under REQUEST_UPGRADE_FIRMWARE.
                startActivityForResult(intent, REQUEST_UPGRADE_FIRMWARE);
            }
        });

        mListView.setEnabled(true);

        return v;
    }

    /**
     * Case-insensitive suffix match: with ext ".tar", "FW.TAR" is accepted.
     */
    public static class CheckFilenameFilter implements FilenameFilter {
        private String ext;

        public CheckFilenameFilter(String ext)
        {
            super();
            this.ext = ext.toLowerCase();
        }

        public boolean accept(File dir, String name)
        {
            return(name.toLowerCase().endsWith(ext));
        }
    }

    /**
     * Returns bare names, not paths. It returns null rather than an empty array when the directory
     * is missing, when listFiles yields null, or when nothing matches.
     */
    public static String[] findFiles( String path, String ext )
    {
        File file = new File(path);
        if(!file.exists( ))
            return null;

        File[] files = file.listFiles(new CheckFilenameFilter(ext));
        if( files == null || files.length == 0 )
            return null;

        String[] names = new String[files.length];
        for( int i = 0; i != files.length; ++i )
        {
            names[i] = files[i].getName( );
        }

        return names;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        Log.d(TAG, "OnResume");
        super.onResume();

        // Asks only when a permission is missing. The answer arrives in
        // onRequestPermissionsResult.
        if(!Util.isHaveAllGrantsDangerousPermissions(getActivity())) {
            requestMultiplePermissions();
        }

        // Adquire o wakelock.
        wakeLock.acquire();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();

        // The lock is not reference counted, so this single release drops it however many times it
        // was acquired.
        wakeLock.release();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // The wake lock may already be released by onPause, so it is released here only if still
        // held.
        if(wakeLock != null && wakeLock.isHeld ())
            wakeLock.release();
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    public void deleteFirmwareFile(String name)
    {
        // Asks GpsService to delete the named file by sending a command intent. The name travels
        // under the "SHORT_NAME_ATL_LOG" extra key.
        Intent i = new Intent(getActivity(), GpsService.class);
        i.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_DELETE_MB2_FILE);
        i.putExtra("com.renveren.gnssloader.SHORT_NAME_ATL_LOG", name);
        getActivity().startService(i);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // тут разбираем ответ от диалога
        if(requestCode == REQUEST_UPGRADE_FIRMWARE) {
            String message = "";
            String title = "";
            // The progress activity's message is shown as the dialog body. The title is "complete"
            // on RESULT_OK and "alert" otherwise.
            message = data.getStringExtra("com.renveren.gnssloader.RESULT_UPGRADE_FIRMWARE");
            if (resultCode == Activity.RESULT_OK)
            {
                title = getString(R.string.complete);
            }
            else
            {
                title = getString(R.string.alert);
            }
            Util.showAlertDlg(message, title, getActivity(), 0);

            // On success the selection is cleared, OK is hidden and two application flags are
            // reset, so a new upgrade starts from a clean state.
            if (resultCode == Activity.RESULT_OK) {
                mListView.clearFocus();
                mSelectedPosition = -1;
                if(adapter != null)
                    adapter.notifyDataSetChanged();

                mDisableExit = false;
                mBtnOk.setVisibility(View.INVISIBLE);
                mGnssLoaderApplication.setStatusLastOptionDate(false);

                mGnssLoaderApplication.setNecessaryTuneBaudRate(true);
            }
        }
    }

    public void requestMultiplePermissions(){
        // Creating String Array with Permissions.
        String[] permissionM = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };

        // Collects only the permissions currently denied, so already-granted ones are not
        // requested again.
        Vector<String> permissionV = new Vector<String>(permissionM.length);
        for(int i = 0; i < permissionM.length; i++) {
            if(PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(getActivity(), permissionM[i])) {
                permissionV.addElement(permissionM[i]);
            }
        }

        int size = permissionV.size();
        if(size > 0) {
            String[] Ret = new String[size];
            // j advances in step with i, so this copies the vector into the array in order.
            for(int i = 0, j = 0; i < size; i++) {
                Ret[j++] = permissionV.elementAt(i);
            }

            // Calling requestPermissions
            requestPermissions(Ret, PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Rechecks every permission through Util instead of reading grantResults. If any is still
        // missing, the host activity is closed. Otherwise the list is rescanned, because storage
        // may now be readable.
        if(!Util.isHaveAllGrantsDangerousPermissions(getActivity()))
            getActivity().finish();
        else
            redrawListView();
    }

    public void redrawListView()
    {
        // Rebuilds both the list and the adapter and reattaches it, which also refreshes mDirFile.
        loadFileNames();
        createAdapter();

        mListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    void createAdapter()
    {
        // Rows reuse convertView when it is given. Each row's text comes straight from mList, and
        // the selected row gets an opaque highlight colour while the others are transparent.
        adapter = new ArrayAdapter<String>(getActivity(), R.layout.config_name, mList) {
            @Override
            public View getView(int pos, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    LayoutInflater vi = LayoutInflater.from(getContext());
                    convertView = vi.inflate(R.layout.config_name, null);
                }
                ((TextView) convertView.findViewById(R.id.textViewConfig)).setTextColor(Color.BLACK);
                ((TextView) convertView.findViewById(R.id.textViewConfig)).setText(mList.get(pos));

                if (mSelectedPosition == pos) {
                        convertView.setBackgroundColor(0xFF005288);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
                return convertView;
            }
        };
    }

    public void loadFileNames()
    {
        // The directory scanned is the public Downloads folder.
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
        mDirFile = dirPath + "/";

        String prefix = prefixSp20;

        // A TDC150 handheld uses the tdc150 prefix, and any other device uses sp20.
        if(GnssLoaderApplication.isTDC150HandHeld()) {
            prefix = prefixTdc150;
        }

        String fileNames[] = findFiles(dirPath, ".tar");
            mList.clear();
            if(fileNames != null) {
                // Matching names are counted first and added in a second pass, in listFiles order.
                // For example, with "sp20_upgrade_a.tar" and "other.tar" on a non-TDC150 device,
                // mList becomes ["sp20_upgrade_a.tar"].
                int count = 0;
                for(int i = 0; i < fileNames.length; i++)
                {
                    if(fileNames[i].startsWith(prefix))
                    {
                        count++;
                    }
                }
                if(count > 0) {
                    for (int i = 0; i < fileNames.length; i++)
                    {
                        if (fileNames[i].startsWith(prefix))
                        {
                            mList.add(fileNames[i]);
                        }
                    }
                }
            }
            // The placeholder keeps the list non-empty and is rejected by the item click.
            if(mList.size() == 0)
            {
                mList.add("");
            }
    }
}
