/*
 * Plays one raw audio resource through Android MediaPlayer, looping by overlapping two players. A
 * Handler-driven poller ticks every 100 ms and starts the other player once the elapsed time
 * reaches the track duration minus fadeTime, so the next copy begins before the current one ends.
 * When a looping player completes, it is replaced by a freshly created one that the poller can
 * start again. pause and resume save a position for each player and halt or restart the poller.
 */
package dorvolor.audio.trys;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

public class xBaseChannel
  implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
  private final Context mContext;
  private final int resId;
  private MediaPlayer.OnCompletionListener mCompletion;
  private MediaPlayer.OnErrorListener mError;
  private MediaPlayer p1;
  private MediaPlayer p2;
  private int length1;
  private int length2;
  private boolean looping;
  private float vL;
  private float vR;
  private boolean p1FirstTime;
  /**
   * Overlap in milliseconds: for a 60000 ms track, the next copy starts 56600 ms into the current
   * one.
   */
  private final int fadeTime = 3400;
  
  /**
   * Set only in onPrepared. While it is 0 or negative, the poller stops itself.
   */
  private int nextPlayerStartTime;
  /**
   * Milliseconds counted for lastPlayer, advanced by 100 per poller tick rather than read from the
   * player.
   */
  private int currentPlaybackTime;
  private Handler channelHandler;
  /**
   * Most recently started player; the poller starts the other one next.
   */
  private MediaPlayer lastPlayer;
  
  public xBaseChannel(Context pContext, int rID, boolean looping)
  {
    this.p1 = null;
    this.p2 = null;
    this.lastPlayer = null;
    this.length1 = 0;
    this.length2 = 0;
    this.looping = false;
    this.vL = 0.0F;
    this.vR = 0.0F;
    this.p1FirstTime = true;
    // A Handler made with no arguments binds to the constructing thread's Looper, so LoopPlayback
    // ticks run on that thread.
    this.channelHandler = new Handler();
    
    this.mContext = pContext;
    this.resId = rID;
    this.looping = looping;
    init();
  }
  
  public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener)
  {
    this.mCompletion = onCompletionListener;
  }

  public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener)
  {
    this.mError = onErrorListener;
  }
  
  private void releasePlayer(MediaPlayer p)
  {
    if (p != null)
    {
      p.stop();
      p.reset();
      p.release();
    }
  }
  
  private MediaPlayer preparePlayer()
  {
    MediaPlayer bp = MediaPlayer.create(this.mContext, this.resId);
    if (bp != null)
    {
      bp.setWakeMode(this.mContext, PowerManager.PARTIAL_WAKE_LOCK);
      bp.setOnCompletionListener(this);
      bp.setOnErrorListener(this);
      bp.setOnPreparedListener(this);
      bp.setVolume(this.vL, this.vR);
    }
    return bp;
  }

  private void init()
  {
    this.p1 = preparePlayer();
  }
  
  public void start()
  {
    this.p1.start();
    if (this.looping)
    {
    	this.currentPlaybackTime = 0;
    	this.lastPlayer = this.p1;
    	// Starts the poller, counting from zero for p1.
    	this.channelHandler.post(new LoopPlayback());
    }
    this.length1 = 0;
    this.length2 = 0;
  }
  
  public void stop()
  {
    this.p1.stop();
    if (this.looping && this.p2 != null) {
      this.p2.stop();
    }
    // Drops every pending tick, which halts the poller.
    this.channelHandler.removeCallbacksAndMessages(null);
    this.length1 = 0;
    this.length2 = 0;
  }
  
  /**
   * Saves the position of each player that is playing, while a stored 0 means that player was not
   * playing. The poller is then halted.
   */
  public void pause()
  {
    if (this.p1.isPlaying())
    {
      this.p1.pause();
      this.length1 = this.p1.getCurrentPosition();
    }
    if ((this.looping) && (this.p2 != null) && (this.p2.isPlaying()))
    {
      this.p2.pause();
      this.length2 = this.p2.getCurrentPosition();
    }
    this.channelHandler.removeCallbacksAndMessages(null);
  }
  
  public void resume()
  {
    // length1 of 0 with a length2 means only p2 was playing at pause, so p1 is left for the poller.
    if ((this.p1 != null) && ((this.length1 > 0) || (this.length2 == 0)))
    {
      this.p1.seekTo(this.length1);
      this.p1.start();
      if (this.looping)
      {
    	  this.lastPlayer = this.p1;
    	  this.currentPlaybackTime = this.length1;
      }
    }
    if ((this.looping) && (this.p2 != null) && (this.length2 > 0))
    {
      this.p2.seekTo(this.length2);
      this.p2.start();
      this.lastPlayer = this.p2;
      this.currentPlaybackTime = this.length2;
    }
    if (this.looping) {
    	// The poller restarts with currentPlaybackTime taken from the resumed player's saved
    	// position.
    	this.channelHandler.post(new LoopPlayback());
    }
    this.length1 = 0;
    this.length2 = 0;
  }
  
  public void release()
  {
    this.channelHandler.removeCallbacksAndMessages(null);

    releasePlayer(this.p1);
    releasePlayer(this.p2);
    
    this.p1 = null;
    this.p2 = null;
    this.lastPlayer = null;
    
    this.mCompletion = null;
    this.mError = null;
    
    this.currentPlaybackTime = 0;
    this.length1 = 0;
    this.length2 = 0;
  }
  
  public void setVolume(float left, float right)
  {
    this.vL = left;
    this.vR = right;
    if (this.p1 != null) {
      this.p1.setVolume(this.vL, this.vR);
    }
    if (this.p2 != null) {
      this.p2.setVolume(this.vL, this.vR);
    }
  }
  

  public boolean isPlaying()
  {
    boolean playing = this.p1.isPlaying();
    if ((this.looping) && (this.p2 != null)) {
      playing = (this.p1.isPlaying()) || (this.p2.isPlaying());
    }
    return playing;
  }
  
  class LoopPlayback implements Runnable
  {
	/**
	 * Example: a 10000 ms track gives a start time of 6600, so after 66 ticks the counter is reset
	 * and the other player starts. A track of 3400 ms or less gives a start time of 0 or below, so
	 * the tick does nothing and is not rescheduled.
	 */
	public void run() 
	{
		if (nextPlayerStartTime > 0)
		{
			currentPlaybackTime += 100;
			if (currentPlaybackTime >= nextPlayerStartTime)
			{
				currentPlaybackTime = 0;
				if (lastPlayer == p1)
				{
					// If p2 does not exist yet, lastPlayer stays p1 and the counter, already
					// reset, waits another full interval.
					if (p2 != null)
					{
						p2.start();
						lastPlayer = p2;
					}
				} else {
					p1.start();
					lastPlayer = p1;
				}
			}
			// Reschedules itself, which keeps polling until stop, pause or release removes the
			// callbacks.
			channelHandler.postDelayed(this, 100);
		}
	}
  }

  /**
   * In looping mode the finished player is replaced by a newly created one while its partner keeps
   * playing, so the poller can start it on the next cycle. Otherwise the listener is notified and
   * everything is released.
   */
  public void onCompletion(MediaPlayer mp)
  {
    if (this.looping)
    {
    	if (mp == this.p1)
    	{
    		releasePlayer(this.p1);
    		this.p1 = preparePlayer();
    		Log.i("p1: Go next player", "OnComplited");
    		return;
    	}
    	if (mp == this.p2)
    	{
    		releasePlayer(this.p2);
    		this.p2 = preparePlayer();
    		Log.i("p2: Go next player", "OnComplited");
    		return;
    	}
    }
    if (this.mCompletion != null) {
      this.mCompletion.onCompletion(mp);
    }
    release();
  }
  
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    String error = "MediaPlayer error resID" + this.resId + ", reason code: " + what + " extra code: " + extra;
    Log.e("AudioChannel", error);
    if (this.mError != null) {
      this.mError.onError(mp, what, extra);
    }
    release();
    return true;
  }
  
  /**
   * Only the first prepare of p1 in looping mode sets the handoff time from the track duration and
   * creates p2.
   */
  public void onPrepared(MediaPlayer mp)
  {
    if ((this.p1FirstTime) && (mp == this.p1) && (this.looping))
    {
      this.nextPlayerStartTime = (mp.getDuration() - this.fadeTime);
  
      this.p2 = preparePlayer();
      this.p1FirstTime = false;
    }
  }
}
