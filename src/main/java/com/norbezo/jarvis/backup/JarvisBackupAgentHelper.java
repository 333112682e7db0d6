package com.norbezo.jarvis.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class JarvisBackupAgentHelper extends BackupAgentHelper {

	/**
	 * PREFS, FILES and both ADD_DEFAULT flags are read in onCreate, so they must be set before the
	 * agent is created.
	 */
	public static String[] PREFS;
	public static String[] FILES;
	public static boolean ADD_DEFAULT_PREFS = true; // add the default prefs file from the package name + "_preferences"
	public static boolean ADD_DEFAULT_FILES = true; // include all the files created with Context.openFileOutput(String, int)
	
	static {
		PREFS = new String[0];
		FILES = new String[0];
	}
	
	// Key of the shared preferences backup helper
    static final String MY_PREFS_BACKUP_KEY = "myprefs";
	
    // Key of the files backup helper
    static final String MY_FILES_BACKUP_KEY = "myfiles";

	/**
	 * A helper is registered only when its list is non-empty. With both flags off and empty
	 * arrays, nothing is backed up.
	 */
	@Override
	public void onCreate() {
		
		String[] allPref;
		
		if (ADD_DEFAULT_PREFS) {
			// For package "a.b" this gives "a.b_preferences", and it is placed before any names
			// from PREFS.
			String[] defPref = new String[] { getPackageName()+"_preferences" };
			
			allPref = new String[defPref.length + PREFS.length];
			
			System.arraycopy(defPref, 0, allPref, 0, defPref.length);
			System.arraycopy(PREFS, 0, allPref, defPref.length, PREFS.length);
		} else {
			allPref = PREFS;
		}
		
		if (allPref.length>0) {
			// Create a new helper
	        SharedPreferencesBackupHelper pHelper =
	            new SharedPreferencesBackupHelper(this, allPref);

	        // And add it to the backup agent
	        addHelper(MY_PREFS_BACKUP_KEY, pHelper);
		}
		
		String[] allFiles;
		
		if (ADD_DEFAULT_FILES) {
			// This lists every file in the app's private files directory. Entries that also appear
			// in FILES are not deduplicated.
			String[] defFiles = fileList();
			
			allFiles = new String[defFiles.length + FILES.length];
			
			System.arraycopy(defFiles, 0, allFiles, 0, defFiles.length);
			System.arraycopy(FILES, 0, allFiles, defFiles.length, FILES.length);
		} else {
			allFiles = FILES;
		}		
		
		if (allFiles.length>0) {
			// Create a new helper
	        FileBackupHelper fHelper =
	            new FileBackupHelper(this, allFiles);

	        // And add it to the backup agent
	        addHelper(MY_FILES_BACKUP_KEY, fHelper);
		}
	}

	/**
	 * Final, so subclasses cannot change how data is dispatched to the helpers registered under
	 * the two keys.
	 */
	@Override
	public final void onBackup(ParcelFileDescriptor oldState,
			BackupDataOutput data, ParcelFileDescriptor newState)
			throws IOException {
		super.onBackup(oldState, data, newState);
	}

	@Override
	public final void onRestore(BackupDataInput data, int appVersionCode,
			ParcelFileDescriptor newState) throws IOException {
		super.onRestore(data, appVersionCode, newState);
	}

}
