package dorvolor.audio;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.HashMap;

/**
 * Keeps the AudioChannel objects by play item keyId; selectedId of -1 means no selection.
 */
@SuppressLint("UseSparseArrays")
public class AudioMixer {
	private HashMap<Integer, AudioChannel> channelList = new HashMap<Integer, AudioChannel>();
	private boolean isPlaying = false;
	private final Context mContext;
	private int selectedId = -1;
	private float volume = 0.0f;				// Master volume
	public boolean autoStartChannel = true;
	private IPlaybackListener listener = null;	// Audio mixer events callback listener

	/**
	 * AudioMixer constructor
	 * @param pContext Application context
	 * @param l		Audio mixer events callback listener
	 */
	public AudioMixer(Context pContext, IPlaybackListener l) {
		mContext = pContext;
		listener = l;
	}
	
	/**
	 * Sets the listener to be called when an event occurs
	 * @param l - Listener
	 */
	public void setChannelListener(IPlaybackListener l) {
		listener = l;
	}

	/**
	 * Get listener to be called when an event occurs
	 */
	public IPlaybackListener getChannelListener() {
		 return listener;
	}

    /**
     * Is Mixer Playing?
     * @return Indicates is any added MediaPlayer playing
     */
    public boolean isPlaying() {
        return isPlaying;
    }
    
    /**
     * Release Audio Mixer
     */
    public void release() {
    	stop();
    	channelList.clear();
    }
    
    /**
     * Select channel by Key Id
     * @param keyId Unique Channel Key Id
     * @return true - selected channel founded, later false
     */
    public boolean selectChannel(int keyId) {
    	boolean result = false;
    	if (channelList.containsKey(keyId)) {
    		selectedId = keyId;
    		result = true;
    	}
    	return result;
    }
    
    /**
     * Remove current selected channel
     */
    public void removeSelectedion() {
    	selectedId = -1;
    }
    
    /**
     * Has selected channel?
     * @return true - channel is selected
     */
    public boolean hasSelection() {
    	return (selectedId != -1);
    }
    
	/**
	 * Add Play Item to mixer
	 * @param pi Play item
	 */
	public void addChannel(AudioPlayList.PlayItem pi) {
		// A duplicate keyId is ignored, and the existing channel keeps its settings.
		if (!channelList.containsKey(pi.keyId)) {
			AudioChannel ac = new AudioChannel(mContext, pi.rId, listener);
			ac.setChannelVolumeRate(pi.rate);
			// New channels take the current mixer master volume.
			ac.setChannelVolume(volume);
			ac.setDynamicVolumeRate(pi.dynamicVolumeRate);
			ac.playFq = pi.fq;
			ac.randomId = pi.raId;
			ac.doRandomFq = pi.doRandomFq;
			ac.doRandomFqBase = pi.doRandomFqBase;
			ac.doRandomPlay = pi.doRandomPlay;
			ac.startDelay = pi.startDelay;
			channelList.put(pi.keyId, ac);
		}
	}

    /**
     * Remove Audio Channel from Audio Mixer
     * @param keyId - Key id of channel to remove
     */
    public void removeChannel(int keyId) {
    	if (channelList.containsKey(keyId)) {
    		// Clear selection if selected channel deleted
    		if (selectedId == keyId) {
    			selectedId = -1;
    		}
    		// Stop and remove channel
    		AudioChannel ac = channelList.remove(keyId);
    		ac.stopChannel();
    		checkIsPlaying();
    	}
    }
    
    /**
     * Check channels Play state and update mixer play flag
     */
    private void checkIsPlaying() {
    	// The mixer counts as playing if any one channel reports isPlaying, including channels
    	// still waiting on a delayed start.
    	boolean play = false;
		for (int i: channelList.keySet()) {
			play = channelList.get(i).isPlaying();
			if (play) {
				break;
			}
		}
		isPlaying = play;    	
    }
    
    /**
     * Start channels playing
     * @param keyId - Start channel playing by key id
     * @param delayed - Start channel with delay
     */
    public void startChannel(int keyId, boolean delayed, boolean omxPlayer) {
    	// Unknown keys are ignored without error.
    	if (!channelList.isEmpty() && channelList.containsKey(keyId)) {
			if (delayed) {
				channelList.get(keyId).startChannelDelayed(omxPlayer);
			} else {
				channelList.get(keyId).startChannel(omxPlayer);
			}
			checkIsPlaying();
		}
    }

    /**
     * Start selected channel
     * set delayed to true to start channel with defines start delay
     * @param delayed - Start channel with delay
     */
    public void startSelected(boolean delayed, boolean omxPlayer) {
    	if (hasSelection()) {
    		startChannel(selectedId, delayed, omxPlayer);
    	}
    }
    
    /**
     * Start Audio Mixer with channel playing start delay
     * @param omxPlayer - Use OMXPlayer
     */
    public void start(boolean omxPlayer) {
    	// Every channel starts with its own startDelay; channels already playing are skipped by
    	// startChannelDelayed.
    	for (int i: channelList.keySet()) {
    		channelList.get(i).startChannelDelayed(omxPlayer);
    	}
    	checkIsPlaying();
    }

    /**
     * Resume Audio Mixer
     */
    public void resume() {
    	for (int i: channelList.keySet()) {
    		channelList.get(i).resumeChannel();
    	}
    	checkIsPlaying();
    }
    
    /**
     * Resume channels playing
     * @param keyId - Resume channel playing by key id
     */
    public void resumeChannel(int keyId) {
    	if (!channelList.isEmpty() && channelList.containsKey(keyId)) {
			channelList.get(keyId).resumeChannel();
			checkIsPlaying();
		}
    }

    /**
     * Resume selected channel
     */
    public void resumeSelected() {
    	if (hasSelection()) {
    		resumeChannel(selectedId);
    	}
    }
    
    /**
     * Stop Audio Mixer
     */
    public void stop() {
    	for (int i: channelList.keySet()) {
    		channelList.get(i).stopChannel();
    	}
    	checkIsPlaying();
    }

    /**
     * Stop Channel
     * @param keyId - Stop channel playing by key id
     */
    public void stopChannel(int keyId) {
    	if (!channelList.isEmpty() && channelList.containsKey(keyId)) {
			channelList.get(keyId).stopChannel();
			checkIsPlaying();
		}
    }

    /**
     * Stop selected channel
     */
    public void stopSelected() {
    	if (hasSelection()) {
    		stopChannel(selectedId);
    	}
    }

    /**
     * Pause Audio Mixer
     */
    public void pause() {
    	for (int i: channelList.keySet()) {
    		channelList.get(i).pauseChannel();
    	}
    	checkIsPlaying();
    }
    
    /**
     * Pause Channel
     * @param keyId - Pause channel playing by key id
     */
    public void pauseChannel(int keyId) {
		if (!channelList.isEmpty() && channelList.containsKey(keyId)) {
			channelList.get(keyId).pauseChannel();
			checkIsPlaying();
		}    	
    }

    /**
     * Pause selected channel
     */
    public void pauseSelected() {
    	if (hasSelection()) {
    		pauseChannel(selectedId);
    	}
    }
    
    /**
     * Get selected channel volume rate
     * @return Channel volume rate (0..1) or 0 if no channel selected
     */
    public float getSelectedVolumeRate() {
    	float vr = 0.0f;
    	if (hasSelection()) {
			// The null check covers a selectedId that has no matching channel.
			AudioChannel ac = channelList.get(selectedId);
			if (ac != null) {
				vr = ac.getVolumeRate();
			}
    	}
    	return vr;
    }
    
    /**
     * Set selected channel volume rate
     * @param v Channel volume rate (0..1)
     */
    public void setSelectedVolumeRate(float v) {
    	if (hasSelection()) {
    		AudioChannel ac = channelList.get(selectedId);
    		if (ac != null) {
    			ac.setChannelVolumeRate(v);
    		}
    	}
    }
    
    /**
     * Set selected channel frequancy and base
     * @param fq Play frequency
     * @param base	Random frequency base tuned when fq>1
     */
    public void setSelectedFq(int fq, int base) {
    	if (hasSelection()) {
    		AudioChannel ac = channelList.get(selectedId);
    		if (ac != null) {
    			ac.setChannelFq(fq, base);
    		}
    	}
    }
    
    /**
     * Get Mixer Volume
     * @return Mixer volume
     */
    public float getVolume() {
    	return volume;
    }
    
    /**
     * Set Mixer Volume
     * @param v Mixer volume (0..1)
     */
    public void setVolume(float v) {
    	volume = v;
		// Pushes the master volume to every channel; each one multiplies it by its own rate.
		for (int i: channelList.keySet()) {
			channelList.get(i).setChannelVolume(volume);
    	}
    }

    /**
     * Fade in (to master level)
     * @param seconds		Fade time in seconds
     */
    public void FadeIn(int seconds) {
    	for (int i: channelList.keySet()) {
			channelList.get(i).FadeIn(seconds);
		}
    	// Fades do not change play state, so this only refreshes the flag.
    	checkIsPlaying();
    }
    
    /**
     * Fade out
     * @param seconds		Fade time in seconds
     */
    public void FadeOut(int seconds) {
    	for (int i: channelList.keySet()) {
    		channelList.get(i).FadeOut(seconds);
    	}
    	checkIsPlaying();
    }
}
