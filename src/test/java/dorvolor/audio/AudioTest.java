/*
 * Robolectric tests for the play list, the mixer, the channels and the looping MediaPlayer
 * channel, run against the shadow media player with the ChainingMediaPlayer shadow. Before each
 * test, every data source a player opens is recorded in order and gets 1500 ms of media, so the
 * tests can count the players created and time their ends. Listener callbacks are kept as
 * space-separated strings, and idleFor moves the tests forward in time.
 */
package dorvolor.audio;

import static org.junit.Assert.*;
import static dorvolor.pack.AppHost.idleFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import dorvolor.pack.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ChainingMediaPlayer.class)
public class AudioTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/** Data sources the players asked the media framework for, in order. */
	private final List<DataSource> opened = new ArrayList<DataSource>();
	/** Playback events as "activity id delay". */
	private final List<String> events = new ArrayList<String>();
	/**
	 * Joins the three callback arguments with spaces; the tests split these strings on spaces to
	 * read the delay.
	 */
	private final IPlaybackListener listener = (pa, id, sd) -> events.add(pa + " " + id + " " + sd);

	@Before
	public void mediaFramework() {
		// Runs before each test: every player receives a 1500 ms clip, and each request is
		// appended to opened, so its size counts the players created.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			opened.add(source);
			return new ShadowMediaPlayer.MediaInfo(1500, 0);
		});
	}

	/** Media that fails with error 1 half a second into playback. */
	public static ShadowMediaPlayer.MediaInfo failing() {
		// Error code 1 with extra 0, set for 500 ms into the clip.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1500, 0);
		info.scheduleErrorAtOffset(500, 1, 0);
		return info;
	}

	private static DataSource raw(int id) {
		// The URI form that a player opening a raw resource of package dorvolor.pack is expected
		// to ask for.
		return DataSource.toDataSource("android.resource://dorvolor.pack/" + id);
	}

	/**
	 * getDeclaredField sees only fields declared on the runtime class itself, not those of its
	 * superclasses.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** The MediaPlayer that a channel plays through. */
	private static MediaPlayer player(AudioChannel channel) throws Exception {
		// Two private hops: the channel's mChannel, then that object's mActivePlayer.
		return (MediaPlayer) field(field(channel, "mChannel"), "mActivePlayer");
	}

	@Test
	public void playListSelectsRemovesAndKeepsInsertionOrder() {
		AudioPlayList list = new AudioPlayList();
		list.addItem(6, 1, true);
		list.addItem(1, 2, false);
		assertNull(list.addItem(6, 3, false));
		assertEquals(1, list.getItemByKey(6).rId);
		assertEquals(6, list.getItemByIndex(0).keyId);
		assertEquals(1, list.getItemByIndex(1).keyId);
		assertNull(list.getItemByIndex(2));
		assertNull(list.getItemByIndex(-1));
		assertTrue(list.selectItem(1));
		assertFalse(list.selectItem(9));
		assertEquals(1, list.getSelectedItem().keyId);
		list.removeItem(1);
		assertFalse(list.hasSelection());
		assertNull(list.getSelectedItem());
		assertEquals(1, list.getCount());
	}

	@Test
	public void mixerPlaysWhileAnyChannelPlaysAndForgetsRemovedSelection() {
		// Rain is added twice with different rates; the selected rate of 0.5 shows that the second
		// add left the first entry in place.
		AudioMixer mixer = new AudioMixer(context, listener);
		AudioPlayList list = new AudioPlayList();
		AudioPlayList.PlayItem rain = list.addItem(1, R.raw.rain_light, true);
		rain.fq = 1;
		rain.rate = 0.5f;
		AudioPlayList.PlayItem thunder = list.addItem(4, R.raw.thunder_1, true);
		mixer.addChannel(rain);
		mixer.addChannel(thunder);
		rain.rate = 0.9f;
		mixer.addChannel(rain);
		mixer.setVolume(0.8f);
		mixer.start(false);
		assertTrue(mixer.isPlaying());
		assertTrue(mixer.selectChannel(1));
		assertEquals(0.5f, mixer.getSelectedVolumeRate(), 0);
		mixer.pauseChannel(4);
		assertTrue(mixer.isPlaying());
		// Thunder is already paused, so removing rain leaves nothing playing, drops the selection
		// and makes a later start of key 1 do nothing.
		mixer.removeChannel(1);
		assertFalse(mixer.isPlaying());
		assertFalse(mixer.hasSelection());
		assertEquals(0f, mixer.getSelectedVolumeRate(), 0);
		assertFalse(mixer.selectChannel(1));
		mixer.startChannel(1, false, false);
		assertFalse(mixer.isPlaying());
	}

	@Test
	public void channelRepeatsAfterRandomDelayWithRandomSounds() {
		// Each round waits 1500 ms for the clip to end, then expects a STARTDELAYED event whose
		// delay lies in [500, 1500), waits that delay and records the source last opened.
		int[] sounds = {R.raw.thunder_1, R.raw.thunder_2, R.raw.thunder_3};
		AudioChannel channel = new AudioChannel(context, R.raw.thunder_1, listener);
		channel.playFq = 1000;
		channel.doRandomFq = true;
		channel.doRandomFqBase = 500;
		channel.randomId = sounds;
		channel.doRandomPlay = true;
		channel.startChannel(false);
		assertEquals("START " + R.raw.thunder_1 + " 0", events.get(0));
		HashSet<DataSource> played = new HashSet<DataSource>();
		for (int i = 0; i < 12; i++) {
			idleFor(1500);
			String[] repeat = events.get(events.size() - 1).split(" ");
			assertEquals("STARTDELAYED", repeat[0]);
			int delay = Integer.parseInt(repeat[2]);
			assertTrue(delay + " ms", delay >= 500 && delay < 1500);
			idleFor(delay);
			played.add(opened.get(opened.size() - 1));
		}
		// After 12 rounds more than one sound must have been picked, and all of them from the
		// three given ids.
		assertTrue(played.size() > 1);
		for (int id : sounds) played.remove(raw(id));
		assertTrue(played.isEmpty());
		assertTrue(channel.isPlaying());
	}

	@Test
	public void channelStartDelayWaitsAndPauseCancelsIt() {
		// The second delayed start adds no event; nothing is opened at 1900 ms and the sound is
		// opened by 2100 ms.
		AudioChannel channel = new AudioChannel(context, R.raw.rain_light, listener);
		channel.startDelay = 2000;
		channel.startChannelDelayed(false);
		channel.startChannelDelayed(false);
		assertEquals(1, events.size());
		assertEquals("STARTDELAYED " + R.raw.rain_light + " 2000", events.get(0));
		idleFor(1900);
		assertTrue(opened.isEmpty());
		idleFor(200);
		assertEquals(raw(R.raw.rain_light), opened.get(0));
		channel.pauseChannel();
		assertFalse(channel.isPlaying());

		int players = opened.size();
		AudioChannel later = new AudioChannel(context, R.raw.rain_medium, listener);
		// A negative delay is reported as 0, and stopping before it fires means no new player is
		// opened.
		later.startDelay = -5;
		later.startChannelDelayed(false);
		assertEquals("STARTDELAYED " + R.raw.rain_medium + " 0", events.get(events.size() - 1));
		later.stopChannel();
		idleFor(100);
		assertEquals(players, opened.size());
	}

	@Test
	public void channelFadesOutToSilence() throws Exception {
		AudioChannel channel = new AudioChannel(context, R.raw.rain_light, listener);
		channel.setChannelVolume(1.0f);
		channel.setChannelVolumeRate(0.8f);
		channel.startChannel(false);
		// Player volume is master 1.0 times rate 0.8.
		assertEquals(0.8f, shadowOf(player(channel)).getLeftVolume(), 0.001);
		// Four steps of a quarter each, 500 ms apart, the first at once.
		channel.FadeOut(2);
		// After 1000 ms three steps have run, giving 0.8 - 3 × 0.2 = 0.2; the fourth at 1500 ms
		// reaches 0, while the rate stays 0.8.
		idleFor(1000);
		assertEquals(0.2f, shadowOf(player(channel)).getLeftVolume(), 0.001);
		idleFor(500);
		assertEquals(0f, shadowOf(player(channel)).getLeftVolume(), 0.001);
		assertEquals(0.8f, channel.getVolumeRate(), 0);
		// The next start's master volume brings the level back.
		channel.setChannelVolume(1.0f);
		assertEquals(0.8f, shadowOf(player(channel)).getLeftVolume(), 0.001);
		// A fade in climbs from silence back to the rate, which later volume changes keep.
		channel.FadeIn(2);
		// 1600 ms covers the four steps of a 2 s fade.
		idleFor(1600);
		assertEquals(0.8f, channel.getVolumeRate(), 0.001);
		channel.setChannelVolume(1.0f);
		assertEquals(0.8f, shadowOf(player(channel)).getLeftVolume(), 0.001);
	}

	@Test
	public void dynamicVolumeWandersWithinItsRange() {
		// In each 76 s window a VOLUME event with delay 0 must appear and the rate must lie in
		// [0.25, 1]; after stopChannel no such event appears.
		AudioChannel channel = new AudioChannel(context, R.raw.rain_storm, listener);
		channel.setDynamicVolumeRate(true);
		channel.startChannel(false);
		for (int i = 0; i < 3; i++) {
			idleFor(76000);
			assertTrue(events.contains("VOLUME " + R.raw.rain_storm + " 0"));
			assertTrue(channel.getVolumeRate() >= 0.25f && channel.getVolumeRate() <= 1.0f);
			events.clear();
		}
		channel.stopChannel();
		idleFor(76000);
		assertFalse(events.contains("VOLUME " + R.raw.rain_storm + " 0"));
	}

	@Test
	public void mediaPlayerChannelLoopsThroughTwoChainedPlayers() {
		// The looping channel opens two players at once; four more sources are opened over four
		// 1500 ms rounds, with no completion reported.
		MediaPlayerChannel loop = new MediaPlayerChannel(context, R.raw.rain_light, true);
		List<MediaPlayer> completed = new ArrayList<MediaPlayer>();
		loop.setOnCompletionListener(completed::add);
		loop.start();
		idleFor(100);
		assertEquals(2, opened.size());
		for (int i = 0; i < 4; i++) {
			idleFor(1500);
			assertTrue(loop.isPlaying());
		}
		assertTrue(completed.isEmpty());
		assertEquals(6, opened.size());
		loop.release();
		assertFalse(loop.isPlaying());

		// The single-play channel reports completion once after its 1500 ms clip, and resume does
		// not restart it.
		MediaPlayerChannel once = new MediaPlayerChannel(context, R.raw.thunder_1, false);
		once.setOnCompletionListener(completed::add);
		once.start();
		idleFor(1600);
		assertEquals(1, completed.size());
		assertFalse(once.isPlaying());
		once.resume();
		assertFalse(once.isPlaying());

		// Every player opened from here on fails at 500 ms; the error must reach the listener
		// exactly once and stop the channel.
		ShadowMediaPlayer.setMediaInfoProvider(source -> failing());
		MediaPlayerChannel broken = new MediaPlayerChannel(context, R.raw.thunder_1, false);
		List<Integer> errors = new ArrayList<Integer>();
		broken.setOnErrorListener((mp, what, extra) -> errors.add(what));
		broken.start();
		idleFor(600);
		assertEquals("[1]", errors.toString());
		assertFalse(broken.isPlaying());
	}
}
