/*
 * Exercises the image caches against the stub HTTP server. Worker tasks download and decode images
 * into process-wide bitmap or carrier caches. JarvisImageDecoder picks a sample size from the
 * image bounds, the target JarvisImageSize and its rule flags. The carrier cache keys entries by
 * URL plus target size. A disk cache whose folder cannot be created stores nothing and returns
 * nothing, and decoding still works when the response gives no content type or length. Native
 * graphics mode lets the real PNG and JPEG bytes be decoded.
 */
package com.norbezo.jarvis.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.FrameLayout;

import com.norbezo.chiveon.TestSupport;
import com.norbezo.jarvis.widget.JarvisImageView;
import com.norbezo.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JarvisBitmapCacheTest {

	private static final String UPLOADS = "http://thechive.example/wp-content/uploads/";

	@Test
	public void preloadFillsTheBitmapCacheAndABoundViewShowsTheImage() throws Exception {
		StubServer.start();
		// The bitmap cache singleton must be initialized before preload or getInstance can use it.
		JarvisSimpleBitmapCache.initialize(RuntimeEnvironment.getApplication());
		URL url = new URL(UPLOADS + "garden.png");
		JarvisBitmapWorkerTask task = JarvisBitmapWorkerTask.preload(url);
		// The task runs in the background, so the test polls until it reports finished.
		TestSupport.waitUntil(task::isFinished);
		JarvisSimpleBitmapCache cache = JarvisSimpleBitmapCache.getInstance();
		assertTrue(cache.contains(url));
		// 120x90 read back from disk for a 60x60 target: sample size 2
		Bitmap cached = cache.get(url, new JarvisImageSize(60, 60, 0));
		// Halving the 120x90 image keeps the aspect ratio and gives 60x45.
		assertEquals(60, cached.getWidth());
		assertEquals(45, cached.getHeight());

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		JarvisImageView view = new JarvisImageView(activity);
		root.addView(view, new FrameLayout.LayoutParams(40, 40));
		// Idling the main looper runs layout, so the view has its 40x40 size before a preload is
		// bound to it.
		shadowOf(Looper.getMainLooper()).idle();
		JarvisBitmapWorkerTask.preload(new URL(UPLOADS + "arcade.png"), view, new JarvisImageSize(40, 40, 0));
		JarvisBitmapWorkerTask.preload(new URL(UPLOADS + "arcade.png")); // a plain preload leaves the view bound
		// isSetted becomes true once a bitmap has been placed in the view. The width checked is
		// the 40 given in the bound target size.
		TestSupport.waitUntil(view::isSetted);
		assertEquals(40, view.getBitmap().getWidth());
	}

	/**
	 * Returns only the inSampleSize the decoder chooses from the stream's bounds for the given
	 * target size and rule flags.
	 */
	private static int sampleSize(InputStream image, int width, int height, int rules) {
		return JarvisImageDecoder.getBitmapOptionsForImageDecoding(image, new JarvisImageSize(width, height, rules)).inSampleSize;
	}

	@Test
	public void sampleSizeFollowsTheFakeDecodeRules() throws Exception {
		byte[] wide = Files.readAllBytes(Paths.get("stubs/data/www/thechive.example/wp-content/uploads/desk-lamp.jpg"));
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// Builds a tall 30x60 PNG in memory to pair with the wide 120x90 JPEG read from the stub
		// data.
		Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		byte[] tall = png.toByteArray();
		// 120x90: no rule scales a wide image by its height, a tall one (30x60) by its width
		assertEquals(1, sampleSize(new ByteArrayInputStream(wide), 200, 200, 0));
		assertEquals(3, sampleSize(new ByteArrayInputStream(wide), 60, 30, 0));
		assertEquals(3, sampleSize(new ByteArrayInputStream(tall), 10, 10, 0));
		// Scaling by width alone gives 120 / 40 = 3, and the 1000 height is ignored.
		assertEquals(3, sampleSize(new ByteArrayInputStream(wide), 40, 1000, JarvisImageView.FLAG_FAKE_DECODE_ONLY_WIDTH));
		// Scaling by height alone gives 90 / 30 = 3.
		assertEquals(3, sampleSize(new ByteArrayInputStream(wide), 1000, 30, JarvisImageView.FLAG_FAKE_DECODE_ONLY_HEIGHT));
		// Scaling the wide image by its height gives 90 / 45 = 2, and the half-size flag doubles
		// that to 4.
		assertEquals(4, sampleSize(new ByteArrayInputStream(wide), 60, 45, JarvisImageView.FLAG_FAKE_DECODE_HALF_SIZE));
		// Scaling by width alone gives 120 / 60 = 2, and the quarter-size flag multiplies it by 4
		// to give 8.
		assertEquals(8, sampleSize(new ByteArrayInputStream(wide), 60, 1,
				JarvisImageView.FLAG_FAKE_DECODE_ONLY_WIDTH | JarvisImageView.FLAG_FAKE_DECODE_QUARTER_SIZE));
	}

	@Test
	public void carrierCacheKeepsTargetSizesApart() throws Exception {
		JarvisSimpleCarrierCache cache = new JarvisSimpleCarrierCache(RuntimeEnvironment.getApplication(), 0, 8f);
		URL url = new URL(UPLOADS + "coffee-cup.jpg");
		JarvisDecodeCarrier carrier = new JarvisDecodeCarrier(url, new JarvisImageSize(45, 45, 0));
		carrier.bitmap = Bitmap.createBitmap(45, 34, Bitmap.Config.ARGB_8888);
		cache.put(carrier);
		// An equal URL, size and flags is found, so the target size takes part in the key by
		// value.
		assertTrue(cache.contains(new JarvisDecodeCarrier(url, new JarvisImageSize(45, 45, 0))));
		// A different width, different flags or a null size each miss. This lets one URL hold
		// several decodes side by side.
		assertFalse(cache.contains(new JarvisDecodeCarrier(url, new JarvisImageSize(90, 90, 0))));
		assertFalse(cache.contains(new JarvisDecodeCarrier(url, new JarvisImageSize(45, 45, JarvisImageView.FLAG_FAKE_DECODE_HALF_SIZE))));
		assertFalse(cache.contains(new JarvisDecodeCarrier(url, null)));
	}

	@Test
	public void aCachedCarrierPreloadSucceeds() throws Exception {
		StubServer.start();
		JarvisSimpleCarrierCache.initialize(RuntimeEnvironment.getApplication());
		URL url = new URL(UPLOADS + "snowman.png");
		JarvisCarrierWorkerTask first = JarvisCarrierWorkerTask.preload(url);
		TestSupport.waitUntil(first::isFinished);
		// The flag starts true, so the assert proves the listener was called with false, not
		// merely left untouched.
		boolean[] error = { true };
		// The second preload finds the carrier cached by the first. The listener is attached only
		// after preload returns, and the test still expects it to receive the outcome.
		JarvisCarrierWorkerTask again = JarvisCarrierWorkerTask.preload(url);
		again.setOnImageLoadCompleteListener(e -> error[0] = e);
		TestSupport.waitUntil(again::isFinished);
		assertFalse(error[0]);
	}

	@Test
	public void aDiskCacheThatCannotOpenGivesNothingAndKeepsNothing() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// A plain file named blocked in both the internal and external cache folders stops any
		// folder under blocked/ from being created in either place.
		for (File dir : new File[] { app.getCacheDir(), app.getExternalCacheDir() }) {
			dir.mkdirs();
			new File(dir, "blocked").createNewFile(); // a file where the cache folder would go
		}
		JarvisCarrierCache carriers = new JarvisCarrierCache(app, "blocked/carriers", 1 << 20);
		carriers.put("k", new JarvisDecodeCarrier(new URL(UPLOADS + "garden.png"), null));
		// put returns without throwing, yet nothing can be read back or found afterwards.
		// clearCache must not throw on a cache that never opened either.
		assertNull(carriers.getCarrier("k", false));
		assertFalse(carriers.containsKey("k"));
		carriers.clearCache();
		JarvisBitmapCache bitmaps = new JarvisBitmapCache(app, "blocked/bitmaps", 1 << 20, Bitmap.CompressFormat.PNG, 100);
		bitmaps.put("k", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertNull(bitmaps.getBitmap("k", null, false));
		assertFalse(bitmaps.containsKey("k"));
		bitmaps.clearCache();
	}

	@Test
	public void aResponseWithoutTypeOrLengthTakesTheFormatFromTheUrl() throws Exception {
		byte[] png = Files.readAllBytes(Paths.get("stubs/data/www/thechive.example/wp-content/uploads/garden.png"));
		// The custom handler serves the PNG bytes from a connection that sets no headers, so
		// URLConnection reports a null content type and a length of -1.
		URL url = new URL(null, "bare:garden.png", new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL u) {
				return new URLConnection(u) {
					@Override
					public void connect() {}

					@Override
					public InputStream getInputStream() {
						return new ByteArrayInputStream(png);
					}
				};
			}
		});
		List<Integer> progress = new ArrayList<>();
		// The URL gives no host or headers, so the ".png" ending of "bare:garden.png" is the only
		// hint of the format.
		JarvisDecodeCarrier carrier = JarvisImageDecoder.decodeFile(new JarvisDecodeCarrier(url, null), false,
				new JarvisRemoteLoadingListener() {
					@Override
					public void onLoadingStart() {}

					@Override
					public void onLoadingProgress(int p) {
						progress.add(p);
					}

					@Override
					public void onLoadingEnd(boolean error) {}
				}, (width, height) -> {});
		assertEquals(120, carrier.bitmap.getWidth());
		// With the length unknown, every reported progress value must still be zero or more.
		assertTrue(progress.stream().allMatch(p -> p >= 0));
	}
}
