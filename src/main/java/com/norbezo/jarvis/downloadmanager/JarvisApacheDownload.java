/*
 * Downloads one resource over HTTP with the Apache client, resuming from the byte count already
 * saved. run sends a ranged GET and checks the reply. It sets size the first time, then copies the
 * body into the destination file at the current offset while status stays DOWNLOADING. Counters,
 * status and error() come from JarvisGenericDownload.
 */
package com.norbezo.jarvis.downloadmanager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Download using the Apache HTTP library 
 *
 */
public class JarvisApacheDownload extends JarvisGenericDownload{

	/**
	 * Transient, so it is not written when the download is serialized; run recreates it when it
	 * comes back as null.
	 */
	private transient HttpClient mHTTPClient;
	
	public JarvisApacheDownload(JarvisDownloadable obj, String destinationFile){
		super(obj, destinationFile);
		mHTTPClient = new DefaultHttpClient();
	}

	@Override
	public void run() {		
		RandomAccessFile file = null;
		InputStream stream = null;

		try {

			// Opening the connection
			HttpGet request = new HttpGet(url.toString());
			// Asks only for the bytes not yet saved: with downloaded at 5000 the header is
			// bytes=5000-.
			request.addHeader("Range", "bytes=" + downloaded + "-");
			if (mHTTPClient == null) mHTTPClient = new DefaultHttpClient(); // transient: gone after serialization
			HttpResponse response = mHTTPClient.execute(request);

			if(response.getStatusLine().getStatusCode() / 100 != 2) {
				error("Response code not valid: " + response.getStatusLine().getStatusCode());
				return;
			}
			// the server ignored the range and sends the whole file again
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT)
				downloaded = 0;
			
			// A 2xx other than 206 has already reset downloaded to 0, so the file is rewritten
			// from the start. size is set from this length only while it is still -1, so a later
			// 206 reply carrying just the remainder never overwrites it.
			int contentLength = (int)response.getEntity().getContentLength();

			if (contentLength < 1){
				error("Content-Length not valid: " + contentLength);
				return;
			}

			/*
			 * Setting size for the first time
			 */
			if(size == -1){
				size = contentLength;
				stateChanged();
			}

			/* 
			 * Opening file for output
			 */
			file = new RandomAccessFile(destination+"/"+downloadable.getFileName(), "rw");
			file.seek(downloaded);

			// Input stream to read file - with 4k buffer
			byte[] buffer = new byte[MAX_BUFFER_SIZE];
			stream = new BufferedInputStream(response.getEntity().getContent());
			int read;
			// status can change while bytes are copied; the loop checks it before each read, and
			// COMPLETE below is set only if it is still DOWNLOADING, so a pause or cancel is not
			// overwritten.
			while (status == DOWNLOADING) {

				read = stream.read(buffer);
				if (read == -1)
					break;

				if(read != 0){
					file.write(buffer, 0, read);
					downloaded += read;
				}else{
					error("Read 0 bytes from stream");
					break;
				}
			}

			/*
			 * Download complete, or maybe was cancelled
			 */
			if(status == DOWNLOADING){
				// Change status to complete
				status = COMPLETE;
				stateChanged();
			}

		} catch (Exception e) {
			error("Exception: "+e.getMessage());
			e.printStackTrace();
		} finally {
			/*
			 * Clean up whatever needs to be closed
			 */
			if (file != null) {
				try {
					file.close();
				} catch (Exception e) {}
			}

			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {}
			}
		}
	}
}
