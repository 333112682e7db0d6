/*
 * Lazily created single instance of ImageStore tied to the application context. Its construction
 * sets the inherited mContext and then runs init.
 */
package com.norbezo.chiveon;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public final class ImageStore_
    extends ImageStore
{
    private Context context_;

    private static ImageStore_ instance_;

    private ImageStore_(Context context) {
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
        mContext = context_;
        init();
    }

    public static ImageStore_ getInstance_(Context context) {
        if (instance_ == null) {
            // Only the application context is kept, so the singleton holds no reference to the
            // activity that first asked for it.
            instance_ = new ImageStore_(context.getApplicationContext());
        }
        return instance_;
    }

}
