/*
 * Runs the app's launcher screen inside a Robolectric test and records what it shows. setup()
 * takes the activity through its creation lifecycle. The test then polls until the device list's
 * progress bar is hidden, walks the window's view tree to print every visible non-empty text, and
 * draws the whole window into a bitmap saved as a PNG. The qualifiers fix the screen at 360 by 640
 * dp at xhdpi, which is 720 by 1280 pixels.
 */
package com.dorvivio.diskdiggerpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android's launcher would, with Robolectric as the host: builds the launcher
 * activity through its lifecycle, lets its device list finish, prints the texts on the screen and
 * writes a screenshot to target/start-screen.png.
 *   mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
	@Test
	public void start() throws Exception {
		ActivityController<DiskDiggerActivity> controller = Robolectric.buildActivity(DiskDiggerActivity.class).setup();
		DiskDiggerActivity activity = controller.get();
		// The device list runs "mount" on a thread of its own and posts its result back.
		for (int i = 0; i < 100 && activity.findViewById(com.recover.formattedsdcardgk.R.id.progressBar1).getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
		View root = activity.getWindow().getDecorView();
		printTexts(root);

		// The decor view is laid out by now, so its width and height cover the whole window.
		// NATIVE graphics mode makes the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The relative path resolves against the working directory, and the target directory must
		// already exist for the stream to open.
		File out = new File("target/start-screen.png");
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("Screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Walks depth-first in child order. A view that is not VISIBLE hides its whole subtree,
	 * children included.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
