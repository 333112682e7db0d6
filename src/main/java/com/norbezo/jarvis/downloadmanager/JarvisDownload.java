/*
 * Shared contract for a serializable download: its status codes, progress, speed and ETA figures,
 * pause, resume and cancel controls, and observer registration.
 */
package com.norbezo.jarvis.downloadmanager;

import java.io.Serializable;
import java.util.Observer;

/**
 * Generic interface that wraps all the stuff that allow to download a resource
 * 
 *
 */
public interface JarvisDownload extends Serializable{

	public static final int IDLE = -1;
	public static final int DOWNLOADING = 0;
	public static final int PAUSED = 1;
	public static final int COMPLETE = 2;
	public static final int CANCELLED = 3;
	public static final int ERROR = 4;
	
	/**
	 * Indexed by status code: STATUSES[DOWNLOADING] is "Downloading" and STATUSES[ERROR] is
	 * "Error". IDLE is -1 and has no entry, so it cannot be used as an index.
	 */
	public final String[] STATUSES = {
		"Downloading", 
		"Paused", 
		"Complete", 
		"Cancelled", 
		"Error"};
	
	public float getProgress();
	public float getLastUpdateProgress();
	public void setLastUpdateProgress(float value);
	public long getETA();
	public long getSpeed();
	public void calculateSpeedAndETA(long interval);
	public void pause();
	public void resume();
	public void cancel();
	public int getDownloadableID();
	public abstract int getSize();
	public abstract int getDownloadedSize();
	public abstract int getStatus();
	public abstract void setURL(String url);
	public abstract String getUrl();
	public abstract String getDestinationFile();
	public abstract void addObserver(Observer observer);
	
}
