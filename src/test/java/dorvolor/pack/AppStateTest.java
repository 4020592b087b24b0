/*
 * Covers state that outlives a single screen: the foreground notification's close action, removal
 * of the task, choices saved across a recreate, a corrupt settings file, and error reports to the
 * log tag Tracker. Each test launches ActivityMain through AppHost and then acts on the shared
 * AudioService or on the activity controller.
 */
package dorvolor.pack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.FileOutputStream;

public class AppStateTest extends AppHost {

	@Test
	public void notificationCloseActionPausesPlayback() {
		start();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("关闭", notification.actions[0].title.toString());
		// The saved intent behind the first action is handed straight to onStartCommand, as the
		// system would do on a tap.
		Intent pause = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
		service.onStartCommand(pause, 0, 1);
		idle();
		assertFalse(service.isPlaying());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void removingTheTaskStartsTheSelfClosingDummyActivity() {
		start();
		// A null intent is enough here, because the test only checks which activity gets started.
		service.onTaskRemoved(null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DummyActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(Robolectric.buildActivity(DummyActivity.class, started).create().get().isFinishing());
	}

	@Test
	public void choicesSurviveARestartWhichAutoplaysOnlyIfPlaying() {
		start();
		click(R.id.rainBtn);
		click(R.id.thunderBtn);
		click(R.id.lightingBtn);
		click(R.id.flashBtn);
		click(R.id.flashBtn);
		click(R.id.videoBtn);
		// Opening the extra controls makes the volume bar visible, and the restart must keep it
		// that way.
		click(R.id.topBarMoreBtn);
		((SeekBar) view(R.id.rainVolumeBar)).setProgress(40);
		// recreate destroys and rebuilds the activity, so everything checked below comes from
		// saved state.
		controller.recreate();
		activity = controller.get();
		idle();
		assertTrue(service.isPlaying());
		// Rain moved from key 1 to key 2, thunder became frequent with fq 5000, and lightning at
		// key 5 was switched on.
		assertTrue(activity.mPlayList.getItemByKey(2).enabled);
		assertFalse(activity.mPlayList.getItemByKey(1).enabled);
		assertEquals(5000, activity.mPlayList.getItemByKey(4).fq);
		assertTrue(activity.mPlayList.getItemByKey(5).enabled);
		assertEquals(40, ((SeekBar) view(R.id.rainVolumeBar)).getProgress());
		assertEquals(View.VISIBLE, view(R.id.ivolumebar).getVisibility());
		// The video button turned video off, so the rebuilt video view is not started.
		assertNotEquals(ShadowVideoView.START, shadowOf((VideoView) view(R.id.videoView)).getCurrentVideoState());
		// The visual came back as 关闭, so the next one is the screen flash.
		click(R.id.flashBtn);
		assertEquals("闪电可视化: 在屏幕", toastText());
		// Pausing before the second recreate shows that autoplay follows the saved playing flag.
		click(R.id.playBtn);
		controller.recreate();
		activity = controller.get();
		idle();
		assertFalse(service.isPlaying());
	}

	@Test
	public void unreadableSavedStateKeepsTheDefaults() throws Exception {
		start();
		controller.pause();
		// The settings file is overwritten after the pause, so the next activity reads bytes it
		// cannot parse.
		try (FileOutputStream out = new FileOutputStream(activity.getDir("data", 0) + "/settings")) {
			out.write("broken".getBytes());
		}
		activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		idle();
		// The defaults come back: rain and thunder on, lightning off.
		assertTrue(activity.mPlayList.getItemByKey(1).enabled);
		assertTrue(activity.mPlayList.getItemByKey(4).enabled);
		assertFalse(activity.mPlayList.getItemByKey(5).enabled);
	}

	@Test
	public void uncaughtExceptionsAndPlayerErrorsAreReported() {
		start();
		// Calls the installed default handler directly, so nothing actually throws.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		Utils.reportError("OpenMXPlayer error", true);
		// Both reports land in the Tracker log, whose entries carry the mode, the thread with its
		// exception, and the description.
		String hits = ShadowLog.getLogsForTag("Tracker").toString();
		assertTrue(hits.contains("Mode: Play"));
		assertTrue(hits.contains("Thread: " + Thread.currentThread().getName() + ", Exception: java.lang.IllegalStateException: boom"));
		assertTrue(hits.contains("description=OpenMXPlayer error"));
	}
}
