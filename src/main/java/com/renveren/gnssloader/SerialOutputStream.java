/*
 * Output stream that passes bytes to the receiver through GNSSJni.writeDataToWeiCha; close does
 * nothing, and offset-length writes take OutputStream's default one-byte-at-a-time path.
 */
package com.renveren.gnssloader;

import com.teltelio.sbas.GNSSJni;

import java.io.OutputStream;

public class SerialOutputStream extends OutputStream {

    byte[] data = new byte[1];

    @Override
    public void close() {
    }

    @Override
    public void write(byte[] buffer) {
		GNSSJni.writeDataToWeiCha(buffer, buffer.length);
    }

    @Override
    public void write(int oneByte) {
        data[0] = (byte) oneByte;
		GNSSJni.writeDataToWeiCha(data, 1);
    }
}
