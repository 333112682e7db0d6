/*
 * A checkbox preference whose newly built row is wrapped in the ribbon layout from ProPreference.
 * Its checkbox behavior comes unchanged from CheckBoxPreference.
 */
package com.norbezo.jarvis.widget.preferences;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ProCheckBoxPreference extends CheckBoxPreference implements IProPreference {

	public ProCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ProCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProCheckBoxPreference(Context context) {
		super(context);
	}

	@Override
	public View getView(View convertView, ViewGroup parent) {
		View v = super.getView(convertView, parent);
		// When the list passes a convertView, v is returned without another wrapper; only a row
		// built from scratch gets the ribbon.
		return convertView != null ? v : addProRibbon(getContext(), v);
	}

	@Override
	public View addProRibbon(Context context, View originalView) {
		return ProPreference.defaultAddProRibbon(context, originalView);
	}
}
