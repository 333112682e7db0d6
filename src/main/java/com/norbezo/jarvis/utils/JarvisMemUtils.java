/*
 * Helpers for external storage: a removability check and the app's external cache directory.
 */
package com.norbezo.jarvis.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;

public class JarvisMemUtils {

	public static final int IO_BUFFER_SIZE = 4 * 1024;

	public static boolean isExternalStorageRemovable() {
		// Up to Froyo the platform check is not called and storage counts as removable.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
			return true;
		return Environment.isExternalStorageRemovable();
	}

	public static File getExternalCacheDir(Context context) {
		return context.getExternalCacheDir();
	}

}
