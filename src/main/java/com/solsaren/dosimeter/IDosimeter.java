/*
 * Contract a dosimeter implements: run control, reset, graph refresh period in milliseconds,
 * settings from SharedPreferences.
 */
package com.solsaren.dosimeter;

import android.content.SharedPreferences;

public interface IDosimeter {
	void start();
	void stop();
	void release();
	void setGraphUpdatePeriod(int msecs);
	void reset(); 
	void loadSettings(SharedPreferences inbox);
 
}
