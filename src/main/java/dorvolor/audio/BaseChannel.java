/*
 * Common contract for one playable sound channel, so callers can drive the MediaPlayer-based and
 * OpenMXPlayer-based channels alike. Both take listeners of MediaPlayer's callback types.
 */
package dorvolor.audio;

import android.media.MediaPlayer;

public abstract class BaseChannel {

    public abstract void resume();

    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    public abstract void setVolume(float vL, float vR);

    public abstract boolean isPlaying();

    public abstract void release();

    public abstract void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener);

    public abstract void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener);
}
