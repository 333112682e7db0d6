/*
 * Receives one answer per JarvisAirpush request.
 */
package com.norbezo.jarvis.airpush;

/**
 * Answers a JarvisAirpush call, on the background thread that made it.
 */
public interface JarvisAirpushOptInOutListener {
	/**
	 * For add and remove, whether it was done; for check, whether the imei is on the list.
	 */
	void onResult(boolean result);

	/**
	 * Gets the request's exception, or an IllegalStateException when no body came back.
	 */
	void onError(Exception e);
}
