/*
 * Checks TheChive's feed and gallery parsing against StubServer. getGalleriesList(offset, count)
 * returns a slice of the feed as Gallery objects, each with its id, title, URL, image count, date
 * and the images the feed lists. getGallery reads a gallery's own page for its images and follows
 * a page that names another one in its body. The outcomes differ: a refused host gives null, a
 * page without items gives an empty list, and feed entries missing their fields are dropped.
 */
package com.norbezo.chiveon.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.norbezo.stubs.StubServer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TheChiveTest {

	@Before
	public void startServer() {
		StubServer.start();
	}

	@Test
	public void galleriesListGivesThatSliceOfTheFeed() {
		// Offset 10 and count 5 over a 12-gallery feed return only the 11th and 12th.
		List<TheChive.Gallery> galleries = TheChive.getGalleriesList(10, 5);

		assertEquals("the feed ends after the 12th gallery", 2, galleries.size());
		TheChive.Gallery gallery = galleries.get(0);
		assertEquals(1002, gallery.getId());
		assertEquals("Sunset Chasers", gallery.getTitle());
		assertEquals("http://thechive.example/2013/05/31/sunset-chasers/", gallery.getUrl());
		assertEquals(4, gallery.getCount());
		// The date is compared in milliseconds against a GregorianCalendar in the JVM's default
		// time zone.
		assertEquals(new GregorianCalendar(2013, Calendar.MAY, 31, 19, 50, 0).getTimeInMillis(), gallery.getDate());
		// Images listed in the feed carry an id, a title with their item number, and an upload
		// URL.
		ImageProvider.Image image = gallery.getImages().get(1);
		assertEquals(10022, image.getId());
		assertEquals("garden-2", image.getTitle());
		assertEquals("http://thechive.example/wp-content/uploads/garden.png", image.getUrl());
		assertEquals("Retro Arcade Nights", galleries.get(1).getTitle());
	}

	@Test
	public void galleryGivesTheImagesOfItsPage() {
		// The feed's first gallery, with its images read from its own page.
		ArrayList<ImageProvider.Image> images = TheChive.getGallery(TheChive.getGalleriesList(0, 1).get(0));

		assertEquals(3, images.size());
		// the page's title "sunset-disc-10123" takes the item number
		assertImage(3, "sunset-disc-3", "http://thechive.example/wp-content/uploads/sunset-disc.jpg", images.get(2));
	}

	@Test
	public void movedGalleryIsReadFromThePageItsBodyNames() {
		// Offset 4 picks the fifth gallery, whose page names another page.
		TheChive.Gallery rainy = TheChive.getGalleriesList(4, 1).get(0);
		assertEquals("http://thechive.example/2013/06/10/rainy-day-rooftops/", rainy.getUrl());

		// getGallery must follow that named page; its images are numbered from 1 in page order.
		ArrayList<ImageProvider.Image> images = TheChive.getGallery(rainy);

		assertEquals(2, images.size());
		assertImage(1, "rooftop-1", "http://thechive.example/wp-content/uploads/rooftop.png", images.get(0));
		// an image source without a query string is kept whole
		assertImage(2, "road-line-2", "http://thechive.example/wp-content/uploads/road-line.jpg", images.get(1));
		// a moved page naming its target without a query string
		TheChive.Gallery moved = new TheChive.Gallery(3, "moved", "http://thechive.example/2013/06/10/moved-without-query/", 2);
		assertEquals(2, TheChive.getGallery(moved).size());
	}

	@Test
	public void refusedHostGivesNullAndPageWithoutItemsGivesNoImages() {
		// The feed's answer is replaced by one entry holding only an ID; the finally restores it,
		// so other tests read the usual feed.
		StubServer.feedAnswer("[{\"ID\":1}]");
		try {
			assertTrue("a gallery without its fields", TheChive.getGalleriesList(0, 10).isEmpty());
		} finally {
			StubServer.feedAnswer(null);
		}
		// A refused connection gives null.
		assertNull(TheChive.getGallery(new TheChive.Gallery(1, "refused", "http://127.0.0.1:1/", 1)));
		// A page that answers but holds no items gives an empty list, not null.
		assertEquals(0, TheChive.getGallery(new TheChive.Gallery(2, "no items", "http://localhost/", 1)).size());
	}

	/**
	 * Compares the three fields that every parsed image must carry.
	 */
	private static void assertImage(int id, String title, String url, ImageProvider.Image image) {
		assertEquals(id, image.getId());
		assertEquals(title, image.getTitle());
		assertEquals(url, image.getUrl());
	}
}
