/*
 * A plain preference whose newly built row is wrapped in a ribbon layout. It also holds the
 * package-private helper that the checkbox and dialog variants call, so all three share one
 * wrapping path.
 */
package com.norbezo.jarvis.widget.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norbezo.jarvis.R;

public class ProPreference extends Preference implements IProPreference {

	public ProPreference(Context context) {
		super(context);
	}

	public ProPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		// A reused convertView is returned as is; only a freshly built row goes through
		// addProRibbon.
		return convertView != null ? v : addProRibbon(getContext(), v);
	}

	@Override
	public View addProRibbon(Context context, View originalView) {
		return defaultAddProRibbon(context, originalView);
	}
	
	static View defaultAddProRibbon(Context context, View originalView) {
		// Inflating with a null parent means the layout root's own layout params are not applied
		// here; the inflated root becomes the row the list shows.
		View v = LayoutInflater.from(context).inflate(R.layout.layout_pro_preference, null);
		final FrameLayout container = (FrameLayout) v.findViewById(R.id.pro_preference_container);
		// originalView must not already have a parent, or addView throws IllegalStateException.
		container.addView(originalView);
		return v;
	}
}
