/*
 * Extends ImageSliderActivity with three duties. It restores currentTitle and currentSubTitle from
 * saved state before the superclass onCreate. It finds the loading bar whenever content is set. It
 * runs test() 750 ms later on handler_ instead of at once. onSaveInstanceState writes the same two
 * keys that restoreSavedInstanceState_ reads.
 */
package com.norbezo.chiveon;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

public final class ImageSliderActivity_
    extends ImageSliderActivity
{

    /**
     * Created along with the activity, so it posts to the thread that built it.
     */
    private Handler handler_ = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
    }

    private void init_(Bundle savedInstanceState) {
        restoreSavedInstanceState_(savedInstanceState);
    }

    private void afterSetContentView_() {
        loading = ((ProgressBar) findViewById(R.id.loading));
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

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        bundle_.putString("currentTitle", currentTitle);
        bundle_.putString("currentSubTitle", currentSubTitle);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // Null on a fresh start; the titles then keep their defaults.
        if (savedInstanceState == null) {
            return ;
        }
        currentTitle = savedInstanceState.getString("currentTitle");
        currentSubTitle = savedInstanceState.getString("currentSubTitle");
    }

    @Override
    public void test() {
        // Each call queues its own delayed run of super.test().
        handler_.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    ImageSliderActivity_.super.test();
                } catch (RuntimeException e) {
                    Log.e("ImageSliderActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        }, 750);
    }

}
