package com.renveren.gnssloader;

import android.util.Log;

import java.io.FileNotFoundException;

/**
 * Class run in own thread and send portion of file
 */
public class SendFirmwareFileThread extends Thread {

    /**
     * Tag
     */
    public static final String TAG = "SendFirmwareFileThread";

    /**
     * Object of class work for read and write to input file
     */
    WriteFirmwareFile mWriteFirmwareFile;

    /**
     * Flag when true send data
     */
    private boolean mFlagSendData = false;

    /**
     * Operation used for the next portion of file
     */
    WriteFirmwareFile.Operation mFlagLastData = WriteFirmwareFile.Operation.STANDART;

    /**
     * Reference to main class for communicate with receiver
     */
    Gps mGps = null;

    /**
     * Flag stop process
     */
    boolean mStopProcess = false;

    /**
     * Constructor
     *
     * @param firmware path and name of file
     */
    SendFirmwareFileThread(String firmware, Gps gps) throws FileNotFoundException {
        // The thread is named after the firmware path.
        super(firmware);
        mGps = gps;
        mWriteFirmwareFile = new WriteFirmwareFile(firmware);
    }

    public void run() {

        // Polls every 1 ms. Each enableSendPortionFile call releases one portion, and only
        // stopProcess or a send error ends the loop.
        for (; ; ) {
            try {
                if (mStopProcess) {
                    break;
                }
                if (getFlagSendData()) {

                    // The flag is cleared and the operation taken under one lock before sending,
                    // so a request that arrives during the send stays set for the next pass.
                    WriteFirmwareFile.Operation operation;
                    synchronized (this) {
                        setFlagSendData(false);
                        operation = mFlagLastData;
                    }

                    WriteFirmwareFile.Error iResult = mWriteFirmwareFile.sendPortionFile(operation);

                    if (iResult != WriteFirmwareFile.Error.NO_ERRORS) {

                        Gps.ErrorTransferFileData error = Gps.ErrorTransferFileData.NO_ERROR;

                        if (iResult == WriteFirmwareFile.Error.ERROR_READING_FILE) {
                            error = Gps.ErrorTransferFileData.FAIL_READ_INPUT_FILE;
                        } else if (iResult == WriteFirmwareFile.Error.EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS) {
                            error = Gps.ErrorTransferFileData.EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS;
                        }
                        // Reports the error ordinal through Gps and ends the loop. close also runs
                        // after the loop, and closing a FileInputStream a second time has no
                        // further effect.
                        mGps.setDefaultBaudRateAndSentParameters("com.renveren.gnssloader.RESULT_CODE_WORK",
                                "com.renveren.gnssloader.PARAMETER_RESULT_CODE_WORK", error.ordinal());
                        close();
                        break;
                    }
                } else {
                    Thread.sleep(1);
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "InterruptedException");
            } catch (NullPointerException e) {
                Log.d(TAG, "NullPointerException");
            }
        }
        close();
    }

    public synchronized void stopProcess() {
        mStopProcess = true;
    }

    public synchronized void setFlagLastData(WriteFirmwareFile.Operation value) {
        mFlagLastData = value;
    }

    public synchronized void setFlagSendData(boolean flag) {
        mFlagSendData = flag;
    }

    public synchronized WriteFirmwareFile.Operation getFlagLastData(){
        return mFlagLastData;
    }

    public synchronized boolean getFlagSendData() {
        return mFlagSendData;
    }

    int getIndexPortion(){
        return mWriteFirmwareFile.getIndexPortion();
    }

    int getLengtFile(){
        return mWriteFirmwareFile.getLengtFile();
    }

    boolean isEndFile(){
        return mWriteFirmwareFile.isEndFile();
    }

    int getOffset(){
        return mWriteFirmwareFile.getOffset();
    }

    void close(){
        mWriteFirmwareFile.close();
    }

    /**
     * Stores the operation and raises the flag under one lock, so the loop sees the flag only
     * together with its operation.
     */
    synchronized void enableSendPortionFile(WriteFirmwareFile.Operation value){
        mFlagLastData = value;
        mFlagSendData = true;
    }
}
