package util;

import android.os.Build;

public class DeviceInfo {
	/** Maker and model, e.g. "samsung GT-I9300"; the model alone when it already names the maker. */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}
}
