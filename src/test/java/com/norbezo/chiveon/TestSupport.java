/*
 * Shared helpers for the app tests. launch starts StubServer and then the app as the launcher
 * would, and waitUntil keeps the main looper running while background threads finish. Tests call
 * launch first and then poll with waitUntil, because loads run off the main thread and post their
 * results back to it.
 */
package com.norbezo.chiveon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norbezo.stubs.StubServer;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as Android does and waits for its background work. */
public final class TestSupport {

	private TestSupport() {}

	/** Starts the stand-in server and the manifest's launcher activity. */
	public static ActivityController<? extends Activity> launch() throws Exception {
		StubServer.start();
		Context context = RuntimeEnvironment.getApplication();
		// The activity class comes from the package manager's launch intent, so these tests follow
		// whichever activity the manifest marks as launcher.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup takes the activity through create, start, resume and visible; passing the same
		// intent makes getIntent match a real start.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idle runs all main-looper work due now without advancing the clock, so delayed posts
			// still need idleFor.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// A real sleep lets worker threads progress between polls; the ten-second deadline is
			// wall-clock time, not looper time.
			Thread.sleep(20);
		}
	}
}
