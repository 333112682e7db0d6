/*
 * Launches the app under Robolectric with TestSupport and checks the first screen. The feed list
 * shows the first page plus the endless adapter's pending row, with the first row's texts bound,
 * and the first gallery opens in the main area while the sliding menu shows.
 */
package com.norbezo.chiveon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.norbezo.chiveon.provider.TheChive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

	@Test
	public void launchShowsFirstFeedPageAndOpensFirstGalleryAsList() throws Exception {
		final ImageSliderActivity activity = (ImageSliderActivity) TestSupport.launch().get();
		final FeedFragment feed = (FeedFragment) activity.getSupportFragmentManager().findFragmentById(R.id.behind);
		// The loading indicator going away means the first page has arrived before the adapter is
		// read.
		TestSupport.waitUntil(() -> activity.loading.getVisibility() == View.GONE);

		ListAdapter adapter = feed.list.getAdapter();
		assertEquals("ten galleries and the pending row", 11, adapter.getCount());
		assertEquals("Garden Gnomes Gone Wild", ((TheChive.Gallery) adapter.getItem(9)).getTitle());
		// Building the row directly checks its binding without depending on scrolling or drawing.
		View row = adapter.getView(0, null, feed.list);
		assertEquals("Morning Coffee Is Serious Business", ((TextView) row.findViewById(R.id.title)).getText());
		assertEquals("3 images", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
		// Only the suffix is checked, because the relative date depends on the current time.
		assertTrue(((TextView) row.findViewById(R.id.date)).getText().toString().endsWith("ago"));
		assertTrue(activity.getSlidingMenu().isMenuShowing());

		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.root) instanceof ImageListFragment_);
		assertEquals("Morning Coffee Is Serious Business", activity.getSupportActionBar().getTitle());
		assertEquals("3 images", activity.getSupportActionBar().getSubtitle());
	}
}
