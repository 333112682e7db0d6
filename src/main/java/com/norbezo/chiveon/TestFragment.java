/*
 * Shows one remote image in a zoomable JarvisImageView created in code rather than inflated from a
 * layout, decoded at its original size.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.norbezo.jarvis.JarvisFragment;
import com.norbezo.jarvis.widget.JarvisImageView;

import java.net.MalformedURLException;
import java.net.URL;

@EFragment
public class TestFragment extends JarvisFragment {
	private JarvisImageView image;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		image = new JarvisImageView(getJarvisActivity());
		image.setZoomable(true);
		image.setDecodeOriginalSize(true);
		// Through @UiThread(delay = 1000), load runs on the UI thread one second later, so
		// onCreateView returns the view before any loading starts.
		load();
		return image;
	}
	
	@UiThread(delay = 1000)
	public void load(){
		try {
			image.loadBitmap( new URL("http://imgs.xkcd.com/comics/movie_narrative_charts_large.png"));
		} catch (MalformedURLException e) {
			// A malformed URL is only printed, and no bitmap is requested.
			e.printStackTrace();
		}
	}

}
