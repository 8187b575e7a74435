/*
 * Checks how Formatter turns a dose rate into a display string and a work mode into its name,
 * after initialize has given it the app's resources. The single value of 123.46 µR/h is shown as a
 * whole number in µR/h and, divided by 100, with two decimals in µSv/h.
 */
package util;

import static org.junit.Assert.assertEquals;

import com.solsaren.dosimeter.Dosimeter.WorkMode;
import com.solsaren.dosimeter.Units;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unit strings the service's notification shows (Formatter as AtomSimpleService calls it). */
@RunWith(RobolectricTestRunner.class)
public class FormatterTest {
	@Test
	public void doseRateInMicroRoentgenOrMicroSievertPerHour() {
		// initialize comes first, since the unit and mode strings are read from these resources.
		Formatter.initialize(RuntimeEnvironment.getApplication().getResources());
		assertEquals("123 µR/h", Formatter.getResultString(123.46f, Units.URH, WorkMode.SEARCH));
		// 100 µR/h is 1 µSv/h
		assertEquals("1.23 µSv/h", Formatter.getResultString(123.46f, Units.USVH, WorkMode.SEARCH));
		assertEquals("search", Formatter.getModeName(WorkMode.SEARCH));
		assertEquals("measure", Formatter.getModeName(WorkMode.MEASURE));
	}
}
