/*
 * Checks CDTimerSingle on the main looper. A restart reports stop then start, ticks carry the time
 * left, finish clears isRunning, and cancel prevents finish.
 */
package dorvolor.timer;

import static org.junit.Assert.*;
import static dorvolor.pack.AppHost.idleFor;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CDTimerTest {
	private final List<String> events = new ArrayList<String>();
	private final CountDownTimerCallback callback = new CountDownTimerCallback() {
		// Rounds the milliseconds left to the nearest second: 2999 gives 3, 1499 gives 1.
		public void doOnTick(long time) { events.add("tick " + (time + 500) / 1000); }
		public void doOnFinish() { events.add("finish"); }
		public void doOnStart() { events.add("start"); }
		public void doOnStop() { events.add("stop"); }
	};

	@Test
	public void restartReplacesTheCountdownAndFinishEndsRunning() {
		CDTimerSingle timer = new CDTimerSingle(callback, 0, 1000);
		assertFalse(timer.isRunning);
		timer.restart(3000, 1000);
		idleFor(1000);
		assertTrue(timer.isRunning);
		// Stop comes before start even though the timer was not running.
		assertEquals(Arrays.asList("stop", "start", "tick 3", "tick 2"), events);
		events.clear();
		timer.restart(2000, 1000);
		idleFor(5000);
		assertEquals(Arrays.asList("stop", "start", "tick 2", "tick 1", "finish"), events);
		assertFalse(timer.isRunning);
		assertEquals(2000, timer.getDeadline());
		timer.restart(2000, 1000);
		timer.cancel();
		idleFor(3000);
		assertFalse(timer.isRunning);
		// The second run's five events fill indices 0 to 4, so only the cancelled run's events are
		// checked.
		assertFalse(events.subList(5, events.size()).contains("finish"));
	}
}
