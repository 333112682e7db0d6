/*
 * Runs every queued download as an Android service. Each start intent carries a downloadable and
 * its JarvisDownload, and manageIntent stores them in the downloads map, keyed by ID, and observes
 * the download. State changes come back through update, which rebroadcasts progress, refreshes one
 * shared foreground notification and, once the map is empty, stops the updater thread and the
 * service. A background thread recomputes speed and ETA every second, and a high-priority receiver
 * turns pause, resume and cancel broadcasts into calls on the matching download. The static
 * configure must run before the first start, or onStartCommand throws.
 */
package com.norbezo.jarvis.downloadmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.googlecode.androidannotations.annotations.EService;
import com.googlecode.androidannotations.annotations.SystemService;
import com.jakewharton.notificationcompat2.NotificationCompat2;
import com.norbezo.jarvis.R;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

@EService
public class JarvisDownloadService extends Service implements Observer {
	
	/**
	 * Started lazily by manageIntent and interrupted when the map empties or the service is
	 * destroyed. Both the interrupted() check and the sleep catch end the loop, so an interrupt
	 * that lands while working or while sleeping stops it.
	 */
	private class UpdaterThread extends Thread {
		
		@Override
		public void run() {
			long currentTime;
			
			// once a second, recompute speed and ETA of every running download
			while (true) {
				if (interrupted())
					return;
				
				currentTime = System.currentTimeMillis();
				
				// Locks the same map object that getActiveDownloadCount and
				// showMultiDownloadNotification lock, so those passes do not interleave.
				// calculateSpeedAndETA fires update on this thread while the lock is still held.
				synchronized (JarvisDownloadService.this.downloads) {
					for (JarvisDownloadable downloadable : downloads.values()) {
						if (downloadable.getDownload().getStatus() == JarvisDownload.DOWNLOADING)
							downloadable.getDownload().calculateSpeedAndETA(currentTime);
					}
				}

				try {
					sleep(JarvisGenericDownload.DELAY_BETWEEN_PROGRESS_UPDATE);
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}
	
	/**
	 * Registered once, at the highest priority. For an ordered broadcast, abortBroadcast keeps
	 * lower-priority receivers from getting it after this one handles it.
	 */
	private class StateChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (JarvisDownloader.ACTION_DOWNLOAD_PAUSE.equals(action)) {
				// A missing ID extra reads as 0. IDs not in the map are ignored by the helpers
				// below.
				pauseDownload(intent.getIntExtra(JarvisDownloader.EXTRA_ID, 0));
			}
			else if (JarvisDownloader.ACTION_DOWNLOAD_RESUME.equals(action))
				resumeDownload(intent.getIntExtra(JarvisDownloader.EXTRA_ID, 0));
			else if (JarvisDownloader.ACTION_DOWNLOAD_CANCEL.equals(action))
				cancelDownload(intent.getIntExtra(JarvisDownloader.EXTRA_ID, 0));
			
			abortBroadcast();
		}
	}
	
	/**
	 * Notification settings shared by every service instance. The resource IDs start at the
	 * library's own strings, and configure overrides them.
	 */
	private static PendingIntent notificationIntent;
	private static int notificationSmallIcon = 0;
	private static int notificationTitleMulti = R.string.downloadmanager_notification_title_multi;
	private static int notificationTextMulti = R.string.downloadmanager_notification_text_multi;
	private static int notificationTitleComplete = R.string.downloadmanager_notification_title_complete;
	private static int notificationTextComplete = R.string.downloadmanager_notification_text_complete;
	private static boolean configured = false;
	
	/**
	 * Zero or null arguments keep the current value, so callers can override just some fields;
	 * e.g. passing 0 for notificationTitleMulti keeps
	 * R.string.downloadmanager_notification_title_multi.
	 */
	public static void configure(final PendingIntent notificationIntent,
			final int notificationSmallIcon, final int notificationTitleMulti,
			final int notificationTextMulti,
			final int notificationTitleComplete,
			final int notificationTextComplete) {

		JarvisDownloadService.notificationIntent = notificationIntent == null ? JarvisDownloadService.notificationIntent
				: notificationIntent;
		JarvisDownloadService.notificationSmallIcon = notificationSmallIcon == 0 ? JarvisDownloadService.notificationSmallIcon
				: notificationSmallIcon;
		JarvisDownloadService.notificationTitleMulti = notificationTitleMulti == 0 ? JarvisDownloadService.notificationTitleMulti
				: notificationTitleMulti;
		JarvisDownloadService.notificationTextMulti = notificationTextMulti == 0 ? JarvisDownloadService.notificationTextMulti
				: notificationTextMulti;
		JarvisDownloadService.notificationTitleComplete = notificationTitleComplete == 0 ? JarvisDownloadService.notificationTitleComplete
				: notificationTitleComplete;
		JarvisDownloadService.notificationTextComplete = notificationTextComplete == 0 ? JarvisDownloadService.notificationTextComplete
				: notificationTextComplete;

		JarvisDownloadService.configured = true;
	}
	
	/**
	 * The single, multi and completed notifications all reuse this one ID, so each replaces the
	 * one before.
	 */
	private static final int DL_NOTIFICATION = 1;
	private Notification notification;
	private StateChangeReceiver receiver;
	/**
	 * Keyed by JarvisDownloadable.getID. An entry stays until its download is cancelled or
	 * completes.
	 */
	private volatile ConcurrentHashMap<Integer, JarvisDownloadable> downloads = new ConcurrentHashMap<Integer, JarvisDownloadable>();
	@SystemService
	public NotificationManager mNotificationManager;
	/**
	 * Active count at the last notification refresh. The update methods use it to rebuild only
	 * when the single or multi layout, or the count, changes.
	 */
	private int lastNotificationDownloadCount = 0;

	private UpdaterThread progressUpdaterThread = null;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// configure must have run, and JarvisDownloader.configure calls it. Otherwise the service
		// fails fast with an Error.
		if (!JarvisDownloadService.configured)
			throw new Error("Service not configured");
		
		manageIntent(intent);
		
		// Every start delivers a download, but the control receiver is registered only on the
		// first start and removed in onDestroy.
		if (this.receiver == null) {
			IntentFilter filter = new IntentFilter();
	        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
			filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_CANCEL);
			filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_PAUSE);
			filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_RESUME);
			
			this.receiver = new StateChangeReceiver();
			JarvisDownloader.registerPrivateReceiver(this, this.receiver, filter);
		}
		
		// Not sticky: if the process is killed, the system does not restart the service with a
		// null intent, so manageIntent always gets a real one.
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// Undoes the registration made in onStartCommand. The updater thread sees the interrupt
		// and exits.
		this.unregisterReceiver(this.receiver);
		this.receiver = null;
		if (progressUpdaterThread != null)
			progressUpdaterThread.interrupt();
		
		super.onDestroy();
	}
	
	private void manageIntent(Intent intent) {
		JarvisDownloadable downloadableObj = (JarvisDownloadable) intent.getSerializableExtra(JarvisDownloader.EXTRA_DOWNLOADABLE);
		JarvisDownload download = (JarvisDownload) intent.getSerializableExtra(JarvisDownloader.EXTRA_DOWNLOAD);
		
		int key = downloadableObj.getID();
				
		// For an ID already tracked, the map's JarvisDownload replaces the one in the intent, so a
		// repeated request attaches to the existing transfer and its saved progress. Only unseen
		// IDs announce ACTION_NEW_DOWNLOAD.
		if (downloads.containsKey(key))
			download = downloads.get(key).getDownload();
		else
			sendNewDownloadBroadcast(downloadableObj);

		downloadableObj.setDownload(download);
		downloads.put(key, downloadableObj);
		// java.util.Observable ignores an observer that is already added, so repeated starts of
		// the same ID do not duplicate update calls.
		download.addObserver(this);

		boolean autostart = intent.getBooleanExtra(JarvisDownloader.EXTRA_AUTOSTART, false);
		
		// With autostart false, the download is only registered and waits for a resume broadcast.
		if (autostart && download.getStatus() != JarvisDownload.DOWNLOADING)
			download.resume();
		
		if (progressUpdaterThread == null) {
			progressUpdaterThread = new UpdaterThread();
			progressUpdaterThread.start();
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		JarvisDownload d = (JarvisDownload)observable;
		// An ID that is no longer in the map is ignored.
		JarvisDownloadable downloadable = downloads.get(d.getDownloadableID());
		
		if (downloadable != null) {
			downloadable.setDownload(d);
			downloads.put(d.getDownloadableID(), downloadable);

			switch (d.getStatus()) {
				// CANCELLED deletes the partial file and then falls through to COMPLETE, so both
				// end with the entry removed. ERROR and PAUSED keep their entries.
				case JarvisDownload.CANCELLED:
					File file = new File(d.getDestinationFile(), downloadable.getFileName());
					file.delete();
				case JarvisDownload.COMPLETE:
					downloads.remove(d.getDownloadableID());
					
					// When the last tracked download ends, the updater thread is stopped and
					// nulled so that a later start creates a new one, and the service stops
					// itself.
					if (downloads.size() == 0) {
						if (progressUpdaterThread != null) {
							progressUpdaterThread.interrupt();
							progressUpdaterThread = null;
						}
						
						this.stopSelf();
					}
					
					break;
				default:
					break;
			}

			// The progress broadcast and the notification refresh run for every status, including
			// an entry just removed, after the map has been updated.
			sendNotificationBroadcast(downloadable);
			this.updateNotification(downloadable, d.getStatus());
		}
	}
	
	/**
	 * Counts only DOWNLOADING entries, so paused or failed downloads do not keep the ongoing
	 * notification alive.
	 */
	private int getActiveDownloadCount() {
		int tot = 0;
		
		synchronized (this.downloads) {
			for (JarvisDownloadable downloadable : downloads.values()) {
				switch (downloadable.getDownload().getStatus()) {
				case JarvisDownload.DOWNLOADING:
					tot++;
					break;
				}
			}
		}
		
		return tot;
	}
	
	private void removeNotification() {
		mNotificationManager.cancel(DL_NOTIFICATION);
		
		// The true argument also removes the foreground notification as the service leaves the
		// foreground state.
		stopForeground(true);	
	}
	
	private void updateNotification(JarvisDownloadable downloadable, int lastDownloadStatus) {
		int numDownloads = getActiveDownloadCount();
		
		// Example: if the only running download completes while another is paused, the count is 0,
		// the ongoing notification goes and the completed one is shown. A cancel with nothing left
		// running just clears it.
		if (numDownloads == 0) {
			this.removeNotification();
			
			switch (lastDownloadStatus) {
			case JarvisDownload.COMPLETE:
				showCompletedNotification();
				break;
			default:
				break;
			}
		}
		else if (numDownloads == 1) {
			// The download that triggered this refresh may be the one that just paused or
			// finished, so the single view is rebuilt around the one still downloading.
			for (JarvisDownloadable d : downloads.values())
				if (d.getDownload().getStatus() == JarvisDownload.DOWNLOADING) // the running one
					downloadable = d;
			updateSingleDownloadNotification(downloadable);
		}
		else
			updateMultiDownloadNotification(numDownloads);
		
		this.lastNotificationDownloadCount = numDownloads;
	}
	
	// on HONEYCOMB and later only the progress bar of the existing notification is updated
	private void updateSingleDownloadNotification(JarvisDownloadable downloadable) {
		// A fresh foreground notification is built when none exists or when the previous refresh
		// showed a different count, such as after dropping from two running downloads to one.
		if (this.notification == null || lastNotificationDownloadCount != 1) {
			showSingleDownloadNotification(downloadable);
		}
		
		JarvisDownload download = downloadable.getDownload();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Throttles redraws to whole-percent steps: with 41.6 last shown, 42.3 is skipped and
			// 42.7 posts the new bar. Below HONEYCOMB, the bar keeps the value it was built with.
			if (download.getProgress() - download.getLastUpdateProgress() >= 1) {
				notification.contentView.setProgressBar(android.R.id.progress,
						100,
						(int)download.getProgress(),
						false);

				download.setLastUpdateProgress(download.getProgress());
				mNotificationManager.notify(DL_NOTIFICATION, notification);
			}
		}
	}

	private void updateMultiDownloadNotification(int tot) {
		// The same count as last time leaves the existing notification in place; this layout shows
		// no progress.
		if (tot != this.lastNotificationDownloadCount)
			showMultiDownloadNotification(tot);
	}

	private void showSingleDownloadNotification(JarvisDownloadable downloadable) {
		NotificationCompat2.Builder nbuilder = 
				new NotificationCompat2.Builder(getApplicationContext());
		
		notification = nbuilder.setOngoing(true)
				.setOnlyAlertOnce(true)
				.setAutoCancel(false)
				.setPriority(Notification.PRIORITY_DEFAULT)
				.setSmallIcon(JarvisDownloadService.notificationSmallIcon)
				.setWhen(System.currentTimeMillis())
				.setContentIntent(JarvisDownloadService.notificationIntent)
				.setContentTitle(downloadable.getFileName())
				.setProgress(100, (int)downloadable.getDownload().getProgress(), false)
				.build();

		// Posting through startForeground keeps the service in the foreground while downloads run.
		startForeground(DL_NOTIFICATION, notification);
	}

	private void showMultiDownloadNotification(int tot) {
		NotificationCompat2.Builder nbuilder = 
				new NotificationCompat2.Builder(getApplicationContext());

		nbuilder.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setAutoCancel(false)
			.setPriority(Notification.PRIORITY_DEFAULT)
			.setSmallIcon(JarvisDownloadService.notificationSmallIcon)
			.setWhen(System.currentTimeMillis())
			.setContentIntent(JarvisDownloadService.notificationIntent)
			.setContentTitle(getString(JarvisDownloadService.notificationTitleMulti))
			.setContentText(getString(JarvisDownloadService.notificationTextMulti, tot))
			.setNumber(tot);
			
		NotificationCompat2.InboxStyle inbox = 
			new NotificationCompat2.InboxStyle(nbuilder);
		
		int i = 0;
		
		// at most five file names are listed, the rest goes into the summary
		synchronized (this.downloads) {
			// Lines come from every tracked download, paused or failed ones included, while tot
			// counts only running ones. Map iteration order decides which five appear.
			for (JarvisDownloadable e :  this.downloads.values()) {
				inbox.addLine(e.getFileName());
	
				i++;
				
				if (i == 5)
					break;
			}
	
			// With 7 tracked downloads, 5 names are listed and the summary reports 2 more.
			if (downloads.size() - 5 > 0)
				inbox.setSummaryText(getString(R.string.downloadmanager_notification_plus_more, 
					downloads.size() - 5));
		}
		
		notification = 
			inbox.setBigContentTitle(getString(JarvisDownloadService.notificationTextMulti, tot))
				.build();

		startForeground(DL_NOTIFICATION, notification);
	}
	
	private void showCompletedNotification() {
		NotificationCompat2.Builder nbuilder = 
			new NotificationCompat2.Builder(getApplicationContext());
		
		notification = nbuilder
				.setContentTitle(getString(JarvisDownloadService.notificationTitleComplete))
				.setContentText(getString(JarvisDownloadService.notificationTextComplete))
				.setSmallIcon(JarvisDownloadService.notificationSmallIcon)
				.setAutoCancel(true)
				.setOngoing(false)
				.setContentIntent(JarvisDownloadService.notificationIntent)
				.setWhen(System.currentTimeMillis())
				.setPriority(Notification.PRIORITY_DEFAULT)
				.build();
		
		// Posted with notify rather than startForeground, because removeNotification has just
		// taken the service out of the foreground. This one can be swiped away and cancels on tap.
		mNotificationManager.notify(DL_NOTIFICATION, this.notification);
	}

	private void sendNewDownloadBroadcast(JarvisDownloadable downloadable) {
		Intent i = new Intent(JarvisDownloader.ACTION_NEW_DOWNLOAD);
		i.putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, downloadable);
		sendBroadcast(i);
	}
	
	private void sendNotificationBroadcast(JarvisDownloadable downloadable) {
		// Any exception while building or sending the broadcast is printed and dropped, so update
		// still goes on to refresh the notification.
		try {
			Intent i = new Intent(JarvisDownloader.ACTION_DOWNLOAD_PROGRESS);
			i.putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, downloadable);
			sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * pause, resume and cancel act on the stored JarvisDownload, and unknown IDs do nothing.
	 */
	private void pauseDownload(int id) {
		JarvisDownloadable d = this.downloads.get(id);
		if (d != null)
			d.getDownload().pause();
	}
	
	private void resumeDownload(int id) {
		JarvisDownloadable d = this.downloads.get(id);
		if (d != null)
			d.getDownload().resume();
	}
	
	private void cancelDownload(int id) {
		JarvisDownloadable d = this.downloads.get(id);
		if (d != null)
			d.getDownload().cancel();
	}
}
