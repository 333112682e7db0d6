/*
 * Concrete list fragment that carries out the annotation wiring declared by ImageListFragment and
 * its parent. onCreate injects the gallery argument and calls init before the framework's
 * onCreate. onCreateView inflates fragment_image_list, binds the list field, builds the pinned
 * header through myInitView and only then calls initView to start loading. loadGalleryData runs on
 * the BackgroundExecutor and showGallery is posted to handler_, so the fetch stays off the UI
 * thread. Instances are meant to be created through builder(), which stores the gallery in the
 * arguments bundle.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.actionbarsherlock.view.MenuItem;
import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.norbezo.chiveon.provider.TheChive;

public final class ImageListFragment_
    extends ImageListFragment
{
    private View contentView_;

    /**
     * Bound to the looper of the thread that constructs the fragment, which is the main thread
     * when the builder is used from activity callbacks.
     */
    private Handler handler_ = new Handler();

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        // init_ runs first, so that gallery is set and the retain-instance and options-menu flags
        // are applied before the framework's onCreate.
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        this.list = ((AbsListView)(findViewById(R.id.list)));
        // myInitView must precede initView, so that pinnedView exists before loading can reach
        // showGallery and pass it to setPinnedHeaderView.
        myInitView();
        initView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout is used only when the parent class returns no view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_image_list, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has stored the content view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static ImageListFragment_.FragmentBuilder_ builder() {
        return new ImageListFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A missing key or a value of the wrong type leaves gallery at its current value, null
            // on a new instance; a cast failure is only logged.
            if (args_.containsKey("gallery")) {
                try {
                    gallery = ((TheChive.Gallery) args_.getSerializable("gallery"));
                } catch (ClassCastException e) {
                    Log.e("ImageListFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue_ = true;
        // The parent class handles the item first. Only unhandled items reach the switch, and
        // unknown ids return false.
        boolean superHasHandledIt_ = super.onOptionsItemSelected(item);
        if (!superHasHandledIt_) {
            switch (item.getItemId()) {
                case R.id.menu_switch_list:
                    showList();
                    break;
                case R.id.menu_switch_grid:
                    showGrid();
                    break;
                default:
                    returnValue_ = false;
                    break;
            }
        }
        return returnValue_;
    }

    @Override
    public void showGallery() {
        // The parent's showGallery runs after two passes through the handler's queue, and each
        // layer logs a RuntimeException rather than letting it escape.
        handler_ .post(new Runnable() {

            @Override
            public void run() {
                try {
                    handler_ .post(new Runnable() {

                        @Override
                        public void run() {
                            try {
                                ImageListFragment_.super.showGallery();
                            } catch (RuntimeException e) {
                                Log.e("ImageListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                            }
                        }
                    });
                } catch (RuntimeException e) {
                    Log.e("ImageListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void loadGalleryData() {
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                try {
                    // Any RuntimeException, such as a NullPointerException when no gallery
                    // argument was set, is logged, and in that case the adapter is never attached.
                    ImageListFragment_.super.loadGalleryData();
                } catch (RuntimeException e) {
                    Log.e("ImageListFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public ImageListFragment build() {
            ImageListFragment_ fragment_ = new ImageListFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public ImageListFragment_.FragmentBuilder_ gallery(TheChive.Gallery gallery) {
            // Uses the key "gallery", which injectFragmentArguments_ reads back in onCreate.
            args_.putSerializable("gallery", gallery);
            return this;
        }

    }
}
