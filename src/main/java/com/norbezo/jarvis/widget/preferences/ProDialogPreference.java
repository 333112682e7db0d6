/*
 * Abstract dialog preference base whose newly built row views get the same ribbon wrapper as
 * ProPreference. Subclasses must provide their own constructors and dialog content.
 */
package com.norbezo.jarvis.widget.preferences;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public abstract class ProDialogPreference extends DialogPreference implements IProPreference {

	public ProDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		// Only a view built without a convertView is wrapped, so a reused row gets no extra layer.
		return convertView != null ? v : addProRibbon(getContext(), v);
	}

	@Override
	public View addProRibbon(Context context, View originalView) {
		return ProPreference.defaultAddProRibbon(context, originalView);
	}
}
