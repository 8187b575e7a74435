package start;

import counter.Counter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Launches the app with the counter stand-in plugged in and hosts it for start.seconds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Counter.Track.class)
public class StartRun {
	@Test
	public void start() {
		new Counter().plug();
		Host host = new Host(System.out);
		host.launch();
		host.run(Long.getLong("start.seconds", 30) * 1000);
		host.close();
	}
}
