/*
 * Drives the main screen of ActivityMain after a start through AppHost. It covers the autoplay of
 * rain, thunder, video and timer; the play button; and the rain, thunder and lightning buttons
 * that swap or remove channels in the shared AudioService. It also covers the lightning visuals
 * and the camera prompt, the video and volume controls, the auto-hiding bars and the fixed
 * portrait orientation. selectChannel picks the channel with a key and reports whether it exists,
 * and getVolumeRate then reads that channel's rate.
 */
package dorvolor.pack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.VideoView;

import com.google.android.gms.analytics.ExceptionReporter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class MainScreenTest extends AppHost {

	@Test
	public void startLoadsDatabaseAndAutoplaysRainThunderVideoAndTimer() {
		start();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ExceptionReporter);
		assertEquals(6, DorvoLor.getInstance().mDB.getElementsList().size());
		assertEquals(6, activity.mPlayList.getCount());
		assertTrue(service.isPlaying());
		// Rain at key 1 and thunder at key 4 play by default, while lightning at key 5 and rain at
		// key 2 do not.
		assertTrue(service.selectChannel(1));
		assertTrue(service.selectChannel(4));
		assertFalse(service.selectChannel(5));
		assertFalse(service.selectChannel(2));
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) view(R.id.videoView)).getCurrentVideoState());
		assertTrue(DorvoLor.getInstance().mCountDownTimer.isRunning);
		// Just after launch the running timer's text starts with 02:4.
		assertTrue(text(R.id.timerRunTxt).startsWith("02:4"));
	}

	@Test
	public void playButtonPausesAndResumesChannelsVideoAndTimer() {
		start();
		click(R.id.playBtn);
		assertFalse(service.isPlaying());
		assertFalse(DorvoLor.getInstance().mCountDownTimer.isRunning);
		assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) view(R.id.videoView)).getCurrentVideoState());
		// Pausing also takes the service out of the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
		click(R.id.playBtn);
		assertTrue(service.isPlaying());
		assertTrue(DorvoLor.getInstance().mCountDownTimer.isRunning);
		assertEquals("雷雨之声正在播放", shadowOf(service).getLastForegroundNotification().extras.getCharSequence("android.title").toString());
	}

	@Test
	public void rainButtonCyclesIntensitiesSwappingTheChannel() {
		start();
		// Each press replaces the current rain key with the next one: 1 to 2, then 3, then 6, then
		// back to 1.
		int[] next = {2, 3, 6, 1};
		String[] names = {"中雨", "大雨", "暴雨", "小雨"};
		int current = 1;
		for (int i = 0; i < next.length; i++) {
			click(R.id.rainBtn);
			// The previous intensity's channel is gone from the service.
			assertFalse(service.selectChannel(current));
			assertTrue(service.selectChannel(next[i]));
			assertTrue(activity.mPlayList.getItemByKey(next[i]).enabled);
			assertEquals("降雨强度: " + names[i], toastText());
			current = next[i];
		}
	}

	@Test
	public void thunderButtonCyclesFrequenciesAndRemovesChannelWhenOff() {
		start();
		click(R.id.thunderBtn);
		assertEquals("雷电强度: 经常", toastText());
		// Thunder starts on, so the first press moves it to the frequent setting with fq 5000; the
		// second turns it off and the third brings it back as rare.
		assertEquals(5000, activity.mPlayList.getItemByKey(4).fq);
		assertTrue(service.selectChannel(4));
		click(R.id.thunderBtn);
		assertEquals("雷电: 关闭", toastText());
		assertFalse(service.selectChannel(4));
		click(R.id.thunderBtn);
		assertEquals("雷电强度: 罕见", toastText());
		assertTrue(service.selectChannel(4));
	}

	@Test
	public void lightningButtonAddsChannelThenRemovesItAtOff() {
		start();
		click(R.id.lightingBtn);
		assertEquals("闪电强度: 罕见", toastText());
		assertTrue(service.selectChannel(5));
		// Rare lightning uses a random base of 40000.
		assertEquals(40000, activity.mPlayList.getItemByKey(5).doRandomFqBase);
		// Two more presses keep the channel, and the fourth press turns it off.
		click(R.id.lightingBtn);
		click(R.id.lightingBtn);
		assertTrue(service.selectChannel(5));
		click(R.id.lightingBtn);
		assertEquals("闪电: 关闭", toastText());
		assertFalse(service.selectChannel(5));
	}

	/** The brightness the window was last given, as its view root holds it. */
	private float windowBrightness() {
		// Reads by reflection the attributes the view root holds, which carry the last window
		// update.
		return ((WindowManager.LayoutParams) ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewRootImpl(), "mWindowAttributes")).screenBrightness;
	}

	@Test
	public void thunderSoundStartFlashesTheScreen() {
		start();
		// Thunder starts 5 s in; its visual fades the screen to black before the flashes.
		idleFor(5100);
		assertEquals(Color.BLACK, ((ColorDrawable) view(R.id.flashBack2).getBackground()).getColor());
		// While the screen is black the brightness is forced to full, 1.0f.
		assertEquals(1.0f, windowBrightness(), 0);
		idleFor(3000);
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) view(R.id.flashBack2).getBackground()).getColor());
		// -1.0f is WindowManager's value for no brightness override, so the system level is back.
		assertEquals(-1.0f, windowBrightness(), 0);
		// From the screen visual, one press moves to the camera LED, which first asks in an alert.
		click(R.id.flashBtn);
		assertEquals("闪电可视化: 在照相机", toastText());
		// The LED asks for the camera once; a denial is remembered.
		AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
		asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// Reports the camera permission as denied for request code 123.
		activity.onRequestPermissionsResult(123, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
		// Three presses cycle the visual round to the camera again.
		click(R.id.flashBtn);
		click(R.id.flashBtn);
		click(R.id.flashBtn);
		assertEquals("闪电可视化: 在照相机", toastText());
		// No new alert was made, so the remembered denial stops the app from asking again.
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void videoButtonTogglesVideoAndShowsPlaceholderWhenSettingAllows() {
		// Setting index 1 to 1 allows the placeholder shown while video is off.
		Utils.saveIntData(new int[] {0, 1, 0}, DialogSettings.SETTINGS_FILE);
		start();
		View placeholder = view(R.id.videoPlaceholder);
		assertEquals(View.GONE, placeholder.getVisibility());
		click(R.id.videoBtn);
		assertEquals("视频已关闭", toastText());
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		assertEquals(ShadowVideoView.PAUSE, shadowOf((VideoView) view(R.id.videoView)).getCurrentVideoState());
		click(R.id.videoBtn);
		assertEquals(View.GONE, placeholder.getVisibility());
		assertEquals(ShadowVideoView.START, shadowOf((VideoView) view(R.id.videoView)).getCurrentVideoState());
	}

	@Test
	public void volumeBarsSetChannelRatesAndButtonsTheMusicVolume() {
		start();
		((SeekBar) view(R.id.rainVolumeBar)).setProgress(35);
		// The label pads to two digits, as 05% below shows.
		assertEquals("35%", text(R.id.rainVolumeText));
		// Picking the rain channel makes getVolumeRate return its rate, 35 out of 100.
		service.selectChannel(1);
		assertEquals(0.35f, service.getVolumeRate(), 0.001);
		((SeekBar) view(R.id.thunderVolumeBar)).setProgress(5);
		assertEquals("05%", text(R.id.thunderVolumeText));
		service.selectChannel(4);
		assertEquals(0.05f, service.getVolumeRate(), 0.001);
		AudioManager am = (AudioManager) activity.getSystemService(AudioManager.class);
		int volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
		// The up button raises the music stream by one step.
		click(R.id.upBtn);
		assertEquals(volume + 1, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void controlsToggleOnTapsAndSwipesAndHideAfterTenIdleSeconds() {
		start();
		View volumeBar = view(R.id.ivolumebar);
		click(R.id.topBarMoreBtn);
		assertEquals(View.VISIBLE, volumeBar.getVisibility());
		// Tapping the top bar hides the open volume bar again.
		click(R.id.itopbar);
		assertEquals(View.GONE, volumeBar.getVisibility());
		View top = view(R.id.itopbar);
		// A 190-pixel downward swipe on the top bar shows the volume bar again.
		top.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		top.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 10, 200, 0));
		assertEquals(View.VISIBLE, volumeBar.getVisibility());
		// Eleven idle seconds pass the ten-second hide delay, after which both bars and the timer
		// text are hidden.
		idleFor(11000);
		assertEquals(View.GONE, view(R.id.ibottombar).getVisibility());
		assertEquals(View.GONE, view(R.id.itopbar).getVisibility());
		assertFalse(view(R.id.timerRunTxt).isShown());
		// Settings' third option keeps the timer text on the menu bar while the bars are hidden.
		Utils.saveIntData(new int[] {0, 0, 1}, DialogSettings.SETTINGS_FILE);
		// Reloading and rechecking apply the new settings without a restart.
		activity.loadSettingsData();
		activity.checkTimerTextVisibility();
		assertTrue(view(R.id.timerRunTxt).isShown());
		assertFalse(view(R.id.menuBtn).isShown());
		// A tap on the center bar brings the bottom bar back within a second.
		click(R.id.centerBar);
		idleFor(1000);
		assertEquals(View.VISIBLE, view(R.id.ibottombar).getVisibility());
	}

	@Test
	public void turningTheDeviceKeepsPortrait() {
		start();
		Configuration landscape = new Configuration(activity.getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// The activity answers a landscape change by asking for portrait again.
		activity.onConfigurationChanged(landscape);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
	}
}
