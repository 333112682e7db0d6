/*
 * Exercises MessageChecker_ against StubServer: enabling it fetches the message list once and
 * shows each message as a dialog in turn, with behaviour that depends on its type (plain, optional
 * update, forced update, rich text, closing). The dialogs come from a background fetch, so each
 * step waits for a dialog with the expected title before acting on it. Read ids are kept in
 * RemotePrefs_ and sent back on the next start, checked through the request count and a POST. The
 * last case lets the answer arrive after the activity has stopped.
 */
package com.norbezo.jarvis.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;

import com.norbezo.chiveon.TestSupport;
import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.prefs.RemotePrefs_;
import com.norbezo.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MessageCheckerTest {

	/** Waits for the dialog with this title and returns it. */
	private static AlertDialog await(String title) throws InterruptedException {
		// Both conditions are needed: until the next message appears, the latest dialog is still
		// the previous one, so only a title match shows that the next message is up.
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void messagesShowOneAfterAnotherByTypeAndReadOnesStayRead() throws Exception {
		StubServer.start();
		JarvisActivity activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		MessageChecker_.getInstance_(activity).enable();

		AlertDialog plain = await("Welcome");
		assertEquals("Thanks for installing the app!", shadowOf(plain).getMessage().toString());
		click(plain, DialogInterface.BUTTON_POSITIVE);

		AlertDialog optional = await("Update available");
		// A back press is the cancel path: the optional update closes on it, while the forced and
		// closing dialogs below ignore it.
		optional.onBackPressed();
		assertFalse("optional update cancels", optional.isShowing());

		AlertDialog forced = await("Update required");
		forced.onBackPressed();
		assertTrue("forced update stays", forced.isShowing());
		// The forced dialog's positive button starts the store page intent checked next.
		click(forced, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.norbezo.chiveon",
				shadowOf(activity).getNextStartedActivity().getDataString());

		AlertDialog html = await("What's new");
		assertEquals("Grid mode and faster loading.", shadowOf(html).getMessage().toString());
		click(html, DialogInterface.BUTTON_POSITIVE);

		AlertDialog closing = await("Service closed");
		closing.onBackPressed();
		assertTrue(closing.isShowing());
		click(closing, DialogInterface.BUTTON_POSITIVE);
		// The closing message's button finishes the activity.
		assertTrue(activity.isFinishing());
		// All five dialogs came from one fetch.
		assertEquals(1, StubServer.count("/jarvisMessages.php"));
		// The stored value is compared as a string, so its order and format must match exactly.
		assertEquals("[1,2,3,5]", new RemotePrefs_(activity).readId().get());

		// next start: the checker is enabled, posts the read ids and shows only the always-show one
		JarvisActivity next = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		// Only the instance is obtained on this start; no enable call is made.
		MessageChecker_.getInstance_(next);
		await("What's new");
		// The second request is this start's own fetch; waiting for it keeps the request log check
		// below from running too early.
		TestSupport.waitUntil(() -> StubServer.count("/jarvisMessages.php") == 2);
		assertTrue(StubServer.requests().contains("POST www.appmessages.example /jarvisMessages.php"));

		// an answer that comes after the activity saved its state still adds the message
		ActivityController<JarvisActivity> away = Robolectric.buildActivity(JarvisActivity.class).setup();
		// Pause, save and stop in the platform's order so that the answer arrives after the state
		// is saved; the fragment tagged REMOTE_MESSAGE must still be added.
		away.pause().saveInstanceState(new Bundle()).stop();
		MessageChecker_.getInstance_(away.get());
		TestSupport.waitUntil(() -> away.get().getSupportFragmentManager().findFragmentByTag("REMOTE_MESSAGE") != null);
	}
}
