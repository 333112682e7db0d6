/*
 * Checks JarvisReporter's two setup calls. enableCrittercism starts the crash reporter with the
 * app id and the device's ANDROID_ID as user name, and it enables the reporter's notification
 * activity. enableAnalytics hands the account id to the shared tracker. Tracking calls made before
 * enableAnalytics throw, so it must come first; after it, page views and events reach the tracker
 * asynchronously.
 */
package com.norbezo.jarvis.reporters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.crittercism.NotificationActivity;
import com.crittercism.app.Crittercism;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.norbezo.chiveon.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JarvisReporterTest {

	@Test
	public void crittercismStartsWithTheDeviceIdAndAnalyticsTrackOnlyOnceEnabled() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Sets the secure id that enableCrittercism is expected to pass on as the user name.
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-42");
		// The call returns false here even though the component and both ids are set.
		assertFalse(JarvisReporter.enableCrittercism(context, "APP-1"));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager()
				.getComponentEnabledSetting(new ComponentName(context, NotificationActivity.class)));
		assertEquals("APP-1", Crittercism.appId);
		assertEquals("device-42", Crittercism.username);

		// Taken before enableAnalytics; the account id check below shows it is the same tracker
		// the reporter configures.
		GoogleAnalyticsTracker tracker = GoogleAnalyticsTracker.getInstance();
		assertThrows(RuntimeException.class, () -> JarvisReporter.GATrackPageView("/home"));
		assertThrows(RuntimeException.class, () -> JarvisReporter.GATrackEvent("ui", "tap", "save", 1));
		JarvisReporter.enableAnalytics(context, "UA-1");
		assertEquals("UA-1", tracker.getAccountId());
		JarvisReporter.GATrackPageView("/home");
		JarvisReporter.GATrackEvent("ui", "tap", "save", 1);
		// Sending is not done on the test thread, so the test waits for both the page view and the
		// single event.
		TestSupport.waitUntil(() -> tracker.getPageViews().contains("/home") && tracker.getEvents().size() == 1);
		assertEquals("save", tracker.getEvents().get(0).label);
	}
}
