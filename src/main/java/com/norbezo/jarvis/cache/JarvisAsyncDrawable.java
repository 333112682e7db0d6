package com.norbezo.jarvis.cache;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * This class implements a special {@code BitmapDrawable} that keeps the reference to the
 * {@link JarvisBitmapWorkerTask} that will load the image for it.
 *
 */
public class JarvisAsyncDrawable extends BitmapDrawable {

    /**
     * Held weakly, so the drawable never keeps its worker task alive. Once the task has been
     * collected, getBitmapWorkerTask returns null, and callers must check for that.
     */
    private final WeakReference<JarvisBitmapWorkerTask> bitmapWorkerTaskReference;

    public JarvisAsyncDrawable(Resources res, Bitmap bitmap, JarvisBitmapWorkerTask bitmapWorkerTask) {
        super(res, bitmap);
        bitmapWorkerTaskReference = new WeakReference<JarvisBitmapWorkerTask>(bitmapWorkerTask);
    }

    /**
     * Returns the task that will load the image.
     *
     * @return The task which will load the bitmap
     */
    public JarvisBitmapWorkerTask getBitmapWorkerTask() {
        return bitmapWorkerTaskReference.get();
    }
}
