/*
 * Grid variant of the gallery fragment; its rows use the grid item layout, which makes
 * ImageAdapter hide every section header.
 */
package com.norbezo.chiveon;

import android.widget.GridView;

import com.googlecode.androidannotations.annotations.EFragment;
import com.googlecode.androidannotations.annotations.UiThread;

@EFragment(R.layout.fragment_image_grid)
public class ImageGridFragment extends GenericImageListFragment
{

    @Override
    protected int getRowLayout()
    {
        return R.layout.image_item_grid;
    }

    @UiThread
    @Override
    public void showGallery()
    {
        ((GridView)list).setAdapter(adapter);

        super.showGallery();
    }

}
