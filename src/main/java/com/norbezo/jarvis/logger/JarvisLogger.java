/*
 * Offers static logging methods, each passing a level constant and the fixed tag to log. The body
 * of log is empty, so no call produces output.
 */
package com.norbezo.jarvis.logger;

public class JarvisLogger {

	public static final String TAG = "JarvisLogger";
	
	/**
	 * Levels are plain ordinals; DEBUG is numbered above ERROR.
	 */
	public static final int VERBOSE = 1;
	public static final int INFO = 2;
	public static final int WARNING = 3;
	public static final int ERROR = 4;
	public static final int DEBUG = 5;

	private static void	log(@SuppressWarnings("unused") int level, @SuppressWarnings("unused") String tag, @SuppressWarnings("unused") String msg) {

	}
	
	public static void v(String msg) {
		log(VERBOSE, TAG, msg);
	}
	
	public static void i(String msg) {
		log(INFO, TAG, msg);
	}
	
	public static void w(String msg) {
		log(WARNING, TAG, msg);
	}
	
	public static void e(String msg) {
		log(ERROR, TAG, msg);
	}

	public static void d(String msg) {
		log(DEBUG, TAG, msg);
	}
	
}
