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

	/**
	 * Tapiture's page counter is one static for every category and only advances, so the pages
	 * are walked in this one method: page 1 of Popular, page 2 of Gadgets, page 3 of Style (none).
	 */
	@Test
	public void categoriesThenNextPagesAcrossCategories() {
		ArrayList<Tapiture.Category> categories = Tapiture.getCategories();
		assertEquals(4, categories.size());
		assertEquals("Popular", categories.get(0).getTitle());
		assertEquals("New", categories.get(1).getTitle());
		assertEquals("Gadgets", categories.get(2).getTitle());
		assertEquals("Style", categories.get(3).getTitle());

		Tapiture.Category popular = categories.get(0), gadgets = categories.get(2), style = categories.get(3);
		ArrayList<String[]> tips = Tapiture.loadMore(popular);
		assertEquals(3, tips.size());
		assertArrayEquals(new String[] { "red-sneakers", "http://tapiture.com/images/red-sneakers.png" }, tips.get(1));
		assertEquals(2, popular.getPages());

		tips = Tapiture.loadMore(gadgets);
		assertEquals(1, tips.size());
		assertArrayEquals(new String[] { "headphones", "http://tapiture.com/images/headphones.jpg" }, tips.get(0));
		assertEquals(2, gadgets.getPages());

		// a page without matches: no images, the page count stays unknown
		assertEquals(0, Tapiture.loadMore(style).size());
		assertEquals(-1, style.getPages());
	}

	@Test
	public void refusedHostGivesNull() {
		assertNull(Tapiture.loadMore(new Tapiture.Category("refused", "http://127.0.0.1:1")));
	}
}
