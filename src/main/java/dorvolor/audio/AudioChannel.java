package dorvolor.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import java.util.Random;

import dorvolor.audio.omxplayer.OpenMXChannel;

/**
 * Wraps one playback channel built on MediaPlayerChannel or OpenMXChannel; the effective output
 * volume is always volume * volumeRate, and the channel is released and rebuilt on each completion
 * or stop.
 */
public class AudioChannel implements MediaPlayer.OnCompletionListener {
	private final int minVolumeRateDelay = 15000; // Min. delay to set a new volume rate
	private final int maxVolumeRateDelay = 75000; // Max. delay to set a new volume rate
	private final float fadeVolumeRateStep = 0.025f; // Fade volume step (percentage)
	private final int fadeVolumeRateDelay = 500;	// Volume fade step delay
	private boolean dynamicVolumeRate = false;		// Channel is using dynamic volume rate
	private boolean dynamicVolumeRateStarted = false;	// Dynamic volume is started
	private int dynamicVolumeMin = 25;	// Dynamic volume minimal percentage
	private int dynamicVolumeMax = 100;	// Dynamic volume maximal percentage
	
	private final int resId; // Resource ID of File
	private float volume = 0.0f; // Master volume
	private float volumeRate = 1.0f; // Master Volume rate
	
	private boolean omxPlayer = false; // Use OMXPlayer
	private BaseChannel mChannel;	// Instance of playback channel
	private final Context mContext; // Application Context
	
	public int playFq = 1; // Channel frequency
	public boolean doRandomFq = false;	// Use random frequency
	public int doRandomFqBase = 0;	// Random freqency base
	public int[] randomId;	// Randomly played ID
	public boolean doRandomPlay = false; // Use random play
	public int startDelay = 0;	// Delay in milliseconds to start play sound
	
	private boolean isPlaying = false; // Is channel playing?
	private IPlaybackListener callback = null; // Audio mixer events callback listener

	private Handler playbackHandler = new Handler(); // Playback handler
	
	private Handler volumeRateHandler = new Handler(); // Fade Volume Rate Handler

	/**
	 * AudioChannel constructor
	 * @param pContext 	Application Context
	 * @param rID 		Resource Id of stream
	 * @param l	Audio mixer events callback listener
	 */
	public AudioChannel(Context pContext, int rID, IPlaybackListener l) {
		mContext = pContext;
		resId = rID;
		callback = l;
	}
	
	/**
	 * Set channel volume rates to dynamic (from configured range)
	 * @param rate dynamic volume rate flag
	 */
	public void setDynamicVolumeRate(boolean rate) {
		dynamicVolumeRate = rate;
	}
	
	/**
	 * Get channel dynamic volume rate flag
	 * @return dynamic volume rate flag
	 */
	public boolean getDynamicVolumeRate() {
		return dynamicVolumeRate;
	}
	
	/**
	 * Start dynamic volume rate for channel
	 * @param startDelay	Start delay
	 */
	private void startDynamicVolumeRate(int startDelay) {
		// Only one dynamic volume chain runs at a time; the started flag stays set until
		// stopDynamicVolumeRate clears it.
		if (dynamicVolumeRate && !dynamicVolumeRateStarted) {
			volumeRateHandler.postDelayed(new PlaybackVolumeRateRunnable(), startDelay);
			dynamicVolumeRateStarted = true;
		}
	}

	/**
	 * Stop dynamic volume rate for channel
	 */
	private void stopDynamicVolumeRate() {
		// Removes every pending fade step on this handler as well, so stopping also freezes any
		// fade in progress.
		volumeRateHandler.removeCallbacksAndMessages(null);
		dynamicVolumeRateStarted = false;		
	}
	
	/**
	 * Make Callback event
	 * @param pa playActivity
	 * @param startDelay Start delay
	 */
	private void makeCallback(final IPlaybackListener.playActivity pa, final int startDelay) {
		if (callback != null) {
			callback.doOnSound(pa, resId, startDelay);
		}
	}
	
	/**
	 * Fade Chanel (fade mode for both value)
	 * @param toRate	Volume rate (percentage) to fade
	 * @param rateStep	Volume rate step (percentage)
	 * @param setRate	Set Volume Rate instead Setting Volume in fade mode
	 */
	private void fadeChannel(final float toRate, final float rateStep, final boolean setRate) {
		// Steps vr toward toRate by rateStep every fadeVolumeRateDelay ms and clamps at the
		// target, so a step that overshoots lands exactly on it.
		Runnable setVolRate = new Runnable() {
			// Captured once when the fade is created; in setRate mode it is re-read each step so
			// outside rate changes are picked up.
			float vr = getVolumeRate();
			float tr = toRate;
			
			/**
			 * Set value in range (0.0f .. 1.0f)
			 * @param v value
			 * @return value in range
			 */
			private float setInRange(float v) {
				float rv = v;
				if (rv > 1.0f) {
					rv = 1.0f;
				}
				if (rv < 0.0f) {
					rv = 0.0f;
				}
				return rv;
			}
			
			@Override
			public void run() {
				// Calculate fade rate
				if (setRate) {
					vr = getVolumeRate();
				}
				tr = setInRange(tr);
				// Only one of the two branches can re-post per run, because vr reaches or stays on
				// one side of tr.
				if (vr < tr) {
					vr = vr + rateStep;
					if (vr >= tr) {
						vr = tr;
					}
					if (mChannel != null) {
						if (setRate) {
							setChannelVolumeRate(vr);
						} else {
							// In volume mode the rate field is left untouched and the volume is
							// set on the channel directly, so a later calcVolume call overrides
							// the fade.
							mChannel.setVolume(getVolume() * vr, getVolume() * vr);
						}
					}
					if (vr < tr) {
						volumeRateHandler.postDelayed(this, fadeVolumeRateDelay);
					}
				}
				if (vr > tr) {
					vr = vr - rateStep;
					if (vr <= tr) {
						vr = tr;
					}
					if (mChannel != null) {
						if (setRate) {
							setChannelVolumeRate(vr);
						} else {
							mChannel.setVolume(getVolume() * vr, getVolume() * vr);
						}
					}
					if (vr > tr) {
						volumeRateHandler.postDelayed(this, fadeVolumeRateDelay);
					}
				}
			}
		};
		volumeRateHandler.post(setVolRate);		
	}	
	
	/**
	 * Random Playing selected
	 * @return true if random play is enabled and random ids are set
	 */
	private boolean isRandomPlaying() {
		return (doRandomPlay && (randomId != null));
	}
	
	/**
	 * Get next Play Resource ID
	 * @return Resource id for playing
	 */
	private int getPlayId() {
		int playId = resId;
		// An empty randomId array falls back to resId instead of calling nextInt(0), which would
		// throw.
		if (isRandomPlaying() && (randomId.length > 0)) {
			Random r = new Random();
			int Low = 0;
			int High = randomId.length;
			// Gives an index in [0, length), for example 0..2 for three ids.
			int R = r.nextInt(High-Low) + Low;
			playId = randomId[R];
		}
		return playId;
	}
	
	/**
	 * Is Random Frequency selected
	 * @return true if random frequency is enabled and frequency is greater than once
	 */
	private boolean isRandomFq() {
		return doRandomFq && (playFq > 1);
	}
	
	/**
	 * Prepare channel to playing
	 */
	private void prepareChannel() {
		if (mChannel == null) {
			if (omxPlayer) {
				// Looping is requested only when playFq == 1; otherwise onCompletion schedules the
				// repeats.
				mChannel = new OpenMXChannel(mContext, getPlayId(), playFq == 1);
			} else {
				mChannel = new MediaPlayerChannel(mContext, getPlayId(), playFq == 1);
			}
			// Applies volume * volumeRate to the new player, because a fresh channel does not
			// carry the previous level.
			setChannelVolume(volume);
			mChannel.setOnCompletionListener(this);
		}
	}	
	
	/**
	 * Calculate resulting channel volume
	 */
	private void calcVolume() {
		if (mChannel != null) {
			float v = volume * volumeRate;
			mChannel.setVolume(v, v);
		}
	}
	
	/**
	 * Get resource id of channel
	 * @return resource id of channel
	 */
	public int getResID() {
		return resId;
	}
	
	/**
	 * Get Channel Volume
	 * @return Channel volume
	 */
	public float getVolume() {
		return volume;
	}

	/**
	 * Get Channel Volume Rate
	 * @return Channel volume rate
	 */
	public float getVolumeRate() {
		return volumeRate;
	}
	
	/**
	 * Set Channel Volume
	 * @param v Channel volume (0, 0.1, 0.2 .. 1.0)
	 */
	public void setChannelVolume(float v) {
		volume = v;
		calcVolume();
	}

	/**
	 * Set Channel Volume Rate
	 * @param vr Channel volume rate (0, 0.1, 0.2 .. 1.0)
	 */
	public void setChannelVolumeRate(float vr) {
		volumeRate = vr;
		calcVolume();
	}
	
	/**
	 * Set Channel frequence
	 * @param fq Random play frequency
	 * @param base	Frequency base (for random frequency)
	 */
	public void setChannelFq(int fq, int base) {
		playFq = fq;
		doRandomFqBase = base;
	}
	
	/**
	 * Internal start channel playing
	 */
	private void _startChannel() {
		prepareChannel();
		// Does nothing if the channel is already playing, so repeated starts do not restart the
		// sound.
		if ((mChannel != null) && (!mChannel.isPlaying())) {
			android.util.Log.w("AudioChannel", "_start");
			mChannel.start();
			isPlaying = true;
		}
	}
	
	/**
	 * Play Media Audio Channel without playing delay
	 */
	public void startChannel(boolean omxPlayer) {
		this.omxPlayer = omxPlayer;
		_startChannel();
		startDynamicVolumeRate(0);
		makeCallback(IPlaybackListener.playActivity.START, 0);
		android.util.Log.w("AudioChannel", "start");
	}
	
	/**
	 * Play Media Audio Channel with delay
	 */
	public void startChannelDelayed(boolean omxPlayer) {
		// Guards against double scheduling; isPlaying is set before the sound actually starts so a
		// second call during the delay is ignored.
		if (!isPlaying) {
			this.omxPlayer = omxPlayer;
			int startTime = startDelay;
			// A negative configured delay is treated as immediate start.
			if (startTime < 0) {
				startTime = 0;
			}
			playbackHandler.postDelayed(new PlaybackRunnable(), startTime);
			isPlaying = true;
			startDynamicVolumeRate(startTime);
			makeCallback(IPlaybackListener.playActivity.STARTDELAYED, startTime);
		}
	}

	/**
	 * Internal resume channel playback
	 */
	private void _resumeChannel() {
		prepareChannel();
		if ((mChannel != null) && (!mChannel.isPlaying())) {
			mChannel.resume();
			isPlaying = true;
		}
	}

	/**
	 * Resume channel playback
	 */
	public void resumeChannel() {
		_resumeChannel();
		startDynamicVolumeRate(0);
		makeCallback(IPlaybackListener.playActivity.RESUME, 0);
	}
	
	/**
	 * Stop Media Audio Channel
	 */
	public void stopChannel() {
		_stopChannel();
		isPlaying = false;
		// Cancels pending delayed starts and repeats, and also the dynamic volume runnables, which
		// are posted on this handler.
		playbackHandler.removeCallbacksAndMessages(null);
		stopDynamicVolumeRate();
		makeCallback(IPlaybackListener.playActivity.关闭, 0);
	}

	/**
	 * Internal stop Media Audio Channel playback
	 */
	private void _stopChannel() {
		if (mChannel != null) {
			try {
				android.util.Log.w("AudioChannel", "clear");
				mChannel.release();
			} finally {
				mChannel = null;
			}
		}		
	}
	
	/**
	 * Internal pause Media Audio Channel
	 */
	private void _pauseChannel() {
		if ((mChannel != null) && (mChannel.isPlaying())) {
			mChannel.pause();
		}
	}
	
	/**
	 * Pause Audio Media Channel
	 */
	public void pauseChannel() {
		_pauseChannel();
		isPlaying = false;
		playbackHandler.removeCallbacksAndMessages(null);
		stopDynamicVolumeRate();
		makeCallback(IPlaybackListener.playActivity.PAUSE, 0);
	}
	
	/**
	 * Is Media Channel Playing?
	 * @return Is Media Channel Playing
	 */
	public boolean isPlaying() {
		return isPlaying;
	}
	
	/**
	 * On Completion listener for auto repeat
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Check for frequency greater once
		if (playFq > 1) {
			// Start player delayed
			int pd;
			if (isRandomFq()) {
				Random r = new Random();
				int Low = 0;
				int High = playFq;
				int R = r.nextInt(High-Low) + Low;
				R += doRandomFqBase;
				pd = R;
				playbackHandler.postDelayed(new PlaybackRunnable(), pd);
			} else {
				pd = playFq;
				playbackHandler.postDelayed(new PlaybackRunnable(), playFq);
				
			}
			makeCallback(IPlaybackListener.playActivity.STARTDELAYED, pd);
			android.util.Log.w("AudioChannel", "postDelayed");
		} else {
			isPlaying = false;
		}
		// The finished player is always released; PlaybackRunnable builds a new one later through
		// prepareChannel.
		_stopChannel();
	}
	
	/**
	 * Fade out
	 * @param seconds		Fade time in seconds
	 */
	public void FadeOut(int seconds) {
		// Calculate step percentage for each fade step delay
		float step = getVolumeRate() / ((seconds * 1000) / fadeVolumeRateDelay);
		fadeChannel(0.0f, step, false);
	}
	
	/**
	 * Fade in (to master level)
	 * @param seconds		Fade time in seconds
	 */
	public void FadeIn(int seconds) {
		// Calculate step and previous level for FadeIn
		float step = getVolumeRate() / ((seconds * 1000) / fadeVolumeRateDelay);
		float toRate = getVolumeRate();
		// The rate is zeroed first so that the fade climbs from silence back to the previous rate.
		setChannelVolumeRate(0.0f);
		fadeChannel(toRate, step, true);
	}

	/**
	 * Internal timer runnable for start channel playing
	 */
	class PlaybackRunnable implements Runnable {
		@Override
		public void run() {
			// With random play the player is rebuilt so that getPlayId can pick a new resource;
			// otherwise the existing player, or a rebuilt one, is resumed.
			if (isRandomPlaying()) {
				_stopChannel();
				_startChannel();
			} else {
				_resumeChannel();
			}
		}
	}
	
	/**
	 * Dynamic volume time Runnable
	 */
	class PlaybackVolumeRateRunnable implements Runnable {
		@Override
		public void run() {
			// The chain ends itself once the channel stops playing or the dynamic flag is cleared.
			if (isPlaying() && dynamicVolumeRate) {
				// Calculate random volume rate
				Random r = new Random();
				int Low = dynamicVolumeMin;
				int High = dynamicVolumeMax;
				// Picks a whole percentage in [min, max] inclusive, for example 25..100, which
				// gives a rate of 0.25..1.0.
				int R = r.nextInt(High-Low+1) + Low;
				float vr = R / 100f;
				
				fadeChannel(vr, fadeVolumeRateStep, true);
				
				// Calculate next volume level change
				Low = minVolumeRateDelay;
				High = maxVolumeRateDelay;
				// The next change comes 15 000..75 000 ms later, inclusive.
				int vrd = r.nextInt(High-Low+1) + Low;
				
				// Set next volume rate event runnable
				playbackHandler.postDelayed(new PlaybackVolumeRateRunnable(), vrd);
				
				makeCallback(IPlaybackListener.playActivity.VOLUME, 0);
				
				android.util.Log.d("AudioChannel", "Random volume rate of " + String.valueOf(resId) + ": " + String.valueOf(vr));
			}
		}		
	}
}
