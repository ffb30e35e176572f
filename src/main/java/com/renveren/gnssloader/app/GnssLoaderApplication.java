/*
 * Application singleton that holds process-wide state and starts or stops GpsService. The
 * constructor stores the first instance in INSTANCE. onCreate records the starting orientation and
 * creates the LocationListener that every start command carries as its callback receiver, so a
 * start before onCreate would pass null. Start requests go through startgpsService(String), which
 * sends a start command with fixed extras and uses a foreground-service start on API 26 and above.
 * stopGps and onTerminate send the stop command. The other members are getters and setters for
 * flags and firmware file names, plus device checks on the build display string.
 */
package com.renveren.gnssloader.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.renveren.gnssloader.BluetoothSocketExt;
import com.renveren.gnssloader.GpsService;
import com.renveren.gnssloader.LocationListener;
import com.renveren.gnssloader.PowerPoGo;

public class GnssLoaderApplication extends Application {
  public static final String TAG = "GnssLoaderApplication";
  /**
   * Set only by the first instance constructed; startgpsService uses it as the context for the
   * service intent.
   */
  public static GnssLoaderApplication INSTANCE;
  public static String serialPortInterface = "SerialPortInterface";

  /**
   * -1 until onCreate reads the real orientation from the current configuration.
   */
  private int mCurrentOrientation = -1;
  private boolean mIsConnected = false;
  private boolean mNecessaryTuneBaudRate = false;
  private boolean isOrientationChanged = false;
  /**
   * Static so getLocationListener() works without an instance; it stays null until onCreate runs.
   */
  private static LocationListener mLocationListener;
  private boolean mStatusLastOptionDate = false;
  private boolean mOptionsHaveBeenChanged = false;
  /**
   * An empty string means no firmware file name has been set yet.
   */
  private String mFirmwareUpgradeFile = "";
  private String mFirmwareUpgradeFileMb2 = "";


  public GnssLoaderApplication() {
    if (INSTANCE == null) {
      INSTANCE = this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.i(TAG, "Application Started Test");
    Log.i(TAG, "Android OS Version: " + Build.VERSION.RELEASE);
    mCurrentOrientation = this.getResources().getConfiguration().orientation;
    // Handed to GpsService with each start command as its callback receiver.
    mLocationListener = new LocationListener(new Handler());
  }

  /**
   * Returns versionName from the package manager, or an empty string if the lookup of this package
   * throws.
   */
  public String getAppVersion() {
    String appVersion = "";
    PackageInfo pInfo = null;
    try {
      pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException e) {
      Log.i(TAG, e.getMessage());
    }
    if (pInfo != null) {
      appVersion = pInfo.versionName;
      Log.i(TAG, "Application Current " + appVersion);
    }
    return appVersion;
  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();

  }

  public boolean isStatusLastOptionDate() {
    return mStatusLastOptionDate;
  }

  public void setStatusLastOptionDate(boolean mStatusLastOptionDate) {
    this.mStatusLastOptionDate = mStatusLastOptionDate;
  }

  public boolean isOptionsHaveBeenChanged() {
    return mOptionsHaveBeenChanged;
  }

  public void setOptionsHaveBeenChanged(boolean mOptionsHaveBeenChanged) {
    this.mOptionsHaveBeenChanged = mOptionsHaveBeenChanged;
  }

  public void setFirmwareUpgradeFile(String fileName) {
    mFirmwareUpgradeFile = fileName;
  }

  public String getFirmwareUpgradeFile() {
    return mFirmwareUpgradeFile;
  }

  public void setFirmwareUpgradeFileMb2(String fileName) {
    mFirmwareUpgradeFileMb2 = fileName;
  }

  public String getFirmwareUpgradeFileMb2() {
    return mFirmwareUpgradeFileMb2;
  }

  @Override
  public void onTerminate() {
    super.onTerminate();
    stopGps();
  }


  /**
   * This no-argument startService is this class's own method. It is separate from
   * Context.startService(Intent), which stopGps calls.
   */
  public void startService() {
    String bluetoothAddress = BluetoothSocketExt.serialPortInterface;

    Log.i(TAG, "Start GPS Service Test");
    startgpsService(bluetoothAddress);

  }


  public void startgpsService(String bluetoothAddress) {
    Log.i(TAG, "GPS Service currently not running trying to start the service");
    // Apart from the address, the extras are constant: receiver type mb2, recording off, and an
    // empty antenna name.
    Intent start_gps_intent = new Intent(GnssLoaderApplication.INSTANCE, GpsService.class);
    start_gps_intent.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_START_GPS);
    start_gps_intent.putExtra("com.renveren.gnssloader.BLUETOOTH_ADDRESS", bluetoothAddress);
    start_gps_intent.putExtra("CALLBACK_RECEIVER", getLocationListener());
    start_gps_intent.putExtra("com.renveren.gnssloader.RECEIVER_TYPE", "mb2");
    start_gps_intent.putExtra("com.renveren.gnssloader.IS_RECORDING_TROTTER", false);
    start_gps_intent.putExtra("com.renveren.gnssloader.EXTERNAL_NAME_ANTENNA", "");
    // API 26 restricts starting services from the background, so startForegroundService is used
    // there; the service must then call startForeground promptly.
    if (Build.VERSION.SDK_INT >= 26) {
      this.startForegroundService(start_gps_intent);
    } else {
      this.startService(start_gps_intent);
    }
  }

  public void startgpsService() {
    Log.i(TAG, "GPS Service  trying to start the service");
    String bluetoothAddress = "";
    if (!TextUtils.isEmpty(bluetoothAddress)) {
      startgpsService(bluetoothAddress);
    }
  }

  public boolean isConnected() {
    return mIsConnected;
  }

  public void setConnected(boolean connected) {
    this.mIsConnected = connected;
  }

  public void stopGps() {
    Log.d(TAG, "Stop GPS Receiver called");
    Intent stopGPS = new Intent(GnssLoaderApplication.this, GpsService.class);
    stopGPS.putExtra(GpsService.EXTRA_COMMAND, GpsService.COMMAND_STOP_GPS);
    // The stop is sent as a command intent through startService, not through stopService.
    startService(stopGPS);
  }

  /**
   * Compares the package of the top activity in the most recent task with this app's package. It
   * returns false when there is no task, no top activity, or an empty package name.
   */
  public boolean isAppForeground() {
    ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    boolean isForeground = false;
    try {
      // An empty task list makes get(0) throw IndexOutOfBoundsException; the catch below logs it
      // and the method returns false.
      ComponentName topActivity = am.getRunningTasks(1).get(0).topActivity;
      if (topActivity == null) {
        return isForeground;
      }
      String toplevelPackageName = topActivity.getPackageName();
      String currentPackageName = this.getApplicationContext().getPackageName();
      if (TextUtils.isEmpty(toplevelPackageName) || TextUtils.isEmpty(currentPackageName)) {
        return isForeground;
      }

      // Check if current Android app is in foreground or not
      if (!toplevelPackageName.equals(currentPackageName)) {
        return isForeground;
      } else {
        isForeground = true;
        Log.i(TAG, "Application is in Foreground");
      }
    } catch (IndexOutOfBoundsException e) {
      Log.e(TAG, "isAppForeGround error" + e.getMessage());
    }
    return isForeground;
  }

  public static LocationListener getLocationListener() {
    return mLocationListener;
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    Log.i(TAG, "onConfigurationChanged triggered");
    // Only a real change of orientation sets the flag, for example portrait to landscape. The flag
    // then stays true until a caller clears it with setIsOrientationChanged(false).
    if (newConfig.orientation != mCurrentOrientation) {
      mCurrentOrientation = newConfig.orientation;
      isOrientationChanged = true;

    } else return;

  }

  public void setIsOrientationChanged(boolean isChanged) {
    isOrientationChanged = isChanged;
  }

  public boolean isOrientationChanged() {
    return isOrientationChanged;
  }

  public void startGpsService() {
    Log.i(TAG, "Start Gps service");
    startgpsService("mb2");
  }

  /**
   * True on either handheld model, found by a prefix of Build.DISPLAY.
   */
  public static boolean isUsedTrotter() {
    return (isSP20HandHeld() || isTDC150HandHeld());
  }

  public static boolean isSP20HandHeld() {
    // The trailing dot requires the model name to end there, so a display string such as "SP200.1"
    // does not match.
    return Build.DISPLAY.startsWith("SP20.");
  }

  public static boolean isTDC150HandHeld() {
    return Build.DISPLAY.startsWith("TDC150.");
  }

  /**
   * Static wrappers that pass the power on and off calls straight to PowerPoGo.
   */
  public static void turnOffPowerPoGo() {
    PowerPoGo.turnOffPowerPoGo();
  }

  public static void turnOnPowerPoGo() {
    PowerPoGo.turnOnPowerPoGo();
  }

  public boolean isNecessaryTuneBaudRate() {
    return mNecessaryTuneBaudRate;
  }

  public void setNecessaryTuneBaudRate(boolean mNecessaryTuneBaudRate) {
    this.mNecessaryTuneBaudRate = mNecessaryTuneBaudRate;
  }

}
