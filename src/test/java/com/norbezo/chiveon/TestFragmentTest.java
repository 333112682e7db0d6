/*
 * Hosts TestFragment_ in a bare JarvisActivity and checks its delayed image. 900 ms after the
 * fragment is added, nothing is shown yet. After a further 100 ms the image loads from StubServer,
 * is shown with MATRIX scaling, and is held in the CACHE_TYPE_ORIGINAL carrier cache.
 * JarvisSimpleCarrierCache is initialised on the activity before the fragment is added, so the
 * cache exists when the image loads.
 */
package com.norbezo.chiveon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.cache.JarvisDecodeCarrier;
import com.norbezo.jarvis.cache.JarvisSimpleCarrierCache;
import com.norbezo.jarvis.widget.JarvisImageView;
import com.norbezo.stubs.StubServer;

import java.net.URL;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestFragmentTest {

	@Test
	public void showsItsFixedImageZoomableAtOriginalSizeASecondAfterCreation() throws Exception {
		StubServer.start();
		JarvisActivity activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		JarvisSimpleCarrierCache.initialize(activity);
		TestFragment fragment = TestFragment_.builder().build();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		// 900 ms is just short of one second after creation, so the image must not be set yet.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
		JarvisImageView view = (JarvisImageView) ((ViewGroup) fragment.getView()).getChildAt(0);
		assertFalse(view.isSetted());

		// The last 100 ms reaches the one-second mark, and waitUntil then gives the network load
		// time to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TestSupport.waitUntil(view::isSetted);
		// The bitmap must have arrived and been decoded at 120 px wide.
		assertEquals(120, view.getBitmap().getWidth());
		ImageView image = (ImageView) view.findViewById(R.id.jarvis_image_view_image);
		// MATRIX scaling leaves the image's placement to a matrix the view controls, which zooming
		// needs.
		assertEquals(ImageView.ScaleType.MATRIX, image.getScaleType());
		URL url = new URL("http://imgs.xkcd.com/comics/movie_narrative_charts_large.png");
		// Looks the image up in the original-size cache, using a carrier built from the same URL
		// and null.
		assertTrue("kept at original size", JarvisSimpleCarrierCache.getInstance(JarvisSimpleCarrierCache.CACHE_TYPE_ORIGINAL)
				.contains(new JarvisDecodeCarrier(url, null)));
	}
}
