/*
 * Passes timer events to the app's current activity, but only when that activity is an
 * ActivityMain. Otherwise each event is dropped.
 */
package dorvolor.timer;

import android.app.Activity;

import dorvolor.pack.ActivityMain;
import dorvolor.pack.DorvoLor;

public class CDTimerCallback implements CountDownTimerCallback {

	protected DorvoLor mSDApp;
	
	public CDTimerCallback(DorvoLor app) {
		mSDApp = app;
	}
	
	// Returns the current activity only if it is the main activity, otherwise null.
	private ActivityMain getActivityMain() {
		// The activity is looked up again on every event, so an event reaches whatever activity
		// mSDApp reports at that moment, not the one present at construction.
		Activity activity = mSDApp.getCurrentActivity();
		return activity instanceof ActivityMain ? (ActivityMain) activity : null;
	}
	
	@Override
	public void doOnTick(final long time) {
		// This is null when another activity is current, so the tick is skipped rather than
		// queued.
		ActivityMain activityMain = getActivityMain();
		if (activityMain != null)
			activityMain.doOnTick(time);
	}

	@Override
	public void doOnFinish() {
		ActivityMain activityMain = getActivityMain();
		if (activityMain != null)
			activityMain.doOnFinish();
	}

	@Override
	public void doOnStart() {
		ActivityMain activityMain = getActivityMain();
		if (activityMain != null)
			activityMain.doOnStart();
	}

	@Override
	public void doOnStop() {
		ActivityMain activityMain = getActivityMain();
		if (activityMain != null)
			activityMain.doOnStop();
	}

}
