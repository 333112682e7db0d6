/*
 * Holds one image's state across download, decoding and caching: the source URL and target size,
 * the raw downloaded bytes, the decoded Bitmap or GifDecoder, and the detected format and original
 * dimensions. JarvisImageDecoder fills it while downloading, and the carrier caches size and key
 * it by URL and target size. cloneForSave and restoreAfterSave let a copy that holds only raw
 * bytes be stored and later decoded again.
 */
package com.norbezo.jarvis.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.norbezo.jarvis.gif.GifDecoder;
import com.norbezo.jarvis.utils.JarvisMemUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.URL;

/**
 * This is an helper class used to add flexibility over bitmap decoding
 * Basically used when a target size is specified or to cache any unsaved data during a decoding session
 */
public class JarvisDecodeCarrier implements Serializable{
	
	private static final long serialVersionUID = -925384023705636549L;

	/**
	 * Undecoded image bytes; setRaw keeps size equal to their length.
	 */
	private byte[] raw;
	
	public URL url=null;
	public Bitmap bitmap=null;
	public GifDecoder gifDecoder = null;
	
	public JarvisImageSize targetImageSize;
	
	public Format format = Format.UNKNOWN;
	
	public int size;
	public int width, height;
	
	public JarvisDecodeCarrier(URL url, JarvisImageSize targetImageSize){
		this.url = url;
		this.targetImageSize = targetImageSize;
	}
	
	public boolean haveSomething(){
		return bitmap != null || gifDecoder != null;
	}
	
	public boolean isMovie(){
		return format==Format.GIF;
	}
	
	public void setFormatFromMime(String mime){
		String m = mime == null ? "" : mime.toLowerCase(); // no Content-Type: the URL tells
		// Matched as substrings, so "image/jpeg" gives JPEG; a type such as
		// "application/octet-stream" names no format and falls back to the URL's file suffix.
		if(m.contains("gif"))
			format = Format.GIF;
		else if(m.contains("jpg") || m.contains("jpeg"))
			format = Format.JPEG;
		else if(m.contains("png"))
			format = Format.PNG;
		else
			format = fetchFormatFromUrl();
	}
	
	private Format fetchFormatFromUrl(){
		// getFile includes any query string and the match is case-sensitive, so "/a.gif?v=2" or
		// "/A.GIF" yield UNKNOWN.
		String file = url.getFile();
		
		if(file.endsWith(".gif"))
			return Format.GIF;
		else if(file.endsWith(".jpg") || file.endsWith(".jpeg"))
			return Format.JPEG;
		else if(file.endsWith(".png"))
			return Format.PNG;
		else
			return Format.UNKNOWN;
	}
	
	public void setRaw(byte[] data){
		if(data != null){
			raw = data;
			size = data.length;
		} else {
			raw = null;
			size = 0;
		}
	}
	
	public void clearRaw(){
		setRaw(null);
	}
	
	@SuppressLint("NewApi")
	public int getSizeForCache(){
		Bitmap b  = null;
		int frames = 1;
		if(!isMovie()){
			b = bitmap;
		} else {
			// A GIF is costed as its current frame bitmap times the frame count, e.g. a 100x50
			// ARGB frame at 4 bytes per pixel is 20,000 bytes, and 10 frames make 200,000.
			b = gifDecoder.getBitmap();
			frames = gifDecoder.getFrameCount();
		}
		
		int val;
		
		try {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
				val = b.getByteCount() * frames;
			else
				val = b.getWidth() * b.getHeight() * 4 * frames;
		} catch (Exception e) {
			//no bitmap, so make an estimate
			val = width*height*4 * frames;
		}
		
		return val;
	}
	
	public void restoreAfterSave(boolean doNotResize) {
		switch(format){
		case GIF:
			gifDecoder = new GifDecoder();
			gifDecoder.read(new ByteArrayInputStream(raw));
			break;
		default:			
			try {
				BufferedInputStream buffIn = new BufferedInputStream(new ByteArrayInputStream(raw), JarvisMemUtils.IO_BUFFER_SIZE);
				// Marking the whole stream lets reset rewind it after the bounds-only pass has
				// read through it.
				buffIn.mark(Integer.MAX_VALUE);
				BitmapFactory.Options options = JarvisImageDecoder.getBitmapOptionsForImageDecoding(buffIn, targetImageSize);
				buffIn.reset();
				bitmap = JarvisImageDecoder.decodeLocalStream(buffIn, doNotResize, options);
				buffIn.close();
			} catch (Exception e) {
				// On failure, bitmap keeps its previous value.
				e.printStackTrace();
			}
			
			break;
		}
	}
	
	public enum Format {
		UNKNOWN, JPEG, PNG, GIF
	}
	
	public static JarvisDecodeCarrier cloneForSave(JarvisDecodeCarrier c){
		// Copies only what is needed to decode again later; bitmap and gifDecoder are left null,
		// and raw is the same array, not a copy.
		JarvisDecodeCarrier clone = new JarvisDecodeCarrier(c.url, c.targetImageSize);
		clone.raw = c.raw;
		clone.size = c.size;
		clone.format = c.format;
		clone.width = c.width;
		clone.height = c.height;
		return clone;
	}
}
