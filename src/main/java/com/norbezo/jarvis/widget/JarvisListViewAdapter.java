/*
 * Keeps an in-memory list of items for a sectioned list view. Every mutator changes mData under
 * mLock and then calls notifyDataSetChanged so the view refreshes. Subclasses supply row views,
 * the mapping between positions and sections, and header binding. getView wraps the subclass row
 * and flags the first row of each section for a header. As a scroll listener it passes the first
 * visible position to a JarvisListView, and getPinnedHeaderState sorts a top position into one of
 * three header states.
 */
package com.norbezo.jarvis.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Abstract JarvisListViewAdapter
 */
public abstract class JarvisListViewAdapter<T> extends BaseAdapter implements SectionIndexer, AbsListView.OnScrollListener{
	public static final String TAG = JarvisListViewAdapter.class.getSimpleName();
	
	/**
	 * Guards every change to mData; the read methods getCount, getItem and getPosition do not take
	 * this lock.
	 */
	protected final Object mLock = new Object();
	
	protected List<T> mData = new ArrayList<T>();
	
	public void add(T object) {
		synchronized(mLock){
			mData.add(object);
			notifyDataSetChanged();
		}
	}
	
	public void addAll(Collection<? extends T> collection){
		synchronized(mLock){
			mData.addAll(collection);
			notifyDataSetChanged();
		}
	}
	
	public void addAll(T ... items){
		synchronized(mLock){
			Collections.addAll(mData, items);
			notifyDataSetChanged();
		}
	}
	
	public void add(int position, T object){
		synchronized(mLock){
			mData.add(position, object);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes only the first element equal to object; if none matches, the list is unchanged but
	 * listeners are still notified.
	 */
	public void remove(T object){
		synchronized(mLock){
			mData.remove(object);
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Removes by index, so an out-of-range position throws before any notification.
	 */
	public void remove(int position){
		synchronized(mLock){
			mData.remove(position);
			notifyDataSetChanged();
		}
	}
	
	public void clear() {
		synchronized(mLock){
			mData.clear();
			notifyDataSetChanged();
		}
	}
	
	public void sort(Comparator<? super T> comparator) {
		synchronized(mLock){
			Collections.sort(mData, comparator);
			notifyDataSetChanged();
		}
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public T getItem(int position) {
		return mData.get(position);
	}
	public int getPosition(T object) {
		return mData.indexOf(object);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so the same item gets a new id after an insert, removal or sort
		// ahead of it.
		return position;
	}

	public static final int PINNED_HEADER_GONE = 0;
    public static final int PINNED_HEADER_VISIBLE = 1;
    public static final int PINNED_HEADER_PUSHED_UP = 2;

    public int getPinnedHeaderState(int position) {
        // A negative position or an empty list means there is no header to pin.
        if (position < 0 || getCount() == 0) {
            return PINNED_HEADER_GONE;
        }

        // The header should get pushed up if the top item shown
        // is the last item in a section.
        int section = getSectionForPosition(position);
        // Example: if section 2 starts at position 10 and the top visible item is 9, the last row
        // of section 1, the header is pushed up; -1 means there is no later section, so the header
        // stays visible.
        int nextSectionPosition = getPositionForSection(section + 1);
        if (nextSectionPosition != -1
                && position == nextSectionPosition - 1) {
            return PINNED_HEADER_PUSHED_UP;
        }

        return PINNED_HEADER_VISIBLE;
    }
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Other AbsListView types are ignored, so the adapter can be attached to a list without
		// pinned headers.
		if(view instanceof JarvisListView){
			((JarvisListView)view).configureHeaderView(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View res = getJarvisView(position, convertView, parent);
		int section = getSectionForPosition(position);
		// A row shows a header only when it is the first of its section: if a section starts at 5,
		// position 5 gets true and 6 gets false.
		bindSectionHeader(res, position, getPositionForSection(section) == position);
		return res;
	}
	
	protected abstract void bindSectionHeader(View view, int position, boolean displaySectionHeader);
	
	public abstract View getJarvisView(int position, View convertView, ViewGroup parent);
	public abstract void configurePinnedHeader(View headerView, int position, int alpha);
	
	public abstract int getSectionForPosition(int position);
	public abstract int getPositionForSection(int section);
	public abstract Object[] getSections();
}
