/*
 * Starts the crash reporter and the analytics tracker, then sends page views and events to the
 * tracker. enableAnalytics must run first: it sets a static flag that both tracking methods check
 * before they start.
 */
package com.norbezo.jarvis.reporters;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings.Secure;

import com.crittercism.NotificationActivity;
import com.crittercism.app.Crittercism;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import org.json.JSONObject;

public class JarvisReporter {

	/**
	 * Set to true by enableAnalytics and never reset; while false, both tracking methods throw a
	 * RuntimeException.
	 */
	private static boolean GAinitialized = false;

	
	public static boolean enableCrittercism(final Context ctx, final String appId) {
		return enableCrittercism(ctx, appId, new JSONObject());
	}
	
	/**
	 * Enable Crittercism.
	 * 
	 * @param ctx the current Application Context
	 * @param appId a non-null Crittercism App Id
	 * @param config a JSONObject containing Crittercism Settings 
	 * @return true if last start of the app was crashed otherwise false
	 */
	public static boolean enableCrittercism(final Context ctx, final String appId, JSONObject config){
		ComponentName component = new ComponentName(ctx, NotificationActivity.class);
		// The notification activity component is enabled before init; DONT_KILL_APP keeps the
		// running process alive through the state change.
		ctx.getPackageManager().setComponentEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		boolean crashed = Crittercism.init(ctx, appId, config);
		try {
			// Any exception while reading or setting the Android ID is swallowed, so the init
			// result is still returned.
			Crittercism.setUsername(Secure.getString(ctx.getContentResolver(), Secure.ANDROID_ID));
		} catch (Exception ex) {}
		return crashed;
	}

	public static void enableAnalytics(final Context context, String analyticsId) {
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		tracker.startNewSession(analyticsId, 20, context);
		
		GAinitialized = true;
	}

	
	public static void GATrackPageView(final String name){
		if(!GAinitialized)
			throw new RuntimeException("Google Analytics not initialized");
		// Each call starts a thread of its own, so the caller is not blocked by the tracker;
		// nothing waits for or keeps the thread.
		Thread t = new Thread(new Runnable() {
			public void run() {
				GoogleAnalyticsTracker.getInstance().trackPageView(name);
			}
		});
		t.start();
	}
	
	public static void GATrackEvent(final String category, final String action, final String label, final int value){
		if(!GAinitialized)
			throw new RuntimeException("Google Analytics not initialized");
		Thread t = new Thread(new Runnable() {
			public void run() {
				GoogleAnalyticsTracker.getInstance().trackEvent(category, action, label, value);
			}
		});
		t.start();
	}
}
