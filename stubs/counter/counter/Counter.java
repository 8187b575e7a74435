/*
 * Stand-in for the radiation counter on the headset jack (a device the app powers with a tone and
 * listens to on the microphone line). It replaces the real counter, and with Track the part of the
 * sound card that Robolectric's AudioTrack lacks (it drops short[] writes).
 * Plugged in, it reads as a wired headset with microphone (sticky ACTION_HEADSET_PLUG, state 1,
 * microphone 1). It hears the tone written to AudioTrack (frequency from zero crossings) and answers
 * on AudioRecord: random pulses at cpm per minute while the tone is inside [bandLow, bandHigh], the
 * low-power meander (square wave of meanderHz) otherwise. Reads last their samples' time / speed.
 * Robolectric-run classes need @Config(shadows = Counter.Track.class).
 */
package counter;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

public class Counter {
	/** Working band of the tone in Hz: the counter is powered only inside it. */
	public volatile int bandLow = 12000, bandHigh = 15000;
	/** Mean pulse rate in counts per minute while powered. */
	public volatile double cpm = 84;
	/** A read lasts its samples' time at 44100 Hz divided by this. */
	public volatile double speed = 1;
	/** Frequency of the low-power meander, 55 to 90 Hz. */
	public volatile int meanderHz = 70;
	public Random random = new Random();

	static final int RATE = 44100;
	static final long GRACE_NS = 100_000_000L; // a tone stays heard this long after its samples end
	static final short MEANDER = 8000;
	static final short[] PULSE = new short[40];
	static {
		for (int k = 0; k < PULSE.length; k++)
			PULSE[k] = (short) (16000 * (k == 0 ? 0.5 : Math.exp(-(k - 1) / 5.0)));
	}

	/** The counter on the jack, null when none. */
	static volatile Counter jack;
	private static final Map<AudioRecord, Line> lines = new WeakHashMap<>();
	volatile int toneHz;
	volatile long toneUntil;

	/** Plugs this counter into the jack. */
	public Counter plug() {
		jack = this;
		ShadowAudioRecord.setSourceProvider(Counter::line);
		headset(1);
		return this;
	}

	public void unplug() {
		if (jack == this) jack = null;
		headset(0);
	}

	public boolean plugged() {
		return jack == this;
	}

	/** The tone heard now in Hz, 0 when none. */
	public int tone() {
		return System.nanoTime() < toneUntil ? toneHz : 0;
	}

	public boolean powered() {
		int f = tone();
		return f >= bandLow && f <= bandHigh;
	}

	@SuppressWarnings("deprecation")
	private static void headset(int state) {
		Context c = RuntimeEnvironment.getApplication();
		((AudioManager) c.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(state == 1);
		c.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
				.putExtra("state", state).putExtra("microphone", 1).putExtra("name", "counter"));
	}

	private static ShadowAudioRecord.AudioRecordSource line(AudioRecord r) {
		synchronized (lines) {
			Line l = lines.get(r);
			if (l == null) lines.put(r, l = new Line());
			return l;
		}
	}

	static void waitUntil(long t) {
		for (long d; (d = t - System.nanoTime()) > 0; ) LockSupport.parkNanos(d);
	}

	/** The counter's output as one AudioRecord hears it. */
	static class Line implements ShadowAudioRecord.AudioRecordSource {
		private long meanderPos, gap = -1;
		private int pulsePos = PULSE.length;
		private double gapCpm;

		@Override
		public int readInShortArray(short[] b, int off, int n, boolean blocking) {
			long end = System.nanoTime();
			Counter c = jack;
			for (int i = off; i < off + n; i++) b[i] = 0;
			if (c != null) {
				end += (long) (n * 1e9 / RATE / c.speed);
				if (c.powered()) pulses(c, b, off, n);
				else for (int i = off; i < off + n; i++, meanderPos++)
					b[i] = (meanderPos * 2 * c.meanderHz / RATE) % 2 == 0 ? MEANDER : -MEANDER;
			} else end += n * 1_000_000_000L / RATE;
			waitUntil(end);
			return n;
		}

		private void pulses(Counter c, short[] b, int off, int n) {
			if (c.cpm != gapCpm) { gapCpm = c.cpm; gap = -1; }
			double mean = RATE * 60.0 / c.cpm; // samples between pulses
			for (int i = off; i < off + n; i++) {
				if (gap < 0) gap = (long) (-Math.log(1 - c.random.nextDouble()) * mean);
				if (gap-- == 0) pulsePos = 0;
				if (pulsePos < PULSE.length) b[i] = PULSE[pulsePos++];
			}
		}
	}

	/** The sound card under AudioTrack: takes short writes in the time they last. */
	@Implements(AudioTrack.class)
	public static class Track extends ShadowAudioTrack {
		@RealObject AudioTrack track;
		private long end;

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			int ch = track.getChannelCount(), rate = track.getSampleRate(), frames = size / ch;
			end = Math.max(end, System.nanoTime()) + frames * 1_000_000_000L / rate;
			Counter c = jack;
			if (c != null) {
				c.toneHz = hz(data, off, frames, ch, rate);
				c.toneUntil = end + GRACE_NS;
			}
			waitUntil(end);
			return size;
		}

		/** Tone frequency of the first channel from its rising zero crossings, 0 for silence. */
		static int hz(short[] d, int off, int frames, int ch, int rate) {
			double first = -1, last = 0;
			int n = 0, peak = 0;
			for (int k = 1; k < frames; k++) {
				int p = d[off + (k - 1) * ch], s = d[off + k * ch];
				peak = Math.max(peak, Math.abs(s));
				if (p < 0 && s >= 0) {
					last = k - 1 + (double) -p / (s - p);
					if (first < 0) first = last;
					n++;
				}
			}
			return n < 2 || peak < 100 ? 0 : (int) Math.round((n - 1) * rate / (last - first));
		}
	}
}
