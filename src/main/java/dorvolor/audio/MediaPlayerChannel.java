/*
 * Plays one raw sound resource through MediaPlayer, optionally looping without a gap. If the
 * platform offers setNextMediaPlayer, found by reflection, looping uses two players, p1 and p2,
 * chained to each other. Once p1 is prepared, p2 is created; once p2 is prepared, p1 is chained to
 * it; on each completion the finished player is replaced and the survivor is chained to the new
 * one. Without that method, one player loops with setLooping. A non-looping completion or any
 * error notifies the listener and releases everything, and nothing re-creates the players
 * afterwards.
 */
package dorvolor.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MediaPlayerChannel extends BaseChannel implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private final int resId;
    private final Context mContext;
    private MediaPlayer p1 = null;
    private MediaPlayer p2 = null;
    /**
     * Target of start, stop, pause and resume. In gapless mode it switches between p1 and p2 on
     * each completion.
     */
    private MediaPlayer mActivePlayer = null;
    /**
     * Position in milliseconds, saved by pause and sought to by resume. It starts at 0.
     */
    private int length = 0;
    private boolean looping = false;
    /**
     * Cached so that players created later get the current volume. Both start at 0, so a channel
     * stays silent until setVolume is called.
     */
    private float vL = 0;
    private float vR = 0;
    private MediaPlayer.OnCompletionListener mCompletion;
    private MediaPlayer.OnErrorListener mError;
    private boolean mCompatMode = true;
    private Method mSetNextPlayer;
    /**
     * These flags make onPrepared run its setup only once per field, so players re-created in
     * onCompletion skip it.
     */
    private boolean p1FirstTime = true;
    private boolean p2FirstTime = true;


    public MediaPlayerChannel(Context pContext, int rID, boolean looping) {
        super();
        this.mContext = pContext;
        this.resId = rID;
        this.looping = looping;
        // Find if sdk version supports gapless player
        try {
            mSetNextPlayer = MediaPlayer.class.getMethod("setNextMediaPlayer", MediaPlayer.class);
            mCompatMode = false;
        } catch (NoSuchMethodException x) {
            mCompatMode = true;
        }

        init();
    }


    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mCompletion = onCompletionListener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mError = onErrorListener;
    }

    private void setNextPlayer(MediaPlayer p) {
        // Chains p to the other player so playback carries on into it when p ends. A p that is
        // neither p1 nor p2 chains nothing, and reflection failures surface as RuntimeException.
        if (!mCompatMode) {
            try {
                if (p == p1) {
                    mSetNextPlayer.invoke(p1, p2);
                }
                if (p == p2) {
                    mSetNextPlayer.invoke(p2, p1);
                }
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private void setPlayerLooping(MediaPlayer p) {
        if (p != null) {
            if (looping) {
                if (mCompatMode) {
                    p.setLooping(true);
                } else {
                    setNextPlayer(p);
                    p.setLooping(false); // cant loop if we have another player set ;)
                }
            } else {
                p.setLooping(false);
            }
        }
    }

    private void releasePlayer(MediaPlayer p) {
        if (p != null) {
            // Properly release single player
            p.stop();
            p.reset();
            p.release();
        }
    }

    private MediaPlayer preparePlayer() {
        // MediaPlayer.create returns null when the player cannot be built. A null p1 leaves
        // mActivePlayer null, so the transport methods then do nothing.
        MediaPlayer bp = MediaPlayer.create(mContext, resId);
        if (bp != null) {
            bp.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
            bp.setOnCompletionListener(this);
            bp.setOnErrorListener(this);
            bp.setOnPreparedListener(this);
            bp.setVolume(vL, vR);
        }
        return bp;
    }

    private void init() {
        p1 = preparePlayer();
        mActivePlayer = p1;
    }

    // Implemented methods
    @Override
    public void start() {
        if (mActivePlayer != null) {
            mActivePlayer.start();
        }
    }

    @Override
    public void stop() {
        if (mActivePlayer != null) {
            mActivePlayer.stop();
        }
    }

    @Override
    public void pause() {
        if (mActivePlayer != null) {
            mActivePlayer.pause();
            length = mActivePlayer.getCurrentPosition();
        }
    }

    @Override
    public void resume() {
        if (mActivePlayer != null) {
            // Example: a pause at 4200 ms saves 4200 and resume seeks there. A resume with no
            // earlier pause seeks to 0.
            mActivePlayer.seekTo(length);
            mActivePlayer.start();
        }
    }

    @Override
    public void release() {
        releasePlayer(p1);
        releasePlayer(p2);
        p1 = null;
        p2 = null;
        mActivePlayer = null;
        mCompletion = null;
        mError = null;
        mSetNextPlayer = null;
    }

    @Override
    public void setVolume(float vL, float vR) {
        this.vL = vL;
        this.vR = vR;
        if (p1 != null) {
            p1.setVolume(vL, vR);
        }
        if (p2 != null) {
            p2.setVolume(vL, vR);
        }
    }

    @Override
    public boolean isPlaying() {
        boolean playing = false;
        if (mActivePlayer != null) {
            playing = mActivePlayer.isPlaying();
        }
        return playing;
    }

    // Completion listener with gapless workout
    @Override
    public void onCompletion(MediaPlayer mp) {

        // Example: when p1 completes, p2 has already taken over through the chain. So p2 becomes
        // active, p1 is released and re-created, and p2 is chained to the new p1 for the next
        // turn.
        if (looping && !mCompatMode) {

            if (mp == p1) {
                mActivePlayer = p2;
                releasePlayer(p1);
                p1 = preparePlayer();
                setPlayerLooping(p2);
                Log.i("p1: Go next player", "OnComplited");
                return;
            }

            if (mp == p2) {
                mActivePlayer = p1;
                releasePlayer(p2);
                p2 = preparePlayer();
                setPlayerLooping(p1);
                Log.i("p2: Go next player", "OnComplited");
                return;
            }
        }

        // Reached for non-looping playback, in compat mode, and for a completing player that is
        // neither p1 nor p2.
        if (mCompletion != null) {
            mCompletion.onCompletion(mp);
        }

        release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        String error = "MediaPlayer error resID" + resId + ", reason code: " + what + " extra code: " + extra;
        Log.e("AudioChannel", error);
        if (mError != null) {
            mError.onError(mp, what, extra);
        }
        release();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion afterwards.
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (p1FirstTime && mp == p1) {
            // In compat mode setLooping(true) is enough. In gapless mode p2 is created here and is
            // chained later, when its own prepare is reported.
            if (looping) {
                if (!mCompatMode) {
                    // create next player
                    p2 = preparePlayer();
                } else {
                    setPlayerLooping(p1);
                }
            }

            p1FirstTime = false;
        }

        if (p2FirstTime && mp == p2) {
            // p2 is ready, so p1 is now chained to hand over to it when p1 ends.
            setPlayerLooping(p1);
            p2FirstTime = false;
        }
    }
}
