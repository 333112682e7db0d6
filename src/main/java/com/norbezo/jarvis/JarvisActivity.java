/*
 * Adds two helpers to SlidingFragmentActivity: filling the menu behind the content and fetching
 * the action bar's themed context.
 */
package com.norbezo.jarvis;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;

import com.slidingmenu.lib.app.SlidingFragmentActivity;

/**
 * Base activity of the library: an ActionBarSherlock activity with an optional sliding menu.
 * Without enableSlidingView it is a plain activity whose menu stays empty and hidden.
 */
public class JarvisActivity extends SlidingFragmentActivity {

	/**
	 * Inflates the layout with the given theme and makes it the sliding menu's view.
	 *
	 * @param layout the menu layout
	 * @param unused not read
	 * @param theme the theme the menu is inflated with
	 */
	public void enableSlidingView(int layout, int unused, int theme) {
		// Wrapping this activity gives the inflated views the given theme instead of the
		// activity's own.
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, theme));
		// With a null parent, the root's layout attributes from XML are not applied.
		setBehindContentView(inflater.inflate(layout, null));
	}

	/**
	 * The action bar's themed context, for views that should match the action bar.
	 */
	public Context getThemedContext() {
		return getSupportActionBar().getThemedContext();
	}

}
