/*
 * Each public method runs on a background thread and hands ask() a call to the matching api
 * method. ask() turns the outcome into exactly one listener callback.
 */
package com.norbezo.jarvis.airpush;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.api.Scope;

import java.util.concurrent.Callable;

/**
 * Adds, removes and checks an imei on the ad white and black lists. Each call answers its listener
 * from a background thread: onError when the server cannot be reached or gives no answer.
 */
@EBean(scope = Scope.Singleton)
public class JarvisAirpush {
	/**
	 * Filled in by the annotations framework with a JarvisAirpushOptInOutRest implementation.
	 */
	@RestService JarvisAirpushOptInOutRest api;

	/**
	 * The caller's thread returns at once; the request and the callback happen later.
	 */
	@Background
	public void addWhite(String imei, JarvisAirpushOptInOutListener listener) {
		ask(() -> api.addWhite(imei), listener);
	}

	@Background
	public void remWhite(String imei, JarvisAirpushOptInOutListener listener) {
		ask(() -> api.remWhite(imei), listener);
	}

	@Background
	public void checkWhite(String imei, JarvisAirpushOptInOutListener listener) {
		ask(() -> api.checkWhite(imei), listener);
	}

	@Background
	public void addBlack(String imei, JarvisAirpushOptInOutListener listener) {
		ask(() -> api.addBlack(imei), listener);
	}

	@Background
	public void remBlack(String imei, JarvisAirpushOptInOutListener listener) {
		ask(() -> api.remBlack(imei), listener);
	}

	@Background
	public void checkBlack(String imei, JarvisAirpushOptInOutListener listener) {
		ask(() -> api.checkBlack(imei), listener);
	}

	private void ask(Callable<Boolean> call, JarvisAirpushOptInOutListener listener) {
		Boolean result;
		try {
			// Any exception from the request, such as a network or HTTP status error, goes to
			// onError.
			result = call.call();
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		// A missing body counts as an error, so onResult always gets a real true or false.
		if (result == null)
			listener.onError(new IllegalStateException("No answer from the opt-in server"));
		else
			listener.onResult(result);
	}
}
