/*
 * Casts its host to JarvisActivity; the result is null while detached, and a ClassCastException is
 * thrown under another host.
 */
package com.norbezo.jarvis;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * Base dialog fragment of the library.
 */
public class JarvisDialogFragment extends SherlockDialogFragment {

	public JarvisActivity getJarvisActivity() {
		return (JarvisActivity) getActivity();
	}

}
