/*
 * Runs the main screen of a sound-and-video player that mixes rain, thunder and lightning channels
 * and can flash the screen or camera torch in step with thunder. onCreate wires the views,
 * restores the serialized rain, thunder, lightning and visual settings with loadData, and builds
 * an AudioPlayList from the database rows. It then starts and binds AudioService, whose connection
 * callback starts playback when autoPlay is set. The service reports sound events through
 * IPlaybackListener, and those are posted on playbackActivityHandler to schedule flash runnables;
 * cancelHandlers and the cancelHandler flag stop them. A shared countdown timer, an inactivity
 * timer that hides the bars, phone-call and notification pauses, and in-app billing that removes
 * ads complete the flow.
 */
package dorvolor.pack;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import dorvolor.audio.AudioPlayList;
import dorvolor.audio.AudioPlayList.PlayItem;
import dorvolor.audio.AudioService;
import dorvolor.audio.IPlaybackListener;
import dorvolor.timer.CDTimerSingle;

public class ActivityMain extends AppCompatActivity implements BillingProcessor.IBillingHandler {
	private final String LOG_TAG = "DorvoLor";
	protected DorvoLor mApp;
	/**
	 * Shared countdown timer taken from the application object; doOnFinish reads its stopApp flag,
	 * which setTimerState sets from the saved timer data.
	 */
	private CDTimerSingle mCountDownTimer;

	private ImageView mAppIconBtn; 
	private ImageButton mVolumeDownBtn, mVolumeUpBtn;
	private ImageButton mTimerRunBtn, mPlayBtn, mMenuBtn, mTopBarMoreBtn;
	private TextView mTimerRunTxt;	
	private ImageButton mRainBtn, mThunderBtn, mLightingBtn, mFlashBtn, mVideoBtn, mPremiumBtn;

	private SeekBar mRainVolumeBar;
	private SeekBar mLightningVolumeBar;
	private SeekBar mThunderVolumeBar;	
	private TextView mRainVolumeText, mLightningVolumeText, mThunderVolumeText; 
	private VideoView mVideoView;
	private AudioManager mAudioManager;
	private View mVideoPlaceholderView;
	private View mTopBar, mMenuBar, mMenuLine, mCenterBar, mBottomBar, mVolumeBar;
	private TextView mFlashBack1, mFlashBack2;
	private TextView mToastTxt;
	private View mToastLayout;
	private Toast toastMessage;
	/**
	 * Remaining sleep-timer milliseconds as last reported to doOnTick; waitForPhoneCall copies it
	 * into saveTime when a call pauses playback.
	 */
	long coundownTime;

	/**
	 * Whether the background video runs together with the sound; saveData persists it and loadData
	 * restores it.
	 */
	boolean videoPlay = true;
	/**
	 * Decides whether onServiceConnected starts playback; onCreate takes it from the saved
	 * instance state, so a recreated activity resumes only if it was playing.
	 */
	boolean autoPlay = true;
	/**
	 * Read by PlaybackActivityRunnable: while true, sound events queued by the service create no
	 * visuals. cancelHandlers sets it and allowHandlers clears it.
	 */
	boolean cancelHandler = false;
	/**
	 * Set by closeApp before finish(); onDestroy then kills the process after super.onDestroy.
	 */
	private boolean timeToCloseApp;
	BillingProcessor bp;
	/**
	 * Stays false until onBillingInitialized, so startPurchase refuses to buy before the billing
	 * processor is ready.
	 */
	private boolean readyToPurchase = false;        	
	final String SKU_PREMIUM = "dorvolor.premium.upgrade";
	private Ads mAds = null;
	private boolean mIsBound = false;	
	private AudioService mServ;
	/**
	 * System UI flags captured at the end of prepareResources; showSystemUI restores exactly these
	 * flags after hideSystemUI changed them.
	 */
	private int mSystemUIVisibility;
	long saveTime;

	private SurfaceView mPreview = null;
	private Camera mCamera = null;
	ListenToPhoneState mListener = null;
	/**
	 * Set only when a call arrives while sound plays, so the end of a call resumes playback only
	 * if this screen paused it.
	 */
	boolean playWasActiveCall = false;

	private static final String STATE_PLAY = "PLAYSTATE";
	public AudioPlayList mPlayList = null;

	/**
	 * Handed to the menu dialog; when the BUY item is reported it opens the premium dialog, or a
	 * thank-you message if already premium.
	 */
	private IMenuListener menuListener = new IMenuListener() {
		@Override
		public void doOnMenuPressed(String menuItem) {
			if (menuItem == Utils.menuItems.BUY.toString()) {
				showPremiumDialogMsg();
			}
		}
	};

	/**
	 * Handed to the premium dialog; the BUY item starts the billing purchase flow.
	 */
	private IMenuListener purchaseListener = new IMenuListener() {
		@Override
		public void doOnMenuPressed(String menuItem) {
			if (menuItem == Utils.menuItems.BUY.toString()) {
				startPurchase();
			}
		}
	};

	/**
	 * Attached to the top bar, the volume bar and the more button. A downward swipe opens the
	 * volume bar only while the bottom bar shows; an upward swipe opens it only while the bottom
	 * bar is hidden, and closes it otherwise.
	 */
	private ListenToSwipe swipeListener = new ListenToSwipe(this) {
		@Override
		public void onTopToBottomSwipe() {
			Log.i("ListenToSwipe", "onTopToBottomSwipe!");
			setupVolumeBar(mBottomBar.getVisibility() == View.VISIBLE);
		}

		@Override
		public void onBottomToTopSwipe() {
			Log.i("ListenToSwipe", "onBottomToTopSwipe!");
			setupVolumeBar(mBottomBar.getVisibility() != View.VISIBLE);
		}
	};

	private Boolean getGUIVisibility() {
		return (mBottomBar.getVisibility()==View.VISIBLE);
	}

	/**
	 * When hiding, the timer text and button stay visible if the settings ask for it, so the
	 * countdown can still be seen with the menu gone.
	 */
	private void setMenuBarVisibility(boolean mv) {
		if (mv) {
			mMenuLine.setVisibility(View.VISIBLE);
			mMenuBar.setBackgroundColor(getResources().getColor(R.color.xPallete700));
			mMenuBtn.setVisibility(View.VISIBLE);
			mAppIconBtn.setVisibility(View.VISIBLE);
			mTimerRunTxt.setVisibility(View.VISIBLE);
			mTimerRunBtn.setVisibility(View.VISIBLE);
		} else {
			mMenuLine.setVisibility(View.GONE);
			mMenuBtn.setVisibility(View.GONE);
			mAppIconBtn.setVisibility(View.GONE);
			mTimerRunTxt.setVisibility(getTimerTextVisibility());
			mTimerRunBtn.setVisibility(getTimerTextVisibility());
			mMenuBar.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Visible only when settings element 2 equals 1; a null or too-short settingsData throws, is
	 * caught, and leaves the default GONE.
	 */
	private int getTimerTextVisibility() {
		int v = View.GONE;
		try {
			if (settingsData[2]==1) v = View.VISIBLE;
		}
		catch (Exception ex) {
		}
		return v;
	}

	/**
	 * Acts only while the menu is hidden, because setMenuBarVisibility(true) already shows both
	 * timer views.
	 */
	public void checkTimerTextVisibility() {
		if (mMenuBtn.getVisibility() == View.GONE) {
			mTimerRunTxt.setVisibility(getTimerTextVisibility());
			mTimerRunBtn.setVisibility(getTimerTextVisibility());
		}
	}

	/**
	 * The placeholder covers the video area only when the background setting is on and the video
	 * is switched off; in every other case it is removed.
	 */
	public void checkVideoBackground() {
		if (getBackgroundVisibility(false) && (!videoPlay))
			mVideoPlaceholderView.setVisibility(View.VISIBLE);
		else
			mVideoPlaceholderView.setVisibility(View.GONE);
	}

	/**
	 * Settings element 1 equal to 1 gives true and any other value gives false; if settingsData is
	 * null or has fewer than two entries the exception returns defaultValue, so
	 * checkVideoBackground then hides the placeholder.
	 */
	private boolean getBackgroundVisibility(boolean defaultValue) {
		boolean v = true;
		try {
			if (settingsData[1]!=1) v=false;
		}
		catch (Exception ex) {
			v = defaultValue;
		}
		return v;		
	}

	/**
	 * Integer settings read through Utils.loadIntData; index 1 switches the video placeholder and
	 * index 2 keeps the timer text visible with the menu hidden.
	 */
	private int[] settingsData;
	public void loadSettingsData() {
		settingsData = Utils.loadIntData(SETTINGS_FILE);		
	}	

	/**
	 * BIND_AUTO_CREATE creates the service if needed; mIsBound is set at once so doUnbindService
	 * knows an unbind is due.
	 */
	void doBindService() {
		bindService(new Intent(this, AudioService.class), Scon, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		mIsBound = true;
	}

	void doUnbindService() {
		if(mIsBound) {
			unbindService(Scon);
			mIsBound = false;
		}
	}

	/**
	 * On connect the service reference and the playback listener are stored before startMedia,
	 * because startMedia and the later callbacks need mServ; a start failure is only logged.
	 */
	private ServiceConnection Scon = new ServiceConnection(){
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mServ = ((AudioService.ServiceBinder)binder).getService();
			((AudioService.ServiceBinder)binder).setPlaybackListener(listener);
			try {
				if (autoPlay) startMedia();
			}
			catch (Exception e) {
				Log.e(LOG_TAG,"Start playback error "+e);
				e.printStackTrace();
			}
		}

		// stopMedia runs before mServ is cleared so it can still tell the service to stop.
		public void onServiceDisconnected(ComponentName name) {
			stopMedia();
			mServ = null;
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Landscape is answered by forcing portrait again, so the layout is only ever used
		// upright.
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
	}	

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stores whether sound is playing; onCreate reads it back into autoPlay after recreation.
		savedInstanceState.putBoolean(STATE_PLAY, isPlaying());
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public void onBackPressed() {
		if (mAds!=null) {
			// The interstitial is requested before normal back handling; once removeAds has nulled
			// mAds, no interstitial is shown.
			mAds.displayInterstitial();
		}
		super.onBackPressed();
	}	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(LOG_TAG,"onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The billing processor gets the first chance at the result, and only results it does not
		// handle reach the default handling.
		if (bp != null && !bp.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);        

		setContentView(R.layout.activity_main);

		// A fresh launch always autoplays; a recreated activity plays only if it was playing when
		// its state was saved.
		if (savedInstanceState != null) { 
			autoPlay = savedInstanceState.getBoolean(STATE_PLAY);
		} else {
			autoPlay = true;
		}	

		mApp = DorvoLor.getInstance();   
		mNotificationIntentFilter = new IntentFilter();
		mNotificationIntentFilter.addAction(Utils.NOTIFICATION_PAUSE_ACTION);		
		// Receives the pause action from the notification; onDestroy unregisters it.
		registerReceiver(mNotificationReceiver, mNotificationIntentFilter);

		// Views must be bound before loadData, because loadData calls setupVolumeBar, which uses
		// mVolumeBar and mTopBarMoreBtn.
		prepareResources();

		loadSettingsData();

		// The clip loops endlessly and does not keep the screen awake by itself; activateScreen
		// controls that.
		mVideoView.setOnPreparedListener(new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.setScreenOnWhilePlaying(false);
				mp.setLooping(true);
			}
		});

		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.f_l);
		mVideoView.setVideoURI(uri);

		mAds = new Ads((AdView) findViewById(R.id.adView));

		// The activity is the billing handler, so onBillingInitialized and the purchase callbacks
		// arrive here.
		bp = new BillingProcessor(this, Utils.getAppID(), this);

		// Checked once at start; initCamera does nothing for LED mode when no flash was found.
		mCameraAvailable = checkHasFlash();

		mCountDownTimer = mApp.mCountDownTimer;

		mInactivityTimer = new InactivityTimer(INACTIVITY_DEADLINE,INACTIVITY_TIME_TICK);

		// Only the first item list from the database builds the playlist.
		ArrayList<HashMap<String, String>> itemList = mApp.mDB.getItemList().get(0);

		mPlayList = new AudioPlayList();

		PlayItem mPlayItem=null, mSavedPlayItem = null;
		// loadData fills the saved fields; each stays null if the file is missing or reading
		// stopped before it, and then the defaults below stay in force.
		loadData();

		if (savedRain != null) 
			rain = savedRain;
		if (savedThunder != null) 
			thunder = savedThunder;
		if (savedLighting != null) 
			lighting = savedLighting;
		if (savedThunderV != null) 
			thunderV = savedThunderV;

		// One PlayItem per database row. A row whose effect_id or effect_rate is not a number
		// throws NumberFormatException out of onCreate.
		for (int i=0; i<itemList.size();i++) {
			HashMap<String, String> item = itemList.get(i);
			HashMap<String, String> effect = mApp.mDB.getElement(item.get("effect_id"));				
			int id = Integer.parseInt(item.get("effect_id"));
			mPlayItem = mPlayList.addItem(id,Utils.getResId(effect.get("effect_rid"),"raw"),Utils.stringToBool(item.get("effect_active")));

			mPlayItem.rate = Float.parseFloat(item.get("effect_rate"));
			mPlayItem.rListId = Utils.getResId(item.get("effect_list_id"),"raw");
			mPlayItem.rListName = mApp.mDB.getItemResourceListName(mApp, mPlayItem.rListId);					
			mPlayItem.tag = mPlayItem.keyId;
			mPlayItem.name = effect.get("effect_name");
			mPlayItem.raId = Utils.getResIdList(effect.get("effect_raid"),"raw");
			mPlayItem.doRandomPlay = Utils.stringToBool(item.get("effect_raid_active"));
			mPlayItem.fq = Utils.stringToFq(item.get("effect_fq"));
			mPlayItem.doRandomFq = Utils.stringToBool(item.get("effect_randomfq_active"));
			mPlayItem.startDelay = Utils.stringToFq(item.get("effect_startdelay"));
			mPlayItem.dynamicVolumeRate = Utils.stringToBool(item.get("effect_rate_dynamic"));

			/* Preset play */
			mPlayItem.enabled = (id == rain.getID());

			// Only the volume rate of the earlier session is taken over, matched by keyId; every
			// other field comes from the database row.
			if (mSavedPlayList != null) {
				mSavedPlayItem = mSavedPlayList.getItemByKey(mPlayItem.keyId);
				if (mSavedPlayItem != null) mPlayItem.rate = mSavedPlayItem.rate;
			}

			// The thunder row overrides the preset flag: it is enabled unless thunder is NONE,
			// with the enum's upFQ as fq and baseFQ as random base, e.g. FEW gives fq 10000 and
			// base 20000. Its resource id is kept so playback events for it can be recognised.
			if (id==THUNDER_ID) {
				mPlayItem.fq = thunder.getUPFQ();
				mPlayItem.doRandomFqBase = thunder.getBaseFQ();
				mPlayItem.enabled = (thunder != ThunderFq.NONE);
				THUNDER_RID = mPlayItem.rId;
			}

			// Same as thunder, for the lightning row and the lighting setting, with LIGHTING_RID
			// kept for event matching.
			if (id==LIGHTING_ID) {
				mPlayItem.fq = lighting.getUPFQ();
				mPlayItem.doRandomFqBase = lighting.getBaseFQ();
				mPlayItem.enabled = (lighting != LightingFq.NONE);
				LIGHTING_RID = mPlayItem.rId;
			}
		}

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Hardware volume keys then change the music stream the sounds play on.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);		

		mListener = new ListenToPhoneState(this);
		// Registers for call-state changes; onDestroy unregisters with LISTEN_NONE.
		phoneStateEvent(mListener,true);

		mTopBar.setVisibility(View.VISIBLE);
		mBottomBar.setVisibility(View.VISIBLE);

		setMenuBarVisibility(true);

		DialogRate.app_launched(this);
		oneTimeMessageDlg();
		onetimeNewsDlg();

		// One Toast instance is reused by makeToastMessage and cancelled in onUserLeaveHint.
		toastMessage = new Toast(this);

		// The service is both bound and started; being started keeps it alive beyond the binding
		// until stopService in onDestroy.
		doBindService();

		music.setClass(this,AudioService.class);		
		startService(music);

		// Seek bars take the playlist rates; a changed progress fires the listeners, which store
		// the rate and push it to the service only once mServ is set.
		setDefaultVolumes();

		// Below KitKat immersive mode does not exist, so the bars are brought back whenever the
		// system clears the fullscreen flag.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			View decorView = getWindow().getDecorView();
			decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				@Override
				public void onSystemUiVisibilityChange(int visibility) {
					if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
						setGUIVisibility(true);
					}
				}
			});
		}

		// Runs last, after loadData restored videoPlay and the settings array was loaded.
		checkVideoBackground();
	}

	// timer	
	private InactivityTimer mInactivityTimer;
	/**
	 * Tick and deadline in milliseconds: the bars hide after 10 s without interaction while sound
	 * plays.
	 */
	private final int INACTIVITY_TIME_TICK = 1000;
	private final int INACTIVITY_DEADLINE = 10000;
	/**
	 * closeApp only finishes the app when the user has been idle at least this long, 30 s.
	 */
	private final long STOPAPP_IDLE_TIME = 30000;

	/**
	 * Only onFinish matters; the tick handler calls an empty method.
	 */
	private class InactivityTimer extends CountDownTimer {

		public InactivityTimer(long in_PlayDuration, long countDownInterval) {
			super(in_PlayDuration, countDownInterval);
		}

		@Override
		public void onFinish() {
			inactivityOnFinish();
		}

		@Override
		public void onTick(long leftTimeInMilliseconds) {
			inactivityOnStart();
		}

	}

	private void inactivityOnStart() {
	}

	/**
	 * When the deadline passes the GUI is hidden, unless the timer dialog is visible, in which
	 * case the bars are kept shown.
	 */
	private void inactivityOnFinish() {		
		DialogStopTimer timerDialog = (DialogStopTimer) getSupportFragmentManager().findFragmentByTag("timer_dialog");
		if ((timerDialog!=null) && timerDialog.isVisible()) {
			setGUIVisibility(true);
		} else {
			setGUIVisibility(false);
		}
	}

	/**
	 * Cancel then start resets the 10 s window; nothing restarts while paused, so the bars stay up
	 * when no sound plays.
	 */
	private void startInctivityCheck() {
		if ((mInactivityTimer!=null) && isPlaying()) {
			mInactivityTimer.cancel();
			mInactivityTimer.start();	
		}
	}

	private void stopInctivityCheck() {
		if (mInactivityTimer!=null) {
			mInactivityTimer.cancel();
		}
	}  

	/**
	 * Seek bar range: a rate is progress / 100, so progress 35 maps to rate 0.35.
	 */
	private final int MAX_VOLUME_RATE = 100;

	/**
	 * Turns a stored rate into a bar position, e.g. 0.35 gives 35; the int cast truncates, so
	 * 0.299 gives 29. Unknown ids leave the bar as it is.
	 */
	private void setVolumeBarRate(SeekBar sb, int soundID) {
		PlayItem pi = mPlayList.getItemByKey(soundID);
		if (pi != null) {
			sb.setProgress((int)(pi.rate * MAX_VOLUME_RATE));
		}
	}

	private void setDefaultVolumes() {
		setVolumeBarRate(mRainVolumeBar,rain.getID());
		setVolumeBarRate(mThunderVolumeBar,THUNDER_ID);
		setVolumeBarRate(mLightningVolumeBar,LIGHTING_ID);
	}

	private void preparePremiumGUI() {
		removeAds();
	}	

	/**
	 * Destroys the ad, removes its view from the container and nulls mAds, so a second call and
	 * later lifecycle ad calls do nothing.
	 */
	private void removeAds() {
		if (mAds!=null) {
			mAds.doOnDestroy();
			mAds = null;

			ViewGroup adsContainer =(ViewGroup) findViewById(R.id.iad);
			View adsView = findViewById(R.id.adView);
			adsContainer.removeView(adsView);
		}
	}		

	/**
	 * Shows the change log on the first run or whenever the stored APK version differs from the
	 * current one, then stores the current version. A stored 12 with current 12 shows nothing; an
	 * update to 13 shows it once.
	 */
	private void onetimeNewsDlg() {
		// Get preferences
		boolean firstrun = getSharedPreferences("onetimenews", Context.MODE_PRIVATE).getBoolean("firstrunnews", true);
		int apk_version = Utils.getAPKVersion();
		final int saved_apk_version = getSharedPreferences("onetimenews", Context.MODE_PRIVATE).getInt("apkversion", 0);
		boolean updatedNews = ((!firstrun) && (saved_apk_version == apk_version))?false:true;

		if (Utils.changeLogExist() && updatedNews) {
			Utils.showFragmentDialog(this,Utils.menuItems.NEW.toString());

			getSharedPreferences("onetimenews", Context.MODE_PRIVATE).edit().putBoolean("firstrunnews", false).putInt("apkversion", apk_version).commit();
		}	   	 
	}	

	private void oneTimeMessageDlg() {
		// Get preferences
		boolean firstrun = getSharedPreferences("onetimemessage", Context.MODE_PRIVATE).getBoolean("firstrunmessage", true);

		// Only on Lollipop and later when Utils.DetectNuPlayer reports true; the flag is cleared
		// only after the message is shown, so the check repeats every launch until then.
		if (firstrun && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			if (Utils.DetectNuPlayer(this)) {				
				Utils.showMessageDialog(this, getResources().getString(R.string.loop_gap_message));		
				getSharedPreferences("onetimemessage", Context.MODE_PRIVATE).edit().putBoolean("firstrunmessage", false).commit();
			}
	}	

	/**
	 * An earlier menu dialog is removed first, and the transaction goes on the back stack so Back
	 * closes the dialog.
	 */
	private void showMenuDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Create and show the dialog.
		Fragment prev = getSupportFragmentManager().findFragmentByTag("menu_dialog");

		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack("menu_dialog");
		DialogMenu newFragment = DialogMenu.newInstance(menuListener);
		newFragment.show(ft,"menu_dialog");		
	}	

	/**
	 * Reports the chosen settings, not actual playback: true when either thunder or lightning is
	 * set to something other than NONE.
	 */
	private boolean checkThunderPlaying() {
		return (thunder != ThunderFq.NONE) || (lighting != LightingFq.NONE) ;		
	}

	private void prepareResources() {

		mVideoView = (VideoView) findViewById(R.id.videoView);
		mVideoPlaceholderView = (FrameLayout) findViewById(R.id.videoPlaceholder);
		mVideoPlaceholderView.setVisibility(View.GONE);

		mTimerRunTxt = (TextView) findViewById(R.id.timerRunTxt);

		// Same off label that doOnStop writes when the timer stops.
		mTimerRunTxt.setText("关闭");

		LayoutInflater inflater = getLayoutInflater();
		// Inflated once here; makeToastMessage only changes its text and position.
		mToastLayout = inflater.inflate(R.layout.toast_layout,
				(ViewGroup) findViewById(R.id.toast_layout_root));
		mToastTxt = (TextView) mToastLayout.findViewById(R.id.toastTxt);

		mPreview = (SurfaceView) findViewById(R.id.Preview);
		mTopBar = findViewById(R.id.itopbar);
		mTopBar.setOnTouchListener(swipeListener);

		mVolumeBar = findViewById(R.id.ivolumebar);
		// The tag makes showChildren skip the volume bar, so revealing the top bar never forces it
		// open; setupVolumeBar alone controls it.
		mVolumeBar.setTag(R.string.IGNORE_VIEW_TAG,Boolean.TRUE);
		mVolumeBar.setOnTouchListener(swipeListener);
		mVolumeBar.setVisibility(View.GONE);		

		mMenuBar = findViewById(R.id.imenu);
		mMenuLine = findViewById(R.id.menuLine);

		mCenterBar = findViewById(R.id.centerBar);

		mBottomBar = findViewById(R.id.ibottombar);

		mFlashBack1 = (TextView) findViewById(R.id.flashBack1);
		mFlashBack2 = (TextView) findViewById(R.id.flashBack2);

		mTimerRunBtn = (ImageButton) findViewById(R.id.timerRunBtn);
		mPlayBtn = (ImageButton) findViewById(R.id.playBtn);
		mVideoBtn = (ImageButton) findViewById(R.id.videoBtn);				
		mPremiumBtn = (ImageButton) findViewById(R.id.premiumBtn);
		mVolumeUpBtn = (ImageButton) findViewById(R.id.upBtn);
		mVolumeDownBtn = (ImageButton) findViewById(R.id.downBtn);
		mRainBtn = (ImageButton) findViewById(R.id.rainBtn);
		mThunderBtn = (ImageButton) findViewById(R.id.thunderBtn);				
		mLightingBtn = (ImageButton) findViewById(R.id.lightingBtn);									
		mFlashBtn = (ImageButton) findViewById(R.id.flashBtn);			
		mMenuBtn = (ImageButton) findViewById(R.id.menuBtn);
		mTopBarMoreBtn = (ImageButton) findViewById(R.id.topBarMoreBtn);
		mTopBarMoreBtn.setOnTouchListener(swipeListener);
		mAppIconBtn =(ImageView) findViewById(R.id.appIcon);

		mRainVolumeBar = (SeekBar) findViewById(R.id.rainVolumeBar);
		mRainVolumeBar.setMax(MAX_VOLUME_RATE);
		mLightningVolumeBar = (SeekBar) findViewById(R.id.lightningVolumeBar);
		mLightningVolumeBar.setMax(MAX_VOLUME_RATE);
		mThunderVolumeBar = (SeekBar) findViewById(R.id.thunderVolumeBar);
		mThunderVolumeBar.setMax(MAX_VOLUME_RATE);
		mRainVolumeText = (TextView) findViewById(R.id.rainVolumeText);
		mLightningVolumeText = (TextView) findViewById(R.id.lightningVolumeText);
		mThunderVolumeText = (TextView) findViewById(R.id.thunderVolumeText);

		// Changes every rain setting's volume together, since the rain ids all share this bar.
		mRainVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				PlayItem mPI; 

				float selectedRate = (progress / (float) MAX_VOLUME_RATE);

				// When Utils.isInEnum accepts the current rain name, every playlist item's rate is
				// overwritten with the rain rate, not only the rain channel's.
				for (int i=0;i<mPlayList.getCount();i++) {
					mPI = mPlayList.getItemByIndex(i);
					if (mPI != null)
						if (Utils.isInEnum(rain.name, RainIntensity.class)) mPI.rate = selectedRate;
				}

				updateChannelRate(selectedRate,rain.getID());

				// Shows at least two digits: progress 5 gives 05%, 100 gives 100%.
				mRainVolumeText.setText(String.format("%02d%%", progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		mLightningVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				float selectedRate = (progress / (float) MAX_VOLUME_RATE);

				updateChannelRate(selectedRate,LIGHTING_ID);

				mLightningVolumeText.setText(String.format("%02d%%", progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		}); 		

		mThunderVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				float selectedRate = (progress / (float) MAX_VOLUME_RATE);

				updateChannelRate(selectedRate,THUNDER_ID);

				mThunderVolumeText.setText(String.format("%02d%%", progress));
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		}); 

		mTimerRunBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimerDialog();
			}
		});

		// Play toggles on the service state; resumeMedia re-registers channels before resuming.
		mPlayBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying()) {
					pauseMedia();
				} else {
					resumeMedia();
				}			
			}
		});

		mVideoBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The video restarts only if sound is playing; turning it off also shows the
				// placeholder when that setting is on.
				videoPlay = !videoPlay;

				if (videoPlay) {
					makeToastMessage("视频已打开");
					if (isPlaying()) startVideo();
				} else {
					stopVideo();
					makeToastMessage("视频已关闭");
				}	
				checkVideoBackground();
				updatePlayGUI();
			}
		});
		mPremiumBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPremiumDialogMsg();
			}
		});		

		// Moves the music stream one step; FLAG_SHOW_UI shows the system volume panel.
		mVolumeUpBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAudioManagerVolume(true);
			}
		});
		mVolumeDownBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAudioManagerVolume(false);
			}
		});							

		// Cycles the rain level and swaps channels: the old one is removed from the service, the
		// next is enabled, added and started. prepareChannel, startChannel and removeChannel use
		// mServ directly, so the service must be bound.
		mRainBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayItem mPI;

				if (mPlayList.selectItem(rain.getID())) {
					mPI = mPlayList.getSelectedItem();
					if (mPI != null) {
						mPI.enabled = false;
						removeChannel(mPI);
						// Wraps through the enum order, e.g. HEAVY (ordinal 2) gives (2+1)%4 = 3,
						// DYNAMIC; DYNAMIC gives 0, LIGHT.
						int newOrdinal = (rain.ordinal() + 1) % raCount;
						rain = ra[newOrdinal];
						mPlayList.selectItem(rain.getID());
						mPI = mPlayList.getSelectedItem();
						if (mPI != null) {
							mPI.enabled = true;

							// Playback is resumed before the channel starts so the new rain plays
							// at once.
							if (!isPlaying()) resumeMedia();

							prepareChannel(mPI);
							startChannel(mPI);										
						}

						makeToastMessage("降雨强度: " + rain.getName());
					}
				}
				updatePlayGUI();
			}
		});				

		// Cycles NONE, RARE, FEW, OFTEN and back to NONE, updating the item's frequency values;
		// NONE removes the channel.
		mThunderBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayItem mPI;

				if (mPlayList.selectItem(THUNDER_ID)) {
					mPI = mPlayList.getSelectedItem();
					if (mPI != null) {
						int newOrdinal = (thunder.ordinal() + 1) % taCount;
						thunder = ta[newOrdinal];
						mPI.doRandomFqBase = thunder.getBaseFQ();
						mPI.fq = thunder.getUPFQ();
						mPI.enabled = (thunder != ThunderFq.NONE);

						if (mPI.enabled) {
							// Makes PlaybackActivityRunnable skip one thunder event, so the
							// immediate start of the channel does not flash.
							mNoThunderVisual = true;

							if (!isPlaying()) resumeMedia();

							prepareChannel(mPI);
							startChannel(mPI);
							// Frequency is pushed after the channel has started, since
							// setChannelFq needs the channel to be found in the service.
							setChannelFq(mPI);

							makeToastMessage("雷电强度: " + thunder.getName());
						} else {
							removeChannel(mPI);
							makeToastMessage("雷电: 关闭");
						}
					}
				}
				updatePlayGUI();
			}
		});									

		// Same cycle as thunder, applied to the lightning channel and the lighting setting.
		mLightingBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayItem mPI;

				if (mPlayList.selectItem(LIGHTING_ID)) {
					mPI = mPlayList.getSelectedItem();
					if (mPI != null) {
						int newOrdinal = (lighting.ordinal() + 1) % laCount;
						lighting = la[newOrdinal];
						mPI.doRandomFqBase = lighting.getBaseFQ();
						mPI.fq = lighting.getUPFQ();
						mPI.enabled = (lighting != LightingFq.NONE);

						if (mPI.enabled) {
							// Skips the visual for the first lightning event after the channel is
							// switched on.
							mNoLightingVisual = true;
							if (!isPlaying()) resumeMedia();

							prepareChannel(mPI);
							startChannel(mPI);
							setChannelFq(mPI);

							makeToastMessage("闪电强度: " + lighting.getName());
						} else {
							removeChannel(mPI);
							makeToastMessage("闪电: 关闭");
						}
					}
				}
				updatePlayGUI();
			}
		});

		mFlashBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cycles NONE, FLASH, LED; choosing LED asks for camera permission when it is not
				// yet granted.
				int newOrdinal = (thunderV.ordinal() + 1) % tvCount;
				thunderV = tv[newOrdinal];
				if (thunderV == ThunderV.LED) checkForCameraPermission();
				makeToastMessage("闪电可视化: " + thunderV.getName());				
				updatePlayGUI();
			}
		});		

		mMenuBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showMenuDialog(); 
			}
		});		

		mTopBarMoreBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) { 
				// Toggles the volume bar from its own visibility, unlike the swipes, which go by
				// the bottom bar.
				setupVolumeBar(mVolumeBar.getVisibility() != View.VISIBLE); 				 
			}
		});							

		mTopBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setupVolumeBar(mVolumeBar.getVisibility() != View.VISIBLE);				
			}
		});

		mTimerRunTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimerDialog();
			}
		});

		mCenterBar.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the centre shows the bars and system UI if hidden, or hides them if
				// shown.
				if (getGUIVisibility()) setGUIVisibility(false);
				else setGUIVisibility(true);
			}
		});		

		// Taken after all views are set up; showSystemUI restores these flags.
		mSystemUIVisibility = getWindow().getDecorView().getSystemUiVisibility();
	}

	/**
	 * Does nothing when the id is not in the playlist; otherwise stores the rate on the item and
	 * sends it to the service.
	 */
	private void updateChannelRate(float rate, int chanelID) {
		PlayItem mPI;
		if (mPlayList.selectItem(chanelID)) {
			mPI = mPlayList.getSelectedItem();
			if (mPI != null) {
				mPI.rate = rate;
				setChannelRate(mPI.rate,chanelID);
			}
		}		
	}

	/**
	 * The arrow icon points up while the bar is open and down while closed.
	 */
	private void setupVolumeBar(boolean visible) {
		if (visible) {
			mVolumeBar.setVisibility(View.VISIBLE);
			mTopBarMoreBtn.setImageResource(android.R.drawable.arrow_up_float);
		} else 
		{
			mVolumeBar.setVisibility(View.GONE);				
			mTopBarMoreBtn.setImageResource(android.R.drawable.arrow_down_float);
		}		
	}	

	private void showPremiumDialogMsg() {
		// Premium users get a thank-you message instead of the purchase dialog.
		if (DorvoLor.Premium) {
			Utils.showMessageDialog(this,
					"Thank you for purchasing DorvoLor Premium!We hope you enjoy our app and find it helpful for your sleep and relaxation.<br><br>" +
							"We greatly appreciate your support."); 
		} else {
			showPremiumDialog();
		}		
	}

	/**
	 * Reads the current music volume and sets it one step higher or lower.
	 */
	private void setAudioManagerVolume(boolean up) {
		int volume;

		if (up) {
			volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 1;
		} else {			
			volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
		}  
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
				volume,
				AudioManager.FLAG_VIBRATE | AudioManager.FLAG_SHOW_UI);
	}

	/**
	 * Created with the activity, so all playback events and flash steps run on the main thread,
	 * where views may be touched.
	 */
	private Handler playbackActivityHandler = new Handler();	

	private void allowHandlers() {
		cancelHandler = false;
	}

	/**
	 * Removing every pending callback also drops flash steps already queued; the flag blocks
	 * events posted afterwards until allowHandlers.
	 */
	private void cancelHandlers() {
		cancelHandler = true;		
		playbackActivityHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The same intent starts the service in onCreate and stops it in onDestroy.
	 */
	private Intent music = new Intent();

	/**
	 * Runs a service sound event after its delay. A start of the thunder or lightning resource
	 * posts a ThunderVisual unless that channel's skip flag is set, in which case the flag is
	 * consumed instead.
	 */
	class PlaybackActivityRunnable implements Runnable {

		private final IPlaybackListener.playActivity pa;
		private final int rid;

		PlaybackActivityRunnable(IPlaybackListener.playActivity pa, int rid) {
			this.pa = pa;
			this.rid = rid;
		}

		@Override
		public void run() {
			if (!cancelHandler) {
				switch (pa) {
				case START:
				case STARTDELAYED:
					if (thunderV != ThunderV.NONE) {
						if (rid == THUNDER_RID) {
							if (!mNoThunderVisual) {
								playbackActivityHandler.post(new ThunderVisual());
							} else {
								mNoThunderVisual = false;
							}
						}
						if (rid == LIGHTING_RID) {
							if (!mNoLightingVisual) {
								playbackActivityHandler.post(new ThunderVisual());
							} else {
								mNoLightingVisual = false;
							}
						}
					}					  
					break;
				default:
					break;
				}
			}
		}
	}

	private IPlaybackListener listener = new IPlaybackListener() {
		@Override
		public void doOnSound(final playActivity pa, final int rid, final int sd) {

			// The event is posted after sd milliseconds, so the flash follows the sound's own
			// start delay.
			playbackActivityHandler.postDelayed(new PlaybackActivityRunnable(pa,rid), sd);
		}
	};

	/**
	 * One-shot flags set when a channel is switched on and cleared by the next matching start
	 * event.
	 */
	private boolean mNoThunderVisual = false;
	private boolean mNoLightingVisual = false;

	private void startVideo() {
		mVideoView.start();		
	}

	private void releaseVideo() {
		mVideoView.stopPlayback();		    	
	}

	private void stopVideo() {
		// Seeking to 100 ms after the pause keeps a frame on the view instead of a blank surface.
		if (mVideoView.isPlaying()) mVideoView.pause();		
		mVideoView.seekTo(100);		    	
	}	

	/**
	 * Pauses the service but keeps its channels; it also stops the video, the inactivity check and
	 * the sleep timer.
	 */
	private void pauseMedia() {		
		if (mServ!=null) mServ.pausePlayback();
		stopVideo();
		updatePlayGUI(); 
		stopInctivityCheck();
		stopTimer();
	}

	/**
	 * Like pauseMedia but tells the service to stop playback.
	 */
	public void stopMedia() {		
		if (mServ!=null) mServ.stopPlayback();		
		stopVideo();
		updatePlayGUI(); 
		stopInctivityCheck();
		stopTimer();
	}	

	/**
	 * Channels must be registered with loadSounds before startPlayback; setTimerState starts the
	 * sleep timer unless one is already running.
	 */
	public void startMedia() {		
		loadSounds();
		if (videoPlay)  startVideo();
		setTimerState();
		startSoundPlayback();		
	}

	private void resumeMedia() {
		loadSounds();
		if (videoPlay)  startVideo();
		setTimerState();
		resumeSoundPlayback();	
	}

	/**
	 * Nothing happens while unbound, including the GUI update and the inactivity check.
	 */
	private void resumeSoundPlayback() {
		if (mServ!=null) {
			mServ.resumePlayback();
			startInctivityCheck();
			updatePlayGUI();
		}		
	}	

	private void startSoundPlayback() {
		if (mServ!=null) {
			mServ.startPlayback(mApp.OMXPlayer);
			startInctivityCheck();
			updatePlayGUI();
		}		
	}

	private void prepareChannel(PlayItem pi) {
		mServ.addChannel(pi);  
	}

	private void removeChannel(PlayItem pi) {
		mServ.removeChannel(pi.keyId);
	}

	/**
	 * The service must first select the channel by keyId; if it has none, the frequency is not
	 * set.
	 */
	private void setChannelFq(PlayItem pi) {
		if (mServ.selectChannel(pi.keyId)) {
			mServ.setChannelFq(pi.fq,pi.doRandomFqBase);
		}
	}  

	/**
	 * The null check lets the seek bar listeners run before the service is bound.
	 */
	private void setChannelRate(float vRate, int rID) {
		if (mServ!=null)
			if (mServ.selectChannel(rID)) {
				mServ.setVolumeRate(vRate);
			}
	}

	private void startChannel(PlayItem pi) {
		mServ.startChannel(pi.keyId, false, mApp.OMXPlayer);		
	}

	/**
	 * Brings the service in line with the playlist: enabled items are added, disabled ones
	 * removed.
	 */
	private void prepareSounds() {
		PlayItem mPI;

		for (int i=0;i<mPlayList.getCount();i++) {
			mPI = mPlayList.getItemByIndex(i);
			if (mPI != null) {
				if (mPI.enabled) {	        	
					prepareChannel(mPI);		        		        	
				}else {
					removeChannel(mPI);		        		                	
				}
			}
		}
	}	

	private final float MAX_MP_VOLUME = 1.0f;

	/**
	 * Master volume is reset to full, 1.0, before the channels are registered.
	 */
	private void loadSounds() {
		setSoundVolume(MAX_MP_VOLUME);
		prepareSounds();
	}	

	private void setSoundVolume(float volume) {
		if (mServ!=null) mServ.setVolume(volume);
	}

	/**
	 * Reports false while no service is bound.
	 */
	public boolean isPlaying() {
		if (mServ!=null)
			return (mServ.isPlaying());
		else
			return false;
	}

	public void doOnStart() {
	}

	public void doOnStop() {		
		mTimerRunTxt.setText("关闭");
	}

	private final int FADEOUT_TIME_IN_SEC = 6;
	
	/**
	 * Splits the remaining milliseconds, e.g. 3725000 gives 01:02:05; hours wrap at 24. At exactly
	 * 00:00:06 the service starts its six-second fade.
	 */
	public void doOnTick(long time) {
		int seconds = (int) (time / 1000) % 60 ;
		int minutes = (int) ((time / (1000*60)) % 60);
		int hours   = (int) ((time / (1000*60*60)) % 24);

		String s = String.format(Locale.US,"%02d:%02d:%02d", hours,minutes,seconds);
		mTimerRunTxt.setText(s);
		coundownTime = time;

		if ((hours==0) && (minutes==0) && (seconds==FADEOUT_TIME_IN_SEC)) FadeOut();
	}

	/**
	 * Stops sound and the inactivity check; the app then closes only if stopApp is set and the
	 * user has been idle for 30 s.
	 */
	public void doOnFinish() {
		mTimerRunTxt.setText("Off");
		if (isPlaying()) stopMedia();			
		stopInctivityCheck();
		// stopApp comes from the saved timer settings, read in setTimerState, or from the timer dialog.
		if (mCountDownTimer.stopApp) {
			closeApp();
		}
	}

	/**
	 * Reads the timer data: index 1 is minutes, index 3 equal to 1 closes the app at the end.
	 * Without saved data 165 minutes are used; a missing index 3 leaves stopApp false, and 0
	 * minutes starts no timer.
	 */
	private void setTimerState() {
		int timer_data[] = Utils.loadIntData("timer");
		int minutes = 165;
		if (timer_data == null) {
			minutes = 165;
			mCountDownTimer.stopApp = false;
		} else {
			minutes = timer_data[1];
			try {
				mCountDownTimer.stopApp = (timer_data[3]==1);
			}
			catch (Exception ex) {
				mCountDownTimer.stopApp = false;
			}
		}
		if (minutes > 0) startTimer(false,minutes);								
	}	

	/**
	 * 60000L keeps the product long, e.g. 165 minutes gives 9,900,000 ms. Without force a running
	 * timer keeps its remaining time.
	 */
	private void startTimer(boolean force, int minutes) {
		long millisInFuture = minutes*60000L;
		long countDownInterval = 1000;   

		if (mCountDownTimer != null && (force || !mCountDownTimer.isRunning))
			mCountDownTimer.restart(millisInFuture, countDownInterval);
	}

	/**
	 * Beyond the icons, this decides the visuals: FLASH mode with active thunder or lightning
	 * keeps the screen on, and only then are handlers allowed again; every other state clears the
	 * visuals, cancels handlers and releases the camera.
	 */
	private void updatePlayGUI() {
		if (videoPlay) 
			Utils.LoadImage(R.drawable.video_on,mVideoBtn);
		else {
			Utils.LoadImage(R.drawable.video_off,mVideoBtn);
			mVideoView.seekTo(100);
		}	

		if (isPlaying()) {
			Utils.LoadImage(R.drawable.pause,mPlayBtn);
		} else {
			Utils.LoadImage(R.drawable.play,mPlayBtn);
			activateScreen(false);
			clearThunderVisual();
			mVideoView.seekTo(100);	
		}	

		Utils.LoadBackground(rain.getRName(), mRainBtn);				
		Utils.LoadBackground(thunder.getRName(), mThunderBtn);
		Utils.LoadBackground(lighting.getRName(), mLightingBtn);			
		Utils.LoadBackground(thunderV.getRName(), mFlashBtn);	

		if (thunderV != ThunderV.NONE) {
			if (checkThunderPlaying() && isPlaying()) {	    			
				if (thunderV == ThunderV.FLASH) {
					activateScreen(true);
				}
				allowHandlers();
			} else {		
				activateScreen(false);
				clearThunderVisual();	
			}	
		} else {
			activateScreen(false);
			clearThunderVisual();
		}
	}

	@SuppressLint("InlinedApi")
	private void activateScreen(boolean on) {
		if (on) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "OnResume");
		// Registers this activity with the application object; clearReferences undoes it.
		mApp.setCurrentActivity(this);

		startInctivityCheck();

		if (videoPlay && isPlaying()) startVideo();		

		updatePlayGUI();		

		if (mAds != null) mAds.doOnResume();
	}

	
	@Override
	protected void onPause() {

		// While sound plays the activity stays registered with the application object.
		if (!isPlaying()) clearReferences();
		
		// With LED flashes active the camera and handlers are kept, so the torch can go on
		// flashing in the background; otherwise visuals, pending flashes and the camera are
		// cleared.
		if (isPlaying() && checkThunderPlaying() && (thunderV == ThunderV.LED)) {
			clearScreen();
		} else {
			clearThunderVisual();
		}
		activateScreen(false);
		stopVideo();				

		if (mInactivityTimer != null) mInactivityTimer.cancel();
		// Settings are written on every pause, so a killed process still keeps the last choices.
		saveData();
		Log.i(LOG_TAG, "OnPause");

		if (mAds != null) mAds.doOnPause();

		super.onPause();
	}

	@Override
	public void onStart()
	{
		Log.i(LOG_TAG, "OnStart");
		super.onStart();
	}

	@Override
	public void onStop()
	{
		Log.i(LOG_TAG, "OnStop");
		super.onStop();
	}

	
	@Override
	public void onDestroy() {
		Log.i(LOG_TAG, "OnDestroy");

		// Timer, phone listener and receiver are released first; stopMedia runs before unbinding
		// so mServ can still stop playback.
		stopTimer();
		clearReferences();
		if (mListener != null) phoneStateEvent(mListener, false);

		unregisterReceiver(mNotificationReceiver);

		releaseVideo();

		stopMedia();
		stopService(music);
		doUnbindService();

		mPlayList.release();
		mPlayList = null;

		if (mSavedPlayList != null) mSavedPlayList.release();
		mSavedPlayList = null;

		removeAds();

		if (bp != null) {
			bp.release();
			bp = null;
		}

		super.onDestroy();
		// Runs after super.onDestroy so normal teardown completes before the process is ended.
		if (timeToCloseApp) {
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	@Override
	protected void onUserLeaveHint() {
		// Drops any pending toast so it does not appear over other apps.
		toastMessage.cancel();
		super.onUserLeaveHint();
	}

	
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Idle time for closeApp is measured from here, and each interaction restarts the 10 s
		// hide window.
		lastUserActionTimeStamp = System.currentTimeMillis();
		startInctivityCheck();
	}
	protected long lastUserActionTimeStamp;

	private void clearReferences() {
		Activity currActivity = mApp.getCurrentActivity();
		// Clears the application's current activity only if it is this one, so a newer activity's
		// registration is kept.
		if (currActivity != null && currActivity.equals(this))
			mApp.setCurrentActivity(null);
	}	

	private void phoneStateEvent(ListenToPhoneState phoneListener, boolean register)
	{
		TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tManager != null) {
			if (register) {
				tManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
			} else {
				// LISTEN_NONE removes the listener from call-state updates.
				tManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			}
		}
	}

	/**
	 * A call pauses only active playback and saves the remaining timer time. Afterwards
	 * resumeMedia restarts the timer at full length, and the restart with saveTime puts back the
	 * remaining time, e.g. 40 minutes left stay 40.
	 */
	public void waitForPhoneCall(boolean callActive) {

		if (callActive) {			
			if (isPlaying()) {
				playWasActiveCall = true;
				pauseMedia();
				saveTime = coundownTime;
			}			
		} else {
			if (playWasActiveCall) {
				playWasActiveCall = false;
				resumeMedia();
				if (mCountDownTimer != null && mCountDownTimer.isRunning) mCountDownTimer.restart(saveTime, 1000);
			}
		}
	}	

	private void stopTimer() {
		if (mCountDownTimer != null && mCountDownTimer.isRunning) mCountDownTimer.cancel();
	}

	/**
	 * The ids match effect_id values of the rain rows in the database; enum order sets the
	 * button's cycle, and rname names the button background.
	 */
	private enum RainIntensity {
		LIGHT(1,"小雨","rain_on1"),
		MEDIUM(2,"中雨","rain_on2"),
		HEAVY(3,"大雨","rain_on3"),		
		DYNAMIC(6,"暴雨","rain_on4");
		private int id;
		private String name;
		private String rname;

		RainIntensity(int v,String n, String rn) {id=v; name=n; rname=rn;}		
		public int getID() {return id;}
		public String getName() {return name;}
		public String getRName() {return rname;}		
	}

	/**
	 * baseFQ and upFQ become the thunder channel's doRandomFqBase and fq; NONE, with zeros,
	 * disables the channel. Order sets the button cycle.
	 */
	private enum ThunderFq {
		NONE(0,0,"关闭","thunder_off"),
		RARE(40000,10000,"罕见","thunder_on1"),
		FEW(20000,10000,"少见","thunder_on2"),
		OFTEN(10000,5000,"经常","thunder_on3");
		private int baseFQ;
		private int upFQ;
		private String name;
		private String rname;

		ThunderFq(int bfq, int ufq, String n, String rn) {baseFQ=bfq; upFQ=ufq; name=n; rname=rn;}
		public int getUPFQ() {return upFQ;}
		public int getBaseFQ() {return baseFQ;}
		public String getName() {return name;}
		public String getRName() {return rname;}
	}	

	/**
	 * Same values and use as ThunderFq, for the lightning channel.
	 */
	private enum LightingFq {
		NONE(0,0,"关闭","lighting_off"),
		RARE(40000,10000,"罕见","lighting_on1"),
		FEW(20000,10000,"少见","lighting_on2"),
		OFTEN(10000,5000,"经常","lighting_on3");
		private int baseFQ;
		private int upFQ;
		private String name;
		private String rname;

		LightingFq(int bfq,int ufq, String n, String rn) {baseFQ=bfq; upFQ=ufq; name=n; rname=rn;}
		public int getUPFQ() {return upFQ;}
		public int getBaseFQ() {return baseFQ;}
		public String getName() {return name;}
		public String getRName() {return rname;}
	}

	/**
	 * Flash target: NONE, the screen overlays (FLASH) or the camera torch (LED).
	 */
	private enum ThunderV {
		NONE("关闭","visual_off"),
		FLASH("在屏幕","visual_on"),
		LED("在照相机","visual_led");
		private String name;
		private String rname;

		ThunderV(String n, String rn) {name=n; rname=rn;}		
		public String getName() {return name;}
		public String getRName() {return rname;}
	}	

	// Effect ids of the thunder and lightning channels and their resolved sound resources
	int THUNDER_ID = 4;
	/**
	 * Resource ids of the thunder and lightning rows, 0 until onCreate fills them; event ids are
	 * compared with these.
	 */
	int THUNDER_RID = 0;
	int LIGHTING_ID = 5;
	int LIGHTING_RID = 0;

	private RainIntensity rain = RainIntensity.LIGHT;
	private RainIntensity savedRain = null;
	/**
	 * Cached values and counts give the modulo used to cycle each button.
	 */
	RainIntensity[] ra = RainIntensity.values();
	int raCount = ra.length;
	private ThunderV thunderV = ThunderV.FLASH;
	private ThunderV savedThunderV = null;
	ThunderV[] tv = ThunderV.values();
	int tvCount = tv.length;
	private ThunderFq thunder = ThunderFq.FEW;
	private ThunderFq savedThunder = null;
	ThunderFq[] ta = ThunderFq.values();
	int taCount = ta.length;
	private LightingFq lighting = LightingFq.NONE;
	private LightingFq savedLighting = null;
	LightingFq[] la = LightingFq.values();
	int laCount = la.length;	

	/**
	 * The same name serves the serialized settings file in the data directory and the int settings
	 * read by Utils.loadIntData.
	 */
	private final String SETTINGS_FILE = "settings";
	private final String PERMISSIONS_FILE = "permissions";	
	/**
	 * Preference key set once the user denies the camera permission, so the explanation is not
	 * shown again.
	 */
	private final String PERMISSION_CAMERA_DENIED = "permission_camera";
	private final String PERMISSION_READ_PHONE_STATE_DENIED = "permission_read_phone_state";

	/**
	 * Writes seven objects in a fixed order that loadData reads back in the same order, so both
	 * must change together. Nothing is written once onDestroy has nulled the playlist.
	 */
	private void saveData() {

		if (mPlayList != null) {
			File file; 
			ObjectOutputStream outputStream = null;
			try {
				file = new File(getDir("data", Context.MODE_PRIVATE), SETTINGS_FILE);
				outputStream = new ObjectOutputStream(new FileOutputStream(file)); 
				outputStream.writeObject(rain);
				outputStream.writeObject(thunder);
				outputStream.writeObject(lighting);
				outputStream.writeObject(thunderV);
				outputStream.writeObject(videoPlay);
				outputStream.writeObject(mPlayList);
				outputStream.writeObject(mVolumeBar.getVisibility()==View.VISIBLE);

				outputStream.flush();
				outputStream.close();
			} 
			catch (IOException e) {
				e.printStackTrace();
				Log.e(LOG_TAG, "Save data "+e);
			}
		}
	}

	/**
	 * Reads the saveData objects in order. Any failure is logged and stops reading, so fields read
	 * before it keep their new values and the rest keep their old ones. Missing file: nothing
	 * changes.
	 */
	private void loadData() {
		File file;
		ObjectInputStream inputStream = null;
		try {
			file = new File(getDir("data", Context.MODE_PRIVATE), SETTINGS_FILE);
			inputStream = new ObjectInputStream(new FileInputStream(file)); 
			savedRain = (RainIntensity) inputStream.readObject();
			savedThunder = (ThunderFq) inputStream.readObject();
			savedLighting = (LightingFq) inputStream.readObject();
			savedThunderV = (ThunderV) inputStream.readObject();
			videoPlay = ((Boolean) inputStream.readObject()).booleanValue();
			mSavedPlayList = (AudioPlayList) inputStream.readObject();
			// The volume bar state is applied at once, which needs the views from
			// prepareResources.
			setupVolumeBar(((Boolean) inputStream.readObject()).booleanValue());			
			inputStream.close();
		} 
		catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Load data "+e);
		} 
		catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Load data", e);
		} 
		catch (IOException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Load data", e);
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Load data", e);
		}         
		finally {
			try { if (inputStream != null) inputStream.close(); } catch (IOException e) { }
		}
	}

	private AudioPlayList mSavedPlayList = null;

	private void closeApp() {
		// Closes only after at least 30 s without interaction; a touch 10 s before the timer ended
		// keeps the app open.
		if ((System.currentTimeMillis() - lastUserActionTimeStamp) >= STOPAPP_IDLE_TIME) {
			timeToCloseApp = true;
			finish();
		}
	}

	/**
	 * Schedules one to four flashes, since nextInt(4) gives 0 to 3 and the loop runs count+1
	 * times. For FLASH, with count 1 and draws 120, 300, 100: on at 1050, off 1170, on 1470, off
	 * 1570, fade at 1770 ms. LED steps each add 0 to 149 ms from 50.
	 */
	class ThunderVisual implements Runnable {
		@Override
		public void run() {
			Random random = new Random();				
			int count = random.nextInt(4);
			int time=50;

			if (thunderV == ThunderV.FLASH) {

				// Full brightness for the flash; clearScreen returns control to the system
				// setting.
				initScreen();

				playbackActivityHandler.post(new fadeToBlack());

				for (int i=0;i<=count;i++) {
					if (i==0) {
						time+=1000;
						playbackActivityHandler.postDelayed(new ThunderLightOn(), time);
						time+=random.nextInt(300);
						playbackActivityHandler.postDelayed(new ThunderLightOff(), time);
					} else {
						time+=random.nextInt(400);
						playbackActivityHandler.postDelayed(new ThunderLightOn(), time);
						time+=random.nextInt(250);
						playbackActivityHandler.postDelayed(new ThunderLightOff(), time);	    				
					}
					if (i==count) {
						time+=200;
						playbackActivityHandler.postDelayed(new fadeToTransparent(), time);
					}
				}
			}

			if (thunderV == ThunderV.LED) {

				// The camera opens on a background task, so early torch steps may find mCamera
				// still null and do nothing.
				initCamera();
				for (int i=0;i<=count;i++) {					
					time+=random.nextInt(150);
					playbackActivityHandler.postDelayed(new ThunderLightOn(), time);
					time+=random.nextInt(150);
					playbackActivityHandler.postDelayed(new ThunderLightOff(), time);
				}        
			}			
		}
	}	

	private final int FADETOBLACK_DURATION = 1000;

	/**
	 * Fades the black overlay in over one second; fillAfter keeps it opaque until
	 * fadeToTransparent.
	 */
	class fadeToBlack implements Runnable {
		@Override
		public void run() {
			mFlashBack2.setBackgroundColor(Color.BLACK);
			AlphaAnimation anim = new AlphaAnimation(0, 1);
			anim.setDuration(FADETOBLACK_DURATION);
			anim.setFillAfter(true);
			mFlashBack2.clearAnimation();
			mFlashBack2.startAnimation(anim);			
		}
	}	

	private void initScreen() {
		setScreenBrightness(1.0f);
	}

	/**
	 * Brightness 1.0 is full; a negative value hands control back to the user's setting.
	 */
	private void setScreenBrightness(float value) {
		WindowManager.LayoutParams window_params = getWindow().getAttributes();
		// The changed attributes are handed back to the window so the screen takes them at once.
		window_params.screenBrightness = value;		
		getWindow().setAttributes(window_params);
	}

	/**
	 * Fades the black overlay out; at the end clearScreen restores brightness and clears both
	 * overlays.
	 */
	class fadeToTransparent implements Runnable {
		@Override
		public void run() {
			mFlashBack2.setBackgroundColor(Color.BLACK);
			AlphaAnimation anim = new AlphaAnimation(1, 0);
			anim.setDuration(1000);
			anim.setAnimationListener(new AnimationListener(){
				public void onAnimationEnd(Animation anim){
					clearScreen();
				}
				public void onAnimationRepeat(Animation anim){}
				public void onAnimationStart(Animation anim){}
			});
			mFlashBack2.clearAnimation();
			mFlashBack2.startAnimation(anim);			
		}
	}

	private void clearScreen() {
		// Both overlays go transparent so the video shows again.
		setScreenBrightness(-1.0f);
		mFlashBack1.setBackgroundColor(Color.TRANSPARENT);
		mFlashBack2.setBackgroundColor(Color.TRANSPARENT);		    			
	}

	/**
	 * Clears the overlays, stops every queued flash and frees the camera.
	 */
	private void clearThunderVisual() {
		clearScreen();
		cancelHandlers();
		releaseCamera();
	}

	/**
	 * FLASH paints white over the black layer; LED turns the torch on; NONE does nothing.
	 */
	class ThunderLightOn implements Runnable {
		@Override
		public void run() {
			switch (thunderV) {
			case FLASH:
				mFlashBack2.setBackgroundColor(Color.BLACK);
				mFlashBack1.setBackgroundColor(Color.WHITE);
				break;
			case LED:
				FlashlightOn();
				break;

			default:
				break;
			}
		}
	}

	class ThunderLightOff implements Runnable {
		@Override
		public void run() {
			switch (thunderV) {
			case FLASH:
				mFlashBack1.setBackgroundColor(Color.TRANSPARENT);
				break;
			case LED:
				FlashlightOff();
				break;
			default:
				break;
			}	    		 
		}
	}	

	/**
	 * Set once in onCreate from checkHasFlash.
	 */
	private boolean mCameraAvailable = false;

	/**
	 * Puts the custom toast at the centre bar's position on screen.
	 */
	private void makeToastMessage(String s) {
		int[] location = {0,0};
		mCenterBar.getLocationOnScreen(location);
		mToastTxt.setText(s);
		Utils.ToastMessage(toastMessage,mToastLayout,location);
	}

	@SuppressLint("InlinedApi")
	private boolean checkHasFlash() {
		PackageManager pm = getPackageManager();

		if(!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)){
			return false;
		}
		else if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
			return true;
		}
		else{
			// No flash feature reported, ask the camera for its flash modes
			try {
				if (mCamera == null) mCamera = Camera.open();					
				try {
					Camera.Parameters params = mCamera.getParameters();

					if (params.getFlashMode() != null) {
						List<String> supportedModes = params.getSupportedFlashModes();
						if(supportedModes == null || supportedModes.isEmpty() ||
								(supportedModes.size() == 1 && supportedModes.get(0).equals(Camera.Parameters.FLASH_MODE_OFF))){
							return false;
						}
					} else {
						return false;
					}	

					return true;
				} finally {
					releaseCamera();
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Falied to open camera.");
				e.printStackTrace();
			}			
			return false;
		}
	}

	private void setCameraPreview()
	{
		if (mPreview != null) {
			try {
				mCamera.setPreviewDisplay(mPreview.getHolder());
			} catch (IOException e) {
				Log.e(LOG_TAG, "Falied to set preview.");
				e.printStackTrace();        	
			}
		}
	}

	@SuppressLint("NewApi") // For AsyncTask
	private void initCamera() {		
		if (mCameraAvailable) { 	   	    	  	    		    		
			new AsyncTask<Void, Void, Object>() {
				@Override
				protected Object doInBackground(final Void... params) {
					try {
						if (mCamera == null) mCamera = Camera.open(); 
						setCameraPreview();						
						mCamera.startPreview(); 
					}
					catch (Exception ex) {
						Log.e(LOG_TAG, "Falied to open camera.");
						ex.printStackTrace();
					}
					return null;        		 						
				};
			}.execute();		  
		}
	}

	/**
	 * mCamera becomes null only when stop and release succeed.
	 */
	private void releaseCamera() {   
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
				mCamera.release();
				mCamera = null;
			}

			catch (Exception e) {
				Log.e(LOG_TAG, "Falied to close camera.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Torch mode keeps the light on until FlashlightOff sets the mode to off.
	 */
	private void FlashlightOn() {
		try {                        
			if (mCamera != null) {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				mCamera.setParameters(parameters);
			}
		}    	  
		catch (Exception ex){
			Log.e(LOG_TAG, "Falied to set camera parameters.");
			ex.printStackTrace();
		}    	     	    	
	}

	private void FlashlightOff() {   
		try {                        
			if (mCamera != null) {
				Camera.Parameters parameters = mCamera.getParameters();
				parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				mCamera.setParameters(parameters);
			}
		}    	  
		catch (Exception ex){
			Log.e(LOG_TAG, "Falied to set camera parameters.");
			ex.printStackTrace();
		}    	     	    	
	}	

	/**
	 * Slides a bar by its own height. With height 120: top bar shown moves from -120 to 0, hidden
	 * from 0 to -120; bottom bar shown moves from 120 to 0, hidden from 0 to 120. Visibility
	 * changes only when the animation ends, and hiding also hides the menu bar.
	 */
	private void doTranslateAnimation(View v, boolean show, boolean upToDown) {
		int direction;

		if (v != null) {
			if (show) {
				direction = -v.getHeight();
			} else {
				direction = v.getHeight();
			}

			TranslateAnimation anim;

			if (upToDown) {
				if (show) {
					anim = new TranslateAnimation(0,0,direction,0);
				} else {
					anim = new TranslateAnimation(0,0,0,-direction);			
				}
			} else {
				if (show) {
					anim = new TranslateAnimation(0,0,-direction,0);
				} else {
					anim = new TranslateAnimation(0,0,0,direction);			
				}
			}

			anim.setAnimationListener(new AnimationListener(){
				public void onAnimationEnd(Animation arg0) {
					if (show) {
						v.setVisibility(View.VISIBLE);
						showChildren((ViewGroup)v,true);
					} else {
						showChildren((ViewGroup)v,false);
						v.setVisibility(View.GONE);
						v.clearAnimation();
						setMenuBarVisibility(false);
					}			 
				}
				public void onAnimationRepeat(Animation arg0) {
				}
				public void onAnimationStart(Animation arg0) {
				}
			});		
			anim.setDuration(350);
			anim.setInterpolator(new AccelerateInterpolator(1f));
			v.startAnimation(anim);
		}
	}

	/**
	 * Only bars whose visibility differs from the request are animated, so repeated calls do not
	 * replay the slide.
	 */
	private void setGUIVisibility(boolean show) {
		if (show) {
			if (mBottomBar.getVisibility()!=View.VISIBLE) {  	        			
				doTranslateAnimation(mBottomBar,true,false);
			}

			if (mTopBar.getVisibility()!=View.VISIBLE) {
				doTranslateAnimation(mTopBar,true,true);
			}

			setMenuBarVisibility(true);
			showSystemUI();
		} else {
			if (mBottomBar.getVisibility()==View.VISIBLE) {
				doTranslateAnimation(mBottomBar,false,false);
			}

			if (mTopBar.getVisibility()==View.VISIBLE) {
				doTranslateAnimation(mTopBar,false,true);
			}
			hideSystemUI();			
		}
	}

	/**
	 * Children tagged IGNORE_VIEW_TAG with TRUE keep their own visibility.
	 */
	private void showChildren(ViewGroup v, boolean show) {
		for(int i = 0; i < v.getChildCount(); i++){
			View viewChild = v.getChildAt(i);
			Object obj =  v.getChildAt(i).getTag(R.string.IGNORE_VIEW_TAG);
			if (obj == null || (!obj.equals(Boolean.TRUE))) {
				if (show) viewChild.setVisibility(View.VISIBLE);
				else viewChild.setVisibility(View.GONE);
			}
		}		 
	}

	@Override
	public void onProductPurchased(String productId, TransactionDetails details) {     	            	     
		// Premium is read from the processor's purchase records for the SKU, not from productId.
		DorvoLor.Premium = bp.isPurchased(SKU_PREMIUM);        
		if (DorvoLor.Premium) {
			preparePremiumGUI();    		 
		}	            	
	} 
	@Override
	public void onPurchaseHistoryRestored() {     	            	     
	} 
	@Override
	public void onBillingError(int errorCode, Throwable error) {
		Log.e(LOG_TAG, "Billing error: "+ Integer.toString(errorCode));	            	
	} 
	@Override
	public void onBillingInitialized() {
		// Allows purchases from now on, and restores premium from earlier purchases by removing
		// the ads.
		readyToPurchase = true;
		DorvoLor.Premium = bp.isPurchased(SKU_PREMIUM);
		if (DorvoLor.Premium) {
			preparePremiumGUI();    		 
		}
	}

	/**
	 * Needs both the billing service on the device and an initialized processor; otherwise a toast
	 * explains which is missing.
	 */
	public void startPurchase() {
		boolean available = BillingProcessor.isIabServiceAvailable(this);
		if(available) {
			if (!readyToPurchase) {
				Utils.showToast(this,"Billing not initialized.");
			} else { 	            
				bp.purchase(ActivityMain.this, SKU_PREMIUM);
			}
		} else {
			Utils.showToast(this,"In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
		}		
	}   

	private void showTimerDialog() {
		Utils.showFragmentDialog(this,Utils.menuItems.TIMER.toString());
	}

	private void showPremiumDialog() {
		// Reports the menu event before showing the purchase dialog.
		Utils.reportStatistics("MENU",Utils.menuItems.BUY.toString());
		Utils.showPremiumDialog(this,purchaseListener);
	}	

	private void FadeOut() {
		// The service fades over the same six seconds at which doOnTick triggers it.
		if (mServ!=null) {
			mServ.FadeOut(FADEOUT_TIME_IN_SEC);
		}
	}

	/**
	 * Request codes matched in onRequestPermissionsResult; only the camera code is handled.
	 */
	private final int CAMERA_PERMISSION_REQUEST = 123;
	private final int READ_PHONE_STATE_REQUEST = 124;

	/**
	 * After the user denied once, the stored flag stops both the explanation and the request; LED
	 * mode stays selected either way.
	 */
	private void checkForCameraPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {			
			SharedPreferences preferences = DorvoLor.getInstance().getApplicationContext().getSharedPreferences(PERMISSIONS_FILE, Context.MODE_PRIVATE);				
			boolean showMessage = !preferences.getBoolean(PERMISSION_CAMERA_DENIED,false);
			if (showMessage) {
				showMessageOK("该应用程序需要访问您的相机来使闪光灯模拟闪电.",
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(ActivityMain.this,
								new String[] {Manifest.permission.CAMERA},
								CAMERA_PERMISSION_REQUEST);
					}
				});
			}
		}
	}

	private void showMessageOK(String message, DialogInterface.OnClickListener okListener) {
		new AlertDialog.Builder(ActivityMain.this)
		.setMessage(message)
		.setPositiveButton("确定", okListener)		                
		.setCancelable(false)
		.create()
		.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case CAMERA_PERMISSION_REQUEST:
			// A denial is recorded so checkForCameraPermission stays silent from then on.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {							
				SharedPreferences preferences = DorvoLor.getInstance().getApplicationContext().getSharedPreferences(PERMISSIONS_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean(PERMISSION_CAMERA_DENIED, true);
				editor.commit();
			}
			break;
		default:
			break;
		}
	}

	private void hideSystemUI() {
		// Plain immersive, not sticky: an edge swipe brings the bars back and clears these flags.
		int uiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE;
		getWindow().getDecorView().setSystemUiVisibility(uiFlag);			
	}	

	private void showSystemUI() {
		getWindow().getDecorView().setSystemUiVisibility(mSystemUIVisibility);
	}	

	/**
	 * Pauses playback when the pause action arrives, doing nothing if already paused.
	 */
	private BroadcastReceiver mNotificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent!= null) { 
				if (Utils.NOTIFICATION_PAUSE_ACTION.equals(intent.getAction())) {
					if (isPlaying()) pauseMedia();
				}
			}			
		}
	}; 
	private IntentFilter mNotificationIntentFilter;
}
