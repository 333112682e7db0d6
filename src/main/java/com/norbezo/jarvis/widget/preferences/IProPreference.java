/*
 * Lets a preference wrap its own row view in a ribbon layout.
 */
package com.norbezo.jarvis.widget.preferences;

import android.content.Context;
import android.view.View;

public interface IProPreference {
	public View addProRibbon(Context context, View originalView);
}
