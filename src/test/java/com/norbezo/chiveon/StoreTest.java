/*
 * Checks that GalleryStore_ and ImageStore_ record starred ids and keep them for a new instance.
 * open builds each store through its Context constructor on the current application, so a test
 * never gets an instance left over from an earlier test. Two stores built the same way afterwards
 * play the part of a restart, reading what the first pair wrote.
 */
package com.norbezo.chiveon;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.chiveon.provider.TheChive;

import java.lang.reflect.Constructor;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	/**
	 * A store made as getInstance_ makes it, on this test's application. getInstance_ itself may
	 * hand back the instance an earlier test made on its own (now gone) application, since Robolectric
	 * keeps statics between tests but not the app's files.
	 */
	private static <T> T open(Class<T> store) throws Exception {
		Constructor<T> constructor = store.getDeclaredConstructor(Context.class);
		// setAccessible allows the call even when the constructor is not public.
		constructor.setAccessible(true);
		return constructor.newInstance(RuntimeEnvironment.getApplication());
	}

	@Test
	public void starredIdsAreListedAndKeptForANewStore() throws Exception {
		GalleryStore_ galleries = open(GalleryStore_.class);
		ImageStore_ images = open(ImageStore_.class);
		galleries.setGalleryStar(new TheChive.Gallery(1012, "Morning Coffee Is Serious Business", "u", 3), true);
		galleries.setGalleryStar(new TheChive.Gallery(1008, "Rainy Day Rooftops", "u", 2), true);
		// Unstarring 1012 after starring it must drop it, leaving only 1008.
		galleries.setGalleryStar(new TheChive.Gallery(1012, "Morning Coffee Is Serious Business", "u", 3), false);
		images.setGalleryStar(new ImageProvider.Image(10081, "rooftop-1", "u"), true);
		// Unstarring an image that was never starred leaves the list unchanged.
		images.setGalleryStar(new ImageProvider.Image(10082, "road-line-2", "u"), false);

		assertEquals(Arrays.asList(1008), galleries.getStarredGalleryIds());
		assertEquals(Arrays.asList(10081), images.getStarredImageIds());

		// a restart: new stores read what the old ones saved in the app's files
		assertEquals(Arrays.asList(1008), open(GalleryStore_.class).getStarredGalleryIds());
		// Only 1008 and 10081 remain for the new stores, so removals are saved as well as
		// additions.
		assertEquals(Arrays.asList(10081), open(ImageStore_.class).getStarredImageIds());
	}
}
