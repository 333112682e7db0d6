/*
 * Two-level cache of JarvisDecodeCarrier objects: a memory LruCache sits in front of a
 * JarvisCarrierCache disk store, keyed by URL together with target size. Optimized and original
 * instances start as JarvisSimpleVoidCarrierCache placeholders that initialize replaces. get
 * promotes disk hits into memory, and put writes each level only where the key is absent. Memory
 * cost comes from each carrier's getSizeForCache, and carriers evicted from memory drop their
 * decoded image.
 */
package com.norbezo.jarvis.cache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.support.v4.util.LruCache;

import com.norbezo.jarvis.utils.MD5;

import java.util.Map;

public class JarvisSimpleCarrierCache {

	private static final String NAME_OPTIMIZED = "image_cache_opt";
	private static final String NAME_ORIGINAL = "image_cache_orig";
	
	public static final int CACHE_TYPE_OPTIMIZED = 0;
	public static final int CACHE_TYPE_ORIGINAL = 1;

	// the disk cache size
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 50; // 50MB

	private LruCache<String, JarvisDecodeCarrier> mCache;
	private JarvisCarrierCache diskCache;

	private int mType = CACHE_TYPE_OPTIMIZED;

	private static final float FRACTION_MEMORY_CACHE_SIZE = 8f;

	private static JarvisSimpleCarrierCache instanceOptimized = new JarvisSimpleVoidCarrierCache(CACHE_TYPE_OPTIMIZED);
	private static JarvisSimpleCarrierCache instanceOriginal = new JarvisSimpleVoidCarrierCache(CACHE_TYPE_ORIGINAL);
	
	/**
	 * With a null context, mCache and diskCache stay null.
	 */
	protected JarvisSimpleCarrierCache(Context context, int type, float fractionMemoryCache) {
		if (context != null) {
			mType = type;

			switch (type) {
			case CACHE_TYPE_OPTIMIZED:
				diskCache = new JarvisCarrierCache(context, NAME_OPTIMIZED, DISK_CACHE_SIZE);
				break;
			case CACHE_TYPE_ORIGINAL:
				diskCache = new JarvisCarrierCache(context, NAME_ORIGINAL, DISK_CACHE_SIZE);
				break;
			}

			final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();

			// Use 1/(given) of the available memory for this memory cache.
			final int cacheSize = (int) (1024 * 1024 * memClass / (fractionMemoryCache>0 ? fractionMemoryCache : FRACTION_MEMORY_CACHE_SIZE));

			mCache = new LruCache<String, JarvisDecodeCarrier>(cacheSize) {
				@SuppressLint("NewApi")
				@Override
				protected int sizeOf(String key, JarvisDecodeCarrier carrier) {
					// Bitmap bytes, or frame bytes times frame count for GIFs.
					return carrier.getSizeForCache();
				}
				
				@Override
				protected void entryRemoved(boolean evicted, String key,
						JarvisDecodeCarrier oldValue, JarvisDecodeCarrier newValue) {
					super.entryRemoved(evicted, key, oldValue, newValue);
					// Only size-driven eviction releases the image; remove() and clear() report
					// evicted as false, so those carriers keep theirs. The bitmap reference is
					// simply dropped, while a GIF decoder is cleared first.
					if(evicted){
						if(oldValue.bitmap!=null)
							oldValue.bitmap = null;
						else if(oldValue.gifDecoder!=null){
							oldValue.gifDecoder.clear();
							oldValue.gifDecoder = null;
						}
					}
						
				}
			};
		}
	}
	
	public static JarvisSimpleCarrierCache getInstance(){
		return getInstance(CACHE_TYPE_OPTIMIZED);
	}
	
	public static JarvisSimpleCarrierCache getInstance(int type){
		JarvisSimpleCarrierCache result;
		
		switch(type){
		case CACHE_TYPE_OPTIMIZED:
			result = instanceOptimized;
			break;
		case CACHE_TYPE_ORIGINAL:
			result = instanceOriginal;
			break;
		default:
			result = instanceOptimized;
		}
		
		return result;
	}
	
	public static void initialize(Context context){		
		initialize(context, CACHE_TYPE_OPTIMIZED);
		initialize(context, CACHE_TYPE_ORIGINAL);
	}
	
	public static void initialize(Context context, int type){
		initialize(context, type, FRACTION_MEMORY_CACHE_SIZE);
	}
	
	public static void initialize(Context context, float fractionMemoryCache){
		initialize(context, CACHE_TYPE_OPTIMIZED, fractionMemoryCache);
		initialize(context, CACHE_TYPE_ORIGINAL, fractionMemoryCache);
	}
	
	public static void initialize(Context context, int type,float fractionMemoryCache) {
		switch (type) {
		case CACHE_TYPE_OPTIMIZED:
			// A real cache already in place is kept, so later settings are ignored.
			if (instanceOptimized == null || instanceOptimized.getClass().equals(JarvisSimpleVoidCarrierCache.class)) {
				instanceOptimized = new JarvisSimpleCarrierCache(context, type,fractionMemoryCache);
			}
			break;
		case CACHE_TYPE_ORIGINAL:
			if (instanceOriginal == null || instanceOriginal.getClass().equals(JarvisSimpleVoidCarrierCache.class)) {
				instanceOriginal = new JarvisSimpleCarrierCache(context, type,fractionMemoryCache);
			}
			break;
		}
	}

	public boolean contains(JarvisDecodeCarrier c) {
		String realKey = getRealKey(c);

		// A disk hit alone counts; nothing is loaded.
		return mCache.get(realKey) != null || diskCache.containsKey(realKey);
	}

	public JarvisDecodeCarrier get(JarvisDecodeCarrier c) {
		String realKey = getRealKey(c);

		JarvisDecodeCarrier result = mCache.get(realKey);

		if (result == null) {
			// mType selects the flag passed to the disk store's getCarrier.
			result = diskCache.getCarrier(realKey, mType == CACHE_TYPE_ORIGINAL);
	        if (result != null)
	        	put(result);
		}

		return result;
	}

	public void put(JarvisDecodeCarrier c) {
		put(c, false);
	}

	public void put(JarvisDecodeCarrier c, boolean ignoreMemory) {
		String realKey = getRealKey(c);
		// A carrier already cached under the key is never replaced.
		if (!ignoreMemory && mCache.get(realKey) == null)
			mCache.put(realKey, c);
		if (!diskCache.containsKey(realKey))
			diskCache.put(realKey, c);
	}

	public void clear() {
		// Iterating a snapshot copy keeps the removal loop off the live map.
		Map<String, JarvisDecodeCarrier> snap = mCache.snapshot();
		for (String key : snap.keySet())
			mCache.remove(key);

		diskCache.clearCache();
	}

	private String getRealKey(JarvisDecodeCarrier carrier) {
		// The URL and size string are joined, e.g. the URL followed by "400x300 - 0", so one URL
		// at two target sizes gives two entries; the joined text goes through MD5.calculate.
		String key = carrier.targetImageSize != null  ? carrier.url.toString() + carrier.targetImageSize.toString() : carrier.url.toString();
		return MD5.calculate(key); 
	}

}
