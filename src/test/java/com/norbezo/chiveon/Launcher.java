package com.norbezo.chiveon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListAdapter;

import com.norbezo.chiveon.provider.TheChive;

import java.io.File;
import java.io.FileOutputStream;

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
		for (int i = 0; i < feed.getCount() && feed.getItem(i) != null; i++) {
			TheChive.Gallery g = (TheChive.Gallery) feed.getItem(i);
			System.out.println((i + 1) + ". " + g.getTitle() + " (" + activity.getString(R.string.n_images, g.getCount()) + ")");
		}
		Thread.sleep(1500);
		TestSupport.waitUntil(() -> true);
		View root = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}
}
