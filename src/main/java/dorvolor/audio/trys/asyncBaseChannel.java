/*
 * Plays one raw audio resource through Android MediaPlayer, with optional looping. When the
 * platform has setNextMediaPlayer, found by reflection at construction, looping chains two players
 * p1 and p2 so that each hands playback to the other. Otherwise one player loops on its own. In
 * chained mode a finished player is released and replaced by one prepared asynchronously, and
 * onPrepared links the chain again. mActivePlayer is the player that start, stop, pause and resume
 * act on, and onCompletion moves it between p1 and p2.
 */
package dorvolor.audio.trys;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class asyncBaseChannel
  implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener
{
  private final Context mContext;
  private final int resId;
  private MediaPlayer.OnCompletionListener mCompletion;
  private MediaPlayer.OnErrorListener mError;
  /**
   * Reflective handle to MediaPlayer.setNextMediaPlayer; it is used only when mCompatMode is
   * false.
   */
  private Method mSetNextPlayer;
  private MediaPlayer p1;
  private MediaPlayer p2;
  /**
   * Player that the public controls act on; onCompletion moves it to the other player of the pair.
   */
  private MediaPlayer mActivePlayer;
  /**
   * Position in milliseconds saved by pause and sought to by resume.
   */
  private int length;
  private boolean looping;
  private float vL;
  private float vR;
  /**
   * True when setNextMediaPlayer is missing, in which case looping falls back to MediaPlayer's own
   * setLooping.
   */
  private boolean mCompatMode;
  /**
   * Lets only the first onPrepared of p1 create p2; later prepares of p1 re-link the chain
   * instead.
   */
  private boolean p1FirstTime;
  private boolean p2FirstTime;

  public asyncBaseChannel(Context pContext, int rID, boolean looping)
  {
    this.p1 = null;
    this.p2 = null;
    this.mActivePlayer = null;
    this.length = 0;
    this.looping = false;
    this.vL = 0.0F;
    this.vR = 0.0F;
    this.mCompatMode = true;
    this.p1FirstTime = true;
    this.p2FirstTime = true;
    this.mContext = pContext;
    this.resId = rID;
    this.looping = looping;
    try
    {
      // If the lookup succeeds, the chained two-player mode is turned on; a NoSuchMethodException
      // keeps compat mode.
      this.mSetNextPlayer = MediaPlayer.class.getMethod("setNextMediaPlayer", MediaPlayer.class);
      this.mCompatMode = false;
    }
    catch (NoSuchMethodException e)
    {
      this.mCompatMode = true;
    }
    // Only p1 is made here; p2 is created later, from onPrepared.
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
  
  /**
   * Links the given player to its partner (p1 to p2, or p2 to p1) so that playback continues into
   * the partner when it ends. Reflection failures are rethrown unchecked, and in compat mode
   * nothing happens.
   */
  private void setNextPlayer(MediaPlayer p)
  {
    if (!this.mCompatMode) {
      try
      {
        if (p == this.p1) {
          this.mSetNextPlayer.invoke(this.p1, this.p2);
        }
        if (p == this.p2) {
          this.mSetNextPlayer.invoke(this.p2, this.p1);
        }
      }
      catch (IllegalArgumentException e)
      {
        throw new RuntimeException(e);
      }
      catch (IllegalAccessException e)
      {
        throw new RuntimeException(e);
      }
      catch (InvocationTargetException e)
      {
        throw new RuntimeException(e);
      }
    }
  }
  
  /**
   * Chooses how a player loops: compat mode uses built-in looping, chained mode links the player
   * to its partner, and non-looping channels turn looping off.
   */
  private void setPlayerLooping(MediaPlayer p)
  {
    if (p != null) {
      if (this.looping) {
        if (this.mCompatMode)
        {
          p.setLooping(true);
        }
        else
        {
          setNextPlayer(p);
          // Built-in looping stays off so that the player reaches its end and hands over to the
          // linked partner.
          p.setLooping(false);
        }
      } else {
        p.setLooping(false);
      }
    }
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
  
  /**
   * MediaPlayer.create returns a prepared player, or null on failure. All three listeners point
   * back to this object, and the current stored volume is applied.
   */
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

  /**
   * Builds a player from the raw resource's file descriptor and starts asynchronous preparation,
   * so it becomes ready later through onPrepared. Any failure is logged and gives null.
   */
  private MediaPlayer preparePlayerAsync(){
try {
      AssetFileDescriptor afd = this.mContext.getResources().openRawResourceFd(resId);
      if (afd == null) return null;

      MediaPlayer player = new MediaPlayer();
      player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
      player.setWakeMode(this.mContext, PowerManager.PARTIAL_WAKE_LOCK);
      player.setOnCompletionListener(this);
      player.setOnErrorListener(this);
      player.setOnPreparedListener(this);
      player.setVolume(this.vL, this.vR);
      afd.close();
      player.prepareAsync();

      return player;
   } catch (IOException ex) {
      Log.d("DorvoLor", "create failed:", ex);
   } catch (IllegalArgumentException ex) {
      Log.d("DorvoLor", "create failed:", ex);
   } catch (SecurityException ex) {
      Log.d("DorvoLor", "create failed:", ex);
   }
   return null;
}
  
  private void preparePlayerForReplay(MediaPlayer mp)
  {
    mp.prepareAsync();
  }
  
  private void init()
  {
    this.p1 = preparePlayer();
    this.mActivePlayer = this.p1;
  }
  
  public void start()
  {
    if (this.mActivePlayer != null) {
      this.mActivePlayer.start();
    }
  }
  
  public void stop()
  {
    if (this.mActivePlayer != null) {
      this.mActivePlayer.stop();
    }
  }
  
  /**
   * The saved position lets resume restart from the same point with seekTo.
   */
  public void pause()
  {
    if (this.mActivePlayer != null)
    {
      this.mActivePlayer.pause();
      this.length = this.mActivePlayer.getCurrentPosition();
    }
  }
  
  public void resume()
  {
    if (this.mActivePlayer != null)
    {
      this.mActivePlayer.seekTo(this.length);
      this.mActivePlayer.start();
    }
  }
    
  /**
   * Frees both players and drops the listeners. Since p1 is not re-created, start and the other
   * controls do nothing afterwards.
   */
  public void release()
  {
    releasePlayer(this.p1);
    releasePlayer(this.p2);
    
    this.p1 = null;
    this.p2 = null;
    this.mActivePlayer = null;
    
    this.mCompletion = null;
    this.mError = null;
    
    this.mSetNextPlayer = null;
  }
  
  /**
   * The volume is stored as well, so players created later by preparePlayer or preparePlayerAsync
   * get the same levels.
   */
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
    boolean playing = false;
    if (this.mActivePlayer != null) {
      playing = this.mActivePlayer.isPlaying();
    }
    return playing;
  }
  
  /**
   * In chained looping, the finished player's partner is already playing through the link, so it
   * becomes active. The finished player is swapped for a fresh asynchronous one, for example p1
   * ends, p2 becomes active, and the new p1's onPrepared links p2 to it.
   */
  public void onCompletion(MediaPlayer mp)
  {
    if ((this.looping) && (!this.mCompatMode))
    {
      if (mp == this.p1)
      {
        this.mActivePlayer = this.p2;
        releasePlayer(this.p1);
        this.p1 = preparePlayerAsync();
        Log.i("p1: Go next player", "OnComplited");
        return;
      }
      if (mp == this.p2)
      {
        this.mActivePlayer = this.p1;
        releasePlayer(this.p2);
        this.p2 = preparePlayerAsync();
        Log.i("p2: Go next player", "OnComplited");
        return;
      }
    }
    // A non-looping or compat-mode completion is final: the listener is notified and then
    // everything is released.
    if (this.mCompletion != null) {
      this.mCompletion.onCompletion(mp);
    }
    release();
  }
  
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    // The listener is told before everything is freed, as release() clears it. Returning true stops
    // MediaPlayer from also calling onCompletion.
    String error = "MediaPlayer error resID" + this.resId + ", reason code: " + what + " extra code: " + extra;
    Log.e("AudioChannel", error);
    if (this.mError != null) {
      this.mError.onError(mp, what, extra);
    }
    release();
    return true;
  }
  
  /**
   * When p1 prepares in chained looping, the first time creates p2 and later times link p2 to the
   * new p1. In compat mode p1 loops itself. When p2 prepares, p1 is linked to it.
   */
  public void onPrepared(MediaPlayer mp)
  {
    if ((mp == this.p1) && (this.looping)) {
      if (!this.mCompatMode)
      {
        if (this.p1FirstTime)
        {
          this.p2 = preparePlayer();
          this.p1FirstTime = false;
        }
        else
        {
          setPlayerLooping(this.p2);
        }
      }
      else {
        setPlayerLooping(this.p1);
      }
    }
    if (mp == this.p2) {
      setPlayerLooping(this.p1);
    }
  }
}
