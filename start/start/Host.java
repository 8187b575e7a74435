package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/**
 * The host's part under Robolectric, as Android does it for the app: turns the main looper in real
 * time, brings up the activities the app starts, creates, drives and destroys the services it
 * starts and stops, and prints the texts on the screen on top whenever they change (out may be null).
 */
public class Host {
	public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	public final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final PrintStream out;
	private final long t0 = System.nanoTime();
	private long last = t0;
	private int startId;
	private String screen = "";

	public Host(PrintStream out) {
		this.out = out;
	}

	/** Starts the manifest's LAUNCHER activity as the launcher does. */
	public Activity launch() {
		Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		app.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		step();
		return topActivity();
	}

	/** Runs the host loop for millis of real time. */
	public void run(long millis) {
		long end = System.nanoTime() + millis * 1_000_000L;
		while (System.nanoTime() < end) {
			step();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
		step();
	}

	/** Runs the host loop until cls is on top or millis pass; returns the top activity. */
	public Activity runUntil(Class<? extends Activity> cls, long millis) {
		runUntil(() -> cls.isInstance(topActivity()), millis);
		return topActivity();
	}

	/** Runs the host loop until cond holds or millis pass. */
	public void runUntil(BooleanSupplier cond, long millis) {
		long end = System.nanoTime() + millis * 1_000_000L;
		while (System.nanoTime() < end && !cond.getAsBoolean()) run(10);
	}

	public Activity topActivity() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
	}

	/** The running service of this class, or null. */
	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls);
		return c == null ? null : cls.cast(c.get());
	}

	/** One turn: the main looper catches up with real time, then starts, stops and the screen. */
	public void step() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
		last = now;
		for (Intent i; (i = shadowApp.getNextStartedService()) != null; ) startService(i);
		for (Intent i; (i = shadowApp.getNextStoppedService()) != null; ) stopService(cls(i));
		for (ServiceController<? extends Service> c : new ArrayList<>(services.values()))
			if (shadowOf(c.get()).isStoppedBySelf()) stopService(c.get().getClass());
		for (Intent i; (i = shadowApp.getNextStartedActivity()) != null; ) startActivity(i);
		for (int k = activities.size() - 1; k >= 0; k--)
			if (activities.get(k).get().isFinishing()) finish(k);
		shadowOf(Looper.getMainLooper()).idle();
		print();
	}

	/** Closes all activities and services, as when the process ends. */
	public void close() {
		while (!activities.isEmpty()) {
			activities.get(activities.size() - 1).get().finish();
			finish(activities.size() - 1);
		}
		for (Class<?> c : new ArrayList<>(services.keySet())) stopService(c);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Class<?> cls(Intent i) {
		try {
			return i.getComponent() == null ? null : Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void startActivity(Intent i) {
		Class<?> cls = cls(i);
		if (cls == null || !Activity.class.isAssignableFrom(cls)) {
			log("leaves the app: " + i);
			return;
		}
		ActivityController<? extends Activity> below = activities.isEmpty() ? null : activities.get(activities.size() - 1);
		if (below != null && !below.get().isFinishing()) below.pause();
		activities.add(Robolectric.buildActivity((Class) cls, i).setup());
		last = System.nanoTime(); // the sandbox's first loading of classes is no time on a phone
		if (below != null && !below.get().isFinishing()) below.stop();
		log("started " + cls.getSimpleName());
	}

	private void finish(int k) {
		ActivityController<? extends Activity> c = activities.remove(k);
		boolean top = k == activities.size();
		if (top) c.pause().stop();
		c.destroy();
		log("finished " + c.get().getClass().getSimpleName());
		if (top && !activities.isEmpty() && !topActivity().isFinishing())
			activities.get(activities.size() - 1).restart().resume();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void startService(Intent i) {
		Class<?> cls = cls(i);
		if (cls == null) return;
		ServiceController<? extends Service> c = services.get(cls);
		if (c == null) {
			services.put(cls, c = Robolectric.buildService((Class) cls, i).create());
			log("created " + cls.getSimpleName());
			runningServices();
		}
		c.withIntent(i).startCommand(0, ++startId);
	}

	private void stopService(Class<?> cls) {
		ServiceController<? extends Service> c = services.remove(cls);
		if (c == null) return;
		c.destroy();
		log("destroyed " + cls.getSimpleName());
		runningServices();
	}

	/** What ActivityManager.getRunningServices answers. */
	private void runningServices() {
		List<ActivityManager.RunningServiceInfo> l = new ArrayList<>();
		for (Class<?> cls : services.keySet()) {
			ActivityManager.RunningServiceInfo r = new ActivityManager.RunningServiceInfo();
			r.service = new ComponentName(app, cls);
			r.started = true;
			l.add(r);
		}
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setServices(l);
	}

	private void print() {
		Activity a = topActivity();
		if (a == null || out == null) return;
		StringBuilder b = new StringBuilder(a.getClass().getSimpleName() + ":");
		texts(a.getWindow().getDecorView(), b);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing() && d.getWindow() != null) texts(d.getWindow().getDecorView(), b.append(" || dialog:"));
		if (!b.toString().equals(screen)) log((screen = b.toString()));
	}

	private static void texts(View v, StringBuilder b) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) b.append(" [").append(((TextView) v).getText()).append(']');
		if (v instanceof ViewGroup)
			for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) texts(((ViewGroup) v).getChildAt(k), b);
	}

	private void log(String s) {
		if (out != null) out.printf("[%6.1f s] %s%n", (System.nanoTime() - t0) / 1e9, s);
	}
}
