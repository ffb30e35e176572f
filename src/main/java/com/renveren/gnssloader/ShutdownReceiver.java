/*
 * Broadcast receiver whose onReceive takes no action for any intent it is handed.
 */
package com.renveren.gnssloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ShutdownReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
