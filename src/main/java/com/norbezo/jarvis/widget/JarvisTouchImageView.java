/*
 * Gives an image view pinch zoom and drag by driving an image matrix. fit() computes a base scale
 * that fits the drawable in the view and resets mZoom to 1. zoomBy() scales about the pinch focus
 * within the zoom limits, a one-finger move translates the image, and keepInside() corrects the
 * matrix after every change. Touches are handled here only after a fit() has succeeded.
 */
package com.norbezo.jarvis.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * When zoomable, the image is fitted to the view through a matrix, then pinch zooms it (1 =
 * fitted, between the min and max zoom) and one finger drags it, never past its edges. When not
 * zoomable it is a plain image view with its own scale type.
 */
public class JarvisTouchImageView extends JarvisGifImageView {

	private final Matrix mMatrix = new Matrix();
	/**
	 * The detector reports the factor between events, so zoomBy() multiplies it into mZoom.
	 */
	private final ScaleGestureDetector mScaleDetector = new ScaleGestureDetector(getContext(),
			new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});

	private boolean mZoomable = false;
	/**
	 * Put back when zooming is turned off, because zooming forces MATRIX.
	 */
	private ScaleType mPlainScaleType;
	private float mZoom = 1f;
	private float mMinZoom = 1f;
	private float mMaxZoom = 3f;
	// scale of the fitted image, and the drawable size it was fitted for
	private float mBaseScale = 1f;
	private int mFitWidth, mFitHeight;
	/**
	 * Zero until set, which leaves mMaxZoom as the only limit in zoomBy().
	 */
	private int mRealWidth;
	private float mLastX, mLastY;

	public JarvisTouchImageView(Context context) {
		super(context);
	}

	public JarvisTouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JarvisTouchImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setZoomable(boolean zoomable) {
		if (zoomable == mZoomable)
			return;
		mZoomable = zoomable;
		if (zoomable) {
			mPlainScaleType = getScaleType();
			setScaleType(ScaleType.MATRIX);
			// until an image is fitted, touches go to the plain view
			mFitWidth = mFitHeight = 0;
			fit();
		} else {
			setScaleType(mPlainScaleType);
		}
	}

	public void setMinZoom(float minZoom) {
		mMinZoom = minZoom;
	}

	public void setMaxZoom(float maxZoom) {
		mMaxZoom = maxZoom;
	}

	/**
	 * Size of the image before any downsampling: the zoom may always reach its real pixels, above
	 * the max zoom if need be. The height follows from the aspect ratio.
	 */
	public void setRealImageDimensions(int width, int height) {
		mRealWidth = width;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// a new size is fitted again; the next frame of a GIF keeps the zoom
		if (mZoomable && drawable != null && (drawable.getIntrinsicWidth() != mFitWidth || drawable.getIntrinsicHeight() != mFitHeight))
			fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new view size changes the fitting scale, so the zoom goes back to 1.
		if (mZoomable)
			fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mZoomable || mFitWidth == 0)
			return super.onTouchEvent(event);

		// The detector sees every event; a one-finger move counts as a drag only while no pinch is
		// in progress.
		mScaleDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
			mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
			keepInside();
		}
		// a zoomed image keeps the drag from its parent (e.g. a pager)
		getParent().requestDisallowInterceptTouchEvent(mZoom > 1f);

		// follow the finger that stays down
		int keep = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		// When the first of two fingers lifts, index 1 is read so the next move measures from the
		// finger still down and the image does not jump.
		mLastX = event.getX(keep);
		mLastY = event.getY(keep);
		return true;
	}

	private void fit() {
		Drawable d = getDrawable();
		// mFitWidth stays 0 until a sized drawable meets a laid-out view, and until then touches
		// go to the plain view.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0 || getHeight() == 0)
			return;
		mFitWidth = d.getIntrinsicWidth();
		mFitHeight = d.getIntrinsicHeight();
		// Example: a 1000x500 image in a 500x500 view gives min(0.5, 1) = 0.5, so it shows at
		// 500x250 and keepInside() centres it vertically.
		mBaseScale = Math.min((float) getWidth() / mFitWidth, (float) getHeight() / mFitHeight);
		mZoom = 1f;
		mMatrix.setScale(mBaseScale, mBaseScale);
		keepInside();
	}

	private void zoomBy(float factor, float x, float y) {
		// Example: real width 4000 and fitted width 1000 at base scale 0.5 give 4000 / 500 = 8,
		// above mMaxZoom 3, so the real pixels can be reached.
		float maxZoom = Math.max(mMaxZoom, mRealWidth / (mFitWidth * mBaseScale));
		float zoom = Math.max(mMinZoom, Math.min(mZoom * factor, maxZoom));
		// The clamped zoom divided by the old zoom is applied about the focus, so at a limit the
		// factor is 1 and the image stops changing.
		mMatrix.postScale(zoom / mZoom, zoom / mZoom, x, y);
		mZoom = zoom;
		keepInside();
	}

	/**
	 * Centres the image on an axis where it is smaller than the view, otherwise keeps it covering
	 * the view.
	 */
	private void keepInside() {
		RectF r = new RectF(0, 0, mFitWidth, mFitHeight);
		mMatrix.mapRect(r);
		mMatrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float shift(float start, float end, int size) {
		// Example on a 500 px axis: 100..300 shifts by 50 to centre; 20..800 shifts by -20;
		// -400..400 shifts by 100 to close the gap at the end.
		if (end - start <= size)
			return (size - start - end) / 2;
		if (start > 0)
			return -start;
		return end < size ? size - end : 0;
	}
}
