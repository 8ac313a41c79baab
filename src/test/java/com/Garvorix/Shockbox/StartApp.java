package com.Garvorix.Shockbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test: `mvn test -Dtest=StartApp [-Dshockbox.server=http://127.0.0.1:PORT]`
 * opens the launcher activity with the Bluetooth adapter on, starts the service it asks for and
 * writes a picture of the screen to target/start.png. The plain test run leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ShockboxTestCase {
	@Test
	public void start() throws Exception {
		Activity dashboard = launch().get();
		Intent service = shadowOf(app).getNextStartedService();
		// The Dashboard may ask for no service at all.
		if (service != null) {
			Robolectric.buildService(ShockboxBluetoothService.class, service).create().startCommand(0, 1);
		}
		// Real time for the service's threads before the screen is drawn.
		Thread.sleep(2000);
		shadowOf(Looper.getMainLooper()).idle();

		View screen = dashboard.getWindow().getDecorView();
		// NATIVE graphics mode makes this drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File png = new File("target/start.png");
		// Creates target/ if the build has not done so yet.
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}
}
