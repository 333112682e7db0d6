/*
 * Reads HumorSwitch's categories and pages through them against StubServer, which is started
 * before each test. loadMore keeps a page position in each Category, so calls on two categories
 * can interleave and each continues from its own page. getPages gives the category's page count
 * once a page has revealed it, and stays -1 otherwise.
 */
package com.norbezo.chiveon.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norbezo.stubs.StubServer;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HumorSwitchTest {

	@Before
	public void startServer() {
		StubServer.start();
	}

	/** Each category pages on its own: Funny's page 1, Default's page 1, then Funny's page 2. */
	@Test
	public void categoriesThenEachCategoryPagesFromItsFirstPage() {
		HumorSwitch site = HumorSwitch.getInstance();
		ArrayList<HumorSwitch.Category> categories = site.getCategories();
		assertEquals(3, categories.size());
		assertEquals("Default", categories.get(0).getTitle());
		assertEquals("Funny", categories.get(1).getTitle());
		assertEquals("Animals", categories.get(2).getTitle());

		HumorSwitch.Category home = categories.get(0), funny = categories.get(1);
		ArrayList<ImageProvider.Image> images = site.loadMore(funny);
		assertEquals(2, images.size());
		assertEquals("Dog grin", images.get(1).getTitle());
		// After its first page, Funny knows it has 2 pages.
		assertEquals(2, funny.getPages());

		images = site.loadMore(home);
		assertEquals(2, images.size());
		assertEquals("Office prank of the year", images.get(0).getTitle());
		assertEquals("http://humorswitch.com/wp-content/uploads/cat-nap.jpg", images.get(1).getUrl());
		assertEquals(2, home.getPages());

		// The second call on Funny reads its page 2, unaffected by the Default call in between.
		images = site.loadMore(funny);
		assertEquals(1, images.size());
		assertEquals("Cat nap champion", images.get(0).getTitle());

		// a page without matches: no images, the page count stays unknown
		HumorSwitch.Category none = new HumorSwitch.Category("None", "http://humorswitch.com/category/none");
		// A category built by hand rather than taken from getCategories, whose page holds no
		// matching items.
		assertEquals(0, site.loadMore(none).size());
		assertEquals(-1, none.getPages());
	}

	@Test
	public void refusedHostGivesNull() {
		// A refused connection gives null, unlike a page without items, which gives an empty list.
		assertNull(HumorSwitch.getInstance().loadMore(new HumorSwitch.Category("refused", "http://127.0.0.1:1")));
	}
}
