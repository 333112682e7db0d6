/*
 * Wraps another list adapter and adds one trailing row that loads more data on demand. Showing
 * that row from getView() starts a LoadTask if none is running. The task's background step calls
 * cacheInBackground(), and its main-thread step appends the data, updates keepOnAppending and
 * notifies the list. keepOnAppending decides whether the extra row exists, and loading stops a
 * second task from starting. Changes in the wrapped adapter are passed on to this adapter's
 * observers.
 */
package com.norbezo.jarvis.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.norbezo.jarvis.utils.JarvisAsyncTaskExecutor;

/**
 * Shows the rows of the wrapped adapter followed by a pending row while more data may come. When
 * the pending row is shown, cacheInBackground() runs off the main thread, then appendCachedData()
 * on it. Loading stops for good when cacheInBackground() returns false or throws.
 */
public abstract class JarvisListViewEndlessAdapter extends BaseAdapter {

	private static final String TAG = JarvisListViewEndlessAdapter.class.getSimpleName();

	private final Context context;
	private final int pendingLayout;
	private final ListAdapter wrapped;
	/**
	 * Inflated once and reused for every showing of the pending row.
	 */
	private View pendingView;
	/**
	 * Once false, the pending row leaves the count, so no task can start and it never turns true
	 * again.
	 */
	private boolean keepOnAppending = true;
	private boolean loading = false;

	public JarvisListViewEndlessAdapter(Context context, int pendingLayout, ListAdapter wrapped) {
		this.context = context;
		this.pendingLayout = pendingLayout;
		this.wrapped = wrapped;

		// Forwards the wrapped adapter's changes so the list recounts its rows when that adapter
		// changes by itself.
		wrapped.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Fetches the next data, off the main thread. Returns whether more data may follow.
	 */
	protected abstract boolean cacheInBackground() throws Exception;

	/**
	 * Hands the data fetched by cacheInBackground() to the wrapped adapter, on the main thread.
	 */
	protected abstract void appendCachedData();

	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public int getCount() {
		// Example: 10 wrapped rows give 11 while paging may go on, and 10 after the last page.
		return wrapped.getCount() + (keepOnAppending ? 1 : 0);
	}

	/**
	 * Null for the pending row.
	 */
	@Override
	public Object getItem(int position) {
		return position < wrapped.getCount() ? wrapped.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < wrapped.getCount() ? wrapped.getItemId(position) : -1;
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	/**
	 * The pending row is never recycled into a wrapped row, nor the other way round.
	 */
	@Override
	public int getItemViewType(int position) {
		return position < wrapped.getCount() ? wrapped.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// The pending row is not clickable, so isEnabled() decides row by row.
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return position < wrapped.getCount() && wrapped.isEnabled(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < wrapped.getCount()) {
			return wrapped.getView(position, convertView, parent);
		}

		// The list may ask for the pending row many times during one load; the flag keeps it to a
		// single task.
		if (!loading) {
			loading = true;
			JarvisAsyncTaskExecutor.executeParallel(new LoadTask());
		}

		if (pendingView == null) {
			pendingView = LayoutInflater.from(context).inflate(pendingLayout, parent, false);
		}

		return pendingView;
	}

	private class LoadTask extends AsyncTask<Void, Void, Exception> {

		/**
		 * Written in doInBackground() and read in onPostExecute(), which AsyncTask runs after the
		 * background step.
		 */
		private boolean more;

		@Override
		protected Exception doInBackground(Void... params) {
			try {
				more = cacheInBackground();
				return null;
			} catch (Exception e) {
				// The exception is returned, not thrown, so onPostExecute() can end the paging on
				// the main thread.
				return e;
			}
		}

		@Override
		protected void onPostExecute(Exception error) {
			loading = false;
			// A failure ends paging as an empty page does: the pending row goes and the rows
			// loaded so far stay.
			keepOnAppending = error == null && more;

			if (error == null) {
				appendCachedData();
			} else {
				Log.e(TAG, "cacheInBackground failed", error);
			}

			// Notifies in every case, so the list drops or keeps the pending row; if the row
			// stays, showing it again starts the next load.
			notifyDataSetChanged();
		}
	}
}
