/*
 * Reads Tapiture's categories and pages through them against StubServer, which is started before
 * each test. Tapiture's methods are static, and loadMore returns each item as a two-string array:
 * a name, then an image URL. Each Category keeps its own page position, so interleaved calls each
 * resume their own category. getPages stays -1 until a page with items reveals the count.
 */
package com.norbezo.chiveon.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbezo.stubs.StubServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapitureTest {

	@Before
	public void startServer() {
		StubServer.start();
	}

	/** Each category pages on its own: Gadgets' page 1, Popular's page 1, then Gadgets' page 2. */
	@Test
	public void categoriesThenEachCategoryPagesFromItsFirstPage() {
		ArrayList<Tapiture.Category> categories = Tapiture.getCategories();
		assertEquals(4, categories.size());
		assertEquals("Popular", categories.get(0).getTitle());
		assertEquals("New", categories.get(1).getTitle());
		assertEquals("Gadgets", categories.get(2).getTitle());
		assertEquals("Style", categories.get(3).getTitle());

		Tapiture.Category popular = categories.get(0), gadgets = categories.get(2);
		ArrayList<String[]> tips = Tapiture.loadMore(gadgets);
		assertEquals(2, tips.size());
		// The first Gadgets item, from its page 1, as name and image URL.
		assertArrayEquals(new String[] { "smart-watch", "http://tapiture.com/images/smart-watch.jpg" }, tips.get(0));
		assertEquals(2, gadgets.getPages());

		tips = Tapiture.loadMore(popular);
		assertEquals(3, tips.size());
		assertArrayEquals(new String[] { "red-sneakers", "http://tapiture.com/images/red-sneakers.png" }, tips.get(1));
		// Popular also has 2 pages, learned from its first page.
		assertEquals(2, popular.getPages());

		tips = Tapiture.loadMore(gadgets);
		// The second call on Gadgets reads its page 2, which holds one item, unaffected by the
		// Popular call in between.
		assertEquals(1, tips.size());
		assertArrayEquals(new String[] { "headphones", "http://tapiture.com/images/headphones.jpg" }, tips.get(0));

		// a page without matches: no images, the page count stays unknown
		Tapiture.Category none = new Tapiture.Category("None", "http://tapiture.com/category/none");
		// A category built by hand, whose page holds no matching items.
		assertEquals(0, Tapiture.loadMore(none).size());
		assertEquals(-1, none.getPages());
	}

	@Test
	public void refusedHostGivesNull() {
		// A refused connection gives null, which tells a failure apart from an empty page.
		assertNull(Tapiture.loadMore(new Tapiture.Category("refused", "http://127.0.0.1:1")));
	}
}
