/*
 * Runs the app's launch path in Robolectric. It builds the splash, waits out its timer, and builds
 * the editor from the intent the splash started. After waiting for the tip toast, it writes each
 * screen's rendered window to a PNG and prints the paths and the toast text.
 */
package com.callatro.facebox;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, as a launcher does: the splash, then the editor that it
 * hands over to. Each screen is written as a PNG under target/. Run it with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		// /sdcard stands for the device's storage that the code names.
		new File("/sdcard").mkdirs();
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		System.out.println("splash: " + screen(splash, "splash"));

		// The splash's timer hands over after 2 seconds.
		Thread.sleep(2200);
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(splash).getNextStartedActivity();
		// Building with next gives the editor the same intent the splash started.
		Activity editor = Robolectric.buildActivity(FaceEditorActivity.class, next).setup().get();
		// This is the same 700 ms wait the editor test uses before it reads the tip toast.
		Thread.sleep(700);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("editor: " + screen(editor, "editor"));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
	}

	private static String screen(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// The decor view covers the whole window, so the PNG holds the full screen and not only
		// the content.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The file goes under target/, which the build creates; FileOutputStream creates no
		// folders.
		File file = new File("target", name + ".png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file.getAbsolutePath();
	}
}
