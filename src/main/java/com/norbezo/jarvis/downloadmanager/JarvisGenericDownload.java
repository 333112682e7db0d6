/*
 * Downloads one URL over HTTP into destination/fileName on its own thread, resuming with a Range
 * request from the byte count already written. Status is a volatile field that pause, cancel and
 * error set from any thread, and the transfer loop stops at its next check. Each change is
 * published through java.util.Observable to observers such as the service, whose updater thread
 * also calls calculateSpeedAndETA once a second. Observers are dropped once COMPLETE has been
 * delivered.
 */
package com.norbezo.jarvis.downloadmanager;

import android.util.Log;

import com.norbezo.jarvis.utils.CircularHashMap;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;

public class JarvisGenericDownload extends Observable implements JarvisDownload, Runnable {
	private static final long serialVersionUID = 7570292885306266352L;
	
	/**
	 * Bytes read per loop pass.
	 */
	protected static final int MAX_BUFFER_SIZE = 4096;
	/**
	 * Capacities passed to CircularHashMap for the speed and ETA histories.
	 */
	protected static final int MAX_SPEEDS = 2;
	protected static final int MAX_ETAS = Integer.MAX_VALUE;
	/**
	 * Milliseconds the service's updater thread sleeps between speed and ETA passes.
	 */
	protected static final int DELAY_BETWEEN_PROGRESS_UPDATE = 1000;
	
	protected String urlString;
	protected URL url;
	/**
	 * Total length in bytes, -1 until the first response supplies it.
	 */
	protected int size;
	protected int downloaded;
	protected String destination;
	protected volatile int status;
	protected JarvisDownloadable downloadable;
	protected CircularHashMap<Long, Long> speeds;
	protected long lastUpdate = 0;
	/**
	 * Progress percentage last drawn in the notification. The service compares against it to
	 * throttle redraws.
	 */
	private float lastUpdateProgress = 0;
	protected int lastUpdateDownloaded = 0;
	protected long currentSpeed = 0;
	protected CircularHashMap<Long, Long> ETAs;
	
	public JarvisGenericDownload(JarvisDownloadable obj, String destination) {
		downloadable = obj;
		
		urlString = obj.getUrl();
		
		try {
			// A malformed URL leaves url null, and the later transfer then ends with ERROR through
			// the catch in run.
			url = new URL(urlString);
		} catch (MalformedURLException e) {}
		
		this.destination = destination;
		
		File f = new File(destination);
		
		if (!f.exists()) {
			// Creates the destination directory tree so that run can open the file inside it.
			f.mkdirs();
		}
		
		size = -1;
		downloaded = 0;
		lastUpdateDownloaded = 0;
		currentSpeed = 0;
		status = IDLE;
		ETAs = new CircularHashMap<Long, Long>(MAX_ETAS);
		speeds = new CircularHashMap<Long, Long>(MAX_SPEEDS);
		
		// Nothing can observe a download during its own construction, so this notification reaches
		// no one.
		stateChanged();
	}
	
	@Override
	public int getDownloadableID() {
		return downloadable.getID();
	}
	
	@Override
	public String getDestinationFile() {
		return this.destination;
	}
	
	@Override
	public void setURL(final String url) {
		try {
			this.urlString = url;
			this.url = new URL(url);
		} catch (MalformedURLException e) {}
	}

	@Override
	public String getUrl() {
		return urlString;
	}
	
	@Override
	public int getSize() {
		return size;
	}

	@Override
	public int getDownloadedSize() {
		return downloaded;
	}

	@Override
	public float getProgress() {
		// Percent complete; e.g. 512 of 2048 bytes gives 25.0.
		return (((float)downloaded)/size)*100;
	}
	
	@Override
	public float getLastUpdateProgress() {
		return lastUpdateProgress;
	}
	
	@Override
	public void setLastUpdateProgress(float lastUpdateProgress) {
		this.lastUpdateProgress = lastUpdateProgress;
	}

	@Override
	public long getSpeed() {
		// Averages the stored smoothed speeds. Before any sample exists it returns currentSpeed,
		// which starts at 0.
		if (speeds.size() > 0) {
			long speed = 0;
			
			for (long s : speeds) 
				speed += s;
			
			return speed / speeds.size();
		}
		
		return currentSpeed;
	}

	@Override
	public long getETA() {
		// Latest ETA in seconds, or -1 before any has been computed.
		return ETAs.size() > 0 ? ETAs.get(ETAs.size()-1) : -1;
	}

	@Override
	public int getStatus() {
		return status;
	}

	@Override
	public void pause() {
		// The transfer loop sees the new status and stops without marking COMPLETE. downloaded
		// keeps its value for the next Range request.
		status = PAUSED;
		
		stateChanged();
	}

	@Override
	public void resume() {
		// The guard keeps a second transfer thread from starting while one runs; each accepted
		// resume starts a new thread.
		if (this.status != DOWNLOADING) {
			status = DOWNLOADING;
			
			stateChanged();
			
			download();
		}
	}

	@Override
	public void cancel() {
		status = CANCELLED;
		
		stateChanged();
	}
	
	protected void error(String message) {
		Log.e("JarvisDownload", message);
		status = ERROR;
		stateChanged();
	}
	
	private void download() {
		Thread thread = new Thread(this);
		thread.start();
	}
	
	@Override
	public void run() {
		RandomAccessFile file = null;
		InputStream stream = null;
		HttpURLConnection connection = null;
		
		try {
			connection = (HttpURLConnection)url.openConnection();
			// resume from the bytes already on disk
			connection.setRequestProperty("Range", "bytes=" + downloaded + "-");
		
			// Any non-2xx code, such as 404 or 416, ends with ERROR before the file is touched.
			if (connection.getResponseCode() / 100 != 2) {
				error("Response code not valid: " + connection.getResponseCode());
				return;
			}
			// the server ignored the range and sends the whole file again
			if (connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
				downloaded = 0;
				
			final int contentLength = connection.getContentLength();
			
			if (contentLength < 1) {
				error("Content-Length not valid: " + contentLength);
				return;
			}
				
			// Only the first response sets size, because on a resumed 206 the length covers just
			// the remaining bytes. Example: a 10000-byte file paused at 4000 returns length 6000,
			// and size stays 10000.
			if (this.size == -1) {
				size = contentLength;
				stateChanged();
			}
			
			file = new RandomAccessFile(destination + "/" + downloadable.getFileName(), "rw");
			// Writes continue at the resume offset, or from the start when downloaded was reset to
			// 0.
			file.seek(downloaded);
			
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			stream = new BufferedInputStream(connection.getInputStream());

			// Re-reads the volatile status on each pass, so a pause, cancel or error from another
			// thread ends the loop after the current read.
			while (status == DOWNLOADING) {
				int read = stream.read(buffer);

				if (read == -1)
					break;

				// A zero-byte read is treated as a failure so that the loop cannot spin.
				if (read == 0) {
					error("Read 0 bytes from stream");
					break;
				}

				file.write(buffer, 0, read);
				downloaded += read;
			}
			
			// Only a loop that ended at end of stream while still DOWNLOADING counts as COMPLETE.
			// Paused, cancelled or failed states are left as they were set.
			if (status == DOWNLOADING) {
				status = COMPLETE;
				stateChanged();
			}
		}
		catch (Exception e) {
			error("Exception: " + e.getMessage());
			
			e.printStackTrace();
		}
		finally {
			if (file != null)
				try { file.close(); } catch (Exception e) {}
			
			if (stream != null)
				try { stream.close(); } catch (Exception e) {}
			
			if (connection != null)
				connection.disconnect();
		}
	}
	
	@Override
	public void calculateSpeedAndETA(long now) {
		// A zero interval is skipped, which avoids dividing by zero. For example, 250000 bytes in
		// 1000 ms gives 250000; Math.abs keeps the value non-negative when a full restart reset
		// downloaded to 0.
		if (now - lastUpdate != 0) {
			// bytes per second since the last update
			currentSpeed = Math.abs((downloaded - lastUpdateDownloaded) * 1000L / (now - lastUpdate));

			// The first sample is stored as is, and the second is averaged with it. Later ones are
			// half the newest stored value plus half the current one, e.g. stored 200000 and
			// current 100000 give 150000.
			if (speeds.size() == 0)
				speeds.add(now, currentSpeed);
			else if (speeds.size() == 1) {
				long firstAverage = (speeds.get(0) + currentSpeed);
				speeds.add(now, firstAverage / 2);
			}
			else {
				long fastAverage = currentSpeed / 2 + speeds.get(speeds.size() - 1) / 2; 
				speeds.add(now, fastAverage);
			}

			long speedEta = speeds.get(speeds.size()-1);

			// The ETA in seconds needs a positive speed: 6000000 bytes left at 150000 bytes per
			// second stores 40.
			if (speedEta > 0) 
				ETAs.add(now, ((size - downloaded) / speedEta));

			lastUpdate = now;
			lastUpdateDownloaded = downloaded;
			
			stateChanged();
		}
	}

	protected void stateChanged() {
		// Without setChanged, notifyObservers delivers nothing. Removing observers only after
		// COMPLETE has been delivered means COMPLETE is reported once and nothing follows it.
		setChanged();
		notifyObservers();
		
		if (status == COMPLETE)
			deleteObservers();
	}
}
