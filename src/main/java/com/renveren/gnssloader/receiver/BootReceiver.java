/*
 * When the system reports boot completed, records in the app's preferences that GNSS power is on,
 * using the application singleton as the context.
 */
package com.renveren.gnssloader.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renveren.gnssloader.PreferenceStore;
import com.renveren.gnssloader.app.GnssLoaderApplication;

public class BootReceiver extends BroadcastReceiver {
	private static final String TAG = "BootReceiver";

	private GnssLoaderApplication mGnssLoaderApplication = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "BroadCast on received:");
		// The field is reassigned from the static instance on every broadcast, so it always
		// reflects the current application object.
		mGnssLoaderApplication = GnssLoaderApplication.INSTANCE;
		// Any other action is logged above and otherwise ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			Log.d(TAG, "storeStatusGnssPower true");
			PreferenceStore.storeStatusGnssPower(mGnssLoaderApplication,true);

		}
	}

}
