package dorvolor.pack;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;

import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The device's part for OpenMXPlayer: an extractor track for each raw sound and a decoder that
 * hands its input on as PCM, and a listener that counts the PCM written to audio tracks.
 */
public class OpenMXHost {
	public static final String MIME = "audio/vorbis";
	private static final int[] SOUNDS = {R.raw.rain_light, R.raw.rain_medium, R.raw.rain_heavy, R.raw.rain_storm,
			R.raw.thunder_1, R.raw.thunder_2, R.raw.thunder_3, R.raw.lightning_1, R.raw.lightning_2, R.raw.lightning_3};

	public static void provideDecoders(Context context) {
		// Buffers of 1024 bytes; the decoder copies input to output, so the PCM equals the track's
		// bytes.
		ShadowMediaCodec.addDecoder(MIME, new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> out.put(in)));
		// Every raw sound gets a 4096-byte track.
		for (int id : SOUNDS) provideTrack(context, id, 4096);
	}

	public static void provideTrack(Context context, int resId, int bytes) {
		// 22050 Hz mono; KEY_DURATION is in microseconds, so 1000000 is 1 s.
		MediaFormat format = MediaFormat.createAudioFormat(MIME, 22050, 1);
		format.setLong(MediaFormat.KEY_DURATION, 1000000L);
		// The track is registered under the package's android.resource URI for the raw id.
		Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
		ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), format, new byte[bytes]);
	}

	public static Written listen() {
		Written written = new Written();
		// Registered globally, so bytes written to any AudioTrack are counted.
		ShadowAudioTrack.addAudioDataListener(written);
		return written;
	}

	public static class Written implements ShadowAudioTrack.OnAudioDataWrittenListener {
		public final AtomicInteger bytes = new AtomicInteger();

		@Override
		public void onAudioDataWritten(AudioTrack track, byte[] data, AudioFormat format) {
			bytes.addAndGet(data.length);
		}

		/** Waits up to 5 s for the decoding threads to write at least min bytes. */
		public void await(int min) throws InterruptedException {
			// 500 polls of 10 ms give the 5 s limit.
			for (int i = 0; i < 500 && bytes.get() < min; i++) Thread.sleep(10);
			assertTrue(bytes.get() + " bytes written", bytes.get() >= min);
		}
	}
}
