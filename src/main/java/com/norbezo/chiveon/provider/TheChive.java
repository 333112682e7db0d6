/*
 * Fetches gallery listings from a JSON feed and scrapes the image list of a single gallery page.
 * getGalleriesList fills the feed URL with from and count, downloads it and turns each JSON object
 * into a Gallery with its images through a custom Gson deserializer. getGallery first resolves a
 * "Moved Permanently" page through handleRedirects and then runs PATTERN over the page HTML. Both
 * page methods share the static page kept in Utils, so each getHTML call replaces the page read by
 * the one before it.
 */
package com.norbezo.chiveon.provider;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.norbezo.chiveon.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class TheChive extends ImageProvider {

	/**
	 * The base comes from the chiveon.feed system property or the default. %1$d takes from and
	 * %2$d takes count, so from 0 and count 10 end in "from_feed=0&feed_count=10".
	 */
	private static final String URL = System.getProperty("chiveon.feed", "http://203.0.113.10/")
			+ "chive/fetch-feedsV2.php?from_feed=%1$d&feed_count=%2$d";
	/**
	 * Group 1 is the digits inside a span (the item number), group 2 the title attribute and group
	 * 3 the src. Quotes may be single or double, and the reluctant .*? stops each match at the
	 * nearest following field.
	 */
	private static final String PATTERN = "class=['\"]gallery-item['\"].*?<span>([0-9]+)</span>.*?title=['\"](.+?)['\"].*?src=['\"](.+?)['\"]";

	private static final String FEED_URL = "http://feeds.feedburner.com/feedburner/ZdSV";

	public TheChive() {
		super();

		endlessable = false;
	}

	/**
	 * Get a list of gallery items from a URL
	 * 
	 * @param from
	 *            Starting gallery
	 * @param count
	 * 			Number of galleries to load
	 * @return List of galleries
	 */
	public static List<Gallery> getGalleriesList(int from, int count) {

		List<Gallery> galleries;

		try {

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(URI.create(String.format(URL, from, count)));

			HttpResponse response = httpclient.execute(httpget);

			InputStream is = response.getEntity().getContent();
			// Utils.readContent decodes the body with the platform default charset.
			String content = Utils.readContent(is);
			is.close();
			httpclient.getConnectionManager().shutdown();

			GsonBuilder builder = new GsonBuilder();
			// Keys are read by their exact upper-case names. A missing key makes get return null,
			// and the failure ends in the outer catch, which empties the whole list.
			builder.registerTypeAdapter(Gallery.class,
					new JsonDeserializer<Gallery>() {
						@Override
						public Gallery deserialize(JsonElement json,
								Type typeOfT,
								JsonDeserializationContext context)
								throws JsonParseException {

							JsonObject objGallery = json.getAsJsonObject();

							int id = objGallery.get("ID").getAsInt();
							String title = objGallery.get("TITLE")
									.getAsString();
							String url = objGallery.get("URL").getAsString();
							int count = objGallery.get("PHOTOS_NUMBER")
									.getAsInt();
							long date = 0;

							SimpleDateFormat dateFormat = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm:ss");

							// An unparseable DATE leaves date at 0 and keeps the gallery. Parsing
							// uses the device's default time zone.
							try {
								date = dateFormat.parse(
										objGallery.get("DATE").getAsString())
										.getTime();
							} catch (Exception e) {
								e.printStackTrace();
							}

							ArrayList<Image> images = new ArrayList<Image>();

							JsonArray objImages = objGallery.get("LINKS").getAsJsonArray();

							for (JsonElement element : objImages) {

								JsonObject obj = element.getAsJsonObject();

								int gid = obj.get("LINK_ID").getAsInt();
								String gtitle = obj.get("NAME").getAsString();
								String gurl = obj.get("URL").getAsString();

								// strip get parameters
								int queryIndex = gurl.indexOf('?');
								// For example, "a.jpg?w=600" becomes "a.jpg".
								if (queryIndex >= 0)
									gurl = gurl.substring(0, queryIndex);

								images.add(new Image(gid, gtitle, gurl));
							}

							Gallery gallery = new Gallery(id, title, url, count);
							gallery.setDate(date);
							gallery.setImages(images);

							return gallery;
						}
					});

			Gallery[] galleriesArray = builder.create().fromJson(content, Gallery[].class);
			// Arrays.asList returns a fixed-size list, so add or remove on the result throws
			// UnsupportedOperationException. The failure path returns a growable ArrayList.
			galleries = Arrays.asList(galleriesArray);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, whether network, JSON or a missing field, yields an empty list, never
			// null.
			galleries = new ArrayList<TheChive.Gallery>();
		}

		return galleries;
	}

	public static ArrayList<Image> getGallery(Gallery gallery) {

		try {
			// The page is downloaded twice: once inside handleRedirects and again here from the
			// resolved URL, even when that URL is unchanged.
			Utils.getHTML(handleRedirects(gallery.getUrl()));
			String html = Utils.getHTMLPage();

			ArrayList<Image> images = new ArrayList<Image>();

			Pattern pattern = Pattern.compile(PATTERN,
					Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
			Matcher matcher = pattern.matcher(html);

			while (matcher.find()) {

				// Group 1 holds only digits, but a value beyond the int range throws
				// NumberFormatException, which the final catch turns into a null result.
				int id = Integer.valueOf(matcher.group(1));
				String title = matcher.group(2);
				String url = matcher.group(3);

				// replace the number in the title with the item number
				Pattern patternTitle = Pattern.compile("-([0-9]+)");
				Matcher matcherTitle = patternTitle.matcher(title);
				if (matcherTitle.find()) {
					// Only the first "-digits" is replaced; for example, "photos-3" with id 12
					// becomes "photos-12".
					title = matcherTitle.replaceFirst("-" + id);
				}

				// link to images may have ? get param at the end
				if (url.indexOf('?') >= 0)
					url = url.substring(0, url.indexOf('?'));

				images.add(new Image(id, title, url));
			}

			return images;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Failure returns null here, whereas getGalleriesList returns an empty list.
		return null;
	}

	private static String handleRedirects(String url)
			throws MalformedURLException, IOException {
		Utils.getHTML(url);

		// handle url redirects
		if (Utils.getHTMLPage().contains("Moved Permanently")) {

			String begin = "The document has moved <A HREF=\"";
			String end = "\">";

			url = Utils.getHTMLSubstring(begin, end);
			// strip GET parameters from url (skip last char), if it has any
			if (url.contains("/?"))
				url = url.substring(0, url.indexOf("/?") + 1);
		}
		return url;
	}

	/**
	 * Two galleries are equal when id, url and date match; title, photo count and images are
	 * ignored.
	 */
	public static class Gallery implements Serializable {
		private static final long serialVersionUID = -3130975543360989984L;
		private int id;
		private int photos;
		private String title;
		private String url;
		private long date;
		private ArrayList<Image> images = new ArrayList<Image>();

		public Gallery(int id, String title, String url, int photos) {
			this.id = id;
			this.title = title;
			this.url = url;
			this.photos = photos;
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

		public int getCount() {
			return photos;
		}

		public void setImages(ArrayList<Image> images) {
			// A null list is ignored and the current list is kept, so getImages never returns
			// null.
			if (images != null) {
				this.images = images;
			}
		}

		public ArrayList<Image> getImages() {
			return this.images;
		}

		public void setDate(long date) {
			this.date = date;
		}

		public long getDate() {
			return date;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof Gallery) {
				Gallery g = (Gallery) o;
				return g.id == this.id && g.url.equals(this.url)
						&& g.date == this.date;
			} else
				return false;
		}
	}

}
