package com.norbezo.jarvis.prefs;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultString;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

/**
 * Default scope names the file after the Context's class plus "_RemotePrefs", so each activity
 * keeps separate values.
 */
@SharedPref 
public interface RemotePrefs {
	// Saves notifications that are already read
	@DefaultString("[]") String readId();

	// Boolean to check whether the remote notification system is enabled. False by default.
	@DefaultBoolean(false)
	boolean enabled();
}
