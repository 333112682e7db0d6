/*
 * Adds setup to FullScreenFragment. builder().image(...).build() packs an ImageProvider.Image into
 * the arguments, and onCreate unpacks it into image before the superclass runs. onCreateView finds
 * imageView and calls initViews(). The view comes from the superclass, or from
 * R.layout.fragment_fullscreen when the superclass returns null, so there is always a root to look
 * in.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norbezo.chiveon.provider.ImageProvider;
import com.norbezo.jarvis.widget.JarvisImageView;

public final class FullScreenFragment_
    extends FullScreenFragment
{
    private View contentView_;

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void afterSetContentView_() {
        imageView = ((JarvisImageView) findViewById(R.id.image));
        // imageView is set by the time initViews() runs.
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The fallback gives findViewById a root; without it imageView would be null.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_fullscreen, container, false);
        }
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FullScreenFragment_.FragmentBuilder_ builder() {
        return new FullScreenFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A wrong type is logged and image keeps its default; a missing key leaves it
            // untouched too.
            if (args_.containsKey("image")) {
                try {
                    image = ((ImageProvider.Image) args_.getSerializable("image"));
                } catch (ClassCastException e) {
                    Log.e("FullScreenFragment_", "Could not cast argument to the expected type, the field is left to its default value", e);
                }
            }
        }
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public FullScreenFragment build() {
            FullScreenFragment_ fragment_ = new FullScreenFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public FullScreenFragment_.FragmentBuilder_ image(ImageProvider.Image image) {
            // Uses the same "image" key that injectFragmentArguments_ reads.
            args_.putSerializable("image", image);
            return this;
        }

    }
}
