/*
 * Checks JarvisAirpush_'s white and black lists against StubServer: add, check and remove on each
 * list for one id. Results come back through a JarvisAirpushOptInOutListener, which puts each
 * answer on a queue. The test thread takes from that queue, waiting up to ten seconds, so the
 * calls run strictly in order. An answer delivered on the calling thread shows up as a string and
 * fails the assertion.
 */
package com.norbezo.jarvis.airpush;

import static org.junit.Assert.assertEquals;

import com.norbezo.stubs.StubServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JarvisAirpushTest {

	/**
	 * Filled from whichever thread calls the listener, and drained by the test thread.
	 */
	private final BlockingQueue<Object> answers = new LinkedBlockingQueue<Object>();
	private Thread caller;
	private final JarvisAirpushOptInOutListener listener = new JarvisAirpushOptInOutListener() {
		public void onResult(boolean result) {
			// A result arriving on the test thread is stored as a marker string instead of the
			// boolean, so a call that answered synchronously fails the check.
			answers.add(Thread.currentThread() == caller ? "on the calling thread" : result);
		}

		public void onError(Exception e) {
			// Errors go on the queue as well, so a failed request fails the assertion instead of
			// waiting out the timeout.
			answers.add(e);
		}
	};

	private Object answer() throws InterruptedException {
		// poll gives null after ten seconds without an answer, which also fails the assertion.
		return answers.poll(10, TimeUnit.SECONDS);
	}

	@Test
	public void whiteAndBlackListsAddCheckRemove() throws Exception {
		caller = Thread.currentThread();
		StubServer.start();
		JarvisAirpush_ airpush = JarvisAirpush_.getInstance_(RuntimeEnvironment.getApplication());
		airpush.addWhite("356938035643809", listener);
		assertEquals(true, answer());
		airpush.checkWhite("356938035643809", listener);
		assertEquals(true, answer());
		airpush.checkBlack("356938035643809", listener);
		// An id on the white list is not reported on the black list.
		assertEquals("lists are apart", false, answer());
		airpush.remWhite("356938035643809", listener);
		assertEquals(true, answer());
		airpush.checkWhite("356938035643809", listener);
		// After removal, the check on the white list gives false.
		assertEquals(false, answer());

		airpush.addBlack("356938035643809", listener);
		assertEquals(true, answer());
		airpush.checkBlack("356938035643809", listener);
		assertEquals(true, answer());
		airpush.remBlack("356938035643809", listener);
		assertEquals(true, answer());
		airpush.checkBlack("356938035643809", listener);
		assertEquals(false, answer());
	}
}
