/*
 * A touch listener that compares where a touch went down with where it came up, and reports a
 * swipe when the change along one axis exceeds MIN_DISTANCE pixels. Each direction handler only
 * logs. Horizontal movement is checked first, so a diagonal move that is long on both axes counts
 * as horizontal.
 */
package dorvolor.pack;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ListenToSwipe implements View.OnTouchListener {
    public final String LOG_TAG = "ListenToSwipe";
    /**
     * The test is strictly greater, so a move of exactly 50 pixels is not a swipe.
     */
    static final int MIN_DISTANCE = 50;
    private float downX, downY, upX, upY;
    private Activity activity;

    public ListenToSwipe(Activity activity) {
        this.activity = activity;
    }

    public final void onRightToLeftSwipe() {
        Log.i(LOG_TAG, "RightToLeftSwipe!");
    }

    public void onLeftToRightSwipe() {
        Log.i(LOG_TAG, "LeftToRightSwipe!");
    }

    public void onTopToBottomSwipe() {
        Log.i(LOG_TAG, "onTopToBottomSwipe!");
    }

    public void onBottomToTopSwipe() {
        Log.i(LOG_TAG, "onBottomToTopSwipe!");
    }

    public boolean onTouch(View v, MotionEvent event) {
    	switch(event.getAction()) {
    		case MotionEvent.ACTION_DOWN: {
    			downX = event.getX();
    			downY = event.getY();
    			// falls through to the ACTION_UP handling
    		}
    		// On ACTION_DOWN, the fall-through sets the up point equal to the down point. Both
    		// deltas are then zero, both log branches run and false is returned.
    		case MotionEvent.ACTION_UP: {
                upX = event.getX();
                upY = event.getY();

                // A positive delta means the finger moved left or up. For example, down at x 100
                // and up at 200 gives -100, which is a left-to-right swipe.
                float deltaX = downX - upX;
                float deltaY = downY - upY;

                // horizontal swipe detection
                if (Math.abs(deltaX) > MIN_DISTANCE) {
                    // left or right
                    if (deltaX < 0) {
                        this.onLeftToRightSwipe();
                        return true;
                    }
                    if (deltaX > 0) {
                        this.onRightToLeftSwipe();
                        return true;
                    }
                } else {
                    Log.i(LOG_TAG, "Swipe was only " + Math.abs(deltaX) + " long, need at least " + MIN_DISTANCE);
                }
    			
	            // vertical swipe detection
	            if (Math.abs(deltaY) > MIN_DISTANCE) {
	                // top or down
	                if (deltaY < 0) {
	                    this.onTopToBottomSwipe();
	                    return true;
	                }
	                if (deltaY > 0) {
	                    this.onBottomToTopSwipe();
	                    return true;
	                }
	            } else {
	                Log.i(LOG_TAG, "Swipe was only " + Math.abs(deltaY) + " long, need at least " + MIN_DISTANCE);
	            }
	
	            // This is reached when the move is 50 pixels or less on both axes.
	            return false; // no swipe horizontally and no swipe vertically
	        } //case MotionEvent.ACTION_UP
    	}
    	return false;
    }
}
