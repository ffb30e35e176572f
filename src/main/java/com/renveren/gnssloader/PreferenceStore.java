/*
 * Persists receiver status, identity strings and option expiration dates in one private
 * SharedPreferences file named by the app_name string resource. Each value has a static store and
 * get pair keyed by one of the PREF_ constants, and stores commit synchronously on the calling
 * thread. Expiration dates are kept as epoch milliseconds with 0 meaning no date in both
 * directions: storing null writes 0, and a stored or missing 0 reads back as null. getInstance
 * lazily creates a shared instance, though every accessor is static and does not use it.
 */
package com.renveren.gnssloader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class PreferenceStore {
	@SuppressWarnings("unused")
	private static final String TAG = "PreferenceStore";

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static PreferenceStore instance = null;
	
	/**
	 * These strings are the on-disk keys; renaming one leaves values saved under the old name
	 * unread.
	 */
	public static final String PREF_STATUS_GNSS_POWER = "status_gnss_power";
	public static final String PREF_FIRMWARE_VERSION_NUMBER = "firmware_version_number";
	public static final String PREF_SERIAL_PRODUCT_NUMBER = "serial_product_number";
	public static final String PREF_FULL_RTK = "full_rtk";
	public static final String PREF_7X2_RTK = "7x2_rtk";
	public static final String PREF_30X30_RTK = "30x30_rtk";
	public static final String PREF_CENTER_POINT_RTX = "center_point_rtx";
	public static final String PREF_RANGE_POINT_RTX = "range_point_rtx";
	public static final String PREF_VIEW_POINT_RTX = "view_point_rtx";
	public static final String PREF_FIELD_POINT_RTX = "field_point_rtx";
	public static final String PREF_FLYING_RTK = "flying_rtk";
	public static final String PREF_TERIASAT_STATUS = "teriasat_status";
	public static final String PREF_TERIASAT_VERSION_NUMBER = "teriasat_version_number";
	
	/**
	 * Synchronized on the class so two threads racing on the first call still end up with one
	 * instance.
	 */
	public static synchronized PreferenceStore getInstance() {
		if (instance == null) {
			instance = new PreferenceStore();
		}
		return instance;
	}
	
	public static final void storeStatusGnssPower(Context context, boolean statusGnssPower) {
		// Every accessor opens the file by the app_name string, so they share data only while that
		// string resolves to the same value.
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Only this key changes; other entries in the file are kept.
		edit.putBoolean(PREF_STATUS_GNSS_POWER, statusGnssPower);
		// commit() writes before returning and reports success as a boolean, which is discarded
		// here.
		edit.commit();
	}
	
	/**
	 * getSharedPreferences returns the same cached object for a given name within a process, so
	 * repeated calls do not reload the file.
	 */
	public static final boolean getStatusGnssPower(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Defaults to true when nothing was stored, so power is reported on until a false is
		// saved.
		return prefs.getBoolean(PREF_STATUS_GNSS_POWER, true);
	}
	
	public static final void storeSerialProductNumber(Context context, String serialProductNumber) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// Storing null is treated by SharedPreferences like removing the key, so a later get
		// returns the empty default.
		edit.putString(PREF_SERIAL_PRODUCT_NUMBER, serialProductNumber);
		edit.commit();
	}
	
	public static final String getSerialProductNumber(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Empty string when no serial number was ever stored.
		return prefs.getString(PREF_SERIAL_PRODUCT_NUMBER, "");
	}
	
	public static final void storeFirmwareVersionNumber(Context context, String firmwareVersionNumber) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString(PREF_FIRMWARE_VERSION_NUMBER, firmwareVersionNumber);
		edit.commit();
	}
	
	public static final String getFirmwareVersionNumber(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Empty string when no firmware version was stored.
		return prefs.getString(PREF_FIRMWARE_VERSION_NUMBER, "");
	}
	
	public static final void storeExpirationDateFullRtk(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// A null date is stored as 0, the sentinel the getter reads as absent; a Date whose
		// getTime() is 0 is therefore also read back as null.
		if(expirationDate != null)
		edit.putLong(PREF_FULL_RTK, expirationDate.getTime());
		else
			edit.putLong(PREF_FULL_RTK, 0);
		edit.commit();
	}
	
	public static final Date getExpirationDateFullRtk(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Default 0 covers a missing key; a value saved under this key with another type makes
		// getLong throw ClassCastException.
		long expirationDateLong = prefs.getLong(PREF_FULL_RTK, 0);
		if (expirationDateLong == 0) {
			return null;
		}
		// A new Date is built on each call, so callers may modify it without touching stored data.
		return new Date(expirationDateLong);
	}
	
	/**
	 * Same null-to-0 scheme under PREF_FLYING_RTK.
	 */
	public static final void storeExpirationDateFlyingRtk(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(expirationDate != null)
		edit.putLong(PREF_FLYING_RTK, expirationDate.getTime());
		else
			edit.putLong(PREF_FLYING_RTK, 0);
		edit.commit();
	}
	
	public static final Date getExpirationDateFlyingRtk(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// A null result here makes Options.getInfoOptionFlyingRtk return an empty string.
		long expirationDateLong = prefs.getLong(PREF_FLYING_RTK, 0);
		if (expirationDateLong == 0) {
			return null;
		}
		return new Date(expirationDateLong);
	}
	
	/**
	 * Same scheme as the full RTK date, under PREF_7X2_RTK.
	 */
	public static final void storeExpirationDate7x2Rtk(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(expirationDate != null)
		edit.putLong(PREF_7X2_RTK, expirationDate.getTime());
		else
			edit.putLong(PREF_7X2_RTK, 0);
		edit.commit();
	}
	
	public static final Date getExpirationDate7x2Rtk(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		long expirationDateLong = prefs.getLong(PREF_7X2_RTK, 0);
		// Only the exact value 0 maps to null; negative times before the epoch come back as real
		// dates.
		if (expirationDateLong == 0) {
			return null;
		}
		return new Date(expirationDateLong);
	}
	
	/**
	 * Same scheme under PREF_30X30_RTK.
	 */
	public static final void storeExpirationDate30x30Rtk(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(expirationDate != null)
		edit.putLong(PREF_30X30_RTK, expirationDate.getTime());
		else
			edit.putLong(PREF_30X30_RTK, 0);
		edit.commit();
	}
	
	public static final Date getExpirationDate30x30Rtk(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		long expirationDateLong = prefs.getLong(PREF_30X30_RTK, 0);
		// Read with the same default as every other date key, so an unset 30x30 option shows as no
		// date.
		if (expirationDateLong == 0) {
			return null;
		}
		return new Date(expirationDateLong);
	}
	
	/**
	 * Same scheme under PREF_CENTER_POINT_RTX; Options.getInfoOptionCPRTX formats the date read
	 * back.
	 */
	public static final void storeExpirationDateCenterPointRtx(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(expirationDate != null)
		edit.putLong(PREF_CENTER_POINT_RTX, expirationDate.getTime());
		else
			edit.putLong(PREF_CENTER_POINT_RTX, 0);
		edit.commit();
	}
	
	public static final Date getExpirationDateCenterPointRtx(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		long expirationDateLong = prefs.getLong(PREF_CENTER_POINT_RTX, 0);
		if (expirationDateLong == 0) {
			return null;
		}
		return new Date(expirationDateLong);
	}
	
	/**
	 * Same scheme under PREF_RANGE_POINT_RTX, paired with Options.getInfoOptionRPRTX.
	 */
	public static final void storeExpirationDateRangePointRtx(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(expirationDate != null)
		edit.putLong(PREF_RANGE_POINT_RTX, expirationDate.getTime());
		else
			edit.putLong(PREF_RANGE_POINT_RTX, 0);
		edit.commit();
	}
	
	public static final Date getExpirationDateRangePointRtx(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		long expirationDateLong = prefs.getLong(PREF_RANGE_POINT_RTX, 0);
		if (expirationDateLong == 0) {
			return null;
		}
		return new Date(expirationDateLong);
	}
	
	/**
	 * Same scheme under PREF_VIEW_POINT_RTX, paired with Options.getInfoOptionVPRTX.
	 */
	public static final void storeExpirationDateViewPointRtx(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(expirationDate != null)
		edit.putLong(PREF_VIEW_POINT_RTX, expirationDate.getTime());
		else
			edit.putLong(PREF_VIEW_POINT_RTX, 0);
		edit.commit();
	}
	
	public static final Date getExpirationDateViewPointRtx(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		long expirationDateLong = prefs.getLong(PREF_VIEW_POINT_RTX, 0);
		if (expirationDateLong == 0) {
			return null;
		}
		return new Date(expirationDateLong);
	}
	
	/**
	 * Same scheme under PREF_FIELD_POINT_RTX, paired with Options.getInfoOptionFPRTX.
	 */
	public static final void storeExpirationDateFieldPointRtx(Context context, Date expirationDate) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(expirationDate != null)
		edit.putLong(PREF_FIELD_POINT_RTX, expirationDate.getTime());
		else
			edit.putLong(PREF_FIELD_POINT_RTX, 0);
		edit.commit();
	}
	
	/**
	 * Returns null both for a never-stored option and for one cleared by storing null.
	 */
	public static final Date getExpirationDateFieldPointRtx(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		long expirationDateLong = prefs.getLong(PREF_FIELD_POINT_RTX, 0);
		if (expirationDateLong == 0) {
			return null;
		}
		return new Date(expirationDateLong);
	}
	
	public static final void storeStatusTeriasat(Context context, boolean statusTeriasat) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean(PREF_TERIASAT_STATUS, statusTeriasat);
		edit.commit();
	}
	
	public static final boolean getStatusTeriasat(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Defaults to false, unlike the GNSS power status, which defaults to true.
		return prefs.getBoolean(PREF_TERIASAT_STATUS, false);
	}
	
	public static final void storeTeriasatVersionNumber(Context context, String teriasatVersionNumber) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		// A null version removes the key, so the getter falls back to the empty string.
		edit.putString(PREF_TERIASAT_VERSION_NUMBER, teriasatVersionNumber);
		edit.commit();
	}
	
	public static final String getTeriasatVersionNumber(Context context) {
		final SharedPreferences prefs = context.getSharedPreferences(context
				.getString(R.string.app_name), Context.MODE_PRIVATE);
		// Empty string when no Teriasat version was stored.
		return prefs.getString(PREF_TERIASAT_VERSION_NUMBER, "");
	}
}
