/*
 * Starts Crashlytics crash reporting through Fabric when the application process is created, after
 * the base Application setup in super.onCreate.
 */
package com.solsaren.dosimeter;

import android.app.Application;
import android.content.SharedPreferences;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public class MyApplication extends Application 
{
	private SharedPreferences preferences;
	private Locale locale;
	private String lang;

	@Override
	public void onCreate() {
		super.onCreate();
		Fabric.with(this, new Crashlytics());
	}

}
