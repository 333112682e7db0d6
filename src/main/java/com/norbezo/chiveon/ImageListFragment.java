/*
 * List variant of the gallery fragment. Its rows use the list item layout with section headers,
 * and a separate header view, which ImageAdapter fills with an item's title, is pinned above the
 * list.
 */
package com.norbezo.chiveon;

import android.view.LayoutInflater;
import android.view.View;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;
import com.norbezo.jarvis.widget.JarvisListView;

@EFragment(R.layout.fragment_image_list)
public class ImageListFragment extends GenericImageListFragment
{

    /**
     * View that is pinned on top of the listview, set through
     * JarvisListView.setPinnedHeaderView()
     */
    private View pinnedView;

    @AfterViews
    public void myInitView()
    {
        // Initializes the header view that gets pinned on top of the list
        pinnedView = LayoutInflater.from(getJarvisActivity()).inflate(R.layout.jarvis_listview_row_header, list, false);
    }

    @Override
    protected int getRowLayout()
    {
        return R.layout.image_item_list;
    }

    @UiThread
    @Override
    public void showGallery()
    {
        // set the list adapter
        ((JarvisListView)list).setAdapter(adapter);
        // set the pinned header
        ((JarvisListView)list).setPinnedHeaderView(pinnedView);

        super.showGallery();
    }

}
