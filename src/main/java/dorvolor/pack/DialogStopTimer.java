/*
 * A sleep-timer dialog where the user picks a duration in minutes, either with a seek bar over
 * fixed presets (simple mode) or with a 24-hour TimePicker read as hours and minutes (expert
 * mode). currenttime is the shared state. loadTimerData fills it from the "timer" file, setTime
 * pushes it into the visible control, the control listeners write it back and refresh the label,
 * and the Set button restarts the shared countdown timer with it and saves it. The mode button
 * switches between the two controls and snaps to the nearest preset when returning to simple mode.
 */
package dorvolor.pack;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.Field;

import dorvolor.timer.CDTimerSingle;

public final class DialogStopTimer extends DialogFragment {
	public static final String TAG = "timer_dialog";	
	private Button mSetBtn;
	private Button mCloseBtn;
	private Button mModeBtn;
	private CheckBox mTimerAutoStopCheck;
	private TextView mTimeText;
	private SeekBar mTimeSeekBar;
	private TimePicker mTimePicker;
	private boolean timerStopApp = false;
	private boolean isSimpleMode = true;
	/**
	 * Label formats: hours, unit word and minutes; hours and unit only; minutes only; and the text
	 * shown when the time is zero or less.
	 */
	String timeText =       "计时器: %2d %s %2d 分";
	String timeTextH =      "计时器: %2d %s";
	String timeTextM =      "计时器: %2d 分";
	String timeTextDisabled =       "计时器: 计时器不可用";
	/**
	 * Preset durations in minutes, rising from 0 to 240. The seek bar's progress 0 to 19 indexes
	 * this array.
	 */
	int[] timervalues = {0,5,10,15,20,30,45,60,75,90,105,120,135,150,165,180,195,210,225,240};	
	/**
	 * Used when no saved data exists. The value is in minutes, so 165 is 2 h 45 min.
	 */
	int currenttime = 165;
	/**
	 * Taken from the singleton when the fragment is constructed, so every instance drives the same
	 * timer.
	 */
	private final CDTimerSingle mCountDownTimer = DorvoLor.getInstance().mCountDownTimer;
	
	static DialogStopTimer newInstance() {
		DialogStopTimer f = new DialogStopTimer();
		return f;
	}
		
	private void startTimer(){
		// Converts minutes to milliseconds. For 165, the int product 165 * 60 is 9900, and * 1000L
		// widens it to the long 9,900,000 ms.
		mCountDownTimer.restart(currenttime*60*1000L, 1000L);
	}
	
	private void stopTimer(){
		mCountDownTimer.cancel();
	}
	
	private void saveTimerData() {
        // Index 0 is a fixed 1 that loadTimerData never reads. Indices 1 to 3 hold the time, the
        // mode and the stop-app flag, with each flag stored as 1 or 0.
        int[] data = {1,currenttime,isSimpleMode ? 1 : 0,timerStopApp ? 1 : 0};
		Utils.saveIntData(data, "timer");
	}
	
	private int getCurrentHours(int minutes) {
		// Hours are wrapped to one day to match the 24-hour picker. For example, 165 gives 2, and
		// 1500 (25 h) gives 1.
		return minutes / 60 % 24;
	}
	private int getCurrentMinutes(int minutes) {
		return minutes % 60;
	}
	
	private void setTime() {
		if (isSimpleMode) { //simple mode
			// Simple mode can show only presets, so the bar moves to the preset nearest
			// currenttime.
			mTimeSeekBar.setProgress(findClosestIndex());
		} else { //expert mode
			int ct = currenttime;
			mTimePicker.setCurrentHour(getCurrentHours(ct));
			mTimePicker.setCurrentMinute(getCurrentMinutes(ct));
		}
	}
	
	private void getTime() {
		if (isSimpleMode) {
			currenttime = timervalues[mTimeSeekBar.getProgress()];
		} else {
			// Clearing focus first applies any edit still in progress in the picker's fields
			// before the hour and minute are read.
			mTimePicker.clearFocus();
			// For example, 2 h and 45 min give 165.
			currenttime = mTimePicker.getCurrentHour()*60 + mTimePicker.getCurrentMinute();			
		}
	}
	
	private void updateTime() {
		setTime();
		setTimeText();
		updateGUI();		
	}
	
	private void loadTimerData() {
        int[] timerData = Utils.loadIntData("timer");
        // If the file is missing, the defaults stay. If the array is too short, the entries before
        // the failing index are still assigned and the remaining fields keep their previous
        // values.
        if (timerData != null){
        	try {
            	currenttime = timerData[1];
            	isSimpleMode = timerData[2] == 1;
            	timerStopApp = timerData[3] == 1;	
        	}
        	catch (Exception e) {
        		Log.wtf("DATA_LOAD", "Data load failed, default values are used.");
        	}
        }
	}
	
	/**
	 * Scans the presets in a straight line for the one nearest currenttime. sm starts at
	 * currenttime, the distance to the 0 preset, with index 0. Only a strictly smaller distance
	 * replaces it, so ties go to the lower preset: 25 gives index 4 (20). For 100, the distance is
	 * 10 to 90 and 5 to 105, so index 10 is returned. Zero or less gives 0, and anything over 240
	 * gives 19.
	 */
	private int findClosestIndex() {
		int index = 0;
		int sm = currenttime;
		int cm = currenttime;
		for (int i = 0; i < timervalues.length; i++) {
			cm = Math.abs(currenttime - timervalues[i]);
			if (cm < sm) {
				sm = cm;
				index = i;
			}
		}
		
		return index;
	}
	
	private void setTimeText() {
		// Zero or less shows the disabled text, and under 60 shows minutes only. Otherwise, whole
		// hours drop the minutes: 120 shows 2 hours, and 165 shows 2 hours and 45 minutes.
		if (currenttime > 0) {
			if (currenttime < 60){
				mTimeText.setText(String.format(timeTextM, currenttime));
			} else {
				long m = getCurrentMinutes(currenttime);
				long h = getCurrentHours(currenttime);
				String htxt;
				// A count of exactly one hour uses a different unit word from every other count.
				if (h==1) htxt = "hour";
				else htxt = "小时";
				if (m == 0)
					mTimeText.setText(String.format(timeTextH, h, htxt));
				else
					mTimeText.setText(String.format(timeText, h, htxt, m));
			}
		} else {			
			mTimeText.setText(timeTextDisabled);
		}
	}
	 
	private void updateGUI() {
		// Syncs the check box, and the mode decides which one of the two controls is visible and
		// what the mode button reads.
		mTimerAutoStopCheck.setChecked(timerStopApp);
		if (isSimpleMode) {
	        mModeBtn.setText("高级设置");
			mTimePicker.setVisibility(TimePicker.GONE);
			mTimeSeekBar.setVisibility(SeekBar.VISIBLE);		
		} else {
			mModeBtn.setText("简单设置");
			mTimePicker.setVisibility(TimePicker.VISIBLE);
			mTimeSeekBar.setVisibility(SeekBar.GONE);
		}		
	}
	
    /**
     * Uses reflection to replace the NumberPicker's private divider field with the app's drawable.
     * If no field has that name, the picker is left unchanged. Errors are printed, not thrown.
     */
    private void setDivider(NumberPicker n)
    {
        Field[] numberPickerFields = NumberPicker.class.getDeclaredFields();
        for (Field npf : numberPickerFields)
        {
            if (npf.getName().equals("mSelectionDivider"))
            {
                npf.setAccessible(true);
                try
                {
                    npf.set(n, getResources().getDrawable(R.drawable.np_numberpicker_selection_divider));
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
                catch (Resources.NotFoundException e)
                {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e)
                {
                    e.printStackTrace();
                }

                // Only one field can match, so the scan stops there.
                break;
            }
        }
    }
     
    private void changeDevider() {
        // This is attempted only on Honeycomb and later; older versions keep the picker's default
        // look.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            // Finds TimePicker's private hour and minute spinner fields by name and passes each
            // NumberPicker found to setDivider.
            Field[] timePickerFields = TimePicker.class.getDeclaredFields();
            for (Field pf : timePickerFields)
            {
                if (pf.getName().equals("mHourSpinner"))
                {
                    pf.setAccessible(true);
                    try
                    {
                        NumberPicker np = (NumberPicker) pf.get(mTimePicker);
                        setDivider(np);
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (pf.getName().equals("mMinuteSpinner"))
                {
                    pf.setAccessible(true);
                    NumberPicker mp = null; 
                    try
                    {
                        mp = ((NumberPicker) pf.get(mTimePicker));
                    }
                    catch (IllegalArgumentException e)
                    {
                        e.printStackTrace();
                    }
                    catch (IllegalAccessException e)
                    {
                        e.printStackTrace();
                    }
                    
                    setDivider(mp);
                }
            }

        }
    }

		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.MyHoloDialogTheme);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	        // load layout
	        View view = inflater.inflate(R.layout.dialog_stoptimer, container);
			Dialog dialog = getDialog();
			// Window features must be requested before the dialog gets its content, which is set
			// from the view this method returns.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE); //Hide title bar
	        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 
	        dialog.setCanceledOnTouchOutside(true);
	        mTimeText = (TextView) view.findViewById(R.id.textStopAfter);
	        mTimerAutoStopCheck = (CheckBox) view.findViewById(R.id.checkAutoStop);
	        
	        //timeseekbar
	        mTimeSeekBar = (SeekBar) view.findViewById(R.id.timeSeekBar);
	        // The maximum is the last index, so progress always indexes timervalues within range.
	        mTimeSeekBar.setMax(timervalues.length-1);
	        
	        //timepicker
	        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);
	        // In the 24-hour view, hours run from 0 to 23, which matches getCurrentHours and caps
	        // expert mode at 23 h 59 min, or 1439 minutes.
	        mTimePicker.setIs24HourView(true); //24 hour view
	        
	        //button
	        mSetBtn = (Button) view.findViewById(R.id.okBtn);
	        mCloseBtn = (Button) view.findViewById(R.id.cancelBtn);
	        mModeBtn = (Button) view.findViewById(R.id.modeBtn);
	        
	        changeDevider();
	        // The saved data is loaded before updateTime so the controls show it. The listeners
	        // are attached afterwards, so this first setTime does not trigger them.
	        loadTimerData();
	        updateTime();
	        
	        //listeners
	        mTimerAutoStopCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					timerStopApp = buttonView.isChecked();
				}
			});
	        
	        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					// progress is bounded by setMax, so it is always a valid preset index.
					currenttime = timervalues[progress];
					setTimeText();
				}
			});
	        
	        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				
				@Override
				public void onTimeChanged(TimePicker picker, int hourOfDay, int minute) {
					currenttime = hourOfDay*60 + minute;
					setTimeText();
				}
			});
	        
	        mSetBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getTime();
					// A running timer is always cancelled, so choosing 0, or pressing Set while
					// nothing plays, leaves the timer off.
					if(mCountDownTimer.isRunning){
						stopTimer();
					}
					// The countdown starts only while media plays, and the host must be
					// ActivityMain for this cast to succeed.
					if (currenttime > 0 && ((ActivityMain)getActivity()).isPlaying()) {
						startTimer();
					}
					// The flag is passed and saved even when the timer was not started.
					mCountDownTimer.stopApp = timerStopApp;
					saveTimerData();
					dismiss();
				}	        	
	        });	        

	        mCloseBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}	        	
	        });
	        
	        mModeBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//changed to simple mode
					if (!isSimpleMode) {
						// On leaving expert mode, the picker's value is read and snapped to a
						// preset that simple mode can show, and any keyboard opened by the
						// picker's fields is hidden. Entering expert mode needs no read, because
						// the seek listener already keeps currenttime up to date.
						getTime();
						currenttime = timervalues[findClosestIndex()];
						InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(mTimePicker.getWindowToken(), 0);
					}
					isSimpleMode = !isSimpleMode;
					setTime();
					updateGUI();
				}
			});	        
	        return view;
	  }
}
