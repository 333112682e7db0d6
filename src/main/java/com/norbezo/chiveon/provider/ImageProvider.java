/*
 * Shares one static width among all Images; getResizedUrl appends it as a w query value.
 */
package com.norbezo.chiveon.provider;

import java.io.Serializable;

/**
 * Base of the image sources; width is the screen width that resized image URLs ask for.
 */
public abstract class ImageProvider {

	protected boolean endlessable;

	/**
	 * Zero until setWidth runs; one value serves every provider and image.
	 */
	protected static int width;

	public static void setWidth(int width) {
		ImageProvider.width = width;
	}

	public static class Image implements Serializable {
		private static final long serialVersionUID = 1L;
		private int id;
		private String title;
		private String url;

		public Image(int id, String title, String url) {
			this.id = id;
			this.title = title;
			this.url = url;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getResizedUrl() {
			// For url "a.jpg" and width 720 this gives "a.jpg?w=720".
			return url + "?w=" + width;
		}
	}

}
