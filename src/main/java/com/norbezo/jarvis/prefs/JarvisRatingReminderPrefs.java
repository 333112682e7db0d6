package com.norbezo.jarvis.prefs;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultInt;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultLong;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * UNIQUE scope stores these in one file named after the interface, shared by every Context.
 */
@SharedPref(SharedPref.Scope.UNIQUE) 
public interface JarvisRatingReminderPrefs {
	// How many runs are left before the rating dialog is shown
	@DefaultLong(0)
	long runCount();
	
	// How many times we asked and the user did not rate this app 
	@DefaultInt(0)
	int noCount();
	
	// set to true if user never wants to rate
	@DefaultBoolean(false)
	boolean never();
	
	// set to true if user has rated
	@DefaultBoolean(false)
	boolean rated();
}
