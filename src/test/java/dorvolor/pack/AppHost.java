/*
 * Before every test each subclass gets the application, an AudioService created directly, and
 * fixed 1500 ms clip lengths. The service is registered so that binding to it yields this same
 * instance. Tests then call start to launch ActivityMain and drive it with click, view and text.
 * The static idle helpers run the main looper so that posted and delayed work takes effect before
 * any assertion.
 */
package dorvolor.pack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import dorvolor.audio.AudioService;

/**
 * The host's part for tests: media decoders, the service binding and the launch of ActivityMain.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
	protected Application app;
	protected AudioService service;
	protected ActivityController<ActivityMain> controller;
	protected ActivityMain activity;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// Premium is static and would carry over between tests, so it is reset to the unpaid state
		// first.
		DorvoLor.Premium = false;
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		service = Robolectric.buildService(AudioService.class).create().get();
		// Any bindService for AudioService now receives this service's binder, so the test and the
		// activity share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(new Intent()));
	}

	protected ActivityMain start() {
		// setup takes the activity through create, start and resume, and the idle that follows
		// runs the work those steps posted.
		controller = Robolectric.buildActivity(ActivityMain.class).setup();
		activity = controller.get();
		idle();
		return activity;
	}

	public static void idle() {
		// Runs only the tasks already due on the main looper, without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		// Moves the main looper's clock forward by ms and runs each delayed task that falls due on
		// the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected void click(int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Text of the app's own toast, whose layout holds toastTxt. */
	protected static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTxt)).getText().toString();
	}
}
