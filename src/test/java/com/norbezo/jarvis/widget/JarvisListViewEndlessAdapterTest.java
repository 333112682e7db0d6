package com.norbezo.jarvis.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norbezo.chiveon.TestSupport;

import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JarvisListViewEndlessAdapterTest {

	private static void layout(ListView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 320, 480);
	}

	/** A server refusing the connection ends the loading for good and leaves the rows as they are. */
	@Test
	public void refusedConnectionEndsLoadingAndKeepsTheRows() throws Exception {
		final int closedPort;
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

		TestSupport.waitUntil(() -> adapter.getCount() == 2);
		layout(list);
		assertEquals(2, list.getChildCount());
		assertEquals("first", adapter.getItem(0));
		assertEquals("second", adapter.getItem(1));
		assertEquals(0, appended.get());
		assertEquals(1, attempts.get());
	}
}
