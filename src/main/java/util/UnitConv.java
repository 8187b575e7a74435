/*
 * Converts among cpm, urh and usvh through static factors set by init or initialize: urh = cpm *
 * 60 / K and usvh = urh / usvK.
 */
package util;

import android.content.SharedPreferences;

public class UnitConv {
	private static float K;
	private static float usvK;
	
	public static void init(SharedPreferences sp) {		
		// With the default K of 78, 130 cpm gives 130 * 60 / 78 = 100 urh.
		K = sp.getInt("K", 78);
		usvK = 100f; // hardcoded 	
	}
	
	public static void initialize(float _K, float _usvK) {		
		K = _K;
		usvK = _usvK;	
	}
	
	public static float cpm2urh(int cpm) {
		return cpm * 60f / K;
	}
	
	public static float cpm2usvh(int cpm) {
		return cpm2urh(cpm) / usvK;
	}
	
	
	public static int urh2cpm(float urh) {
		// The cast truncates toward zero, so round trips can lose a count.
		return (int) (K * urh / 60f);
	}
	
	public static int usvh2cpm(float usvh) {
		return (int) (K * usvh * 100 / 60f );
	}
	
	public static float urh2usvh(float urh) {
		return urh / usvK;	
	}
	
	public static float usvh2urh(float usvh) {	
		return usvK*usvh;	
	}
}
