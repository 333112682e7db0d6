/*
 * Tracks visibility from onResume, onPause and onHiddenChanged.
 */
package com.norbezo.jarvis;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Base fragment of the library. It is visible while it is resumed and not hidden;
 * onVisibilityChange hears each change.
 */
public class JarvisFragment extends SherlockFragment {

	private boolean fragmentVisible = false;

	public JarvisActivity getJarvisActivity() {
		return (JarvisActivity) getActivity();
	}

	public boolean isFragmentVisible() {
		return fragmentVisible;
	}

	/**
	 * Called when the fragment becomes visible or stops being visible.
	 */
	protected void onVisibilityChange(boolean visible) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fragment resumed while hidden stays invisible until it is shown.
		setFragmentVisible(!isHidden());
	}

	@Override
	public void onPause() {
		// The change is reported before the superclass pause logic runs.
		setFragmentVisible(false);
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding or showing a paused fragment changes nothing here; onResume settles the state
		// later.
		if (isResumed())
			setFragmentVisible(!hidden);
	}

	private void setFragmentVisible(boolean visible) {
		// The guard makes onVisibilityChange fire only on real changes, never twice in a row with
		// the same value.
		if (visible != fragmentVisible) {
			fragmentVisible = visible;
			onVisibilityChange(visible);
		}
	}

}
