/*
 * Opens the diagnostics screen from the settings tab of the main screen and starts a recording. It
 * checks that the counter gets power from the tone while the recording runs, and that the
 * recording is zipped and offered by mail. It also checks that the unzipped file is removed.
 * External storage is reported as mounted so the recording can be written.
 */
package ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.solsaren.dosimeter.R;

import counter.Counter;
import services.AtomSimpleService;
import start.Host;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 10: diagnostics from the settings tab: recording with the tone on, zip, mail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class DebugActivityTest {
	private Host h;
	private Counter c;

	@Before
	public void setUp() {
		c = new Counter().plug();
		c.speed = 35; // the 70 s recording takes 2 s
		AtomSimpleService.demoMode = false;
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		h = new Host(null);
	}

	@After
	public void tearDown() {
		h.close();
	}

	@Test
	public void diagnosticsRecordWhileTheTonePlaysZipAndOfferTheMail() throws Exception {
		MainActivityTest.tapSetting(h, MainActivityTest.openMain(h), "pref_debug_activity");
		// Waits up to 5 s for DebugActivity to come on top after the setting is tapped.
		Activity d = h.runUntil(DebugActivity.class, 5000);
		assertTrue(String.valueOf(d), d instanceof DebugActivity);
		d.findViewById(R.id.button).performClick();
		View send = d.findViewById(R.id.button2);
		boolean toneHeard = false;
		// Polls every 50 ms for up to 30 s until the send button shows, noting whether the counter
		// was powered at any poll.
		for (long end = System.nanoTime() + 30_000_000_000L; send.getVisibility() != View.VISIBLE && System.nanoTime() < end; h.run(50))
			toneHeard |= c.powered();
		assertTrue(toneHeard);
		send.performClick();
		Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"diagnostics@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// The recording's name ends in _13500.wav, and the zip adds .zip to it.
		assertTrue(zip.getName(), zip.getName().endsWith("_13500.wav.zip"));
		try (ZipFile z = new ZipFile(zip)) {
			ZipEntry e = z.entries().nextElement();
			assertEquals(zip.getName(), e.getName() + ".zip");
			// At least 70 × 44100 × 2 = 6,174,000 bytes: seventy seconds of two-byte samples at
			// 44100 a second.
			assertTrue("size " + e.getSize(), e.getSize() >= 70 * 44100 * 2);
		}
		// The .wav file beside the zip has been removed.
		assertTrue(!new File(zip.getPath().replace(".zip", "")).exists());
	}
}
