/*
 * Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout holding the content and the
 * menu ("behind") view in the same place. showMenu() shows the menu and hides the content
 * and tells the OnOpenedListener; showContent() shows the content, hides the menu and tells the
 * OnCloseListener. The hidden one is INVISIBLE, so it keeps its layout, as a covered view does.
 * Listeners hear only real changes. In touch mode TOUCHMODE_FULLSCREEN a clearly horizontal swipe
 * anywhere does the same: to the right showMenu(), to the left showContent(); other touch modes
 * are only kept. There is no dragging or animation.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_FULLSCREEN = 1;

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    private final FrameLayout mContent;
    private final FrameLayout mMenu;
    private boolean mMenuShowing;
    private int mTouchModeAbove;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;
    private float mDownX;
    private float mDownY;
    private boolean mSwiped;

    public SlidingMenu(Context context) {
        super(context);
        mContent = new FrameLayout(context);
        mMenu = new FrameLayout(context);
        mMenu.setVisibility(INVISIBLE);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts the given view in the menu place, replacing the previous one. */
    public void setMenu(View view) {
        mMenu.removeAllViews();
        mMenu.addView(view);
    }

    /** Puts the given view in the content place, replacing the previous one. */
    public void setContent(View view, ViewGroup.LayoutParams params) {
        mContent.removeAllViews();
        mContent.addView(view, params);
    }

    public void showMenu() {
        showMenu(true);
    }

    /** The animate flag is ignored: the menu shows at once. */
    public void showMenu(boolean animate) {
        mMenu.setVisibility(VISIBLE);
        mContent.setVisibility(INVISIBLE);
        if (!mMenuShowing) {
            mMenuShowing = true;
            if (mOpenedListener != null) {
                mOpenedListener.onOpened();
            }
        }
    }

    public void showContent() {
        showContent(true);
    }

    /** The animate flag is ignored: the content shows at once. */
    public void showContent(boolean animate) {
        mContent.setVisibility(VISIBLE);
        mMenu.setVisibility(INVISIBLE);
        if (mMenuShowing) {
            mMenuShowing = false;
            if (mCloseListener != null) {
                mCloseListener.onClose();
            }
        }
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    /** Takes the gesture from the children once it is a clearly horizontal swipe. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mTouchModeAbove != TOUCHMODE_FULLSCREEN) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mSwiped = false;
        } else if (!mSwiped && event.getActionMasked() != MotionEvent.ACTION_CANCEL) {
            float dx = event.getX() - mDownX;
            if (Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                    && Math.abs(dx) > 2 * Math.abs(event.getY() - mDownY)) {
                // Unlike the library, which drags the views with the finger and settles open or
                // closed on release, this switches at the first move past the slop and ignores the
                // rest of the gesture. For example, with a slop of 16 px, a move of dx=+20, dy=8
                // opens the menu (20 > 16 and 20 > 2*8), while dx=+20, dy=12 does not (20 < 24).
                mSwiped = true;
                if (dx > 0) {
                    showMenu();
                } else {
                    showContent();
                }
            }
        }
        return mSwiped;
    }

    /** Follows a gesture that no child took, so that it may still become a swipe. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        onInterceptTouchEvent(event);
        return mTouchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }
}
