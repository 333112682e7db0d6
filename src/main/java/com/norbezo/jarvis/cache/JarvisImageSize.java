/*
 * Target decode size plus flag bits that choose which axis drives the sample size and whether an
 * extra divider applies.
 */
package com.norbezo.jarvis.cache;

import android.annotation.SuppressLint;

import com.norbezo.jarvis.widget.JarvisImageView;

import java.io.Serializable;

public class JarvisImageSize implements Serializable {
	
	private static final long serialVersionUID = 829432243368960839L;
	int width, height, fakeDecodeRules;
	
	private static final String TO_STRING_PATTERN = "%sx%s - %s";
	
	public JarvisImageSize(int width, int height, int fakeDecodeRules) {
		this.width = width;
		this.height = height;
		this.fakeDecodeRules = fakeDecodeRules;
	}
	
	public boolean isFakeFor(int axis){
		// True only when every bit of axis is set in the flags.
		return (fakeDecodeRules & axis) == axis;
	}
	
	public int getDividerFactor(){
		int dim = 1;
		// Half size wins when both size flags are set.
		if(isFakeFor(JarvisImageView.FLAG_FAKE_DECODE_HALF_SIZE))
			dim = 2;
		else if(isFakeFor(JarvisImageView.FLAG_FAKE_DECODE_QUARTER_SIZE))
			dim = 4;
		return dim;
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	public String toString(){
		// Yields e.g. "400x300 - 0", which carrier-cache keys append to the URL.
		return String.format(TO_STRING_PATTERN, width, height, fakeDecodeRules);
	}
}
