/*
 * A settings dialog with three check boxes backed by a three-entry int file, using 1 for checked
 * and 0 for unchecked. onCreateView loads the file into the boxes. The OK button writes the boxes
 * back, has ActivityMain reload them and then applies the changes to the running activity. Closing
 * the dialog any other way leaves the file unchanged.
 */
package dorvolor.pack;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;

public final class DialogSettings extends DialogFragment {
	public final String LOG_TAG = "DialogSettings";
	private Button mOkBtn;
	private CheckBox mAudioPlayerChk;
	private CheckBox mDisplayBack;
	private CheckBox mDisplayTimer;
	
	public static final String DIALOG_TAG = "settings_dialog";
	public static final String SETTINGS_FILE = "settings";
	
	static DialogSettings newInstance() {
		DialogSettings f = new DialogSettings();
		return f;
	}
	
	private void loadSettingsData() {
		int[] savedData = Utils.loadIntData(SETTINGS_FILE);
        // If the file is missing, the boxes keep the layout's default states. If the array is too
        // short, the read throws part way: the boxes already set keep their values and the error
        // is swallowed.
        if (savedData != null){
        	try {
				mAudioPlayerChk.setChecked(savedData[0] == 1);
				mDisplayBack.setChecked(savedData[1] == 1);
				mDisplayTimer.setChecked(savedData[2] == 1);
        	}
        	catch (Exception e) {}
        }	
	}
	
	private void saveSettingsData() {
		// The order must match the indices read in loadSettingsData: audio player, display
		// background, display timer.
		int [] data = {	mAudioPlayerChk.isChecked() ? 1 : 0,
						mDisplayBack.isChecked() ? 1 : 0,
						mDisplayTimer.isChecked() ? 1 : 0 };
		Utils.saveIntData(data, SETTINGS_FILE);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyHoloDialogTheme);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		    
	        View view = inflater.inflate(R.layout.dialog_settings, container);
	        Dialog dialog = getDialog();
			// Window features must be requested before the dialog receives its content, which
			// happens after this method returns the view.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
	        dialog.setCanceledOnTouchOutside(true);
	        
	        mOkBtn = (Button) view.findViewById(R.id.ds_okBtn);
	        mAudioPlayerChk = (CheckBox) view.findViewById(R.id.ds_checkAudioPlayer);
	        mDisplayBack = (CheckBox) view.findViewById(R.id.ds_checkDisplayBack);
	        mDisplayTimer = (CheckBox) view.findViewById(R.id.ds_checkDisplayTimer);
	        
	        loadSettingsData();
	        
	        mOkBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {	
					// The settings are saved first so that the activity's reload reads the new
					// values.
					saveSettingsData();
					ActivityMain am = (ActivityMain) getActivity();
					am.loadSettingsData();					
					// Playback restarts only when this flag actually changed and media is playing,
					// so the new player choice takes effect at once.
					if (DorvoLor.getInstance().OMXPlayer != mAudioPlayerChk.isChecked()) {
						DorvoLor.getInstance().OMXPlayer = mAudioPlayerChk.isChecked();
				        if (am.isPlaying()) {
				        	am.stopMedia();
				        	am.startMedia();
				        }
					}
			        am.checkVideoBackground();
			        am.checkTimerTextVisibility();
					dismiss();
				}
	        });	        
	        return view;
	  }	
}
