/*
 * Reads a firmware file in portions of up to 2048 bytes. It hands each portion, with its length, a
 * more-data flag, its file offset and a checksum, to the command channel from GpsThread. Each
 * sendPortionFile call either reads the next portion or, on REPEAT_LAST_ATTEMP, resends the
 * buffered one at its old offset. mOffset holds the offset of the next unread byte, and close must
 * be called to release the file.
 */
package com.renveren.gnssloader;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WriteFirmwareFile {

    public static final int SIZE_BUFFER_TRANSFER_FILE = 2048;
    public static final String TAG = "WriteFirmwareFile";
    public boolean DBG = false;
    private int mLengthFile = -1;
    /**
     * Starts at -1 so that the first portion sent is numbered 0.
     */
    private int mIndexPortion = -1;
    private FileInputStream fileInputStream = null;
    private int mOffset = 0;
    private short mCountLastReadingData = 0;
    private int mCountRepeat = 0;

    byte[] mBuffer = new byte[SIZE_BUFFER_TRANSFER_FILE];

    public enum Error {
        NO_ERRORS,
        ERROR_READING_FILE,
        EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS,
    }

    public enum Operation {
        STANDART,
        INTERRUPT,
        REPEAT_LAST_ATTEMP,
    }


    /**
     * Constructor
     *
     * @param inputFile path of the firmware file
     */
    WriteFirmwareFile(String inputFile) throws FileNotFoundException {
        fileInputStream = new FileInputStream(inputFile);
        mOffset = 0;
        mIndexPortion = -1;
        mCountRepeat = 0;
        mCountLastReadingData = 0;
        File file = new File(inputFile);
        if (file.exists()) {
            mLengthFile = (int) file.length();
        }
    }

    /**
     * Reading data from file and send to receiver
     *
     * @param flagInterrupt operation for this portion
     */
    public Error sendPortionFile(Operation flagInterrupt) {
        // true while more data follows this portion
        boolean flagEndOfFile = true;


        // Read data from file and send it
        if (flagInterrupt != Operation.REPEAT_LAST_ATTEMP) {
            mCountRepeat = 0;
            try {
                // A short holds any count up to the 2048-byte buffer size; at end of file the
                // stored value is -1.
                mCountLastReadingData = (short) fileInputStream.read(mBuffer, 0, mBuffer.length);
                if (mCountLastReadingData < 0) {
                    Log.d(TAG, "no more data because the end of the file has been reached");
                }
            } catch (IOException e) {
                return Error.ERROR_READING_FILE;
            }
        } else {
            mCountRepeat++;
            // Moving the offset back sends the unchanged buffer again at the same offset; the
            // later addition restores the offset.
            mOffset -= mCountLastReadingData;
            if (DBG) {
                Log.d(TAG, String.format("Repeat portion %d offset %d  count %d", mIndexPortion, mOffset, mCountLastReadingData));
            }
        }
        // A read of -1 or 0 bytes, or a third repeat in a row, ends in
        // EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS. Two repeats succeed with counts 1 and 2; the third
        // raises the count to 3 and fails, leaving mOffset moved back.
        if (mCountLastReadingData > 0 && mCountRepeat < 3) {

            byte[] bLengthData = Gps.shortToByteArray(mCountLastReadingData, true);

            byte[] bOffset = Gps.intToByteArray(mOffset, true);

            // A 5000-byte file is sent at offsets 0, 2048 and 4096. The last portion holds 904
            // bytes, and 4096 + 904 = 5000, so its flag is sent as 0.
            if (mLengthFile == (mOffset + mCountLastReadingData)) {
                flagEndOfFile = false;
            }

            // An interrupt also sends flag 0, the same value as the final portion.
            if (flagInterrupt == Operation.INTERRUPT) {
                flagEndOfFile = false;
            }
            byte bChecksum = Gps.getCheckSum(bLengthData, (byte) (flagEndOfFile ? 1 : 0), bOffset, mBuffer, mCountLastReadingData);

            //Send information file to receiver
            GpsThread.getListOfGpsCommands().writeDataToFile(bLengthData, (byte) (flagEndOfFile ? 1 : 0), bOffset, mBuffer, mCountLastReadingData, bChecksum);
            // Repeats keep the portion index, so resends do not count as new portions.
            if (mCountRepeat == 0) {
                mIndexPortion++;
            }
            mOffset += mCountLastReadingData;
            if (DBG) {
                Log.d(TAG, String.format("Portion %d Offset %d count %d flag %d", mIndexPortion, mOffset, mCountLastReadingData, (byte) (flagEndOfFile ? 1 : 0)));
            }
            return Error.NO_ERRORS;
        } else {
            return Error.EXCEEDED_NUMBER_OF_RETRTY_ATTEMPTS;
        }
    }

    public void close() {
        try {
            fileInputStream.close();
        } catch (IOException e) {
            Log.d(TAG, "IOException");
        }
    }

    int getIndexPortion() {
        return mIndexPortion;
    }

    int getLengtFile() {
        return mLengthFile;
    }

    boolean isEndFile() {
        // True once the offset reaches the file length, which happens after the final portion has
        // been sent successfully.
        return (mLengthFile == mOffset);
    }

    int getOffset() {
        return mOffset;
    }

}
