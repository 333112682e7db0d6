/*
 * Runs an AsyncTask on the shared thread pool or the serial executor, choosing the executor by the
 * parallel flag.
 */
package com.norbezo.jarvis.utils;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class JarvisAsyncTaskExecutor {

	public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
		execute(task, true, params);
	}

	public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P... params) {
		execute(task, false, params);
	}

	@SuppressLint("NewApi")
	private static <P> void execute(AsyncTask<P, ?, ?> task, boolean parallel, P... params) {
		// Before Honeycomb executeOnExecutor does not exist, so plain execute() runs instead and
		// the flag is ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(parallel ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR, params);
		} else {
			task.execute(params);
		}
	}
}
