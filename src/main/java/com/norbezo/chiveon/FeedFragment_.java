/*
 * Adds setup to FeedFragment. onCreate fetches the GalleryStore_ instance into storage before the
 * superclass runs. onCreateView takes the superclass view, binds list taps to click() with the
 * tapped TheChive.Gallery, then calls initView(). The refresh menu item calls refresh() only when
 * the superclass did not handle the selection.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;
import com.norbezo.chiveon.provider.TheChive;

public final class FeedFragment_
    extends FeedFragment
{
    private View contentView_;

    private void init_(Bundle savedInstanceState) {
        storage = GalleryStore_.getInstance_(getActivity());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        list = ((ListView) findViewById(R.id.list));
        // list is null when the view has no R.id.list or when super.onCreateView returned null;
        // initView() still runs in that case.
        if (list != null) {
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    click(((TheChive.Gallery) parent.getAdapter().getItem(position)));
                }
            });
        }
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        afterSetContentView_();
        return contentView_;
    }

    /**
     * Looks up ids in the fragment's own view, and returns null before onCreateView has stored it.
     */
    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets first say; a true from it skips the refresh check.
        boolean handled = super.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        if (item.getItemId() == R.id.menu_refresh_feed) {
            refresh();
            return true;
        }
        return false;
    }

}
