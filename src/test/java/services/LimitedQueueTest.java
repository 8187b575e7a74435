package services;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The bound of the service's plot history (new LimitedQueue<Float>(100)). */
public class LimitedQueueTest {
	@Test
	public void dropsTheOldestPastItsSize() {
		LimitedQueue<Float> q = new LimitedQueue<Float>(100);
		for (int i = 0; i < 150; i++) q.add((float) i);
		assertEquals(100, q.size());
		assertEquals(50f, q.get(0), 0f);
		assertEquals(149f, q.get(99), 0f);
	}
}
