/*
 * Checks how ListenToSwipe classifies a touch from its DOWN point to its UP point. A movement must
 * be over 50 pixels to count, and the horizontal part is tested before the vertical one, so a
 * diagonal with a horizontal part over 50 counts as horizontal.
 */
package dorvolor.pack;

import static org.junit.Assert.*;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenToSwipeTest {
	private final List<String> swipes = new ArrayList<String>();
	/**
	 * Only three callbacks are overridden, and each one records its direction so that order and
	 * count can be checked.
	 */
	private final ListenToSwipe listener = new ListenToSwipe(null) {
		public void onLeftToRightSwipe() { swipes.add("right"); }
		public void onTopToBottomSwipe() { swipes.add("down"); }
		public void onBottomToTopSwipe() { swipes.add("up"); }
	};

	private boolean swipe(float x1, float y1, float x2, float y2) {
		// The DOWN event is not consumed; the decision comes on UP.
		assertFalse(listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x1, y1, 0)));
		return listener.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x2, y2, 0));
	}

	@Test
	public void swipesOverFiftyPixelsAreClassifiedHorizontalFirst() {
		assertTrue(swipe(100, 100, 100, 200));
		assertTrue(swipe(100, 200, 100, 100));
		// dx 100 is tested before dy 200, so this counts as a right swipe.
		assertTrue(swipe(100, 100, 200, 300));
		// A leftward swipe still returns true but records nothing, because this subclass has no
		// left-swipe override.
		assertTrue(swipe(200, 100, 100, 300));
		// A move of exactly 50 pixels on each axis is not enough, so nothing is handled.
		assertFalse(swipe(100, 100, 150, 150));
		assertEquals("[down, up, right]", swipes.toString());
	}
}
