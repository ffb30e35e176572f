/*
 * Writes bytes to one file at a time through a 256-byte in-memory buffer. The buffer is flushed
 * when it fills, when an incoming block does not fit, and on close(). Callers open(path), call
 * either write overload any number of times, then close(). Writes made while no file is open are
 * dropped silently. Every method locks on the instance, so writers on different threads cannot
 * interleave inside the buffer.
 */
package com.renveren.gnssloader;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileOutputStreamExt {
    private static final String TAG = "FileOutputStreamExt";

    private FileOutputStream mFileOutputStream;
    private static final int LENGTH_BUFFER = 256;
    private byte[] mBuffer = new byte[LENGTH_BUFFER];
    private int mCountBytes = 0;
    private String mFullNameFile = "";

    public FileOutputStreamExt() {
    }

    public boolean open(String fullPathName) {
        Log.d(TAG, "Open");

        synchronized (this) {

            // A second open() while a file is already open keeps the current file and name and
            // ignores fullPathName.
            if (mFileOutputStream != null)
                // file already open
                return true;

            mFullNameFile = fullPathName;
            boolean ret = true;

            try {
                mFileOutputStream = new FileOutputStream(mFullNameFile);
                Log.d(TAG, "Open file " + mFullNameFile);
            } catch (FileNotFoundException e) {
                Log.d(TAG, "Cannot open file" + mFullNameFile + "\n");
                ret = false;
            }
            // On failure the path is still recorded but the stream stays null, so later writes are
            // ignored and getFullNameFile() returns the path that failed.
            mCountBytes = 0;
            return ret;
        }
    }

    public void write(int oneByte) {
        synchronized (this) {
            if (mFileOutputStream != null) {

                if (mCountBytes < LENGTH_BUFFER)
                    mBuffer[mCountBytes++] = (byte) oneByte;

                try {
                    // Between calls mCountBytes stays in 0..255, because the buffer is written out
                    // the moment it reaches 256. The counter is cleared before the write, so if
                    // the write throws, those 256 bytes are not retried.
                    if (mCountBytes == mBuffer.length) {
                        mCountBytes = 0;
                        mFileOutputStream.write(mBuffer);
                    }
                } catch (IOException e) {
                    Log.d(TAG, "Cannot write data\n");
                }
            }
        }
    }

    public void write(byte[] buffer, int offset, int count) {
        synchronized (this) {
            if (mFileOutputStream != null) {
                // save data to internal buffer
                if (mCountBytes + count <= LENGTH_BUFFER) {
                    for(int i = 0; i < count; i++) {
                        mBuffer[mCountBytes++] = buffer[offset + i];
                    }

                    try {
                        if (mCountBytes == mBuffer.length) {
                            mCountBytes = 0;
                            mFileOutputStream.write(mBuffer);
                        }
                    } catch (IOException e) {
                        Log.d(TAG, "Cannot write data\n");
                    }
                } else {
                    // Example: with 200 bytes buffered and count 100, 300 > 256, so the 200
                    // pending bytes are written first and then the 100 new ones directly. Byte
                    // order is kept and the buffer is left empty.
                    try {
                        // Write internal buffer
                        mFileOutputStream.write(mBuffer, 0, mCountBytes);
                        // and buffer
                        mFileOutputStream.write(buffer, offset, count);
                    } catch (IOException e) {
                        Log.d(TAG, "Cannot write data\n");
                    }

                    mCountBytes = 0;
                }
            }
        }
    }

    public void close() {
        Log.d(TAG, "Close");

        synchronized (this) {
            if (mFileOutputStream != null) {
                try {
                    if (mCountBytes > 0)
                        mFileOutputStream.write(mBuffer, 0, mCountBytes);
                } catch (IOException e) {
                    Log.d(TAG, "Cannot write data file\n");
                }

                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    Log.d(TAG, "Cannot close file\n");
                }

                mFileOutputStream = null;
                mCountBytes = 0;
                mFullNameFile = "";
            }
        }
    }

    public String getFullNameFile() {
        return mFullNameFile;
    }
}
