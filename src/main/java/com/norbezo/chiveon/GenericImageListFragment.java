/*
 * Shows the images of one gallery in an AbsListView and lets the hosting activity swap between
 * list and grid presentation. Loading runs in a fixed order: once the views are bound, initView
 * starts loadGalleryData on a background thread. That method fetches the images, builds an
 * ImageAdapter with the subclass's row layout and then hands off to showGallery on the UI thread.
 * Subclasses override showGallery to attach the adapter and then call this version to add the
 * click handler. The data and adapter fields are written on the background thread and are only
 * read once showGallery runs.
 */
package com.norbezo.chiveon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.googlecode.androidannotations.annotations.AfterInject;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Background;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.FragmentArg;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.chiveon.provider.TheChive;
import com.norbezo.jarvis.JarvisFragment;

import java.util.ArrayList;

@EFragment
public abstract class GenericImageListFragment extends JarvisFragment
{

    /**
     * Callback that the hosting activity must implement. onAttach enforces it, and the two options
     * items forward the current gallery through it.
     */
    public interface SwitchList
    {
        public void switchToList(TheChive.Gallery gallery);

        public void switchToGrid(TheChive.Gallery gallery);
    }

    @FragmentArg
    public TheChive.Gallery gallery;

    @ViewById
    public AbsListView list;

    protected ImageAdapter adapter;

    protected ArrayList<ImageProvider.Image> data;

    protected SwitchList switchList;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Any host that does not implement SwitchList fails at once with a RuntimeException, so
        // showGrid and showList can call switchList without a null check while the fragment is
        // attached.
        if (activity instanceof SwitchList)
        {
            switchList = (SwitchList)activity;
        }
        else
        {
            throw new RuntimeException();
        }
        // Passes the display width in pixels to TheChive on attach, which happens before initView
        // can start loadGalleryData.
        TheChive.setWidth(activity.getWindowManager().getDefaultDisplay().getWidth());
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that the retained instance keeps no reference to an activity that has gone
        // away.
        switchList = null;
    }

    @AfterInject
    public void init()
    {
        // keeps the fragment instance across activity re-creation
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @AfterViews
    public void initView()
    {
        // load the data of the gallery, @Background ensures the main-thread is
        // never blocked, even though getImages() is potentially a time
        // consuming operation
        loadGalleryData();
    }

    @Background
    public void loadGalleryData()
    {
        // Runs off the UI thread. The same list goes to the adapter and later to the full-screen
        // activity, so both work from the same items.
        data = gallery.getImages();

        // generates the adapter where all the data will go into
        adapter = new ImageAdapter(getJarvisActivity(), data, getRowLayout());

        showGallery();
    }

    @UiThread
    public void showGallery()
    {
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @SuppressLint("NewApi")
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Passes the whole image list together with the tapped index, so tapping the third
                // row opens the viewer with currentImage 2 and all images attached.
                FullScreenImageActivity_.intent(getJarvisActivity()).images(data).currentImage(position).start();
                // nice animation
                getJarvisActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    /**
     * Layout resource inflated for each row. ImageAdapter also compares it with
     * R.layout.image_item_grid to decide whether section headers are shown.
     */
    protected abstract int getRowLayout();

    @OptionsItem(R.id.menu_switch_grid)
    public void showGrid()
    {
        switchList.switchToGrid(gallery);
    }

    @OptionsItem(R.id.menu_switch_list)
    public void showList()
    {
        switchList.switchToList(gallery);
    }
}
