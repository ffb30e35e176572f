/*
 * Builds display text for receiver option expirations: each getInfoOption method returns a
 * localized label, a space and the expiry date in UTC as month/day/year, or an empty string for a
 * null date. getDateTxt shows years 3000 and later as the permanent label.
 */
package com.renveren.gnssloader;

import com.renveren.gnssloader.app.GnssLoaderApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class Options {

	public static String getDateTxt(Date date) {
		if (date == null) {
			return "";
		}
		
		// Reading the fields in UTC keeps the shown day independent of the device time zone.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		
		
		int year = calendar.get(Calendar.YEAR);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH counts from 0, hence the +1.
		int month = calendar.get(Calendar.MONTH) + 1;
		
		if ((year >= 3000)) {
			return getString(R.string.permanent);
		}
		
		// Month 3 and day 5 give 03/05/ followed by the year; %4d pads a short year with spaces,
		// not zeros.
		return String.format("%02d/%02d/%4d",month, day, year);
	}

	public static String getString(int resId) {
		try {
			// Any exception during the lookup, including one from an unset application instance,
			// yields an empty string.
			return GnssLoaderApplication.INSTANCE.getString(resId);
		} catch (Exception e) {
			return "";
		}
	}
	
	public static String getInfoOptionCPRTX(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.centerpoint_rtx) + " " + getDateTxt(date);
	}
	
	public static String getInfoOptionRPRTX(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.rangepoint_rtx) + " " + getDateTxt(date);
	}
	
	public static String getInfoOptionVPRTX(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.viewpoint_rtx) + " " + getDateTxt(date);
	}
	public static String getInfoOptionFPRTX(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.fieldpoint_rtx) + " " + getDateTxt(date);
	}
	
	public static String getInfoOptionFullRtk(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.status_rtkfixed) + " " + getDateTxt(date);
	}
	
	public static String getInfoOption7x2Rtk(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.dithered_rtk_7_2) + " " + getDateTxt(date);
	}
	
	public static String getInfoOption30x30Rtk(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.dithered_rtk_30_30) + " " + getDateTxt(date);
	}
	
	public static String getInfoOptionFlyingRtk(Date date) {
		if (date == null) {
			return "";
		}
		return getString(R.string.flying_rtk) + " " + getDateTxt(date);
	}
	
}
