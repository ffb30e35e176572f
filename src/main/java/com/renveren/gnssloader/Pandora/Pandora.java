package com.renveren.gnssloader.Pandora;

/**
 * Option IDs used by the option dialogs.
 */
public class Pandora {
	/**
	 * ID of the full RTK option, as the receiver lists it in $PASHR,OPTION.
	 */
	public static String mStrRtkCodeID = "J";
}
