/*
 * Starts whichever activity the manifest marks as launcher, so the test needs no change when that
 * activity changes. Robolectric runs its whole lifecycle; the main looper is then drained, and the
 * decor view is drawn into a bitmap that is written out as a PNG file.
 */
package com.velvera.threesixtyus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: the host's part only. It starts the manifest's launcher activity
 * under Robolectric, draws what the screen shows and saves it as target/screenshot.png.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The class name comes from the launch intent's component. With no launcher activity,
		// getLaunchIntentForPackage returns null and this line throws a NullPointerException.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Runs the messages posted during setup before drawing, so the screenshot shows their
		// effect.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = activity.getWindow().getDecorView();
		// Uses the size the decor view got from layout during setup(); a zero width or height
		// would make createBitmap throw IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// Relative to the working directory, so the target folder must already exist or
		// FileOutputStream throws FileNotFoundException.
		File file = new File("target/screenshot.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so Android ignores the quality argument 100 here.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of " + launcher.getSimpleName() + ": " + file);
	}
}
