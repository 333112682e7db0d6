package com.norbezo.jarvis.cache;

/**
 * Interface used to report
 * The loading progress of a remote stream
 */
public interface JarvisRemoteLoadingListener {
	
	/**
	 * Called as soon as data starts to be loaded
	 */
	public void onLoadingStart();
	
	/**
	 * Called during the download phase
	 * @param percent the current percent of downloaded data
	 */
	public void onLoadingProgress(int percent);
	
	/**
	 * Called at the end of the download phase 
	 * @param error if true the data could not be loaded
	 */
	public void onLoadingEnd(boolean error);

}
