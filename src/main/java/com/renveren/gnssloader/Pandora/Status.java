package com.renveren.gnssloader.Pandora;

/**
 * Holds possible responses to a POPn registration or validation 
 */
public interface Status {	
	
	/**
	 * Each kind carries a fixed numeric code in mStatus, from 0 for SUCCESS to 6 for
	 * SOMETHING_BAD.
	 */
	public enum Kind {
		
		/**
		 * Success, registration went OK
		 */
		SUCCESS (0),
		
		/**
		 * Connection to the server failed
		 */
		NETWORK_FAILURE (1),
		
		/**
		 * This POPn is already in use and can´t be registered twice
		 */
		POPN_IN_USE (2),
		
		/**
		 * The given POPn does not exist
		 */
		UNKNOWN_POPN (3),		
		
		/**
		 * The given POPn is not valid for this application
		 */
		INVALID_OPTION (4),
		
		/**
		 * For some reason the registration failed, but we don´t know why exactly
		 */
		REGISTRATION_FAILED (5),
		
		/**
		 * Something went wrong, but we don´t know what exactly
		 */
		SOMETHING_BAD (6);			
		
		/**
		 * The code is given explicitly, not taken from ordinal(), so reordering the constants
		 * keeps each value.
		 */
		public final int mStatus;
		
		private Kind (int keyStatus) {
			mStatus = keyStatus;			
		}
		
	}

}
