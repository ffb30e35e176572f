/*
 * Turns the pogo-pin power on or off by writing the single character 1 or 0 to a sysfs file. A
 * failed open or write is only logged, so callers never learn whether the switch worked.
 */
package com.renveren.gnssloader;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Switches the handheld's pogo-pin power by writing 1 or 0 to its power control file.
 */
public class PowerPoGo {
    private static final String TAG = "PowerPoGo";
    public static final String POWER_POGO_FILE = "/sys/class/gpio_power/pogo_power/enable";

    public static void turnOnPowerPoGo() {
        writePower("1");
    }

    public static void turnOffPowerPoGo() {
        writePower("0");
    }

    private static void writePower(String value) {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream out = new FileOutputStream(POWER_POGO_FILE)) {
            out.write(value.getBytes());
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + POWER_POGO_FILE + ": " + e.getMessage());
        }
    }
}
