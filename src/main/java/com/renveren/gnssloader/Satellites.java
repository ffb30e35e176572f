/*
 * Numeric ranges of satellite identifiers for each constellation, most with an offset that shifts
 * an identifier onto another numbering, plus a debug flag that other classes read.
 */
package com.renveren.gnssloader;

public class Satellites {

    public static int BASE_ID_FOR_SBAS_MIN = 120;
    public static int BASE_ID_FOR_SBAS_MAX = 158;

    public static int SBAS_MIN = 33;
    public static int SBAS_MAX = 64;
    public static int SBAS_CORRECTION = 87;
    public static int SBAS_MIN2 = 220;
    public static int SBAS_MAX2 = 231;
    /**
     * Evaluates to 64 + 87 + 1 - 220 = -68, so identifiers 220 to 231 shift to 152 to 163. That
     * follows directly after the range 33 to 64 shifted by 87, which gives 120 to 151.
     */
    public static int SBAS_CORRECTION2 = SBAS_MAX + SBAS_CORRECTION + 1 - SBAS_MIN2;

    public static int GALILEO_MIN = 97;
    public static int GALILEO_MAX = 128;
    /**
     * Equals -96, so identifier 97 maps to 1 and 128 maps to 32; the other corrections follow the
     * same pattern.
     */
    public static int GALILEO_CORRECTION = - GALILEO_MIN + 1;


    public static int QZSS_MIN = 193;
    public static int QZSS_MAX = 202;
    public static int QZSS_CORRECTION = - QZSS_MIN+ 1;


    public static int IRNSS_MIN = 203;
    public static int IRNSS_MAX = 209;
    public static int IRNS_CORRECTION = - IRNSS_MIN+ 1;


    public static int BEIDOU_MIN = 129;
    public static int BEIDOU_MAX = 160;
    public static int BEIDOU_CORRECTION = - BEIDOU_MIN + 1;

    public static int GLONASS_MIN = 65;
    public static int GLONASS_MAX = 96;
    public static int GLONASS_CORRECTION = - GLONASS_MIN + 1;
	
	public static boolean DBG = false;
	
}
