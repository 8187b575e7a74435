/*
 * Holds the key strings under which settings are stored in SharedPreferences; the classes below
 * read the search-mode type through PREF_SM_TYPE.
 */
package com.solsaren.dosimeter;

public class AppPrefs {
	// SharedPreferences strings
	public static final String FREQ_AUTO_KEY = "freq_auto";
	public static final String FREQ_FIXED_KEY = "freq_fixed";
	public static final String GRAPH_UPDATE_PERIOD = "updatePeriod";
	public static final String PREF_UNITS = "units";
	public static final String PREF_THRESHOLD_URH = "threshurh";
	/**
	 * DemoDosimeter reads this value as a string and parses it as an integer particle limit,
	 * keeping 20 when parsing fails.
	 */
	public static final String PREF_SM_TYPE = "search_mode_type";
	public static final String PREF_SEARCH_MODE_ALT = "search_alt";
	public static final String FIRST_START_KEY = "first_start";
	public static final String WORK_FOREGROUND = "work_foreground";
}
