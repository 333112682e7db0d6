package com.norbezo.jarvis.cache;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.norbezo.jarvis.utils.JarvisAsyncTaskExecutor;
import com.norbezo.jarvis.widget.JarvisImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is the heart of Jarvis' cache Utils - It is the concurrent version of the
 * {@link JarvisSimpleBitmapCache decoder} which will execute all the operations like download,
 * decode, store the bitmap on the cache.
 *
 * It is a support class for {@link JarvisImageView} - please refer also to its javadocs.
 *
 */
public class JarvisBitmapWorkerTask extends AsyncTask<URL, Integer, Bitmap> implements JarvisRemoteLoadingListener, JarvisImageBoundsDecodedListener {

    // Hold a reference to the {@JarvisSimpleBitmapCache} that deals with keeping the Bitmaps
    // in memory.
    private final JarvisSimpleBitmapCache cache;
    // The tasks currently in progress, keyed by image URL
    private static ConcurrentHashMap<String, JarvisBitmapWorkerTask> queue = new ConcurrentHashMap<String, JarvisBitmapWorkerTask>();
    // The image's URL
    private URL data = null;
    // Real Width of the decoded image
    private int realWidth = 0;
    // Real Height of the decoded image
    private int realHeight = 0;
    // Flag for user enabled/disabled progressbar
    private boolean progressEnabled = true;
    // The size we want to decode the image to.
    private JarvisImageSize targetImageSize = null;
    // A simple reference to the {@code JarvisImageView} bound to this task
    private WeakReference<JarvisImageView> imageViewReference;
    // A flag to know if this task ends her life.
    private boolean taskFinished = false;
    // A simple flag for animation control.
    private boolean withAnim = false;
    // A flag to know if the task is doing his job.
    private boolean executing = false;
    // A flag to save if this task uses the original bitmap or a decoded one to a specified size.
    private boolean useOriginal = false;
    // Try to get this bitmap as an placeholder
    private boolean asPlaceholder = false;
    // A simple listener for the user to get a callback at the end of the operation.
    private JarvisImageView.OnImageLoadComplete imageLoadCompleteListener;

    /**
     * Simple method to start a preloading task without being interested in
     * the caller's view.
     *
     * @param url the image's URL to be preloaded.
     * @return  The task object.
     */
    public synchronized static JarvisBitmapWorkerTask preload(URL url) {
        // Preloads with no view bound, so doInBackground only checks whether the URL is cached and
        // never displays anything.
        return preload(url, false, null, null);
    }

    /**
     * Simple method to start a preloading task without being interested in
     * the caller's view. The {@code useOriginal} flag enables the caller to
     * specify if the decoded bitmap must be cached at its Original size.
     *
     * @param url   the image's URL to be preloaded.
     * @param useOriginal Boolean flag to specify if the bitmap has to be loaded and decoded to
     *                    it's actual (Original) size.
     * @return  The task object.
     */
    public synchronized static JarvisBitmapWorkerTask preload(URL url, boolean useOriginal) {
        return preload(url, useOriginal, null, null);
    }

    /**
     * Simple method to start a preloading task. The {@code size} parameter enables the user to set the
     * desired size of the image's decoding operation.
     *
     * @param url   the image's URL to be preloaded.
     * @param imageView The caller's reference to the {@code JarvisImageView}.
     * @param size  The desired {@code JarvisImageSize} used to decode the image.
     * @return  The task object.
     */
    public synchronized static JarvisBitmapWorkerTask preload(URL url, JarvisImageView imageView, JarvisImageSize size) {
        return preload(url, false, imageView, size, false);
    }

    /**
     * Simple method to start a preloading task. The {@code useOriginal} flag enables the caller to
     * specify if the decoded bitmap must be cached at its Original size.
     *
     * @param url   the image's URL to be preloaded.
     * @param useOriginal Boolean flag to specify if the bitmap has to be loaded and decoded to
     *                    it's actual (Original) size.
     * @param imageView The caller's reference to the {@code JarvisImageView}.
     * @param size  The desired {@code JarvisImageSize} used to decode the image.
     * @return  The task object.
     */
    public synchronized static JarvisBitmapWorkerTask preload(URL url, boolean useOriginal, JarvisImageView imageView, JarvisImageSize size) {
        return preload(url, useOriginal, imageView, size, false);
    }

    /**
     * Simple method to start a preloading task. If a task for the same URL is still pending, it is
     * reused and bound to the given view and size. The {@code useOriginal} flag enables the caller to
     * specify if the decoded bitmap must be cached at its Original size.
     *
     * @param url   the image's URL to be preloaded.
     * @param useOriginal Boolean flag to specify if the bitmap has to be loaded and decoded to
     *                    it's actual (Original) size.
     * @param imageView The caller's reference to the {@code JarvisImageView}.
     * @param size  The desired {@code JarvisImageSize} used to decode the image.
     * @param asPlaceholder Signal if this task instance will load a placeholder.
     * @return  The task object.
     */
    public synchronized static JarvisBitmapWorkerTask preload(URL url, boolean useOriginal, JarvisImageView imageView, JarvisImageSize size, boolean asPlaceholder) {
        JarvisBitmapWorkerTask preloader;

        // The queue is keyed by url.toString(), so two URL objects with the same text share one
        // task. All preload variants and createAndExecuteTask are synchronized on the class, so
        // this check and the put cannot interleave with another preload.
        if(!queue.containsKey(url.toString()))
            preloader = createAndExecuteTask(url, useOriginal, imageView, size, asPlaceholder);
        else {
            preloader = queue.get(url.toString());
            // An AsyncTask runs only once, so a FINISHED task still left in the queue is replaced
            // by a new one.
            if(preloader.getStatus() == Status.FINISHED)
                preloader = createAndExecuteTask(url, useOriginal, imageView, size, asPlaceholder);
            else if(imageView != null) {
                // A pending task is rebound instead of duplicated; a plain preload leaves its view
                // bound. The new size only matters if doInBackground has not yet read
                // targetImageSize.
                preloader.setImageView(imageView);
                preloader.setImageSize(size);
            }
        }

        return preloader;

    }

    /**
     * Create a new {@link JarvisBitmapWorkerTask}, register it in the queue and start it.
     *
     * @param url   the image's URL to be preloaded.
     * @param useOriginal Boolean flag to specify if the bitmap has to be loaded and decoded to
     *                    it's actual (Original) size.
     * @param imageView The caller's reference to the {@code JarvisImageView}.
     * @param size  The desired {@code JarvisImageSize} used to decode the image.
     * @param asPlaceholder Signal if this task instance will load a placeholder.
     * @return  The task object.
     */
    private synchronized static JarvisBitmapWorkerTask createAndExecuteTask(URL url, boolean useOriginal, JarvisImageView imageView, JarvisImageSize size, boolean asPlaceholder) {
        JarvisBitmapWorkerTask preloader = new JarvisBitmapWorkerTask(useOriginal, imageView, size);
        preloader.asPlaceholder = asPlaceholder;
        // Registered before it runs, so a preload that arrives while the task is working finds it
        // and reuses it instead of starting a second load.
        queue.put(url.toString(), preloader);
        JarvisAsyncTaskExecutor.executeParallel(preloader, url);
        return preloader;
    }

    /**
     * Creates a new {@link JarvisBitmapWorkerTask}. When this operation terminate, a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete}
     * interface can be added in order to know when the image is ready to use.
     *
     * The {@code useOriginal} flag enables the caller to
     * specify if the decoded bitmap must be cached at its Original size.
     *
     * The {@code size} parameter specify the desired output bitmap size. When using
     * the {@code useOriginal} specified as true, this parameter will have no
     * meaning because all operations will try to decode the bitmap to it's original size.
     *
     * @param useOriginal Boolean flag to specify if we want to cache the bitmap in it's
     *                    original size.
     * @param size  a {@link JarvisImageSize} object defining the desired size. If useOriginal has
     *              been set to true, this parameter has no meaning.
     */
    public JarvisBitmapWorkerTask(boolean useOriginal, JarvisImageView imageView, JarvisImageSize size) {

        this.useOriginal = useOriginal;

        // The cache instance depends on useOriginal and is final, so it cannot change after
        // construction.
        if(useOriginal)
            this.cache = JarvisSimpleBitmapCache.getInstance(JarvisSimpleBitmapCache.CACHE_TYPE_ORIGINAL);
        else
            this.cache = JarvisSimpleBitmapCache.getInstance(JarvisSimpleBitmapCache.CACHE_TYPE_OPTIMIZED);

        if(imageView != null)
            setImageView(imageView);

        // With useOriginal the target size stays null, and setImageSize keeps it null.
        if(!useOriginal)
            targetImageSize = size;
    }

    /**
     * Creates a new {@link JarvisBitmapWorkerTask}. When this operation terminate, a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete}
     * interface can be added in order to know when the image is ready to use.
     *
     * The {@code useOriginal} flag enables the caller to
     * specify if the decoded bitmap must be cached at its Original size.
     *
     * @param useOriginal Boolean flag to specify if we want to cache the bitmap in it's
     *                    original size.
     */
    public JarvisBitmapWorkerTask(boolean useOriginal) {
        this(useOriginal, null, null);
    }


    /**
     * Creates a new {@link JarvisBitmapWorkerTask}. When this operation terminate, a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete}
     * interface can be added in order to know when the image is ready to use.
     *
     * The {@code size} parameter specify the desired output bitmap size.
     *
     * @param size  a {@link JarvisImageSize} object defining the desired size.
     */
    public JarvisBitmapWorkerTask(boolean useOriginal, JarvisImageSize size) {
        this(useOriginal, null, size);
    }

    /**
     * Sets the {@link JarvisImageView} - This will be used to show the loading progress and
     * the decoded bitmap when it ends up its job.
     *
     * @param imageView The image's view
     */
    public void setImageView(JarvisImageView imageView) {
        this.imageViewReference = new WeakReference<JarvisImageView>(imageView);
    }

    /**
     * Simply set the {@link JarvisImageSize} to use for loading and decoding the Bitmap.
     * If the task is used to decode the bitmaps using the Original one, this method has no
     * effects.
     *
     * @param size  The desired size for this bitmap decoding.
     */
    public void setImageSize(JarvisImageSize size) {
        if(!useOriginal)
            this.targetImageSize = size;
    }

    /**
     * Simply enable or disable the progressbar shown by this task.
     *
     * @param enabled   Pass {@code false} if you want to hide the progressbar
     */
    public void setProgressEnabled(boolean enabled) {
        this.progressEnabled = enabled;
    }

    /**
     * Check if the task is now lively dealing with image download/decoding.
     *
     * @return true if the task is in execution
     */
    public boolean isExecuting() { return executing; }

    /**
     * Check if the task has terminated his job.
     *
     * @return true if the task has finished
     */
    public boolean isFinished() { return taskFinished; }

    @Override
    protected void onPreExecute() {
        // Ensure we show the progress to the user
        onLoadingStart();
    }

    /**
     * Runs on a worker thread and uses only params[0]. It returns null when cancelled, when a
     * preload with no view finds the URL already cached, when decoding yields nothing, or after an
     * IOException. onPostExecute then reports an error.
     */
    @Override
    protected Bitmap doInBackground(URL...params) {

        // Set the task as active
        executing = true;
        // Get the image's URL
        data = params[0];

        withAnim = false;
        Bitmap decoded = null;
        try {

            // With no view bound, only presence is checked, so preloading an already cached URL
            // neither decodes nor reads the cached bitmap.
            if(getValidJarvisImageView(imageViewReference) != null) {
                // look up the cache only when a view is bound to the task
                decoded = cache.get(data, targetImageSize);

                // stop when the task is cancelled.
                if (isCancelled())
                    return null;
            }
            else if(cache.contains(data))
                return null;

            if (decoded == null) {
                // Animate the freshly decoded image.
                withAnim = true;
                try {
                    // The decoder reports progress and bounds back through this task's listener
                    // methods. The result is cached only if it is non-null and the task was not
                    // cancelled. The last argument to put is true when no view is bound.
                    decoded = JarvisImageDecoder.decodeFile(data, targetImageSize, useOriginal, this, this);
                    // in case of cancel, don't waste time on caching the bitmap.

                    if (decoded != null && !isCancelled())
                        cache.put(data, decoded, getValidJarvisImageView(imageViewReference) == null);
                    else
                        return null;

                } catch (IOException ioe) {
                    // decoded stays null here, so the task ends by reporting an error.
                    ioe.printStackTrace();
                }
            } else {
                // A cache hit skips the decoder, so the bounds and a full progress value are
                // pushed here to leave the view as a download would.
                this.onBoundsDecoded(decoded.getWidth(), decoded.getHeight());
                publishProgress(100);
            }

        } catch (OutOfMemoryError oom) {

        }

        // Also reached after an OutOfMemoryError. decoded then holds whatever was assigned before
        // it, possibly null.
        executing = false;
        // return the decoded bitmap
        return decoded;

    }

    /**
     * Runs on the UI thread. The last known bounds are resent with every update, so a view bound
     * after the bounds were decoded still receives them. Until then they are 0x0 and
     * onBoundsDecoded only logs a warning.
     */
    @Override
    protected void onProgressUpdate(Integer...values) {

        if(!isCancelled() && progressEnabled) {
            int progress = values[0];

            JarvisImageView refView = getValidJarvisImageView(imageViewReference);

            if(refView != null) {

                onBoundsDecoded(realWidth, realHeight);

                refView.updateProgress(progress);
            }
        }

    }

    /**
     * Runs on the UI thread. A cancelled task only leaves the queue: progress is not hidden and
     * the listener is not called. A result with no live view counts as success, without any
     * display.
     */
    @Override
    protected void onPostExecute(Bitmap result) {

        // Check for task "status"
        if(isCancelled())
            finish();
        else {

            // Check for decoding errors
            if(result == null) {
                onLoadingEnd(true);
            }
            else if(getValidJarvisImageView(imageViewReference) == null) {
                onLoadingEnd(false);
            }
            else {
                // If no errors while decoding, display the bitmap
                showImage(result);
            }
        }

    }

    /**
     * Call this method when you need to display the decoded bitmap on an ImageView.
     *
     * @param result    The decoded image
     */
    public void showImage(Bitmap result) {
        // get a strong reference to the ImageView
        JarvisImageView refView = getValidJarvisImageView(imageViewReference);

        // The final dimensions reach the view before the bitmap is set on it.
        if(refView != null && result != null) {

            onBoundsDecoded(result.getWidth(), result.getHeight());
            // set it as imageBitmap
            if (!this.asPlaceholder)
                refView.setImageBitmap(result, withAnim);
            else
                refView.showPlaceholderBitmap(result);

            // when were done
            onLoadingEnd(false);
        }
        else {
            // onPostExecute checks both conditions just before calling, so this branch mostly
            // serves direct callers. The task leaves the queue and a new preload for the same URL
            // starts with whatever view is still referenced, possibly none.
            taskFinished = true;
            finish();
            preload(getData(), refView, targetImageSize);
        }
    }

    /**
     * Check if the View holding this task has not been discarded.
     *
     * @return  Weak Reference of JarvisImageView
     */
    private JarvisImageView getValidJarvisImageView(WeakReference<JarvisImageView> imageViewReference) {
        // Returns null when no view was ever bound or the view has been garbage collected.
        return imageViewReference != null ? this.imageViewReference.get() : null;
    }

    /**
     * Returns the current processing image's Url
     *
     * @return  Image's url
     */
    public URL getData() {
        return this.data;
    }

    /**
     * Sets a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete} to the parent {@link JarvisImageView}.
     * This will fire when the decoding operation will terminate his job.
     */
    public void setOnImageLoadCompleteListener(JarvisImageView.OnImageLoadComplete listener) {
        if(listener != null) {
            this.imageLoadCompleteListener = listener;

            // A listener added after the task has finished is called immediately, always with
            // false, even if the load ended in error.
            if(taskFinished)
                this.imageLoadCompleteListener.onImageLoadComplete(false);
        }

    }

    /**
     * jarvis Callback interface for loading task.
     */
    @Override
    public void onLoadingStart() {
        // Called from onPreExecute on the UI thread, before any background work starts.
        if(!isCancelled() && progressEnabled) {
            JarvisImageView refView = getValidJarvisImageView(imageViewReference);
            if (refView != null)
                refView.showProgress();
        }
    }

    @Override
    public void onLoadingProgress(int progress) {
        // Called by the decoder on the worker thread. publishProgress hands the value to
        // onProgressUpdate on the UI thread.
        this.publishProgress(progress);
    }

    @Override
    public void onLoadingEnd(boolean error) {

        // Set before the listener runs, so a listener registered from inside that callback fires
        // immediately.
        taskFinished = true;

        // Hide progress and show error if needed
        if(progressEnabled) {
            JarvisImageView refView = getValidJarvisImageView(imageViewReference);
            if (refView != null) {
                refView.hideProgress();

                if (error)
                    refView.showError();
            }
        }

        // If an {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete} has been passed from caller,
        // notify what happened to him.
        if(imageLoadCompleteListener != null)
            imageLoadCompleteListener.onImageLoadComplete(error);

        // Remove stuff
        finish();
    }

    /**
     * Final cleaning up - removes this data's Task from queue.
     */
    private void finish() {
        // data is assigned only in doInBackground, so this must not run before the task has
        // started. The entry is removed by key, so it drops whatever task is currently registered
        // for this URL.
        queue.remove(this.getData().toString());
    }

    /**
     * jarvis Callback interface for simple image bounds decoding.
     */
    @Override
    public void onBoundsDecoded(int width, int height) {
        // Called both on the worker thread (cache hit, decoder) and on the UI thread (progress,
        // showImage). Zero sizes are ignored, so realWidth and realHeight keep their last non-zero
        // values.
        if(!isCancelled()) {

            if(width != 0 && height != 0) {
                realWidth = width;
                realHeight = height;

                JarvisImageView refView = getValidJarvisImageView(imageViewReference);
                if(refView != null)
                    refView.onRealImageBounds(width, height);
            }
            else
                Log.w("JarvisBitmapWorkerTask", "Decoded image is 0x0!");
        }
    }

}
