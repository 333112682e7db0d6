/*
 * Runs the app once on a 360x640 dp screen with native graphics and reports what it shows. It
 * prints the action bar's title and subtitle, then each gallery in the feed with its image count.
 * It then writes a PNG of the whole window to target/screenshot.png. After TestSupport.launch it
 * waits for the spinner to hide, then gives the images about a second of real time and of looper
 * time before drawing.
 */
package com.norbezo.chiveon;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.norbezo.chiveon.provider.TheChive;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The start command (see README): not a test, so the default test run leaves it out. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

	@Test
	public void start() throws Exception {
		final ImageSliderActivity activity = (ImageSliderActivity) TestSupport.launch().get();
		TestSupport.waitUntil(() -> activity.loading.getVisibility() == View.GONE);
		System.out.println("Action bar: " + activity.getSupportActionBar().getTitle() + " - "
				+ activity.getSupportActionBar().getSubtitle());
		ListAdapter feed = ((FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.behind)).list.getAdapter();
		// The loop ends at the first null item as well as at the count, so a null entry is never
		// cast or printed.
		for (int i = 0; i < feed.getCount() && feed.getItem(i) != null; i++) {
			TheChive.Gallery g = (TheChive.Gallery) feed.getItem(i);
			System.out.println((i + 1) + ". " + g.getTitle() + " (" + activity.getString(R.string.n_images, g.getCount()) + ")");
		}
		// Lets the images arrive and the clock run their fade-in.
		for (int i = 0; i < 20; i++) {
			Thread.sleep(50);
			// Each round sleeps 50 ms for background loads and advances the looper 50 ms for
			// posted work and fade-in steps; 20 rounds give about a second of each.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		View root = activity.getWindow().getDecorView();
		// The size is the decor view's laid-out size; createBitmap rejects a zero width or height,
		// so the window must already be laid out.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		endAnimations(root);
		root.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value of 100 has no effect on it.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/** A drawing made by hand keeps animations at their first frame, so they are ended first. */
	private static void endAnimations(View view) {
		// Each view then draws without its animation's transform; the recursion reaches every view
		// under the decor view.
		view.clearAnimation();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				endAnimations(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
