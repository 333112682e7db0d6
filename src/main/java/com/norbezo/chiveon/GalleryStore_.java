/*
 * Holds one lazily created GalleryStore for the whole process, bound to the application context
 * rather than an activity.
 */
package com.norbezo.chiveon;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class GalleryStore_
    extends GalleryStore
{

    private Context context_;

    private GalleryStore_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    public void rebind(Context context) {
    }

    private void init_() {
        // mContext is set before init so init can already use it.
        mContext = context_;
        init();
    }

    private static GalleryStore_ instance_ = null;

    /**
     * The first call creates the instance, and later calls return it whatever context they pass.
     */
    public static GalleryStore_ getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new GalleryStore_(context.getApplicationContext());
        }
        return instance_;
    }

}
