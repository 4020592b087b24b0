/*
 * Drives the two looping channel classes under Robolectric, with ChainingMediaPlayer shadowing
 * MediaPlayer and a media-info provider that fixes each clip's length. Each test starts a looping
 * channel and moves the main looper's clock forward in steps. It checks that the channel keeps
 * playing across clip ends and through pause, resume, stop or release. It then builds a channel on
 * a failing source and checks that the error listener sees exactly one error, with what code 1.
 * The first player is read by reflection from the field p1.
 */
package dorvolor.audio.trys;

import static org.junit.Assert.*;
import static dorvolor.pack.AppHost.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import dorvolor.audio.AudioTest;
import dorvolor.audio.ChainingMediaPlayer;
import dorvolor.pack.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainingMediaPlayer.class)
public class TrysTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void asyncChannelLoopsThroughRebuiltPlayersAndPausesResumesReleases() {
		// Every clip lasts 1500 ms, so the first player ends soon after the channel starts.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		asyncBaseChannel channel = new asyncBaseChannel(context, R.raw.rain_light, true);
		idleFor(10);
		channel.start();
		// The first player is captured now because the channel later replaces it, and the check
		// below needs this exact instance.
		MediaPlayer first = ReflectionHelpers.getField(channel, "p1");
		idleFor(1600);
		// 1600 ms is past the 1500 ms clip, so the first player has reached END and the channel
		// has moved on to another player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		// Five more seconds cover three further clip ends, at about 3000, 4500 and 6000 ms, and
		// each must leave the channel playing.
		for (int i = 0; i < 5; i++) {
			idleFor(1000);
			assertTrue(channel.isPlaying());
		}
		channel.pause();
		assertFalse(channel.isPlaying());
		channel.resume();
		assertTrue(channel.isPlaying());
		channel.release();
		assertFalse(channel.isPlaying());

		// From here on every source fails, so the broken channel never gets a clip to play.
		ShadowMediaPlayer.setMediaInfoProvider(source -> AudioTest.failing());
		asyncBaseChannel broken = new asyncBaseChannel(context, R.raw.thunder_1, false);
		List<Integer> errors = new ArrayList<Integer>();
		broken.setOnErrorListener((mp, what, extra) -> errors.add(what));
		idleFor(10);
		broken.start();
		idleFor(600);
		// Exactly one error, with what equal to 1, reaches the listener within 600 ms.
		assertEquals("[1]", errors.toString());
	}

	@Test
	public void crossFadingChannelStartsTheOtherPlayerBeforeTheEnd() {
		// 5000 ms clips leave the cross-fade room to start the other player before each end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		xBaseChannel channel = new xBaseChannel(context, R.raw.rain_light, true);
		idleFor(10);
		channel.start();
		// Fifteen seconds span three clip lengths, so playback must survive each hand-over.
		for (int i = 0; i < 15; i++) {
			idleFor(1000);
			assertTrue(channel.isPlaying());
		}
		channel.pause();
		assertFalse(channel.isPlaying());
		channel.resume();
		assertTrue(channel.isPlaying());
		// Paused while p1 has ended and only p2 plays: resume restarts p2 alone.
		idleFor(3000);
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(channel, "p1")).isPlaying());
		channel.pause();
		channel.resume();
		assertFalse(((MediaPlayer) ReflectionHelpers.getField(channel, "p1")).isPlaying());
		assertTrue(channel.isPlaying());
		channel.stop();
		assertFalse(channel.isPlaying());
		channel.release();

		ShadowMediaPlayer.setMediaInfoProvider(source -> AudioTest.failing());
		xBaseChannel broken = new xBaseChannel(context, R.raw.thunder_1, false);
		List<Integer> errors = new ArrayList<Integer>();
		broken.setOnErrorListener((mp, what, extra) -> errors.add(what));
		// Unlike the first test, start is called here without idling after construction.
		broken.start();
		idleFor(600);
		assertEquals("[1]", errors.toString());
	}
}
