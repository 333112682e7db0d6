/*
 * Serializable so it can travel as an intent extra; the service keys downloads by getID and writes
 * each file under getFileName.
 */
package com.norbezo.jarvis.downloadmanager;

import java.io.Serializable;

public interface JarvisDownloadable extends Serializable {
	String getUrl();
	int getID();
	String getFileName();
	boolean equals(JarvisDownloadable obj);
	boolean isIdle();
	boolean isDownloading();
	boolean isPaused();
	boolean isCancelled();
	boolean isComplete();
	boolean isDownloadError();
	JarvisDownload getDownload();
	void setDownload(JarvisDownload d);
}
