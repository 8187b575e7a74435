package com.solsaren.dosimeter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioTrack;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import counter.Counter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Dosimeter's counting, dose formula, dead-time correction, search window and low-power frames, fed
 * through AudioRecord by the counter stand-in and read from its "measurecomplete" broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class DosimeterRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
	private final Counter counter = new Counter();
	private final List<Intent> frames = new ArrayList<>();
	private Dosimeter dosimeter;

	@Before
	public void plug() {
		counter.speed = 20;
		// every gap between pulses equals the mean: a steady pulse train
		counter.random = new Random() {
			@Override
			public double nextDouble() {
				return 1 - Math.exp(-1);
			}
		};
		counter.plug();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				frames.add(i);
			}
		}, new IntentFilter(Dosimeter.INTENT_ACTION_MEASURE_COMPLETE));
	}

	@After
	public void unplug() {
		if (dosimeter != null) {
			dosimeter.stop();
			dosimeter.release();
		}
		counter.unplug();
	}

	/** n pulses in each 1 s frame of 44100 samples (a pulse every 44100 / n samples). */
	private void pulsesPerFrame(int n) {
		counter.cpm = 44100 * 60.0 / (44100 / n - 0.5);
	}

	private void start(int k, int nf, int tau) {
		sp.edit().putInt("K", k).putInt("Nf", nf).putInt("tau", tau).commit();
		dosimeter = new Dosimeter(app);
		dosimeter.loadSettings(sp);
		dosimeter.start();
	}

	/** The n-th broadcast since the start (from 1). */
	private Intent frame(int n) {
		long end = System.nanoTime() + 20_000_000_000L;
		while (frames.size() < n && System.nanoTime() < end) {
			shadowOf(getMainLooper()).idle();
			LockSupport.parkNanos(2_000_000);
		}
		return frames.get(n - 1);
	}

	/** The first broadcast within the next max ones that matches. */
	private Intent next(int max, Predicate<Intent> p) {
		int first = frames.size() + 1;
		for (int n = first; n < first + max; n++)
			if (p.test(frame(n))) return frames.get(n - 1);
		throw new AssertionError("no such frame");
	}

	private static float f(Intent i, String key) {
		return i.getFloatExtra(key, Float.NaN);
	}

	private static int pulses(Intent i) {
		return i.getIntExtra(Dosimeter.EXTRA_PULSES_MEAS, -1);
	}

	@Test
	public void countsPulsesIntoDoseRateAfterStartDelay() {
		pulsesPerFrame(10); // 600 cpm
		start(50, 120, 20000); // TAU 20 ms: a correction below 1000 cps would show
		for (int n = 1; n <= 6; n++) { // six frames of zero after the reset
			Intent i = frame(n);
			assertEquals(10 * n, pulses(i));
			assertEquals(n, i.getIntExtra(Dosimeter.EXTRA_TIMES, -1));
			assertEquals(0f, f(i, Dosimeter.EXTRA_URH_MEASURE), 0f);
			assertEquals(0f, f(i, Dosimeter.EXTRA_URH_SEARCH), 0f);
			assertEquals(-1f, f(i, Dosimeter.EXTRA_ERROR_MEASURE), 0f);
			assertEquals(-1f, f(i, Dosimeter.EXTRA_ERROR_SEARCH), 0f);
		}
		Intent i = frame(9);
		assertEquals(90, pulses(i));
		assertEquals(9, i.getIntExtra(Dosimeter.EXTRA_TIMES, -1));
		// (600 cpm - Nf 120) * 60 / K 50
		assertEquals(576f, f(i, Dosimeter.EXTRA_URH_MEASURE), 0.01f);
		assertEquals(100 / Math.sqrt(90), f(i, Dosimeter.EXTRA_ERROR_MEASURE), 0.01);
		// search: the newest frames up to 20 pulses, two frames here
		assertEquals(576f, f(i, Dosimeter.EXTRA_URH_SEARCH), 0.01f);
		assertEquals(100 / Math.sqrt(20), f(i, Dosimeter.EXTRA_ERROR_SEARCH), 0.01);
		assertFalse(i.getBooleanExtra(Dosimeter.EXTRA_LOW_POWER, true));

		dosimeter.reset(); // counting starts over, with six frames of zero again
		Intent r = next(5, x -> pulses(x) == 10);
		assertEquals(1, r.getIntExtra(Dosimeter.EXTRA_TIMES, -1));
		assertEquals(0f, f(r, Dosimeter.EXTRA_URH_MEASURE), 0f);
	}

	@Test
	public void correctsDeadTimeAboveThousandCps() {
		pulsesPerFrame(1050);
		start(78, 6, 200); // TAU 200 µs
		Intent i = frame(7);
		assertEquals(7350, pulses(i));
		// 1050 cps / (1 - 1050 * 0.0002) = 1329.1 cps; (79746.8 - 6) * 60 / 78
		assertEquals(61339.1f, f(i, Dosimeter.EXTRA_URH_MEASURE), 1f);
		assertEquals(61339.1f, f(i, Dosimeter.EXTRA_URH_SEARCH), 1f);
	}

	@Test
	public void searchWindowTakesNewestFramesUpToTheParticleLimit() {
		pulsesPerFrame(10);
		sp.edit().putString("search_mode_type", "1000").commit();
		start(60, 0, 100); // dose rate = cpm
		// the limit is never reached: all 8 frames are used
		Intent i = frame(8);
		assertEquals(600f, f(i, Dosimeter.EXTRA_URH_SEARCH), 0.01f);
		assertEquals(100 / Math.sqrt(80), f(i, Dosimeter.EXTRA_ERROR_SEARCH), 0.01);
		// 25 pulses: the newest three frames
		sp.edit().putString("search_mode_type", "25").commit();
		next(5, x -> Math.abs(f(x, Dosimeter.EXTRA_ERROR_SEARCH) - 100 / Math.sqrt(30)) < 0.01);
		// a higher rate: one new frame fills the window, while the measured mean lags behind
		pulsesPerFrame(50);
		i = next(5, x -> f(x, Dosimeter.EXTRA_URH_SEARCH) > 2000);
		int before = pulses(frames.get(frames.indexOf(i) - 1));
		assertEquals(3000f, f(i, Dosimeter.EXTRA_URH_SEARCH), 0.01f);
		assertEquals(100 / Math.sqrt(50), f(i, Dosimeter.EXTRA_ERROR_SEARCH), 0.01);
		assertEquals(before + 50, pulses(i));
		assertTrue(f(i, Dosimeter.EXTRA_URH_MEASURE) < 1000);
	}

	@Test
	public void toneStopsRightAfterItsStartAndEachRunReleasesTheTrackBefore() throws Exception {
		SineGen g = new SineGen(app);
		g.setFreq(13500);
		Field f = SineGen.class.getDeclaredField("audioTrack");
		f.setAccessible(true);
		List<AudioTrack> tracks = new ArrayList<>();
		Thread t = new Thread(() -> {
			for (int k = 0; k < 3; k++) {
				g.start();
				g.stop();
				try {
					tracks.add((AudioTrack) f.get(g));
				} catch (IllegalAccessException e) {
					throw new AssertionError(e);
				}
			}
		});
		t.start();
		t.join(10000);
		assertFalse("stop waits forever", t.isAlive());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(0).getState());
		assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
		g.release();
	}

	@Test
	public void limitedLifoSumsWhatIsLeftAfterAPoll() {
		LimitedLIFO l = new LimitedLIFO(3);
		l.add(1);
		l.add(2);
		assertEquals(2, l.poll());
		assertEquals(1, l.sum());
	}

	@Test
	public void lowPowerFramesAreNotCounted() {
		pulsesPerFrame(10);
		counter.bandLow = 20000; // the tone no longer powers the counter: it sends the meander
		counter.bandHigh = 21000;
		start(78, 6, 100);
		for (int n = 1; n <= 7; n++) {
			Intent i = frame(n);
			assertEquals(0, pulses(i));
			assertEquals(0, i.getIntExtra(Dosimeter.EXTRA_TIMES, -1));
			// the flag rises from the seventh low-power frame in a row
			assertEquals(n == 7, i.getBooleanExtra(Dosimeter.EXTRA_LOW_POWER, false));
		}
		counter.bandLow = 12000;
		counter.bandHigh = 15000;
		Intent i = next(5, x -> pulses(x) > 0);
		assertEquals(10, pulses(i));
		assertEquals(1, i.getIntExtra(Dosimeter.EXTRA_TIMES, -1));
		assertFalse(i.getBooleanExtra(Dosimeter.EXTRA_LOW_POWER, true));
	}
}
