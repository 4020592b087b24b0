/*
 * Adapts OpenMXPlayer to the BaseChannel contract. The constructor hands the player this object as
 * its event sink and sets looping, a partial wake lock and the resource as data source; after
 * that, transport calls map onto play and stop. Events come back through the PlayerEvents
 * callbacks. Only completion and error are forwarded, to the MediaPlayer-style listeners with a
 * null player argument.
 */
package dorvolor.audio.omxplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import dorvolor.audio.BaseChannel;
import dorvolor.pack.Utils;

@SuppressWarnings("unused")
public class OpenMXChannel extends BaseChannel implements PlayerEvents {
    private final int resId;
    private final Context mContext;
    private final String LOG_TAG = "OpenMXChannel";
    private OpenMXPlayer mPlayer;
    private float volume = 1f;
    private MediaPlayer.OnCompletionListener mCompletion;
    private MediaPlayer.OnErrorListener mError;

    public OpenMXChannel(Context pContext, int rID, boolean looping) {
        mContext = pContext;
        resId = rID;

        mPlayer = new OpenMXPlayer(this);
        mPlayer.setLooping(looping);
        mPlayer.setWakeMode(mContext, PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setDataSource(mContext, resId);
    }

    @Override
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mCompletion = onCompletionListener;
    }

    @Override
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mError = onErrorListener;
    }


    @Override
    public void start() {
        mPlayer.play();
    }

    @Override
    public void stop() {
        mPlayer.stop();
    }

    @Override
    public void pause() {
        mPlayer.stop();
    }

    @Override
    public void resume() {
        mPlayer.play();
    }

    @Override
    public void release() {
        mPlayer.stop();
    }

    @Override
    public void setVolume(float vL, float vR) {
        // Only one gain value is passed on: vL is applied and vR is ignored.
        volume = vL;
        mPlayer.setVolume(volume);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    /**
     * Start, play, progress and stop events are received but not acted on.
     */
    @Override
    public void onStart(String codec, int sampleRate, int channels, long duration) {

    }

    @Override
    public void onPlay() {

    }

    @Override
    public void onPlayUpdate(int percent, long currentms, long totalms) {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onCompletion() {
        if (mCompletion != null) {
            // This channel has no MediaPlayer, so completion listeners must accept a null player.
            mCompletion.onCompletion(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        if (mError != null) {
            // The error code goes in as what and extra is 0. Listeners must again accept a null
            // player.
            mError.onError(null, errorCode, 0);
        }
        String error = "OpenMXPlayer error resID" + resId + ", reason code: " + errorCode + " ErrorMessage: " + errorMessage;
        Log.e("OpenMXChannel", error);
        Utils.reportError(error,true);
    }
}
