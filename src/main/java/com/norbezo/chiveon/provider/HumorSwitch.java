package com.norbezo.chiveon.provider;

import com.norbezo.chiveon.Regex;
import com.norbezo.chiveon.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class HumorSwitch extends ImageProvider {
	
	private static HumorSwitch instance;
	
	private static final String BASE_URL = "http://humorswitch.com/";
	private static final String CATEGORIES_PATTERN = "<li\\sid=\"menu-item.*?<a\\shref=\"http://humorswitch.com(/category/.+?)\"\\s>(.+?)</a></li>";
	private static final String CATEGORY_PAGES_PATTERN = "<span\\sclass=\"page-numbers\\sdots\">.*?>([0-9]+)</a>";
	private static final String URL_PATTERN = "<!--\\sPost\\sBegins\\s-->.*?<img.*?title=\"(.+?)\".*?src=\"(http://humorswitch.com/wp-content/uploads/.+?)\"";
	
	public static HumorSwitch getInstance() {
		return (instance == null)?(instance = new HumorSwitch()):instance;
	}
	
	private HumorSwitch() {
		super();
		
		endlessable = true;
	}
	
	/**
	 * Look for categories in the base url of HumorSwitch
	 * @return
	 * 		a list of categories (title + base url of the category)
	 */
	public ArrayList<Category> getCategories() {
		try {
			// Loading base url
			Utils.getHTML(BASE_URL);
			
			// Creating category array
			ArrayList<Category> categories = new ArrayList<Category>();
			// Adding the default category
			categories.add(new Category("Default", BASE_URL));
			
			// Looking for more category patterns
			Regex regex = new Regex(Utils.getHTMLPage(), CATEGORIES_PATTERN);
			Matcher matcher = regex.getMatcher();
			
			// For each match creating a category
			while(matcher.find()) {
				String url = matcher.group(1);
				String title = matcher.group(2);
				
				// Group 1 already starts with "/category/" and BASE_URL ends in "/": one slash is kept.
				categories.add(new Category(title, BASE_URL + url.substring(1)));
			}
			
			return categories;
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * load the next page from the passed category
	 * @param category
	 * 		the category from which you want load an image
	 * @return
	 * 		a list of images from each page (title + url of the image)
	 */
	public ArrayList<Image> loadMore(final Category category) {
		
		try {
			String url = category.getUrl();
			Utils.getHTML(url + "/" + category.page + "/");
			
			// -1 means the page count is not known yet. If the pattern does not match, it stays -1
			// and the lookup is tried again on the next call.
			if(category.getPages() == -1) {
				Regex regex = new Regex(Utils.getHTMLPage(), CATEGORY_PAGES_PATTERN);
				Matcher matcher = regex.getMatcher();
				
				// Set the number of pages from the last page number
				if(matcher.find())
					category.setPages(Integer.parseInt(matcher.group(1)));
			}
			
			// Create an array of images in the current page
			ArrayList<Image> images = new ArrayList<Image>();
			
			Regex regex = new Regex(Utils.getHTMLPage(), URL_PATTERN);
			Matcher matcher = regex.getMatcher();
			
			while(matcher.find()) {
				// In URL_PATTERN group 1 is the title and group 2 the image URL.
				String imgurl = matcher.group(2);
				String title = matcher.group(1);
				
				// Every image from this provider gets id 0.
				images.add(new Image(0, title, imgurl));
			}
			
			// Incrementing the page counter
			category.page++;
			
			return images;


		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static class Category {
		private String title;
		private String url;
		private int pages;
		// the next page to load, counted for each category
		private int page = 1;
		
		/**
		 * A new category starts with pages at -1, meaning the count is unknown.
		 */
		public Category(String title, String url) {
			this.title = title;
			this.url = url;
			
			// Setting category pages to default value -1
			setPages(-1);
		}
		
		public String getTitle() {
			return this.title;
		}
		
		public String getUrl() {
			return this.url;
		}
		
		public int getPages() {
			return this.pages;
		}
		
		public void setPages(int pages) {
			this.pages = pages;
		}
	}
}
