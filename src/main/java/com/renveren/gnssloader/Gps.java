/*
 * Decodes the byte stream of a GNSS receiver and holds the receiver state that the rest of the
 * program reads. Each received byte goes through getLocation. It copies the byte to an optional
 * config log, then assembles it into an NMEA sentence, a DCOL binary frame or a binary FIL,GET
 * block, depending on the device type. Once the checksum passes, the message goes to a Parse*
 * method chosen by its header. The parsers update shared fields such as pos, satInfo, power,
 * option dates, antenna and tracking state, and send GpsBroadcast intents on changes; PutData
 * later copies pos and satInfo into an Android Location. Other threads clear a field, send a query
 * and then poll that field through the wait* methods, which is why many fields are volatile or
 * read under a lock.
 */
package com.renveren.gnssloader;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;

import com.renveren.gnssloader.app.GnssLoaderApplication;
import com.teltelio.sbas.GNSSJni;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Gps
{
    /**
     * Set only by startFileTransfer and replaced on each successful call; before the first call it
     * is null, a case that isEndTransferFile reports as false.
     */
    private TransferAtlLog transferAtlLog;
    private boolean mIsSatelliteInTheGGaMessageUsedSolution = false;
    /**
     * Byte sink for the raw receiver stream. StartConfigLog installs it and StopConfigLog closes
     * and nulls it. It is only touched inside methods synchronized on this Gps, so a stop cannot
     * close the stream in the middle of a write.
     */
    FileOutputStream mConfigLogStream = null;

    /**
     * Return codes of waitAskNakMessages: ACK_COMMAND when an ACK flag was seen, NAK_COMMAND for a
     * NAK flag, NO_ACK_NAK_COMMANDS when the timeout ran out with neither.
     */
    static final int ACK_COMMAND = 0;
    static final int NAK_COMMAND = 1;
    static final int NO_ACK_NAK_COMMANDS = -1;

    /**
     * Row indexes into commandBytes for getCommandBuffer(int); each value must match the row order
     * of that table, and an index outside 0 to 11 throws ArrayIndexOutOfBoundsException there.
     */
    public static final int COMMAND_DISABLE_ALL_MESSAGES = 0;
    public static final int COMMAND_ENABLE_GGA = 1;
    public static final int COMMAND_ENABLE_ZDA = 2;
    public static final int COMMAND_ENABLE_GSA = 3;
    public static final int COMMAND_ENABLE_GST = 4;
    public static final int COMMAND_ENABLE_RMC = 5;
    public static final int COMMAND_ENABLE_GSV = 6;
    public static final int COMMAND_GET_GPS_FW_VERSION = 7;
    public static final int COMMAND_GET_MSL_FW_VERSION = 8;
    public static final int COMMAND_CONFIGURE_NAMED_SESSION = 9;
    public static final int COMMAND_START_NAMED_SESSION = 10;
    public static final int COMMAND_END_SURV = 11;
    /**
     * Delimiters checked by the assemblers: an NMEA sentence runs from '$' to '\n', and a DCOL
     * frame starts with byte 2 and ends with byte 3. GetMessage restarts its buffer whenever
     * either start byte arrives in the middle of an NMEA sentence.
     */
    public static final int START_TRANSMISSION_NMEA = '$';
    public static final int START_TRANSMISSION_DCOL = 2;
    public static final int END_TRANSMISSION_NMEA = '\n';
    public static final int END_TRANSMISSION_DCOL = 3;
    /**
     * Set after the first RTX_SUBSCRIPTION_EXPIRES broadcast and never cleared in this class, so
     * that broadcast goes out at most once per Gps object.
     */
    private boolean mBroadcastRtxSubscriptionExpiresWasSent = false;
    public static final String TAG = "Gps";

    // Payloads of the DCOL commands, indexed by the COMMAND_* constants
    private static final byte[][] commandBytes = {{73, 6, 2, 2, 0, 0, 10, 0}, {73, 6, 2, 1, 26, 0, 10, 8},
            {73, 6, 2, 1, 29, 0, 10, 4}, {73, 6, 2, 1, 35, 0, 10, 4}, {73, 6, 2, 1, 44, 0, 10, 4},
            {73, 6, 2, 1, 38, 0, 10, 4}, {73, 6, 2, 1, 36, 0, 10, 4}, {-103, 2, 10, -74}, {111, 0},
            {76, 31, 7, 68, 69, 70, 65, 85, 76, 84, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -128, -100, -125, -24,
            -125, -24, 0, 0}, {76, 9, 8, 68, 69, 70, 65, 85, 76, 84, 0}, {76, 9, 9, 68, 69, 70, 65, 85, 76, 84, 0}};

    /**
     * Expiry of the selected RTX option, built by ParseRetOptP2 from the receiver's day count. It
     * stays null until such a frame reports a positive duration, and while it is null
     * isExpirationSubscripRtxOptions answers false.
     */
    private Date mRtxExpirationDate = null;

    private GpsBroadcast mGpsBroadcast;
    /**
     * Application version placed in the Location extras; if GpsBroadcast returned null here,
     * PutData asks again on each call until it gets a value.
     */
    private String mStrVersionApplication = null;

    private boolean mReceivLBand = false;
    private Date mLBandEXpirationDate = null;
    private String strReceiverOption = "";
    /**
     * Prefix of a file-download reply. After these 15 characters the reply carries binary data, so
     * GetMessageNmea switches to a length-driven state when it sees the prefix. ParseFilGetMessage
     * reads its fields at offsets counted from the prefix length.
     */
    private String HEADER_PASHR_FIL_GET = "$PASHR,FIL,GET,";
    private final int LENGTH_HEADER_PASHR_FIL_GET = HEADER_PASHR_FIL_GET.length();
    /**
     * Directory listing built line by line by ParseFilLstMessage; it is emptied when a line with
     * index 0 or a zero file count arrives.
     */
    private ListOfFiles listOfFiles = new ListOfFiles();
    /**
     * Non-null while a firmware upload runs; ParseFilWrtMessage advances or ends the upload on
     * each FIL,WRT reply, and both ways of ending it set this back to null.
     */
    public SendFirmwareFileThread mSendFirmwareFileThread = null;
    /**
     * Written by another thread to ask the upload to stop; ParseFilWrtMessage only reads it when a
     * FIL,WRT reply arrives, so the request takes effect at the next reply rather than at once.
     */
    public volatile boolean mFlagInterruptedTransferFirmwareLoadingFile = false;


    /**
     * Fetches the application version once up front; the GpsBroadcast is kept for every later
     * intent.
     */
    Gps(GpsBroadcast gpsBroadcast) {
        mGpsBroadcast = gpsBroadcast;
        mStrVersionApplication = mGpsBroadcast.GetApplicationVersion();
    }

    public void setProductSerialNumber(String strProductNumber) { mProductSerialNumber = strProductNumber; }
    public String getProductSerialNumber() { return mProductSerialNumber;}

    /**
     * Resets the external antenna state to NODATA, which differs from UNK; an AST reply carrying
     * UNK sets UNK.
     */
    void clearStatusAnt() {
        mExternalAntennaStatus = ExternalAntennaStatus.NODATA;
        mExternalAntennaRfSignalLevel = 0;
    }



    /**
     * Zeroes the position and every satellite array, including the in-use list that the GSA, GSV
     * and status parsers append to; without a call between epochs those lists keep growing.
     */
    void ClearNmeaData() {
        pos.Clear();
        satInfo.Clear();
    }

    public boolean getEndProcessingPashqRid1Responce() { return mEndProcessingPashqRid1Responce; }
    public void clearEndProcessingPashqRid1Responce() {  mEndProcessingPashqRid1Responce = false;}



    /**
     * Reports whether the running file download has received its last block; with no download
     * started, transferAtlLog is null and the caught NullPointerException yields false.
     */
    public boolean isEndTransferFile() {
        try{
            return transferAtlLog.isEndFile();
        }catch(NullPointerException  ex) {
            return false;
        }
    }



    /**
     * Flag raised by any $PMGNGO sentence; callers clear it with setPmgnGo(false) before waiting
     * for the next one.
     */
    public boolean getPmgnGo() {
        return mPmgngo;
    }

    public void setPmgnGo(boolean bStatus) {
        mPmgngo = bStatus;
    }

    /**
     * Marks both battery readings and the power source as unknown (-1), the values PutData then
     * places in the extras until the next power report.
     */
    void ClearExternalAndChargeStatusPwr() {
        mStatusPwrAnt = UNKNOUN_POWER_STATUS;
        mExternalPowerStatus = UNKNOUN_POWER_STATUS;
        mStatusPwrAntTwo = UNKNOUN_POWER_STATUS;
    }

    /**
     * Drops all known option expiry dates, so the next OPTION or RID reply fills them afresh;
     * ParseReceiverOptions only fills dates that are still null, so this clear decides whether it
     * writes anything.
     */
    public void clearRtkRtxOptions() {
        mDateRtxOptions.clear();
        mDateRtkOptions.clear();
    }

    public DateRtxOptions getDateRtxOptions(){
        return mDateRtxOptions;
    }

    public DateRtkOptions getDateRtkOptions(){
        return mDateRtkOptions;
    }

    public void setUploadRet(UploadRet uploadRet)  {mUploadRet = uploadRet;}
    /**
     * Callers reset to NONE before an upload so waitEndUploadFirmware waits for a new UPL reply
     * instead of returning a stale FAIL, REBOOT or OK.
     */
    public void  clearUploadRet() {mUploadRet = UploadRet.NONE;}

    public UploadState getUploadState() {
        return mUploadState;
    }

    /**
     * No parser in this class sets the upload state; waitEndQueryUploadState only ends early when
     * another thread calls setUploadState with GET or NONE while it polls.
     */
    public void setUploadState(UploadState uploadState) { mUploadState = uploadState;}
    public void  clearUploadState() {mUploadState = UploadState.UNKNOWN;}

    public UploadRet getUploadRet() {
        return mUploadRet;
    }


    /**
     * Setting NO_MESSAGE here before sending a block lets waitResponseFilWrt tell a fresh FIL,WRT
     * reply from the previous result; without it the old value returns at once.
     */
    public void setErrorTransferData(ErrorTransferFileData errorTransferFileData) {
        mErrorTransferFileData  = errorTransferFileData;
    }

    public ErrorTransferFileData getErrorTransferData() {
        return mErrorTransferFileData;
    }



    void setExternalAntennaStatus(ExternalAntennaStatus Status) {
        mExternalAntennaStatus = Status;
    }

    ExternalAntennaStatus getExternalAntennaStatus() { return mExternalAntennaStatus;}

    int getExternalAntennaRfSignalLevel() { return mExternalAntennaRfSignalLevel;}


    void setExternalAntennaRfSignalLevel(int RfSignalLevel) {
        mExternalAntennaRfSignalLevel = RfSignalLevel;
    }

    /**
     * The band parsers store 1 for ON and 0 for any other text. The -1 set by
     * clearRadioFrequancyData means no reply yet, and waitRfBandData waits for it to be replaced.
     */
    void setRadioFrequenceband(TypeRadioFrequenceBand trfb, int RadioFrequenceband) {
        switch(trfb) {
        case RF_L1:
            mRadioFrequenceL1 = RadioFrequenceband;
            break;
        case RF_L2:
            mRadioFrequenceL2 = RadioFrequenceband;
            break;
        case RF_LBAND:
            mRadioFrequenceLband = RadioFrequenceband;
            break;
        default:
            break;
        }
    }

    /**
     * Guarded by the Gps instance lock. That is the same lock taken by the WriteConfigLog methods
     * and setGetAntennaHeight, so a long log write delays this call.
     */
    public void setExternalAntennaName(String name) {
            synchronized( this )
            {
                mExternalAntennaName = name;
            }
    }

    public String getExternalAntennaName() {
            synchronized( this )
            {
                return mExternalAntennaName;
            }
    }

    /**
     * Stores 1 or 0 from the PASHR GPS, GLO, GAL, SBA, BDS and QZS replies; the -1 sentinel stays
     * until the matching reply arrives.
     */
    void setConstellationTracking(ConstellationTracking ct, int constellationTracking) {
        switch(ct) {
        case GPS_TRACKING:
            mGpsTracking = constellationTracking;
            break;
        case GLO_TRACKING:
            mGlonassTracking = constellationTracking;
            break;
        case GAL_TRACKING:
            mGalileoTracking = constellationTracking;
            break;
        case SBA_TRACKING:
            mSbasTracking = constellationTracking;
            break;
        case BDS_TRACKING:
            mBeidouTracking = constellationTracking;
            break;
        case QZS_TRACKING:
            mQzssTracking = constellationTracking;
            break;
            default:
        }
    }

    /**
     * An enum value without a case falls through to -1, which reads the same as not yet received.
     */
    int getConstellationTracking(ConstellationTracking ct) {
        switch(ct) {
        case GPS_TRACKING:
            return mGpsTracking;
        case GLO_TRACKING:
            return mGlonassTracking;
        case GAL_TRACKING:
            return mGalileoTracking;
        case SBA_TRACKING:
            return mSbasTracking;
        case BDS_TRACKING:
            return mBeidouTracking;
        case QZS_TRACKING:
            return mQzssTracking;
            default:
        }
        return mNullValueRadioFrequencyOrConstellationTracking;
    }

    /**
     * Resets all three bands to -1, so a following waitRfBandData returns early only once every
     * band has been answered again.
     */
    void clearRadioFrequancyData() {
        mRadioFrequenceL1 = mNullValueRadioFrequencyOrConstellationTracking;
        mRadioFrequenceL2 = mNullValueRadioFrequencyOrConstellationTracking;
        mRadioFrequenceLband = mNullValueRadioFrequencyOrConstellationTracking;
    }

    /**
     * Resets the six constellation flags to -1; call it before querying so
     * waitConstellationTrackingData does not return values from an earlier reply.
     */
    void clearConstellationTrackindData() {
        mGpsTracking = mNullValueRadioFrequencyOrConstellationTracking;
        mGlonassTracking = mNullValueRadioFrequencyOrConstellationTracking;
        mGalileoTracking = mNullValueRadioFrequencyOrConstellationTracking;
        mSbasTracking = mNullValueRadioFrequencyOrConstellationTracking;
        mBeidouTracking = mNullValueRadioFrequencyOrConstellationTracking;
        mQzssTracking = mNullValueRadioFrequencyOrConstellationTracking;
    }

    int getRadioFrequenceband(TypeRadioFrequenceBand trfb) {
        switch(trfb) {
        case RF_L1:
            return mRadioFrequenceL1;
        case RF_L2:
            return mRadioFrequenceL2;
        case RF_LBAND:
            return mRadioFrequenceLband;
            default:
        }
        return mNullValueRadioFrequencyOrConstellationTracking;
    }



    void setRawDataRecordingMode(RawDataRecordingMode rdrm) {
        mRawDataRecordingMode = rdrm;
    }

    /**
     * Holds U_MODE until a REC reply arrives; waitRecMessage polls for any other value.
     */
    RawDataRecordingMode getRawDataRecordingMode() {
        return mRawDataRecordingMode;
    }

    /**
     * These delegate to mAtlDataRecording, whose methods are synchronized. set replaces mode,
     * status and port in one step, but each getter reads one field, so separate reads can straddle
     * an update.
     */
    AtlDataRecordingMode getAtlDataRecordingMode() { return mAtlDataRecording.getAtlDataRecordingMode();}

    AtlDataRecordingStatus getAtlDataRecordingStatus() { return mAtlDataRecording.getAtlDataRecordingStatus(); }

    String getAtlDataRecordingPort() { return mAtlDataRecording.getAtlDataRecordingPort();}

    void clearAtlDataRecordingMode() { mAtlDataRecording.clear();}

    void setAtldata(AtlDataRecordingMode atlDataRecordingMode, AtlDataRecordingStatus atlDataRecordingStatus, String port) {
        mAtlDataRecording.set(atlDataRecordingMode, atlDataRecordingStatus, port);
    }



    /**
     * Clears the four reply flags. Call it before sending a command, since the flags stay true
     * after a reply and waitMessage or waitAskNakMessages would otherwise return at once.
     */
    void clearComeMessages() {
        mComeMessageAck = false;
        mComeMessageNak = false;
        mComeMessageBthOk = false;
        mComeMessageBthScn = false;
    }

    boolean isComeMessageAck() {
        return mComeMessageAck;
    }
    boolean isComeMessageNak() {
        return mComeMessageNak;
    }

    boolean isComeMessageBthOk() {
        return mComeMessageBthOk ;
    }

    boolean isComeMessageBthScn() {
        return mComeMessageBthScn;
    }

    void setComeMessageAck() { mComeMessageAck = true; }

    void setComeMessageNak() {
        mComeMessageNak = true;
    }

    void setComeMessageBthOk() {
        mComeMessageBthOk = true;
    }

    void setComeMessageBthScn() {
        mComeMessageBthScn = true;
    }

    /**
     * Polls every 50 ms for the flag named by tac, and an ACK wait ends with false as soon as a
     * NAK is seen. The check uses '>', so a timeout of 200 sleeps five times, about 250 ms, before
     * giving up. MESSAGE_NAK and MESSAGE_REC match no case, so they always wait the full timeout
     * and return false.
     */
    public boolean waitMessage(TypesAnswersCommands tac, int timeout) {
        boolean rc = false;
        int t = 0;

        do {
            switch(tac) {
            case MESSAGE_ACK:
                if (isComeMessageAck()) {
                    rc = true;
                } else if (isComeMessageNak()) {
                    rc = false;
                    return rc;
                }
                break;
            case MESSAGE_BTH_OK:
                if (isComeMessageBthOk()) {
                    rc = true;
                }
                break;
            case MESSAGE_BTH_SCN:
                if (isComeMessageBthScn()) {
                    rc = true;
                }
                break;
                default:
            }
            if (rc) {
                break;
            } else {
                SystemClock.sleep(50);
                t += 50;
                if (t > timeout) {
                    break;
                }
            }
        } while (true);
        return rc;
    }

    /**
     * Checks both flags before each 100 ms sleep, so a timeout of 0 returns after one check and a
     * timeout of 250 sleeps three times. ACK is tested first, so when both flags are set the
     * result is ACK_COMMAND.
     */
    int waitAskNakMessages(int timeout) {
        int rc;
        int t = 0;

        do {
            if (isComeMessageAck()) {
                rc = ACK_COMMAND;
                break;
            } else if (isComeMessageNak()) {
                rc = NAK_COMMAND;
                break;
            } else {
                if (t >= timeout) {
                    rc = NO_ACK_NAK_COMMANDS; // No answer
                    break;
                }
                SystemClock.sleep(100);
                t += 100;
            }
        } while (true);
        return rc;
    }

    /**
     * Polls getErrorTransferData every 12 ms until it holds anything other than NO_MESSAGE or the
     * timeout is reached, then returns the last value read; that value is NO_MESSAGE on timeout.
     */
    ErrorTransferFileData waitResponseFilWrt(int timeout) {
        ErrorTransferFileData errorTransferFileData = ErrorTransferFileData.NO_MESSAGE;
        int t = 0;
        do {
            errorTransferFileData = getErrorTransferData();
            if(errorTransferFileData != ErrorTransferFileData.NO_MESSAGE)
                break;
                else {
                if (t >= timeout) {
                    break;
                }
                SystemClock.sleep(12);

                t += 12;
            }
        } while(true);

        return errorTransferFileData;
    }

    /**
     * Mode code of the last accepted option page-2 frame; 0 (NONE) before one arrives.
     */
    int getRtkMode() { return mDitheredRtkMode.getMode(); }

    /**
     * Code of mRtxOption, -1 until ParseRetOptP2 finds a positive RTX day count.
     */
    int getRtxOption() {return mRtxOption.getOption();}

    /**
     * Maps the RTK location byte of the option page-2 frame to a mode: 0x42 gives RTK_7X2 with
     * mode 2, while a byte not listed, such as 0x01, gives UNKNOWN_MODE with mode -1. optLoc is
     * signed, so 0xFF and 0x82 only compare equal after the casts to byte.
     */
    DitheredRtkMode calcRtkMode(byte optLoc) {

        DitheredRtkMode drm;

        if (optLoc == 0x00 || optLoc == 0x40) // Do not use dithered RTK at all
            drm = DitheredRtkMode.NONE;
        else if (optLoc == (byte)0xFF) // Full RTK
            drm = DitheredRtkMode.FULL_RTK;
        else if (optLoc == 0x02 || optLoc == 0x42) // 7x2 RTK only
            drm = DitheredRtkMode.RTK_7X2;
        else if (optLoc == 0x03 || optLoc == 0x43 || optLoc == (byte)0x82) // 30x30 RTK only
            drm = DitheredRtkMode.RTK_30X30;
        else
            drm = DitheredRtkMode.UNKNOWN_MODE;


        return  drm;
    }


    String getGpsFwVersion() {
        return mStrGpsFwVersion;
    }

    String getMslFwVersion() {
        return mStrMslFwVersion;
    }

    /**
     * Height entered by the user; PutData subtracts it from the altitude whenever a fix exists.
     */
    void setAntennaHeight(double newAntennaHeight) {
        setGetAntennaHeight(true, newAntennaHeight);
    }

    double getAntennaHeight() {
        return setGetAntennaHeight(false, 0);
    }

    /**
     * Setting and getting go through this one synchronized method, so both take the instance lock;
     * pass flagToSet false to read only.
     */
    synchronized double setGetAntennaHeight(boolean flagToSet, double newAntennaHeight) {
        if (flagToSet) {
            mAntennaHeight = newAntennaHeight;
        }
        return mAntennaHeight;
    }


    Date getRtxOptionExpiredDate() {
        return mRtxExpirationDate;
    }

    /**
     * Builds a complete DCOL frame for one COMMAND_* row; a new array is returned on every call,
     * so the caller may keep or change it.
     */
    public static byte[] getCommandBuffer(int command) {
        return getCommandBuffer(commandBytes[command]);
    }

    // Wraps a payload into a DCOL frame: STX, status, payload, checksum, ETX
    private static byte[] getCommandBuffer(byte[] payload) {
        byte[] frame = new byte[payload.length + HEADER_LENGTH + TRAILER_LENGTH];
        // The checksum adds the status byte and every payload byte as signed values and keeps the
        // low 8 bits, the same sum CheckDcolMsg verifies on incoming frames. Example: payload {5,
        // 1, 9} gives frame {2, 0, 5, 1, 9, 15, 3}.
        int checkSum = 0;
        frame[0] = START_TRANSMISSION_DCOL;
        frame[1] = 0;
        int pos = 2;
        for (int i = 0; i < payload.length; i++) {
            frame[pos++] = payload[i];
        }
        for (int i = 1; i < pos; i++) {
            checkSum += frame[i];
        }
        frame[pos] = (byte) checkSum;
        frame[pos + 1] = END_TRANSMISSION_DCOL;
        return frame;
    }

    /**
     * Expiry dates of the four RTX options; null means the option was not reported.
     * ParseOptMessage overwrites a date, ParseReceiverOptions only fills a null one, and
     * saveRtxRtkOptionAndProductKey stores all four.
     */
    public class DateRtxOptions {
        Date mFPRtx;
        Date mVPRtx;
        Date mRPRtx;
        Date mCPRtx;
        void clear()
        {
            mFPRtx = null;
            mVPRtx = null;
            mRPRtx = null;
            mCPRtx = null;
        }
        DateRtxOptions() {
           clear();
        }

    }
    /**
     * Bundle keys under which PutData stores values in the Location extras; readers of those
     * extras must use the same strings.
     */
    public static final String AGE_KEY = "age";
    public static final String PDOP_KEY = "PDOP";
    public static final String VRMS_KEY = "VRMS";
    public static final String BATTERY_KEY = "battery";
    public static final String BATTERY_KEY_2 = "battery_2";
    public static final String EXTERNAL_POWER_KEY = "externalPower";
    public static final String	SATELLITES_KEY = "satellites";
    public static final String	STATUS_KEY = "status";
    public static final String	GGA_MSG_KEY = "ggaMsg";
    public static final String	STATION_ID_KEY = "stationId";
    public static final String	SATELLITES_AZM_KEY = "satellitesAzm";
    public static final String	SATELLITES_ELV_KEY = "satellitesElv";
    public static final String	SATELLITES_SNR_KEY = "satellitesSnr";
    public static final String	SATELLITES_ID_KEY = "satellitesId";
    public static final String	SATELLITES_VIEW_KEY = "satellitesView";
    public static final String	SATELLITES_USE_KEY = "satellitesUse";
    public static final String  VERSION_APPLICATION_KEY = "version";
    public static final String  GEOIDAL_SEPARATION_KEY = "geoidalSeparation";

    /**
     * Expiry dates of the four RTK options, with the same null meaning and the same writers as
     * DateRtxOptions.
     */
    public class DateRtkOptions {
        Date mFullRtk;
        Date mFlyingRtk;
        Date m7x2Rtk;
        Date m30x30Rtk;
        void clear() {
            mFlyingRtk = null;
            m30x30Rtk = null;
            m7x2Rtk = null;
            mFullRtk = null;
        }
        DateRtkOptions() {
           clear();
        }
    }


    /**
     * Byte positions in a DCOL frame: STX at 0, status at 1, packet type at 2, data length at 3
     * and data from 4. The checksum sits at 4 plus the length, with ETX right after it.
     */
    private static int DCOL_OFFSET_STX = 0, DCOL_OFFSET_STATUS = DCOL_OFFSET_STX + 1,
    DCOL_OFFSET_TYPE = DCOL_OFFSET_STATUS + 1, DCOL_OFFSET_LENGTH = DCOL_OFFSET_TYPE + 1,
    DCOL_OFFSET_DATA = DCOL_OFFSET_LENGTH + 1;
    /**
     * STX and status come before the payload, checksum and ETX after it; getCommandBuffer adds
     * these four bytes to every payload.
     */
    private static final int HEADER_LENGTH = 2, TRAILER_LENGTH = 2;
    /**
     * Flags written by the reading thread and polled by waiting threads; volatile makes each write
     * visible to the poller without a lock.
     */
    private volatile boolean mPmgngo = false;
    private volatile boolean mPashrPrtCome =  false;
    private volatile boolean mEndProcessingPashqRid1Responce = false;
    private String mProductSerialNumber = "";

    private GnssLoaderApplication mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;

    /**
     * Handle of the most recent baud-rate restore thread. Each call to
     * setDefaultBaudRateAndSentParameters replaces it, so a caller joining it waits only for the
     * latest one.
     */
    private Thread thrSetDefaultBaudRateAndSentParameters = null;

    /**
     * Decides which of two DCOL frames with packet type 110 becomes BREAKRET and which
     * BD_BREAKRET. CheckBreakRetMsg accepts when the flag is false and flips it;
     * CheckBdBreakRetMsg accepts when it is true and flips it back, so the two labels alternate.
     * The start value comes from GpsThread.mOrderSengMgs at construction.
     */
    boolean AtFirstGetFirmwareVersionsBD920 = GpsThread.mOrderSengMgs == GpsThread.OrderSengMgs.BD920_MSL;

    private DateRtxOptions mDateRtxOptions = new DateRtxOptions();
    private DateRtkOptions mDateRtkOptions = new DateRtkOptions();

    private UploadRet mUploadRet = UploadRet.NONE;

    private UploadState mUploadState = UploadState.UNKNOWN;


    /**
     * Result of the last FIL,WRT reply; it starts as UNKNOWN_ERROR, and its ordinal is what the
     * RESULT_CODE_WORK intent carries.
     */
    private volatile ErrorTransferFileData mErrorTransferFileData = ErrorTransferFileData.UNKNOWN_ERROR;

    ExternalAntennaStatus mExternalAntennaStatus = ExternalAntennaStatus.UNK;
    private volatile String mExternalAntennaName = "";
    private int mExternalAntennaRfSignalLevel = 0;

    /**
     * First RTX option with a positive day count in the last option page-2 frame; it keeps its old
     * value when a frame reports none.
     */
    RtxOption mRtxOption = RtxOption.NONE;

    public enum UploadRet {NONE, FAIL, REBOOT, OK}

    public enum UploadState {NONE, GET, UNKNOWN}


    /**
     * The int codes are what getRtxOption returns; NONE is -1.
     */
    public enum RtxOption {
        NONE(-1), CPRTX(1), RPRTX(2), VPRTX(3), FPRTX(4);
        int mOption;
        public int getOption() {return mOption;}
        RtxOption(int option) {
            mOption = option;
        }
    }

    /**
     * CON, NCON, SHR and UNK are set from the AST replies, and UNK is also the start value; NODATA
     * comes only from clearStatusAnt.
     */
    public enum ExternalAntennaStatus {CON, NCON, SHR, UNK, NODATA
    }

    /**
     * ParseFilWrtMessage maps reply codes 0 to 10 onto the first eleven constants by position, so
     * their order must stay as it is. The ordinal is also sent to listeners as the result code.
     * The later constants come from code in this class or through setErrorTransferData.
     */
    public enum ErrorTransferFileData  {NO_ERROR, BAD_COMMAND, OPEN_FAILED, CLOSE_FAILED, SD_CARD_NOT_INSERTED,
        BAD_CHECKSUM, FILE_NOT_OPENED, MEMORY_FULL, BAD_FILE_POSITION, FORCED_TO_CLOSE, USB_NOT_INSERTED,
        REPEAT_DATA, OPEN_FAILED_INPUT_FILE, FAIL_READ_INPUT_FILE, INTERRUPTED_PROCESS, EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS,
        NO_MESSAGE, UNKNOWN_ERROR}

    /**
     * Answer of the isAllowTracking methods; UNKNOWN while no receiver option string has been
     * stored.
     */
    public enum ThreeLogic { TRUE, FALSE, UNKNOWN }

    public enum ConstellationTracking { GPS_TRACKING, GLO_TRACKING, GAL_TRACKING, SBA_TRACKING, BDS_TRACKING, QZS_TRACKING }

    public enum TypeRadioFrequenceBand { RF_L1, RF_L2, RF_LBAND }

    enum RawDataRecordingMode { U_MODE, Y_MODE, N_MODE, S_MODE, R_MODE }

    public enum DitheredRtkMode {
        /**
         * FULL_RTK and FIXED_RTK share code 1, so getMode cannot tell them apart; calcRtkMode
         * never returns FIXED_RTK or FLYING_RTK.
         */
        UNKNOWN_MODE(-1), NONE(0), FULL_RTK(1), RTK_7X2(2), RTK_30X30(3), FIXED_RTK(1), FLYING_RTK(4);
        private int mMode;
        public int getMode() { return mMode; }
        DitheredRtkMode(int mode) {
            mMode = mode;
        }
    }

    /**
     * Sentinel for the band and constellation fields: -1 means no reply since the last clear,
     * while 0 and 1 are real answers.
     */
    private static final int mNullValueRadioFrequencyOrConstellationTracking = -1;

    /**
     * U_MODE doubles as not yet answered; waitRecMessage treats any other mode as a reply.
     */
    volatile RawDataRecordingMode mRawDataRecordingMode = RawDataRecordingMode.U_MODE;

    volatile int mRadioFrequenceL1 = mNullValueRadioFrequencyOrConstellationTracking;
    volatile int mRadioFrequenceL2 = mNullValueRadioFrequencyOrConstellationTracking;
    volatile int mRadioFrequenceLband = mNullValueRadioFrequencyOrConstellationTracking;

    volatile int mGpsTracking = mNullValueRadioFrequencyOrConstellationTracking;
    volatile int mGlonassTracking = mNullValueRadioFrequencyOrConstellationTracking;
    volatile int mGalileoTracking = mNullValueRadioFrequencyOrConstellationTracking;
    volatile int mSbasTracking    = mNullValueRadioFrequencyOrConstellationTracking;
    volatile int mBeidouTracking  = mNullValueRadioFrequencyOrConstellationTracking;
    volatile int mQzssTracking = mNullValueRadioFrequencyOrConstellationTracking;

    /**
     * Never replaced in this class; all changes go through the holder's synchronized methods.
     */
    volatile AtlDataRecording mAtlDataRecording = new AtlDataRecording();

    /**
     * Static, unlike the other reply flags. An ACK parsed by any Gps instance is therefore seen by
     * every instance's waitMessage and waitAskNakMessages, and clearComeMessages on one instance
     * clears it for all.
     */
    static volatile boolean mComeMessageAck;
    volatile boolean mComeMessageNak = false;
    volatile boolean mComeMessageBthOk = false;
    volatile boolean mComeMessageBthScn = false;

    private DitheredRtkMode mDitheredRtkMode = DitheredRtkMode.NONE;

    /**
     * Rolling battery window fed by both the text PWR reply and the DCOL power frame; a receiver
     * sending both puts both kinds of sample into the same window.
     */
    CombinedStatusPwrAnt combinedStatusPwrAnt = new CombinedStatusPwrAnt();

    private String mStrGpsFwVersion = "";
    private String mStrMslFwVersion = "";
    private volatile double mAntennaHeight = 0.0;

    /**
     * Codes shared by the power fields: mExternalPowerStatus holds 0, 1 or -1, while the two
     * battery fields hold a level or -1.
     */
    public final int INTERNAL_POWER_STATUS = 0;
    public final int EXTERNAL_POWER_STATUS = 1;
    public final int UNKNOUN_POWER_STATUS = -1;
    private int mStatusPwrAnt = UNKNOUN_POWER_STATUS;
    private int mStatusPwrAntTwo = UNKNOUN_POWER_STATUS;
    private int mExternalPowerStatus = UNKNOUN_POWER_STATUS;
    /**
     * Fix status of the previous GGA sentence; ParseGgaMessage compares it with the new status to
     * decide which lost or restored broadcast to send.
     */
    private int mPrefStatusPos = NONE_SOLUTION;
    private TeriasatInfo mTeriasatInfo = new TeriasatInfo();



    /**
     * Add-on module details filled by ParseTrsMessage, which clears every field first, so values
     * from an older TRS reply never survive a new one.
     */
    class TeriasatInfo {
        private boolean mInstalled;
        private String mVersionNumber;
        private Date mVersionDate;
        private boolean mLicense;
        Date mLicenseExpDate;
        void clear() {
            mInstalled = false;
            mVersionNumber = null;
            mVersionDate = null;
            mLicense = false;
            mLicenseExpDate = null;
        }
        TeriasatInfo() {
            clear();
        }
        public boolean isInstalled() { return mInstalled;}
        public String getVersionNumber() { return mVersionNumber;}
        public Date getVersionDate() { return mVersionDate; }
        public boolean isValidLicense() { return mLicense;}
        public Date getLicenseExpDate() {return mLicenseExpDate;}
    }

    /**
     * Recording mode, status and port from the last ATL reply. set replaces all three inside one
     * lock, so no getter sees a partly applied update.
     */
    class AtlDataRecording {
        AtlDataRecordingMode mode;
        AtlDataRecordingStatus status;
        String port;
        AtlDataRecording(){
            mode = AtlDataRecordingMode.UNKNOWN_MODE;
            status = AtlDataRecordingStatus.UNKNOWN_STATUS;
            port = "";
        }
        synchronized void  clear() {
            mode = AtlDataRecordingMode.UNKNOWN_MODE;
            status = AtlDataRecordingStatus.UNKNOWN_STATUS;
            port = "";
        }
        synchronized void set(AtlDataRecordingMode mode, AtlDataRecordingStatus status, String port) {
            this.mode = mode;
            this.status = status;
            this.port = port;
        }
        synchronized AtlDataRecordingMode getAtlDataRecordingMode() {return mode;}
        synchronized AtlDataRecordingStatus getAtlDataRecordingStatus() {return status;}
        synchronized String getAtlDataRecordingPort() {return port;}
    }

    /**
     * Fix-status codes stored in pos.mStatus. ParseGgaMessage folds GGA quality 3 into
     * RAW_SOLUTION and any unknown quality into NONE_SOLUTION, so code 3 never appears.
     */
    public static final int NONE_SOLUTION = 0;
    public static final int RAW_SOLUTION = 1;
    public static final int DGPS_SOLUTION = 2;
    public static final int RTK_FIXED_SOLUTION = 4;
    public static final int RTK_FLOAT_SOLUTION = 5;


    /**
     * Layout constants for the DCOL power frame. CheckPwrMsg matches the length, type and first
     * two data bytes. The two offsets are absolute frame indexes, so 9 is the sixth data byte and
     * 6 the third.
     */
    class RetPower {

        public static final byte mSTx = 2;
        public static final byte mLength = 8;
        public static final byte mEtx = 3;
        public static final byte mPacketType = (byte) 0x99;
        public static final byte mSubType = 10;
        public static final byte mSpectraType = (byte) 0xAB;
        public static final byte mStatus = 0;

        /**
         * ParsePwrMsg compares the external voltage byte divided by 10 with this, so raw values of
         * 70 and above count as external power.
         */
        public static final int CRITICAL_EXTERNAL_POWER_VOLTAGE = 6;
        public static final int BATTERY_STATUS_OFFSET = 9, EXTERNAL_PWR_VOLTAGE_OFFSET = 6;

        byte mExtPwrVlt = 0;
        byte mBat1Vol = 0;
        byte mBat2Vol = 0;
        byte nRemainingTime = 0;
        byte mInternalTem1 = 0;
        byte mInternalTem2 = 0;
        byte mCheckSum = 0;

    }


    /**
     * BreakRet and BdBreakRet both match packet type 110; which one a frame becomes depends on
     * AtFirstGetFirmwareVersionsBD920, not on its content.
     */
    class BreakRet {

        public static final byte mSTx = 2;
        public static final byte mEtx = 3;
        public static final byte mPacketType = 110;
        public static final byte mStatus = 0;
        byte mLength = 0;
        byte mCheckSum = 0;
    }

    class BdBreakRet {

        public static final byte mSTx = 2;
        public static final byte mEtx = 3;
        public static final byte mPacketType = 110;
        public static final byte mStatus = 0;
        byte mLength = 0;
        byte mCheckSum = 0;
    }

    /**
     * CheckRetIdleMsg checks only packet type 61, with no length or data test.
     */
    class RetIdle {
        public static final byte mSTx = 2;
        public static final byte mEtx = 3;
        public static final byte mPacketType = 61;
        byte mStatus = 0;
        byte mTypeOfPos;
        byte mElevationMask;
        byte mPdopMask;
        byte mUseUserHeight;
        double mRefHeight;
        short mEpochInterval;
        byte mCalculationFlag;
        byte mCalculationFlags2;
        byte mCheckSum = 0;
    }


    /**
     * Constants matched by CheckRetOptP2Msg (length byte, type 'K', first data byte) and offsets
     * used by ParseRetOptP2. The offsets count from FUTURE_USE_AREA_OFFSET rather than from the
     * frame start, so the RTK mode byte sits at frame index 7 + 53 = 60.
     */
    class ReturnOptionPage2 {
        public static final byte mSTx = 2;
        public static final byte mLength = (byte)-125; // 131
        public static final byte mEtx = 3;
        public static final byte mPacketType = (byte)'K';
        public static final byte mElevationMask = (byte)92;
        public static final int FUTURE_USE_AREA_XFILL_EXP_DAY_OFFSET = 66;
        public static final int LOCATION_RTK_MODE_OFFSET = 53;
        byte mStatus = 0;
        byte mNumberPagesSupported = 0;
        byte mFutureUseAreaValid = 0;
        public static final int FUTURE_USE_AREA_OFFSET = 7;

        public static final int FUTURE_USE_AREA_RTX_CENTER_POINT_EXP_DAY_OFFSET = 57;
        public static final int FUTURE_USE_AREA_RTX_RANGE_POINT_EXP_DAY_OFFSET = 86;
        public static final int FUTURE_USE_AREA_RTX_VIEW_POINT_EXP_DAY_OFFSET = 90;
        public static final int FUTURE_USE_AREA_RTX_FIELD_POINT_EXP_DAY_OFFSET = 82;
        public static final int FUTURE_USE_AREA_RTX_RAM_EXP_DAY_OFFSET = 68;
        byte futureUseArea[] = new byte[128];
        byte mCheckSum = 0;
    }


    /**
     * Satellite view and in-use lists for the current epoch, filled by the GSV, GSA and
     * satellite-status parsers and read by PutData.
     */
    SatInfo satInfo = new SatInfo();

    /**
     * Fix of the current epoch: GGA, GST, GSA, RMC and ZDA each fill their own fields, and PutData
     * copies them into a Location.
     */
    Pos pos = new Pos();


    /**
     * Copied from Satellites.DBG when this object is built; later changes to that value do not
     * affect this object.
     */
    private boolean DBG = Satellites.DBG;

    enum TypeDcolMsg {
        PWR, BREAKRET, BD_BREAKRET, RETOPT_PAGE2, RETIDLE, UNSUPPORTED
    }

    enum AtlDataRecordingMode {  UNKNOWN_MODE, ON_MODE, OFF_MODE, AUT_MODE }

    enum AtlDataRecordingStatus { UNKNOWN_STATUS, ON_STATUS, OFF_STATUS }

    enum TypesAnswersCommands { MESSAGE_ACK, MESSAGE_NAK, MESSAGE_BTH_OK, MESSAGE_BTH_SCN, MESSAGE_REC}

    enum TypePwr  { LOW_LEVEL_BATTERY, SUFFICIENT_LEVEL_BATTERY, UNKNOWN_LEVEL_BATTERY }

    // to power signal averaging
    class CombinedStatusPwrAnt {

        public static final int CRITICAL_VALUE_BATTERY = 20;
        public static final int SUFFICIENT_VALUE_BATTERY = 50;

        /**
         * Number of samples in the window; GetCurrentStatus answers UNKNOWN until the window is
         * full.
         */
        public final int LENGTH_SAMPLE = 8;
        private  int value[];
        private int count;
        TypePwr prefStatus;

        CombinedStatusPwrAnt() {
            value = new int[LENGTH_SAMPLE];
            count = 0;
            prefStatus = TypePwr.SUFFICIENT_LEVEL_BATTERY;
        }

        /**
         * Fills the window in order. Once it is full, it shifts left to drop the oldest sample and
         * writes the new one at the end, so value[0] always holds the oldest.
         */
        void addValue(int valAdd) {
            if (count >= value.length) { // Сдвиг елементов масива
                for (int i = 1; i < value.length; i++) {
                    value[i - 1] = value[i];
                }
                value[value.length - 1] = valAdd; // Add value
            } else {
                value[count++] = valAdd;
            }
        }

        TypePwr GetPrefStatus() {
            return prefStatus;
        }
        void SetPrefStatus(TypePwr newPrefStatus) {
            prefStatus = newPrefStatus;
        }

        /**
         * Judges the last 8 samples: LOW if even the largest is under 20, SUFFICIENT if even the
         * smallest is 50 or more, UNKNOWN otherwise. Example: samples of 45, 55 and 60 give
         * UNKNOWN, since none is under 20 but 45 is below 50.
         */
        TypePwr GetCurrentStatus() {
            if(count < value.length)
                return TypePwr.UNKNOWN_LEVEL_BATTERY;

                int minVal = value[0];
                int maxVal = value[0];
                for (int i = 1; i < value.length; i++) {
                    if (minVal > value[i]) {
                        minVal = value[i];
                    }
                    if (maxVal < value[i]) {
                        maxVal = value[i];
                    }
                }

                if(maxVal < CRITICAL_VALUE_BATTERY)
                    return TypePwr.LOW_LEVEL_BATTERY;
                else {
                    if(minVal  >= SUFFICIENT_VALUE_BATTERY)
                        return TypePwr.SUFFICIENT_LEVEL_BATTERY;
                    else
                        return TypePwr.UNKNOWN_LEVEL_BATTERY;
                }
            }
    }


    /**
     * Assembly state shared by GetMessage and GetMessageNmea; only one of them should be fed for a
     * given stream, since both reuse this length, buffer and wait state.
     */
    private int mCurrentLengthMessage = 0;
    private WaitState mEvent = WaitState.WAIT_MSG;

    public final int MAX_LINE_STRING = 4000;
    /**
     * One byte beyond MAX_LINE_STRING. Both assemblers reset once the length reaches
     * MAX_LINE_STRING, so a message longer than 4000 bytes is discarded.
     */
    private byte mMessageBuf[] = new byte[MAX_LINE_STRING + 1];

    /**
     * Set by the first ZDA after construction and never cleared in this class, so getLocation
     * calls ClearNmeaData only once.
     */
    private boolean mBeginEpoch =false;

    enum TypeAshtechMessage { GGA, ZDA, GSA, GST, RMC, GSV, DTM, PWR, OPT, RID, ACK, NAK, BTH_OK, BTH_SCN, REC, ATL, SQZ, SBD, SSB, SGA,  AST_EXT,
        AST_INT, ANP, RF_L1, RF_L2, RF_LBAND, GPS_USE, GLO_USE, GAL_USE, SBA_USE, BDS_USE, QZS_USE, FIL_WRT, FIL_GET, FIL_LST,
        PMGNGO, UPL, PRT, TRS, UNSUPPORTED}
    /**
     * GetMessage uses WAIT_MSG, WAIT_END_NMEA_MSG and WAIT_END_DCOL_MSG; GetMessageNmea uses
     * WAIT_MSG, WAIT_END_NMEA_MSG and WAIT_PASHR_FIL_GET.
     */
    enum  WaitState { WAIT_MSG, WAIT_END_NMEA_MSG, WAIT_PASHR_FIL_GET, WAIT_END_DCOL_MSG }
    enum SatInView { ID_NUMBER, ELEVATION, AZIMUTH, SNR}


    /**
     * Last GGA sentence exactly as received, checksum and line ending included, passed on
     * unchanged in the extras.
     */
    private String mMsgGga = "";
    /**
     * Units as set by the parsers: degrees for mLat and mLon with south and west negative, metres
     * per second for mSpeed, milliseconds since 1970 UTC for mTime, and the GST horizontal figure
     * in mHrms.
     */
    class Pos {
        double mLat = 0;
        double mLon = 0;
        double mAlt = 0;
        double mGeoidSepar = 0;
        float mPdop = 0;
        float mHdop = 0;
        float mCourse = 0;
        float mSpeed = 0;
        int mStatus = 0;
        float mAge = 0;
        int mBaseId = 0;
        float mHrms = 0;
        float mVrms = 0;
        long mTime = 0;
        void Clear() {
            mLat = 0;
            mLon = 0;
            mAlt = 0;
            mPdop = (float)0;
            mHdop = (float)0;
            mCourse = (float)0;
            mSpeed = (float)0;
            mStatus = 0;
            mAge = (float)0;
            mBaseId = 0;
            mHrms = (float)0;
            mVrms = (float)0;
            mTime = 0;
            mGeoidSepar = 0;
        }

    }

    /**
     * The lists hold one slot more than these limits, so a full list still ends with a 0, which
     * CalcCountUseSat and the parsers use to find its end.
     */
    public final int MAX_NUMBER_SATELLITES_IN_VIEW = 200;
    public final int MAX_NUMBER_SATELLITES_IN_USE = 200;
    /**
     * mSatId, mSatElv, mSatAzm, mSatSnr and mFlagSatUse are parallel arrays indexed by view
     * position up to mNsatView. mSatInUse is a separate zero-terminated list of satellite ids.
     * mNsats is the in-use count from GGA, not the length of that list.
     */
    public class SatInfo {
        int mNsatView = 0;
        int mSatId[] = new int[MAX_NUMBER_SATELLITES_IN_VIEW + 1];
        int mSatElv[];
        int mSatAzm[];
        int mSatSnr[];
        boolean mFlagSatUse[];
        int mNsats = 0;
        int mSatInUse[];
        SatInfo() {
            mSatElv =new int[mSatId.length];
            mSatAzm =new int[mSatId.length];
            mSatSnr =new int[mSatId.length];
            mFlagSatUse =new boolean[mSatId.length];
            mNsats = 0;
            mSatInUse = new int[MAX_NUMBER_SATELLITES_IN_USE + 1];

            Clear();
        }

        /**
         * Counts ids in the in-use list up to the first 0. It reads satInfo of the enclosing Gps
         * rather than this object; for the instance held in that field, that is the same array.
         */
        int CalcCountUseSat() {
            int nsatUse = 0;
            int mSatTemp[] = satInfo.mSatInUse;
            int nSizeSatTemp = mSatTemp.length;
            for (int i = 0; i < nSizeSatTemp; i++) {
                if (mSatTemp[i] > 0) {
                    nsatUse++;
                } else {
                    break;
                }
            }
            return nsatUse;
        }

        /**
         * Looks only at the first mNsats entries, the count from GGA field 7, so ids beyond that
         * count in the list are not matched.
         */
        boolean IsUsedSatellite(int SvId) {
            boolean rc = false;
            for (int i = 0; i < mNsats; i++) {
                if (mSatInUse[i] == SvId) {
                    rc = true;
                    break;
                }
            }
            return rc;
        }

        /**
         * Zeroes every slot, not just the used ones, which keeps the zero terminator of the in-use
         * list.
         */
        void Clear() {
            int len = mSatId.length;
            mNsatView = 0;
            mNsats = 0;
            try {
                for (int i = 0; i < len; i++) {
                    mSatId[i] = 0;
                    mSatElv[i] = 0;
                    mSatAzm[i] = 0;
                    mSatSnr[i] = 0;
                    mFlagSatUse[i] = false;
                }
                for (int i = 0;i < mSatInUse.length; i++) {
                    mSatInUse[i] = 0;
                }
            } catch (ArrayIndexOutOfBoundsException e) {

            }
        }

        /**
         * Marks each satellite in view that IsUsedSatellite finds in the in-use list; PutData
         * calls this before copying the flags out.
         */
        void FillSatUse() {
            for (int i = 0; i < mFlagSatUse.length; i++) {
                mFlagSatUse[i] = false;
            }
            try {
                for (int i = 0; i < mNsatView; i++) {
                    if (IsUsedSatellite(mSatId[i])) {
                        mFlagSatUse[i] = true;
                    } else {
                        mFlagSatUse[i] = false;
                    }
                }
            } catch (ArrayIndexOutOfBoundsException ex) {

            }
        }
    }


    /**
     * Feeds one received byte to the assembler and dispatches the message it completes, if any.
     * The method returns false in every case; results are left in the fields and in broadcasts
     * instead.
     */
    public boolean getLocation(int data, Location location) {
        // Every byte is logged before assembly, so the config log holds the raw stream, including
        // damaged and unknown messages.
        WriteConfigLog(data);
        ListOfGpsCommands listOfGpsCommands = GpsThread.getListOfGpsCommands();
        byte[] message;
        if (listOfGpsCommands != null) {
            // Only PROMARK700 receivers get the assembler that also accepts DCOL frames; other
            // types get the NMEA one, which also handles FIL,GET file blocks. With no command list
            // yet, the byte is logged but dropped.
            if (ListOfGpsCommands.DeviceType.PROMARK700 == listOfGpsCommands.getDeviceType()) {
                message = GetMessage(data);
            } else {
                message = GetMessageNmea(data);
            }
        } else {
            message = null;
        }
        if (message == null) {
            return false;
        }
        // Both assemblers return buffers that begin with '$' or with DCOL STX, so the first byte
        // picks the parser family.
        if (message[0] == START_TRANSMISSION_NMEA) {
            String str = new String(message);
            switch (GetTypeAshtechMessage(str)) {
                case GGA:
                    ParseGgaMessage(str);
                    // The raw sentence is kept after parsing for the GGA extra.
                    mMsgGga = str;
                    break;
                case ZDA:
                    // Position and satellite data gathered before the first ZDA are cleared, so
                    // the first full epoch starts empty.
                    if (!mBeginEpoch) {
                        mBeginEpoch = true;
                        ClearNmeaData();
                    }
                    ParseZdaMessage(str);
                    break;
                case GST:
                    ParseGstMessage(str);
                    break;
                case GSA:
                    ParseGsaMessage(str);
                    break;
                case GSV:
                    ParseGsvMessage(str);
                    break;
                case RMC:
                    ParseRmcMessage(str);
                    break;
                case PWR:
                    ParsePwrMessage(str);
                    break;
                case OPT:
                    ParseOptMessage(str);
                    break;
                case RID:
                    ParseRidMessage(str);
                    break;
                case BTH_OK:
                    ParseBthOkMessage(str);
                    break;
                case BTH_SCN:
                    ParseBthScnMessage(str);
                    break;
                case ACK:
                    ParseAckMessage(str);
                    break;
                case NAK:
                    ParseNakMessage(str);
                    break;
                case REC:
                    ParseRecMessage(str);
                    break;
                case ATL:
                    ParseAtlMessage(str);
                    break;
                case RF_L1:
                    ParseRfL1Message(str);
                    break;
                case RF_L2:
                    ParseRfL2Message(str);
                    break;
                case RF_LBAND:
                    ParseRfLbandMessage(str);
                    break;
                case GPS_USE:
                    ParseGpsUseMessage(str);
                    break;
                case GLO_USE:
                    ParseGloUseMessage(str);
                    break;
                case GAL_USE:
                    ParseGalUseMessage(str);
                    break;
                case SBA_USE:
                    ParseSbaUseMessage(str);
                    break;
                case AST_EXT:
                    ParseAstMessageExtAnt(str);
                    break;
                case AST_INT:
                    ParseAstMessageIntAnt(str);
                    break;
                case ANP:
                    ParseAnpMessageExtAnt(str);
                    break;
                case BDS_USE:
                    ParseBdsUseMessage(str);
                    break;
                case QZS_USE:
                    ParseQzsUseMessage(str);
                    break;
                // SQZ, SSB, SGA (which also covers SGL) and SBD share one parser, which reads the
                // sentence prefix again to choose the id offset.
                case SQZ:
                case SSB:
                case SGA:
                    ParseSystemSatelliteStatus(str);
                    break;
                case SBD:
                    ParseSystemSatelliteStatus(str);
                    break;
                case FIL_WRT:
                    ParseFilWrtMessage(str);
                    break;
                case FIL_GET:
                    // FIL_GET gets the raw bytes because its payload is binary, and the String
                    // conversion can alter bytes that are not valid text.
                    ParseFilGetMessage(message);
                    break;
                case PMGNGO:
                    ParsePmgngo(str);
                    break;
                case TRS:
                    ParseTrsMessage(str);
                    break;
                case FIL_LST:
                    ParseFilLstMessage(str);
                    break;
                case UPL:
                    ParseUplMessage(str);
                    break;
                case PRT:
                    ParsePrtMessage(str);
                    break;
                default:
                    break;
            }
        } else if (message[0] == START_TRANSMISSION_DCOL) {
            switch (GetTypeDcolMessage(message)) {
                case PWR:
                    ParsePwrMsg(message);
                    break;
                case BD_BREAKRET:
                    ParseBdBreakRetMsg(message);
                    break;
                case BREAKRET:
                    ParseBreakRetMsg(message);
                    break;
                case RETOPT_PAGE2:
                    ParseRetOptP2(message);
                    break;
                case RETIDLE:
                    ParseRetIdle(message);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    void ParseBthOkMessage(String str) {
        setComeMessageBthOk();
    }

    void ParseBthScnMessage(String str) {
        setComeMessageBthScn();
    }

    void ParseAckMessage(String str) {
        Log.d(TAG, str);
        setComeMessageAck();
    }

    void ParseNakMessage(String str) {
        Log.d(TAG, str);
        setComeMessageNak();
    }

    /**
     * The value starts at index 11, right after "$PASHR,REC,". For example "$PASHR,REC,S*..."
     * gives S_MODE, and anything not listed gives U_MODE, which the waiters read as no answer.
     */
    void ParseRecMessage(String str) {
        if (str.startsWith("Y*", 11)) {
            setRawDataRecordingMode(RawDataRecordingMode.Y_MODE);
        } else if (str.startsWith("N*", 11)) {
            setRawDataRecordingMode(RawDataRecordingMode.N_MODE);
        } else if (str.startsWith("S*", 11)) {
            setRawDataRecordingMode(RawDataRecordingMode.S_MODE);
        } else if (str.startsWith("R*", 11)) {
            setRawDataRecordingMode(RawDataRecordingMode.R_MODE);
        } else {
            setRawDataRecordingMode(RawDataRecordingMode.U_MODE);
        }
    }

    /**
     * Same index-11 rule as REC: "$PASHR,GL1,ON..." stores 1 and any other value stores 0. The
     * GL2, GLB and constellation parsers below follow the same pattern.
     */
    void ParseRfL1Message(String str) {
        if (str.startsWith("ON", 11)) {
            setRadioFrequenceband(TypeRadioFrequenceBand.RF_L1, 1);
        } else {
            setRadioFrequenceband(TypeRadioFrequenceBand.RF_L1, 0);
        }
    }

    /**
     * The startsWith check repeats the dispatch test; the flag it raises is what waitPashrPrt
     * polls after a baud rate change.
     */
    void ParsePrtMessage(String str) {
        Log.d(TAG, str);
        if (str.startsWith("$PASHR,PRT,")) {
            mPashrPrtCome = true;
        }
    }

    /**
     * Must be called before querying PRT, or a flag left over from an earlier reply ends the wait
     * at once.
     */
    void clearPashrPrtCome() {
        mPashrPrtCome = false;
    }

    boolean getPashrPrtCome() {
        return mPashrPrtCome;
    }

    void ParseRfL2Message(String str) {
        if (str.startsWith("ON", 11)) {
            setRadioFrequenceband(TypeRadioFrequenceBand.RF_L2, 1);
        } else {
            setRadioFrequenceband(TypeRadioFrequenceBand.RF_L2, 0);
        }
    }

    void ParseRfLbandMessage(String str) {
        if (str.startsWith("ON", 11)) {
            setRadioFrequenceband(TypeRadioFrequenceBand.RF_LBAND, 1);
        } else {
            setRadioFrequenceband(TypeRadioFrequenceBand.RF_LBAND, 0);
        }
    }

    void ParseGpsUseMessage(String str) {
        if (str.startsWith("ON", 11)) {
            setConstellationTracking(ConstellationTracking.GPS_TRACKING, 1);
        } else {
            setConstellationTracking(ConstellationTracking.GPS_TRACKING, 0);
        }
    }

    void ParseQzsUseMessage(String str) {
        if (str.startsWith("ON", 11)) {
            setConstellationTracking(ConstellationTracking.QZS_TRACKING, 1);
        } else {
            setConstellationTracking(ConstellationTracking.QZS_TRACKING, 0);
        }
    }

    void ParseGloUseMessage(String str) {
        if (str.startsWith("ON", 11)) {
            setConstellationTracking(ConstellationTracking.GLO_TRACKING, 1);
        } else {
            setConstellationTracking(ConstellationTracking.GLO_TRACKING, 0);
        }
    }

    void ParseGalUseMessage(String str) {
        if (str.startsWith("ON", 11)) {
            setConstellationTracking(ConstellationTracking.GAL_TRACKING, 1);
        } else {
            setConstellationTracking(ConstellationTracking.GAL_TRACKING, 0);
        }
    }

    void ParseSbaUseMessage(String str) {
        if (str.startsWith("ON", 11)) {
            setConstellationTracking(ConstellationTracking.SBA_TRACKING, 1);
        } else {
            setConstellationTracking(ConstellationTracking.SBA_TRACKING, 0);
        }
    }

    /**
     * A value other than FAIL, REBOOT or OK leaves the previous result in place, so
     * waitEndUploadFirmware keeps waiting.
     */
    void ParseUplMessage(String str) {
        if (str.startsWith("FAIL", 11)) {
            setUploadRet(UploadRet.FAIL);
        } else if (str.startsWith("REBOOT", 11)) {
            setUploadRet(UploadRet.REBOOT);
        } else if (str.startsWith("OK", 11)) {
            setUploadRet(UploadRet.OK);
        }
        Log.d(TAG, str);
    }

    void ParseBdsUseMessage(String str) {
        if (str.startsWith("ON", 11)) {
            setConstellationTracking(ConstellationTracking.BDS_TRACKING, 1);
        } else {
            setConstellationTracking(ConstellationTracking.BDS_TRACKING, 0);
        }
    }

    /**
     * Field 2 is the mode (ON, AUT or OFF), field 3 the port taken as is, and field 4 the status,
     * where R gives ON_STATUS and S gives OFF_STATUS. Missing or unrecognised fields keep the
     * UNKNOWN defaults, and all three are stored together.
     */
    void ParseAtlMessage(String str) {
        Log.d(TAG, str);
        AtlDataRecordingMode mode = AtlDataRecordingMode.UNKNOWN_MODE;
        AtlDataRecordingStatus status = AtlDataRecordingStatus.UNKNOWN_STATUS;
        String port = "";
        String strTemp[] = str.split("[,]", -1);
        for (int i = 0; i < strTemp.length; i++) {
            if (i == 2) {
                if (strTemp[i].equalsIgnoreCase("ON")) {
                    mode = AtlDataRecordingMode.ON_MODE;
                } else if (strTemp[i].equalsIgnoreCase("AUT")) {
                    mode = AtlDataRecordingMode.AUT_MODE;
                } else if (strTemp[i].equalsIgnoreCase("OFF")) {
                    mode = AtlDataRecordingMode.OFF_MODE;
                }
            } else if (i == 3) {
                port = strTemp[i];
            } else if (i == 4) {
                if (strTemp[i].equalsIgnoreCase("R")) {
                    status = AtlDataRecordingStatus.ON_STATUS;
                } else if (strTemp[i].equalsIgnoreCase("S")) {
                    status = AtlDataRecordingStatus.OFF_STATUS;
                }
            }
        }
        setAtldata(mode, status, port);
    }

    void clearRawDataRecordingMode() {
        setRawDataRecordingMode(RawDataRecordingMode.U_MODE);
    }

    // Assembles NMEA and DCOL messages byte by byte; returns a complete message or null
    byte[] GetMessage(int data) {
        // A message that has grown to MAX_LINE_STRING without finishing is dropped, and the search
        // for a start byte begins again.
        if (mCurrentLengthMessage >= MAX_LINE_STRING) {
            mCurrentLengthMessage = 0;
            mEvent = WaitState.WAIT_MSG;
        }
        boolean complete = false;
        switch (mEvent) {
            case WAIT_MSG:
                // Bytes before a start byte are ignored; the start byte itself is kept as the
                // first byte of the buffer.
                if (data == START_TRANSMISSION_NMEA) {
                    mEvent = WaitState.WAIT_END_NMEA_MSG;
                    mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                } else if (data == START_TRANSMISSION_DCOL) {
                    mEvent = WaitState.WAIT_END_DCOL_MSG;
                    mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                }
                break;
            case WAIT_END_NMEA_MSG:
                // A new '$' inside a sentence restarts it, and a DCOL STX inside a sentence drops
                // the sentence and starts a frame, so byte 2 never appears inside an assembled
                // sentence.
                if (data == START_TRANSMISSION_NMEA) {
                    mCurrentLengthMessage = 0;
                    mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                } else if (data == START_TRANSMISSION_DCOL) {
                    mEvent = WaitState.WAIT_END_DCOL_MSG;
                    mCurrentLengthMessage = 0;
                    mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                } else {
                    mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                    // A sentence ends at '\n' and is kept only if its checksum matches; a failing
                    // sentence is thrown away and assembly waits for the next start byte.
                    if (data == END_TRANSMISSION_NMEA) {
                        complete = CheckNmeaMsg(mMessageBuf, mCurrentLengthMessage);
                        if (!complete) {
                            mCurrentLengthMessage = 0;
                            mEvent = WaitState.WAIT_MSG;
                        }
                    }
                }
                break;
            case WAIT_END_DCOL_MSG:
                // Inside a frame every byte is data, including '$' and '\n', so only the length
                // byte decides where the frame ends.
                mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                // Frame = 4 header bytes + data + checksum + ETX
                if (mCurrentLengthMessage > DCOL_OFFSET_LENGTH
                        && mCurrentLengthMessage == (mMessageBuf[DCOL_OFFSET_LENGTH] & 0xff) + 6) {
                    // Example: a length byte of 8 completes the frame at 14 bytes, with the
                    // checksum at index 12 and ETX at 13. A frame whose last byte is not ETX, or
                    // whose checksum fails, is dropped.
                    complete = data == END_TRANSMISSION_DCOL && CheckDcolMsg(mMessageBuf);
                    if (!complete) {
                        if (DBG) {
                            String str = new String(mMessageBuf, 0, mCurrentLengthMessage);
                            Log.d(TAG, "Unknown format\n");
                            Log.d(TAG, str + "\n");
                        }
                        mCurrentLengthMessage = 0;
                        mEvent = WaitState.WAIT_MSG;
                    }
                }
                break;
            default:
                break;
        }
        // The finished message is copied out so the shared buffer can take the next byte.
        byte[] message = null;
        if (complete) {
            message = new byte[mCurrentLengthMessage];
            System.arraycopy(mMessageBuf, 0, message, 0, message.length);
            mCurrentLengthMessage = 0;
            mEvent = WaitState.WAIT_MSG;
        }
        return message;
    }

    // Assembles NMEA messages byte by byte; returns a complete message or null
    byte[] GetMessageNmea(int data) {
        // Same overflow rule as GetMessage; for a FIL,GET block this also caps the total block
        // size.
        if (mCurrentLengthMessage >= MAX_LINE_STRING) {
            mCurrentLengthMessage = 0;
            mEvent = WaitState.WAIT_MSG;
        }
        boolean complete = false;
        switch (mEvent) {
            case WAIT_PASHR_FIL_GET:
                mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                // Once the two length bytes after the 15-character prefix are in, the expected
                // total is prefix + 2 length bytes + 1 flag byte + 4 index bytes + data + 1
                // trailing byte. Example: length 0x0200 (512) completes at 15 + 2 + 1 + 4 + 512 +
                // 1 = 535 bytes.
                if (mCurrentLengthMessage >= LENGTH_HEADER_PASHR_FIL_GET + 2) {
                    int dataLength = (mMessageBuf[LENGTH_HEADER_PASHR_FIL_GET] & 0xff) * 256
                            + (mMessageBuf[LENGTH_HEADER_PASHR_FIL_GET + 1] & 0xff);
                    complete = mCurrentLengthMessage == LENGTH_HEADER_PASHR_FIL_GET + 2 + 1 + 4 + dataLength + 1;
                }
                break;
            case WAIT_MSG:
                // Only '$' starts a message here; this assembler does not recognise DCOL start
                // bytes.
                if (data == START_TRANSMISSION_NMEA) {
                    mCurrentLengthMessage = 0;
                    mEvent = WaitState.WAIT_END_NMEA_MSG;
                    mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                }
                break;
            case WAIT_END_NMEA_MSG:
                // The byte is stored before the checks, so a '$' first lands in the old sentence
                // and is then moved to slot 0 of a new one.
                mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                if (data == START_TRANSMISSION_NMEA) {
                    mCurrentLengthMessage = 0;
                    mMessageBuf[mCurrentLengthMessage++] = (byte) data;
                } else if (mCurrentLengthMessage == LENGTH_HEADER_PASHR_FIL_GET
                        && HEADER_PASHR_FIL_GET.equals(new String(mMessageBuf, 0, mCurrentLengthMessage))) {
                    // A file block follows in binary, so its end is found from its length field.
                    mEvent = WaitState.WAIT_PASHR_FIL_GET;
                } else if (data == END_TRANSMISSION_NMEA) {
                    // Requires '*' five bytes before the end, which fits a "*hh\r\n" tail; a
                    // sentence that ends in only '\n' after the checksum fails this test.
                    complete = mCurrentLengthMessage > 5 && mMessageBuf[mCurrentLengthMessage - 5] == '*'
                            && CheckNmeaMsg(mMessageBuf, mCurrentLengthMessage);
                    if (!complete) {
                        mCurrentLengthMessage = 0;
                        mEvent = WaitState.WAIT_MSG;
                    }
                }
                break;
            default:
                break;
        }
        byte[] message = null;
        if (complete) {
            message = new byte[mCurrentLengthMessage];
            System.arraycopy(mMessageBuf, 0, message, 0, message.length);
            mCurrentLengthMessage = 0;
            mEvent = WaitState.WAIT_MSG;
        }
        return message;
    }


    /**
     * Reads the UTC time from field 1 and the day, month and year from fields 2 to 4 into
     * pos.mTime; a field that fails to parse stays 0.
     */
    void ParseZdaMessage(String str) {
        int year = 0, month = 0, day = 0;
        int hour = 0, minute = 0, second = 0;
        String strTemp[] = str.split("[,]",-1);
                for (int i = 0; i < strTemp.length; i++) {
                    switch (i) {
                        case 1:
                            try {
                                // Fractional seconds are cut off: 123456.78 becomes 123456, giving
                                // hour 12, minute 34 and second 56.
                                int gpsTime = (int) Double.parseDouble(strTemp[1]);
                                hour = gpsTime / 10000;
                                minute = (gpsTime - hour * 10000) / 100;
                                second = (gpsTime - hour * 10000 - minute * 100);
                            } catch (NumberFormatException e) {

                            }
                            break;
                        case 2:
                            try {
                                day = Integer.parseInt(strTemp[2]);
                            } catch (NumberFormatException e) {

                            }
                            break;
                        case 3:
                            try {
                                month = Integer.parseInt(strTemp[3]);
                            } catch (NumberFormatException e) {

                            }
                            break;
                        case 4:
                            try {
                                year = Integer.parseInt(strTemp[4]);
                            } catch (NumberFormatException e) {

                            }
                            break;
                         default:
                    }
                }


            long tStamp;

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            // Calendar months start at 0, hence month - 1; if the month was not parsed, the
            // lenient calendar rolls 0 - 1 back into the previous year.
            calendar.set(year, month - 1, day, hour, minute, second);

            tStamp = calendar.getTimeInMillis();

            // A result of 0 or below, which an unparsed year produces, keeps the previous time and
            // skips the expiry check.
            if (tStamp > 0) {
                pos.mTime = tStamp;
                // The expiry check runs only while a fix exists, and it uses receiver time rather
                // than the phone clock.
                if(!IsNoPosition(pos.mStatus) && !mBroadcastRtxSubscriptionExpiresWasSent) {
                    if (isExpirationSubscripRtxOptions(pos.mTime)) {
                        mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.RTX_SUBSCRIPTION_EXPIRES");
                        mBroadcastRtxSubscriptionExpiresWasSent = true;
                    }
                }
            }
    }

    /**
     * True only when tStamp is more than one day past the stored RTX expiry; with no expiry stored
     * the answer is false.
     */
    boolean isExpirationSubscripRtxOptions(long tStamp) {
        boolean rc = false;
        long millSeconds = 0;

        if (mRtxExpirationDate != null) {
            millSeconds =mRtxExpirationDate.getTime();
        } else {
            return rc;
        }

        // one day in milliseconds
        if ((millSeconds + 86400000) < tStamp) {
             rc = true;
        }
        return rc;
    }

    /**
     * Same one-day margin as isExpirationSubscripRtxOptions, but measured against the current
     * system clock: tStamp counts as expired once it is more than a day in the past.
     */
    static boolean isExpirationTime(long tStamp) {
        boolean rc = false;
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        long millSeconds = 0;

        millSeconds =calendar.getTimeInMillis();

        // one day in milliseconds
        if ((tStamp + 86400000) < millSeconds) {
            rc = true;
        }
        return rc;
    }


    /**
     * Takes the latitude and longitude errors from fields 6 and 7 and the altitude error from
     * field 8, whose checksum suffix is split off. Example: 0.03 and 0.04 give an hrms of 0.05. An
     * unparsed field counts as 0.
     */
    void ParseGstMessage(String str) {
        double latStd = 0, lonStd = 0, altStd = 0;
        String strTemp[] = str.split("[,]", -1);

        for (int i = 0; i < strTemp.length; i++) {
            switch (i) {
                case 6:
                    try {
                        latStd =Double.parseDouble(strTemp[6]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 7:
                    try {
                        lonStd = Double.parseDouble(strTemp[7]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 8:
                    try {
                        String strTemp2[] = strTemp[8].split("\\*", -1);
                        altStd = Double.parseDouble(strTemp2[0]);
                    } catch (NumberFormatException ex) {

            }
                    break;
                default:
                    break;
            }
        }
        double sqh = latStd * latStd + lonStd * lonStd;
        double hrms = Math.sqrt(sqh);
        pos.mHrms = (float)hrms;
        pos.mVrms = (float)altStd;


    }

    /**
     * Appends the satellite ids of one GSA sentence to the in-use list and stores PDOP and HDOP.
     * Each sentence appends, so the list is reset only by ClearNmeaData or SatInfo.Clear.
     */
    void ParseGsaMessage(String str) {
        String strTemp[], strTemp2[];
        int SvId = 0;
        int nSatUse = 0;
        double pdop = 0, hdop = 0;
        // The talker letters after '$' decide the id handling: GB ids are shifted by BEIDOU_MIN -
        // 1, GN sentences are filtered by system id, and any other talker is stored as is.
        final boolean bDiffGlonassSatels = str.startsWith("GB", 1);
        final boolean bMixedSatels = str.startsWith("GN", 1);
        strTemp = str.split("[,]", -1);
        int mSatTemp[] = satInfo.mSatInUse;
        int nSizeSatTemp = mSatTemp.length;
        // Finds the current end of the in-use list so new ids follow those from earlier sentences.
        for (int i = 0; i < nSizeSatTemp; i++) {
            if (mSatTemp[i] > 0) {
                nSatUse++;
            } else {
                break;
            }
        }
        int systemId = 0;
        // The system id is field 18 when present; without it systemId stays 0, which passes the GN
        // filter.
        if (18 < strTemp.length) {
          strTemp2 = strTemp[18].split("\\*", -1);
            try {
                systemId = Integer.parseInt(strTemp2[0]);
            }catch (NumberFormatException ex) {

            }
        }
        for (int i = 0; i < strTemp.length; i++) {
            try {
                switch (i) {
                    case 15:
                            try {
                                pdop = Double.parseDouble(strTemp[i]);
                            } catch (NumberFormatException ex) {

                            }
                        break;
                    case 16:
                            try {
                                hdop = Double.parseDouble(strTemp[i]);
                            } catch (NumberFormatException ex) {

                            }
                        break;
                    case 17:
                            try {
                                String strTemp3[] = strTemp[i].split("\\*", -1);
                                Double.parseDouble(strTemp3[0]);
                            } catch (NumberFormatException ex) {

                            }
                        break;
                    default:
                        // ID satellites
                        if (i >= 3 && i <= 14) {
                            try {
                                // Stops appending at 200 ids, which keeps the last slot 0 as the
                                // terminator.
                                if(nSatUse >= MAX_NUMBER_SATELLITES_IN_USE) {
                                    continue;
                                }
                                SvId =Integer.parseInt(strTemp[i]);
                                if(SvId <= 0) {
                                    continue; // Satellite absent
                                }
                                if(!bMixedSatels) {
                                    if (bDiffGlonassSatels) {
                                        // Example: id 5 in a GB sentence is stored as BEIDOU_MIN +
                                        // 4.
                                        SvId += Satellites.BEIDOU_MIN - 1;
                                    }
                                    satInfo.mSatInUse[nSatUse++] =SvId;
                                } else {
                                    // In a mixed GN sentence only system ids up to 2 are kept; ids
                                    // from other systems are skipped, not shifted.
                                    if(systemId <= 2) {
                                        satInfo.mSatInUse[nSatUse++] =SvId;
                                    }
                                }

                            } catch (NumberFormatException ex) {

                            }
                        }
                        break;
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                Log.d(TAG, "ArrayIndexOutOfBoundsException\n");
                // An index error restarts nSatUse at 0, so the ids that follow overwrite the list
                // from the front.
                nSatUse = 0;
            }
        }
        pos.mPdop = (float)pdop;
        pos.mHdop = (float)hdop;
    }

    /**
     * DoubleToDeg, DoubleToMin and DoubleToSec split decimal degrees: 48.1173 gives 48 degrees, 7
     * minutes and 2.28 seconds. Degrees are truncated toward zero and keep the sign, while minutes
     * and seconds are always positive.
     */
    static int DoubleToDeg(double d) {
        return (int) (d);
    }

    static int DoubleToMin(double d) {
        return (int) Math.abs(d % 1 * 60);
    }

    static double DoubleToSec(double d) {
        return Math.abs(Math.abs(d % 1 * 60) % 1 * 60);
    }

    /**
     * Fills position, fix status, satellite count, correction age and base id from a GGA sentence,
     * then broadcasts when the class of fix changes.
     */
    void ParseGgaMessage(String str) {
        String strTemp[];
        strTemp = str.split("[,]", -1);
        double rawlat = 0.0, rawlong = 0.0, age = 0;
        int stat = 0;
        int nSats = 0;
        int stationId = -1;
        double altWgs84 = 0;
        double geoidSeparation = 0;

        for (int i = 0; i < strTemp.length; i++) {

            switch (i) {
                case 2:
                    try {
                        // Latitude comes as ddmm.mmmm: 4807.038 splits into 48 degrees and 7.038
                        // minutes, giving 48 + 7.038 / 60 = 48.1173.
                        double value = Double.parseDouble(strTemp[2]);
                        int degs = (int) (value / 100.0);
                        double min = (value - degs * 100) / 60.0;
                        rawlat = degs + min;
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 3:
                    try{
                        // The hemisphere field follows the value, so the sign is applied to the
                        // rawlat already parsed; a missing value stays 0 whatever the hemisphere.
                        if (strTemp[3].equals("S")) {
                            rawlat *= -1.0;
                        }
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 4:
                    try{
                        // Longitude is dddmm.mmmm, but the same divide-by-100 split works:
                        // 01131.000 gives 11 + 31 / 60 = 11.5167.
                        double value = Double.parseDouble(strTemp[4]);
                        int degLon = (int) (value / 100.0);
                        double minLon = (value - degLon * 100) / 60.0;
                        rawlong = degLon + minLon;
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 5:
                    try{
                        if (strTemp[5].equals("W")) {
                            rawlong *= -1.0;
                        }
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 6:
                    try{
                        // GGA quality is folded into the class codes: 1 and 3 become RAW_SOLUTION,
                        // 2 becomes DGPS_SOLUTION, 4 and 5 keep their value, and anything else
                        // becomes NONE_SOLUTION. An unparsable field also leaves 0.
                        stat = Integer.parseInt(strTemp[i]);
                        switch (stat) {
                            case Gps.NONE_SOLUTION: // 0
                                stat = Gps.NONE_SOLUTION;
                                break;
                            case 1: // Standard GPS solution.
                                stat = Gps.RAW_SOLUTION;
                                break;
                            case 2: // Diff SPS solution (If SBAS is on, DGPS carrier less).
                                stat =Gps.DGPS_SOLUTION;
                                break;
                            case 3: // Standard GPS solution.
                                stat =Gps.RAW_SOLUTION;
                                break;
                            case 4:
                                stat =Gps.RTK_FIXED_SOLUTION; // RTK Fixed Ambiguity Solution.
                                break;
                            case 5:
                                stat =Gps.RTK_FLOAT_SOLUTION;  // RTK Float ambiguity Solution.
                                break;
                            default:
                                stat =Gps.NONE_SOLUTION;  // Unknown status
                                break;

                        }
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 7:
                    try {
                        nSats = Integer.parseInt(strTemp[i]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 9:
                    try {
                        altWgs84 =Double.parseDouble(strTemp[9]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 11:
                    try {
                        geoidSeparation =Double.parseDouble(strTemp[11]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 13:
                    try {
                        age = Double.parseDouble(strTemp[13]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 14:
                    try {

                        // The station id is the last field and carries the checksum, so only the
                        // part before '*' is parsed; it stays -1 when that part is empty.
                        String strTemp2[] = strTemp[i].split("\\*", -1);
                        stationId = Integer.parseInt(strTemp2[0]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                default:
                    break;
            }
        }
        pos.mLat =rawlat;
        pos.mLon =rawlong;
        // Height is field 9 plus the geoid separation from field 11; PutData later subtracts the
        // antenna height from this sum.
        pos.mAlt = altWgs84 + geoidSeparation;
        pos.mAge = (float)age;
        pos.mStatus =stat;
        satInfo.mNsats =nSats;
        pos.mBaseId = stationId;
        pos.mGeoidSepar = geoidSeparation;

        // No fix to RTK sends RESTORE_RTK_STATUS, and no fix to a plain fix sends
        // RESTORE_POSITION. A plain fix to no fix sends LOST_POSITION, and a plain fix to RTK
        // sends RESTORE_RTK_STATUS. RTK to no fix sends LOST_POSITION, and RTK to a plain fix
        // sends LOST_RTK_STATUS. Staying in the same class sends nothing.
        if(IsNoPosition(mPrefStatusPos)){
            if(IsPositionRtk(stat)) {
                mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.RESTORE_RTK_STATUS");
            } else {
                if(IsPositionNotRtk(stat)) {
                    mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.RESTORE_POSITION");
                }
            }
        } else {
            if(IsPositionNotRtk(mPrefStatusPos)) {
                if(IsNoPosition(stat)) {
                    mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.LOST_POSITION");
                } else if(IsPositionRtk(stat)) {
                    mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.RESTORE_RTK_STATUS");
                }
            } else {
                if(IsPositionRtk(mPrefStatusPos)) {
                    if (IsNoPosition(stat)) {
                        mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.LOST_POSITION");
                    } else if(IsPositionNotRtk(stat)) {
                        mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.LOST_RTK_STATUS");
                    }
                }
            }
        }
        // Saved last, so the next sentence compares against this one.
        mPrefStatusPos = stat;

    }

    boolean IsNoPosition(int status) {
        return (status == Gps.NONE_SOLUTION)?true:false;

    }

    boolean IsPositionHasBeenComputed(int status) {
        return (status != Gps.NONE_SOLUTION)?true: false;
    }

    /**
     * RAW and DGPS count as a fix without RTK; RTK_FIXED and RTK_FLOAT count as RTK.
     */
    boolean IsPositionNotRtk(int status) {
        return (status == Gps.RAW_SOLUTION || status == Gps.DGPS_SOLUTION)?true: false;
    }

    boolean IsPositionRtk(int status) {
        return (status == Gps.RTK_FIXED_SOLUTION || status == Gps.RTK_FLOAT_SOLUTION)?true: false;
    }

    /**
     * Field 7 is speed over ground in knots, so 10 knots * 1.852 = 18.52 km/h and / 3.6 = 5.14 m/s
     * is stored. Field 8 is the course, kept as given; unparsed fields give 0.
     */
    void ParseRmcMessage(String str) {
        String strTemp[];
        double rawSpeed = 0, course = 0;
        strTemp = str.split("[,]", -1);
        for (int i = 0; i < strTemp.length; i++) {
            switch (i) {
                case 7:
                    try {
                        rawSpeed = Double.parseDouble(strTemp[7]);
                        rawSpeed *= 1.852;
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 8:
                    try {
                        course = Double.parseDouble(strTemp[8]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                default:
                    break;
            }
        }
        pos.mSpeed = (float)(rawSpeed / 3.6);

        pos.mCourse = (float)course;


    }

    /**
     * Writes one binary block of a FIL,GET reply through transferAtlLog and reports download
     * progress.
     */
    void ParseFilGetMessage(byte[] str) {
        int len = 0;
        int indexMessage = 0;
        byte command[] = new byte[4];
        boolean bEOF = false;
        double persent = 0.0;

        // The block length is two bytes, high byte first: 0x01 then 0x00 gives 256.
        int byte0 = str[LENGTH_HEADER_PASHR_FIL_GET];
        int byte1 = str[LENGTH_HEADER_PASHR_FIL_GET + 1];
        byte0 = byte0 & 0xFF;
        byte1 = byte1 & 0xFF;
        len = byte0 * 256 + byte1;


        // A zero flag byte marks the last block of the file.
        if(str[LENGTH_HEADER_PASHR_FIL_GET + 2] == 0) {
            bEOF = true;
        }
        else {
            bEOF = false;
        }

        command[0] = str[LENGTH_HEADER_PASHR_FIL_GET + 3];
        command[1] = str[LENGTH_HEADER_PASHR_FIL_GET + 4];
        command[2] = str[LENGTH_HEADER_PASHR_FIL_GET + 5];
        command[3] = str[LENGTH_HEADER_PASHR_FIL_GET + 6];
        // The 4-byte block index is read big-endian and handed to transferAtlLog with the data.
        indexMessage = Gps.byteArrayToInt(command, true);
        try {
            // This requires startFileTransfer to have set transferAtlLog. After a write fails the
            // file is closed, so no later block is written and no progress or end is reported.
            transferAtlLog.add(str, LENGTH_HEADER_PASHR_FIL_GET + 7, len, bEOF, indexMessage);
        } catch (IOException ex) {
            transferAtlLog.close();
            return;
        }

        if(!bEOF) {
            persent = (double) transferAtlLog.getCurrentOffset() / (double) transferAtlLog.getSizeTransmittingFile();
            persent *= 100.0;
        } else {
            persent = 100.0;
        }

        // Progress is broadcast for the last block and for each block whose index, as counted by
        // transferAtlLog, is a multiple of 10. The value is the written offset as a percentage of
        // the file size, and 100 at the end.
        if(bEOF || transferAtlLog.getIndexMessage() % 10 == 0) {
            Intent intent = new Intent("com.renveren.gnssloader.ATL_RESULT_CODE_WORK");
            intent.putExtra("com.renveren.gnssloader.PARAMETER_ATL_RESULT_CODE_WORK", persent);
            mGpsBroadcast.send(intent);
        }

    }

    /**
     * Handles one listing line: field 3 is the file count, 4 the line index, 5 the name, 6 the
     * size (-1 when empty), 7 the date as ddmmyyyy and 8 the time as hhmmss, read as UTC.
     */
    void ParseFilLstMessage(String str) {
        int indexMessage = 0;
        int number = 0;

        DataFile dataFile = null;

        String nameFile = "";
        Date date = null;
        int size = -1;
        String strTemp[];


        strTemp = str.split("[,]",-1);

        // These parses have no exception handler, so a malformed line throws NumberFormatException
        // or StringIndexOutOfBoundsException out through getLocation.
        number = Integer.parseInt(strTemp[3]);
        if(number > 0) {
            indexMessage = Integer.parseInt(strTemp[4]);
            nameFile = strTemp[5];

            if(!strTemp[6].isEmpty()) {
                size = Integer.parseInt(strTemp[6]);
            }

            String strDate = strTemp[7];
            String strTime = strTemp[8];
            int day = Integer.parseInt(strDate.substring(0,2));
            int month = Integer.parseInt(strDate.substring(2,4));
            int year = Integer.parseInt(strDate.substring(4,8));
            int hour = Integer.parseInt(strTime.substring(0,2));
            int minute = Integer.parseInt(strTime.substring(2,4));
            int second = Integer.parseInt(strTime.substring(4,6));
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.set(year, month - 1, day, hour, minute, second);
            date = calendar.getTime();
            // Index 0 starts a new listing, dropping the entries of an earlier one.
            if(indexMessage == 0) {
                listOfFiles.clear();
            }

            listOfFiles.setClaimedFile(number);
            listOfFiles.Add(nameFile, size, date);

        } else {
            listOfFiles.clear();
        }

        // After the last line, or at once for an empty listing, the last entry is broadcast; an
        // empty DataFile is sent when the list has none.
        if((number == 0 || indexMessage == (number - 1))) {
            dataFile = listOfFiles.getLastData();
            if(dataFile == null) {
                dataFile = new DataFile();
            }
            Intent intent = new Intent("com.renveren.gnssloader.LAST_ATL_LOG_FILE");
            intent.putExtra("com.renveren.gnssloader.PARAMETER_LAST_ATL_LOG_FILE_DATA", dataFile);
            mGpsBroadcast.send(intent);
        }

    }

    void ParsePmgngo(String str) {
        Log.d(TAG, "Parse PMGNGO");
        setPmgnGo(true);
    }

    /**
     * Handles each FIL,WRT reply during a firmware upload. It maps the error code, then sends the
     * next block, repeats the last one, sends the interrupt block, or ends the upload and restores
     * the baud rate.
     */
    void ParseFilWrtMessage(String str) {
        String strTemp[], strTemp2[];
        int errNumber = -1;
        boolean bRepeat = false;


        if (DBG) {
            Log.d(TAG, str);
        }

        // If the previous reply was already handled with the interrupt flag set, the state is
        // INTERRUPTED_PROCESS, and this reply ends the upload without being parsed.
        if(mSendFirmwareFileThread != null && mFlagInterruptedTransferFirmwareLoadingFile) {
            if (mErrorTransferFileData == ErrorTransferFileData.INTERRUPTED_PROCESS) {
                stopFirmwareFileThread();
                return;
            }
        }

        strTemp = str.split("[,]", -1);

        try {
            // The code is field 3 before the checksum. A reply with too few fields counts as
            // UNKNOWN_ERROR, while a non-numeric code throws NumberFormatException to the caller.
            strTemp2 = strTemp[3].split("\\*",-1);
            errNumber = Integer.parseInt(strTemp2[0]);
            if(errNumber > 0) {
                Log.d(TAG, str);
            }
            switch(errNumber) {
                case 0:
                    mErrorTransferFileData = ErrorTransferFileData.NO_ERROR;
                    break;
                case 1:
                    mErrorTransferFileData = ErrorTransferFileData.BAD_COMMAND;
                    break;
                case 2:
                    mErrorTransferFileData = ErrorTransferFileData.OPEN_FAILED;
                    break;
                case 3:
                    mErrorTransferFileData = ErrorTransferFileData.CLOSE_FAILED;
                    break;
                case 4:
                    mErrorTransferFileData = ErrorTransferFileData.SD_CARD_NOT_INSERTED;
                    break;
                case 5:
                    mErrorTransferFileData = ErrorTransferFileData.BAD_CHECKSUM;
                    break;
                case 6:
                    mErrorTransferFileData = ErrorTransferFileData.FILE_NOT_OPENED;
                    break;
                case 7:
                    mErrorTransferFileData = ErrorTransferFileData.MEMORY_FULL;
                    break;
                case 8:
                    mErrorTransferFileData = ErrorTransferFileData.BAD_FILE_POSITION;
                    break;
                case 9:
                    mErrorTransferFileData = ErrorTransferFileData.FORCED_TO_CLOSE;
                    break;
                case 10:
                    mErrorTransferFileData = ErrorTransferFileData.USB_NOT_INSERTED;
                    break;
                case 11:
                    mErrorTransferFileData = ErrorTransferFileData.NO_ERROR;
                    // Code 11 is treated as success but asks for the same block again.
                    bRepeat = true;
                    break;
                default:
                    mErrorTransferFileData = ErrorTransferFileData.UNKNOWN_ERROR;
                    break;
            } // end switch(errNumber)
        } catch (ArrayIndexOutOfBoundsException ex) {
            mErrorTransferFileData = ErrorTransferFileData.UNKNOWN_ERROR;
        }

        // An interrupt request overrides whatever code the receiver sent.
        if(mFlagInterruptedTransferFirmwareLoadingFile) {
            mErrorTransferFileData = ErrorTransferFileData.INTERRUPTED_PROCESS;
        }


        if(mSendFirmwareFileThread != null) // Work change firmware
        {
            if(mErrorTransferFileData == ErrorTransferFileData.NO_ERROR) {
                int portion = mSendFirmwareFileThread.getIndexPortion();
                WriteFirmwareFile.Operation operation = WriteFirmwareFile.Operation.STANDART;

                int lengt = mSendFirmwareFileThread.getLengtFile();
                // Step between progress broadcasts, in block indexes: a file of 4194304 bytes
                // gives 4194304 / 2048 / 100 = 20, so every 20th block reports. Small files give
                // 0, which is raised to 1 so that every block reports.
                int persent = lengt / 2048 / 100;
                if(persent <= 0) {
                    persent = 1;
                }
                if(portion % persent == 0 || mSendFirmwareFileThread.isEndFile()) {
                    if(!bRepeat) {
                        int offset = mSendFirmwareFileThread.getOffset();

                        Intent intent = new Intent("com.renveren.gnssloader.PERCENTAGE_OF_WORK_PERFORMED");
                        // Percentage of bytes sent: an offset of 1048576 in a 4194304-byte file
                        // gives 25. Replies with code 11 send no progress.
                        intent.putExtra("com.renveren.gnssloader.PARAMETER_PERCENTAGE_OF_WORK_PERFORMED", (int) ((double) offset * 100 / (double) lengt));
                        mGpsBroadcast.send(intent);


                        //  Receiving firmware binary from a completed transmission
                        if (mSendFirmwareFileThread.isEndFile()) {

                            // Upload finished: the thread is stopped and cleared before the baud
                            // rate restore starts. The return skips stopFirmwareFileThread, so the
                            // result is sent only once.
                            mSendFirmwareFileThread.stopProcess();
                            mSendFirmwareFileThread = null;
                            setDefaultBaudRateAndSentParameters("com.renveren.gnssloader.RESULT_CODE_WORK",
                                    "com.renveren.gnssloader.PARAMETER_RESULT_CODE_WORK", mErrorTransferFileData.ordinal());
                            String outStr = "End transfer.No error " + String.format("length=%d", lengt);
                            Log.d(TAG, outStr);

                            return;
                        }
                    }
                }
                // A repeat request, or more data still to send, keeps the upload going with the
                // same or the next block.
                if(bRepeat || !mSendFirmwareFileThread.isEndFile()) {
                    if(bRepeat) {
                        operation = WriteFirmwareFile.Operation.REPEAT_LAST_ATTEMP;
                    }
                    mSendFirmwareFileThread.enableSendPortionFile(operation);
                    return;
                }
           }

            // After an interrupt request the thread sends one INTERRUPT block; the reply to it
            // ends the upload through the check at the top.
            if(mFlagInterruptedTransferFirmwareLoadingFile) {
                if(!mSendFirmwareFileThread.isEndFile()) {
                    mSendFirmwareFileThread.enableSendPortionFile(WriteFirmwareFile.Operation.INTERRUPT);
                    return;
                }
            }

            // Any error code, or an interrupt after the file is already done, ends the upload with
            // the current state as the result.
            stopFirmwareFileThread();
        }
    }

    /**
     * Stops the upload thread and starts the background restore that broadcasts RESULT_CODE_WORK
     * with the ordinal of mErrorTransferFileData; it does nothing when no upload runs.
     */
    void stopFirmwareFileThread() {
        if(mSendFirmwareFileThread != null) {
            mSendFirmwareFileThread.stopProcess();
            mSendFirmwareFileThread = null;

            setDefaultBaudRateAndSentParameters("com.renveren.gnssloader.RESULT_CODE_WORK",
                    "com.renveren.gnssloader.PARAMETER_RESULT_CODE_WORK", mErrorTransferFileData.ordinal());
        }
    }

    /**
     * Runs on a new thread because it sleeps for seconds. Up to 5 times it calls
     * GpsThread.setDefaultBaudRate and checks that a PRT reply comes back within 8000 ms. After a
     * failed try the port is switched to 921600 before the next one, and after five failures to
     * 115200. The intent is sent after the loop in every case.
     */
    public void setDefaultBaudRateAndSentParameters(final String strNameAction, final String nameParam, final int param) {
        final boolean DBG_LOCAL = true;
        thrSetDefaultBaudRateAndSentParameters = new Thread() {
            @Override
            public void run() {
                final int TRY_AGAIN = 5;
                boolean rc = false;
                for(int i = 0; i < TRY_AGAIN; i++) {
                    GpsThread.setDefaultBaudRate();
                    clearPashrPrtCome();
                    // The flag is cleared before the query, so only a reply to this query ends the
                    // wait.
                    GpsThread.mListOfGpsCommands.queryPrtMessage();
                    rc = waitPashrPrt(8000);
                    if (rc) {
                        if (DBG_LOCAL) {
                            String outString = "Set 115200 baudrate is OK";
                            Log.d(TAG, outString);
                        }
                        break;
                    }else {
                        GNSSJni.changeBaudRate(921600);
                        if (DBG_LOCAL) {
                            String outString = String.format("Cannot set 115200 baudrate %d attemp", i + 1);
                            Log.d(TAG, outString);
                        }
                    }
                }


                if(!rc){
                    GNSSJni.changeBaudRate(115200);
                }

                Intent intent = new Intent(strNameAction);
                intent.putExtra(nameParam, param);
                String outStr = String.format("End transfer.Code error %d", param);
                Log.d(TAG, outStr);

                mGpsBroadcast.send(intent);

            }
        };
        thrSetDefaultBaudRateAndSentParameters.start();
    }

    public Thread getSetDefaultBaudRateAndSentParameters() {return thrSetDefaultBaudRateAndSentParameters;}

    /**
     * Sleeps before the first check, so it always waits at least 250 ms; with timeMs 8000 it gives
     * up after 33 sleeps, about 8250 ms.
     */
    boolean waitPashrPrt(int timeMs) {
        final int TIME_INIRVAL_WAIT_ANSWER = 250;
        boolean rc = false;
        int timeWait = 0;

        do {
            SystemClock.sleep(TIME_INIRVAL_WAIT_ANSWER);
            timeWait += TIME_INIRVAL_WAIT_ANSWER;
            if (getPashrPrtCome()) {
                rc = true;
                break;
            } else {
                if (timeWait > timeMs) {
                    break;
                }
            }
        } while (true);
        return rc;
    }

    /**
     * Appends the ids marked 'U' in a PASHR satellite status sentence to the in-use list, shifting
     * each id into the program-wide range of its constellation.
     */
    void ParseSystemSatelliteStatus(String str) {
        if (DBG) {
            Log.d(TAG, str.substring(0, str.length() - 2));
        }
        int svIdOffset;
        boolean sbas;
        // The sentence type picks the offset, so an SQZ id of 3 becomes QZSS_MIN + 2; an unknown
        // type uses offset 0.
        if (str.startsWith("PASHR,SGA,", 1)) {
            svIdOffset = Satellites.GALILEO_MIN - 1;
            sbas = false;
        } else if (str.startsWith("PASHR,SQZ,", 1)) {
            svIdOffset = Satellites.QZSS_MIN - 1;
            sbas = false;
        } else if (str.startsWith("PASHR,SBD,", 1)) {
            svIdOffset = Satellites.BEIDOU_MIN - 1;
            sbas = false;
        } else if (str.startsWith("PASHR,SGL,", 1)) {
            svIdOffset = Satellites.GLONASS_MIN - 1;
            sbas = false;
        } else if (str.startsWith("PASHR,SBD,", 1)) {
            svIdOffset = Satellites.BEIDOU_MIN - 1;
            sbas = false;
        } else if (str.startsWith("PASHR,SSB,", 1)) {
            svIdOffset = Satellites.SBAS_MIN - 1;
            sbas = true;
        } else {
            svIdOffset = 0;
            sbas = false;
        }
        int mSatTemp[] = satInfo.mSatInUse;
        int nSatUse = 0;
        for (int i = 0; i < mSatTemp.length; i++) {
            if (mSatTemp[i] > 0) {
                nSatUse++;
            } else {
                break;
            }
        }
        String strTemp[] = str.split("[,]", -1);
        int nSats = 0;
        // Field 2 is the number of satellites; 0, empty or unparsable ends the call with nothing
        // added.
        if (!strTemp[2].isEmpty()) {
            try {
                nSats = Integer.parseInt(strTemp[2]);
            } catch (NumberFormatException ex) {

            }
        }
        if (nSats <= 0) {
            return;
        }
        // Each satellite occupies 8 fields starting at field 3: id first, usage flag at field 9
        int svId = 0;
        // Example: with 2 satellites the ids are fields 3 and 11 and the flags fields 9 and 17;
        // the count stops the scan after the second flag even if more fields follow.
        for (int i = 3; i < strTemp.length; i++) {
            if ((i - 3) % 8 == 0) {
                try {
                    if (!strTemp[i].isEmpty()) {
                        svId = Integer.parseInt(strTemp[i]) + svIdOffset;
                        // For SBAS, an id that goes past SBAS_MAX after the offset is placed in
                        // the second range starting at SBAS_MIN2 instead.
                        if (sbas && svId > Satellites.SBAS_MAX) {
                            svId = Integer.parseInt(strTemp[i]) + Satellites.SBAS_MIN2 - 1;
                        }
                    } else {
                        svId = 0;
                    }
                } catch (NumberFormatException ex) {
                    svId = 0;
                }
            } else if ((i - 9) % 8 == 0) {
                // Only satellites flagged U with a positive id are added, and never past slot 199,
                // which keeps the terminator.
                if (strTemp[i].equals("U") && nSatUse < satInfo.mSatInUse.length - 1 && svId > 0) {
                    satInfo.mSatInUse[nSatUse++] = svId;
                }
                if (--nSats <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Adds up to four satellites from one GSV sentence to the view arrays, converting ids into the
     * program-wide numbering chosen by the talker.
     */
    void ParseGsvMessage(String str) {
        int sbasShift = Satellites.SBAS_MIN2 - Satellites.SBAS_MIN;
        int svIdOffset;
        boolean sbas;
        if (str.startsWith("GS", 1)) {
            svIdOffset = Satellites.SBAS_MIN - 1;
            sbas = true;
        } else if (str.startsWith("GA", 1)) {
            svIdOffset = Satellites.GALILEO_MIN - 1;
            sbas = false;
        } else if (str.startsWith("GQ", 1)) {
            svIdOffset = Satellites.QZSS_MIN - 1;
            sbas = false;
        } else if (str.startsWith("GB", 1)) {
            svIdOffset = Satellites.BEIDOU_MIN - 1;
            sbas = false;
        } else if (str.startsWith("GI", 1)) {
            svIdOffset = Satellites.IRNSS_MIN - 1;
            sbas = false;
        } else {
            svIdOffset = 0;
            sbas = false;
        }
        String strTemp[] = str.split("[,]", -1);
        // Groups of id, elevation, azimuth, snr for up to 4 satellites
        int values[] = {0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1, -1, 0};
        // count is the number of fields from 4 onward, so a full GSV with 16 such fields gives 4
        // satellites, and count / 4 leaves out a trailing partial group. Elevation and azimuth
        // stay -1 when their field is empty.
        int count = 0;
        for (int i = 0; i < strTemp.length; i++) {
            if (i == 3) {
                try {
                    Integer.parseInt(strTemp[3]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {

                }
            } else if (i >= 4) {
                count++;
                try {
                    if (i != strTemp.length - 1) {
                        values[count - 1] = Integer.parseInt(strTemp[i]);
                    } else {
                        values[count - 1] = Integer.parseInt(strTemp[i].split("\\*", -1)[0]);
                    }
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {

                }
            }
        }
        int index = 0;
        try {
            for (int n = 0; n < count / 4; n++) {
                int svId = values[index++];
                // An id within SBAS_MIN..SBAS_MAX from another talker turns on SBAS handling for
                // the rest of this sentence.
                if (!sbas && svId >= Satellites.SBAS_MIN && svId <= Satellites.SBAS_MAX) {
                    sbas = true;
                }
                int svIdWithOffset = svId + svIdOffset;
                int satelliteId;
                // SBAS ids that land above SBAS_MAX are moved by sbasShift into the second SBAS
                // range.
                if (sbas && svIdWithOffset > Satellites.SBAS_MAX) {
                    satelliteId = svId + sbasShift;
                } else {
                    satelliteId = svIdWithOffset;
                }
                if (mIsSatelliteInTheGGaMessageUsedSolution && sbas
                        && pos.mBaseId == svIdWithOffset + Satellites.SBAS_CORRECTION
                        && pos.mStatus == DGPS_SOLUTION && pos.mBaseId >= Satellites.BASE_ID_FOR_SBAS_MIN
                        && pos.mBaseId <= Satellites.BASE_ID_FOR_SBAS_MAX) {
                    int countUseSat = satInfo.CalcCountUseSat();
                    if (countUseSat < MAX_NUMBER_SATELLITES_IN_USE) {
                        satInfo.mSatInUse[countUseSat] = satelliteId;
                    }
                }
                // The view list grows across sentences until ClearNmeaData; if it runs past the
                // array end, the exception handler empties it.
                satInfo.mSatId[satInfo.mNsatView] = satelliteId;
                satInfo.mSatElv[satInfo.mNsatView] = values[index++];
                satInfo.mSatAzm[satInfo.mNsatView] = values[index++];
                satInfo.mSatSnr[satInfo.mNsatView] = values[index++];
                satInfo.mNsatView++;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            satInfo.mNsatView = 0;
            Log.d(TAG, "ArrayIndexOutOfBoundsException\n");
        }
    }

    /**
     * XORs the characters between '$' and the last '*' and compares the result with the two hex
     * digits after it. Example: "$AB*03" passes because 'A' ^ 'B' = 0x03. At least two characters
     * must follow '*'.
     */
    boolean CheckNmeaMsg(String str) {
        try {
            int posStar = str.lastIndexOf("*");
            if (posStar > 1 && posStar < str.length() - 2) {
                byte checkSum = (byte) str.charAt(1);
                for (int i = 2; i < posStar; i++) {
                    checkSum ^= (byte) str.charAt(i);
                }
                if (checkSum == (byte) Integer.parseInt(str.substring(posStar + 1, posStar + 3), 16)) {
                    return true;
                }
            }
            return false;
        } catch (NumberFormatException ex) {
            return false;
        } catch (NullPointerException ex) {
            return false;
        }
    }

    /**
     * Byte form of the checksum test used by the assemblers: it searches back from the end for
     * '*', then XORs bytes 1 up to it. With no '*', the two bytes parsed as hex are the first two
     * of the buffer, '$' and one more, which fail, so the result is false.
     */
    boolean CheckNmeaMsg(byte[] buf, int length) {
        int posStar = length - 1;
        while (true) {
            if (posStar <= 0) {
                posStar = -1;
                break;
            }
            if (buf[posStar] == '*') {
                break;
            }
            posStar--;
        }
        // At least three bytes must follow '*', the two hex digits and the line ending, so "*hh\n"
        // is the shortest tail accepted.
        if (posStar < length - 3) {
            byte checkSum = buf[1];
            for (int i = 2; i < posStar; i++) {
                checkSum ^= buf[i];
            }
            String strCheckSum = new String(buf, posStar + 1, 2);
            int value;
            try {
                value = Integer.parseInt(strCheckSum, 16);
            } catch (NumberFormatException ex) {
                return false;
            }
            if (checkSum == (byte) value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the status byte and every byte after it up to the checksum position (status, type,
     * length and data) and compares the low 8 bits with the byte stored there. Example: length 2
     * puts the checksum at index 6.
     */
    boolean CheckDcolMsg(byte[] buf) {
        boolean rc = false;
        try {
            int posCheckSum = (buf[DCOL_OFFSET_LENGTH] & 0xff) + DCOL_OFFSET_LENGTH + 1;
            byte checkSum = buf[DCOL_OFFSET_STATUS];
            for (int i = DCOL_OFFSET_STATUS + 1; i < posCheckSum; i++) {
                checkSum += buf[i];
            }
            if (checkSum == buf[posCheckSum]) {
                rc = true;
            }
        } catch (ArrayIndexOutOfBoundsException ex) {

        }
        return rc;
    }

    /**
     * Builds one log line per array for the satellites in view; the used-id line reads mSatInUse
     * at the same index, so it shows at most mNsatView entries.
     */
    void OutPutSatInfo() {
        String strCount = String.format("Count satellites Use/View: %d/%d\n", satInfo.mNsats, satInfo.mNsatView);
        String strAzm = "Satellites Azm ";
        String strUsedFlags = "Satellites Used(Flags) ";
        String strUsedId = "Satellites Used(Id) ";
        String strSnr = "Satellites Snr ";
        String strElev = "Satellites Elev ";
        String strId = "Satellites ID ";
        for (int i = 0; i < satInfo.mNsatView; i++) {
            strId += String.format("%d,", satInfo.mSatId[i]);
            strAzm += String.format("%d,", satInfo.mSatAzm[i]);
            strElev += String.format("%d,", satInfo.mSatElv[i]);
            strSnr += String.format("%d,", satInfo.mSatSnr[i]);
            strUsedFlags += String.format("%d,", satInfo.mFlagSatUse[i] ? 1 : 0);
            if (satInfo.mSatInUse[i] > 0) {
                strUsedId += String.format("%d,", satInfo.mSatInUse[i]);
            }
        }
        if (DBG) {
            Log.d(TAG, strId + "\n");
        }
        if (DBG) {
            Log.d(TAG, strUsedFlags + "\n");
        }
        if (DBG) {
            Log.d(TAG, strAzm + "\n");
        }
        if (DBG) {
            Log.d(TAG, strElev + "\n");
        }
        if (DBG) {
            Log.d(TAG, strSnr + "\n");
        }
        if (DBG) {
            Log.d(TAG, strUsedId + "\n");
        }
    }

    /**
     * Copies the current epoch into location, with satellite arrays and status values in its
     * extras. It lowers pos.mAlt in place, so a second call before the next GGA lowers it again.
     */
    void PutData(Location location) {
        int countUseSat = satInfo.CalcCountUseSat();
        // A mismatch between the GGA count and the in-use list is only logged, never corrected.
        if (satInfo.mNsats != countUseSat && DBG) {
            Log.d(TAG, "Count use satellites in GGA and GSA messages is not equal\n");
        }
        satInfo.FillSatUse();
        location.setLatitude(pos.mLat);
        location.setLongitude(pos.mLon);
        if (!IsNoPosition(pos.mStatus)) {
            double antennaHeight = getAntennaHeight();
            ListOfGpsCommands listOfGpsCommands = GpsThread.getListOfGpsCommands();
            if (listOfGpsCommands != null) {
                // The user antenna height and the value from getDistL1PhaseCenterArp are both
                // subtracted, and only while a fix exists.
                pos.mAlt -= antennaHeight + listOfGpsCommands.getDistL1PhaseCenterArp();
            }
        }
        location.setAltitude(pos.mAlt);
        // Accuracy is the GST horizontal value, which stays 0 until a GST sentence arrives.
        location.setAccuracy(pos.mHrms);
        location.setSpeed(pos.mSpeed);
        location.setBearing(pos.mCourse);
        location.setTime(pos.mTime);
        Bundle extras = location.getExtras();
        if (extras == null) {
            extras = new Bundle();
        }
        // Arrays already present in the extras are reused and overwritten in full, 201 entries
        // each; readers use SATELLITES_VIEW_KEY to know how many entries are valid.
        boolean[] satellitesUse = extras.getBooleanArray(SATELLITES_USE_KEY);
        if (satellitesUse == null) {
            satellitesUse = new boolean[satInfo.mFlagSatUse.length];
        }
        System.arraycopy(satInfo.mFlagSatUse, 0, satellitesUse, 0, satellitesUse.length);
        extras.putBooleanArray(SATELLITES_USE_KEY, satellitesUse);
        int[] satellitesSnr = extras.getIntArray(SATELLITES_SNR_KEY);
        if (satellitesSnr == null) {
            satellitesSnr = new int[satInfo.mSatSnr.length];
        }
        System.arraycopy(satInfo.mSatSnr, 0, satellitesSnr, 0, satellitesSnr.length);
        extras.putIntArray(SATELLITES_SNR_KEY, satellitesSnr);
        int[] satellitesElv = extras.getIntArray(SATELLITES_ELV_KEY);
        if (satellitesElv == null) {
            satellitesElv = new int[satInfo.mSatElv.length];
        }
        System.arraycopy(satInfo.mSatElv, 0, satellitesElv, 0, satellitesElv.length);
        extras.putIntArray(SATELLITES_ELV_KEY, satellitesElv);
        int[] satellitesAzm = extras.getIntArray(SATELLITES_AZM_KEY);
        if (satellitesAzm == null) {
            satellitesAzm = new int[satInfo.mSatAzm.length];
        }
        System.arraycopy(satInfo.mSatAzm, 0, satellitesAzm, 0, satellitesAzm.length);
        extras.putIntArray(SATELLITES_AZM_KEY, satellitesAzm);
        int[] satellitesId = extras.getIntArray(SATELLITES_ID_KEY);
        if (satellitesId == null) {
            satellitesId = new int[satInfo.mSatId.length];
        }
        System.arraycopy(satInfo.mSatId, 0, satellitesId, 0, satellitesId.length);
        extras.putIntArray(SATELLITES_ID_KEY, satellitesId);
        extras.putInt(SATELLITES_VIEW_KEY, satInfo.mNsatView);
        extras.putFloat(VRMS_KEY, pos.mVrms);
        extras.putFloat(AGE_KEY, pos.mAge);
        extras.putInt(STATUS_KEY, pos.mStatus);
        extras.putInt(SATELLITES_KEY, satInfo.mNsats);
        extras.putFloat(PDOP_KEY, pos.mPdop);
        extras.putDouble(GEOIDAL_SEPARATION_KEY, pos.mGeoidSepar);
        extras.putInt(BATTERY_KEY, mStatusPwrAnt);
        extras.putInt(BATTERY_KEY_2, mStatusPwrAntTwo);
        extras.putInt(STATION_ID_KEY, pos.mBaseId);
        extras.putInt(EXTERNAL_POWER_KEY, mExternalPowerStatus);
        extras.putString(GGA_MSG_KEY, mMsgGga);
        if (mStrVersionApplication == null) {
            mStrVersionApplication = mGpsBroadcast.GetApplicationVersion();
        }
        if (mStrVersionApplication != null) {
            extras.putString(VERSION_APPLICATION_KEY, mStrVersionApplication);
        }
        location.setExtras(extras);
    }

    /**
     * The three WriteConfigLog variants write while holding the instance lock. They do nothing
     * before StartConfigLog or after StopConfigLog and drop any IOException, so a failing log
     * never stops parsing.
     */
    synchronized void WriteConfigLog(byte[] buf) {
        if (mConfigLogStream != null && buf.length > 0) {
            try {
                mConfigLogStream.write(buf);
            } catch (IOException ex) {

            }
        }
    }

    /**
     * Writes only the first length bytes; an empty array is skipped even when length is 0.
     */
    synchronized void WriteConfigLog(byte[] buf, int length) {
        if (mConfigLogStream != null && buf.length > 0) {
            try {
                mConfigLogStream.write(buf, 0, length);
            } catch (IOException ex) {

            }
        }
    }

    synchronized void WriteConfigLog(int data) {
        if (mConfigLogStream != null) {
            try {
                mConfigLogStream.write(data);
            } catch (IOException ex) {

            }
        }
    }

    /**
     * Closes the stream and forgets it, so a later StartConfigLog can install a new one.
     */
    synchronized void StopConfigLog() {
        if (mConfigLogStream != null) {
            try {
                mConfigLogStream.close();
            } catch (IOException ex) {

            }
            mConfigLogStream = null;
        }
    }

    /**
     * Returns false when the file cannot be created; transferAtlLog then keeps its previous value.
     */
    boolean startFileTransfer(String fileName, int size) {
        try {
            transferAtlLog = new TransferAtlLog(fileName, size);
            return true;
        } catch (FileNotFoundException ex) {
            Log.d(TAG, "FileNotFoundException");
            return false;
        }
    }

    /**
     * The upload thread gets this Gps so the reply handling can drive it; the method returns false
     * only when the file cannot be opened.
     */
    public boolean startFirmwareLoading(String fileName) {
        try {
            mSendFirmwareFileThread = new SendFirmwareFileThread(fileName, this);
            mSendFirmwareFileThread.start();
            return true;
        } catch (FileNotFoundException ex) {
            return false;
        }
    }

    /**
     * Keeps the first stream: while one is installed, a new one is ignored and stays the caller's
     * to close.
     */
    synchronized void StartConfigLog(FileOutputStream configLogStream) {
        if (mConfigLogStream == null) {
            mConfigLogStream = configLogStream;
        }
    }

    /**
     * Returns the first REC mode other than U_MODE, polling every 100 ms. Call
     * clearRawDataRecordingMode before the query, or an old mode answers at once.
     */
    public RawDataRecordingMode waitRecMessage(int timeout) {
        int t = 0;
        while (true) {
            RawDataRecordingMode rawDataRecordingMode = getRawDataRecordingMode();
            if (rawDataRecordingMode != RawDataRecordingMode.U_MODE) {
                return rawDataRecordingMode;
            }
            if (t >= timeout) {
                if (DBG) {
                    Log.d(TAG, String.format(" Time query rec %d", 100));
                }
                return RawDataRecordingMode.U_MODE;
            }
            SystemClock.sleep(100);
            t += 100;
        }
    }

    /**
     * Returns the stored name as soon as it is non-null. The field starts as "" and the ANP parser
     * stores split fields, which are never null, so it returns at once unless the name was set to
     * null beforehand.
     */
    public String waitSetExternalAnntennaName(int timeout) {
        int t = 0;
        while (true) {
            String externalAntennaName = getExternalAntennaName();
            if (externalAntennaName != null) {
                return externalAntennaName;
            }
            if (t >= timeout) {
                if (DBG) {
                    Log.d(TAG, " Time query external antenna name");
                }
                return null;
            }
            SystemClock.sleep(20);
            t += 20;
        }
    }

    /**
     * Polls every 20 ms for a mode other than UNKNOWN_MODE; calling clearAtlDataRecordingMode
     * beforehand makes it wait for a fresh ATL reply.
     */
    public AtlDataRecordingMode waitAtlMessage(int timeout) {
        int t = 0;
        while (true) {
            AtlDataRecordingMode atlDataRecordingMode = getAtlDataRecordingMode();
            if (atlDataRecordingMode != AtlDataRecordingMode.UNKNOWN_MODE) {
                return atlDataRecordingMode;
            }
            if (t >= timeout) {
                Log.d(TAG, String.format(" Time query rec %d", 20));
                return AtlDataRecordingMode.UNKNOWN_MODE;
            }
            SystemClock.sleep(20);
            t += 20;
        }
    }

    /**
     * Returns {L1, L2, L-band} once all three have been answered (0 or 1) or the timeout has
     * passed; on timeout, unanswered bands are -1.
     */
    int[] waitRfBandData(int timeout) {
        int[] bands = new int[3];
        int t = 0;
        while (true) {
            int bandL1 = getRadioFrequenceband(TypeRadioFrequenceBand.RF_L1);
            int bandL2 = getRadioFrequenceband(TypeRadioFrequenceBand.RF_L2);
            int bandLband = getRadioFrequenceband(TypeRadioFrequenceBand.RF_LBAND);
            if (bandL1 >= 0 && bandL2 >= 0 && bandLband >= 0 || t >= timeout) {
                bands[0] = bandL1;
                bands[1] = bandL2;
                bands[2] = bandLband;
                return bands;
            }
            SystemClock.sleep(100);
            t += 100;
        }
    }

    /**
     * Same polling as waitRfBandData, for {GPS, GLONASS, Galileo, SBAS, BeiDou, QZSS} in that
     * order.
     */
    int[] waitConstellationTrackingData(int timeout) {
        int[] tracking = {-1, -1, -1, -1, -1, -1};
        int t = 0;
        while (true) {
            tracking[0] = getConstellationTracking(ConstellationTracking.GPS_TRACKING);
            tracking[1] = getConstellationTracking(ConstellationTracking.GLO_TRACKING);
            tracking[2] = getConstellationTracking(ConstellationTracking.GAL_TRACKING);
            tracking[3] = getConstellationTracking(ConstellationTracking.SBA_TRACKING);
            tracking[4] = getConstellationTracking(ConstellationTracking.BDS_TRACKING);
            tracking[5] = getConstellationTracking(ConstellationTracking.QZS_TRACKING);
            if (tracking[0] >= 0 && tracking[1] >= 0 && tracking[2] >= 0 && tracking[3] >= 0
                    && tracking[4] >= 0 && tracking[5] >= 0 || t >= timeout) {
                return tracking;
            }
            SystemClock.sleep(100);
            t += 100;
        }
    }

    /**
     * Waits for ParseRidMessage to finish a RID reply. clearEndProcessingPashqRid1Responce must
     * come before the query, since the flag stays true afterwards.
     */
    boolean waitEndingPashqRid1Processing(int timeout) {
        int t = 0;
        while (!mEndProcessingPashqRid1Responce) {
            if (t >= timeout) {
                return false;
            }
            SystemClock.sleep(100);
            t += 100;
        }
        return true;
    }

    /**
     * Persists the serial number, firmware version and all eight option dates, null ones included,
     * then calls setStatusLastOptionDate(true).
     */
    public void saveRtxRtkOptionAndProductKey() {
        PreferenceStore.storeSerialProductNumber(mGnssLoaderApplication, mProductSerialNumber);
        PreferenceStore.storeFirmwareVersionNumber(mGnssLoaderApplication, mStrMslFwVersion);
        PreferenceStore.storeExpirationDateFullRtk(mGnssLoaderApplication, mDateRtkOptions.mFullRtk);
        PreferenceStore.storeExpirationDateFlyingRtk(mGnssLoaderApplication, mDateRtkOptions.mFlyingRtk);
        PreferenceStore.storeExpirationDate7x2Rtk(mGnssLoaderApplication, mDateRtkOptions.m7x2Rtk);
        PreferenceStore.storeExpirationDate30x30Rtk(mGnssLoaderApplication, mDateRtkOptions.m30x30Rtk);
        PreferenceStore.storeExpirationDateCenterPointRtx(mGnssLoaderApplication, mDateRtxOptions.mCPRtx);
        PreferenceStore.storeExpirationDateRangePointRtx(mGnssLoaderApplication, mDateRtxOptions.mRPRtx);
        PreferenceStore.storeExpirationDateViewPointRtx(mGnssLoaderApplication, mDateRtxOptions.mVPRtx);
        PreferenceStore.storeExpirationDateFieldPointRtx(mGnssLoaderApplication, mDateRtxOptions.mFPRtx);
        mGnssLoaderApplication.setStatusLastOptionDate(true);
    }

    /**
     * Example: 0x01020304 gives {1, 2, 3, 4} big-endian and {4, 3, 2, 1} little-endian. The
     * shifted top-byte mask is sign-extended, but the byte cast keeps only the low 8 bits.
     */
    public static byte[] intToByteArray(int value, boolean bigEndian) {
        byte[] byteArray = new byte[4];
        if (bigEndian) {
            byteArray[0] = (byte) ((value & 0xFF000000) >> 24);
            byteArray[1] = (byte) ((value & 0x00FF0000) >> 16);
            byteArray[2] = (byte) ((value & 0x0000FF00) >> 8);
            byteArray[3] = (byte) ((value & 0x000000FF) >> 0);
        } else {
            byteArray[0] = (byte) ((value & 0x000000FF) >> 0);
            byteArray[1] = (byte) ((value & 0x0000FF00) >> 8);
            byteArray[2] = (byte) ((value & 0x00FF0000) >> 16);
            byteArray[3] = (byte) ((value & 0xFF000000) >> 24);
        }
        return byteArray;
    }

    /**
     * Adds every header byte, the packet type, every info byte and the first dataLength data
     * bytes, keeping the low 8 bits; signed addition gives the same low byte as unsigned.
     */
    static byte getCheckSum(byte[] header, byte packetType, byte[] info, byte[] data, int dataLength) {
        int sum = 0;
        for (int i = 0; i < header.length; i++) {
            sum += header[i];
        }
        sum += packetType;
        for (int i = 0; i < info.length; i++) {
            sum += info[i];
        }
        for (int i = 0; i < dataLength; i++) {
            sum += data[i];
        }
        return (byte) sum;
    }

    /**
     * Polls every 50 ms for a final UPL result and returns NONE on timeout. Call clearUploadRet
     * first, or a result from an earlier upload returns at once.
     */
    public UploadRet waitEndUploadFirmware(int timeout) {
        int t = 0;
        while (true) {
            UploadRet uploadRet = getUploadRet();
            if (uploadRet == UploadRet.FAIL || uploadRet == UploadRet.REBOOT || uploadRet == UploadRet.OK) {
                return uploadRet;
            }
            if (t >= timeout) {
                return UploadRet.NONE;
            }
            SystemClock.sleep(50);
            t += 50;
        }
    }

    /**
     * Resets the state itself, then polls every 300 ms and returns UNKNOWN on timeout.
     */
    public UploadState waitEndQueryUploadState(int timeout) {
        clearUploadState();
        int t = 0;
        while (true) {
            UploadState uploadState = getUploadState();
            if (uploadState == UploadState.GET || uploadState == UploadState.NONE) {
                return uploadState;
            }
            if (t >= timeout) {
                return UploadState.UNKNOWN;
            }
            SystemClock.sleep(300);
            t += 300;
        }
    }

    TeriasatInfo getTeriasatInfo() {
        return mTeriasatInfo;
    }

    /**
     * The module counts as installed when the text starts with "$PASHR,TRS,1", and that flag is
     * saved to preferences even when false. Field 3 is the version and field 4 a date laid out as
     * dd?mm?yyyy. Field 5 is a license flag whose first digit 1 means valid, and field 6 is the
     * license expiry in the same date layout, read as UTC midnight.
     */
    void ParseTrsMessage(String str) {
        Log.d(TAG, "ParseTrsMessage");
        Log.d(TAG, str);
        boolean installed = str.startsWith("$PASHR,TRS,1");
        mTeriasatInfo.clear();
        mTeriasatInfo.mInstalled = installed;
        PreferenceStore.storeStatusTeriasat(mGnssLoaderApplication, installed);
        String strTemp[] = str.split("[,]", -1);
        if (mTeriasatInfo.mInstalled) {
            for (int i = 0; i < strTemp.length; i++) {
                switch (i) {
                    case 3:
                        try {
                            mTeriasatInfo.mVersionNumber = strTemp[i];
                            PreferenceStore.storeTeriasatVersionNumber(mGnssLoaderApplication, strTemp[i]);
                        } catch (ArrayIndexOutOfBoundsException ex) {

                        }
                        break;
                    case 4:
                        try {
                            String strDate = strTemp[i];
                            // Date text shorter than 10 characters leaves the date null.
                            if (strDate != null && strDate.length() >= 10) {
                                int day = Integer.parseInt(strDate.substring(0, 2));
                                int month = Integer.parseInt(strDate.substring(3, 5));
                                int year = Integer.parseInt(strDate.substring(6, 10));
                                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                calendar.clear();
                                calendar.set(year, month - 1, day);
                                mTeriasatInfo.mVersionDate = calendar.getTime();
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {

                        }
                        break;
                    case 5:
                        try {
                            String strLicense = strTemp[i];
                            if (strLicense != null && strLicense.length() >= 1) {
                                mTeriasatInfo.mLicense = Integer.parseInt(strLicense.substring(0, 1)) == 1;
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {

                        }
                        break;
                    case 6:
                        try {
                            if (mTeriasatInfo.mLicense) {
                                String strDate = strTemp[i];
                                if (strDate != null && strDate.length() >= 10) {
                                    int day = Integer.parseInt(strDate.substring(0, 2));
                                    int month = Integer.parseInt(strDate.substring(3, 5));
                                    int year = Integer.parseInt(strDate.substring(6, 10));
                                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                                    calendar.clear();
                                    calendar.set(year, month - 1, day);
                                    mTeriasatInfo.mLicenseExpDate = calendar.getTime();
                                }
                            }
                        } catch (ArrayIndexOutOfBoundsException ex) {

                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    void ParseDtmMessage(String str) {
    }

    void ParseRetIdle(byte[] buf) {
    }

    boolean waitMessageListOfFiles(int timeout) {
        return true;
    }


    /**
     * Field 3 sets the status (NC, CON, SHR or UNK, while other text keeps the old one) and field
     * 4 the signal level before '*'. The status ordinal and level are broadcast after every such
     * sentence.
     */
    void ParseAstMessageExtAnt(String str) {
        Log.d(TAG, str);

        String strTemp[];

        strTemp = str.split("[,]", -1);

        for (int i = 0; i < strTemp.length; i++) {

            switch (i) {
                case 3: // for AST_EXT Status
                {
                    if(strTemp[i].equalsIgnoreCase("NC")) {
                        setExternalAntennaStatus(ExternalAntennaStatus.NCON);
                    } else if(strTemp[i].equalsIgnoreCase("CON")) {
                        setExternalAntennaStatus(ExternalAntennaStatus.CON);
                    } else if(strTemp[i].equalsIgnoreCase("SHR")){
                        setExternalAntennaStatus(ExternalAntennaStatus.SHR);
                    } else if(strTemp[i].equalsIgnoreCase("UNK")) {
                        setExternalAntennaStatus(ExternalAntennaStatus.UNK);
                    }
                }
                break;
                case 4: // for AST_EXT Signal Level

                    {
                        String strTemp2 = strTemp[i].split("\\*", -1)[0];
                        if (!strTemp2.isEmpty()) {
                            setExternalAntennaRfSignalLevel(Integer.parseInt(strTemp2));
                        }
                    }
                    break;
                default:
                    break;
            }
        }


        Intent intent = new Intent("com.renveren.gnssloader.STATUS_EXTERNAL_ANTENNA");
        intent.putExtra("com.renveren.gnssloader.PARAMETER_STATUS_EXTERNAL_ANTENNA", getExternalAntennaStatus().ordinal());
        intent.putExtra("com.renveren.PARAMETER_SIGNAL_LEVEL_EXTERNAL_ANTENNA", getExternalAntennaRfSignalLevel());
        mGpsBroadcast.send(intent);
    }

    /**
     * Only CON in field 3 changes anything: the external status becomes NCON and is broadcast with
     * the stored level; other values send nothing.
     */
    void ParseAstMessageIntAnt(String str) {
        Log.d(TAG, str);

        String strTemp[];

        strTemp = str.split("[,]", -1);

        for (int i = 0; i < strTemp.length; i++) {

            switch (i) {
                case 3: // Pattern CON
                    if(strTemp[i].equalsIgnoreCase("CON")) {
                        setExternalAntennaStatus(ExternalAntennaStatus.NCON);

                        Intent intent = new Intent("com.renveren.gnssloader.STATUS_EXTERNAL_ANTENNA");
                        intent.putExtra("com.renveren.gnssloader.PARAMETER_STATUS_EXTERNAL_ANTENNA", getExternalAntennaStatus().ordinal());
                        intent.putExtra("com.renveren.PARAMETER_SIGNAL_LEVEL_EXTERNAL_ANTENNA", getExternalAntennaRfSignalLevel());
                        mGpsBroadcast.send(intent);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Field 4 is stored as the external antenna name, including any checksum suffix if it is the
     * last field; a shorter sentence leaves the name unchanged.
     */
    void ParseAnpMessageExtAnt(String str) {
        String strTemp[];

        Log.d(TAG, str);

        strTemp = str.split("[,]", -1);
        for (int i = 0; i < strTemp.length; i++) {
            switch(i){
                case 4:
                    setExternalAntennaName(strTemp[i]);
                    return;
                default:
                    break;
            }
        }
    }


    /**
     * Field 2 is matched against device type names and sets the device type. Field 3 is the
     * firmware version, field 6 the option string and field 8 the serial number without its
     * checksum. The done flag is set last, so a waiter sees every field already filled.
     */
    void ParseRidMessage(String str)
    {
        Log.d(TAG, "Test " + str);

        // Cleared first, so a reply without field 3 leaves an empty version rather than the
        // previous one.
        mStrMslFwVersion = "";
        String strTemp[];
        strTemp = str.split("[,]",-1);
        ListOfGpsCommands listOfGpsCommands = GpsThread.getListOfGpsCommands();

        for (int i = 0; i < strTemp.length; i++) {
            switch (i) {
                case 2:
                {
                    String strTmp = strTemp[i];
                    if(listOfGpsCommands != null) {
                        if(strTmp.equals(ListOfGpsCommands.DeviceType.SP60.name())) {
                            listOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.SP60);
                            // These breaks leave the switch, not the loop; an unrecognised name
                            // keeps the old device type.
                            break;
                        }
                        if(strTmp.equals(ListOfGpsCommands.DeviceType.SP80.name())) {
                            listOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.SP80);
                            break;
                        }
                        if(strTmp.equals(ListOfGpsCommands.DeviceType.MB1.name())) {
                            listOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.MB1);
                            break;
                        }

                        if(strTmp.equals(ListOfGpsCommands.DeviceType.MB2.name())) {
                            listOfGpsCommands.setDeviceType(ListOfGpsCommands.DeviceType.MB2);
                            break;
                        }
                    }
                    break;
                }
                case 3:
                    mStrMslFwVersion = strTemp[i];
                    break;
                case 6:
                {
                    String strTmp = strTemp[i];
                    ParseReceiverOptions(strTmp);
                    SetStrRecOpt(strTmp);
                }
                break;
                case 8:
                {
                    mProductSerialNumber = strTemp[i];
                    final int posMarker = mProductSerialNumber.lastIndexOf('*');
                    if(posMarker >= 0) {
                        mProductSerialNumber = mProductSerialNumber.substring(0, posMarker);
                        break;
                    }
                }
                break;
                default:
                    break;
            }
        }

        mEndProcessingPashqRid1Responce = true;
        Log.d(TAG, "PASHQ,RID change test");


    }

    /**
     * Gives a fixed far-future date to each option whose letter appears in the option window, but
     * only to options with no date yet, so dates from OPTION replies are kept.
     */
    void ParseReceiverOptions(String recOpt) {
        int len = 0;
        int start = -1;
        int end = -1;
        Calendar calendar = null;

        len = recOpt.length();

        // Option letters are read from a 30-character window that starts 10 characters after '@',
        // otherwise at the first 'N', otherwise 4 before the first 'X' (never below 0). The window
        // ends at the end of the string at most. With no marker, nothing changes.
        final int posAtRTX = recOpt.indexOf('@');
        // Example: with '@' at index 5 in a 20-character string, start is 15 and end 45 is cut to
        // 20, so characters 15 to 19 are read. With '@' at 15, start 25 lies past end 20 and is
        // set to 20, giving an empty window.
        final int posNRTX = recOpt.indexOf('N');
        final int posXRTX = recOpt.indexOf('X');


        if(posAtRTX >= 0) {
            start = posAtRTX + 10;
            end = start + 30;
        } else {
            if(posNRTX >= 0) {
                start = posNRTX;
                end = start + 30;
            } else {
                if(posXRTX >= 0) {
                    start = posXRTX - 4;
                    if (start < 0) {
                        start = 0;
                    }
                    end = start + 30;
                }
            }
        }

        if(end >= 0) {
            if(end >= len) {
                end = len;
            }
            if(start > end) {
                start = end;
            }
            calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(3000, 0,1);
            Date date = calendar.getTime();
            String str = recOpt.substring(start, end);
            Log.d(TAG, str);
            // C, 9, P and 4 fill mCPRtx, mFPRtx, mRPRtx and mVPRtx; 3, 7, J and F fill m30x30Rtk,
            // m7x2Rtk, mFullRtk and mFlyingRtk.
            int posC = str.indexOf('C');
            if(posC >=0) {
                if(mDateRtxOptions.mCPRtx == null) {
                    mDateRtxOptions.mCPRtx = date;
                }

            }

            int pos9 = str.indexOf('9');
            if(pos9 >=0) {
                if(mDateRtxOptions.mFPRtx == null) {
                    mDateRtxOptions.mFPRtx = date;
                }
            }

            int posP = str.indexOf('P');
            if(posP >=0) {
                if(mDateRtxOptions.mRPRtx == null) {
                    mDateRtxOptions.mRPRtx = date;
                }
            }

            int pos4 = str.indexOf('4');
            if(pos4 >=0) {
                if(mDateRtxOptions.mVPRtx == null) {
                    mDateRtxOptions.mVPRtx = date;
                }
            }

            int pos3 = str.indexOf('3');
            if(pos3 >=0) {
                if(mDateRtkOptions.m30x30Rtk == null) {
                    mDateRtkOptions.m30x30Rtk = date;
                }
            }

            int pos7 = str.indexOf('7');
            if(pos7 >=0) {
                if(mDateRtkOptions.m7x2Rtk == null) {
                    mDateRtkOptions.m7x2Rtk = date;
                }
            }

            int posJ = str.indexOf('J');
            if(posJ >=0) {
                if(mDateRtkOptions.mFullRtk == null) {
                    mDateRtkOptions.mFullRtk = date;
                }
            }

            int posF = str.indexOf('F');
            if(posF >=0) {
                if(mDateRtkOptions.mFlyingRtk == null) {
                    mDateRtkOptions.mFlyingRtk = date;
                }
            }
        }
    }

    void SetStrRecOpt(String strRecOpt) {strReceiverOption = strRecOpt;}
    String getRecOpt() {
        return strReceiverOption;
    }

    /**
     * Each isAllowTracking method searches the whole stored option string, not the window used by
     * ParseReceiverOptions, for one letter: N here, then G, O, B, X, Y, Q, T and L below. An empty
     * string, as before any RID reply, gives UNKNOWN.
     */
    ThreeLogic isAllowTrackingGPS() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('N');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }
    ThreeLogic isAllowTrackingGLO() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('G');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    ThreeLogic isAllowTrackingGAL() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('O');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    ThreeLogic isAllowTrackingBDS() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('B');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    /**
     * SBAS and QZSS follow the GPS letter.
     */
    ThreeLogic isAllowTrackingSBA() {
        return isAllowTrackingGPS();
    }
    ThreeLogic isAllowTrackingQZS() {
        return isAllowTrackingGPS();
    }

    ThreeLogic isAllowTrackingL1() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('X');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    ThreeLogic isAllowTrackingL2() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('Y');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    ThreeLogic isAllowTrackingL5() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('Q');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    ThreeLogic isAllowTrackingL6() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('T');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    ThreeLogic isAllowTrackingLband() {
        ThreeLogic threeLogic = ThreeLogic.UNKNOWN;

        if (strReceiverOption.isEmpty()) {
            return threeLogic;
        }

        final int pos = strReceiverOption.indexOf('L');
        if(pos >= 0) {
            threeLogic = ThreeLogic.TRUE;
        } else {
            threeLogic = ThreeLogic.FALSE;
        }
        return threeLogic;
    }

    /**
     * Ignored for MB1 and MB2. Field 2 gives the power source (2 external, 0 and 1 internal), and
     * fields 5 and 6 give the two battery levels, truncated to int. Battery levels are stored and
     * averaged only on internal power; on external power both stay -1.
     */
    void ParsePwrMessage(String str) {
        final ListOfGpsCommands listOfGpsCommands = GpsThread.getListOfGpsCommands();

        if(listOfGpsCommands.getDeviceType() == ListOfGpsCommands.DeviceType.MB2 || listOfGpsCommands.getDeviceType() == ListOfGpsCommands.DeviceType.MB1) {
            return;
        }

        // Reset before parsing, so an unparsable field 2 returns with internal power and unknown
        // batteries, and without updating ReceiverInfo.
        mExternalPowerStatus = INTERNAL_POWER_STATUS;
        mStatusPwrAnt = UNKNOUN_POWER_STATUS;
        mStatusPwrAntTwo = UNKNOUN_POWER_STATUS;

        String strTemp[];
        int internePower = UNKNOUN_POWER_STATUS;
        int power1 = UNKNOUN_POWER_STATUS;
        int power2 = UNKNOUN_POWER_STATUS;

        strTemp = str.split("[,]",-1);

        for (int i = 0; i < strTemp.length; i++) {
            switch (i) {
                case 2:
                    try {
                        String strTmp = strTemp[2];
                        if(!strTmp.isEmpty()) {
                            internePower = Integer.parseInt(strTmp);
                        }
                    } catch (NumberFormatException exception) {
                        Log.d(TAG, exception.getMessage());
                        Log.d(TAG, str);
                        return;
                    }
                    break;
                case 5:
                    try {
                        String strTmp = strTemp[5];
                        if(!strTmp.isEmpty()) {
                            double power = Double.parseDouble(strTmp);
                            power1 = (int) power;
                        }
                    } catch (NumberFormatException exception) {
                        Log.d(TAG, exception.getMessage());
                    }
                    break;
                case 6:
                    try {
                            String strTmp = strTemp[6];
                            if (!strTmp.isEmpty()) {
                                double power = Double.parseDouble(strTmp);
                                power2 = (int)power;
                            }
                    } catch (NumberFormatException exception) {
                        Log.d(TAG, exception.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }

        if(internePower == 0) {
            mExternalPowerStatus = INTERNAL_POWER_STATUS;
        } else if (internePower == 1) {
            mExternalPowerStatus = INTERNAL_POWER_STATUS;
        } else if(internePower == 2) {
            mExternalPowerStatus = EXTERNAL_POWER_STATUS;
        }

        if(mExternalPowerStatus == INTERNAL_POWER_STATUS) {
            mStatusPwrAnt = power1;
            mStatusPwrAntTwo = power2;

            int pwr = mStatusPwrAnt;
            if(pwr < 0) {
                pwr = 0;
            }
            int pwr2 = mStatusPwrAntTwo;
            if(pwr2 < 0) {
                pwr2 = 0;
            }

            // The window gets the sum of both batteries, with a missing one counted as 0: levels
            // 40 and 35 add a sample of 75.
            combinedStatusPwrAnt.addValue(pwr + pwr2);


            TypePwr typePwrCurrent = combinedStatusPwrAnt.GetCurrentStatus();

            if(typePwrCurrent != TypePwr.UNKNOWN_LEVEL_BATTERY) {
                // LOW_BATTERY goes out only on a change from SUFFICIENT to LOW. UNKNOWN results
                // keep the previous status, so after one warning the whole window must again be at
                // 50 or more before another can follow.
                if(combinedStatusPwrAnt.GetPrefStatus() == TypePwr.SUFFICIENT_LEVEL_BATTERY &&
                 typePwrCurrent == TypePwr.LOW_LEVEL_BATTERY) {
                    mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.LOW_BATTERY");
                }
                combinedStatusPwrAnt.SetPrefStatus(typePwrCurrent);
            }
        }

        ReceiverInfo receiverInfo = ReceiverInfo.getInstance();
        if(receiverInfo != null) {
            receiverInfo.setPowerStatus(mExternalPowerStatus);
            receiverInfo.setPwrAnt(mStatusPwrAnt);
        }
        final String str1Temp = String.format("Power %d External %d\n", mStatusPwrAnt, mExternalPowerStatus);
        if(DBG) {
            Log.d(TAG, str1Temp);
        }

    }

    /**
     * Parses one OPTION reply after cutting off the checksum. Field 2 is the one-character option
     * letter and field 5 its date as ddmmyyyy. A missing date gives the default date in year 3000,
     * while a date of any other length stores null.
     */
    void ParseOptMessage(String str) {
        Log.d(TAG, str);
        String strTemp[];
        char type = 0;
        Date date = null;
        String strInstallDate = null;
        strTemp = str.split("[*]", -1);
        strTemp = strTemp[0].split("[,]", -1);
        for (int i = 0; i < strTemp.length; i++) {
            switch (i) {
                case 2:
                    if((strTemp[i].length() == 1)) {
                        type = strTemp[i].charAt(0);
                    }
                    break;
                case 5:
                    strInstallDate = strTemp[i];
                    break;
                default:
                    break;
            }
        }

        ReceiverInfo.getInstance();

        if (strInstallDate == null || strInstallDate.length() == 8) {
            int year = 3000;
            int month = 1;
            int day = 1;
            if(strInstallDate != null) {
                year = Integer.parseInt(strInstallDate.substring(4, 8));
                month = Integer.parseInt(strInstallDate.substring(2, 4));
                day = Integer.parseInt(strInstallDate.substring(0, 2));
            }
            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            calendar.set(year,month - 1,day);

            date = calendar.getTime();
        }

        // Unlike ParseReceiverOptions, this overwrites a date that is already set; the letters map
        // to the same fields.
        if(type == 'C') {
            mDateRtxOptions.mCPRtx = date;
        }else if(type == '9') {
            mDateRtxOptions.mFPRtx = date;
        } else if(type == 'P') {
            mDateRtxOptions.mRPRtx = date;
        } else if(type == '4') {
            mDateRtxOptions.mVPRtx = date;
        }

        if(type == '3') {
            mDateRtkOptions.m30x30Rtk = date;
        } else if(type == '7') {
            mDateRtkOptions.m7x2Rtk = date;
        } else if(type == 'J') {
            mDateRtkOptions.mFullRtk = date;
        } else if(type == 'F') {
            mDateRtkOptions.mFlyingRtk = date;
        }

    }


    void ParseVtgMessage(String str) {
        String strTemp[];
        double velNorth = 0, velEast = 0;
        strTemp = str.split("[,]", -1);
        for (int i = 0; i < strTemp.length; i++) {
            switch (i) {
                case 1:
                    try {
                        velNorth = Double.parseDouble(strTemp[1]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                case 7:
                    try {
                        velEast = Double.parseDouble(strTemp[7]);
                    } catch (NumberFormatException ex) {

                    }
                    break;
                default:
                    break;
            }
        }

    }


    /**
     * Classifies a checked sentence by its prefix, and the first test that matches wins. Example:
     * "$GNGGA,..." is GGA whatever the talker, and SGL is reported as SGA.
     */
    TypeAshtechMessage GetTypeAshtechMessage(String str) {
        TypeAshtechMessage typeAshtechOpt;
        // RID and OPTION are matched including the leading '$'. The other types are matched from
        // index 1, so their first character is not checked; NMEA sentences from index 3, after
        // their two-letter talker.
        if(str.startsWith("$PASHR,RID,", 0)) {
            typeAshtechOpt = TypeAshtechMessage.RID;
        } else if(str.startsWith("$PASHR,OPTION,", 0)){
            typeAshtechOpt = TypeAshtechMessage.OPT;
        }  else if(str.startsWith("PASHR,ACK", 1)) {
            typeAshtechOpt = TypeAshtechMessage.ACK;
        } else if(str.startsWith("PASHR,NAK", 1)) {
            typeAshtechOpt = TypeAshtechMessage.NAK;
        } else if(str.startsWith("PASHR,ATL,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.ATL;
        } else if(str.startsWith("PASHR,FIL,WRT,", 1)){
            typeAshtechOpt = TypeAshtechMessage.FIL_WRT;
        } else if(str.startsWith("PASHR,FIL,LST,", 1)){
            typeAshtechOpt = TypeAshtechMessage.FIL_LST;
        } else if(str.startsWith("PMGNGO", 1)) {
            typeAshtechOpt = TypeAshtechMessage.PMGNGO;
        } else if(str.startsWith("PASHR,UPL", 1)) {
            typeAshtechOpt = TypeAshtechMessage.UPL;
        } else if(str.startsWith("PASHR,PRT,", 1)){
            typeAshtechOpt = TypeAshtechMessage.PRT;
        } else if(str.startsWith("PASHR,TRS,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.TRS;
        } else if(str.startsWith("GGA,", 3)) {
            typeAshtechOpt = TypeAshtechMessage.GGA;
        } else if(str.startsWith("ZDA,", 3)) {
            typeAshtechOpt = TypeAshtechMessage.ZDA;
        } else if(str.startsWith("GSA,", 3)) {
            typeAshtechOpt = TypeAshtechMessage.GSA;
        } else if(str.startsWith("GST,", 3)) {
            typeAshtechOpt = TypeAshtechMessage.GST;
        } else if(str.startsWith("RMC,", 3)) {
            typeAshtechOpt = TypeAshtechMessage.RMC;
        } else if(str.startsWith("GSV,", 3)) {
            typeAshtechOpt = TypeAshtechMessage.GSV;
        } else if(str.startsWith("PASHR,PWR,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.PWR;
        } else if(str.startsWith("PASHR,REC,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.REC;
        } else if(str.startsWith("PASHR,GL1,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.RF_L1;
        } else if(str.startsWith("PASHR,GL2,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.RF_L2;
        } else if(str.startsWith("PASHR,GLB,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.RF_LBAND;
        } else if(str.startsWith("PASHR,GPS,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.GPS_USE;
        } else if(str.startsWith("PASHR,GLO,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.GLO_USE;
        } else if(str.startsWith("PASHR,GAL,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.GAL_USE;
        } else if(str.startsWith("PASHR,SBA,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.SBA_USE;
        } else if(str.startsWith("PASHR,BDS,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.BDS_USE;
        } else if(str.startsWith("PASHR,QZS,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.QZS_USE;
        } else if(str.startsWith("PASHR,AST,EXT,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.AST_EXT;
        } else if(str.startsWith("PASHR,AST,INT,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.AST_INT;
        } else if(str.startsWith("PASHR,ANP,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.ANP;
        } else if(str.startsWith("PASHR,SGA,", 1) || str.startsWith("PASHR,SGL,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.SGA;
        } else if(str.startsWith("PASHR,SQZ,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.SQZ;
        } else if(str.startsWith("PASHR,SSB,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.SSB;
        } else if(str.startsWith("PASHR,SBD,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.SBD;
        } else if(str.startsWith("PASHR,FIL,GET,", 1)) {
            typeAshtechOpt = TypeAshtechMessage.FIL_GET;
        }
        else {
            typeAshtechOpt = TypeAshtechMessage.UNSUPPORTED;
        }
        return typeAshtechOpt;
    }

    /**
     * Tries the frame checks in this order. BREAKRET is tried before BD_BREAKRET, and each of
     * those checks flips AtFirstGetFirmwareVersionsBD920 when it accepts, so the order must stay.
     */
    TypeDcolMsg GetTypeDcolMessage(byte[] buf) {
        TypeDcolMsg typeDcolMsg;

        if(CheckPwrMsg(buf)) {
            typeDcolMsg = TypeDcolMsg.PWR;
        } else if(CheckBreakRetMsg(buf)) {
            typeDcolMsg = TypeDcolMsg.BREAKRET;
        } else if(CheckBdBreakRetMsg(buf)) {
            typeDcolMsg = TypeDcolMsg.BD_BREAKRET;
        } else if(CheckRetOptP2Msg(buf)) {
            typeDcolMsg = TypeDcolMsg.RETOPT_PAGE2;
        } else if(CheckRetIdleMsg(buf)) {
            typeDcolMsg = TypeDcolMsg.RETIDLE;
        }
         else {
            typeDcolMsg = TypeDcolMsg.UNSUPPORTED;
        }
        return typeDcolMsg;
    }

    /**
     * Matches length byte 8, packet type 0x99 and the two leading data bytes of the power frame;
     * GetMessage has already verified the checksum.
     */
    boolean CheckPwrMsg(byte buf[]) {
        boolean rc = false;


        if(buf[DCOL_OFFSET_LENGTH] != RetPower.mLength) {
            return false;
        }

        if(buf[DCOL_OFFSET_TYPE] != RetPower.mPacketType) {
            return false;
        }

        if(buf[DCOL_OFFSET_DATA] != RetPower.mSubType) {
            return false;
        }

        if(buf[DCOL_OFFSET_DATA + 1] != RetPower.mSpectraType) {
            return false;
        }

        rc = true;
        return rc;
    }

    /**
     * Matches the length byte, type 'K' and the first data byte; ParseRetOptP2 reads up to frame
     * index 7 + 90 + 1 = 98, inside the 131 data bytes.
     */
    boolean CheckRetOptP2Msg(byte buf[]) {
        boolean rc = false;


        if(buf[DCOL_OFFSET_LENGTH] != ReturnOptionPage2.mLength) {
            return false;
        }

        if(buf[DCOL_OFFSET_TYPE] != ReturnOptionPage2.mPacketType) {
            return false;
        }

        if(buf[DCOL_OFFSET_DATA] != ReturnOptionPage2.mElevationMask) {
            return false;
        }

        rc = true;
        return rc;
    }

    /**
     * Accepts a type-110 frame only when the flag is false, then sets it, so the next type-110
     * frame goes to CheckBdBreakRetMsg.
     */
    boolean CheckBreakRetMsg(byte buf[]) {
        boolean rc = false;

        if(buf[DCOL_OFFSET_TYPE] != BreakRet.mPacketType) {
            return rc;
        }

        if(AtFirstGetFirmwareVersionsBD920) {
            return rc;
        }

        AtFirstGetFirmwareVersionsBD920 = !AtFirstGetFirmwareVersionsBD920;

        rc = true;
        return rc;
    }

    /**
     * Accepts a type-110 frame only when the flag is true and clears it, the mirror of
     * CheckBreakRetMsg.
     */
    boolean CheckBdBreakRetMsg(byte buf[]) {
        boolean rc = false;

        if(buf[DCOL_OFFSET_TYPE] != BdBreakRet.mPacketType) {
            return rc;
        }

        if(AtFirstGetFirmwareVersionsBD920) {
            AtFirstGetFirmwareVersionsBD920 = !AtFirstGetFirmwareVersionsBD920;
        } else {
            return rc;
        }

        rc = true;
        return rc;
    }

    boolean CheckRetIdleMsg(byte buf[]) {
        boolean rc = false;

        if(buf[DCOL_OFFSET_TYPE] != RetIdle.mPacketType) {
            return rc;
        }

        rc = true;
        return rc;
    }

    /**
     * Low 0x2C and high 0x01 give 0x012C, which is 300; a high byte of 0x80 or more gives a
     * negative short.
     */
    public static final short bytesToShort(byte low, byte high) {
        return (short) ((low & 0xFF) + ((high & 0xFF) << 8));
    }

    /**
     * Example: 0x1234 gives {0x12, 0x34} big-endian and {0x34, 0x12} little-endian.
     */
    public static byte[] shortToByteArray(short value, boolean bigEndian) {
        byte[] byteArray = new byte[2];
        if (bigEndian) {
            byteArray[0] = (byte) ((value & 0x0000FF00) >> 8);
            byteArray[1] = (byte) ((value & 0x000000FF) >> 0);
        } else {
            byteArray[0] = (byte) ((value & 0x000000FF) >> 0);
            byteArray[1] = (byte) ((value & 0x0000FF00) >> 8);
        }
        return byteArray;
    }

    /**
     * Takes the text between "VERSION," and the next comma as mStrMslFwVersion, so
     * "...VERSION,abc,..." gives "abc". It is cleared first, so a frame without the marker leaves
     * it empty.
     */
    void ParseBreakRetMsg(byte buf[]) {
        final String STR_VERSION = "VERSION,";


        mStrMslFwVersion = "";

        // The frame bytes are decoded with the platform charset; the markers searched for are
        // plain ASCII.
        String temp = new String(buf);

        int posVEr = temp.indexOf(STR_VERSION, 0);
        if(posVEr > 0) {
            posVEr += STR_VERSION.length();
            int posEnd = temp.indexOf(',', posVEr);
            if(posEnd > 0) {
                mStrMslFwVersion = temp.substring(posVEr, posEnd);
            }
        }

        if(DBG) {
            String strDebug = "Msl firmware version " + mStrMslFwVersion +"\n";
            Log.d(TAG, strDebug);
        }

        ReceiverInfo receiverInfo = ReceiverInfo.getInstance();
        if(receiverInfo != null) {
            receiverInfo.setMslFwVersion(mStrMslFwVersion);
        }


    }

    /**
     * Joins the text after "REFVER," up to ';' and the text after "VERSION," up to ',' with " - ",
     * so "REFVER,x;...VERSION,y," gives "x - y". Either part may be missing, and then only the
     * other one is kept.
     */
    void ParseBdBreakRetMsg(byte buf[]) {
        final String STR_REF_VERSION = "REFVER,";
        final String STR_VERSION = "VERSION,";



        mStrGpsFwVersion = "";


        String temp = new String(buf);

        int posRef = temp.indexOf(STR_REF_VERSION, 0);
        if(posRef > 0) {
            posRef += STR_REF_VERSION.length();
            int posEnd = temp.indexOf(';', posRef);
            if(posEnd > 0) {
                mStrGpsFwVersion = temp.substring(posRef, posEnd);
            }
        }

        int posVEr = temp.indexOf(STR_VERSION, 0);
        if(posVEr > 0) {
            posVEr += STR_VERSION.length();
            int posEnd = temp.indexOf(',', posVEr);
            if(posEnd > 0) {
                if(!mStrGpsFwVersion.isEmpty()) {
                    mStrGpsFwVersion += " - ";
                }
                mStrGpsFwVersion += temp.substring(posVEr, posEnd);
            }
        }

        if(DBG) {
            String strDebug = "Board firmware version " + mStrGpsFwVersion +"\n";
            Log.d(TAG, strDebug);
        }

        ReceiverInfo receiverInfo = ReceiverInfo.getInstance();
        if(receiverInfo != null) {
            receiverInfo.setGpsFwVersion(mStrGpsFwVersion);
        }
    }




    /**
     * Reads the option page-2 frame: it sets the RTK mode, picks an RTX option from its day counts
     * and turns that count into mRtxExpirationDate.
     */
    void ParseRetOptP2(byte buf[]) {
        final int area = ReturnOptionPage2.FUTURE_USE_AREA_OFFSET;
        long nWeeks  = 0, nSecond   = 0;
        long years[] = new long[1];
        long months[] = new long[1];
        long days[] = new long[1];
        long hours[] = new long[1];
        long minutes[] = new long[1];
        double seconds[] = new double[1];


        // When the byte at DCOL_OFFSET_DATA + 2 is zero, the frame is ignored and all option state
        // is kept.
        if(buf[DCOL_OFFSET_DATA + 2] == 0) {
            return;
        }

        mDitheredRtkMode = calcRtkMode(buf[area + ReturnOptionPage2.LOCATION_RTK_MODE_OFFSET]);

        ReceiverInfo receiverInfo = ReceiverInfo.getInstance();
        if(receiverInfo != null) {
            receiverInfo.setRtkMode(mDitheredRtkMode.getMode());
        }

        // Expiration days are stored high byte first
        short durationCPRtx = 0, durationRPRtx = 0, durationFPRtx = 0, durationVPRtx = 0,
                durationXFILL = 0, durationRamCode = 0;

        // Example: byte 0x01 at the offset and 0x2C after it give 300 days.
        durationCPRtx = bytesToShort(buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_CENTER_POINT_EXP_DAY_OFFSET + 1],
                buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_CENTER_POINT_EXP_DAY_OFFSET]);

        durationXFILL = bytesToShort(buf[area + ReturnOptionPage2.FUTURE_USE_AREA_XFILL_EXP_DAY_OFFSET + 1],
                buf[area + ReturnOptionPage2.FUTURE_USE_AREA_XFILL_EXP_DAY_OFFSET]);

        durationRamCode = bytesToShort(buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_RAM_EXP_DAY_OFFSET + 1],
                buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_RAM_EXP_DAY_OFFSET]);

        durationFPRtx = bytesToShort(buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_FIELD_POINT_EXP_DAY_OFFSET + 1],
                buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_FIELD_POINT_EXP_DAY_OFFSET]);

        durationRPRtx = bytesToShort(buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_RANGE_POINT_EXP_DAY_OFFSET + 1],
                buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_RANGE_POINT_EXP_DAY_OFFSET]);

        durationVPRtx = bytesToShort(buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_VIEW_POINT_EXP_DAY_OFFSET + 1],
                buf[area + ReturnOptionPage2.FUTURE_USE_AREA_RTX_VIEW_POINT_EXP_DAY_OFFSET]);

        // The larger of the center point and RAM counts is used for the center point option.
        if(durationCPRtx < durationRamCode){
            durationCPRtx = durationRamCode;
        }

        int duration = 0;
        // When several counts are positive, CPRTX comes first, then FPRTX, RPRTX and VPRTX. A
        // negative count, from a high byte of 0x80 or more, counts as none.
        if (durationCPRtx > 0) {
            mRtxOption = RtxOption.CPRTX;
            duration = durationCPRtx;
        } else if (durationFPRtx > 0){
            mRtxOption = RtxOption.FPRTX;
            duration = durationFPRtx;
        }else if(durationRPRtx > 0) {
            mRtxOption = RtxOption.RPRTX;
            duration = durationRPRtx;
        } else if(durationVPRtx > 0) {
            mRtxOption = RtxOption.VPRTX;
            duration = durationVPRtx;
        }

        if(duration > 0) {
            final long readDay = duration;
            // The day count is split into whole weeks and leftover seconds for
            // GpsTime.gps_to_ymdhms: 100 days give 14 weeks and 2 * 86400 = 172800 seconds.
            nWeeks = readDay / 7;
            nSecond = (readDay - nWeeks*7)*86400/*ONE_DAY*/;

            GpsTime.gps_to_ymdhms(nWeeks, nSecond,years,months, days, hours,minutes,seconds);

            Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            calendar.clear();
            // The month returned there is used with - 1 for Calendar; fractional seconds are cut
            // off by the int cast.
            calendar.set((int)years[0],(int)months[0] - 1,(int)days[0], (int)hours[0], (int)minutes[0], (int)seconds[0]);

            mRtxExpirationDate = calendar.getTime();

            if(receiverInfo != null) {
                receiverInfo.setRtxOptionExpiredDate(mRtxExpirationDate);
            }
        }
    }

    /**
     * Reads the battery level from frame index 9 as a signed byte and the external voltage from
     * index 6 as unsigned. Example: 125 / 10 = 12 is above 6 and means external power, while 65 /
     * 10 = 6 means internal.
     */
    void ParsePwrMsg(byte buf[]) {
        mStatusPwrAnt = buf[RetPower.BATTERY_STATUS_OFFSET];

        // The single battery value feeds the same window as the text PWR reply, under the same
        // LOW_BATTERY rule.
        combinedStatusPwrAnt.addValue(mStatusPwrAnt);
        TypePwr typePwrCurrent = combinedStatusPwrAnt.GetCurrentStatus();

        if(typePwrCurrent != TypePwr.UNKNOWN_LEVEL_BATTERY) {
            if(combinedStatusPwrAnt.GetPrefStatus() == TypePwr.SUFFICIENT_LEVEL_BATTERY &&
                    typePwrCurrent == TypePwr.LOW_LEVEL_BATTERY) {
                mGpsBroadcast.sendBroadcast("com.renveren.gnssloader.LOW_BATTERY");
            }
            combinedStatusPwrAnt.SetPrefStatus(typePwrCurrent);
        }

        int power = buf[RetPower.EXTERNAL_PWR_VOLTAGE_OFFSET] & 0xFF;
        int divPart = power / 10;

        if( divPart > RetPower.CRITICAL_EXTERNAL_POWER_VOLTAGE) {
            mExternalPowerStatus = EXTERNAL_POWER_STATUS;
        } else {
            mExternalPowerStatus = INTERNAL_POWER_STATUS;
        }

        ReceiverInfo receiverInfo = ReceiverInfo.getInstance();
        if(receiverInfo != null) {
            receiverInfo.setPowerStatus(mExternalPowerStatus);
            receiverInfo.setPwrAnt(mStatusPwrAnt);
        }
        final String str1 = String.format("Power %d External %d\n", mStatusPwrAnt, mExternalPowerStatus);
        if(DBG) {
            Log.d(TAG, str1);
        }
    }

    /**
     * Example: {0, 0, 1, 2} gives 258 big-endian; little-endian reads the same bytes from the end,
     * giving 0x02010000.
     */
    public static int byteArrayToInt(byte[] bytes, boolean big_endian) {
        int value = 0;
        if (big_endian) {
            value = (((int) bytes[0] & 0xff) << 24)
                    | (((int) bytes[1] & 0xff) << 16)
                    | (((int) bytes[2] & 0xff) << 8)
                    | (int) bytes[3] & 0xff;
        } else {
            value = (((int) bytes[3] & 0xff) << 24)
                    | (((int) bytes[2] & 0xff) << 16)
                    | (((int) bytes[1] & 0xff) << 8)
                    | (int) bytes[0] & 0xff;
        }

        return value;
    }


    /**
     * Appends strEvent to log.txt in a directory named sdcard1, which is resolved against the
     * working directory because the path is relative. An IOException is swallowed, and the return
     * value is 1 in every case.
     */
    public static int logInFile(String strEvent) {
        int rc = 1;
        String fileName ="log.txt";
        File sdCardRoot = new File("sdcard1");
        File fileOutput = null;
        try {
            fileOutput = new File(sdCardRoot, fileName);
            if (!fileOutput.exists()) {
                fileOutput.createNewFile();
            }
            BufferedWriter writerOut;
            writerOut = new BufferedWriter(new FileWriter(fileOutput, true));
            writerOut.append(strEvent);
            writerOut.close();
        } catch (IOException ioe) {
        }
        return rc;
    }
}
