/*
 * Turns dosimeter readings into display strings in the chosen units. initialize must run first: it
 * caches Resources and fills the two static maps with localized mode and unit names, which the
 * formatting methods and getters look up, so before it runs they return null names. Precision of
 * urh values depends on the work mode: MEASURE shows one decimal, other modes whole numbers.
 */
package util;

import android.content.res.Resources;

import com.solsaren.dosimeter.Dosimeter.WorkMode;
import com.solsaren.dosimeter.Measurements;
import com.solsaren.dosimeter.R;
import com.solsaren.dosimeter.Units;

import java.util.HashMap;

public class Formatter {
	
	private static Resources res;
	
	public static HashMap<WorkMode, String> mode_names = new HashMap<WorkMode, String>();
	public static HashMap<Units, String> units_names = new HashMap<Units, String>();
	
	/**
	 * Mode names are lowercased so they can sit inside a sentence; unit names keep their resource
	 * casing.
	 */
	public static void initialize(Resources _res) {
		res = _res;
		mode_names.put(WorkMode.MEASURE, res.getString(R.string.measure_mode).toLowerCase());
		mode_names.put(WorkMode.SEARCH, res.getString(R.string.search_mode_fast).toLowerCase());

		units_names.put(Units.CPM, res.getString(R.string.units_cpm));
		units_names.put(Units.URH, res.getString(R.string.units_urh));
		units_names.put(Units.USVH, res.getString(R.string.units_usvh));
	}
	
	/**
	 * Uses the value already held in Measurements for the requested unit, e.g. 12.34 urh becomes
	 * "12.3" plus the unit name in MEASURE and "12" otherwise.
	 */
	public static String getResultString(Measurements m, Units units, WorkMode mode) {	
		
		String urh_format;		
		if (mode == WorkMode.MEASURE) urh_format="%.1f";
		else urh_format="%.0f";
		
		String out = "";
		switch (units) {
			case URH: out = String.format(urh_format, m.urh) + " " + units_names.get(Units.URH);
						break;
			case USVH: out = String.format("%.2f", m.usvh) + " " + units_names.get(Units.USVH);
						break;
			case CPM: out = String.format("%d", m.cpm) + " " + units_names.get(Units.CPM);
						break;
		}
		return out;
	}
	
/**
 * Derives usvh from urh by dividing by 100, e.g. 25 urh gives "0.25"; CPM returns an empty string.
 */
public static String getResultString(float urh, Units units, WorkMode mode) {	
		
		String urh_format;		
		if (mode == WorkMode.MEASURE) urh_format="%.1f";
		else urh_format="%.0f";
		
		String out = "";
		switch (units) {
			case URH: out = String.format(urh_format, urh) + " " + units_names.get(Units.URH);
						break;
			case USVH: out = String.format("%.2f", urh / 100) + " " + units_names.get(Units.USVH);
						break;
			case CPM: // do nothing
		}
		return out;
	}
	
	
	
	

	/**
	 * Same precision rules as the Measurements overload, without the unit name.
	 */
	public static String getResultStringWithoutUnits(Measurements m, Units units, WorkMode mode) {
		
		String urh_format;		
		if (mode == WorkMode.MEASURE) urh_format="%.1f";
		else urh_format="%.0f";
		
		String out = "";
		switch (units) {
			case URH: out = String.format(urh_format, m.urh);
						break;
			case USVH: out = String.format("%.2f", m.usvh);
						break;
			case CPM: out = String.format("%d", m.cpm);
						break;
		}
		return out;
	}
	

	public static String getModeName(WorkMode mode) {
		return mode_names.get(mode);
	}
	
	
	public static String getUnitsName(Units units) {
		return units_names.get(units);
	}
	
	
	

	/**
	 * Returns only a pattern; CPM uses "%.0f", so callers must pass a floating value, not the int
	 * count.
	 */
	public static String getResFormat(Units units, WorkMode mode) {		
		String out = null;
		switch (units) {
			case URH: 
				if (mode == WorkMode.MEASURE) out ="%.1f";
				else out = "%.0f";				
				break;
			case USVH: 
				out = "%.2f";				
				break;
			case CPM: out = "%.0f";
						break;
		}
		return out;
	}


}
