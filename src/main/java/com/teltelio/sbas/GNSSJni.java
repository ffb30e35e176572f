/*
 * Wraps a native library that switches GNSS power and drives serial ports. One static descriptor
 * for ttyHSL3 is shared: openDevice sets it, read and write use it, and closeDevice clears it and
 * cuts power. Reads return -1 and writes do nothing until openDevice succeeds. changeBaudRate
 * closes the port and reopens it at the new rate.
 */
package com.teltelio.sbas;

import android.util.Log;

public class GNSSJni {
    private static final String TAG = "GNSSJni";

    /**
     * A value of -1 means closed, and any positive value means open; zero counts as not open.
     */
    private static int fd_ttyHSL3 = -1;
    private static int defaultBaudRate = 115200;

    public native static int gpsOnOff(int val);

    public native static int jniOpenDev(String DevName, int BaudRate);
    public native static int jniCloseDev(int fd);
    public native static int jniRead(byte[] buf, int reqSize, int fd);
    public native static int jniMinRead(byte[] buf, int reqSize, int fd);
    public native static int jniWrite(byte[] buf, int wrtSize, int fd);

    static {
        // Runs when the class is first loaded, so every native method has the library bound before
        // it is called.
        System.loadLibrary("GnssStatus");
    }

    /**
     * Powers on, waits one second, sends the power-mode frame on ttyHSL1, then opens ttyHSL3;
     * returns true only for a positive descriptor, and powers off again otherwise.
     */
    public static boolean openDevice() {
        gpsOnOff(1);
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; opening continues either way.
            Thread.currentThread().interrupt();
        }
        // A failed power-mode write is only logged and never stops the main port from opening.
        if (!sleepUbloxPowerMode()) {
            Log.d(TAG, "Cannot set sleep mode for u-blox");
        }
        fd_ttyHSL3 = jniOpenDev("/dev/ttyHSL3", defaultBaudRate);
        Log.d(TAG, String.format("Call open port fd = %d baudRate = %d", fd_ttyHSL3, defaultBaudRate));
        // A port that fails to open leaves the chip powered off, as closeDevice would.
        if (fd_ttyHSL3 <= 0) {
            gpsOnOff(0);
        }
        return fd_ttyHSL3 > 0;
    }

    public static boolean sleepUbloxPowerMode() {
        //设置芯片的省电模式
        byte[] ubxPowerConfig = new byte[] {(byte) 0xB5, 0x62, 0x06, 0x04, 0x04, 0x00, 0x00, 0x00, 0x08, 0x00, 0x16, 0x74};
        int fd = jniOpenDev("/dev/ttyHSL1", 9600);
        // The descriptor is only written and closed when it is positive.
        if (fd <= 0) {
            return false;
        }
        jniWrite(ubxPowerConfig, ubxPowerConfig.length, fd);
        jniCloseDev(fd);
        return true;
    }

    public static int readDataFromWeiCha(byte[] buf) {
        // Copies the descriptor into a local once, so the check and the read use the same value.
        int fd = fd_ttyHSL3;
        if (fd > 0)
            return jniMinRead(buf, buf.length, fd);
        return -1;
    }

    public static void writeDataToWeiCha(byte[] buf, int length) {
        // Uses the same class lock as closeDevice, so a write cannot run while the descriptor is
        // being closed.
        synchronized (GNSSJni.class) {
            if (fd_ttyHSL3 > 0)
                jniWrite(buf, length, fd_ttyHSL3);
        }
    }

    public static void closeDevice() {
        synchronized (GNSSJni.class) {
            Log.d(TAG, "Call closeDevice");
            // Makes a repeated close a no-op, and power is cut only if the port was open.
            if (fd_ttyHSL3 > 0) {
                jniCloseDev(fd_ttyHSL3);
                gpsOnOff(0);
                fd_ttyHSL3 = -1;
            }
        }
    }
    
    public static boolean isOpen() {
        return fd_ttyHSL3 > 0;
    }

    public static boolean changeBaudRate(int baudRate) {
        synchronized (GNSSJni.class) {
            closeDevice();
            // Set between close and open so openDevice uses it; it keeps the new rate even if
            // reopening fails.
            defaultBaudRate = baudRate;
            return openDevice();
        }
    }
}
