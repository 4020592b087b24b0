package dorvolor.audio;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part that Robolectric's media player leaves out: a player set with
 * setNextMediaPlayer starts when this one completes.
 */
@Implements(MediaPlayer.class)
public class ChainingMediaPlayer extends ShadowMediaPlayer {
	private MediaPlayer next;

	@Implementation
	protected void setNextMediaPlayer(MediaPlayer next) {
		this.next = next;
	}

	@Override
	public void invokeCompletionListener() {
		// The next player starts before this one's completion listener runs, so the listener
		// already sees it playing.
		if (next != null) next.start();
		super.invokeCompletionListener();
	}
}
