/*
 * Android service that owns one GpsThread connected to a receiver and turns numbered command
 * intents into calls on it. onStartCommand reads EXTRA_COMMAND and dispatches to a helper; most
 * helpers run the GpsThread call on a new background Thread, so the main thread never waits on the
 * device. Results go back to the UI as global broadcasts built by the sendBroadcast and send
 * overloads that implement GpsBroadcast, or through the ResultReceiver handed to GpsThread. Only
 * COMMAND_START_GPS creates mGpsThread, and the command helpers check it for null first, so until
 * then they do nothing or broadcast a timeout. A partial wake lock is held from onCreate to
 * onDestroy, the service goes foreground once GPS starts, and onDestroy unregisters the NTRIP
 * receivers and interrupts the worker.
 */
package com.renveren.gnssloader;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.Calendar;
import java.util.Date;

public class GpsService extends Service implements GpsBroadcast
{
	/**
	 * The single worker for the receiver link. startGps creates it once, and no shown code sets it
	 * back to null, so a later COMMAND_START_GPS is ignored. sendConfigFile also uses it as its
	 * lock object.
	 */
	private GpsThread mGpsThread = null;
	/**
	 * Set by transferAtlLog and returned by getNameTransferFile. It keeps the last requested log
	 * name even after that transfer has finished.
	 */
	private String mNameAtlFile = null;
	/**
	 * Kept only so that isRunningConfigFile can ask whether the latest config send is still alive.
	 * Each sendConfigFile call replaces it.
	 */
	private Thread              mConfigThread              = null;
	/**
	 * Replaced by each transferAtlLog call and read by isRunningTransferAtlFile.
	 */
	private Thread              mAtlTransferFileThread     = null;
	private GnssLoaderApplication mGnssLoaderApplication   = GnssLoaderApplication.INSTANCE;

	public static final String TAG = "GpsService";
	/**
	 * Intent extra key for the ResultReceiver that onStartCommand stores and startGps passes into
	 * GpsThread.
	 */
	public final static String CALLBACK_RECEIVER = "CALLBACK_RECEIVER";
	/**
	 * The same id is used in both notification branches of startGps, so the foreground
	 * notification has a single fixed identity.
	 */
	private static final int GPS_NOTIFICATION_ID = 1;

	private static final int PRODUCT_OPTION = 1100;

	/**
	 * Created and acquired in onCreate and released in onDestroy, so the CPU stays awake for the
	 * whole life of the service.
	 */
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Int extra that chooses the branch in onStartCommand. An intent without it reads as 0, which
	 * falls into the empty case and does nothing.
	 */
	public final static String EXTRA_COMMAND	= "com.renveren.gnssloader.COMMAND";
	public static final String EXTRA_BLUETOOTH_ADDRESS              = "com.renveren.gnssloader.BLUETOOTH_ADDRESS";

	// for ntrip
	public static final String EXTRA_IP_ADDRESS              = "com.renveren.gnssloader.IP_ADDRESS";
	public static final String EXTRA_IP_PORT                 = "com.renveren.gnssloader.IP_PORT";
	public static final String EXTRA_NTRIP_USER              = "com.renveren.gnssloader.NTRIP_USER";
	public static final String EXTRA_NTRIP_PASSWORD          = "com.renveren.gnssloader.NTRIP_PASSWORD";
	public static final String EXTRA_NTRIP_MOUNT_POINT       = "com.renveren.gnssloader.NTRIP_MOUNT_POINT";
	public static final String EXTRA_NTRIP_NAME              = "com.renveren.gnssloader.NTRIP_NAME";
	public static final String EXTRA_NTRIP_STR_RECORD        = "com.renveren.gnssloader.NTRIP_STR_RECORD";

	public static final String EXTRA_FULL_NAME_CONFIG_FILE   = "com.renveren.gnssloader.FULL_NAME_CONFIG_FILE";
	public static final String EXTRA_RECEIVER_TYPE           = "com.renveren.gnssloader.RECEIVER_TYPE";
	public static final String EXTRA_FULL_NAME_FIRMWARE_LOADING_FILE = "com.renveren.gnssloader.FULL_NAME_FIRMWARE_LOADING_FILE";
	public static final String EXTRA_MB2_FIRMWARE_LOADING_FILE_NAME = "com.renveren.gnssloader.MB2_FIRMWARE_LOADING_FILE_NAME";
	public static final String EXTRA_SHORT_NAME_ATL_LOG      = "com.renveren.gnssloader.SHORT_NAME_ATL_LOG";
	public static final String EXTRA_SIZE_ATL_LOG            = "com.renveren.gnssloader.SIZE_ATL_LOG";
	public static final String EXTRA_L1_DATA                 = "com.renveren.gnssloader.L1_DATA";
	public static final String EXTRA_L2_DATA                 = "com.renveren.gnssloader.L2_DATA";
	public static final String EXTRA_SBAS_DATA               = "com.renveren.gnssloader.SBAS_DATA";
	public static final String EXTRA_LBAND_DATA              = "com.renveren.gnssloader.LBAND_DATA";
	public static final String EXTRA_IS_DISABLE_OUTPUT_NMEA_EXIT = "com.renveren.gnssloader.IS_DISABLE_OUTPUT_NMEA_EXIT";
	public static final String EXTRA_RF_BAND_TYPE           = "com.renveren.gnssloader.RF_BAND_TYPE";
	public static final String EXTRA_RF_BAND_STATE           = "com.renveren.gnssloader.RF_BAND_STATE";
	public static final String EXTRA_CONSTELLATION_TRACKING_TYPE = "com.renveren.gnssloader.CONSTELLATION_TRACKING_TYPE";
	public static final String EXTRA_CONSTELLATION_TRACKING_STATE = "com.renveren.gnssloader.CONSTELLATION_TRACKING_STATE";
	public static final String EXTRA_GPS_TRACKING            = "com.renveren.gnssloader.GPS_TRACKING";
	public static final String EXTRA_GLO_TRACKING            = "com.renveren.gnssloader.GLO_TRACKING";
	public static final String EXTRA_GAL_TRACKING            = "com.renveren.gnssloader.GAL_TRACKING";
	public static final String EXTRA_SBA_TRACKING            = "com.renveren.gnssloader.SBA_TRACKING";
	public static final String EXTRA_BDS_TRACKING            = "com.renveren.gnssloader.BDS_TRACKING";
	public static final String EXTRA_QZS_TRACKING            = "com.renveren.gnssloader.QZS_TRACKING";
	public static final String EXTRA_IS_RECORDING_TROTTER    = "com.renveren.gnssloader.IS_RECORDING_TROTTER";
	public static final String EXTRA_FIX_STATUS_ANTENNA      = "com.renveren.gnssloader.FIX_STATUS_ANTENNA";
	public static final String EXTRA_NAME_ANTENNA            = "com.renveren.gnssloader.NAME_ANTENNA";
	public static final String EXTRA_EXTERNAL_NAME_ANTENNA   = "com.renveren.gnssloader.EXTERNAL_NAME_ANTENNA";

	public static final String EXTRA_OPTION_ID               = "com.renveren.gnssloader.OPTION_ID";
	public static final String EXTRA_UNLOCK_CODE             = "com.renveren.gnssloader.UNLOCK_CODE";
	public static final String EXTRA_REMOVE_CODE             = "com.renveren.gnssloader.REMOVE_CODE";
	public static final String EXTRA_WAIT_RESPONSE           = "com.renveren.gnssloader.WAIT_RESPONSE";

	// ntrip
	public final static int COMMAND_START_RTCM		= 2;
	public final static int COMMAND_STOP_RTCM		= 3;
	// gps
	public final static int COMMAND_START_GPS		= 1;
	public final static int COMMAND_STOP_GPS		= 4;
	// logs
	public final static int COMMAND_START_RECORDING_ATL_LOG		= 5;
	public final static int COMMAND_STOP_RECORDING_ATL_LOG		= 6;
	public final static int COMMAND_ENABLE_SBAS		= 7;
	public final static int COMMAND_DISABLE_SBAS	= 8;
	public static final int COMMAND_SCAN_QUERY_BLUETOOTH_DEVICES = 9;
	public static final int COMMAND_SEND_CONFIG_FILE = 10;
	public static final int COMMAND_INTERRUPT_SEND_CONFIG_FILE = 11;
	public static final int COMMAND_ENABLE_RAW_DATA_RECORDING = 12;
	public static final int COMMAND_DISABLE_RAW_DATA_RECORDING = 13;
	public static final int COMMAND_QUERY_RAW_DATA_RECORDING = 14;
	public static final int COMMAND_ENABLE_LBAND = 15;
	public static final int COMMAND_DISABLE_LBAND = 16;
	public static final int COMMAND_QUERY_ATL_DATA_RECORDING = 17;
	public static final int COMMAND_ENABLE_RAW_DATA_RECORDING_TROTTER = 18;
	public static final int COMMAND_DISABLE_RAW_DATA_RECORDING_TROTTER = 19;
	public static final int COMMAND_SET_NAME_ANTENNA = 20;
	public static final int COMMAND_QUERY_RF_BAND_DATA = 21;
	public static final int COMMAND_SET_RF_BAND_DATA = 22;
	public static final int COMMAND_QUERY_CONSTELLATIONS_DATA = 23;
	public static final int COMMAND_SET_CONSTELLATIONS_DATA = 24;
	public static final int COMMAND_QUERY_NAME_ANTENNA = 25;
	public static final int COMMAND_SEND_FIRMWARE_LOADING_FILE = 26;
	public static final int COMMAND_INTERRUPT_TRANSFER_FIRMWARE_LOADING_FILE = 27;
	public static final int COMMAND_QUERY_LIST_OF_FILES = 29;
	public static final int COMMAND_TRANSFER_ATL_LOG = 30;
	public static final int COMMAND_DELETE_MB2_FILE = 31;
	public static final int COMMAND_WAITING_END_UPGRADE = 32;
	public static final int COMMAND_UPGRADE_FIRMWARE = 33;
	public static final int COMMAND_SET_DEFAULT_BAUD_RATE_MB2 = 34;
	public static final int COMMAND_FIX_STATUS_ANTENNA = 35;
	public static final int COMMAND_SEND_EXTERNAL_ANTENNA_NAME = 36;
	public static final int COMMAND_THIRD_PARTY_START = 37;
	public static final int COMMAND_INSTALL_RECEIVER_OPTION = 38;
	public static final int COMMAND_QUERY_INSTALL_RECEIVER_OPTION = 39;
	public static final int COMMAND_RESET_RECEIVER = 40;
	public static final int COMMAND_REMOVE_OPTION = 41;

	/**
	 * The channel name and id are used by createChannel and by the API 26+ builder in startGps.
	 * The id must match in both places, or startForeground receives a notification posted to a
	 * channel that does not exist.
	 */
	public static final String LOADER_CHANNEL_NAME                 = "Loader Status";
	public static final String LOADER_CHANNEL_ID                   = "loader channel id";


	private static final long RTCM_RECONNECT_TIMEOUT = 2000;
	/**
	 * Cleared by startRtcm along with the two NTRIP connection flags.
	 */
	private boolean mIsRtcmStopped = false;

	/**
	 * The intent from the last COMMAND_START_RTCM, which is replaced on every start.
	 */
	private Intent mRtcmIntent = null;

	/**
	 * Registered by startRtcm for the unknown-host, invalid-auth and invalid-mountpoint actions.
	 * Every one of these calls stopRtcm immediately, whatever the connection state.
	 */
	class RtcmStopperReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			stopRtcm();
		}
	}
	/**
	 * Created in onCreate. Any broadcast it receives calls stopPowerThread.
	 */
	private class ShutdownReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			stopPowerThread();
		}
	}

	private RtcmStopperReceiver mRtcmStopper = null;
	private ShutdownReceiver mShutdownReceiver = null;
	/**
	 * Set when a connect-failed broadcast arrives. It is cleared by a connected broadcast and by
	 * startRtcm.
	 */
	private boolean mIsNtripConnectFailedSend = false;
	/**
	 * Wall-clock milliseconds of the latest failure that arrived after a connection had been made.
	 * It stays 0 until that happens.
	 */
	private long mRtcmDisconnectTime = 0;

	/**
	 * The latest non-null ResultReceiver from any start intent. An intent without one leaves the
	 * stored value in place, so a command sent after COMMAND_START_GPS cannot clear it by
	 * accident.
	 */
	private ResultReceiver callbackReceiver = null;

	/**
	 * Decides whether a connect failure is final. If no NTRIP_CONNECTED broadcast has arrived
	 * since the last startRtcm, the failure stops RTCM. Otherwise, for example after a connection
	 * that later dropped, it only records the time of the failure in mRtcmDisconnectTime.
	 */
	class RtcmFailedReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			mIsNtripConnectFailedSend = true;
			// mHasNtripConnection goes true on NTRIP_CONNECTED and back to false only in
			// startRtcm. So once a connection has been seen, every later failure takes the
			// timestamp branch.
			if (!mHasNtripConnection)
			{
				stopRtcm();
			}
			else
			{
				Calendar cal = Calendar.getInstance();
				mRtcmDisconnectTime = cal.getTimeInMillis();
			}
		}
	}

	/**
	 * Marks the NTRIP link as up and clears the failure flag. After this, RtcmFailedReceiver no
	 * longer stops RTCM on a failure.
	 */
	class RtcmConnectedReceiver extends BroadcastReceiver
	{
		@Override
        public void onReceive(Context context, Intent intent)
		{
			mHasNtripConnection = true;
			mIsNtripConnectFailedSend = false;
		}
	}

	/**
	 * Registered through LocalBroadcastManager, so only in-process broadcasts, such as those sent
	 * by sendLocal, reach it. It reads a Location stored under "LOCATION_OBJECT" and skips intents
	 * that do not carry one.
	 */
	class LocationReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Location location = (Location) intent.getParcelableExtra("LOCATION_OBJECT");
			if (location != null)
			{
				onLocationChanged(location);
			}
		}
	}

	private RtcmFailedReceiver mRtcmFailed = null;
	private RtcmConnectedReceiver mRtcmConnected = null;

	/**
	 * Package-private flag, shared by RtcmFailedReceiver, RtcmConnectedReceiver and startRtcm.
	 */
	boolean mHasNtripConnection = false;

	private BroadcastReceiver mLocationReceiver = null;

	/**
	 * Hook called by LocationReceiver for each non-null Location from the local LOCATION_UPDATE
	 * broadcast.
	 */
	public void onLocationChanged(Location location)
	{

	}

	/**
	 * Returns an empty string, not null, while no worker exists. getMslFwVersion below behaves the
	 * same way.
	 */
	public String getGpsFwVersion()
	{
		String strGpsFwVersion = "";
		if (mGpsThread != null)
			strGpsFwVersion = mGpsThread.getGpsFwVersion();
		return strGpsFwVersion;
	}

	public String getMslFwVersion()
	{
		String strMslFwVersion = "";
		if (mGpsThread != null)
			strMslFwVersion = mGpsThread.getMslFwVersion();
		return strMslFwVersion;
	}

	public void setAntennaHeight(double dAntennaHeight)
	{
		if(mGpsThread != null)
			mGpsThread.setAntennaHeight(dAntennaHeight);
	}

	/**
	 * Before GPS starts this returns the code of Gps.DitheredRtkMode.UNKNOWN_MODE rather than
	 * failing.
	 */
	public int getRtkMode()
	{
		if(mGpsThread != null)
			return mGpsThread.getRtkMode();
		return Gps.DitheredRtkMode.UNKNOWN_MODE.getMode();
	}

	/**
	 * Falls back to the code of Gps.RtxOption.NONE while there is no worker.
	 */
	public int getRtxOption()
	{
		if(mGpsThread != null)
			return mGpsThread.getRtxOption();
		return Gps.RtxOption.NONE.getOption();
	}

	/**
	 * Returns null while there is no worker, so callers must check for null before using the date.
	 */
	public Date getRtxOptionExpiredDate()
	{
		if(mGpsThread != null)
			return mGpsThread.getRtxOptionExpiredDate();
		return null;
	}

	/**
	 * Runs the blocking antenna-name query off the calling thread. The answer goes out as a global
	 * EXTERNAL_ANTENNA_NAME broadcast with the name under EXTRA_NAME_ANTENNA. Nothing is sent if
	 * GPS has not started.
	 */
	void queryNameAntenna()
	{
		if (mGpsThread != null)
		{
			// Each call starts its own unnamed Thread. Apart from sendConfigFile, none of the
			// helpers in this class lock anything, so two quick requests can reach mGpsThread at
			// the same time.
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					String strNameAntenna = mGpsThread.queryExternalAntennaName();
					Intent intent = new Intent("com.renveren.gnssloader.EXTERNAL_ANTENNA_NAME");
					intent.putExtra(EXTRA_NAME_ANTENNA, strNameAntenna);
					send(intent);
				}
			};
			thread.start();
		}
	}

	/**
	 * This wrapper sends no broadcast of its own. It only starts the worker call on a new thread.
	 */
	void queryInstallReceiverOption()
	{
		if (mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.queryInstallReceiverOption();
				}
			};
			 thread.start();
		}
	}

	/**
	 * The flag is passed to GpsThread unchanged. onDestroy calls this with false.
	 */
	void resetReceiver(final boolean boWaitAnswerAboutReset)
	{
		if (mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.resetReceiver(boWaitAnswerAboutReset);
				}
			};
			thread.start();
		}
	}

	/**
	 * The id and code come straight from intent extras and can be null if the sender left them
	 * out.
	 */
	void installReceiverOption(final String strOptionId, final String strUnlockCode)
	{
		if (mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.installReceiverOption(strOptionId, strUnlockCode);
				}
			};
			thread.start();
		}
	}

	/**
	 * Applies the antenna name asynchronously. COMMAND_QUERY_NAME_ANTENNA is the command that
	 * reads a name back.
	 */
	void setNameAntenna(final String strNameAntenna)
	{
		if (mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.setNameAntenna(strNameAntenna);
				}
			};
			thread.start();
		}
	}

	/**
	 * The remove code is passed to the worker on a new thread, and no reply is broadcast here.
	 */
	void removeReceiverOption(final String strRemoveCode)
	{
		if (mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.removeReceiverOption(strRemoveCode);
				}
			};
			thread.start();
		}
	}
    /**
     * False before the first sendConfigFile call. Afterwards it is true only while the thread from
     * the latest call is still running.
     */
    public boolean isRunningConfigFile()
    {
      return mConfigThread != null && mConfigThread.isAlive();
    }//end of isRunningConfigFile()

    public boolean isRunningTransferAtlFile()
    {
        return mAtlTransferFileThread != null && mAtlTransferFileThread.isAlive();
    }//end of isRunningTransferAtlFile()

	/**
	 * Precondition: COMMAND_START_GPS must have run, because mGpsThread is dereferenced without a
	 * null check.
	 */
	public boolean getFlagInterruptSendConfigFile()
	{
		return mGpsThread.getFlagInterruptSendConfigFile();
	}//end of getFlagInterruptSendConfigFile

    void sendConfigFile(final String nameFile){

		// Without a worker no thread is started, and mConfigThread keeps its previous value.
		if(mGpsThread == null) return;
        // The thread is stored before it starts, so isRunningConfigFile reports true as soon as
        // start returns.
        mConfigThread = new Thread()
        {
            @Override
            public void run()
            {
                // Locking the worker means that a second send started while one is running waits
                // here, instead of interleaving commands on the same link.
                synchronized(mGpsThread)
                {
                    // The interrupt flag is cleared first, so an interrupt left over from an
                    // earlier send does not abort this one.
                    mGpsThread.clearFlagInterruptSendConfigFile();
					// Bluetooth restore is turned off for the duration of the send and turned back
					// on right after it returns.
					mGpsThread.disableRestoreBluetoothConnection();
                    GpsThread.ErrorSendCommand success = mGpsThread.sendConfigFile(nameFile);
					mGpsThread.enableRestoreBluetoothConnection();
                    Intent intent = null;
                    if (success == GpsThread.ErrorSendCommand.ERROR_NONE)
                    {
                        intent = new Intent("com.renveren.gnssloader.SUCCESSFULLY_SEND_CONFIG_FILE");
                    }
                    else if (success == GpsThread.ErrorSendCommand.ERROR_NAKED_COMMAND)
                    {
                        intent = new Intent("com.renveren.gnssloader.NAKED_COMMAND");
                    }
                    else if (success == GpsThread.ErrorSendCommand.ERROR_INTERRUPT_PROCESS)
                    {
                        intent = new Intent("com.renveren.gnssloader.INTERRUPTED_SEND_COMMANDS");
                    }
                    else if (success == GpsThread.ErrorSendCommand.ERROR_OPEN_FILE)
                    {
                        intent = new Intent("com.renveren.gnssloader.CANNOT_OPEN_CONFIG_FILE");
                    }
                    // Any other ErrorSendCommand value leaves intent null, so nothing is broadcast
                    // for it.
                    if(intent != null)
                    {
                        // The file name is attached so the listener can tell which config file the
                        // result belongs to.
                        intent.putExtra("com.renveren.gnssloader.NAME_CONFIG_FILE", nameFile);
                        send(intent);
                    }
                    return;
                }//end of synchronized
            }//end of run()
        };
        mConfigThread.start();
    }//end of sendConfigFile()

    /**
     * Only sets a flag. The running send is expected to see it and return ERROR_INTERRUPT_PROCESS,
     * which sendConfigFile broadcasts as INTERRUPTED_SEND_COMMANDS. The next send clears the flag
     * at its start.
     */
    void interruptSendConfigFile()
    {
        if(mGpsThread != null)
        {
            mGpsThread.SetFlagInterruptSendConfigFile();
        }
    }//end of interruptSendConfigFile()

	/**
	 * Sets the firmware interrupt flag. transferFirmwareLoadingFile resets it to false when the
	 * next transfer begins.
	 */
	void interruptFirmwareLoadingFile()
	{
		if(mGpsThread != null)
			mGpsThread.setFlagInterruptedTransferFirmwareLoadingFile(true);
	}

	/**
	 * Starts the scan on a new thread. No dispatch case in onStartCommand reaches this method;
	 * COMMAND_SCAN_QUERY_BLUETOOTH_DEVICES breaks without calling anything.
	 */
	public void scanAndQueryBlutoothDevices()
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.scanAndQueryBlutoothDevices();
				}//end of run()
			};
			thread.start();
		}
	}//end of scanAndQueryBlutoothDevices()

    @Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.i(TAG, "onDestroy GpsService");
		// If receiver options changed during the session, a reset is issued. Its thread starts
		// before the worker is interrupted further down.
		if(GnssLoaderApplication.INSTANCE.isOptionsHaveBeenChanged())
			resetReceiver(false);
		// Checking isHeld avoids the RuntimeException that a reference-counted WakeLock throws
		// when it is released without being held.
		if ((mWakeLock != null) && (mWakeLock.isHeld()))
		{
			mWakeLock.release();
		}
		// The receivers that startRtcm registered.
		if (mLocationReceiver != null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocationReceiver);
		if (mRtcmStopper != null)
			unregisterReceiver(mRtcmStopper);
		if (mRtcmFailed != null)
			unregisterReceiver(mRtcmFailed);
		if (mRtcmConnected != null)
			unregisterReceiver(mRtcmConnected);
		// Only requests an interrupt; GpsThread's own code decides how it winds down.
		if (mGpsThread != null)
		{
			if(mGpsThread.isAlive())
			{
				mGpsThread.interrupt();
			}
		}
	}

    /**
     * Removing the app's task from recents stops the service, which leads to the cleanup in
     * onDestroy.
     */
    @Override
    public void onTaskRemoved (Intent rootIntent)
    {
        Log.d(TAG, "onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        this.stopSelf();
    }

	/**
	 * Every client gets the same binder. Its getService gives direct access to the public methods
	 * of this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	public class GpsBinder extends Binder
	{
		public GpsService getService()
		{
			return GpsService.this;
		}
	}

	/**
	 * One binder per service instance, created when the instance is created.
	 */
	GpsBinder binder = new GpsBinder();

	@Override
	public void onCreate()
	{
		Log.i(TAG, "onCreate GpsService");
		// Releases a lock left from earlier before replacing it. Without this, the old lock would
		// stay held with no reference left to release it.
		if ((mWakeLock != null) && (mWakeLock.isHeld()))
		{
			mWakeLock.release();
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MM300");
		// A partial wake lock keeps the CPU running while the screen is off, so receiver
		// communication continues.
		mWakeLock.acquire();
		// Called with this service as context before any command arrives.
		ReceiverInfo.getInstance(this);
		mShutdownReceiver = new ShutdownReceiver();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	// With START_STICKY, the system may restart the service with a null intent. That restart
    	// runs no command, so after such a restart GPS stays off until a new COMMAND_START_GPS
    	// arrives.
    	if (intent != null)
    	{
    		// Overwrites the stored callback only when the intent carries one.
    		if (intent.getParcelableExtra(CALLBACK_RECEIVER) != null)
    			callbackReceiver = intent.getParcelableExtra(CALLBACK_RECEIVER);
    		
    		int nCommand = intent.getIntExtra(EXTRA_COMMAND, 0);
			switch (nCommand)
			{
			case 0:
			{
			}
			break;
			case COMMAND_START_GPS:
			{
				Log.d(TAG, "Start GPS Service Test");
				startGps(intent, callbackReceiver);
			}
			break;
			case COMMAND_START_RTCM:
			{
				startRtcm(intent);
			}
			break;
			case COMMAND_STOP_RTCM:
			{
				stopRtcm();
			}
			break;
			case COMMAND_STOP_GPS:
			{
				stopGps();
			}
			break;
			case COMMAND_START_RECORDING_ATL_LOG:
			{
				startRecording();
			}
			break;
			case COMMAND_STOP_RECORDING_ATL_LOG:
			{
				stopRecording();
			}
			break;
			case COMMAND_ENABLE_SBAS:
				setWaasMode(true);
				break;
			case COMMAND_DISABLE_SBAS:
				setWaasMode(false);
				break;
			case COMMAND_SCAN_QUERY_BLUETOOTH_DEVICES:
			break;
            case COMMAND_SEND_CONFIG_FILE:
            {
                String nameConfigFile = intent.getStringExtra(EXTRA_FULL_NAME_CONFIG_FILE);
                // A NullPointerException raised while starting the send is caught, and the command
                // is dropped without a broadcast.
                try
				{
					sendConfigFile(nameConfigFile);
				}
                catch (NullPointerException exception){}
            }
			break;
            case COMMAND_INTERRUPT_SEND_CONFIG_FILE:
            {
                interruptSendConfigFile();
            }
            break;
			case COMMAND_INTERRUPT_TRANSFER_FIRMWARE_LOADING_FILE:
			{
				interruptFirmwareLoadingFile();
			}
			break;
			case COMMAND_ENABLE_LBAND:
				seLBandMode(true);
				break;
			case COMMAND_DISABLE_LBAND:
				seLBandMode(false);
				break;
			case COMMAND_ENABLE_RAW_DATA_RECORDING:
			{
				enableRawDataRecording();
			}
			break;	
			case COMMAND_DISABLE_RAW_DATA_RECORDING:
			{
				disableRawDataRecording();
			}
			break;	
			case COMMAND_QUERY_RAW_DATA_RECORDING:
			{
				try
				{
					queryRawDataRecording();
				}
				catch(NullPointerException exception) {}
			}
			break;
			case COMMAND_QUERY_ATL_DATA_RECORDING:
			{
				try
				{
					queryAtlDataRecording();
				}
				catch(NullPointerException exception) {}
			}
			break;				 // COMMAND_QUERY_ATL_DATA_RECORDING
			case COMMAND_ENABLE_RAW_DATA_RECORDING_TROTTER:
			{
				enableRawDataRecordingTrotter();
			}
			break;	
			case COMMAND_DISABLE_RAW_DATA_RECORDING_TROTTER:
			{
				disableRawDataRecordingTrotter();
			}
			break;
			case COMMAND_SET_NAME_ANTENNA:
			{
				String strNameAntenna = intent.getStringExtra(EXTRA_NAME_ANTENNA);
				setNameAntenna(strNameAntenna);
			}
			break;
			case COMMAND_QUERY_RF_BAND_DATA:
			{
				try
				{
					queryRfBandData();
				}
				catch(NullPointerException exception) {}
			}
			break;	// COMMAND_QUERY_RF_BAND_DATA
			case  COMMAND_SET_RF_BAND_DATA:
			{
				// Missing extras fall back to enabling RF_L1. For example, an intent with neither
				// extra calls setRfBandData(RF_L1, true).
				boolean boState  = intent.getBooleanExtra(EXTRA_RF_BAND_STATE, true);
				Bundle extras = intent.getExtras();
				Gps.TypeRadioFrequenceBand type = Gps.TypeRadioFrequenceBand.RF_L1;
				if(extras != null)
				{
					if (extras.containsKey(EXTRA_RF_BAND_TYPE))
					{
						type = (Gps.TypeRadioFrequenceBand)extras.getSerializable(EXTRA_RF_BAND_TYPE);
					}
				}
				setRfBandData(type, boState);
			}	// COMMAND_SET_RF_BAND_DATA
			break;
			case  COMMAND_SET_CONSTELLATIONS_DATA:
			{
				// Unlike the RF band case there is no default type. Without
				// EXTRA_CONSTELLATION_TRACKING_TYPE nothing is sent, and the break inside the
				// block ends the case.
				boolean boState  = intent.getBooleanExtra(EXTRA_CONSTELLATION_TRACKING_STATE, true);
				Bundle extras = intent.getExtras();
				if(extras != null)
				{
					if (extras.containsKey(EXTRA_CONSTELLATION_TRACKING_TYPE))
					{
						Gps.ConstellationTracking type = (Gps.ConstellationTracking)extras.getSerializable(EXTRA_CONSTELLATION_TRACKING_TYPE);
						setConstellationTrackingData(type, boState);
					}
				}
				break;
			}	// COMMAND_SET_CONSTELLATIONS_DATA
			case COMMAND_QUERY_CONSTELLATIONS_DATA:
			{
				queryConstellationTrackingData();
			}
			break;
			case COMMAND_QUERY_NAME_ANTENNA:
				queryNameAntenna();
			break;
			case COMMAND_SEND_FIRMWARE_LOADING_FILE:
			{
				// Both file names are passed through unchanged and may be null if the extras are
				// absent.
				String listFilesGps             = intent.getStringExtra(EXTRA_FULL_NAME_FIRMWARE_LOADING_FILE);
				String nameFirmwareFilesMb2     = intent.getStringExtra(EXTRA_MB2_FIRMWARE_LOADING_FILE_NAME);
				transferFirmwareLoadingFile(listFilesGps, nameFirmwareFilesMb2);
			}
			break;
            case COMMAND_QUERY_LIST_OF_FILES:
            {
                try
                {
                    queryListOfFiles();
                }
                catch(NullPointerException exception) {}
            }
    		break;
            case COMMAND_TRANSFER_ATL_LOG:
            {
            	String nameFile = intent.getStringExtra(EXTRA_SHORT_NAME_ATL_LOG);
            	// The size defaults to 0 when the sender omits EXTRA_SIZE_ATL_LOG.
            	int sizeFile      = intent.getIntExtra(EXTRA_SIZE_ATL_LOG, 0);
            	transferAtlLog(nameFile, sizeFile);
            }
            break;
            case COMMAND_DELETE_MB2_FILE:
            {
				String nameFile = intent.getStringExtra(EXTRA_MB2_FIRMWARE_LOADING_FILE_NAME);
				// This command always targets memory number 0.
				deleteFile(0, nameFile);
            }
            break;
			case COMMAND_UPGRADE_FIRMWARE:
			{
				String nameFile = intent.getStringExtra(EXTRA_MB2_FIRMWARE_LOADING_FILE_NAME);
				upgradeFirmware(nameFile);
			}
			break;
			case COMMAND_SET_DEFAULT_BAUD_RATE_MB2:
			{
				setDefaulltBaudRateMb2();
			}
			break;
			case COMMAND_FIX_STATUS_ANTENNA:
			{
				boolean fix  =  intent.getBooleanExtra(EXTRA_FIX_STATUS_ANTENNA, false);
				fixStatusAnt(fix);
			}
			break;
			case COMMAND_SEND_EXTERNAL_ANTENNA_NAME:
			{
				String nameAnt = intent.getStringExtra(EXTRA_EXTERNAL_NAME_ANTENNA);
				// Stored synchronously on the main thread, without a background thread, because it
				// only saves a value on the worker.
				if (mGpsThread != null)
					mGpsThread.setSaveExternalAntennaName(nameAnt);
			}
			break;
			case  COMMAND_THIRD_PARTY_START:
			{
				// This global broadcast is sent whether or not GPS is running.
				Intent third = new Intent("com.renveren.android.space.action.AUTOSTART");
				sendBroadcast(third);
				break;
			}	// COMMAND_THIRD_PARTY_START
			case  COMMAND_INSTALL_RECEIVER_OPTION:
			{
				String strOptionId   = intent.getStringExtra(EXTRA_OPTION_ID);
				String strUnlockCode = intent.getStringExtra(EXTRA_UNLOCK_CODE);
				installReceiverOption(strOptionId, strUnlockCode);
			}
			break;
			case  COMMAND_QUERY_INSTALL_RECEIVER_OPTION:
			{
				queryInstallReceiverOption();
			}
			break;
			case  COMMAND_RESET_RECEIVER:
			{
				// Without EXTRA_WAIT_RESPONSE, the reset does not wait for an answer.
				boolean boReset   =  intent.getBooleanExtra(EXTRA_WAIT_RESPONSE, false);
				resetReceiver(boReset);
			}
			break;
			case  COMMAND_REMOVE_OPTION:
			{
				String strCode = intent.getStringExtra(EXTRA_REMOVE_CODE);
				removeReceiverOption(strCode);
			}
			break;

			}//end of switch
			
		}//end of if (intent != null)

		// START_STICKY asks the system to recreate the service after it is killed; see the
		// null-intent check above.
		return START_STICKY;
	}//end of onStartCommand(Intent intent, int flags, int startId)

	/**
	 * Function start gps and transfer data to UI.
     */
	private void startGps(Intent intent, ResultReceiver callbackReceiver)
	{
		// Runs only while no worker exists, so later starts with another address or receiver type
		// are ignored. The worker is configured and started first, and then the service moves to
		// the foreground with an empty-text notification.
		Log.i(TAG, "start Gps");
		if (mGpsThread == null)
		{
			String address              = intent.getStringExtra(EXTRA_BLUETOOTH_ADDRESS);
			String NameReceiver 	    = intent.getStringExtra(EXTRA_RECEIVER_TYPE);
			String nameExternalAntenna  = intent.getStringExtra(EXTRA_EXTERNAL_NAME_ANTENNA);
			boolean record = intent.getBooleanExtra(EXTRA_IS_RECORDING_TROTTER, false);

			// The worker gets the Bluetooth address, this service as its GpsBroadcast sink, and
			// the stored callback receiver.
			mGpsThread = new GpsThread(address, this, callbackReceiver, null);
			mGpsThread.SetReceiverType(NameReceiver);
			mGpsThread.SetRecordingDataInTrotter(record);
			mGpsThread.setSaveExternalAntennaName(nameExternalAntenna);
			mGpsThread.start();

			NotificationCompat.Builder mBuilder = null;
			String contentText = "";
			// Before Android O the compat builder needs no channel. From O on, a notification must
			// name an existing channel, so createChannel runs before the builder.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
			{
				mBuilder = new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.ic_launcher_small)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(contentText);
				Notification notification = mBuilder.build();
				startForeground(GPS_NOTIFICATION_ID, notification);
			} else
			{
				createChannel();
				Notification.Builder mBuilderAPI26 = new Notification.Builder(getApplicationContext(),LOADER_CHANNEL_ID)
						.setSmallIcon(R.drawable.ic_launcher_small)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(contentText)
						.setAutoCancel(true);
				startForeground(GPS_NOTIFICATION_ID, mBuilderAPI26.build());
			}
		}
	}//end of startGps(Intent intent, ResultReceiver callbackReceiver)

	/**
	 * Creates the channel with low importance. Calling it again with the same id on every GPS
	 * start is harmless, because the platform keeps an existing channel rather than adding a
	 * duplicate.
	 */
	@TargetApi(Build.VERSION_CODES.O)
	private void createChannel()
	{
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String name = LOADER_CHANNEL_NAME;
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = new NotificationChannel(LOADER_CHANNEL_ID, name, importance);
		mChannel.enableLights(true);
		mChannel.setLightColor(Color.BLUE);

		// Guards against getSystemService returning null, in which case the channel is not
		// created.
		if (mNotificationManager != null)
		{
			mNotificationManager.createNotificationChannel(mChannel);
		}
	}

	/**
	 * Function start rtcm and transfer data to UI
     */
	private void startRtcm(Intent intent)
	{
		// Registers each receiver only once, using the null checks. Later calls only store the new
		// intent and reset the connection flags. The location receiver is process-local; the three
		// NTRIP receivers are global and stay registered until onDestroy.
		if (mLocationReceiver == null)
		{
			mLocationReceiver = new LocationReceiver();
			LocalBroadcastManager.getInstance(this).registerReceiver(mLocationReceiver,
					new IntentFilter("com.renveren.gnssloader.LOCATION_UPDATE"));
		}
		if (mRtcmStopper == null)
		{
			mRtcmStopper = new RtcmStopperReceiver();
			IntentFilter filter = new IntentFilter("com.renveren.gnssloader.NTRIP_UNKNOWN_HOST");
			filter.addAction("com.renveren.gnssloader.NTRIP_INVALID_AUTH");
			filter.addAction("com.renveren.gnssloader.NTRIP_INVALID_MOUNTPOINT");
			registerReceiver(mRtcmStopper, filter);
		}
		if (mRtcmFailed == null)
		{
			mRtcmFailed = new RtcmFailedReceiver();
			registerReceiver(mRtcmFailed, new IntentFilter("com.renveren.gnssloader.NTRIP_CONNECT_FAILED"));
		}
		if (mRtcmConnected == null)
		{
			mRtcmConnected = new RtcmConnectedReceiver();
			registerReceiver(mRtcmConnected, new IntentFilter("com.renveren.gnssloader.NTRIP_CONNECTED"));
		}
		// Stored after registration and followed by a flag reset. A restart therefore treats the
		// next connect failure as happening before any connection, which stops RTCM.
		mRtcmIntent = intent;

		mIsNtripConnectFailedSend = false;
		mHasNtripConnection       = false;
		mIsRtcmStopped            = false;
	}// end of startRtcm(Intent intent)

	/**
	 * Called by COMMAND_STOP_RTCM, by RtcmStopperReceiver, and by RtcmFailedReceiver when no
	 * connection was ever made.
	 */
	private void stopRtcm()
	{

	}//end of stopRtcm()

	/**
	 * Function stop gps.
     */
	private void stopGps()
	{
		// stopSelf only ends the started state. While clients are still bound, the platform keeps
		// the service alive and onDestroy is delayed until they unbind.
		Log.i(TAG, "stop Gps");
		stopSelf();
	}//end of stopGps()

	/**
	 *  Function start recording Agps.
	 */
	private void startRecording()
	{
        // Configures the session, waits a fixed 800 ms, and then starts it. Because onStartCommand
        // runs on the main thread, that pause blocks the main thread for its full length.
        if(mGpsThread != null && mGpsThread.getListOfGpsCommands() != null)
		{
			mGpsThread.getListOfGpsCommands().configureSession();
			SystemClock.sleep(800);
			mGpsThread.getListOfGpsCommands().startSession();
		}
	}//end of startRecording()

    /**
     *  Function stop recording Agps.
     */
    private void stopRecording()
    {
		// Does nothing while the worker or its command list is missing.
		if(mGpsThread != null && mGpsThread.getListOfGpsCommands() != null)
		{
			mGpsThread.getListOfGpsCommands().stopSession();
		}
    }//end of stopRecording()

	/**
	 * Function enable/disable SBAS, or postpone it while the command list is not ready.
     */
	private void setWaasMode(final boolean mode)
	{
		// If the worker exists but its command list is not ready yet, the request is stored as a
		// postponed SBAS operation instead. For example, COMMAND_ENABLE_SBAS right after start
		// records POSTPONE_SBAS_ENABLE. Without a worker the request is lost.
		if(mGpsThread != null)
		{
			if(mGpsThread.getListOfGpsCommands() != null)
			{
				mGpsThread.getListOfGpsCommands().setWaasMode(mode);
			}
			else
			{
				mGpsThread.setPostponeOperationSbas(mode ? GpsThread.PostponeOperationSbas.POSTPONE_SBAS_ENABLE : GpsThread.PostponeOperationSbas.POSTPONE_SBAS_DISABLE);
				Log.i(TAG, "PostponeOperationSbas");
			}
		}
	}//end of setWaasMode(final boolean mode)

	/**
	 * Function enable/disable L-band, or postpone it while the command list is not ready.
	 */
	private void seLBandMode(final boolean mode)
	{
		// Same pattern as setWaasMode, for L-band: applied now if the command list exists,
		// postponed if it does not, and dropped without a worker.
		if(mGpsThread != null)
		{
			if(mGpsThread.getListOfGpsCommands() != null)
			{
				mGpsThread.getListOfGpsCommands().setLBandMode(mode);
			}
			else
			{
				mGpsThread.setPostponeOperationLBand(mode ? GpsThread.PostponeOperationLBand.POSTPONE_LBAND_ENABLE : GpsThread.PostponeOperationLBand.POSTPONE_LBAND_DISABLE);
				Log.i(TAG, "PostponeOperationLBand");
			}
		}
	}//end of seLBandMode(final boolean mode)

	@Override
	public void sendBroadcast(String messageFromGps)
	{
		// A global broadcast carrying only the action string, with no extras.
		this.sendBroadcast(new Intent(messageFromGps));
		Log.d("MM300", "Broadcast " + messageFromGps + "\n");
	}
	@Override
	public void sendBroadcast(String messageFromGps, String key1,int value1, String key2, int value2, String key3, int value3)
	{
		// Exactly three int extras. queryRfBandData uses this for the L1, L2 and L-band states.
		Intent message = new Intent(messageFromGps);
		
		message.putExtra(key1, value1);
		message.putExtra(key2, value2);
		message.putExtra(key3, value3);
		this.sendBroadcast(message);

		Log.d("MM300", "Broadcast " + messageFromGps + "\n");
	}
	/**
	 * Keys and values pair by index. values must have at least keys.length entries, and any extra
	 * values are ignored.
	 */
	public void sendBroadcast(String messageFromGps , String[] keys,int[] values)
	{
		Intent message = new Intent(messageFromGps);

		// For example, queryConstellationTrackingData passes six keys, so its int array needs at
		// least six entries, or values[i] throws ArrayIndexOutOfBoundsException partway through
		// the loop.
		for(int i = 0; i < keys.length; i ++)
		{
			message.putExtra(keys[i], values[i]);
		}
		this.sendBroadcast(message);

		Log.d("MM300", "Broadcast " + messageFromGps + "\n");
	}

	/* Helper utility to send intent to activity	 */
	@Override
	public void send(final Intent intent){
		// Sends system-wide, so listeners registered with Context.registerReceiver get it.
		// sendLocal below reaches only LocalBroadcastManager listeners in this process.
		this.sendBroadcast(intent);
	}//end of send(final Intent intent)

	@Override
	public void sendLocal(final Intent intent)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	public String GetApplicationVersion()
	{
		try
		{
			// Returns the installed versionName, or null if the package lookup fails.
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.i(TAG, e.getMessage());
			return null;
		}
	}//end of GetApplicationVersion() 

	/**
	 * Unlike the query helpers, this and the next three recording toggles call the worker directly
	 * on the caller's thread, which for intent commands is the main thread.
	 */
	void enableRawDataRecording()
	{
		if(mGpsThread != null)
		{
			mGpsThread.enableRawDataRecording();
		}//end of if(mGpsThread != null) .
	}//end of enableRawDataRecording() .

	void disableRawDataRecording()
	{
		if(mGpsThread != null)
		{
			mGpsThread.disableRawDataRecording();
		}//end of if(mGpsThread != null) .

	}//end of disableRawDataRecording() .
	
	void enableRawDataRecordingTrotter()
	{
		if(mGpsThread != null)
		{
			mGpsThread.enableRawDataRecordingTrotter();
		}//end of if(mGpsThread != null) .
	}//end of enableRawDataRecordingTrotter() .
	
	void disableRawDataRecordingTrotter()
	{
		if(mGpsThread != null)
		{
			mGpsThread.disableRawDataRecordingTrotter();
		}//end of if(mGpsThread != null) .

	}//end of disableRawDataRecordingTrotter() .
	
	/**
	 * Maps the worker's answer to three actions. RECORD_YES and RECORD_NO get their own
	 * broadcasts; any other value, including null, becomes TIMEOUT_RESPONSE_COMMAND. Without a
	 * worker, the timeout is broadcast immediately on the caller's thread.
	 */
	void queryRawDataRecording()
	{
		if(mGpsThread != null)
		{
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                	GpsThread.ResponseRecCommand query = mGpsThread.queryRawDataRecording();
                    if(query == GpsThread.ResponseRecCommand.RECORD_YES)
                    {
                    	sendBroadcast("com.renveren.gnssloader.IS_RECORDING_DATA");
                    }
                    else if(query == GpsThread.ResponseRecCommand.RECORD_NO)
                    {
                    	sendBroadcast("com.renveren.gnssloader.IS_NOT_RECORDING_DATA");
                    }
                    else
                    {
                    	sendBroadcast("com.renveren.gnssloader.TIMEOUT_RESPONSE_COMMAND");
                    }
                }//end of run()
            };
            thread.start();
		}//end of if(mGpsThread != null)
		else
		{
			sendBroadcast("com.renveren.gnssloader.TIMEOUT_RESPONSE_COMMAND");
		}
	}//end of queryRawDataRecording() .
	
    /**
     * The file list is requested on a new thread, and no broadcast is sent here.
     */
    void queryListOfFiles()
    {
        if(mGpsThread != null)
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    mGpsThread.queryListOfFiles();
                }//end of run()
            };
            thread.start();
        }//end of if(mGpsThread != null)
    }//end of queryListOfFiles()

	/**
	 * Same three-way mapping as queryRawDataRecording, but with the ATL actions. Anything other
	 * than ATL_RECORD_YES or ATL_RECORD_NO ends as ATL_TIMEOUT_RESPONSE_COMMAND.
	 */
	void queryAtlDataRecording()
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					GpsThread.ResponseAtlCommand atlCommand = mGpsThread.queryAtlDataRecording();
					if(atlCommand == GpsThread.ResponseAtlCommand.ATL_RECORD_YES)
					{
						sendBroadcast("com.renveren.gnssloader.IS_ENABLE_ATL_DATA_RECORDING");
					}
					else if(atlCommand == GpsThread.ResponseAtlCommand.ATL_RECORD_NO)
					{
						sendBroadcast("com.renveren.gnssloader.IS_DISABLE_ATL_DATA_RECORDING");
					}
					else
					{
						sendBroadcast("com.renveren.gnssloader.ATL_TIMEOUT_RESPONSE_COMMAND");
					}
				}//end of run()
			};
			thread.start();
		}//end of if(mGpsThread != null)
		else
		{
			sendBroadcast("com.renveren.gnssloader.ATL_TIMEOUT_RESPONSE_COMMAND");
		}
	}//end of queryAtlDataRecording(); .

	/**
	 * type and boState arrive already defaulted by onStartCommand: RF_L1 and true when the extras
	 * are missing.
	 */
	void setRfBandData(final Gps.TypeRadioFrequenceBand type, final boolean boState)
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.setRfBandData(type, boState);
				}//end of run()
			};
			thread.start();
		}//end of if(mGpsThread != null) 
	}//void setRfBandData(...)
	
	void transferFirmwareLoadingFile(final String listFileGps, final String nameFileMb2)
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					// Clearing the interrupt flag and the error state first means a previous
					// cancelled or failed transfer cannot end this one at once.
					mGpsThread.setFlagInterruptedTransferFirmwareLoadingFile(false);
					mGpsThread.setErrorTransferData(Gps.ErrorTransferFileData.NO_ERROR);
					// The && short-circuits, so the baud check runs only while the application
					// still asks for tuning. The request is cleared only when the check returns
					// true; a false result leaves it set, and the check runs again on the next
					// transfer.
					if(mGnssLoaderApplication.isNecessaryTuneBaudRate() && mGpsThread.checkBaudRateAndSetDefault())
					{
						mGnssLoaderApplication.setNecessaryTuneBaudRate(false);
					}
					// Switches to the highest baud rate only after the optional reset to default,
					// and before any file data is sent.
					mGpsThread.switchToMaxBaudRate();
					mGpsThread.transferFirmwareFile(listFileGps, nameFileMb2);
				}//end of run()
			};
			thread.start();
		}//end of if(mGpsThread != null)	
	}//void transferFirmwareLoadingFile(final String listFileGps, final String nameFileMb2)

	/**
	 * The type must be non-null in practice, because onStartCommand only calls this when the type
	 * extra is present.
	 */
	void setConstellationTrackingData(final Gps.ConstellationTracking type, final boolean boState)
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{

				@Override
				public void run()
				{
					mGpsThread.setConstellationTrackingData(type, boState);
				}//end of run()
			};
			thread.start();
		}//end of if(mGpsThread != null)
	}// setConstellationTrackingData()

	void queryRfBandData()
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{

				@Override
				public void run()
				{
					// Expects at least three entries: index 0 for L1, 1 for L2 and 2 for L-band.
					// They are broadcast under EXTRA_L1_DATA, EXTRA_L2_DATA and EXTRA_LBAND_DATA.
					int[] stateCarrier = mGpsThread.queryRfBandData();
					sendBroadcast("com.renveren.gnssloader.RADIO_FREQUENCE_BAND_DATA", EXTRA_L1_DATA , stateCarrier[0], EXTRA_L2_DATA , stateCarrier[1], EXTRA_LBAND_DATA , stateCarrier[2]);
				}
			};
			thread.start();
		}//end of if(mGpsThread != null)
	}//end of queryRfBandData()
	
	void queryConstellationTrackingData()
	{
		// Key order fixes the meaning of each returned index: 0 GPS, 1 GLONASS key, 2 Galileo key,
		// and so on up to 5 for the QZS key.
		final String[] key = {EXTRA_GPS_TRACKING, EXTRA_GLO_TRACKING, EXTRA_GAL_TRACKING, EXTRA_SBA_TRACKING, EXTRA_BDS_TRACKING, EXTRA_QZS_TRACKING};
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{

				@Override
				public void run()
				{
					int codeConstellations[] = mGpsThread.queryConstellationTrackingData();
					sendBroadcast("com.renveren.gnssloader.USE_CONSTELLATION", key, codeConstellations);
				}//end of run()
			};thread.start();
		}//end of if(mGpsThread != null)
	}//end of queryConstellationTrackingData()

	/**
	 * Runs on the caller's thread. An InterruptedException ends the call without a broadcast or a
	 * log entry.
	 */
	void disableAllNmeaMessages()
	{
		if(mGpsThread != null)
		{
            try {
                mGpsThread.disableAllNmeaMessages();
            }
            catch (InterruptedException e) {

            }
		}//end of if(mGpsThread != null)
	}//end of disableAllNmeaMessages()

	/**
	 * Same behaviour as disableAllNmeaMessages, for the other message set.
	 */
	void disableAllAtomMessages()
	{
		if(mGpsThread != null)
		{
            try {
                mGpsThread.disableAllAtomMessages();
            }
            catch (InterruptedException e) {

            }
		}//end of if(mGpsThread != null)
	}//end of disableAllAtomMessages()

	/**
	 * Returns the name from the last transferAtlLog call, or null if none was made.
	 */
	public String getNameTransferFile()
	{
		return mNameAtlFile;
	}//end of getNameTransferFile()

	/**
	 * Returns null while no worker exists.
	 */
	public String getProductSerialNumber()
	{
		String strProductSerialNumber = null;
		if(mGpsThread != null)
		{
			strProductSerialNumber = mGpsThread.getProductSerialNumber();
		}
		return strProductSerialNumber;
	}//end of getProductSerialNumber()

	/**
	 * Precondition: the worker must exist, because there is no null check. getDateRtkOptions below
	 * has the same precondition.
	 */
	public Gps.DateRtxOptions getDateRtxOptions()
	{
		return mGpsThread.getDateRtxOptions();
	}//end of getDateRtxOptions()

	public Gps.DateRtkOptions getDateRtkOptions()
	{
		return mGpsThread.getDateRtkOptions();
	}//end of getDateRtkOptions()

	// ---------------------------------------------------------------------------------------------
	void transferAtlLog(final String nameFile, final int sizeFile)
	{
		// Without a worker, neither the name nor the thread field changes.
		if(mGpsThread == null) return;

		// The name is stored before the thread starts, so getNameTransferFile reports it at once.
		mNameAtlFile = nameFile;
		mAtlTransferFileThread = new Thread()
		{
			@Override
			public void run()
			{
				mGpsThread.transferAtlLog(nameFile, sizeFile);
			}//end of run()
		};
		mAtlTransferFileThread.start();
	}//end of transferAtlLog()

    /**
     * numberMemory selects which memory holds the file; the dispatch for COMMAND_DELETE_MB2_FILE
     * always passes 0.
     */
    void deleteFile(final int numberMemory, final String nameFile)
    {
        if(mGpsThread != null)
        {
            Thread thread = new Thread()
            {
                @Override
                public void run()
                {
                    mGpsThread.deleteFile(numberMemory, nameFile);
                }//end of run()
            };
            thread.start();
        }//end of if(mGpsThread != null)
    }//end of deleteFile()

	/**
	 * The named file is handed to the worker's upgrade on a new thread, without any baud-rate
	 * preparation.
	 */
	void upgradeFirmware(final String nameFile)
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					mGpsThread.upgradeFirmware(nameFile);
				}//end of run()
			};
			thread.start();
		}//end of if(mGpsThread != null)
	}//end of upgradeFirmware()

	/**
	 * Calls a static method of GpsThread. The instance check still means it does nothing until GPS
	 * has started.
	 */
	void setDefaulltBaudRateMb2()
	{
		if(mGpsThread != null)
		{
			Thread thread = new Thread()
			{
				@Override
				public void run()
				{
					GpsThread.setDefaultBaudRate();
				}//end of run()
			};
			thread.start();
		}//end of if(mGpsThread != null)
	}//end of setDefaulltBaudRateMb2()

	/**
	 * The only caller is ShutdownReceiver.
	 */
	private void stopPowerThread()
	{
	}

	/**
	 * Reached from COMMAND_FIX_STATUS_ANTENNA, whose extra defaults to false.
	 */
	void fixStatusAnt(boolean fixAntStatus)
	{
	}

}//end of class GpsService
