/*
 * Drives the rating reminder through JarvisReminder: a policy registered under an id is advanced
 * with stepPolicy, and check shows the rating dialog once the countdown is spent. The tests follow
 * each button's effect into JarvisRatingReminderPrefs_ (decline count, rated, never) and into the
 * started view intent. Dialog lookups use ShadowAlertDialog's latest dialog, so finding the same
 * dialog object as before means check showed nothing new.
 */
package com.norbezo.jarvis.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.prefs.JarvisRatingReminderPrefs_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JarvisReminderTest {

	/**
	 * Set at the start of each test and read by the helpers below.
	 */
	private JarvisActivity activity;

	/** Steps the policy twice (its whole countdown) and checks; returns the latest dialog. */
	private AlertDialog stepTwiceAndCheck() {
		JarvisReminder.stepPolicy(activity, 7);
		JarvisReminder.stepPolicy(activity, 7);
		// The id 7 must match the one passed to addReminder, or the steps and the check reach no
		// policy.
		JarvisReminder.check(activity);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Button handlers may post work to the main looper; idling runs that work before the test
		// reads prefs or the started intent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void ratingDialogAfterTheStepsThenLaterRateAndNever() {
		activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		JarvisRatingReminderPrefs_ prefs = new JarvisRatingReminderPrefs_(activity);
		// min 2, max 3: the countdown is always 2 steps
		JarvisReminder.addReminder(7, new JarvisSimpleRatingReminderPolicy(activity, 2, 3));
		JarvisReminder.stepPolicy(activity, 7);
		JarvisReminder.check(activity);
		assertEquals("not before the steps run out", null, ShadowAlertDialog.getLatestAlertDialog());
		JarvisReminder.stepPolicy(activity, 7);
		JarvisReminder.check(activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
		// runCount already holds the two steps taken above.
		assertEquals(2, prefs.runCount().get());

		// later: a decline is counted and the countdown starts again
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertEquals(1, prefs.noCount().get());
		JarvisReminder.check(activity);
		// The same dialog object means check showed no new dialog, because the decline restarted
		// the countdown.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

		// rate: opens the market page and stops the reminder
		dialog = stepTwiceAndCheck();
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.norbezo.chiveon", market.getDataString());
		assertTrue(prefs.rated().get());
		// Once rated, even a spent countdown shows no new dialog.
		assertSame(dialog, stepTwiceAndCheck());

		// never stops it for good
		prefs.rated().put(false);
		dialog = stepTwiceAndCheck();
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(prefs.never().get());
		assertSame(dialog, stepTwiceAndCheck());

		// A min equal to the max is refused with a RuntimeException.
		assertThrows(RuntimeException.class, () -> new JarvisSimpleRatingReminderPolicy(activity, 5, 5));
	}

	@Test
	public void rateOnADeviceWithoutAStoreStillStopsTheReminder() {
		activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		// With checkActivities on, startActivity throws when nothing resolves the intent, as on a
		// device without a store; rate must still record rated.
		shadowOf(activity.getApplication()).checkActivities(true);
		JarvisReminder.addReminder(7, new JarvisSimpleRatingReminderPolicy(activity, 2, 3));
		click(stepTwiceAndCheck(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(new JarvisRatingReminderPrefs_(activity).rated().get());
	}
}
