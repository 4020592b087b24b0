/*
 * Receives playback events, each with an action kind, a channel id and a delay value.
 */
package dorvolor.audio;

public interface IPlaybackListener {

    void doOnSound(playActivity activity, int id,  int delay);

    enum playActivity{
        PAUSE,
        START,
        STARTDELAYED,
        关闭,
        RESUME,
        VOLUME
    }
}
