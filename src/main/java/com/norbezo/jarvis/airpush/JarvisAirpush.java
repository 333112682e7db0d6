package com.norbezo.jarvis.airpush;

import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.rest.RestService;
import com.googlecode.androidannotations.api.Scope;

/**
 * Adds, removes and checks an imei on the ad white and black lists. Each call answers its listener
 * from a background thread: onError when the server cannot be reached or gives no answer.
 */
@EBean(scope = Scope.Singleton)
public class JarvisAirpush {
	@RestService JarvisAirpushOptInOutRest api;

	@Background
	public void addWhite(String imei, JarvisAirpushOptInOutListener listener) {
		Boolean result;
		try {
			result = api.addWhite(imei);
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		answer(result, listener);
	}

	@Background
	public void remWhite(String imei, JarvisAirpushOptInOutListener listener) {
		Boolean result;
		try {
			result = api.remWhite(imei);
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		answer(result, listener);
	}

	@Background
	public void checkWhite(String imei, JarvisAirpushOptInOutListener listener) {
		Boolean result;
		try {
			result = api.checkWhite(imei);
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		answer(result, listener);
	}

	@Background
	public void addBlack(String imei, JarvisAirpushOptInOutListener listener) {
		Boolean result;
		try {
			result = api.addBlack(imei);
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		answer(result, listener);
	}

	@Background
	public void remBlack(String imei, JarvisAirpushOptInOutListener listener) {
		Boolean result;
		try {
			result = api.remBlack(imei);
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		answer(result, listener);
	}

	@Background
	public void checkBlack(String imei, JarvisAirpushOptInOutListener listener) {
		Boolean result;
		try {
			result = api.checkBlack(imei);
		} catch (Exception e) {
			listener.onError(e);
			return;
		}
		answer(result, listener);
	}

	private void answer(Boolean result, JarvisAirpushOptInOutListener listener) {
		if (result == null)
			listener.onError(new IllegalStateException("No answer from the opt-in server"));
		else
			listener.onResult(result);
	}
}
