package dorvolor.audio.trys;

import static org.junit.Assert.*;
import static dorvolor.pack.AppHost.idleFor;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;


import dorvolor.audio.ChainingMediaPlayer;
import dorvolor.pack.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainingMediaPlayer.class)
public class TrysTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void asyncChannelLoopsThroughRebuiltPlayersAndPausesResumesReleases() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		asyncBaseChannel channel = new asyncBaseChannel(context, R.raw.rain_light, true);
		idleFor(10);
		channel.start();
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
	}

	@Test
	public void crossFadingChannelStartsTheOtherPlayerBeforeTheEnd() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		xBaseChannel channel = new xBaseChannel(context, R.raw.rain_light, true);
		idleFor(10);
		channel.start();
		for (int i = 0; i < 15; i++) {
			idleFor(1000);
			assertTrue(channel.isPlaying());
		}
		channel.pause();
		assertFalse(channel.isPlaying());
		channel.resume();
		assertTrue(channel.isPlaying());
		channel.stop();
		assertFalse(channel.isPlaying());
		channel.release();
	}
}
