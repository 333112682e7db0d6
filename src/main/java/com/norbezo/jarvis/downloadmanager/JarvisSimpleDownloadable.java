/*
 * Wraps a URL string as a downloadable item. Its ID and file name are derived from the URL, and
 * each status query compares the status of the attached JarvisDownload with one of that class's
 * constants.
 */
package com.norbezo.jarvis.downloadmanager;

import java.net.MalformedURLException;
import java.net.URL;

public class JarvisSimpleDownloadable implements JarvisDownloadable {

	@Override
	public int getID() {
		// Equal URL strings give equal IDs; a null url throws NullPointerException here.
		return url.hashCode();
	}

	public String url;
	
	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public String getFileName() {
		String str = "";
		try {
			str = new URL(url).getFile();
			str = str.substring(str.lastIndexOf('/')+1);
		} catch (MalformedURLException e) {
		}
		return str;
	}

	@Override
	public boolean isDownloading() {
		// Each status check dereferences download, so setDownload must be called first.
		return download.getStatus() == JarvisDownload.DOWNLOADING;
	}

	@Override
	public boolean isPaused() {
		return download.getStatus() == JarvisDownload.PAUSED;
	}

	@Override
	public boolean isCancelled() {
		return download.getStatus() == JarvisDownload.CANCELLED;
	}

	@Override
	public boolean isComplete() {
		return download.getStatus() == JarvisDownload.COMPLETE;
	}

	@Override
	public boolean isDownloadError() {
		return download.getStatus() == JarvisDownload.ERROR;
	}

	@Override
	public boolean isIdle() {
		return download.getStatus() == JarvisDownload.IDLE;
	}

	@Override
	public boolean equals(JarvisDownloadable jd) {
		return this.url.equals( jd.getUrl() );
	}

	protected JarvisDownload download;
	
	@Override
	public void setDownload(JarvisDownload download) {
		this.download = download;
	}

	@Override
	public JarvisDownload getDownload() {
		return download;
	}
	
	private static final long serialVersionUID = -4556712000112719406L;
	
	
}
