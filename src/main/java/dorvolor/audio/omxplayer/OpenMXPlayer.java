/*
 * Decodes one raw audio resource on a worker thread and streams its 16-bit PCM to an AudioTrack,
 * with callbacks posted back to the thread that built the player. play() starts a thread running
 * run(); that thread keeps decoding only while playThread still points at it, so stop() just
 * clears the field and the thread notices within one loop pass. On any exit, release() frees the
 * codec, extractor and track, and calls stop() itself when the thread was still current. The
 * audioTrack field is shared under the object lock so that setVolume can reach the live track.
 */
package dorvolor.audio.omxplayer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Plays a raw resource by decoding it with MediaExtractor and MediaCodec on its own thread and
 * writing the PCM to an AudioTrack. A looping player starts the stream again from the beginning at
 * its end while the codec and the track keep going, so the loop has no gap.
 */
public class OpenMXPlayer implements Runnable {
	/**
	 * Serves as the log tag, the worker thread's name and the wake lock's tag.
	 */
	private final String LOG_TAG = "OpenMXPlayer";
	/**
	 * Each dequeue waits up to 10 ms, so one pass of the decode loop lasts at most about 20 ms
	 * before isCurrent() is checked again.
	 */
	private final long TIMEOUT_US = 10000;
	private static final int ERROR_DECODE = 1;

	private final PlayerEvents events;
	/**
	 * Created on the constructing thread, which must have a Looper; every PlayerEvents call runs
	 * there.
	 */
	private final Handler handler = new Handler();
	private Context mContext;
	private int sourceRawResId = -1;
	private boolean looping = false;
	private float volume = 1f;
	/**
	 * Not reference counted, so the single release in stop() undoes the acquire in play().
	 */
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Guarded by this; it holds only the current thread's track, so setVolume never touches a
	 * track that an older thread is releasing.
	 */
	private AudioTrack audioTrack = null;
	/** The thread that decodes for this player; null while stopped. A stopped thread ends itself. */
	private volatile Thread playThread = null;

	public OpenMXPlayer(PlayerEvents events) {
		this.events = events;
	}

	public void setDataSource(Context context, int resid) {
		mContext = context;
		sourceRawResId = resid;
	}

	public void setLooping(boolean looping) {
		this.looping = looping;
	}

	public void setWakeMode(Context context, int mode) {
		wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(mode, LOG_TAG);
		wakeLock.setReferenceCounted(false);
	}

	/**
	 * Synchronized with the publishing block in run(), so a volume set while the track is being
	 * created is either stored before it is read or applied to the track.
	 */
	public synchronized void setVolume(float volume) {
		this.volume = volume;
		if (audioTrack != null) audioTrack.setStereoVolume(volume, volume);
	}

	public boolean isPlaying() {
		return playThread != null;
	}

	/**
	 * A call made while a thread is current is ignored, so there is never a second acquire or a
	 * second thread.
	 */
	public synchronized void play() {
		if (playThread != null) return;
		if (wakeLock != null) wakeLock.acquire();
		playThread = new Thread(this, LOG_TAG);
		playThread.start();
	}

	/**
	 * Does not wait for the thread: it leaves the loop on its next check, posts onStop without
	 * onCompletion, and may still be releasing after play() has started a new thread.
	 */
	public synchronized void stop() {
		playThread = null;
		if (wakeLock != null) wakeLock.release();
	}

	/**
	 * Compares identities, so a thread replaced through stop() and then play() also sees itself as
	 * no longer current.
	 */
	private boolean isCurrent() {
		return playThread == Thread.currentThread();
	}

	private MediaExtractor openExtractor() throws IOException {
		MediaExtractor extractor = new MediaExtractor();
		extractor.setDataSource(mContext, Uri.parse("android.resource://" + mContext.getPackageName() + "/" + sourceRawResId), null);
		extractor.selectTrack(0);
		return extractor;
	}

	@Override
	public void run() {
		MediaExtractor extractor = null;
		MediaCodec codec = null;
		AudioTrack track = null;
		boolean completed = false;
		try {
			extractor = openExtractor();
			final MediaFormat format = extractor.getTrackFormat(0);
			final String mime = format.getString(MediaFormat.KEY_MIME);
			final int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			final int channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			// Duration is in microseconds; 0 when the format lacks it, which makes every progress
			// update report 0 percent.
			final long duration = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;

			codec = MediaCodec.createDecoderByType(mime);
			codec.configure(format, null, null, 0);
			codec.start();

			// Any channel count other than 1 is played as stereo.
			int channelConfig = (channels == 1) ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
			// The track is published only while this thread is current; the volume is read under
			// the same lock as setVolume.
			synchronized (this) {
				if (isCurrent()) audioTrack = track;
				track.setStereoVolume(volume, volume);
			}
			track.play();

			handler.post(new Runnable() {
				@Override
				public void run() {
					events.onStart(mime, sampleRate, channels, duration);
					events.onPlay();
				}
			});

			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			boolean inputDone = false;
			while (isCurrent() && !completed) {
				if (!inputDone) {
					int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
					if (inIndex >= 0) {
						ByteBuffer buffer = codec.getInputBuffer(inIndex);
						int size = extractor.readSampleData(buffer, 0);
						// When looping, the extractor is reopened and its first sample goes into
						// the same input buffer, so the codec never sees end of stream and the
						// output runs on without a gap. Sample times start again from 0, so
						// progress falls back to 0 percent.
						if (size < 0 && looping) {
							extractor.release();
							extractor = openExtractor();
							size = extractor.readSampleData(buffer, 0);
						}
						// Reached for a non-looping sound, or when a reopened stream has no
						// samples; after this the loop only drains output.
						if (size < 0) {
							codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
							inputDone = true;
						} else {
							codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
							extractor.advance();
						}
					}
				}

				// Negative results (try again, format or buffer changes) are skipped and the loop
				// goes round again.
				int outIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
				if (outIndex >= 0) {
					if (info.size > 0) {
						ByteBuffer buffer = codec.getOutputBuffer(outIndex);
						// info.size bytes are copied from info.offset; in MODE_STREAM, write
						// blocks while the track's buffer is full, which paces decoding to
						// playback.
						byte[] chunk = new byte[info.size];
						buffer.position(info.offset);
						buffer.get(chunk);
						track.write(chunk, 0, chunk.length);

						// Example: a presentation time of 500000 µs in a 1000000 µs sound gives
						// 500 of 1000 ms, which is 50 percent; the product 100 * current is
						// computed in long.
						final long current = info.presentationTimeUs / 1000;
						final long total = duration / 1000;
						handler.post(new Runnable() {
							@Override
							public void run() {
								events.onPlayUpdate((total > 0) ? (int) (100 * current / total) : 0, current, total);
							}
						});
					}
					// Every dequeued output buffer goes back to the codec, even an empty one;
					// without this the codec runs out of output buffers.
					codec.releaseOutputBuffer(outIndex, false);
					// End of stream may arrive on an empty buffer, and it still ends the loop.
					completed = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
				}
			}
		} catch (final Exception e) {
			Log.e(LOG_TAG, "Playback failed", e);
			handler.post(new Runnable() {
				@Override
				public void run() {
					events.onError(ERROR_DECODE, e.toString());
				}
			});
		} finally {
			release(extractor, codec, track);
		}

		// Copied to a final local for the posted runnable; onStop is posted on every exit, and
		// onCompletion only when end of stream reached the output.
		final boolean finished = completed;
		handler.post(new Runnable() {
			@Override
			public void run() {
				events.onStop();
				if (finished) events.onCompletion();
			}
		});
	}

	/**
	 * Each argument may be null when setup failed part-way; only what was created is released.
	 */
	private void release(MediaExtractor extractor, MediaCodec codec, AudioTrack track) {
		// release() ends the codec and the track in whatever state the failure left them.
		if (codec != null) codec.release();
		if (extractor != null) extractor.release();
		if (track != null) track.release();
		synchronized (this) {
			// Clears the shared field only if it still holds this thread's track, so a newer
			// thread's track is kept.
			if (audioTrack == track) audioTrack = null;
			// For a natural end or an error, stop() clears playThread and releases the wake lock.
			// A thread that was already stopped or replaced skips this, so it never clears a newer
			// thread or its wake lock.
			if (isCurrent()) stop();
		}
	}
}
