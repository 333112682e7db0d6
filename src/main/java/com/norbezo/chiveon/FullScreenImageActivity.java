/*
 * Pages through the images extra in a ViewPager, starting at currentImage. FullScreenAdapter
 * builds one FullScreenFragment per position.
 */
package com.norbezo.chiveon;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.ViewById;
import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.jarvis.JarvisActivity;

import java.util.ArrayList;

@EActivity(R.layout.activity_fullscreen)
public class FullScreenImageActivity extends JarvisActivity {

	@ViewById
	public ViewPager pager;

	@Extra
	public int currentImage;

	@Extra
	public ArrayList<ImageProvider.Image> images;

	@SuppressLint("NewApi")
	@AfterViews
	public void initViews() {

		// From Honeycomb on, system bars are dimmed and pages scale by distance: a centred page
		// stays full size, one at offset 0.5 shrinks to 85%, and one at ±1 shrinks to 70%.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {

			pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
			pager.setPageTransformer(false, new ViewPager.PageTransformer() {

				@Override
				public void transformPage(View page, float position) {
					final float normalizedposition = Math.abs(position);
					page.setScaleX(1 - normalizedposition * 0.3f);
					page.setScaleY(1 - normalizedposition * 0.3f);
				}

			});

		}

		pager.setPageMargin(20);
		pager.setAdapter(new FullScreenAdapter(getSupportFragmentManager()));
		// Passing false jumps straight to the page without a scroll animation.
		pager.setCurrentItem(currentImage, false);

	}

	/**
	 * Only the saved state of off-screen fragments is kept, so long image lists do not keep every
	 * fragment alive.
	 */
	public class FullScreenAdapter extends FragmentStatePagerAdapter {

		public FullScreenAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return FullScreenFragment_.builder().image(images.get(position))
					.build();
		}

		@Override
		public int getCount() {
			return images.size();
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		// Runs after super, so the custom animation applies to the closing transition.
		overridePendingTransition(R.anim.open_scale_fade, R.anim.close_rotate);

	}

}
