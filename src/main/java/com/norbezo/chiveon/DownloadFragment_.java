/*
 * Wires DownloadFragment's image argument. builder() collects the image into a Bundle that build()
 * attaches to a new fragment. onCreate reads it back into the image field and then calls init(),
 * all before the superclass onCreate runs. A missing key leaves image at its default, and a value
 * of the wrong type is logged and ignored.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.util.Log;

import com.norbezo.chiveon.provider.ImageProvider;

public final class DownloadFragment_
    extends DownloadFragment
{

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        init();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so that init() and the superclass both see image already set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    public static DownloadFragment_.FragmentBuilder_ builder() {
        return new DownloadFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // This key must match the one FragmentBuilder_.image writes.
            if (args_.containsKey("image")) {
                try {
                    image = ((ImageProvider.Image) args_.getSerializable("image"));
                } catch (ClassCastException e) {
                    Log.e("DownloadFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public DownloadFragment build() {
            DownloadFragment_ fragment_ = new DownloadFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public DownloadFragment_.FragmentBuilder_ image(ImageProvider.Image image) {
            args_.putSerializable("image", image);
            return this;
        }

    }
}
