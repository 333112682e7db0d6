/*
 * Robolectric tests of the feed list's paging and refresh. Each test launches the activity and
 * waits for the first page. It then scrolls a list height at a time and runs the main looper with
 * frame(), so layout asks for the pending row and finished loads are delivered. StubServer's
 * request log counts the feed fetches, and its feed answer lets a test make them fail.
 */
package com.norbezo.chiveon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;

import com.norbezo.chiveon.provider.TheChive;
import com.norbezo.stubs.StubServer;

import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class FeedFragmentTest {

	private static final String FEED = "/chive/fetch-feedsV2.php";

	private ImageSliderActivity activity;
	private FeedFragment feed;

	private void launch() throws Exception {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		activity = (ImageSliderActivity) TestSupport.launch().get();
		feed = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.behind);
		TestSupport.waitUntil(() -> activity.loading.getVisibility() == View.GONE);
	}

	/** Lets the clock run, so that the pending layout and drawing happen. */
	private static void frame() {
		// Advancing the clock by 20 ms runs the main-thread work that is due, such as layout and
		// finished task results.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private String title(int position) {
		return ((TheChive.Gallery) feed.list.getAdapter().getItem(position)).getTitle();
	}

	@Test
	public void scrollingToTheEndLoadsPagesUntilOneComesBackEmpty() throws Exception {
		launch();
		// Clearing the log makes the count below cover only the pages loaded by scrolling.
		StubServer.requests().clear();
		// Two feed requests after the first page: one adds two galleries and the second ends the
		// paging, leaving 12 rows with no pending row.
		TestSupport.waitUntil(() -> {
			feed.list.scrollListBy(feed.list.getHeight());
			frame();
			return StubServer.count(FEED) == 2 && feed.list.getAdapter().getCount() == 12;
		});
		ListAdapter adapter = feed.list.getAdapter();
		assertEquals("Garden Gnomes Gone Wild", title(9));
		assertEquals("Sunset Chasers", title(10));
		assertEquals("Retro Arcade Nights", title(11));
		// Further scrolling must start no load once the pending row is gone.
		for (int i = 0; i < 5; i++) {
			feed.list.scrollListBy(feed.list.getHeight());
			frame();
		}
		assertEquals("no pending row and no further request", 12, adapter.getCount());
		assertEquals(2, StubServer.count(FEED));
	}

	@Test
	public void aFailingFeedEndsThePagingAndKeepsTheRows() throws Exception {
		launch();
		// The finally block resets the answer even when the wait fails, so later tests see the
		// normal feed.
		StubServer.feedAnswer("<html>Internal Server Error</html>");
		try {
			TestSupport.waitUntil(() -> {
				feed.list.scrollListBy(feed.list.getHeight());
				frame();
				// Ten rows means the failed load removed the pending row and added nothing.
				return feed.list.getAdapter().getCount() == 10;
			});
		} finally {
			StubServer.feedAnswer(null);
		}
		assertEquals("Garden Gnomes Gone Wild", title(9));
		assertEquals("Morning Coffee Is Serious Business", activity.getSupportActionBar().getTitle());
	}

	private Menu optionsMenu() {
		// Builds the menu the way the activity's panel calls do, so item visibility follows the
		// current sliding-menu state.
		Menu menu = new RoboMenu(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	@Test
	public void refreshShowsOnlyWithTheMenuOpenAndReloadsFromTheFirstPage() throws Exception {
		launch();
		assertTrue(optionsMenu().findItem(R.id.menu_refresh_feed).isVisible());
		activity.getSlidingMenu().showContent();
		assertFalse(optionsMenu().findItem(R.id.menu_refresh_feed).isVisible());
		activity.getSlidingMenu().showMenu();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.menu_refresh_feed).isVisible());

		// Loads to the end first, so the refresh must really drop the later pages.
		TestSupport.waitUntil(() -> {
			feed.list.scrollListBy(feed.list.getHeight());
			frame();
			return feed.list.getAdapter().getCount() == 12;
		});
		StubServer.requests().clear();
		assertTrue(activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.menu_refresh_feed)));
		// Eleven rows means the first page again plus a fresh pending row, from a single feed
		// request.
		TestSupport.waitUntil(() -> {
			frame();
			return feed.list.getAdapter().getCount() == 11;
		});
		assertEquals(1, StubServer.count(FEED));
		assertEquals("Morning Coffee Is Serious Business", title(0));
		assertNull("pending row", feed.list.getAdapter().getItem(10));
	}
}
