/*
 * Main screen of the app: a sliding menu holding FeedFragment_ lies behind the content area
 * R.id.root, which holds either an ImageListFragment_ or an ImageGridFragment_ for the selected
 * gallery. The feed calls show to pick a gallery, and the gallery fragments call switchToGrid or
 * switchToList. Both paths replace the fragment in R.id.root, and mListType remembers the chosen
 * mode for later galleries. The title and subtitle of the current gallery survive recreation
 * through instance state and are reapplied in onPostCreate, while the list mode is not saved.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.norbezo.chiveon.provider.TheChive;
import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.cache.JarvisSimpleCarrierCache;
import com.norbezo.jarvis.reporters.JarvisReporter;
import com.slidingmenu.lib.SlidingMenu;

@EActivity(R.layout.main)
public class ImageSliderActivity
    extends JarvisActivity
    implements FeedFragment.ShowGallery, GenericImageListFragment.SwitchList
{
    @ViewById
    public ProgressBar loading;

    /**
     * Also serves as the marker that a gallery is shown: show replaces the content only while this
     * is null, unless it is asked to hide the menu.
     */
    @InstanceState
    public String currentTitle;

    @InstanceState
    public String currentSubTitle;

    public static final int LIST_TYPE_LIST = 0;
    public static final int LIST_TYPE_GRID = 1;

    /**
     * Not saved in instance state, so it returns to LIST_TYPE_LIST whenever the activity is
     * recreated.
     */
    private int mListType = LIST_TYPE_LIST;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Enable Crittercism Error Reporter
        JarvisReporter.enableCrittercism(this, "YOUR_CRITTERCISM_APP_ID");

        // Enable carriers cache
        JarvisSimpleCarrierCache.initialize(this, JarvisSimpleCarrierCache.CACHE_TYPE_OPTIMIZED, 2.5f);
        // Original-size images get a cache of their own, separate from the optimized one.
        JarvisSimpleCarrierCache.initialize(this, JarvisSimpleCarrierCache.CACHE_TYPE_ORIGINAL, 6f);

        // Set the menu layout
        enableSlidingView(R.layout.behind, 0, R.style.Theme_Behind);

        // Lets the menu be dragged open from anywhere on the content, not only from the screen
        // edge.
        getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // disable the sliding action bar
        setSlidingActionBarEnabled(false);

        // Set the content of the menu
        getSupportFragmentManager().beginTransaction().replace(R.id.behind, new FeedFragment_()).commitAllowingStateLoss();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // slide if this is the first start
        if (savedInstanceState == null)
        {
            // On a first start the feed menu is opened so that a gallery can be picked; on a
            // restore only the spinner is hidden.
            showMenu();
        }
        else
        {
            loading.setVisibility(View.GONE);
        }

        updateActionBarTitle();
    }

    @Override
    public void onBackPressed()
    {
        // Back never leaves from the content view; it opens the menu instead, and onKeyUp turns a
        // back press with the menu open into finish.
        getSlidingMenu().showMenu(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // Example: with the content showing, the first back goes through super to onBackPressed
        // and opens the menu. A second back then finds the menu showing and finishes the activity.
        if (getSlidingMenu().isMenuShowing() && keyCode == KeyEvent.KEYCODE_BACK)
        {
            finish();
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @UiThread(delay = 750)
    public void test()
    {
    }

    private void updateActionBarTitle()
    {
        // Nothing is set until a gallery has been shown, so on a first start the action bar keeps
        // its default title.
        if (currentTitle != null)
        {
            getSupportActionBar().setTitle(currentTitle);
            getSupportActionBar().setSubtitle(currentSubTitle);
        }
    }

    /**
     * Implementation of the ShowGallery interface: displays the given Gallery
     * if no gallery is shown yet or hideMenu is true; in the latter case the
     * menu is hidden as well.
     */
    @Override
    public void show(TheChive.Gallery g, boolean hideMenu)
    {
        // Example: the feed's first call with hideMenu false still shows the gallery, because
        // currentTitle is null, and leaves the menu open. Later calls with hideMenu false change
        // nothing.
        if ( (hideMenu == true) || (currentTitle == null))
        {
            String title = g.getTitle();
            // Formats the n_images string with the gallery's image count.
            String subTitle = getString(R.string.n_images, g.getCount());

            currentTitle = title;
            currentSubTitle = subTitle;
            updateActionBarTitle();

            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            switch (mListType)
            {
                case LIST_TYPE_GRID:
                    trans.replace(R.id.root, ImageGridFragment_.builder().gallery(g).build());
                    break;

                case LIST_TYPE_LIST:
                default:
                    trans.replace(R.id.root, ImageListFragment_.builder().gallery(g).build());
                    break;
            }
            // Commits even after state has been saved, at the cost that the replacement may be
            // lost if the activity is restored.
            trans.commitAllowingStateLoss();
            if (hideMenu)
            {
                showContent();
            }

            // Hides the spinner once the first gallery is on screen.
            loading.setVisibility(View.GONE);
        }
    }

    @Override
    public void switchToGrid(TheChive.Gallery gallery)
    {
        // Stored before the replacement, so the next gallery picked from the feed also opens as a
        // grid.
        mListType = LIST_TYPE_GRID;
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.root, ImageGridFragment_.builder().gallery(gallery).build());
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        trans.commitAllowingStateLoss();
    }

    @Override
    public void switchToList(TheChive.Gallery gallery)
    {
        // Stored so that galleries picked later from the feed open as a list again.
        mListType = LIST_TYPE_LIST;
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.root, ImageListFragment_.builder().gallery(gallery).build());
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        trans.commitAllowingStateLoss();
    }
}
