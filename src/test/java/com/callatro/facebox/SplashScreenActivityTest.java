/*
 * Checks SplashScreenActivity. Its picture depends on the display height, and it starts
 * FaceEditorActivity and finishes either when its timer fires or when the picture is tapped, never
 * twice. Every splash built is kept in mSplashes, so the @After method can cancel each one's
 * mTimer.
 */
package com.callatro.facebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {
	private final ArrayList<SplashScreenActivity> mSplashes = new ArrayList<SplashScreenActivity>();

	private SplashScreenActivity splash() {
		// Every splash goes in the list, so even one a test only builds has its timer cancelled.
		mSplashes.add(Robolectric.buildActivity(SplashScreenActivity.class).setup().get());
		return mSplashes.get(mSplashes.size() - 1);
	}

	/** A timer left running would start the editor in a later test. */
	@After
	public void cancelTimers() {
		for (SplashScreenActivity splash : mSplashes)
			splash.mTimer.cancel();
	}

	private static Intent waitForTimer(SplashScreenActivity splash) throws Exception {
		// The timer fires after 2 seconds, so 2300 ms leaves a margin; the looper then runs what
		// the timer posted.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(splash).getNextStartedActivity();
	}

	private static int splashColor(SplashScreenActivity splash) {
		ImageView view = (ImageView) splash.findViewById(R.id.ImageView);
		// The top-left pixel is enough to tell the splash pictures apart.
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
	}

	@Test
	public void timerOpensEditorAndFinishes() throws Exception {
		SplashScreenActivity splash = splash();
		assertEquals(0xff1a237e, splashColor(splash));
		// Nothing starts before the timer fires.
		assertNull(shadowOf(splash).getNextStartedActivity());

		Intent next = waitForTimer(splash);
		assertEquals(FaceEditorActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void rotationOpensEditorOnce() throws Exception {
		ActivityController<SplashScreenActivity> controller = Robolectric.buildActivity(SplashScreenActivity.class).setup();
		mSplashes.add(controller.get());
		// recreate() replaces the activity, as a rotation does, and both instances go in
		// mSplashes. Only one editor start may follow.
		controller.recreate();
		mSplashes.add(controller.get());

		assertEquals(FaceEditorActivity.class.getName(), waitForTimer(controller.get()).getComponent().getClassName());
		// A second started intent would mean the first instance's timer fired as well.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void backIsSwallowedAndTapOpensEditorOnce() throws Exception {
		SplashScreenActivity splash = splash();
		// A Back down and up leave the splash open.
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(splash.isFinishing());

		splash.findViewById(R.id.ImageView).performClick();
		assertEquals(FaceEditorActivity.class.getName(),
				shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// The tap cancelled the timer, so it starts nothing more.
		assertNull(waitForTimer(splash));
	}

	@Test
	public void splashImageFollowsDisplayHeight() {
		// Only the height differs, so the splash picture is chosen by display height.
		RuntimeEnvironment.setQualifiers("w480dp-h800dp");
		assertEquals(0xff4a148c, splashColor(splash()));
		RuntimeEnvironment.setQualifiers("w480dp-h854dp");
		assertEquals(0xff004d40, splashColor(splash()));
	}
}
