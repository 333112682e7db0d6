/*
 * Holds only a nested enum naming the available icon fonts.
 */
package com.elrotia.android.iconictextview.util;

public class TypefaceManager {

	/**
	 * One constant per font in R.raw.
	 */
	public enum IconicTypeface {
		ENTYPO, ENTYPO_SOCIAL, FONT_AWESOME, ICONIC
	}

}
