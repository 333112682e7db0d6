/*
 * Declares two boolean billing-support flags kept in one preferences file; each reads false until
 * a value is written.
 */
package com.norbezo.jarvis.billing;

import com.googlecode.androidannotations.annotations.sharedpreferences.DefaultBoolean;
import com.googlecode.androidannotations.annotations.sharedpreferences.SharedPref;

@SharedPref(SharedPref.Scope.UNIQUE)
public interface BillingPrefs {
	
	@DefaultBoolean(false)
	boolean inAppSupported();
	@DefaultBoolean(false)
	boolean subscriptionSupported();
	
}
