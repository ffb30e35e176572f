package com.renveren.gnssloader.host;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Host stand-in, not app code: Robolectric's clock does not run by itself, so its
 * SystemClock.sleep returns at once. On a device it waits; this shadow waits in real time too.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class ShadowRealSleepSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
