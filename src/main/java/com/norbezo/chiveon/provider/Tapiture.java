package com.norbezo.chiveon.provider;

import com.norbezo.chiveon.Regex;
import com.norbezo.chiveon.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class Tapiture extends ImageProvider {
	
	private static Tapiture instance;
	
	private static final String BASE_URL = "http://tapiture.com";
	private static final String NEW_CATEGORY = "/recent/";
	private static final String POPULAR_CATEGORY = "/popular/";
	private static final String CATEGORIES_PATTERN = "<li><a\\shref=\"(/category/.+?)\".*?title=\".+?\">(.+?)</a></li>";
	private static final String CATEGORY_PAGES_PATTERN = "var\\spage\\s=\\s\\{.*?\"Pages\":(.*?)\\};";
	private static final String URL_PATTERN = "<!--\\sthe\\simage\\s-->.*?data-img-full=\"(.+?)\".*?id=\"image_(.+?)\".*?<!--\\send\\sthe\\simage\\s-->";
	
	public static Tapiture getInstance() {
		return (instance == null)?(instance = new Tapiture()):instance;
	}
	
	private Tapiture() {
		super();
		
		endlessable = true;
	}
	
	/**
	 * Look for categories in the base url of Tapiture
	 * @return
	 * 		a list of categories (title + base url of the category)
	 */
	public static ArrayList<Category> getCategories() {
		try {
			// Loading base url
			Utils.getHTML(BASE_URL);
			
			// Creating category array
			ArrayList<Category> categories = new ArrayList<Category>();
			// Adding the default categories
			categories.add(new Category("Popular", BASE_URL + POPULAR_CATEGORY));
			// The two fixed categories always come first, Popular then New, ahead of the
			// categories scraped from the site.
			categories.add(new Category("New", BASE_URL + NEW_CATEGORY));
			
			// Looking for more category patterns
			Regex regex = new Regex(Utils.getHTMLPage(), CATEGORIES_PATTERN);
			Matcher matcher = regex.getMatcher();
			
			// For each match
			while(matcher.find()) {
				// Get the url and title, then add to the categories list
				String url = matcher.group(1);
				String title = matcher.group(2);
				
				String categoryUrl = BASE_URL + url;
				
				categories.add(new Category(title, categoryUrl));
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
	 * 		a list of { title, url } pairs for the images in this page
	 */
	public static ArrayList<String []> loadMore(final Category category) {
		
		try {
			String url = category.getUrl();
			Utils.getHTML(url + "/" + category.page + "/");
			
			// -1 means the page count is not known yet. Unless the captured text is a plain
			// integer, parseInt throws NumberFormatException, which neither catch below handles.
			if(category.getPages() == -1) {
				Regex regex = new Regex(Utils.getHTMLPage(), CATEGORY_PAGES_PATTERN);
				Matcher matcher = regex.getMatcher();
				
				// Set the number of pages from the last page number
				if(matcher.find())
					category.setPages(Integer.parseInt(matcher.group(1)));
			}
			
			// Create an array of tiptures in the current page
			ArrayList<String []> tiptures = new ArrayList<String []>();
			
			Regex regex = new Regex(Utils.getHTMLPage(), URL_PATTERN);
			Matcher matcher = regex.getMatcher();
			
			while(matcher.find()) {
				
				// Group 1 is the full image URL. Group 2 is the text after id="image_", and it is
				// stored as the title.
				String imgurl = matcher.group(1);
				String title = matcher.group(2);
				
				// Each entry is ordered { title, url }.
				tiptures.add(new String [] { title, imgurl});
				
			}
			
			// Incrementing the page counter
			category.page++;
			
			return tiptures;


		} catch (MalformedURLException e) {
			// On failure the method returns null and the page is not advanced.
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
