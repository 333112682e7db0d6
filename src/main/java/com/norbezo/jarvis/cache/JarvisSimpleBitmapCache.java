/*
 * Two-level Bitmap cache keyed by URL: an in-memory LruCache sized in bytes sits in front of a
 * JarvisBitmapCache disk store. Two static instances exist, optimized and original, and each
 * starts as a JarvisSimpleVoidBitmapCache placeholder until initialize swaps in a real cache bound
 * to its own disk directory. get checks memory, then disk, and copies disk hits back into memory;
 * put writes each level only where the key is absent.
 */
package com.norbezo.jarvis.cache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

import com.norbezo.jarvis.utils.MD5;

import java.net.URL;
import java.util.Map;

public class JarvisSimpleBitmapCache {

	private static final String NAME_OPTIMIZED = "image_cache_opt";
	private static final String NAME_ORIGINAL = "image_cache_orig";
	
	public static final int CACHE_TYPE_OPTIMIZED = 0;
	public static final int CACHE_TYPE_ORIGINAL = 1;

	// the disk cache size
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB

	private LruCache<String, Bitmap> mCache;
	private JarvisBitmapCache diskCache;

	/**
	 * Selects the flag passed to diskCache.getBitmap on reads.
	 */
	private int mType = CACHE_TYPE_OPTIMIZED;

	private static final float FRACTION_MEMORY_CACHE_SIZE = 8f;

	private static JarvisSimpleBitmapCache instanceOptimized = new JarvisSimpleVoidBitmapCache(CACHE_TYPE_OPTIMIZED);
	private static JarvisSimpleBitmapCache instanceOriginal = new JarvisSimpleVoidBitmapCache(CACHE_TYPE_ORIGINAL);
	
	protected JarvisSimpleBitmapCache(Context context, int type, Bitmap.CompressFormat format, int jpegQuality, float fractionMemoryCache) {
		// With a null context, mCache and diskCache stay null.
		if (context != null) {
			mType = type;

			switch (type) {
			case CACHE_TYPE_OPTIMIZED:
				diskCache = new JarvisBitmapCache(context, NAME_OPTIMIZED, DISK_CACHE_SIZE, format, jpegQuality);
				break;
			case CACHE_TYPE_ORIGINAL:
				diskCache = new JarvisBitmapCache(context, NAME_ORIGINAL, DISK_CACHE_SIZE, format, jpegQuality);
				break;
			}

			final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

			// Use 1/(given) of the available memory for this memory cache.
			final int cacheSize = (int) (1024 * 1024 * memClass / (fractionMemoryCache>0 ? fractionMemoryCache : FRACTION_MEMORY_CACHE_SIZE));

			mCache = new LruCache<String, Bitmap>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					int val = 0;
					// The cache size will be measured in bytes rather than
					// number
					// of items.
					try {
						// Before API 12 getByteCount is unavailable, so ARGB at 4 bytes per pixel
						// is assumed.
						if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR1)
							val = bitmap.getByteCount();
						else
							val = bitmap.getWidth() * bitmap.getHeight() * 4;
					} catch (Exception e) {
						val = bitmap.getWidth() * bitmap.getHeight() * bitmap.getRowBytes();
					}
					
					return val;
				}
			};
		}
	}
	
	public static JarvisSimpleBitmapCache getInstance(){
		return getInstance(CACHE_TYPE_OPTIMIZED);
	}
	
	public static JarvisSimpleBitmapCache getInstance(int type){
		JarvisSimpleBitmapCache result;
		
		switch(type){
		case CACHE_TYPE_OPTIMIZED:
			result = instanceOptimized;
			break;
		case CACHE_TYPE_ORIGINAL:
			result = instanceOriginal;
			break;
		default:
			// Unknown types get the optimized instance.
			result = instanceOptimized;
		}
		
		return result;
	}
	
	public static void initialize(Context context){		
		initialize(context, CACHE_TYPE_OPTIMIZED);
		initialize(context, CACHE_TYPE_ORIGINAL);
	}
	
	public static void initialize(Context context, int type){
		// Defaults are JPEG at quality 100 and one eighth of the memory class.
		initialize(context, type, Bitmap.CompressFormat.JPEG, 100, FRACTION_MEMORY_CACHE_SIZE);
	}
	
	public static void initialize(Context context, float fractionMemoryCache){
		initialize(context, CACHE_TYPE_OPTIMIZED, Bitmap.CompressFormat.JPEG, 100, fractionMemoryCache);
		initialize(context, CACHE_TYPE_ORIGINAL, Bitmap.CompressFormat.JPEG, 100, fractionMemoryCache);
	}
	
	public static void initialize(Context context, int type, float fractionMemoryCache){
		initialize(context, type, Bitmap.CompressFormat.JPEG, 100, fractionMemoryCache);
	}
	
	public static void initialize(Context context, int type, Bitmap.CompressFormat format, int jpegQuality){
		initialize(context, type, format, jpegQuality, FRACTION_MEMORY_CACHE_SIZE);
	}
	
	public static void initialize(Context context, int type, Bitmap.CompressFormat format, int jpegQuality, float fractionMemoryCache) {
		switch (type) {
		case CACHE_TYPE_OPTIMIZED:
			// Only a null or placeholder instance is replaced, so repeated calls keep the first
			// real cache and ignore new settings.
			if (instanceOptimized == null || instanceOptimized.getClass().equals(JarvisSimpleVoidBitmapCache.class)) {
				instanceOptimized = new JarvisSimpleBitmapCache(context, type, format, jpegQuality, fractionMemoryCache);
			}
			break;
		case CACHE_TYPE_ORIGINAL:
			if (instanceOriginal == null || instanceOriginal.getClass().equals(JarvisSimpleVoidBitmapCache.class)) {
				instanceOriginal = new JarvisSimpleBitmapCache(context, type, format, jpegQuality, fractionMemoryCache);
			}
			break;
		}
	}

	public boolean contains(URL key) {
		String realKey = getRealKey(key);

		// A hit in either level counts; this check does not load disk entries.
		return mCache.get(realKey) != null || diskCache.containsKey(realKey);
	}

	public Bitmap get(URL key, JarvisImageSize size) {
		String realKey = getRealKey(key);

		Bitmap result = mCache.get(realKey);

		if (result == null) {
			result = diskCache.getBitmap(realKey, size, mType == CACHE_TYPE_ORIGINAL);
			if (result != null)
				put(key, result);
		}

		return result;
	}

	public void put(URL key, Bitmap value) {
		put(key, value, false);
	}

	public void put(URL key, Bitmap value, boolean ignoreMemory) {
		String realKey = getRealKey(key);
		// An existing entry under the same key is never replaced, in memory or on disk.
		if (!ignoreMemory && mCache.get(realKey) == null)
			mCache.put(realKey, value);
		if (!diskCache.containsKey(realKey))
			diskCache.put(realKey, value);
	}

	public void clear() {
		// Keys are removed through a snapshot copy so the live map is not changed while iterating.
		Map<String, Bitmap> snap = mCache.snapshot();
		for (String key : snap.keySet())
			mCache.remove(key);

		diskCache.clearCache();
	}

	private String getRealKey(URL key) {
		// Keys come from MD5.calculate of the full URL string, so the target size plays no part in
		// them.
		return MD5.calculate(key.toString()); 
	}

}
