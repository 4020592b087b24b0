/*
 * Tests OpenMXPlayer on its real worker thread: events come back as strings through the main
 * looper, which the tests idle by hand while polling. The first two tests call
 * OpenMXHost.provideDecoders and count the bytes written through OpenMXHost.listen. The third
 * plays through OpenMXChannel without that call and expects the failure to be logged to the
 * Tracker tag.
 */
package dorvolor.audio.omxplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;

import dorvolor.pack.OpenMXHost;
import dorvolor.pack.R;

@RunWith(RobolectricTestRunner.class)
public class OpenMXPlayerTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> events = new ArrayList<String>();
	/**
	 * Its methods run on the main looper, because the player's Handler is created on the test
	 * thread.
	 */
	private final PlayerEvents recorder = new PlayerEvents() {
		public void onStart(String codec, int sampleRate, int channels, long duration) {
			events.add("start " + codec + " " + sampleRate + " " + channels + " " + duration);
		}
		public void onPlay() { events.add("play"); }
		public void onPlayUpdate(int percent, long currentms, long totalms) { events.add("update"); }
		public void onStop() { events.add("stop"); }
		public void onCompletion() { events.add("completion"); }
		public void onError(int errorCode, String errorMessage) { events.add("error"); }
	};

	/** Waits up to 5 s for the player's thread to deliver the event on the main looper. */
	private void await(String event) throws InterruptedException {
		// Polls up to 500 times, 10 ms apart, and idles the main looper each time so that posted
		// events run.
		for (int i = 0; i < 500 && !events.contains(event); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(events.toString(), events.contains(event));
	}

	private OpenMXPlayer player(int resId, boolean looping) {
		OpenMXPlayer player = new OpenMXPlayer(recorder);
		player.setLooping(looping);
		// A partial wake lock, so the tests can check it through ShadowPowerManager's latest wake
		// lock.
		player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
		player.setDataSource(context, resId);
		return player;
	}

	@Test
	public void decodesTheWholeSoundThenCompletes() throws Exception {
		OpenMXHost.provideDecoders(context);
		OpenMXHost.Written written = OpenMXHost.listen();
		OpenMXPlayer player = player(R.raw.thunder_1, false);
		player.play();
		assertTrue(player.isPlaying());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		await("completion");
		assertEquals("start audio/vorbis 22050 1 1000000", events.get(0));
		assertEquals("play", events.get(1));
		// The non-looping sound must yield 4096 bytes in all; once it completes, release() has
		// called stop(), so isPlaying is false and the lock is no longer held.
		assertEquals(4096, written.bytes.get());
		assertFalse(player.isPlaying());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void loopingStartsOverUntilStopped() throws Exception {
		OpenMXHost.provideDecoders(context);
		OpenMXHost.Written written = OpenMXHost.listen();
		OpenMXPlayer player = player(R.raw.rain_light, true);
		player.play();
		// Waits until 3 × 4096 bytes have been written; the test then expects stop() to produce
		// onStop without onCompletion and to release the wake lock.
		written.await(3 * 4096);
		assertTrue(player.isPlaying());
		player.stop();
		await("stop");
		assertFalse(events.contains("completion"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void undecodableSoundIsReportedAsPlayerError() throws Exception {
		OpenMXChannel channel = new OpenMXChannel(context, R.raw.rain_light, false);
		channel.start();
		// Polls up to 5 s for the channel to stop, then idles once so the posted error is handled
		// before the Tracker log is checked.
		for (int i = 0; i < 500 && channel.isPlaying(); i++) Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(channel.isPlaying());
		assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("OpenMXPlayer error resID" + R.raw.rain_light));
	}
}
