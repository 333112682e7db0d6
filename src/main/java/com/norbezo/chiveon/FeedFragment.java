/*
 * Lists galleries in an endlessly paging ListView and hands a tapped gallery to the host activity,
 * which must implement ShowGallery. Each refresh builds a new MyEndless adapter whose page counter
 * starts at zero. cacheInBackground fetches ten galleries per page, and appendCachedData adds them
 * to the wrapped GalleryAdapter. Once the first page lands, its first gallery goes to
 * ShowGallery.show with false, while a tap passes true. The refresh menu item is visible only
 * while the sliding menu is open, tracked through showMenu.
 */
package com.norbezo.chiveon;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.ViewById;
import com.norbezo.chiveon.provider.TheChive;
import com.norbezo.jarvis.JarvisFragment;
import com.norbezo.jarvis.widget.JarvisImageView;
import com.norbezo.jarvis.widget.JarvisListViewAdapter;
import com.norbezo.jarvis.widget.JarvisListViewEndlessAdapter;
import com.slidingmenu.lib.SlidingMenu;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.ocpsoft.prettytime.PrettyTime;

@EFragment
public class FeedFragment extends JarvisFragment {

	public interface GalleriesLoaded {

		public void onGalleriesLoaded();

	}

	/**
	 * onAttach throws unless the host activity implements this.
	 */
	public interface ShowGallery {

		public void show(TheChive.Gallery g, boolean show);

	}

	@Bean
	public GalleryStore storage;

	private MyEndless adapter;

	private ShowGallery showGallery;
	
	@ViewById
	public ListView list;

	/**
	 * Written by the sliding-menu listeners and read in onPrepareOptionsMenu; it stays false until
	 * the menu first opens.
	 */
	private boolean showMenu = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Keeps fields such as adapter across configuration changes, while the views themselves
		// are rebuilt.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		return inflater.cloneInContext(getJarvisActivity().getThemedContext())
				.inflate(R.layout.fragment_feed, container, false);

	}

	@AfterViews
	public void initView() {

		// invalidateOptionsMenu makes onPrepareOptionsMenu run again, so the refresh item follows
		// the menu's open state.
		getJarvisActivity().getSlidingMenu().setOnOpenedListener(
				new SlidingMenu.OnOpenedListener() {

					@Override
					public void onOpened() {

						showMenu = true;
						getJarvisActivity().invalidateOptionsMenu();

					}
				});

		getJarvisActivity().getSlidingMenu().setOnCloseListener(
				new SlidingMenu.OnCloseListener() {

					@Override
					public void onClose() {

						showMenu = false;
						getJarvisActivity().invalidateOptionsMenu();

					}
				});

		// Loads the first page as soon as the list view is bound.
		refresh();

	}

	@ItemClick(R.id.list)
	public void click(TheChive.Gallery g) {

		showGallery.show(g, true);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof ShowGallery) {
			showGallery = (ShowGallery) activity;
		} else {
			// Fails fast on a host without the callback, before click could need it.
			throw new RuntimeException();
		}

	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Drops the activity reference so a retained fragment does not hold a detached activity.
		showGallery = null;

	}

	/**
	 * Row views are looked up once and cached in the row's tag for recycled rows.
	 */
	private class FeedHolder {

		public JarvisImageView preview;
		public TextView title;
		public TextView subtitle;
		public TextView date;

	}

	public class MyEndless extends JarvisListViewEndlessAdapter {

		/**
		 * Page size; page n starts at offset n*10, e.g. page 2 asks for items 20 to 29.
		 */
		private static final int HOW_MANY = 10;

		/**
		 * Filled on the background thread by cacheInBackground and consumed on the UI thread by
		 * appendCachedData.
		 */
		private List<TheChive.Gallery> tmpData;
		private int lastPage;

		public MyEndless(Context context) {
			super(context, R.layout.row_feed_loading, new GalleryAdapter());

			tmpData = new ArrayList<TheChive.Gallery>();
			lastPage = 0;

		}

		@Override
		protected void appendCachedData() {

			((GalleryAdapter) getWrappedAdapter()).addAll(tmpData);

			if (lastPage == 0) {

				// fetch gallery view
				showFirstGallery();

			}

			// Incremented only after appending, so the next fetch asks for the following offset.
			lastPage++;

		}

		@Override
		protected boolean cacheInBackground() throws Exception {

			tmpData = TheChive.getGalleriesList(lastPage * HOW_MANY, HOW_MANY);
			// Returns false when a page comes back empty.
			return tmpData.size() != 0;

		}

	}

	public class GalleryAdapter extends JarvisListViewAdapter<TheChive.Gallery> {

		@Override
		public View getJarvisView(int position, View view, ViewGroup parent) {

			FeedHolder holder;
			// A fresh row is inflated only when there is no view to recycle.
			if (view == null) {

				view = LayoutInflater
						.from(getJarvisActivity().getThemedContext()).inflate(
								R.layout.row_feed, parent, false);

				holder = new FeedHolder();

				holder.preview = (JarvisImageView) view
						.findViewById(R.id.preview);
				holder.title = (TextView) view.findViewById(R.id.title);
				holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
				holder.date = (TextView) view.findViewById(R.id.date);

				view.setTag(holder);

			} else {

				holder = (FeedHolder) view.getTag();

			}

			// Any failure here, such as a malformed URL or an empty image list, is only printed,
			// and the row still gets its text.
			try {

				holder.preview.loadBitmap(new URL(getItem(position).getImages().get(0)
						.getResizedUrl()));

			} catch (Exception e) {

				e.printStackTrace();

			}

			holder.title.setText(getItem(position).getTitle());
			holder.subtitle.setText(getString(R.string.n_images,
					getItem(position).getCount()));

			// getDate is read as epoch milliseconds and formatted relative to now in US English.
			PrettyTime pt = new PrettyTime(Locale.US);
			holder.date.setText(pt.format(new Date(getItem(position).getDate())));

			return view;

		}

		/**
		 * Section and pinned-header hooks do nothing: one section at position 0 and no sections
		 * array.
		 */
		@Override
		protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
		}

		@Override
		public void configurePinnedHeader(View headerView, int position, int alpha) {
		}

		@Override
		public int getPositionForSection(int section) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public Object[] getSections() {
			return null;
		}

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.menu_feed, menu);

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Hides or shows refresh according to whether the sliding menu is open.
		menu.findItem(R.id.menu_refresh_feed).setVisible(showMenu);

	}

	@OptionsItem(R.id.menu_refresh_feed)
	public void refresh() {

		// A new adapter restarts paging from page 0 and discards the rows already loaded.
		adapter = new MyEndless(getJarvisActivity());
		list.setAdapter(adapter);

	}

	private void showFirstGallery() {

		// The null checks cover a refresh that has not produced an adapter and a first page with
		// no rows.
		if (adapter != null && adapter.getItem(0) != null) {
			showGallery.show((TheChive.Gallery) adapter.getItem(0), false);
		}

	}

}
