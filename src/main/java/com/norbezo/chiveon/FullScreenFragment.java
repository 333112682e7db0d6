/*
 * Shows one image full screen, loading its bitmap from the image argument's URL once the views are
 * bound. It releases the image when the view is torn down.
 */
package com.norbezo.chiveon;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.ViewById;
import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.jarvis.JarvisFragment;
import com.norbezo.jarvis.widget.JarvisImageView;

import java.net.MalformedURLException;
import java.net.URL;

@EFragment(R.layout.fragment_fullscreen)
public class FullScreenFragment extends JarvisFragment {

	@ViewById(R.id.image)
	public JarvisImageView imageView;

	@FragmentArg
	public ImageProvider.Image image;

	@AfterViews
	public void initViews() {

		setRetainInstance(true);
		try {

			// A malformed URL is only logged and leaves the view empty.
			imageView.loadBitmap(new URL(image.getUrl()));

		} catch (MalformedURLException e) {

			e.printStackTrace();
			
		}

	}

	@Override
	public void onDestroyView() {

		// Clears the image before super tears down the view; the null check covers views that were
		// never bound.
		if (imageView != null) {
			
			imageView.removeImage();
			
		}
		
		super.onDestroyView();
			
	}

}
