/*
 * Adds setup hooks around TestFragment's lifecycle and defers its loading. onCreate runs init_
 * before the superclass, and onCreateView keeps the view the superclass returns so findViewById
 * can search inside it. load() schedules the superclass load one second later on a Handler.
 * builder() produces instances that carry an empty arguments Bundle.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public final class TestFragment_ extends TestFragment {

    private View contentView_;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * the delayed load in load() runs on that thread.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(final Bundle savedInstanceState) {
    }

    private void afterSetContentView_() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        afterSetContentView_();
        return contentView_;
    }

    public View findViewById(int id) {
        // Returns null before onCreateView has run, or if the superclass returned no view.
        if (contentView_ == null) {
            return null;
        }
        return contentView_.findViewById(id);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void load() {
        // Waits 1000 ms before calling the superclass load; a RuntimeException it throws is logged
        // and not rethrown, so load() itself never reports it.
        handler_.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    TestFragment_.super.load();
                } catch (RuntimeException e) {
                    Log.e("TestFragment_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }, 1000);
    }

    public static class FragmentBuilder_ {

        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        public TestFragment build() {
            TestFragment_ fragment_ = new TestFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }
}
