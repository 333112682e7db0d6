/*
 * Adds a pinned section header to a ListView. The header view is measured and laid out along with
 * the list. configureHeaderView() asks the adapter which of three states the top position is in,
 * then moves and fades the header to match. dispatchDraw() paints the header over the rows last.
 * onLayout() refreshes it for the first visible position.
 */
package com.norbezo.jarvis.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that draws a pinned header over its top row. The header is filled and placed by the
 * JarvisListViewAdapter set on the list, which also becomes the list's OnScrollListener.
 */
public class JarvisListView extends ListView {

	private static final int MAX_ALPHA = 255;

	private JarvisListViewAdapter<?> mAdapter;
	/**
	 * Never added as a child: this class alone measures, lays out and draws it.
	 */
	private View mHeaderView;
	private boolean mHeaderViewVisible;
	private int mHeaderViewWidth;
	private int mHeaderViewHeight;

	public JarvisListView(Context context) {
		super(context);
	}

	public JarvisListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JarvisListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setPinnedHeaderView(View view) {
		mHeaderView = view;
		requestLayout();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);

		if (adapter instanceof JarvisListViewAdapter) {
			mAdapter = (JarvisListViewAdapter<?>) adapter;
			// The adapter takes over the scroll callbacks; with any other adapter,
			// configureHeaderView() does nothing.
			setOnScrollListener(mAdapter);
		} else {
			mAdapter = null;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
			mHeaderViewWidth = mHeaderView.getMeasuredWidth();
			mHeaderViewHeight = mHeaderView.getMeasuredHeight();
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		if (mHeaderView != null) {
			mHeaderView.layout(0, 0, mHeaderViewWidth, mHeaderViewHeight);
			// Layout rebuilds the rows, so the header state is refreshed for the current top row.
			configureHeaderView(getFirstVisiblePosition());
		}
	}

	/**
	 * Places the header for the given top position: hidden, at the top, or pushed up by the
	 * bottom of the top row when that row ends its section (fading as it goes).
	 */
	public void configureHeaderView(int position) {
		if (mHeaderView == null || mAdapter == null) {
			return;
		}

		switch (mAdapter.getPinnedHeaderState(position)) {
		case JarvisListViewAdapter.PINNED_HEADER_GONE:
			mHeaderViewVisible = false;
			break;

		case JarvisListViewAdapter.PINNED_HEADER_VISIBLE:
			mAdapter.configurePinnedHeader(mHeaderView, position, MAX_ALPHA);
			placeHeader(0);
			break;

		case JarvisListViewAdapter.PINNED_HEADER_PUSHED_UP:
			View firstView = getChildAt(0);
			int y = 0;
			int alpha = MAX_ALPHA;

			// Example: a 40 px header over a top row ending at 30 px gives y = -10 and alpha 255 *
			// 30 / 40 = 191, so the header slides up and fades.
			if (firstView != null && firstView.getBottom() < mHeaderViewHeight) {
				y = firstView.getBottom() - mHeaderViewHeight;
				alpha = MAX_ALPHA * (mHeaderViewHeight + y) / mHeaderViewHeight;
			}

			mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
			placeHeader(y);
			break;
		}
	}

	private void placeHeader(int y) {
		// Re-laying out only when the top moved avoids needless layout calls during scrolling.
		if (mHeaderView.getTop() != y) {
			mHeaderView.layout(0, y, mHeaderViewWidth, mHeaderViewHeight + y);
		}
		mHeaderViewVisible = true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		if (mHeaderViewVisible) {
			// Drawn after the rows so it covers the top of the list, at the bounds set by
			// placeHeader().
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}
}
