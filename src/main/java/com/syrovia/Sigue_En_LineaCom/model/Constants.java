/*
 * Shared application-wide constants: charset names, time units in milliseconds, banner timings,
 * list and distance limits, share-text length and layout styling values.
 */
package com.syrovia.Sigue_En_LineaCom.model;

public class Constants {

	public static final String ENCODING_UTF8 = "UTF-8";
	public static final String ENCODING_ISO = "ISO-8859-1";

    public static final long SECOND_MILLIS = 1000;
    public static final long MINUTE_MILLIS = 60*SECOND_MILLIS;
    public static final long HOUR_MILLIS = 60*MINUTE_MILLIS;
    /**
     * Each unit builds on the previous one, so DAY_MILLIS works out to 24*60*60*1000 = 86,400,000;
     * these are long, so arithmetic with them stays in long.
     */
    public static final long DAY_MILLIS = 24*HOUR_MILLIS;

    public static final long DEFAULT_BANNER_DURATION = 10*SECOND_MILLIS;
    public static final long DEFAULT_BANNER_RELOAD_TIME = 30*SECOND_MILLIS;
    
    public static final int MAX_ELEMENTS_LIST_NEAR_ME = 10;
    public static final int MAXIMUN_DISTANCE_RANGE = 2000;
    
    public static final int MAX_SHARE_CONTENT_LENGTH = 400;

	public static final int DEFAULT_LAYOUT_ALPHA = 175;
    public static final int DEFAULT_ROUNDED_CORNERS_RADIO = 10;

}
