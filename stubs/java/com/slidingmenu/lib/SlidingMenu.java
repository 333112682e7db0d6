/*
 * Stand-in for the SlidingMenu library's SlidingMenu: a FrameLayout holding the content and the
 * menu ("behind") view in the same place. showMenu() shows the menu and hides the content
 * and tells the OnOpenedListener; showContent() shows the content, hides the menu and tells the
 * OnCloseListener. The hidden one is INVISIBLE, so it keeps its layout, as a covered view does.
 * Listeners hear only real changes. There is no dragging or animation; the touch mode is only
 * kept.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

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

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }
}
