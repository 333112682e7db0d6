/*
 * Prepares FullScreenImageActivity from its launching Intent. The IntentBuilder_ writes the image
 * list and the current index as extras, and onCreate copies them into images and currentImage
 * before the superclass runs. Loading R.layout.activity_fullscreen then triggers the pager lookup
 * and initViews(). Each setContentView overload re-runs that lookup, and setIntent re-reads the
 * extras.
 */
package com.norbezo.chiveon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.norbezo.chiveon.provider.ImageProvider;

import java.io.Serializable;
import java.util.ArrayList;

public final class FullScreenImageActivity_
    extends FullScreenImageActivity
{

    /**
     * Extra keys shared by the builder and injectExtras_, so changing one changes both sides.
     */
    public static final String CURRENT_IMAGE_EXTRA = "currentImage";
    public static final String IMAGES_EXTRA = "images";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Called after super.onCreate, so the fields from the extras are already set when
        // afterSetContentView_ calls initViews().
        setContentView(R.layout.activity_fullscreen);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
    }

    private void afterSetContentView_() {
        pager = ((ViewPager) findViewById(R.id.pager));
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @SuppressWarnings("unchecked")
    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_!= null) {
            // One try covers both extras: if currentImage has the wrong type, images is not read
            // either.
            try {
                if (extras_.containsKey(CURRENT_IMAGE_EXTRA)) {
                    currentImage = ((Integer) extras_.get(CURRENT_IMAGE_EXTRA));
                }
                if (extras_.containsKey(IMAGES_EXTRA)) {
                    images = ((ArrayList<ImageProvider.Image>) extras_.get(IMAGES_EXTRA));
                }
            } catch (ClassCastException e) {
                Log.e("FullScreenImageActivity_", "Could not cast extra to expected type, the field is left to its default value", e);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        // Re-reading keeps the fields in step with the new Intent; a field whose key is absent
        // keeps its old value.
        super.setIntent(newIntent);
        injectExtras_();
    }

    public static FullScreenImageActivity_.IntentBuilder_ intent(Context context) {
        return new FullScreenImageActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            // Kept so that start() launches from the same context the Intent was built with.
            context_ = context;
            intent_ = new Intent(context, FullScreenImageActivity_.class);
        }

        public Intent get() {
            return intent_;
        }

        public void start() {
            context_.startActivity(intent_);
        }

        public FullScreenImageActivity_.IntentBuilder_ currentImage(int currentImage) {
            intent_.putExtra(CURRENT_IMAGE_EXTRA, currentImage);
            return this;
        }

        public FullScreenImageActivity_.IntentBuilder_ images(ArrayList<ImageProvider.Image> images) {
            // The cast picks the Serializable overload of putExtra; ImageProvider.Image is
            // Serializable, so the whole list fits in the extra.
            intent_.putExtra(IMAGES_EXTRA, ((Serializable) images));
            return this;
        }

    }

}
