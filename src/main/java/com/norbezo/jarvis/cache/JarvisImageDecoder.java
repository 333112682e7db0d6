/*
 * Downloads and decodes images into carriers in two passes: a bounds-only decode picks a sample
 * size from the target size, then the full body is downloaded in chunks with progress reports,
 * kept as raw bytes and decoded as a GIF or a bitmap. decodeLocalStream does the second step for
 * bytes already in memory, using options that getBitmapOptionsForImageDecoding produced from the
 * same rewound stream.
 */
package com.norbezo.jarvis.cache;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.norbezo.jarvis.gif.GifDecoder;
import com.norbezo.jarvis.widget.JarvisImageView;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * This hidden class is used internally to decode files from URLs and Stream
 */
final class JarvisImageDecoder {

	private static int BUFFER_SIZE = 1024;
	
	@SuppressLint("NewApi")
	public static Bitmap decodeLocalStream(InputStream is, boolean doNotResize, BitmapFactory.Options localOpts){
		
		Bitmap b = null;

		// localOpts must come from a bounds pass so that outWidth and outHeight are set. The
		// sample size grows by one until both scaled sides are at most 2048, e.g. a 5000-wide
		// image goes from 1 to 3 (5000/3 = 1666).
		localOpts.inJustDecodeBounds = false;
		while(localOpts.outWidth/localOpts.inSampleSize > 2048 || localOpts.outHeight/localOpts.inSampleSize > 2048){
			localOpts.inSampleSize++;
		}
		
		if (doNotResize) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1)
				localOpts.inPreferQualityOverSpeed = true;
			localOpts.inScaled = false;
		} else {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1)
				localOpts.inPreferQualityOverSpeed = false;
		}

		try {
			// Decode errors are swallowed and null is returned.
			b = BitmapFactory.decodeStream(is, null, localOpts);
		} catch (Exception e) {}
		
		return b;
	}
	
	public static Bitmap decodeFile(URL imgUri, JarvisImageSize targetSize, 
			boolean doNotResize, JarvisRemoteLoadingListener loadingListener,
			JarvisImageBoundsDecodedListener boundListener) throws IOException{
		JarvisDecodeCarrier c = new JarvisDecodeCarrier(imgUri, targetSize);
		// Returns only the bitmap, so a GIF load yields null here.
		return decodeFile(c, doNotResize, loadingListener, boundListener).bitmap;
	}
	
	@SuppressLint("NewApi")
	public static JarvisDecodeCarrier decodeFile(JarvisDecodeCarrier carrier, boolean doNotResize, JarvisRemoteLoadingListener loadingListener, JarvisImageBoundsDecodedListener boundListener) throws IOException {

		URL imgUrl = carrier.url;
		// The stream is opened twice, once (on the connection that gave the headers) to read bounds
		// only and once to download the full body, because the bounds pass consumes it.
		URLConnection con = imgUrl.openConnection();
		// May be -1 when the server sends no length; progress then reports 0.
		int totalSize = con.getContentLength();
		carrier.setFormatFromMime(con.getContentType());
		InputStream is = con.getInputStream();
		BitmapFactory.Options opts = null;
		try {
			opts = getBitmapOptionsForImageDecoding(is, carrier.targetImageSize);
		} finally {
			is.close();
		}
		
		// Only a positive sample size continues; otherwise the load fails with IOException.
		if (opts.inSampleSize > 0) {
			while(opts.outWidth/opts.inSampleSize > 2048 || opts.outHeight/opts.inSampleSize > 2048){
				opts.inSampleSize++;
			}
			// The original, unsampled dimensions are stored and reported before the body is
			// downloaded.
			carrier.width = opts.outWidth;
			carrier.height = opts.outHeight;
			boundListener.onBoundsDecoded(opts.outWidth, opts.outHeight);
			opts.inJustDecodeBounds = false;
			if (doNotResize) {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1)
					opts.inPreferQualityOverSpeed = true;
				// With inScaled off, the decoded bitmap is not density-scaled.
				opts.inScaled = false;
			} else {
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD_MR1)
					opts.inPreferQualityOverSpeed = false;
			}
			is = imgUrl.openStream();
			try {
				decodeStreamWithProgress(is, totalSize, opts, loadingListener, carrier);
			}finally{
				is.close();
			}
		} else
			throw new IOException();

		return carrier;

	}

	public static BitmapFactory.Options getBitmapOptionsForImageDecoding(
			InputStream imageStream, JarvisImageSize targetSize) {
		BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
		computeImageScale(decodingOptions, imageStream, targetSize);
		return decodingOptions;
	}

	private static void computeImageScale(BitmapFactory.Options decodingOptions, InputStream imageStream, JarvisImageSize targetSize) {
		decodingOptions.inJustDecodeBounds = true;
		// The bounds-only decode reads through the stream and fills outWidth and outHeight without
		// allocating pixels.
		BitmapFactory.decodeStream(imageStream, null, decodingOptions);
		if (targetSize == null) {
			decodingOptions.inSampleSize = 1;
		} else {
			calculateInSampleSize(decodingOptions, targetSize);
		}
	}

	private static void calculateInSampleSize(BitmapFactory.Options decodingOptions,
			JarvisImageSize targetSize) {
		int realImageHeight = decodingOptions.outHeight;
		int realImageWidth = decodingOptions.outWidth;
		int optimalScale = 1;
		int dim = targetSize.getDividerFactor();
		
		if(targetSize.isFakeFor(JarvisImageView.FLAG_FAKE_DECODE_ONLY_WIDTH)){
			if (realImageWidth > targetSize.width) {
				// An int width over a float target gives a float ratio, e.g. 1000 wide into 300
				// with divider 1 rounds 3.33 to 3.
				optimalScale = Math.round(realImageWidth / (((float)targetSize.width) / dim));
			}
		}
		else if(targetSize.isFakeFor(JarvisImageView.FLAG_FAKE_DECODE_ONLY_HEIGHT)) {
			if (realImageHeight > targetSize.height) {
				optimalScale = Math.round(realImageHeight / (((float)targetSize.height) / dim));
			}
		} else {
			if ((realImageHeight > targetSize.height) || (realImageWidth > targetSize.width)) {
				if (realImageWidth > realImageHeight) {
					// Landscape images scale by height and portrait images by width, e.g.
					// 1600x1200 into 400x300 gives round(1200/300) = 4, or 8 with the half-size
					// divider 2.
					optimalScale = Math.round(realImageHeight / (((float)targetSize.height) / dim));
				}
				else {
					optimalScale = Math.round(realImageWidth / (((float)targetSize.width) / dim));
				}
			}
		}
		// A result of 0 is possible, e.g. 1000x100 into 300x300 gives round(100/300) = 0, which
		// decodeFile rejects.
		decodingOptions.inSampleSize = optimalScale;
	}
	
	
	private static void decodeStreamWithProgress(InputStream is, int totalSize, 
			BitmapFactory.Options opts, JarvisRemoteLoadingListener loadingListener, 
			JarvisDecodeCarrier carrier) throws IOException{
		BufferedInputStream in = new BufferedInputStream(is);
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[BUFFER_SIZE];
		int count = 0;
		while(true){
			int curSize = in.read(b);
			if(curSize==-1)
				break;
			
			// interrupted: give up without decoding anything
			if (Thread.interrupted()) {
				// Thread.interrupted also clears the flag; raw, bitmap and gifDecoder stay unset,
				// so haveSomething stays false.
				return;
			}
			
			buf.write(b, 0, curSize);
			count += curSize;

			// Long arithmetic keeps count*100 from overflowing, e.g. 512 of 2048 bytes gives 25.
			int progress = totalSize > 0 ? (int) (count * 100L / totalSize) : 0; // 0: length unknown
			if (loadingListener!=null) {
				loadingListener.onLoadingProgress(progress);
			}
		}
		
		buf.flush();
		buf.close();
		byte[] raw = buf.toByteArray();
		// The raw bytes are kept on the carrier so it can be saved and decoded again later.
		carrier.setRaw(raw);
		// GIFs ignore opts; other formats decode with the computed sample size.
		if(carrier.isMovie()){
			carrier.gifDecoder = new GifDecoder();
			carrier.gifDecoder.read(new ByteArrayInputStream(raw));
		} else
			carrier.bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(raw), null, opts);
	}
}
