/*
 * Builds the backup agent under Robolectric and reads the helper map its dispatcher holds. The
 * static PREFS and FILES arrays must be appended after the default preferences group and any file
 * already in the app's files folder. With both arrays empty and both default switches off, no
 * helper may be registered at all. The switches are static and shared by every agent built in the
 * same run, so the test puts them back when it ends.
 */
package com.norbezo.jarvis.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupHelper;
import android.content.Context;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class JarvisBackupAgentHelperTest {

	/**
	 * The dispatcher has no accessor for its helpers, so the private mHelpers map is read by
	 * reflection. Its keys are the names the agent registered each helper under.
	 */
	private static Map<String, BackupHelper> createAgent() {
		JarvisBackupAgentHelper agent = Robolectric.buildBackupAgent(JarvisBackupAgentHelper.class).create().get();
		return ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
	}

	@Test
	public void registersPrefsAndFilesHelpersOrNoneWhenOff() throws Exception {
		// An empty stars.dat in the files folder is expected to appear in the files helper's list
		// ahead of the FILES entry.
		RuntimeEnvironment.getApplication().openFileOutput("stars.dat", Context.MODE_PRIVATE).close();
		JarvisBackupAgentHelper.PREFS = new String[] { "extra" };
		JarvisBackupAgentHelper.FILES = new String[] { "more.dat" };
		Map<String, BackupHelper> helpers = createAgent();
		assertArrayEquals(new String[] { "com.norbezo.chiveon_preferences", "extra" },
				(String[]) ReflectionHelpers.getField(helpers.get("myprefs"), "mPrefGroups"));
		assertArrayEquals(new String[] { "stars.dat", "more.dat" },
				(String[]) ReflectionHelpers.getField(helpers.get("myfiles"), "mFiles"));

		JarvisBackupAgentHelper.PREFS = new String[0];
		JarvisBackupAgentHelper.FILES = new String[0];
		JarvisBackupAgentHelper.ADD_DEFAULT_PREFS = false;
		JarvisBackupAgentHelper.ADD_DEFAULT_FILES = false;
		// The finally turns both default switches back on even if the assert fails, so agents
		// built by later tests register their defaults again.
		try {
			assertEquals(0, createAgent().size());
		} finally {
			JarvisBackupAgentHelper.ADD_DEFAULT_PREFS = true;
			JarvisBackupAgentHelper.ADD_DEFAULT_FILES = true;
		}
	}
}
