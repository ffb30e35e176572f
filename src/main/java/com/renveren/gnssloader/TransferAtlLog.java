/*
 * Writes incoming portions of a file to an output file in order, counting bytes written and
 * portions received against the expected size given at construction. Passing endFile closes the
 * stream, after which further writes fail with an IOException.
 */
package com.renveren.gnssloader;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TransferAtlLog {


    private FileOutputStream fileOutputStream = null;

    private int mCurrentOffset;
    private int mSizeTransmittingFile;
    private int mIndexMessage;
    private boolean mEndFile;

    TransferAtlLog(String outFile, int size) throws FileNotFoundException {
        fileOutputStream = new FileOutputStream(outFile);
        mCurrentOffset = 0;
        mSizeTransmittingFile = size;
        mIndexMessage = 0;
        mEndFile  = false;
    }


    void add(byte[] portionFile, int offset, boolean endFile) throws IOException {
        fileOutputStream.write(portionFile);
        if (endFile) {
            fileOutputStream.close();
        }
        mCurrentOffset += portionFile.length;
        mIndexMessage++;
    }

    /**
     * Writes countBytes starting at offset and records whether this was the last portion, for
     * isEndFile.
     */
    void add(byte[] portionFile, int offset, int countBytes, boolean endFile, int countLastProcessBytes) throws IOException {
        fileOutputStream.write(portionFile,offset,countBytes);
        mEndFile = endFile;
        if (endFile) {
            fileOutputStream.close();
        }
        mCurrentOffset += countBytes;
        mIndexMessage++;
    }

    void close() {
        try {
            // Closing an already closed stream has no effect, so this call does no harm after add
            // has closed it.
            fileOutputStream.close();
        } catch (IOException ignored) {
        }
    }

    int getSizeTransmittingFile() {
        return mSizeTransmittingFile;
    }

    int getCurrentOffset() {
        return mCurrentOffset;
    }

    int getIndexMessage() {
        return mIndexMessage;
    }

    boolean isEndFile() {
        return mEndFile;
    }
}
