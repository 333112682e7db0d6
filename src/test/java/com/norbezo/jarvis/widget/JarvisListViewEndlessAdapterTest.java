/*
 * Tests JarvisListViewEndlessAdapter, which wraps a row adapter and adds a pending row while
 * cacheInBackground runs. When that call throws, loading stops and the pending row goes away, and
 * appendCachedData is never called. A second test checks that a positional add on ImageAdapter
 * notifies registered observers once. The ListView is measured and laid out by hand so that it
 * builds child rows, which is how the row count is observed.
 */
package com.norbezo.jarvis.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norbezo.chiveon.ImageAdapter;
import com.norbezo.chiveon.R;
import com.norbezo.chiveon.TestSupport;
import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.jarvis.JarvisActivity;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JarvisListViewEndlessAdapterTest {

	/**
	 * An exact 320x480 measure and layout make the ListView create views for the rows that fit,
	 * without attaching it to a window.
	 */
	private static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
	}

	/** A server refusing the connection ends the loading for good and leaves the rows as they are. */
	@Test
	public void refusedConnectionEndsLoadingAndKeepsTheRows() throws Exception {
		final int closedPort;
		// Port 0 picks a free port; closing the socket at once leaves nothing listening there, so
		// connecting is refused.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Context context = RuntimeEnvironment.getApplication();
		ArrayAdapter<String> rows = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new ArrayList<String>(Arrays.asList("first", "second")));
		final AtomicInteger attempts = new AtomicInteger();
		final AtomicInteger appended = new AtomicInteger();
		final JarvisListViewEndlessAdapter adapter = new JarvisListViewEndlessAdapter(context,
				android.R.layout.simple_list_item_1, rows) {
			@Override
			protected boolean cacheInBackground() throws Exception {
				attempts.incrementAndGet();
				// The refused connection throws, so the return below is never reached.
				new URL("http://127.0.0.1:" + closedPort + "/page").openStream().close();
				return true;
			}

			@Override
			protected void appendCachedData() {
				appended.incrementAndGet();
			}
		};
		ListView list = new ListView(context);
		list.setAdapter(adapter);
		layout(list);
		assertEquals("two rows and the pending row", 3, list.getChildCount());

		// The wrapper's count falls from 3 to 2 once the background load has failed; the next
		// layout drops the pending row view.
		TestSupport.waitUntil(() -> adapter.getCount() == 2);
		layout(list);
		assertEquals(2, list.getChildCount());
		assertEquals("first", adapter.getItem(0));
		assertEquals("second", adapter.getItem(1));
		assertEquals(0, appended.get());
		// The failure is not retried: cacheInBackground runs only once.
		assertEquals(1, attempts.get());
	}

	@Test
	public void aRowInsertedAtAPositionIsAnnounced() {
		JarvisActivity activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		ImageAdapter adapter = new ImageAdapter(activity, new ArrayList<ImageProvider.Image>(), R.layout.image_item_list);
		int[] changes = new int[1];
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Inserting at a position must fire onChanged exactly once.
		adapter.add(0, new ImageProvider.Image(1, "first", "http://localhost/a.png"));
		assertEquals(1, changes[0]);
	}
}
