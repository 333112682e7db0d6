/*
 * A bitmap cache that keeps nothing: get always returns null, contains always returns false, and
 * put and clear do nothing, so every lookup misses.
 */
package com.norbezo.jarvis.cache;

import android.graphics.Bitmap;

import java.net.URL;

public class JarvisSimpleVoidBitmapCache extends JarvisSimpleBitmapCache{

	public JarvisSimpleVoidBitmapCache(int type) {
		super(null, type, Bitmap.CompressFormat.JPEG, 100, 0.0f);
	}
	
	@Override
	public Bitmap get(URL url, JarvisImageSize size) {
		return null;
	}

	@Override
	public void put(URL url, Bitmap bmp, boolean onlyDisk) {
		// NOP
	}

	@Override
	public void clear() {
		// NOP
	}

	@Override
	public boolean contains(URL key) {
		return false;
	}

}
