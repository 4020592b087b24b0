package dorvolor.audio.omxplayer;

/**
 * Events of an OpenMXPlayer, delivered on the thread that created it.
 */
public interface PlayerEvents {
	/**
	 * codec is the MIME type; duration is in microseconds, 0 when unknown.
	 */
	public void onStart(String codec, int sampleRate, int channels, long duration);
	public void onPlay();
	/**
	 * Both times are in milliseconds.
	 */
	public void onPlayUpdate(int percent, long currentms, long totalms);
	public void onStop();
	public void onCompletion();
	public void onError(int errorCode, String errorMessage);
}
