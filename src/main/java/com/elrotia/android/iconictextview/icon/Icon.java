/*
 * Contract for an icon: a character code and the typeface that draws it.
 */
package com.elrotia.android.iconictextview.icon;

import com.elrotia.android.iconictextview.util.TypefaceManager;

public interface Icon {
	
	int getIconUtfValue();
	
	TypefaceManager.IconicTypeface getIconicTypeface();
	
}
