/*
 * Tests JarvisImageView and JarvisGifImageView end to end against StubServer with native graphics.
 * Each test adds a view of fixed size to a fresh activity so it is measured and decodes to fit. It
 * then waits on isSetted or on the child views (progress, error and retry, placeholder, image)
 * that change while loading. The carrier caches are rebuilt before every test through reflection.
 * Other checks read a private cache field or scan live threads to observe caching and the GIF
 * loop.
 */
package com.norbezo.jarvis.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norbezo.chiveon.R;
import com.norbezo.chiveon.TestSupport;
import com.norbezo.jarvis.cache.JarvisSimpleCarrierCache;
import com.norbezo.jarvis.gif.GifDecoder;
import com.norbezo.stubs.StubServer;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JarvisImageViewTest {

	/**
	 * Base for image paths; StubServer.count is keyed by the path part only.
	 */
	private static final String UPLOADS = "http://thechive.example/wp-content/uploads/";
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Done before the activity is built so that views created in it use the new caches.
		newCarrierCaches();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(new FrameLayout(activity));
	}

	/** Carrier caches of this test's own folder (an earlier test's may be gone). */
	private static void newCarrierCaches() throws Exception {
		// Both static instance fields are set to null so that initialize, called next, creates new
		// instances instead of reusing old ones.
		for (String name : new String[] { "instanceOptimized", "instanceOriginal" }) {
			Field f = JarvisSimpleCarrierCache.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, null);
		}
		JarvisSimpleCarrierCache.initialize(RuntimeEnvironment.getApplication());
	}

	private JarvisImageView add(AttributeSet attrs, int width, int height) {
		JarvisImageView view = new JarvisImageView(activity, attrs);
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(width, height));
		// Runs the layout pass queued by addView, so the view is measured before the test calls
		// loadBitmap.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private static ImageView child(JarvisImageView view, int id) {
		return (ImageView) view.findViewById(id);
	}

	private static Bitmap shown(ImageView view) {
		Drawable d = view.getDrawable();
		// Returns null for a resource drawable or no drawable, which lets tests tell a bitmap
		// placeholder from a resource one.
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
	}

	@Test
	public void loadShowsProgressThenImageAtViewSizeAndCachesItInMemoryAndOnDisk() throws Exception {
		URL url = new URL(UPLOADS + "desk-lamp.jpg");
		JarvisImageView view = add(null, 45, 45);
		view.loadBitmap(url);
		View progress = view.findViewById(R.id.jarvis_image_view_progress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		TestSupport.waitUntil(view::isSetted);
		assertEquals(View.GONE, progress.getVisibility());
		// 120x90 into a 45x45 box: sample size 2
		assertEquals(60, view.getBitmap().getWidth());
		// Baseline taken after the first load; the two reloads below must leave it unchanged.
		int asked = StubServer.count("/wp-content/uploads/desk-lamp.jpg");

		Field memory = JarvisSimpleCarrierCache.class.getDeclaredField("mCache");
		memory.setAccessible(true);
		// from memory, then with memory emptied from disk
		for (int i = 0; i < 2; i++) {
			// Pass 0 is served from memory; the evictAll at the end of each pass empties memory,
			// so pass 1 must come from disk.
			JarvisImageView again = add(null, 45, 45);
			again.loadBitmap(url);
			TestSupport.waitUntil(again::isSetted);
			assertEquals(60, again.getBitmap().getWidth());
			((LruCache<?, ?>) memory.get(JarvisSimpleCarrierCache.getInstance())).evictAll();
		}
		assertEquals("the server is not asked again", asked, StubServer.count("/wp-content/uploads/desk-lamp.jpg"));
	}

	@Test
	public void aUrlLoadingInTwoViewsAtOnceOrAgainAfterACancelShowsInEach() throws Exception {
		URL url = new URL(UPLOADS + "sunset-disc.jpg");
		URL coffee = new URL(UPLOADS + "coffee-cup.jpg");
		JarvisImageView first = add(null, 45, 45);
		JarvisImageView second = add(null, 45, 45);
		JarvisImageView back = add(null, 45, 45);
		// the first loads are still running when the others ask
		StubServer.slow(300);
		try {
			first.loadBitmap(url);
			second.loadBitmap(url);
			// a row recycled for another image and back: its first load of coffee was cancelled
			back.loadBitmap(coffee);
			// Loading another URL into the same view cancels its coffee load, and the next line
			// asks for coffee again.
			back.loadBitmap(new URL(UPLOADS + "rooftop.png"));
			back.loadBitmap(coffee);
			TestSupport.waitUntil(() -> first.isSetted() && second.isSetted() && back.isSetted());
		} finally {
			StubServer.slow(0);
		}
		assertEquals(View.GONE, first.findViewById(R.id.jarvis_image_view_error).getVisibility());
		assertEquals(View.GONE, second.findViewById(R.id.jarvis_image_view_error).getVisibility());
		// The width tells the last requested image, coffee, apart from rooftop.
		assertEquals(80, back.getBitmap().getWidth());
	}

	@Test
	public void animatedGifPlaysItsFrames() throws Exception {
		final JarvisImageView view = add(null, 64, 64);
		view.loadBitmap(new URL(UPLOADS + "blink.gif"));
		// Non-null is checked first because nothing is shown until a frame is decoded; (32,24)
		// lies inside the square, yellow on frame 0 and blue on frame 1.
		TestSupport.waitUntil(() -> view.getBitmap() != null && view.getBitmap().getPixel(32, 24) == 0xFFFFFF00);
		TestSupport.waitUntil(() -> view.getBitmap().getPixel(32, 24) == 0xFF0000FF);
	}

	@Test
	public void failedLoadRetriesOnceThenTheRetryButtonLoadsAgain() throws Exception {
		JarvisImageView view = add(null, 45, 45);
		int[] told = new int[1];
		view.loadBitmap(new URL("http://thechive.example/missing.png"), error -> told[0]++);
		final View retry = view.findViewById(R.id.jarvis_image_view_error);
		TestSupport.waitUntil(() -> {
			// Each poll advances the main looper by 50 ms, so a retry posted with a delay there
			// can run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return retry.getVisibility() == View.VISIBLE;
		});
		// each attempt asks once: the bounds read on the first answer fails
		assertEquals("one automatic retry", 2, StubServer.count("/missing.png"));
		assertEquals("the callback hears the retry too", 2, told[0]);

		// The click hides the error view at once and starts a third request.
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		TestSupport.waitUntil(() -> StubServer.count("/missing.png") > 2);
	}

	@Test
	public void placeholdersShowUntilTheImageArrives() throws Exception {
		JarvisImageView res = add(null, 45, 45);
		res.setPlaceholderResource(R.drawable.ribbon);
		res.loadBitmap(new URL(UPLOADS + "garden.png"));
		ImageView resPlaceholder = child(res, R.id.jarvis_image_view_placeholder);
		// Only a resource is set so far, so the placeholder holds no bitmap drawable.
		assertFalse(resPlaceholder.getDrawable() instanceof BitmapDrawable);
		TestSupport.waitUntil(res::isSetted);
		// Once the image arrives, the placeholder no longer shows a bitmap.
		assertNull(shown(resPlaceholder));

		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		res.setPlaceholderBitmap(bitmap);
		res.loadBitmap(new URL(UPLOADS + "arcade.png"));
		assertSame("a bitmap wins over the resource", bitmap, shown(resPlaceholder));
		TestSupport.waitUntil(res::isSetted);

		// the main load is no image, so only the placeholder arrives
		JarvisImageView url = add(null, 45, 45);
		url.setPlaceholderUrl(new URL(UPLOADS + "rooftop.png"));
		url.loadBitmap(new URL("http://localhost/files/sample.bin"));
		final ImageView urlPlaceholder = child(url, R.id.jarvis_image_view_placeholder);
		TestSupport.waitUntil(() -> shown(urlPlaceholder) != null);
		assertEquals(40, shown(urlPlaceholder).getWidth());
	}

	/** Pointers on the line y = 150, at the given x. */
	private static void touch(View v, int action, float... x) {
		// Builds one MotionEvent with one pointer per x; pointer ids are the array indexes, so id
		// 1 is always the second finger.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[x.length];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[x.length];
		for (int i = 0; i < x.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = x[i];
			at[i].y = 150;
		}
		// The event is dispatched to the given view directly, with no routing through its parent.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private static float matrix(ImageView v, int index) {
		float[] m = new float[9];
		// In the 3x3 matrix, index 0 is the x scale and index 2 the x translation.
		v.getImageMatrix().getValues(m);
		return m[index];
	}

	@Test
	public void zoomableFromLayoutPinchesBetweenMinAndMaxZoomAndDragPans() throws Exception {
		JarvisImageView view = add(Robolectric.buildAttributeSet().addAttribute(R.attr.zoomable, "true")
				.addAttribute(R.attr.minZoom, "0.5").addAttribute(R.attr.maxZoom, "2").build(), 300, 300);
		view.loadBitmap(new URL(UPLOADS + "road-line.jpg"));
		TestSupport.waitUntil(view::isSetted);
		ImageView image = child(view, R.id.jarvis_image_view_image);
		// 100x75 fitted into 300x300: scale 3
		assertEquals(3f, matrix(image, 0), 0.01f);
		// Action index bits that name the second pointer for POINTER_DOWN and POINTER_UP.
		int pointer2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		touch(image, MotionEvent.ACTION_DOWN, 100);
		touch(image, MotionEvent.ACTION_POINTER_DOWN | pointer2, 100, 200);
		// The spread grows from 100 to 500, then to 2300 pixels, far past 2x, so the scale stops
		// at maxZoom 2 times the fitted 3, which is 6.
		touch(image, MotionEvent.ACTION_MOVE, -100, 400);
		touch(image, MotionEvent.ACTION_MOVE, -1000, 1300);
		assertEquals("max zoom", 6f, matrix(image, 0), 0.01f);
		// The factor is taken from the previous move (2300 down to 400, under 0.2), not from the
		// first touch, so the scale stops at minZoom 0.5 times 3, which is 1.5.
		touch(image, MotionEvent.ACTION_MOVE, -50, 350);
		assertEquals("min zoom", 1.5f, matrix(image, 0), 0.01f);
		touch(image, MotionEvent.ACTION_MOVE, -1000, 1300);
		// Lifting the second finger leaves a one-finger drag that starts from x = -1000.
		touch(image, MotionEvent.ACTION_POINTER_UP | pointer2, -1000, 1300);
		float x = matrix(image, 2);
		// Moving the remaining finger by +50 must shift the x translation by the same 50.
		touch(image, MotionEvent.ACTION_MOVE, -950);
		assertEquals("drag", x + 50, matrix(image, 2), 0.01f);
	}

	@Test
	public void layoutAttributesTakeEffect() throws Exception {
		URL url = new URL(UPLOADS + "desk-lamp.jpg");
		// square_width makes the height follow the width, so the 45x100 box measures 45 tall.
		JarvisImageView view = add(Robolectric.buildAttributeSet().addAttribute(R.attr.format, "square_width|center_inside")
				.addAttribute(R.attr.progressEnabled, "false").addAttribute(R.attr.animationEnabled, "false")
				.addAttribute(R.attr.decodeOriginalSize, "true").build(), 45, 100);
		view.loadBitmap(url);
		assertEquals(View.GONE, view.findViewById(R.id.jarvis_image_view_progress).getVisibility());
		TestSupport.waitUntil(view::isSetted);
		assertEquals(45, view.getMeasuredHeight());
		ImageView image = child(view, R.id.jarvis_image_view_image);
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, image.getScaleType());
		assertNull(image.getAnimation());
		// decodeOriginalSize keeps the source's full 120-pixel width instead of a sampled one.
		assertEquals(120, view.getBitmap().getWidth());

		// width only, half size: 120 / (60 / 2) = 4
		JarvisImageView fake = add(Robolectric.buildAttributeSet().addAttribute(R.attr.fakeDecodeRules, "only_width|half_size").build(), 60, 60);
		fake.loadBitmap(url);
		TestSupport.waitUntil(fake::isSetted);
		assertEquals(30, fake.getBitmap().getWidth());

		// a scale flag alone: the view takes its given size
		JarvisImageView fit = add(Robolectric.buildAttributeSet().addAttribute(R.attr.format, "fit").build(), 45, 60);
		assertEquals(60, fit.getMeasuredHeight());
		assertEquals(ImageView.ScaleType.FIT_XY, child(fit, R.id.jarvis_image_view_image).getScaleType());
	}

	@Test
	public void ofTwoLoadsBeforeTheFirstMeasureOnlyTheLastRuns() throws Exception {
		// Baseline, so the assertion compares only this test's requests.
		int asked = StubServer.count("/wp-content/uploads/snowman.png");
		JarvisImageView view = new JarvisImageView(activity);
		// The view is not attached or measured yet, so the first load is held and the second
		// replaces it; snowman is never requested.
		view.loadBitmap(new URL(UPLOADS + "snowman.png"));
		view.loadBitmap(new URL(UPLOADS + "garden.png"));
		((FrameLayout) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(45, 45));
		TestSupport.waitUntil(view::isSetted);
		assertEquals(asked, StubServer.count("/wp-content/uploads/snowman.png"));
	}

	private static Set<Thread> gifLoops() {
		// Live threads whose stack has a run frame in a nested or anonymous class of
		// JarvisGifImageView count as GIF loops.
		return Thread.getAllStackTraces().entrySet().stream().filter(e -> Arrays.stream(e.getValue()).anyMatch(f ->
				f.getMethodName().equals("run") && f.getClassName().startsWith(JarvisGifImageView.class.getName() + "$")))
				.map(Map.Entry::getKey).collect(Collectors.toSet());
	}

	@Test
	public void aGifPlaysOnWhenAskedAgainAndAStoppedOneEndsForTheNext() throws Exception {
		GifDecoder blink = new GifDecoder();
		try (FileInputStream in = new FileInputStream("stubs/data/www/thechive.example/wp-content/uploads/blink.gif")) {
			blink.read(in);
		}
		// Loop threads that already exist are removed below, so only this view's are counted.
		Set<Thread> others = gifLoops();
		JarvisGifImageView view = new JarvisGifImageView(activity);
		view.playGif(blink);
		// The no-argument call is made while the first play is running; the frames must still go
		// on alternating blue and yellow.
		view.playGif();
		TestSupport.waitUntil(() -> shown(view) != null && shown(view).getPixel(16, 12) == 0xFF0000FF);
		TestSupport.waitUntil(() -> shown(view).getPixel(16, 12) == 0xFFFFFF00);
		view.stopGif();
		view.playGif(blink);
		// Gives the stopped loop time to end before the threads are counted.
		Thread.sleep(400);
		Set<Thread> loops = gifLoops();
		loops.removeAll(others);
		assertEquals("one loop thread", 1, loops.size());
		view.stopGif();
	}
}
