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
        // The context is always the application context, so this returns early.
        if (!(context_ instanceof Activity)) {
            return ;
        }
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    public void rebind(Context context) {
    }

    private void init_() {
        if (context_ instanceof Activity) {
            Activity activity_ = ((Activity) context_);
        }
        // mContext is set first so that init() runs with a context.
        mContext = ((Context) context_);
        init();
    }

    private static GalleryStore_ instance_ = null;

    /**
     * Created once on first call, keeping the application context so the singleton holds no
     * activity.
     */
    public static GalleryStore_ getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new GalleryStore_(context.getApplicationContext());
        }
        return instance_;
    }

}
