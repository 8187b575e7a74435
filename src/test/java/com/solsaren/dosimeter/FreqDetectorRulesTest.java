package com.solsaren.dosimeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * FreqDetector as its callers use it: Calibrator's detect on 11025 shorts (threshold 0.5) and
 * Dosimeter's detectF on 44100 floats (threshold 0.6).
 */
@RunWith(RobolectricTestRunner.class)
public class FreqDetectorRulesTest {

	/** The counter's low-power meander: a square wave of hz at the given amplitude (of full scale). */
	private static float[] meander(int n, int hz, double amp) {
		float[] s = new float[n];
		for (int i = 0; i < n; i++) s[i] = (float) ((i * 2L * hz / 44100) % 2 == 0 ? amp : -amp);
		return s;
	}

	private static short[] shorts(float[] f) {
		short[] s = new short[f.length];
		for (int i = 0; i < f.length; i++) s[i] = (short) (f[i] * 32768);
		return s;
	}

	@Test
	public void findsTheMeanderFrequency() {
		FreqDetector calib = new FreqDetector(11025);
		for (int hz : new int[] {55, 70, 90})
			assertEquals(hz, calib.detect(shorts(meander(11025, hz, 0.25)), 0.5f), 3);
		FreqDetector dosim = new FreqDetector(44100);
		assertEquals(70, dosim.detectF(meander(44100, 70, 0.25), 0.6f), 3);
		// a dense pulse train (1050 pulses/s) passes the power gate but holds no meander
		float[] pulses = new float[44100];
		for (int i = 0; i < 44100; i++) pulses[i] = (float) (0.5 * Math.exp(-(i % 42) / 5.0));
		assertEquals(0, dosim.detectF(pulses, 0.6f));
		assertTrue(dosim.getPower() > 0.0001f);
	}

	@Test
	public void measureFreqAveragesTheGapsBetweenUpwardCrossings() {
		// 50 Hz at the decimated rate of 1764 Hz, first crossing upward at index 20
		float[] s = new float[221], up = new float[221];
		for (int i = 0; i < s.length; i++) s[i] = (float) Math.sin(2 * Math.PI * 50 * (i - 20.5) / 1764);
		assertEquals(50, new FreqDetectorNew(5510).measureFreq(s));
		assertEquals(50, new FreqDetectorTest(5510).measureFreq(s, 1, 0));
		// an offset signal that never crosses zero upward holds no frequency
		java.util.Arrays.fill(up, 0.5f);
		assertEquals(0, new FreqDetectorNew(5510).measureFreq(up));
		assertEquals(0, new FreqDetectorTest(5510).measureFreq(up, 1, 0));
	}

	@Test
	public void powerGateIgnoresAFaintMeander() {
		FreqDetector fd = new FreqDetector(44100);
		assertEquals(0, fd.detectF(meander(44100, 70, 0.005), 0.6f));
		assertTrue(fd.getPower() < 0.0001f);
		assertEquals(70, fd.detectF(meander(44100, 70, 0.02), 0.6f), 3);
		assertTrue(fd.getPower() > 0.0001f);
		FreqDetector calib = new FreqDetector(11025);
		assertEquals(0, calib.detect(shorts(meander(11025, 70, 0.005)), 0.5f));
		assertEquals(70, calib.detect(shorts(meander(11025, 70, 0.02)), 0.5f), 3);
	}
}
