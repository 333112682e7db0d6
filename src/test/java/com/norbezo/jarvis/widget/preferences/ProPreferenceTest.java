/*
 * Checks that the pro preference types (plain, checkbox, dialog) wrap the row their base
 * preference builds inside a layout that has a container and a PRO badge image. Rows are taken
 * from a PreferenceScreen's root adapter and from Preference.getView directly. Passing a row back
 * as convertView must return that same view, not wrap it a second time.
 */
package com.norbezo.jarvis.widget.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProPreferenceTest {

	@Test
	public void proRowsShowTheirRowInsideTheRibbonLayout() {
		Activity activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		// A screen built through PreferenceManager, so that getRootAdapter yields rows in the
		// order they were added.
		PreferenceScreen screen = new PreferenceManager(activity, 0).createPreferenceScreen(activity);
		Preference[] prefs = { new ProPreference(activity), new ProCheckBoxPreference(activity),
				new ProDialogPreference(activity, null) {} };
		for (int i = 0; i < prefs.length; i++) {
			prefs[i].setTitle("Row " + i);
			screen.addPreference(prefs[i]);
		}
		ListView list = new ListView(activity);
		for (int i = 0; i < prefs.length; i++) {
			ViewGroup row = (ViewGroup) screen.getRootAdapter().getView(i, null, list);
			ViewGroup container = (ViewGroup) row.findViewById(R.id.pro_preference_container);
			// Exactly one child: the base row placed inside the container.
			assertEquals(1, container.getChildCount());
			View original = container.getChildAt(0);
			assertEquals("Row " + i, ((TextView) original.findViewById(android.R.id.title)).getText().toString());
			// The badge is the row's second child and is identified by its content description.
			assertEquals("PRO", ((ImageView) row.getChildAt(1)).getContentDescription());
		}
		View checkRow = screen.getRootAdapter().getView(1, null, list);
		// The checkbox widget must survive the wrapping.
		assertTrue(checkRow.findViewById(android.R.id.checkbox) instanceof CheckBox);
	}

	@Test
	public void aRecycledRowIsNotWrappedAgain() {
		Activity activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		ListView list = new ListView(activity);
		for (Preference p : new Preference[] { new ProPreference(activity), new ProCheckBoxPreference(activity),
				new ProDialogPreference(activity, null) {} }) {
			View row = p.getView(null, list);
			// Getting the same view back shows that getView recognised the already-wrapped row.
			assertSame(row, p.getView(row, list));
		}
	}
}
