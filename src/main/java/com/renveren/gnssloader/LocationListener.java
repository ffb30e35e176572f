/*
 * Receives location results on the given Handler's thread and forwards each Bundle unchanged, with
 * result code 0, to every ResultReceiver registered with UICallBackManager. Results whose Bundle
 * lacks a LOCATION_OBJECT parcelable are dropped.
 */
package com.renveren.gnssloader;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;

public class LocationListener extends ResultReceiver {

	private static final String TAG = "LocationListener";
	/**
	 * Fixed at false, so the coordinate logging below stays off.
	 */
	private boolean DBG = false;
	
	public LocationListener(Handler handler) {
		super(handler);
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		Log.i(TAG,"^^^^^^^^^^^^^ receiving callback ^^^^^^^^^^^ ");
		if(resultData == null || resultData.getParcelable("LOCATION_OBJECT") == null)
			return;
		Location location = null;
		location = (Location)resultData.getParcelable("LOCATION_OBJECT");
		
		if (location != null){
			if (DBG) {
				Log.i(TAG,"LAT="+location.getLatitude());
				Log.i(TAG,"LONG="+location.getLongitude());
				Log.i(TAG,"TIME="+location.getTime());	
			}

			for(ResultReceiver receiver: UICallBackManager.getUICallBackManager().getUICallBackListeners()){
				receiver.send(0, resultData);
			}
		}
	}
}
