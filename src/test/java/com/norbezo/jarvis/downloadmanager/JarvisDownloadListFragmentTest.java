/*
 * Drives JarvisDownloadListFragment inside a SherlockFragmentActivity while JarvisDownloadService_
 * downloads from the stub server. Rows are built from the service's broadcasts. A long click opens
 * an action mode whose pause, resume and cancel items broadcast to the service, and a click on a
 * completed row starts a viewer. A new fragment reads the saved list back. StubServer.slow
 * throttles transfers so a download stays in progress long enough to act on, and tearDown removes
 * the throttle for other tests. The helpers for building and serializing downloadables come from
 * JarvisDownloadServiceTest.
 */
package com.norbezo.jarvis.downloadmanager;

import static com.norbezo.jarvis.downloadmanager.JarvisDownloadServiceTest.URL;
import static com.norbezo.jarvis.downloadmanager.JarvisDownloadServiceTest.downloadable;
import static com.norbezo.jarvis.downloadmanager.JarvisDownloadServiceTest.serialized;
import static com.norbezo.jarvis.downloadmanager.JarvisDownloadServiceTest.transferring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.norbezo.chiveon.TestSupport;
import com.norbezo.jarvis.R;
import com.norbezo.stubs.StubServer;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class JarvisDownloadListFragmentTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File(app.getCacheDir(), "dl");
	/**
	 * The controller is kept between calls so every start intent reaches the same service
	 * instance, as on a device.
	 */
	private ServiceController<JarvisDownloadService_> service;

	@Before
	public void setUp() {
		StubServer.start();
		// The folder is given with a trailing slash, and files are still expected directly inside
		// dl.
		JarvisDownloader.configure(dir.getPath() + "/", null, android.R.drawable.stat_sys_download, 0, 0, 0, 0);
	}

	@After
	public void tearDown() {
		StubServer.slow(0);
	}

	/**
	 * Running the pending transactions right away creates the fragment's views before the test
	 * touches listDownloads or the adapter.
	 */
	private static JarvisDownloadListFragment show(SherlockFragmentActivity activity) {
		JarvisDownloadListFragment f = new JarvisDownloadListFragment();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		return f;
	}

	private void startService() {
		// Robolectric only records the startService call that the download made, so the test takes
		// that intent and delivers it itself.
		Intent intent = shadowOf(app).getNextStartedService();
		if (service == null)
			service = Robolectric.buildService(JarvisDownloadService_.class, intent).create();
		service.withIntent(intent).startCommand(0, 1);
	}

	/**
	 * The position counts visible children, not adapter items, which matters once the list is
	 * scrolled.
	 */
	private static String text(JarvisDownloadListFragment f, int position, int id) {
		return ((TextView) f.listDownloads.getChildAt(position).findViewById(id)).getText().toString();
	}

	/**
	 * A long click starts the fragment's action mode, and the item is then run from that mode's
	 * menu, as a tap on it would be.
	 */
	private static void act(JarvisDownloadListFragment f, int position, int item) {
		f.listDownloads.getOnItemLongClickListener().onItemLongClick(f.listDownloads,
				f.listDownloads.getChildAt(position), position, 0);
		f.mActionMode.getMenu().performIdentifierAction(item, 0);
	}

	/**
	 * Returns the action of the broadcast the app sent most recently.
	 */
	private String lastBroadcast() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		return sent.get(sent.size() - 1).getAction();
	}

	@Test
	public void rowsActionModeViewerAndSavedList() throws Exception {
		ActivityController<SherlockFragmentActivity> controller =
				Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		JarvisDownloadListFragment f = show(controller.get());
		// Robolectric hands an ordered broadcast to its next receiver before that one runs, so the
		// progress broadcast the service sends while pausing would end the list's turn early; a
		// receiver ranked between the two takes that turn instead.
		IntentFilter filter = new IntentFilter(JarvisDownloader.ACTION_DOWNLOAD_PAUSE);
		filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_RESUME);
		filter.addAction(JarvisDownloader.ACTION_DOWNLOAD_CANCEL);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {}
		}, filter);
		// The throttle keeps the 200 KiB download running long enough for the speed, size and ETA
		// texts to appear and for a pause to catch it mid-transfer.
		StubServer.slow(150);
		JarvisSimpleDownloadable a = downloadable(URL);
		f.download(a);
		startService();
		// An ETA longer than one character means at least one speed sample has arrived.
		TestSupport.waitUntil(() -> f.listDownloads.getChildCount() == 1 && text(f, 0, R.id.eta).length() > 1);
		assertEquals("sample.bin", text(f, 0, R.id.title));
		// The status shows a rate in B/s or KiB/s, the size shows the bytes done over 200.0 KiB,
		// and the ETA shows a tilde, a number and a unit.
		assertTrue(text(f, 0, R.id.status).matches("[0-9.]+ K?i?B/s"));
		assertTrue(text(f, 0, R.id.size).matches("[0-9.]+ K?i?B/200.0 KiB"));
		assertTrue(text(f, 0, R.id.eta).matches("~\\d+ \\w+"));

		act(f, 0, R.id.menu_download_pause);
		assertEquals(JarvisDownloader.ACTION_DOWNLOAD_PAUSE, lastBroadcast());
		// Once transferring() is false the download thread has left run, so the paused byte count
		// read next no longer moves.
		TestSupport.waitUntil(() -> a.isPaused() && !transferring() && text(f, 0, R.id.status).equals("Paused"));
		int paused = a.getDownload().getDownloadedSize();
		act(f, 0, R.id.menu_download_resume);
		assertEquals(JarvisDownloader.ACTION_DOWNLOAD_RESUME, lastBroadcast());
		// A count above the paused one shows that the resume took effect.
		TestSupport.waitUntil(() -> a.isDownloading() && a.getDownload().getDownloadedSize() > paused);
		act(f, 0, R.id.menu_download_cancel);
		assertEquals(JarvisDownloader.ACTION_DOWNLOAD_CANCEL, lastBroadcast());
		// Cancel must remove the row from the adapter and delete the partial file.
		TestSupport.waitUntil(() -> f.adapter.getCount() == 0 && !transferring());
		assertFalse(new File(dir, "sample.bin").exists());

		StubServer.slow(0);
		JarvisSimpleDownloadable b = downloadable(URL);
		f.download(b);
		startService();
		TestSupport.waitUntil(() -> b.isComplete() && f.listDownloads.getChildCount() == 1
				&& text(f, 0, R.id.status).equals("Complete"));
		assertEquals("200.0 KiB", text(f, 0, R.id.size));
		// Clicking a complete row starts ACTION_VIEW on the file's Uri, with the octet-stream type
		// for a .bin file.
		f.listDownloads.performItemClick(f.listDownloads.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(new File(dir, "sample.bin")), viewer.getData());
		assertEquals("application/octet-stream", viewer.getType());

		// After the first activity pauses and stops, a fragment in a new activity must find the
		// completed entry again.
		controller.pause().stop();
		JarvisDownloadListFragment again = show(Robolectric.setupActivity(SherlockFragmentActivity.class));
		assertEquals(1, again.adapter.getCount());
		assertEquals("sample.bin", again.adapter.getItem(0).getFileName());
		assertTrue(again.adapter.getItem(0).isComplete());
	}

	@Test
	public void theProgressBroadcastsCopyIsKeptInTheList() throws Exception {
		ActivityController<SherlockFragmentActivity> controller =
				Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		JarvisDownloadListFragment f = show(controller.get());
		JarvisSimpleDownloadable a = downloadable(URL);
		// A download is built outside the service. The list learns of it only from a serialized
		// copy in a NEW_DOWNLOAD broadcast, taken before completion.
		a.setDownload(new JarvisGenericDownload(a, dir.getPath()));
		app.sendBroadcast(new Intent(JarvisDownloader.ACTION_NEW_DOWNLOAD).putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, serialized(a)));
		// resume runs on the original object, not the list's copy, so the row can change only
		// through broadcasts.
		a.getDownload().resume();
		TestSupport.waitUntil(() -> a.isComplete() && f.listDownloads.getChildCount() == 1);
		app.sendBroadcast(new Intent(JarvisDownloader.ACTION_DOWNLOAD_PROGRESS).putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, serialized(a)));
		shadowOf(Looper.getMainLooper()).idle();
		// The click opens the viewer rather than an action mode only if the list now holds the
		// complete copy from the progress broadcast.
		f.listDownloads.performItemClick(f.listDownloads.getChildAt(0), 0, 0);
		assertNull("no action mode", f.mActionMode);
		assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).getNextStartedActivity().getAction());
	}

	@Test
	public void aProgressBroadcastUpdatesItsOwnRowInAScrolledList() throws Exception {
		JarvisDownloadListFragment f = show(Robolectric.setupActivity(SherlockFragmentActivity.class));
		// Thirty rows are enough for selecting position 20 to scroll the list.
		for (int i = 0; i < 30; i++) {
			JarvisSimpleDownloadable d = downloadable("http://localhost/files/f" + i + ".bin");
			d.setDownload(new JarvisGenericDownload(d, dir.getPath()));
			app.sendBroadcast(new Intent(JarvisDownloader.ACTION_NEW_DOWNLOAD).putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, serialized(d)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		f.listDownloads.setSelection(20);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20, f.listDownloads.getFirstVisiblePosition());
		// Adapter item 21 is visible child 1. Pausing a copy of it and broadcasting that copy must
		// update that row, as the status read from child 1 shows.
		JarvisDownloadable second = serialized(f.adapter.getItem(21));
		second.getDownload().pause();
		app.sendBroadcast(new Intent(JarvisDownloader.ACTION_DOWNLOAD_PROGRESS).putExtra(JarvisDownloader.EXTRA_DOWNLOADABLE, serialized(second)));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Paused", text(f, 1, R.id.status));
	}

	@Test
	public void byteCountsAndEtasReadAsText() {
		JarvisDownloadListFragment f = show(Robolectric.setupActivity(SherlockFragmentActivity.class));
		// 1023 stays in bytes. Binary units divide by 1024, so 1572864 = 1.5 × 1024², and SI units
		// divide by 1000, so 2500 reads as 2.5 kB.
		assertEquals("1023 B", f.humanReadableByteCount(1023, false));
		assertEquals("1.0 KiB", f.humanReadableByteCount(1024, false));
		assertEquals("1.5 MiB", f.humanReadableByteCount(1572864, false));
		assertEquals("2.5 kB", f.humanReadableByteCount(2500, true));
		// A negative ETA gives an empty string. Each unit is rounded down: 179 s reads "2
		// minutes", 7140 s "1 hour" and 3 days 23 hours "3 days", with a singular unit for 1.
		assertEquals("", f.humanReadableETA(-1));
		assertEquals("1 second", f.humanReadableETA(1));
		assertEquals("59 seconds", f.humanReadableETA(59));
		assertEquals("2 minutes", f.humanReadableETA(179));
		assertEquals("1 hour", f.humanReadableETA(3600 + 59 * 60));
		assertEquals("3 days", f.humanReadableETA(3 * 86400 + 23 * 3600));
	}
}
