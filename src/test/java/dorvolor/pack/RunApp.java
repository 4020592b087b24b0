/*
 * Boots the app under Robolectric with native graphics and lets three simulated seconds pass. It
 * then prints the timer text, whether the service is playing and each playlist channel, and saves
 * a PNG of the activity's window. The media info provider and the bind registration come first,
 * because setup() drives the activity through its lifecycle.
 */
package dorvolor.pack;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import dorvolor.audio.AudioPlayList;
import dorvolor.audio.AudioService;

/**
 * Starts the app in Robolectric as a device would: the application from the manifest, the bound
 * AudioService and the launcher activity. Run with: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	@Test
	public void run() throws Exception {
		// The device's media decoders: every sound lasts 1.5 s.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
		// The system binds the activity to its service.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		// Robolectric does not create services on bindService. Registering this component with the
		// binder from onBind connects a bind to AudioService to this same instance, so
		// service.isPlaying() below reports what the activity drives.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(new Intent()));

		ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
		// Runs the main looper's queued and delayed tasks for three simulated seconds, twice the
		// 1.5 s given to each sound.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		System.out.println("Timer: " + ((TextView) activity.findViewById(R.id.timerRunTxt)).getText());
		System.out.println("Playing: " + service.isPlaying());
		// Walks the playlist by index from 0 to getCount() - 1; an empty list prints no channel
		// lines.
		for (int i = 0; i < activity.mPlayList.getCount(); i++) {
			AudioPlayList.PlayItem item = activity.mPlayList.getItemByIndex(i);
			System.out.println("Channel " + item.keyId + " " + item.name + (item.enabled ? " on" : " off") + ", rate " + item.rate);
		}

		View decor = activity.getWindow().getDecorView();
		// Takes the decor view's size after layout; createBitmap throws when the width or height
		// is zero.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		// GraphicsMode NATIVE is what makes this draw real pixels into the bitmap.
		decor.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, which under Maven is the
		// project folder.
		File png = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality of 100 is ignored; try-with-resources closes the
			// stream even if compress throws.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
