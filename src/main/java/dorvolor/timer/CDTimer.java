/*
 * Wraps an Android countdown so its ticks and finish reach this class's abstract hooks, and tracks
 * a running flag. start and cancel fire onStart and onStop. restart cancels the current countdown,
 * which fires onStop, then builds a fresh one and starts it, which fires onStart.
 */
package dorvolor.timer;

import android.os.CountDownTimer;

abstract class CDTimer {
	public boolean isRunning = false;
    private long mDeadline, mInterval;
    private xCDTimer mTimer;

    /**
     * Inner class, so each countdown callback reaches the enclosing timer's overridable methods.
     */
    private class xCDTimer extends CountDownTimer {
        public xCDTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override public void onFinish() {
            CDTimer.this.onFinish();
        }
        @Override public void onTick(long time) {
        	CDTimer.this.onTick(time);
        }
    }

    public CDTimer(long deadline, long interval) {
        mDeadline = deadline;
        mInterval = interval;
        mTimer = new xCDTimer(mDeadline, mInterval);
    }

    public synchronized void start() {
        mTimer.start();
        isRunning = true;
        onStart();
    }

    public synchronized void cancel() {
        mTimer.cancel();
        isRunning = false;
        onStop();
    }

    public long getDeadline() {
    	return mDeadline;
    }
    
    /**
     * Subclasses overriding this must call super, or isRunning stays true after the countdown
     * ends.
     */
    public void onFinish()
    {
    	isRunning = false;
    }
    public synchronized void restart(long deadline, long interval) {
        mDeadline = deadline;
        mInterval = interval;
        // Cancelling before mTimer is replaced stops the old countdown, which would otherwise keep
        // ticking with no reference left to cancel it.
        if (mTimer != null)
        	cancel();
        mTimer = new xCDTimer(mDeadline, mInterval);
        start();
    }

    public abstract void onTick(long time);
    public abstract void onStart();
    public abstract void onStop();
}
