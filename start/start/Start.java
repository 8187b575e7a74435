package start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start: runs the app in its host under Robolectric (StartRun) for start.seconds, then ends.
 * mvn -q -B test-compile exec:java -Dstart.seconds=30
 */
public class Start {
	public static void main(String[] args) {
		Result r = JUnitCore.runClasses(StartRun.class);
		for (Failure f : r.getFailures()) System.out.println(f.getTrace());
		System.exit(0);
	}
}
