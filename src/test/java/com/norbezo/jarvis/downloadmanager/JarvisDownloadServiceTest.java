/*
 * Tests JarvisDownloadService_ end to end against the stub server, starting the service by hand
 * from the intent JarvisDownloader recorded. It covers foreground notifications and broadcasts,
 * and pause, resume and cancel sent as ordered broadcasts carrying a download id. It also checks a
 * resume after serialization, the error and unconfigured cases, and JarvisGenericDownload's speed
 * and ETA arithmetic. Transfers run on their own threads, so the tests poll with
 * TestSupport.waitUntil, and tearDown removes the throttle. The static helpers here are also used
 * by JarvisDownloadListFragmentTest.
 */
package com.norbezo.jarvis.downloadmanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.norbezo.chiveon.TestSupport;
import com.norbezo.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class JarvisDownloadServiceTest {
	static final String URL = "http://localhost/files/sample.bin";
	private final Application app = RuntimeEnvironment.getApplication();
	private final File dir = new File(app.getCacheDir(), "dl");
	private ServiceController<JarvisDownloadService_> controller;

	@Before
	public void setUp() {
		StubServer.start();
		JarvisDownloader.configure(dir.getPath(), null, android.R.drawable.stat_sys_download, 0, 0, 0, 0);
	}

	@After
	public void tearDown() {
		StubServer.slow(0);
	}

	static byte[] served() throws Exception {
		// The expected bytes are read straight from the stub server's data folder, so comparisons
		// need no hard-coded content.
		return Files.readAllBytes(new File(StubServer.DATA, "www/localhost/files/sample.bin").toPath());
	}

	static JarvisSimpleDownloadable downloadable(String url) {
		JarvisSimpleDownloadable d = new JarvisSimpleDownloadable();
		d.url = url;
		return d;
	}

	/** A copy read back as a device delivers an extra or the list reads downloadlist.dat. */
	static JarvisDownloadable serialized(JarvisDownloadable d) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(d);
		}
		// A round trip through Java serialization yields a separate object, so changes made to the
		// copy never reach the original.
		return (JarvisDownloadable) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	/** True while a download thread is still reading its body. */
	static boolean transferring() {
		// Scans every live thread's stack for a frame in a method named run whose class name ends
		// in Download.
		return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack)
				.anyMatch(f -> f.getMethodName().equals("run") && f.getClassName().endsWith("Download")));
	}

	/** Starts what JarvisDownloader.download asked for, as Android would. */
	private JarvisDownloadService_ startService() {
		Intent intent = shadowOf(app).getNextStartedService();
		if (controller == null)
			controller = Robolectric.buildService(JarvisDownloadService_.class, intent).create();
		controller.withIntent(intent).startCommand(0, 1);
		return controller.get();
	}

	private void send(String action, JarvisDownloadable d) {
		// The extra carries only the download's id, never the object, and the broadcast is ordered
		// with no permission.
		app.sendOrderedBroadcast(new Intent(action).putExtra(JarvisDownloader.EXTRA_ID, d.getID()), null);
	}

	@Test
	public void downloadsTwoFilesWithNotificationsAndBroadcasts() throws Exception {
		// The throttle keeps a in progress while b is added, so both downloads count in one
		// notification.
		StubServer.slow(200);
		JarvisSimpleDownloadable a = downloadable(URL);
		JarvisDownloader.download(app, a);
		ShadowService service = shadowOf(startService());
		TestSupport.waitUntil(() -> a.getDownload().getDownloadedSize() > 0);
		Notification single = service.getLastForegroundNotification();
		assertEquals("sample.bin", single.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(100, single.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		JarvisSimpleDownloadable b = downloadable("http://127.0.0.1/files/sample.bin");
		File dirB = new File(dir, "b");
		JarvisDownloader.download(app, b, true, new JarvisApacheDownload(b, dirB.getPath()));
		startService();
		// A notification number of 2 shows both downloads counted together, and the text says so.
		TestSupport.waitUntil(() -> service.getLastForegroundNotification().number == 2);
		assertEquals("2 downloads in progress",
				service.getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		StubServer.slow(0);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Once both downloads finish, a separate "Download complete" notification must be posted,
		// and both files must match the served bytes.
		TestSupport.waitUntil(() -> a.isComplete() && b.isComplete() && shadowOf(nm).getNotification(1) != null
				&& "Download complete".equals(shadowOf(nm).getNotification(1).extras.getString(Notification.EXTRA_TITLE)));
		assertArrayEquals(served(), Files.readAllBytes(new File(dir, "sample.bin").toPath()));
		assertArrayEquals(served(), Files.readAllBytes(new File(dirB, "sample.bin").toPath()));
		List<String> actions = shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction)
				.collect(Collectors.toList());
		assertTrue(actions.contains(JarvisDownloader.ACTION_NEW_DOWNLOAD));
		assertTrue(actions.contains(JarvisDownloader.ACTION_DOWNLOAD_PROGRESS));
		// The service must stop itself after the last download ends.
		assertTrue(service.isStoppedBySelf());
	}

	@Test
	public void pauseResumesFromTheBytesOnDiskAndCancelRemoves() throws Exception {
		StubServer.slow(50);
		JarvisSimpleDownloadable a = downloadable(URL);
		JarvisDownloader.download(app, a);
		startService();
		TestSupport.waitUntil(() -> a.getDownload().getDownloadedSize() > 0);
		assertTrue("only the app's own broadcasts", shadowOf(app).getRegisteredReceivers().stream().anyMatch(r ->
				r.intentFilter.hasAction(JarvisDownloader.ACTION_DOWNLOAD_PAUSE) && (r.flags & Context.RECEIVER_NOT_EXPORTED) != 0));
		send(JarvisDownloader.ACTION_DOWNLOAD_PAUSE, a);
		TestSupport.waitUntil(() -> a.isPaused() && !transferring());
		File file = new File(dir, "sample.bin");
		// The full body is 204800 bytes, so a shorter file shows the pause hit mid-transfer. The
		// file must hold exactly the counted bytes, since the resume continues from them.
		assertTrue(file.length() < 204800);
		assertEquals(a.getDownload().getDownloadedSize(), file.length());

		StubServer.slow(0);
		// With the throttle removed, the resumed download must end as a byte-for-byte copy of the
		// served file.
		send(JarvisDownloader.ACTION_DOWNLOAD_RESUME, a);
		TestSupport.waitUntil(() -> a.isComplete());
		assertArrayEquals(served(), Files.readAllBytes(file.toPath()));

		StubServer.slow(50);
		JarvisSimpleDownloadable c = downloadable(URL);
		JarvisDownloader.download(app, c);
		startService();
		TestSupport.waitUntil(() -> c.getDownload().getDownloadedSize() > 0);
		// c uses the same URL and therefore the same path, so cancelling must delete that file.
		send(JarvisDownloader.ACTION_DOWNLOAD_CANCEL, c);
		TestSupport.waitUntil(() -> c.isCancelled() && !transferring());
		assertFalse(file.exists());
	}

	@Test
	public void aResumeThatTheServerAnswersWholeRewritesTheFile() throws Exception {
		StubServer.feedAnswer("[\"the whole body\"]"); // the feed ignores ranges
		try {
			JarvisSimpleDownloadable a = downloadable("http://127.0.0.1/chive/fetch-feedsV2.php");
			JarvisGenericDownload d = new JarvisGenericDownload(a, dir.getPath());
			a.setDownload(d);
			d.downloaded = 5; // left on disk by a pause
			// The server answers with the whole body rather than a range. The file must therefore
			// end as that body alone, with nothing kept from the 5 counted bytes.
			d.resume();
			TestSupport.waitUntil(a::isComplete);
			assertEquals("[\"the whole body\"]", new String(Files.readAllBytes(new File(dir, a.getFileName()).toPath())));
		} finally {
			StubServer.feedAnswer(null);
		}
	}

	@Test
	public void apacheDownloadReadBackFromSerializationResumes() throws Exception {
		JarvisSimpleDownloadable a = downloadable(URL);
		a.setDownload(new JarvisApacheDownload(a, dir.getPath()));
		// The copy is serialized before any transfer starts, so requeueing it checks that a
		// deserialized JarvisApacheDownload can still run.
		JarvisDownloadable copy = serialized(a);
		JarvisDownloader.requeueDownload(app, copy);
		startService();
		// Waiting for either end state lets an error fail the assert instead of timing out.
		TestSupport.waitUntil(() -> copy.isComplete() || copy.isDownloadError());
		assertTrue("complete, not in error", copy.isComplete());
		assertArrayEquals(served(), Files.readAllBytes(new File(dir, "sample.bin").toPath()));
	}

	@Test
	public void missingFileEndsInErrorAndUnconfiguredServiceFails() throws Exception {
		JarvisSimpleDownloadable d = downloadable("http://localhost/files/missing.bin");
		JarvisDownloader.download(app, d);
		startService();
		TestSupport.waitUntil(() -> d.isDownloadError());

		// Clearing the static configured flag by reflection makes the next service start throw an
		// Error with this message.
		Field configured = JarvisDownloadService.class.getDeclaredField("configured");
		configured.setAccessible(true);
		configured.setBoolean(null, false);
		JarvisDownloader.download(app, downloadable(URL));
		try {
			startService();
			fail();
		} catch (Error e) {
			assertEquals("Service not configured", e.getMessage());
		}
	}

	@Test
	public void speedIsAveragedAndEtaFollowsTheNewestSpeed() {
		JarvisGenericDownload d = new JarvisGenericDownload(downloadable(URL), dir.getPath());
		// Before any speed sample, the ETA is -1.
		assertEquals(-1, d.getETA());
		d.size = 10000000;
		d.downloaded = 3000000;
		// 3,000,000 bytes at 1000 ms gives 3,000,000 B/s, and the 7,000,000 bytes left read as 2
		// seconds.
		d.calculateSpeedAndETA(1000);
		assertEquals(3000000, d.getSpeed());
		assertEquals(2, d.getETA());
		d.downloaded = 4000000;
		d.calculateSpeedAndETA(2000);
		// 2,500,000 is the mean of 3,000,000 and the new 2,000,000 (4,000,000 bytes at 2000 ms).
		// The 6,000,000 bytes left at the newest speed give 3 seconds, not the 2.4 the mean would
		// give.
		assertEquals(2500000, d.getSpeed());
		assertEquals(3, d.getETA());
		d.calculateSpeedAndETA(2000);
		d.calculateSpeedAndETA(3000);
		assertEquals(1500000, d.getSpeed());
		assertEquals(6, d.getETA());
	}
}
