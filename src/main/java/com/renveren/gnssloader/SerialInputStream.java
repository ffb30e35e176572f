/*
 * Input stream over receiver data that GNSSJni.readDataFromWeiCha delivers into a 512-byte buffer.
 * Only available() refills the buffer, and only after every buffered byte is consumed, so callers
 * must call available() before reading; the read methods return -1 once the buffer is drained and
 * never block.
 */
package com.renveren.gnssloader;

import android.util.Log;

import com.teltelio.sbas.GNSSJni;

import java.io.IOException;
import java.io.InputStream;

public class SerialInputStream extends InputStream {

    private static final String TAG = "SerialInputStream";

    final int SIZE_BUFFER = 512;

    byte[] buffer = new byte[SIZE_BUFFER];

    int mCountReadingBytes = 0;

    int mIndexFirstByte = 0;

    private boolean debug = false;

    boolean DBG = Satellites.DBG;

    public SerialInputStream() {
    }

    @Override
    public int read() {
        int value = -1;
        if (mIndexFirstByte < mCountReadingBytes) {
            // Masking gives 0 to 255, so a 0xFF data byte is not confused with the -1 end marker.
            value = 0xff & buffer[mIndexFirstByte++];
        }
        return value;
    }

    @Override
    public void reset() {
        // Drops any unread buffered bytes; the next available() fetches fresh data.
        mCountReadingBytes = 0;
        mIndexFirstByte = 0;
    }

    @Override
    public int available() throws IOException {
        fillEmptyBuffer();
        return mCountReadingBytes - mIndexFirstByte;
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        int value = -1;
        for (int i = 0; i < count; i++) {
            value = read();
            if (value == -1) {
                // Returns -1 only when no byte at all was copied; otherwise it returns the partial
                // count, and 0 when count is 0.
                if (i == 0) {
                    return -1;
                }
                return i;
            } else {
                buffer[offset + i] = (byte) value;
            }
        }
        return count;
    }

    /**
     * Refill buffer from the receiver when all bytes were consumed
     */
    private void fillEmptyBuffer() {
        if (mIndexFirstByte >= mCountReadingBytes) {
			mCountReadingBytes = GNSSJni.readDataFromWeiCha(buffer);
			if (debug) {
                Log.d(TAG, String.format("Read bytes %d", mCountReadingBytes));
            }
            if (mCountReadingBytes > 0) {
				if (debug) {
					Log.d(TAG, "Reading bytes " + new String(buffer, 0, mCountReadingBytes) + "\r\n");
				}
            }
            // The count comes straight from the native call; if it is zero or negative, read()
            // finds nothing and returns -1 until the next refill.
            mIndexFirstByte = 0;
        }
    }
}
