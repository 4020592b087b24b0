package dorvolor.pack;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Pauses the activity's playback while a call rings or is active, and lets it resume once the
 * phone is idle again.
 */
public class ListenToPhoneState extends PhoneStateListener {
	private final ActivityMain activity;

	public ListenToPhoneState(ActivityMain activity) {
		this.activity = activity;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		switch (state) {
		// Both a ringing phone and a call in progress pause playback.
		case TelephonyManager.CALL_STATE_RINGING:
		case TelephonyManager.CALL_STATE_OFFHOOK:
			activity.waitForPhoneCall(true);
			break;
		// An idle phone lets playback resume.
		case TelephonyManager.CALL_STATE_IDLE:
			activity.waitForPhoneCall(false);
			break;
		// Any other state leaves playback as it is.
		default:
			break;
		}
	}
}
