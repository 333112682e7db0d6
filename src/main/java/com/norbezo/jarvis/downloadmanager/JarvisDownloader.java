/*
 * Static entry point for callers. It keeps the destination directory, defines the intent extras
 * and actions shared with the service, and turns a download request into a start intent for the
 * generated JarvisDownloadService_. configure sets the path and forwards the notification settings
 * to JarvisDownloadService.configure, which must run before any download starts. Each request
 * carries the downloadable, the JarvisDownload to use and the autostart flag.
 */
package com.norbezo.jarvis.downloadmanager;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

public class JarvisDownloader {
	/**
	 * Default directory under external storage. A JarvisGenericDownload captures the value when it
	 * is created, so later changes affect only new downloads.
	 */
	private static String destinationPath = Environment.getExternalStorageDirectory().getPath() + "/Download/";
	
	public static final String EXTRA_ID = "id";
	public static final String EXTRA_DOWNLOADED = "downloaded";
	public static final String EXTRA_TOTAL_SIZE = "total_size";
	public static final String EXTRA_PROGRESS = "progress";
	public static final String EXTRA_DOWNLOAD = "down_obj";
	public static final String EXTRA_DOWNLOADABLE = "downloadable_obj";
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_AUTOSTART = "autostart";
	
	/**
	 * The service sends PROGRESS and NEW_DOWNLOAD with EXTRA_DOWNLOADABLE, and receives PAUSE,
	 * RESUME and CANCEL with EXTRA_ID.
	 */
	public static final String ACTION_DOWNLOAD_PROGRESS = "com.norbezo.jarvis.ACTION_DOWNLOAD_PROGRESS";
	public static final String ACTION_NEW_DOWNLOAD = "com.norbezo.jarvis.ACTION_NEW_DOWNLOAD";
	public static final String ACTION_DOWNLOAD_PAUSE = "com.norbezo.jarvis.ACTION_DOWNLOAD_PAUSE";
	public static final String ACTION_DOWNLOAD_RESUME = "com.norbezo.jarvis.ACTION_DOWNLOAD_RESUME";
	public static final String ACTION_DOWNLOAD_CANCEL = "com.norbezo.jarvis.ACTION_DOWNLOAD_CANCEL";
	
	public static void configure(final String destinationPath, 
			final PendingIntent notificationIntent,
			final int notificationSmallIcon, 
			final int notificationTitleMulti,
			final int notificationTextMulti, 
			final int notificationTitleComplete,
			final int notificationTextComplete) {
		
		JarvisDownloader.setDownloadPath(destinationPath);
		JarvisDownloadService.configure(notificationIntent, 
				notificationSmallIcon, 
				notificationTitleMulti, 
				notificationTextMulti, 
				notificationTitleComplete, 
				notificationTextComplete);
	}

	
	/**
	 * Starts at once, with a fresh JarvisGenericDownload at the current path.
	 */
	public static void download(Context context, JarvisDownloadable downloadable) {
		JarvisDownloader.download(context, downloadable, true, new JarvisGenericDownload(downloadable, destinationPath));
	}

	public static void download(Context context, JarvisDownloadable downloadable, boolean autostart) {
		JarvisDownloader.download(context, downloadable, autostart, new JarvisGenericDownload(downloadable, destinationPath));
	}
	
	/**
	 * A downloadable that already holds a download keeps it, yet the intent still carries the
	 * download argument. The service attaches that one unless the ID is already tracked.
	 */
	public static void download(Context context, JarvisDownloadable downloadable, boolean autostart, JarvisDownload download) {
		if (downloadable.getDownload() == null)
			downloadable.setDownload(download);
		
		// JarvisDownloadService_ is the subclass AndroidAnnotations generates for the @EService
		// class, and it fills in the @SystemService field.
		Intent startDownload = new Intent(context, JarvisDownloadService_.class);
		startDownload.putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, downloadable);
		startDownload.putExtra(JarvisDownloader.EXTRA_DOWNLOAD, download);
		startDownload.putExtra(JarvisDownloader.EXTRA_AUTOSTART, autostart);
		
		// Each call is a new start command, even for an ID the service is already running.
		context.startService(startDownload);
	}

	// Only this app may send what these receivers take: not exported, or before Android 13 open
	// only to holders of the app's signature permission <package>.permission.DOWNLOADS.
	static void registerPrivateReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		// The RECEIVER_NOT_EXPORTED flag is accepted only from Android 13 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.DOWNLOADS", null);
	}

	/**
	 * Resends the downloadable with its existing download, so the downloaded byte count is kept
	 * and the transfer resumes with a Range request from that offset.
	 */
	public static void requeueDownload(Context context, JarvisDownloadable downloadable) {
		JarvisDownloader.download(context, downloadable, true, downloadable.getDownload());
	}
	
	// null or empty paths are ignored
	public static void setDownloadPath(String newPath) {
		if (newPath != null && !newPath.equals(""))
			destinationPath = newPath;
	}
	
	public static String getDownloadPath() {
		return destinationPath;
	}
}
