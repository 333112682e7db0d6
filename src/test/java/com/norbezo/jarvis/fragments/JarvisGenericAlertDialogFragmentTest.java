/*
 * Shows JarvisGenericAlertDialogFragment on a JarvisActivity and reads the resulting AlertDialog
 * through Robolectric's shadow. The title, message and three button texts come from string fields,
 * or from resource ids when those are set. Each button calls its listener with its own which
 * value, and the cancelable field decides whether back dismisses the dialog. The generated
 * builder's arguments must survive an activity recreation. Both tests record clicks into one
 * static list.
 */
package com.norbezo.jarvis.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JarvisGenericAlertDialogFragmentTest {

	/**
	 * Static so the listener lambdas of both tests can add to it. It is never cleared.
	 */
	private static final List<Integer> CLICKS = new ArrayList<Integer>();

	private JarvisActivity activity;

	/** Shows a dialog set by ids (strings set too: ids win) or by strings. */
	private AlertDialog show(boolean byId) {
		JarvisGenericAlertDialogFragment f = new JarvisGenericAlertDialogFragment();
		f.title = "Title";
		f.message = "Message";
		f.positiveText = "Yes";
		f.negativeText = "No";
		f.neutralText = "Maybe";
		if (byId) {
			f.titleId = R.string.dialog_rating_reminder_title;
			f.messageId = R.string.dialog_rating_reminder_message;
			f.positiveTextId = R.string.dialog_rating_reminder_ok;
			f.negativeTextId = R.string.dialog_rating_reminder_never;
			f.neutralTextId = R.string.dialog_rating_reminder_no;
		}
		f.positiveListener = (d, which) -> CLICKS.add(which);
		f.negativeListener = (d, which) -> CLICKS.add(which);
		f.neutralListener = (d, which) -> CLICKS.add(which);
		// Only the dialogs set by id are cancelable, so the two kinds cover both back-press
		// outcomes.
		f.cancelable = byId;
		f.show(activity.getSupportFragmentManager(), "alert");
		// Idling the main looper runs the fragment transaction so the dialog is showing before it
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String texts(AlertDialog d) {
		// A button without text contributes an empty string, as the "Yes||" in the builder test
		// shows.
		return shadowOf(d).getTitle() + "|" + shadowOf(d).getMessage() + "|" + d.getButton(DialogInterface.BUTTON_POSITIVE).getText()
				+ "|" + d.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "|" + d.getButton(DialogInterface.BUTTON_NEUTRAL).getText();
	}

	@Test
	public void buildsItsDialogFromItsFieldsAndButtonsCallTheirListeners() {
		activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		AlertDialog dialog = show(false);
		assertEquals("Title|Message|Yes|No|Maybe", texts(dialog));
		dialog.onBackPressed();
		assertTrue("not cancelable", dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		dialog = show(true);
		assertEquals("Rate this app|If you enjoy this app, please take a moment to rate it.|Rate it|Never|Later",
				texts(dialog));
		// The negative click closes this dialog, and a fresh one is shown for the neutral click. A
		// third checks that back dismisses a cancelable dialog, which leaves the clicks in the
		// order positive, negative, neutral.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		show(true).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		dialog = show(true);
		dialog.onBackPressed();
		assertFalse("cancelable", dialog.isShowing());
		assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
				DialogInterface.BUTTON_NEUTRAL), CLICKS);
	}

	@Test
	public void theBuildersArgumentsMakeTheDialogAndOutliveARecreation() {
		ActivityController<JarvisActivity> controller = Robolectric.buildActivity(JarvisActivity.class).setup();
		JarvisGenericAlertDialogFragment_.builder().title("Title").messageId(R.string.dialog_rating_reminder_message)
				.positiveText("Yes").positiveListener((d, which) -> CLICKS.add(which)).cancelable(false).build()
				.show(controller.get().getSupportFragmentManager(), "alert");
		shadowOf(Looper.getMainLooper()).idle();
		// After the recreation, the dialog is rebuilt from the fragment's saved arguments. The
		// title, message id, positive text and cancelable flag all survive, and the positive
		// listener still records its click.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Title|If you enjoy this app, please take a moment to rate it.|Yes||", texts(dialog));
		dialog.onBackPressed();
		assertTrue("not cancelable", dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Takes its click back out of CLICKS, which the other test reads whole.
		assertEquals(Integer.valueOf(DialogInterface.BUTTON_POSITIVE), CLICKS.remove(CLICKS.size() - 1));
	}
}
