/*
 * Drives the sleep timer through the activity that AppHost starts: the dialog opened from the
 * timer button, the four ints it saves under "timer", the countdown shown in timerRunTxt, and the
 * pause and resume on phone call states. Saved timer data that a test presets must be written
 * before start(), so the app loads it.
 */
package dorvolor.pack;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;

public class TimerTest extends AppHost {

	/**
	 * Returns the root view of the DialogStopTimer that the run button shows, looked up by its
	 * TAG; if no dialog is shown, this fails with a NullPointerException.
	 */
	private View openTimerDialog() {
		click(R.id.timerRunBtn);
		return ((DialogStopTimer) activity.getSupportFragmentManager().findFragmentByTag(DialogStopTimer.TAG)).getView();
	}

	@Test
	public void timerDialogSavesChoiceThenCountdownStopsPlaybackAndClosesTheApp() {
		start();
		View dialog = openTimerDialog();
		dialog.findViewById(R.id.modeBtn).performClick();
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.timePicker).getVisibility());
		TimePicker picker = dialog.findViewById(R.id.timePicker);
		picker.setHour(0);
		picker.setMinute(1);
		((CheckBox) dialog.findViewById(R.id.checkAutoStop)).setChecked(true);
		dialog.findViewById(R.id.okBtn).performClick();
		idle();
		// One minute picked on the time picker gives minutes 1 in the second slot, a third value
		// of 0 where the seek bar path saves 1, and a fourth of 1 here, where auto stop was
		// checked.
		assertArrayEquals(new int[] {1, 1, 0, 1}, Utils.loadIntData("timer"));
		assertEquals("00:01:00", text(R.id.timerRunTxt));
		// Halfway through the 60 s countdown, the text is under a minute and playback continues.
		idleFor(30000);
		assertTrue(text(R.id.timerRunTxt).startsWith("00:00:"));
		assertTrue(service.isPlaying());
		// 31 more seconds pass the 60 s deadline, so the text reads Off, the service has stopped
		// and the activity is finishing.
		idleFor(31000);
		assertEquals("Off", text(R.id.timerRunTxt));
		assertFalse(service.isPlaying());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void simpleModeShowsClosestPresetAndItsText() {
		// Preset before start(): 100 minutes, with the seek bar mode that the third value 1
		// reopens.
		Utils.saveIntData(new int[] {1, 100, 1, 0}, "timer");
		start();
		View dialog = openTimerDialog();
		// 100 minutes is closest to the 105 minute preset; the text keeps the saved time.
		assertEquals(10, ((SeekBar) dialog.findViewById(R.id.timeSeekBar)).getProgress());
		assertEquals("计时器:  1 hour 40 分", ((TextView) dialog.findViewById(R.id.textStopAfter)).getText().toString());
		((SeekBar) dialog.findViewById(R.id.timeSeekBar)).setProgress(0);
		// Progress 0 is the disabled position, which the text reports instead of a time.
		assertEquals("计时器: 计时器不可用", ((TextView) dialog.findViewById(R.id.textStopAfter)).getText().toString());
		((SeekBar) dialog.findViewById(R.id.timeSeekBar)).setProgress(16);
		// Progress 16 stands for 195 minutes, shown as 3 hours 15 and saved as 195 below.
		assertEquals("计时器:  3 小时 15 分", ((TextView) dialog.findViewById(R.id.textStopAfter)).getText().toString());
		// Expert mode shows the same time on the 24 h picker, and going back snaps to a preset.
		dialog.findViewById(R.id.modeBtn).performClick();
		TimePicker picker = dialog.findViewById(R.id.timePicker);
		// 195 minutes splits into 195 / 60 = 3 hours and 195 % 60 = 15 minutes.
		assertEquals(3, (int) picker.getCurrentHour());
		assertEquals(15, (int) picker.getCurrentMinute());
		// 3:22 is 202 minutes; switching back snaps it to preset 16, so the saved minutes are 195,
		// not 202.
		picker.setMinute(22);
		dialog.findViewById(R.id.modeBtn).performClick();
		assertEquals(16, ((SeekBar) dialog.findViewById(R.id.timeSeekBar)).getProgress());
		dialog.findViewById(R.id.okBtn).performClick();
		assertArrayEquals(new int[] {1, 195, 1, 0}, Utils.loadIntData("timer"));
		// A disabled timer reopens disabled, and OK keeps it off.
		dialog = openTimerDialog();
		((SeekBar) dialog.findViewById(R.id.timeSeekBar)).setProgress(0);
		dialog.findViewById(R.id.okBtn).performClick();
		dialog = openTimerDialog();
		// The saved minutes of 0 are read back as progress 0.
		assertEquals(0, ((SeekBar) dialog.findViewById(R.id.timeSeekBar)).getProgress());
		assertEquals("计时器: 计时器不可用", ((TextView) dialog.findViewById(R.id.textStopAfter)).getText().toString());
		dialog.findViewById(R.id.okBtn).performClick();
		assertArrayEquals(new int[] {1, 0, 1, 0}, Utils.loadIntData("timer"));
		// The app-wide countdown did not start from the disabled setting.
		assertFalse(DorvoLor.getInstance().mCountDownTimer.isRunning);
	}

	@Test
	public void callPausesPlaybackAndResumesWithTheTimeLeft() {
		start();
		// The text after three seconds is kept to compare with after the call.
		idleFor(3000);
		String before = text(R.id.timerRunTxt);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// Ringing must pause playback, and idle() runs what the state change posts.
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertFalse(service.isPlaying());
		assertEquals("关闭", text(R.id.timerRunTxt));
		// Ten seconds pass during the call; after IDLE the text equals the earlier one, so the
		// countdown did not advance while paused.
		idleFor(10000);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertTrue(service.isPlaying());
		assertEquals(before, text(R.id.timerRunTxt));
	}

	@Test
	public void callDoesNotResumeMusicTheUserPaused() {
		start();
		// The user pauses before the call, so the call's end must leave playback paused.
		click(R.id.playBtn);
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertFalse(service.isPlaying());
	}
}
