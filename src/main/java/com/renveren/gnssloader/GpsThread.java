/*
 * Runs a thread that holds a Bluetooth or serial link to a GNSS receiver, keeps it connected, and
 * passes every byte received to a Gps parser and to an optional log stream. run calls runBase,
 * which loops: it connects, builds the static command list by probing the port if none exists yet,
 * then reads bytes until a silence timeout, after which it rebuilds the socket and starts over.
 * The other methods run on the callers' threads. They send commands through the shared
 * mListOfGpsCommands and block on mGps wait methods, which only see replies because the reader
 * loop keeps feeding bytes into mGps. Results go out as broadcast intents through GpsBroadcast.
 * Most command methods do nothing, or return a default, while mListOfGpsCommands is still null.
 */
package com.renveren.gnssloader;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.ResultReceiver;
import android.util.Log;

import com.renveren.gnssloader.app.GnssLoaderApplication;
import com.teltelio.sbas.GNSSJni;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * The thread itself only reads. Command methods are meant to be called from other threads while
 * run is active, since their replies arrive through that read loop.
 */
public class GpsThread extends Thread {

    private static final String TAG = "GpsThread";
    /**
     * Timeouts in milliseconds used by runBase's silence check: 4000 between bytes once data
     * flows, and 20000 for the first byte after a Bluetooth connect.
     */
    public static final int MAX_TIME_WAITING_SYMBOL = 4000;
    public static final int MAX_TIME_WAITING_FIRST_SYMBOL_AFTER_CONNECT = 20000;
    /**
     * Integer.MAX_VALUE, used for serial interfaces. The 3 ms silence counter in runBase then
     * practically never passes the limit, so the lost-connection path is effectively disabled.
     */
    public static final int MAX_TIME_WAITING_SYMBOL_OFF = 2147483647;
    public static final int MAX_TIME_WAITING_FIRST_SYMBOL_AFTER_CONNECT_OFF = MAX_TIME_WAITING_SYMBOL_OFF;
    static final int INTERVAL_CHECK_RTX_SUBSCRIPTION_EXPIRES = 3600000; // One hour;
    public static final int MAX_SIZE_ASHTECH_COMMAND = 1024;
    private static String mInternalAntennaNameSP20 = "SPPSP20";
    private static String mInternalAntennaNameTDC150 = "TRMTDC150";
    private static String mReceiverNameSP20 = "SPECTRA SP20";
    private static String mReceiverNameTDC150 = "SPECTRA TDC150";
    /**
     * Volatile because another thread sets it while sendConfigFile polls it after each byte read
     * from the config file.
     */
    private volatile boolean mFlagInterruptedSendConfigFile = false;
    private boolean mUseReflectMethod = false;
    private LocationManager mLocationManager;
    /**
     * Static, so it is shared by every GpsThread instance. Both constructors reset it to null,
     * which makes the first connection of a new thread probe the device again in
     * CreateListOfGpsCommands.
     */
    public static ListOfGpsCommands mListOfGpsCommands = null;
    /**
     * When false, runBase resets its silence counter on each empty poll, so a silent link never
     * triggers LOST_BLUETOOTH_CONNECTION or a socket rebuild.
     */
    volatile boolean mEnableRestoreBluetoothConnection = true;
    BluetoothAdapter mAdapter;
    private String mSaveReceiverType = "";
    private String mSaveExternalAntennaName = "";

    enum OrderSengMgs {BD920_MSL, MSL_BD920}

    /**
     * Pending SBAS action. Set through setPostponeOperationSbas and reset to POSTPONE_NONE by
     * firstSettingCommands.
     */
    enum PostponeOperationSbas {POSTPONE_NONE, POSTPONE_SBAS_ENABLE, POSTPONE_SBAS_DISABLE}

    enum PostponeOperationLBand {POSTPONE_NONE, POSTPONE_LBAND_ENABLE, POSTPONE_LBAND_DISABLE}

    ;
    public static OrderSengMgs mOrderSengMgs = OrderSengMgs.BD920_MSL;
    private GnssLoaderApplication mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;

    public final static int TIMEOUT = 1000;
    /**
     * Receives every byte read in runBase plus the upgrade command lines. It is closed when run
     * ends, after a failed upload, and at the end of upgradeFirmware.
     */
    public FileOutputStreamExt mFileOutputStreamExt = new FileOutputStreamExt();
    private boolean mMockLocation = false;
    private Gps mGps;
    /**
     * Besides sending the initial settings, this thread gates isEnableRestoreBluetoothConnection:
     * until it has been started and has finished, silence is not treated as a lost link.
     */
    private Thread mInitialMessagesThread = null;
    volatile boolean mIsRecordingTrotter = false;
    private String mBlutoothAddress = null;
    private BluetoothSocketExt mBluetoothSocketExt = null;
    private GpsBroadcast mGpsBroadcast;
    private boolean mPrefStatusBluetoothConnection = false;
    String mProviderName = LocationManager.GPS_PROVIDER;
    long mPrefTimeCheckRtxSubscription = 0;
    private ResultReceiver mCallbackReceiver = null;
    private PostponeOperationSbas mPostponeOperationSbas = PostponeOperationSbas.POSTPONE_NONE;
    private PostponeOperationLBand mPostponeOperationLBand = PostponeOperationLBand.POSTPONE_NONE;
    /**
     * Set when setAntennaHeight runs before any command list exists; firstSettingCommands clears
     * it.
     */
    private boolean mPostponeSetAntennaHeight = false;

    /**
     * Only builds the BluetoothSocketExt object; the connection itself is made in runBase. mGps is
     * created here, so the getters below that check mGps for null see it set for the life of the
     * object.
     */
    public GpsThread(String aBlutoothAddress, GpsBroadcast aGpsBroadcast,
                     ResultReceiver callbackReceiver) {
        mCallbackReceiver = callbackReceiver;
        mBlutoothAddress = aBlutoothAddress;
        mGpsBroadcast = aGpsBroadcast;
        mListOfGpsCommands = null;
        mGps = new Gps(mGpsBroadcast);
        createBluetoothSocket();
    }

    /**
     * Same setup as the three-argument constructor, and keeps the location manager for
     * printProviders.
     */
    public GpsThread(String aBlutoothAddress, GpsBroadcast aGpsBroadcast,
                     ResultReceiver callbackReceiver, LocationManager aLocationManager) {
        mCallbackReceiver = callbackReceiver;
        mLocationManager = aLocationManager;
        mBlutoothAddress = aBlutoothAddress;
        mGpsBroadcast = aGpsBroadcast;
        mListOfGpsCommands = null;
        mGps = new Gps(mGpsBroadcast);
        createBluetoothSocket();
    }


    void clearFlagInterruptSendConfigFile() {
        mFlagInterruptedSendConfigFile = false;
    }

    /**
     * The firmware transfer interrupt flag is stored on the Gps object, not on this thread, so
     * setter and getter both go through mGps.
     */
    void setFlagInterruptedTransferFirmwareLoadingFile(boolean flag) {
        mGps.mFlagInterruptedTransferFirmwareLoadingFile = flag;
    }

    boolean getFlagInterruptedTransferFirmwareLoadingFile() {
        return mGps.mFlagInterruptedTransferFirmwareLoadingFile;
    }

    void SetFlagInterruptSendConfigFile() {
        mFlagInterruptedSendConfigFile = true;
    }

    boolean getFlagInterruptSendConfigFile() {
        return mFlagInterruptedSendConfigFile;
    }

    public void setSaveExternalAntennaName(String aSaveExternalAntennaName) {
        mSaveExternalAntennaName = aSaveExternalAntennaName;
    }

    String getSaveExternalAntennaName() {
        return mSaveExternalAntennaName;
    }

    void setPostponeOperationSbas(PostponeOperationSbas aPostponeOperationSbas) {
        mPostponeOperationSbas = aPostponeOperationSbas;
    }

    PostponeOperationSbas getPostponeOperationSbas() {
        return mPostponeOperationSbas;
    }

    void setPostponeOperationLBand(PostponeOperationLBand aPostponeOperationLBand) {
        mPostponeOperationLBand = aPostponeOperationLBand;
    }

    PostponeOperationLBand getPostponeOperationLBand() {
        return mPostponeOperationLBand;
    }

    /**
     * Picks the command set for the connected device. A serial interface always gets port 'A' and
     * device type MB2. Otherwise a port-less ListOfBlazeCommands sends PASHQ,PRT and, if a reply
     * comes, a ported list is built and a RID query sets the device type. With no PRT reply,
     * mListOfGpsCommands stays null and runBase tries again on the next connection.
     */
    void CreateListOfGpsCommands() {
        if (mBluetoothSocketExt.IsSerialInterface()) {
            mListOfGpsCommands = new ListOfBlazeCommands('A', mBluetoothSocketExt);
            mListOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.MB2);
            // Flushes bytes already waiting on the serial input so they are not parsed as replies
            // to later commands.
            try {
                InputStream inputStream = mBluetoothSocketExt.getInputSream();
                clearBufferInputStream(inputStream);
            } catch (IOException e) {
                Log.d(TAG, e.getMessage());
            }
        } else {
            Log.d(TAG, "Query PASHQ,PRT");
            ListOfBlazeCommands listOfCommands = new ListOfBlazeCommands(mBluetoothSocketExt);
            InputStream inputStream = null;
            try {
                inputStream = mBluetoothSocketExt.getInputSream();
            } catch (IOException ignored) {
            }
            // The temporary list has no port and is used only to send the probe queries; replies
            // are read directly from the socket's input stream by ReadThreadBlazeHandler.
            listOfCommands.queryPrtMessage();
            try {
                sleep(1000);
            } catch (InterruptedException ignored) {
            }
            ReadThreadBlazeHandler readThreadBlazeHandler = new ReadThreadBlazeHandler(inputStream, "$PASHR,PRT,");
            readThreadBlazeHandler.start();
            try {
                // Waits up to 8 s for a line with the $PASHR,PRT, prefix. If the reader is still
                // alive after the join, it timed out.
                readThreadBlazeHandler.join(8000);
            } catch (InterruptedException ignored) {
            }
            String strResult = readThreadBlazeHandler.getStrResult();
            if (!readThreadBlazeHandler.isAlive() && strResult != null) {
                Log.d(TAG, strResult);
                // The prefix "$PASHR,PRT," is 11 characters, so index 11 is the first character of
                // the port field. For example "$PASHR,PRT,B,..." gives port 'B'. A reply too short
                // for index 11 keeps the default 'C'.
                char portName = 'C';
                try {
                    portName = strResult.charAt(11);
                } catch (IndexOutOfBoundsException e) {
                    Log.d(TAG, "Bad port name");
                }
                mListOfGpsCommands = new ListOfBlazeCommands(portName, mBluetoothSocketExt);
                // Created before the RID query is sent but started a second later. Bytes of the
                // reply that arrive in between stay buffered in the input stream.
                ReadThreadBlazeHandler readThreadPashrRid = new ReadThreadBlazeHandler(inputStream, "$PASHR,RID,");
                listOfCommands.queryMslFwVersionMessage(false);
                try {
                    sleep(1000);
                } catch (InterruptedException ignored) {
                }
                readThreadPashrRid.start();
                try {
                    readThreadPashrRid.join(10000);
                } catch (InterruptedException ignored) {
                }
                // Stopped, so a reader that found no reply stops reading the port after at most one
                // more byte.
                readThreadPashrRid.stopThread();
                String strResultPashrRid = readThreadPashrRid.getStrResult();
                if (!readThreadPashrRid.isAlive() && strResultPashrRid != null) {
                    // The limit of -1 keeps empty fields, so field positions stay fixed.
                    // "$PASHR,RID,SP60,..." splits into "$PASHR", "RID", "SP60", and so on, and
                    // field 2 is the device type.
                    String[] splittedString = strResultPashrRid.split("[,]", -1);
                    if (splittedString.length >= 3) {
                        String type = splittedString[2];
                        // Only SP60, SP80, MB1 and MB2 are matched; any other type leaves the
                        // device type as the list set it.
                        if (type.equals(ListOfGpsCommands.DeviceType.SP60.name())) {
                            mListOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.SP60);
                        } else if (type.equals(ListOfGpsCommands.DeviceType.SP80.name())) {
                            mListOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.SP80);
                        } else if (type.equals(ListOfGpsCommands.DeviceType.MB1.name())) {
                            mListOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.MB1);
                        } else if (type.equals(ListOfGpsCommands.DeviceType.MB2.name())) {
                            mListOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.MB2);
                        }
                    }
                }
            } else {
                // The probe reader is stopped so it no longer consumes bytes meant for the main
                // read loop.
                Log.d(TAG, "No reply PASHQ,PRT assume device is PROMARK 700");
                readThreadBlazeHandler.stopThread();
            }
        }
    }

    /**
     * Checks that the receiver answers PASHQ,PRT, trying to recover the link rate if it does not.
     * Replies are detected by mGps, so runBase must be reading. Phase one makes 5 queries at the
     * current rate, 8 s each. Phase two makes 4 attempts, each sending the receiver baud-rate
     * command, moving the local side to 115200 and querying again. Worst case is about 5×8 +
     * 4×(1+8) = 76 s before it returns false with the local rate at 115200.
     */
    public boolean checkBaudRateAndSetDefault() {
        mGps.clearPashrPrtCome();
        /*  Chech the case there we have 115200 */
        for (int iAttemp = 0; iAttemp < 5; ++iAttemp) {
            mListOfGpsCommands.queryPrtMessage();
            boolean isCorrectPrtMessageCome = mGps.waitPashrPrt(8000);
            if (isCorrectPrtMessageCome) {
                Log.d(TAG, "Check Prt message OK");
                return true;
            }
            Log.d(TAG, "Check Prt message false");
        }

        /*  Chech the case there we have 921600 */
        for (int iAttemp = 0; iAttemp < 4; ++iAttemp) {
            setDefaultBaudRate();
            mGps.clearPashrPrtCome();
            mListOfGpsCommands.queryPrtMessage();
            boolean isCorrectPrtMessageCome = mGps.waitPashrPrt(8000);
            if (isCorrectPrtMessageCome) {
                Log.d(TAG, "Set 115200 baudrate is OK");
                return true;
            } else {
                // After a failed attempt the local side goes back to 921600, so the next attempt's
                // baud-rate command is sent at that rate.
                GNSSJni.changeBaudRate(921600);
                Log.d(TAG, String.format("Cannot set 115200 baudrate %d attemp", iAttemp + 1));
            }
        }

        GNSSJni.changeBaudRate(115200);
        return false;
    }

    /**
     * Static, so it can be used without an instance. The one-second pause gives the receiver
     * command time to go out before the local port changes rate.
     */
    public static void setDefaultBaudRate() {

        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.setBaudRate(9);
        }
        try {
            sleep(1000);
        } catch (InterruptedException ignored) {
        }
        GNSSJni.changeBaudRate(115200);

    }

    /**
     * Does not send a query itself; the caller must already have sent one. Returns true if a line
     * containing aTextCommandResponce is read from the socket within aMaxWaitingTime ms. The
     * reader is stopped afterwards in both outcomes.
     */
    boolean checkBaudRate(String aTextCommandResponce, int aMaxWaitingTime) {

        BluetoothSocketExt bluetoothSocket = mBluetoothSocketExt;

        InputStream inputStream = null;
        try {
            inputStream = bluetoothSocket.getInputSream();
        } catch (IOException ignored) {
        }

        ReadThreadBlazeHandler readThreadBlazeHandler = new ReadThreadBlazeHandler(inputStream, aTextCommandResponce);
        readThreadBlazeHandler.start();

        try {
            readThreadBlazeHandler.join(aMaxWaitingTime);
        } catch (InterruptedException ignored) {
        }

        boolean isOkBaudRate = false;

        String strResult = readThreadBlazeHandler.getStrResult();
        if (readThreadBlazeHandler.getStrResult() != null) {
            Log.d(TAG, strResult);
            isOkBaudRate = true;
        }

        readThreadBlazeHandler.stopThread();

        return isOkBaudRate;
    }

    public static ListOfGpsCommands getListOfGpsCommands() {
        return mListOfGpsCommands;
    }

    void setListOfGpsCommands(ListOfGpsCommands aListOfGpsCommands) {
        mListOfGpsCommands = aListOfGpsCommands;
    }

    String getGpsFwVersion() {
        if (mGps != null)
            return mGps.getGpsFwVersion();
        return "";
    }

    String getMslFwVersion() {
        if (mGps != null)
            return mGps.getMslFwVersion();
        return "";
    }

    /**
     * The height always goes to mGps. Without a command list the receiver command cannot be sent,
     * so the call is only marked as postponed.
     */
    void setAntennaHeight(double antennaHeight) {
        if (mGps != null) {
            mGps.setAntennaHeight(antennaHeight);

        }
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.setAntennaHeight(antennaHeight);
        } else  {
            mPostponeSetAntennaHeight = true;
        }
    }


    int getRtkMode() {
        if (mGps != null)
            return mGps.getRtkMode();
        return Gps.DitheredRtkMode.UNKNOWN_MODE.getMode();
    }

    int getRtxOption() {
        if (mGps != null)
            return mGps.getRtxOption();
        return Gps.RtxOption.NONE.getOption();
    }

    Date getRtxOptionExpiredDate() {
        if (mGps != null)
            return mGps.getRtxOptionExpiredDate();
        return null;
    }

    /**
     * Shares the object's monitor with reCreateBluetoothSocket, so a caller never gets the null
     * that closeBluetoothSocket leaves between close and create.
     */
    synchronized BluetoothSocketExt getBluetoothSocket() {
        return mBluetoothSocketExt;
    }

    /**
     * When a command list exists, clears all three postponed operations. Without a list it does
     * nothing.
     */
    void firstSettingCommands() throws InterruptedException {
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.getDeviceType();
            mListOfGpsCommands.getDeviceType();
            mBluetoothSocketExt.IsSerialInterface();

            mPostponeOperationSbas = PostponeOperationSbas.POSTPONE_NONE;
            mPostponeOperationLBand = PostponeOperationLBand.POSTPONE_NONE;
            mPostponeSetAntennaHeight = false;
        }
    }

    /**
     * The one-second pause after the command gives the receiver time before the next command. An
     * interrupt during the pause propagates to the caller.
     */
    void disableAllNmeaMessages() throws InterruptedException {
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.disableNmeaMessages();
            sleep(1000);
        }
    }

    void disableAllAtomMessages() throws InterruptedException {
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.disableAtomMessages();
            sleep(1000);
        }
    }

    /**
     * Discards buffered input before applying the first settings, so stale bytes are not taken as
     * replies.
     */
    void EnableNecessaryMessages(InputStream in) throws InterruptedException {
        clearBufferInputStream(in);
        firstSettingCommands();
    }

    /**
     * Runs the initial settings off the caller's thread. RESTORE_BLUETOOTH_CONNECTION is broadcast
     * only if they finish without an interrupt or a NullPointerException. When the thread ends it
     * also allows isEnableRestoreBluetoothConnection to return true.
     */
    void EnableNecessaryMessagesThread(final InputStream in) {

        mInitialMessagesThread = new Thread() {
            public void run() {
                try {
                    EnableNecessaryMessages(in);
                    mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.RESTORE_BLUETOOTH_CONNECTION");
                    Log.d(TAG, "Restore bluetooth connection Test");
                } catch (InterruptedException | NullPointerException ignored) {
                }
            }
        };
        mInitialMessagesThread.start();
    }

    public void interruptInitialMessagesThread() {
        if (mInitialMessagesThread != null && mInitialMessagesThread.isAlive()) {
            mInitialMessagesThread.interrupt();
        }
    }

    /**
     * Drains and closes the input, closes the output, then closes the socket. Each step has its
     * own try block, so a failure in one still lets the later steps run. The socket is then set to
     * null and handed to the command list, so commands have no socket until createBluetoothSocket
     * runs again.
     */
    void closeBluetoothSocket() {
        if (mBluetoothSocketExt != null) {
            try {
                InputStream inputStream = mBluetoothSocketExt.getInputSream();
                clearBufferInputStream(inputStream);
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
                Log.d(TAG, "IOException");
            } catch (NullPointerException e) {
                Log.d(TAG, "Null Pointer Exception");
            }

            try {
                OutputStream outputStream = mBluetoothSocketExt.getOutputSream();
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ignored) {
                Log.d(TAG, "IOException");
            } catch (NullPointerException e) {
                Log.d(TAG, "Null Pointer Exception");
            }
            try {
                mBluetoothSocketExt.close();
            } catch (IOException ignored) {
                Log.d(TAG, "IOException");
            } catch (NullPointerException e) {
                Log.d(TAG, "Null Pointer Exception");
            }
            Log.d(TAG, "CloseBluetoothSocket");
            mBluetoothSocketExt = null;
            if (mListOfGpsCommands != null) {
                mListOfGpsCommands.changeBluetoothSocket(mBluetoothSocketExt);
            }
        }
    }

    /**
     * Does nothing if a socket already exists, so it never replaces a live socket. A new socket is
     * passed to the command list so commands go over it.
     */
    void createBluetoothSocket() {
        if (mBluetoothSocketExt == null) {
            mBluetoothSocketExt = new BluetoothSocketExt(mBlutoothAddress);
            if (mListOfGpsCommands != null) {
                mListOfGpsCommands.changeBluetoothSocket(mBluetoothSocketExt);
            }
        }
    }

    /**
     * Synchronized so getBluetoothSocket never sees the null left between the close and the
     * create.
     */
    synchronized void reCreateBluetoothSocket() {
        Log.d(TAG, "call reCreateBluetoothSocket()");
        closeBluetoothSocket();
        createBluetoothSocket();
    }

    /**
     * runBase only leaves through InterruptedException, and on that path the socket is closed. The
     * byte log is closed on every normal exit from run.
     */
    public void run() {
        try {
            runBase();
        } catch (InterruptedException aE) {
            closeBluetoothSocket();
        }
        mFileOutputStreamExt.close();
    }

    /**
     * Logs the enabled providers joined with commas, with a trailing comma, for example
     * "gps,network,". It needs the location manager from the four-argument constructor; otherwise
     * it logs nothing.
     */
    public void printProviders() {
        if (mLocationManager != null) {
            List<String> providers = mLocationManager.getProviders(true);
            String strProviders = "";
            int iCount = providers.size();
            for (int iIndex = 0; iIndex < iCount; ++iIndex) {
                strProviders += providers.get(iIndex) + ',';
            }
            Log.d(TAG, "Providers: " + strProviders + "\r\n");
        }
    }

    /**
     * Outer loop: one pass per connection. Inner loop: reads bytes until silence, a read error or
     * end of stream. Only silence sets lostBluetooth and rebuilds the socket. After an error or
     * end of stream, connect is called again on the same socket object.
     */
    public void runBase() throws InterruptedException {

        int lostBluetooth;
        int chByte;
        Location location = new Location(mProviderName);
        // interrupted() clears the interrupt flag, so the exception thrown at the end of the
        // method is what carries the interruption to run.
        while (!interrupted()) {
            try {
                mBluetoothSocketExt.connect();
            } catch (IOException aError) {
                sleep(1000);
                Log.d(TAG, "IOException");
                continue;
            } catch (NullPointerException nullPointerException) {
                sleep(1000);
                Log.d(TAG, nullPointerException.getMessage());
                continue;
            }

            // Built only once per static list. A failed probe leaves it null and it is retried
            // after the next connect.
            if (mListOfGpsCommands == null) {
                CreateListOfGpsCommands();
            }


            lostBluetooth = 0;
            InputStream in = null;
            OutputStream out = null;

            try {
                in = mBluetoothSocketExt.getInputSream();
            } catch (IOException ignored) {
            }

            try {
                out = mBluetoothSocketExt.getOutputSream();
            } catch (IOException ignored) {
            }

            // The connection is announced and the application marked connected only when both
            // streams were obtained.
            if (in != null && out != null) {
                mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.RESTORE_BLUETOOTH_CONNECTION");
                mGnssLoaderApplication.setConnected(true);
            }
            int mMaxTimeWaitingSymbol;
            // The first byte after a Bluetooth connect may take up to 20 s. On serial the limit is
            // practically unlimited.
            if (mBluetoothSocketExt.IsSerialInterface()) {
                mMaxTimeWaitingSymbol = MAX_TIME_WAITING_FIRST_SYMBOL_AFTER_CONNECT_OFF;
            } else {
                mMaxTimeWaitingSymbol = MAX_TIME_WAITING_FIRST_SYMBOL_AFTER_CONNECT;
            }

            /*  Process NMEA messages */
            if (in != null) {
                int iCounterWaitingNmea = 0;
                while (true) {
                    if (interrupted())
                        throw new InterruptedException();
                    boolean isAvailable;
                    try {
                        // An IOException from available() counts as data, so the read below gets
                        // the chance to fail and end the inner loop.
                        isAvailable = in.available() > 0;
                    } catch (IOException aIOException) {
                        // Let the read below detect the failure
                        isAvailable = true;
                    }
                    // Polls every 3 ms and adds 3 to the counter. With the 4000 ms limit, the link
                    // is declared lost after about 1334 empty polls, when the counter reaches
                    // 4002. Real elapsed time is at least that much, since sleeps can run longer.
                    if (!isAvailable) {
                        sleep(3);
                        iCounterWaitingNmea += 3;
                        if (!isEnableRestoreBluetoothConnection()) {
                            iCounterWaitingNmea = 0;
                        }
                        if (mMaxTimeWaitingSymbol >= iCounterWaitingNmea) {
                            continue;
                        }
                        // Setting lostBluetooth makes the outer loop rebuild the socket before the
                        // next connect.
                        mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.LOST_BLUETOOTH_CONNECTION");
                        lostBluetooth = 1;
                        break;
                    }
                    // Once data has arrived, the silence limit drops to the per-byte value: 4 s on
                    // Bluetooth, practically unlimited on serial.
                    mMaxTimeWaitingSymbol = mBluetoothSocketExt.IsSerialInterface() ?
                            MAX_TIME_WAITING_SYMBOL_OFF : MAX_TIME_WAITING_SYMBOL;
                    try {
                        chByte = in.read();
                    } catch (IOException aIOException) {
                        break;
                    }
                    if (chByte < 0) {
                        break;
                    }
                    // Any byte resets the silence counter.
                    iCounterWaitingNmea = 0;
                    mFileOutputStreamExt.write(chByte);
                    // Feeding each byte to mGps is what lets the wait methods on other threads see
                    // command replies; location is updated in place.
                    mGps.getLocation(chByte, location);
                }
            }
            if (lostBluetooth != 0) {
                reCreateBluetoothSocket();
            }
        }
        // Reached only when the outer loop sees an interrupt, so run can close the socket.
        throw new InterruptedException();
    }

    /**
     * Discards bytes already available on the stream, up to 512 per read. Because the counter is
     * incremented before the test, at most 99 reads happen (about 50 KB). For example, 1000
     * available bytes take two reads of 512 and 488, then the loop stops when none remain. Read or
     * interrupt errors end it silently.
     */
    void clearBufferInputStream(InputStream in) {
        byte[] buffer = new byte[512];
        int iAvailableCount;
        int iCounter = 0;
        try {
            while (true) {
                iAvailableCount = in.available();
                if (iAvailableCount > 0 && ++iCounter < 100) {
                    if (iAvailableCount > buffer.length) {
                        iAvailableCount = buffer.length;
                    }
                    if (in.read(buffer, 0, iAvailableCount) <= 0) {
                        sleep(1);
                    }
                } else {
                    break;
                }
            }
        } catch (IOException ignored) {
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * The fix state comes from the "status" int in the location extras, which mGps fills, and is
     * judged by mGps.IsNoPosition.
     */
    boolean isHasPosition(Location location) {
        int iLocationStatus = location.getExtras().getInt("status");
        return !mGps.IsNoPosition(iLocationStatus);
    }

    /**
     * Runs a receiver-side Bluetooth scan in three waits: an ACK within 10 s, the end of the scan
     * within 20 s, then the scanned list within 10 s after it is requested. The worst case is
     * about 40 s. Returns true only if all three arrive, and false at once without a command list.
     */
    boolean scanAndQueryBlutoothDevices() {
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.scanBluetoothDevices();
            mGps.clearComeMessages();
            /*  Checking request for scanning is OK */
            if (!mGps.waitMessage(Gps.TypesAnswersCommands.MESSAGE_ACK, 10000)) {
                 /*  No answer for reacting for scanning request. */
                return false;
            }
             /*  Checking and wait end scanning */
            if (!mGps.waitMessage(Gps.TypesAnswersCommands.MESSAGE_BTH_OK, 20000)) {
                 /*  No wait results scanning. error. */
                return false;
            }

            mListOfGpsCommands.queryListScannedBluetoothDevices();
            /*  Waiting results scanning. */
            if (!mGps.waitMessage(Gps.TypesAnswersCommands.MESSAGE_BTH_SCN, 10000)) {
                /* Error. Cannot get results. */
                return false;
            }
            /*  Ok, get results. */
            return true;
        }
        return false;
    }

    /**
     * ERROR_OPEN_FILE is also returned when reading the config file fails partway through.
     */
    enum ErrorSendCommand {ERROR_NONE, ERROR_NAKED_COMMAND, ERROR_INTERRUPT_PROCESS, ERROR_OPEN_FILE}

    ;

    /**
     * Sends a text file to the receiver line by line, with NMEA output turned off during the send.
     * Each line that starts with '$', is longer than 6 bytes and fits in 1024 bytes is sent,
     * written to the config log, and waited on for up to 2 s for ACK or NAK. A NAK sets
     * ERROR_NAKED_COMMAND but sending goes on, and later ACKs do not clear it. The first settings
     * are reapplied at the end in all cases.
     */
    ErrorSendCommand  sendConfigFile(String fileName) {
        FileOutputStream outputStream = null;
        InputStream inputStream;
        byte dataBuffer[] = new byte[1024];
        int iMessageLength = 0;
        ErrorSendCommand errSendCommand = ErrorSendCommand.ERROR_NONE;
        String CurrComand;

        try {
            inputStream = new FileInputStream(fileName);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "Cannot open file" + fileName);
            return ErrorSendCommand.ERROR_OPEN_FILE;
        }
        String logFile = fileName + ".log";
        // Replies are logged to "<fileName>.log". If that file cannot be opened, the send still
        // goes ahead.
        try {
            outputStream = new FileOutputStream(logFile);
        } catch (FileNotFoundException ignored) {
            Log.d(TAG, "Cannot open file" + logFile + "\r\n");
        }

        try {
            Log.d(TAG, "Disable all nmea messages\r\n");
            disableAllNmeaMessages();
            int iCh;
            boolean started = false;
            while (true) {
                iCh = inputStream.read();
                // Checked after every byte, so an interrupt request stops the send mid-line with
                // ERROR_INTERRUPT_PROCESS.
                if (getFlagInterruptSendConfigFile()) {
                    errSendCommand = ErrorSendCommand.ERROR_INTERRUPT_PROCESS;
                    break;
                }
                if (iCh != -1) {
                    dataBuffer[iMessageLength] = (byte) iCh;
                    ++iMessageLength;
                }
                // At end of file with nothing pending, iMessageLength is 0, so processing falls
                // into a skip branch and then breaks.
                if (iCh == '\n' || iCh == -1) {
                    if (dataBuffer[0] == '$') {
                        if (iMessageLength > 6) {
                            /*  Ok. Message is more then 6 symbols. */

                             /* Let's check the case if last message wihout symbol \r\n in the end */
                            if (iCh == -1 && iMessageLength < dataBuffer.length - 2) {
                                if (dataBuffer[iMessageLength - 1] != '\r') {
                                    dataBuffer[iMessageLength++] = '\r';
                                }
                                dataBuffer[iMessageLength++] = '\n';
                            }
                            if (mListOfGpsCommands != null) {
                                // Earlier ACK/NAK messages are cleared so the wait below only
                                // counts a reply to this command.
                                mGps.clearComeMessages();
                                mListOfGpsCommands.putCommand(dataBuffer, iMessageLength);

                                // The config log is started with the first command actually sent,
                                // so a file of only skipped lines never starts it.
                                if (!started) {
                                    started = true;
                                    mGps.StartConfigLog(outputStream);
                                }
                                mGps.WriteConfigLog(dataBuffer, iMessageLength);
                                // 1 means NAK, 0 means ACK, and any other value means no clear
                                // answer within 2 s, which is only logged.
                                int iIsWaitAnswers = mGps.waitAskNakMessages(2000);
                                CurrComand = new String(dataBuffer, 0, iMessageLength);
                                if (iIsWaitAnswers == 1) {
                                    Log.d(TAG, CurrComand + "Is naked.\r\n");
                                    errSendCommand = ErrorSendCommand.ERROR_NAKED_COMMAND;
                                } else if (iIsWaitAnswers == 0) {
                                    Log.d(TAG, CurrComand + "Is OK\r\n");
                                } else {
                                    Log.d(TAG, CurrComand + "Is ???\r\n");
                                }
                            }
                            if (iCh == -1) break;
                            iMessageLength = 0;
                        } else {
                            /*  Message is not more then 6 symbols. skip*/
                            Log.d(TAG, new String(dataBuffer, 0, iMessageLength) + "Skipped\r\n");
                            if (iCh == -1) break;
                            iMessageLength = 0;
                        }
                    } else {
                        /*  Message has not started with '$'. skip */
                        Log.d(TAG, new String(dataBuffer, 0, iMessageLength) + "Skipped\r\n");
                        if (iCh == -1) break;
                        iMessageLength = 0;
                    }
                } else if (iMessageLength >= dataBuffer.length) {
                    /*  Message fills the whole buffer. skip*/
                    Log.d(TAG, new String(dataBuffer, 0, iMessageLength) + " skipped\r\n");
                    if (iCh == -1) break;
                    iMessageLength = 0;
                }
            }
        } catch (IOException aE) {
            Log.d(TAG, aE.getMessage());
            errSendCommand = ErrorSendCommand.ERROR_OPEN_FILE;
        } catch (InterruptedException ignored) {
        }
        // Stopped on every exit path, including interrupt and read error.
        mGps.StopConfigLog();

        try {
            inputStream.close();
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException ignored) {
        }
        Log.d(TAG, "Restore all necessary NMEA messages\r\n");
        try {
            firstSettingCommands();
        } catch (InterruptedException | NullPointerException ignored) {
        }
        return errSendCommand;
    }

    void enableRawDataRecording() {
        if (mListOfGpsCommands != null)
            mListOfGpsCommands.setRawDataRecordingMode(true);
    }

    void disableRawDataRecording() {
        if (mListOfGpsCommands != null)
            mListOfGpsCommands.setRawDataRecordingMode(false);
    }

    /**
     * Only sets the local flag, and only for an MB2 device; no receiver command is sent here.
     */
    void enableRawDataRecordingTrotter() {
        if (mListOfGpsCommands != null)
            if (mListOfGpsCommands.getDeviceType() == ListOfGpsCommands.DeviceType.MB2) {
                mIsRecordingTrotter = true;
            }
    }


    /**
     * Clears the flag on a separate short-lived thread, with the same MB2 check.
     */
    void disableRawDataRecordingTrotter() {
        new Thread() {
            public void run() {
                if (mListOfGpsCommands != null)
                    if (mListOfGpsCommands.getDeviceType() == ListOfGpsCommands.DeviceType.MB2) {
                        mIsRecordingTrotter = false;
                    }
            }
        }.

                start();

    }


    /**
     * L1, L2 and L-band each map to one command; any other band value does nothing.
     */
    public void setRfBandData(Gps.TypeRadioFrequenceBand aTypeRadioFrequenceBand, boolean aStatus) {
        if (mListOfGpsCommands != null) {
            if (aTypeRadioFrequenceBand == Gps.TypeRadioFrequenceBand.RF_L1) {
                mListOfGpsCommands.setL1band(aStatus);
            } else if (aTypeRadioFrequenceBand == Gps.TypeRadioFrequenceBand.RF_L2) {
                mListOfGpsCommands.setL2band(aStatus);
            } else if (aTypeRadioFrequenceBand == Gps.TypeRadioFrequenceBand.RF_LBAND) {
                mListOfGpsCommands.setLBandMode(aStatus);
            }
        }
    }

    void setConstellationTrackingData(Gps.ConstellationTracking aConstellationTracking, boolean aStatus) {
        if (mListOfGpsCommands != null) {
            if (aConstellationTracking == Gps.ConstellationTracking.GPS_TRACKING) {
                mListOfGpsCommands.setGpsTrackingStatus(aStatus);
            } else if (aConstellationTracking == Gps.ConstellationTracking.GLO_TRACKING) {
                mListOfGpsCommands.setGloTrackingStatus(aStatus);
            }
            if (aConstellationTracking == Gps.ConstellationTracking.GAL_TRACKING) {
                mListOfGpsCommands.setGalTrackingStatus(aStatus);
            }
            if (aConstellationTracking == Gps.ConstellationTracking.SBA_TRACKING) {
                mListOfGpsCommands.setSbaTrackingStatus(aStatus);
            }
            if (aConstellationTracking == Gps.ConstellationTracking.BDS_TRACKING) {
                mListOfGpsCommands.setBdsTrackingStatus(aStatus);
            }
            if (aConstellationTracking == Gps.ConstellationTracking.QZS_TRACKING) {
                mListOfGpsCommands.setQzsTrackingStatus(aStatus);
            }
        }
    }

    /**
     * Three-way result of queryRawDataRecording, with RECORD_UNKNOWN for no reply or an unmatched
     * mode.
     */
    enum ResponseRecCommand {RECORD_YES, RECORD_NO, RECORD_UNKNOWN}

    ;

    /**
     * Clears the stored mode, sends the query and waits up to 8 s. Y or R maps to RECORD_YES, N or
     * S to RECORD_NO. A missing list, a timeout or any other mode gives RECORD_UNKNOWN.
     */
    ResponseRecCommand queryRawDataRecording() {
        Gps.RawDataRecordingMode rawDataRecordingMode = null;
        if (mListOfGpsCommands != null) {
            mGps.clearRawDataRecordingMode();
            mListOfGpsCommands.queryRawDataRecordingMode();
            rawDataRecordingMode = mGps.waitRecMessage(8000);
        }

        if (rawDataRecordingMode != null) {
            if (rawDataRecordingMode == Gps.RawDataRecordingMode.Y_MODE ||
                    rawDataRecordingMode == Gps.RawDataRecordingMode.R_MODE) {
                return ResponseRecCommand.RECORD_YES;
            }
            if (rawDataRecordingMode == Gps.RawDataRecordingMode.N_MODE ||
                    rawDataRecordingMode == Gps.RawDataRecordingMode.S_MODE) {
                return ResponseRecCommand.RECORD_NO;
            }
        }
        return GpsThread.ResponseRecCommand.RECORD_UNKNOWN;
    }

    void queryListOfFiles() {
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.queryListOfFilesReceiver(0);
        }
    }

    /**
     * Without a command list it returns three -1 values. Otherwise the three queries go out one
     * second apart, then it waits up to 6 s and returns whatever mGps collected. An interrupt
     * skips the remaining queries but the wait still happens.
     */
    int[] queryRfBandData() {
        int[] rfBandData = new int[3];
        rfBandData[0] = -1;
        rfBandData[1] = -1;
        rfBandData[2] = -1;
        if (mListOfGpsCommands != null) {
            try {
                mGps.clearRadioFrequancyData();
                mListOfGpsCommands.queryL1band();
                sleep(1000);
                mListOfGpsCommands.queryL2band();
                sleep(1000);
                mListOfGpsCommands.queryLband();
            } catch (InterruptedException ignored) {
            }
            rfBandData = mGps.waitRfBandData(6000);
        }
        return rfBandData;
    }


    /**
     * Same pattern for six constellations: five one-second gaps, then up to 6 s of waiting, so
     * about 11 s. Without a list it returns six -1 values.
     */
    int[] queryConstellationTrackingData() {
        int[] constellationTrackingData = new int[6];
        constellationTrackingData[0] = -1;
        constellationTrackingData[1] = -1;
        constellationTrackingData[2] = -1;
        constellationTrackingData[3] = -1;
        constellationTrackingData[4] = -1;
        constellationTrackingData[5] = -1;
        if (mListOfGpsCommands != null) {
            try {
                mGps.clearConstellationTrackindData();
                mListOfGpsCommands.queryGpsTrackingStatus();
                sleep(1000);
                mListOfGpsCommands.queryGloTrackingStatus();
                sleep(1000);
                mListOfGpsCommands.queryGalTrackingStatus();
                sleep(1000);
                mListOfGpsCommands.querySbaTrackingStatus();
                sleep(1000);
                mListOfGpsCommands.queryBdsTrackingStatus();
                sleep(1000);
                mListOfGpsCommands.queryQzsTrackingStatus();
            } catch (InterruptedException ignored) {
            }
            constellationTrackingData = mGps.waitConstellationTrackingData(6000);
        }
        return constellationTrackingData;
    }


    enum ResponseAtlCommand {ATL_RECORD_YES, ATL_RECORD_NO, ATL_RECORD_UNKNOWN}

    ;

    /**
     * Waits up to 12 s for the reply. ON or AUT maps to ATL_RECORD_YES and OFF to ATL_RECORD_NO;
     * anything else, including no reply, gives ATL_RECORD_UNKNOWN.
     */
    ResponseAtlCommand queryAtlDataRecording() {
        Gps.AtlDataRecordingMode atlDataRecordingMode = null;
        if (mListOfGpsCommands != null) {
            mGps.clearAtlDataRecordingMode();
            mListOfGpsCommands.queryAtlDataRecordingMode();
            atlDataRecordingMode = mGps.waitAtlMessage(12000);
        }

        if (atlDataRecordingMode != null) {
            if (atlDataRecordingMode == Gps.AtlDataRecordingMode.ON_MODE
                    ||
                    atlDataRecordingMode == Gps.AtlDataRecordingMode.AUT_MODE) {
                return ResponseAtlCommand.ATL_RECORD_YES;
            } else if (atlDataRecordingMode == Gps.AtlDataRecordingMode.OFF_MODE) {
                return ResponseAtlCommand.ATL_RECORD_NO;
            }
        }
        return GpsThread.ResponseAtlCommand.ATL_RECORD_UNKNOWN;
    }

    void enableRestoreBluetoothConnection() {
        mEnableRestoreBluetoothConnection = true;
    }

    void disableRestoreBluetoothConnection() {
        mEnableRestoreBluetoothConnection = false;
    }

    /**
     * True only if restoring is enabled and the initial-messages thread has been started and has
     * finished. Before EnableNecessaryMessagesThread runs, runBase therefore never declares a
     * silent link lost.
     */
    boolean isEnableRestoreBluetoothConnection() {
        return mEnableRestoreBluetoothConnection &&
                (mInitialMessagesThread != null &&
                        !mInitialMessagesThread.isAlive());
    }


    public void SetReceiverType(String aNameDevice) {
        mSaveReceiverType = aNameDevice;
    }

    public void SetRecordingDataInTrotter(boolean aIsRecordingDataInTrotter) {
        mIsRecordingTrotter = aIsRecordingDataInTrotter;
    }

    void setNameAntenna(String aNameAntenna) {
        ListOfGpsCommands listOfGpsCommands = getListOfGpsCommands();
        if (listOfGpsCommands != null) {
            listOfGpsCommands.setExternalAntennaName(aNameAntenna);
        }
    }

    void removeReceiverOption(String aReceiverOption) {
        ListOfGpsCommands listOfGpsCommands = getListOfGpsCommands();
        if (listOfGpsCommands != null) {
            listOfGpsCommands.removeReceiverOption(aReceiverOption);
        }
    }

    /**
     * The stored name is cleared first so the wait returns only a fresh answer. The wait of up to
     * 8 s happens even when no command list exists to send the query.
     */
    String queryExternalAntennaName() {
        mGps.setExternalAntennaName(null);
        ListOfGpsCommands listOfGpsCommands = getListOfGpsCommands();
        if (listOfGpsCommands != null) {
            listOfGpsCommands.queryAntennaName();
        }
        return mGps.waitSetExternalAnntennaName(8000);
    }

    /**
     * Up to 4 attempts. Each sends the receiver baud-rate command, waits one second, moves the
     * local side to 921600 and checks for a PRT reply within 8 s. After a failed attempt the local
     * side goes back to 115200, so the next command is sent at that rate. Failure is only logged.
     */
    public void switchToMaxBaudRate() {

        if (mListOfGpsCommands != null) {
            for (int iAttemp = 0; iAttemp < 4; ++iAttemp) {
                mListOfGpsCommands.setBaudRate(12);
                try {
                    sleep(1000);
                } catch (InterruptedException ignored) {
                }
                GNSSJni.changeBaudRate(921600);
                mGps.clearPashrPrtCome();
                mListOfGpsCommands.queryPrtMessage();
                boolean isCorrectPrtMessageCome = mGps.waitPashrPrt(8000);
                if (isCorrectPrtMessageCome) {
                    Log.d(TAG, "Set 921600 baudrate is OK");
                    return;
                } else {
                    GNSSJni.changeBaudRate(115200);
                    Log.d(TAG, String.format("Cannot set 921600 baudrate %d attemp", iAttemp + 1));
                }
            }
        }

    }

    /**
     * Broadcasts the failure and closes the upgrade log stream.
     */
    void sendUploadFail() {
        Intent intent = new Intent("com.renveren.gnssloader.UPLOAD_FAIL");
        mGpsBroadcast.send(intent);
        mFileOutputStreamExt.close();
    }

    /**
     * True only when a directory with exactly this name exists in the public Downloads folder; a
     * plain file of that name does not count.
     */
    public static boolean checkTestFlag() {
        String strFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() +
                "/" + "TurnOnDebugInfo_314159265358$";
        File file = new File(strFile);
        return (file.exists() && file.isDirectory());
    }


    /**
     * Waits for mGps's baud-rate thread to finish, polling every 200 ms, then pauses a fixed 10 s.
     * It then starts the upgrade and waits up to 300 s for the upload result. FAIL or NONE
     * broadcasts UPLOAD_FAIL and stops. Otherwise it waits for PMGNGO (300 s after REBOOT, 180 s
     * otherwise, then up to 120 s more), sends INI 1 and waits up to 60 s. END is broadcast once
     * these waits are over, whatever they returned.
     */
    void upgradeFirmware(String strFirmwareFileName) {

        Thread setDefaultBaudRateThread = mGps.getSetDefaultBaudRateAndSentParameters();
        while (setDefaultBaudRateThread != null && setDefaultBaudRateThread.isAlive()) {
            try {
                sleep(200);
            } catch (InterruptedException ignored) {
            }
        }

        try {
            sleep(10000);
        } catch (InterruptedException ignored) {
        }

        String fileLog = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() +
                '/' + strFirmwareFileName + ".upload.txt";
        final String strEnd = "\r\n";
        String str;

        // The upload log in Downloads is opened only when the test directory exists. The writes
        // below go to mFileOutputStreamExt in either case.
        if (checkTestFlag()) {
            Log.d(TAG, "Test flag");
            mFileOutputStreamExt.open(fileLog);
        }
        str = String.format("$PASHS,UPL,UPG,%s", strFirmwareFileName) + strEnd;
        mFileOutputStreamExt.write(str.getBytes(), 0, str.length());
        Log.d(TAG, "Upgrade Firmware");
        mGps.clearUploadRet();
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.upgradeFirmware(strFirmwareFileName);
        }
        Gps.UploadRet uploadRetReturn = mGps.waitEndUploadFirmware(300000);
        if (uploadRetReturn == Gps.UploadRet.FAIL || uploadRetReturn == Gps.UploadRet.NONE) {
            sendUploadFail();
            Log.d(TAG, "Upload Fail");
            return;
        }
        if (uploadRetReturn == Gps.UploadRet.REBOOT) {
            waitPmgngo(300000);
        } else {
            waitPmgngo(180000);
        }

        waitPmgngo(120000);
        if (mListOfGpsCommands != null) {
            Intent intentInitProcessor = new Intent("com.renveren.gnssloader.ACTION_INI_PROCESSOR");
            mGpsBroadcast.send(intentInitProcessor);
            str = "$PASHS,INI,1" + strEnd;
            mFileOutputStreamExt.write(str.getBytes(), 0, str.length());
            mListOfGpsCommands.reset(1);
            Log.d(TAG, "INI 1");
            waitPmgngo(60000);
        }
        mFileOutputStreamExt.close();
        Intent intent = new Intent("com.renveren.gnssloader.UPGRADE_FIRMWARE_IS_END");
        mGpsBroadcast.send(intent);
        Log.d(TAG, "Upgrade firmware is end");
    }

    public void setErrorTransferData(Gps.ErrorTransferFileData aErrorTransferData) {
        mGps.setErrorTransferData(aErrorTransferData);
    }

    /**
     * Puts the receiver into internal upgrade mode and, after one second, has mGps open the local
     * firmware file. A failure to open is broadcast as RESULT_CODE_WORK carrying the
     * OPEN_FAILED_INPUT_FILE ordinal. On success the receiver is told to create aDeviceFileName on
     * drive 0. Nothing happens without a command list.
     */
    void transferFirmwareFile(String aFilePath, String aDeviceFileName) {

        String fileName;
        int iIndexLastSlash = aFilePath.lastIndexOf('/');
        if (iIndexLastSlash >= 0)
            fileName = aFilePath.substring(iIndexLastSlash + 1);

        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.setInternalUpgradeMode();
            try {
                sleep(1000);
            } catch (InterruptedException ignored) {
            }
            boolean bOkOpenFirmwareFile = mGps.startFirmwareLoading(aFilePath);
            if (!bOkOpenFirmwareFile) {
                Intent intent = new Intent("com.renveren.gnssloader.RESULT_CODE_WORK");
                intent.putExtra("com.renveren.gnssloader.PARAMETER_RESULT_CODE_WORK",
                        Gps.ErrorTransferFileData.OPEN_FAILED_INPUT_FILE.ordinal());
                mGpsBroadcast.send(intent);
            } else {
                mListOfGpsCommands.createFileIntoReceiver(0, aDeviceFileName, 0);
                try {
                    sleep(500);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    /**
     * Clears the flag first, so only a PMGNGO that arrives after the call counts. It then checks
     * every 200 ms. The loop runs while the total is at most the limit: for 1000 ms it checks at
     * 200, 400, … 1200, six times, before returning false. An interrupted sleep is ignored and
     * still counted as 200 ms.
     */
    boolean waitPmgngo(int aTimeToWait) {
        int nextTimeWaiting = 200;
        mGps.setPmgnGo(false);
        int totalTimeWaiting = 0;
        do {
            try {
                sleep(nextTimeWaiting);
            } catch (InterruptedException ignored) {
            }
            totalTimeWaiting += nextTimeWaiting;
            if (mGps.getPmgnGo()) {
                return true;
            }
        } while (totalTimeWaiting <= aTimeToWait);
        return false;
    }

    /**
     * Copies a receiver file into Downloads and then deletes it on the receiver. An interrupt
     * returns before the delete. A size of 0 or less, or a file that cannot be created, does
     * nothing.
     */
    void transferAtlLog(final String strFileName, final int iFileSize) {
        if (mListOfGpsCommands != null) {
            final String pathLogFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() +
                    '/' + strFileName;
            // mGps must accept the local destination first; only then is the receiver asked to
            // start sending the file.
            if (iFileSize > 0 && mGps.startFileTransfer(pathLogFile, iFileSize)) {
                mListOfGpsCommands.startFileTransfer(strFileName, 0, 0, 0, 2048);
                // Polls once a second with no time limit until mGps reports the transfer complete.
                // The receiver file is deleted only after that.
                do {
                    try {
                        sleep(1000);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                } while (!mGps.isEndTransferFile());

                deleteFile(0, strFileName);
            }
        }
    }

    void deleteFile(int aSpecifyDrive, String aFileName) {
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.deleteFile(aSpecifyDrive, aFileName);
        }
    }

    /**
     * Reports the option install as 1 for ACK, 0 for NAK and -1 for no clear answer within 20 s,
     * through the INSTALL_OPTION broadcast. Without a command list nothing is sent or broadcast.
     */
    void installReceiverOption(String strFirmwareFileName, String strOptions) {
        Intent intent;
        if (mListOfGpsCommands != null) {
            int iIsWaitAnswers;
            int iResult = 0;

            // The application-wide flag is cleared only after a successful check, so a failed
            // check is tried again by the next command that tests it.
            if (mGnssLoaderApplication.isNecessaryTuneBaudRate()) {
                if (checkBaudRateAndSetDefault()) {
                    mGnssLoaderApplication.setNecessaryTuneBaudRate(false);
                }
            }
            mGps.clearComeMessages();
            mListOfGpsCommands.installReceiverOption(strFirmwareFileName, strOptions);

            iIsWaitAnswers = mGps.waitAskNakMessages(20000);
            if (iIsWaitAnswers == 0) {
                iResult = 1;
            } else if (iIsWaitAnswers == 1) {
                iResult = 0;
            } else {
                iResult = -1;
            }

            intent = new Intent("com.renveren.gnssloader.INSTALL_OPTION");
            intent.putExtra("com.renveren.gnssloader.RESULT_INSTALL_OPTION", iResult);
            mGpsBroadcast.send(intent);
        }
    }

    /**
     * Sends the current UTC time. Calendar months are 0-based, hence the +1. Milliseconds are
     * folded into fractional seconds, so 12:34:56.789 is sent with second 56.789.
     */
    void setZdaTime() {
        long currentTime = System.currentTimeMillis();
        Date currentDate = new Date(currentTime);
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(currentDate);

        int currentYear = calendar.get(Calendar.YEAR);
        int currentMonth = calendar.get(Calendar.MONTH);
        ++currentMonth;
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
        int currentMinute = calendar.get(Calendar.MINUTE);
        double currentSecond = calendar.get(Calendar.SECOND);
        double currentMillisecond = calendar.get(Calendar.MILLISECOND);
        currentMillisecond /= 1000.;
        currentSecond += currentMillisecond;
        if (mListOfGpsCommands != null) {
            mListOfGpsCommands.setZdaTime(currentHour, currentMinute, currentSecond, currentDay, currentMonth, currentYear);
        }

    }

    /**
     * Sends the reset. If asked, it waits up to 120 s for PMGNGO and broadcasts the outcome as
     * RESET_RECEIVER. Without a command list nothing is sent.
     */
    void resetReceiver(boolean aCheckResetIsEnd) {
        Intent intentResetReceiver;
        if (mListOfGpsCommands != null) {
            if (mGnssLoaderApplication.isNecessaryTuneBaudRate()) {
                if (checkBaudRateAndSetDefault()) {
                    mGnssLoaderApplication.setNecessaryTuneBaudRate(false);
                }
            }
            mListOfGpsCommands.resetReceiver();
            if (aCheckResetIsEnd) {
                boolean result;

                result = waitPmgngo(120000);

                intentResetReceiver = new Intent("com.renveren.gnssloader.RESET_RECEIVER");
                intentResetReceiver.putExtra("com.renveren.gnssloader.RESULT_RESET_RECEIVER", result);
                mGpsBroadcast.send(intentResetReceiver);
                if (result) {
                    Log.d(TAG, "Reset receiver true");
                } else {
                    Log.d(TAG, "Reset receiver false");
                }
            }
        }
    }

    /**
     * Refreshes option data in a fixed order: ZDA time, TERIAsat info, option expiry, then the RID
     * query. Each store in mGps is cleared just before its query, so only new replies fill it. The
     * RID processing gets up to 45 s. Options and product key are saved only if it finishes, and
     * the outcome is broadcast as QUERY_INSTALL_OPTION.
     */
    void queryInstallReceiverOption() {
        Intent intent;

        if (mListOfGpsCommands != null) {
            if (mGnssLoaderApplication.isNecessaryTuneBaudRate()) {
                if (checkBaudRateAndSetDefault()) {
                    mGnssLoaderApplication.setNecessaryTuneBaudRate(false);
                }
            }
            setZdaTime();
            try {
                sleep(1000);
            } catch (InterruptedException ignored) {
            }
            mGps.getTeriasatInfo().clear();
            // The stored TERIAsat status is reset to false before the query, so it reads false
            // whenever no new answer updates it.
            PreferenceStore.storeStatusTeriasat(GnssLoaderApplication.INSTANCE, false);
            mListOfGpsCommands.queryTERIAsatInfo();
            try {
                sleep(500);
            } catch (InterruptedException ignored) {
            }
            mGps.clearRtkRtxOptions();
            mListOfGpsCommands.queryOptionExpMessage();
            try {
                sleep(500);
            } catch (InterruptedException ignored) {
            }
            mGps.clearEndProcessingPashqRid1Responce();
            mListOfGpsCommands.queryMslFwVersionMessage(true);
            boolean bResult = mGps.waitEndingPashqRid1Processing(45000);

            Log.d(TAG, "End check PASHQ,RID test");
            if (bResult) {
                mGps.saveRtxRtkOptionAndProductKey();
            }

            intent = new Intent("com.renveren.gnssloader.QUERY_INSTALL_OPTION");
            intent.putExtra("com.renveren.gnssloader.RESULT_QUERY_INSTALL_OPTION", bResult);
            mGpsBroadcast.send(intent);
        } else {
            Log.d(TAG, "queryInstallReceiverOption mListOfGpsCommands equal null");
        }

    }

    /**
     * Plain delegations to mGps for values parsed from receiver replies.
     */
    public String getProductSerialNumber() {
        return mGps.getProductSerialNumber();
    }

    public Gps.DateRtxOptions getDateRtxOptions() {
        return mGps.getDateRtxOptions();
    }

    public Gps.DateRtkOptions getDateRtkOptions() {
        return mGps.getDateRtkOptions();
    }

}
