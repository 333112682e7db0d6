/*
 * Checks the main screen's navigation: the sliding menu with the gallery feed behind the content,
 * the gallery fragment in R.id.root, the grid and list switch, back handling, recreation and the
 * list's pinned header. Each test starts with launch, which waits until the loading spinner is
 * gone. shownGallery then polls, running a frame on each pass, until the root fragment has the
 * wanted type, title and image count. Input goes through the activity's own dispatch methods, so
 * the sliding menu receives the events as it would a user's.
 */
package com.norbezo.chiveon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbezo.jarvis.widget.JarvisListView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImageSliderActivityTest {

	private ActivityController<?> controller;
	private ImageSliderActivity activity;

	private void launch() throws Exception {
		// Touch mode is set before launch, so the views start as they would under a finger rather
		// than under keys.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		controller = TestSupport.launch();
		activity = (ImageSliderActivity) controller.get();
		// The spinner hides once the first feed load has finished, so every test starts with data
		// in place.
		TestSupport.waitUntil(() -> activity.loading.getVisibility() == View.GONE);
	}

	/** Lets the clock run, so that the pending layout and drawing happen. */
	private static void frame() {
		// Advances the main looper's clock by 20 ms and runs what falls due, such as layout and
		// animation steps that a plain idle would not reach.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private FeedFragment feed() {
		return (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.behind);
	}

	/** The fragment showing the open gallery, once its images are in its list. */
	private GenericImageListFragment shownGallery(Class<? extends Fragment> type, String title, int images)
			throws Exception {
		TestSupport.waitUntil(() -> {
			// Running a frame on each poll lets transactions and layout finish; checking the count
			// makes the wait cover the images, not just the fragment.
			frame();
			Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.root);
			return type.isInstance(f) && ((GenericImageListFragment) f).gallery.getTitle().equals(title)
					&& ((GenericImageListFragment) f).list.getAdapter() != null
					&& ((GenericImageListFragment) f).list.getAdapter().getCount() == images;
		});
		// Read again here, because the lambda cannot hand back the fragment it found.
		return (GenericImageListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.root);
	}

	private void tapGallery(int position) {
		ListView list = feed().list;
		// getChildAt takes an on-screen index, so it matches the adapter position only while the
		// feed is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
	}

	private void pressBack() {
		// A full down-and-up pair, as a real key press gives.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** Drags a finger over the window from (x, y) by (dx, dy) in ten moves. */
	private void swipe(float x, float y, float dx, float dy) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			// Move i places the finger i tenths of the way along the drag, 10 ms apart; for
			// swipe(60, 300, 200, 0), x goes 80, 100, … 260 over 100 ms, and the finger lifts 10
			// ms later at the end point.
			activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void aHorizontalSwipeOverTheGalleryOpensTheMenuTheOtherWayClosesItAVerticalOneScrolls() throws Exception {
		launch();
		activity.getSlidingMenu().showContent();
		AbsListView list = shownGallery(ImageListFragment_.class, "Morning Coffee Is Serious Business", 3).list;
		// A 100 px drag upward over the content must scroll the list, so the first row's top goes
		// negative, and must leave the menu shut.
		swipe(160, 300, 0, -100);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertTrue(list.getChildAt(0).getTop() < 0);
		// A 200 px drag to the right opens the menu, and the feed's private showMenu flag must
		// follow the menu's state.
		swipe(60, 300, 200, 0);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertTrue((Boolean) ReflectionHelpers.getField(feed(), "showMenu"));
		// The reverse drag, starting at x 260, closes it again.
		swipe(260, 300, -200, 0);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertFalse((Boolean) ReflectionHelpers.getField(feed(), "showMenu"));
	}

	@Test
	public void tappingAGalleryInTheMenuOpensItAsAListAndClosesTheMenu() throws Exception {
		launch();
		tapGallery(1);
		// The feed's second entry opens as a list of its 4 images; the action bar shows its title
		// and a count as the subtitle.
		shownGallery(ImageListFragment_.class, "Desk Setups Worth Stealing", 4);
		assertFalse(activity.getSlidingMenu().isMenuShowing());
		assertEquals("Desk Setups Worth Stealing", activity.getSupportActionBar().getTitle());
		assertEquals("4 images", activity.getSupportActionBar().getSubtitle());
	}

	@Test
	public void switchItemsShowTheGalleryAsGridOrListAndLaterGalleriesKeepTheMode() throws Exception {
		launch();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_switch_grid));
		// Switching to grid shows the current gallery again as a grid, and that mode carries over
		// to the next gallery tapped.
		shownGallery(ImageGridFragment_.class, "Morning Coffee Is Serious Business", 3);
		tapGallery(1);
		shownGallery(ImageGridFragment_.class, "Desk Setups Worth Stealing", 4);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_switch_list));
		shownGallery(ImageListFragment_.class, "Desk Setups Worth Stealing", 4);
		// Tapping gallery 1 closed the menu, so it is reopened before the next tap.
		activity.getSlidingMenu().showMenu();
		tapGallery(2);
		shownGallery(ImageListFragment_.class, "Blink And You Will Miss It", 2);
	}

	@Test
	public void backOpensTheMenuAndBackOnTheMenuFinishes() throws Exception {
		launch();
		activity.getSlidingMenu().showContent();
		// With the content showing, the first back opens the menu instead of finishing.
		pressBack();
		assertTrue(activity.getSlidingMenu().isMenuShowing());
		assertFalse(activity.isFinishing());
		pressBack();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreatedActivityKeepsTitleAndSubtitleAndHidesTheSpinner() throws Exception {
		launch();
		tapGallery(1);
		// recreate destroys and rebuilds the activity, passing the saved state on as a
		// configuration change would.
		controller.recreate();
		final ImageSliderActivity recreated = (ImageSliderActivity) controller.get();
		assertTrue(recreated != activity);
		assertEquals(View.GONE, recreated.loading.getVisibility());
		// Switched so that feed() and shownGallery read the new activity's fragments.
		activity = recreated;
		// the new feed loads its first page when the menu opens; with the title lost, it would open its first gallery
		recreated.getSlidingMenu().showMenu();
		TestSupport.waitUntil(() -> {
			frame();
			// A frame runs on each poll so the feed's load and layout can complete.
			return feed().list.getAdapter().getCount() == 11;
		});
		assertEquals("Desk Setups Worth Stealing", recreated.getSupportActionBar().getTitle());
		assertEquals("4 images", recreated.getSupportActionBar().getSubtitle());
		shownGallery(ImageListFragment_.class, "Desk Setups Worth Stealing", 4);
	}

	@Test
	public void pinnedHeaderShowsTheTitleOfTheTopImageAndFollowsScrolling() throws Exception {
		launch();
		activity.getSlidingMenu().showContent();
		JarvisListView list = (JarvisListView) shownGallery(ImageListFragment_.class,
				"Morning Coffee Is Serious Business", 3).list;
		// The pinned header and its visibility flag are private fields of JarvisListView, so they
		// are read by reflection.
		View header = ReflectionHelpers.getField(list, "mHeaderView");
		TextView title = header.findViewById(R.id.jarvis_listview_header_title);
		assertTrue((Boolean) ReflectionHelpers.getField(list, "mHeaderViewVisible"));
		// The header names the top image by title with its item number, as in coffee-cup-1.
		assertEquals("coffee-cup-1", title.getText().toString());
		// Scrolling one pixel past the first row's height puts row 1 at the top, and the header
		// must switch to its title.
		list.scrollListBy(list.getChildAt(0).getHeight() + 1);
		assertEquals(1, list.getFirstVisiblePosition());
		assertEquals("desk-lamp-2", title.getText().toString());
	}
}
