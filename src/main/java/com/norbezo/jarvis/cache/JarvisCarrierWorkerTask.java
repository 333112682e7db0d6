package com.norbezo.jarvis.cache;

import android.os.AsyncTask;
import android.util.Log;

import com.norbezo.jarvis.utils.JarvisAsyncTaskExecutor;
import com.norbezo.jarvis.widget.JarvisImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carrier counterpart of JarvisBitmapWorkerTask, with the same queue, view binding and callback
 * flow, producing JarvisDecodeCarrier objects. Its queue is separate, so a bitmap task and a
 * carrier task for the same URL can run at the same time.
 */
public class JarvisCarrierWorkerTask extends AsyncTask<URL, Integer, JarvisDecodeCarrier> implements JarvisRemoteLoadingListener, JarvisImageBoundsDecodedListener {

    // Hold a reference to the {@JarvisSimpleCarrierCache} that deals with keeping the decode
    // carriers.
    private final JarvisSimpleCarrierCache cache;
    // The tasks currently in progress, keyed by image URL
    private static ConcurrentHashMap<String, JarvisCarrierWorkerTask> queue = new ConcurrentHashMap<String, JarvisCarrierWorkerTask>();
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
     * Simple method to start a preloading task without being interested in the caller's view.
     *
     * @param url the image's URL to be preloaded.
     * @return The task object.
     */
    public static synchronized JarvisCarrierWorkerTask preload(URL url) {
        // Preloads with no view bound, so doInBackground only checks whether the carrier is cached
        // and displays nothing.
        return preload(url, false, null, null);
    }

    /**
     * Simple method to start a preloading task without being interested in the caller's view. The {@code
     * useOriginal} flag enables the caller to specify if the decoded bitmap must be cached at its Original
     * size.
     *
     * @param url         the image's URL to be preloaded.
     * @param useOriginal Boolean flag to specify if the bitmap has to be loaded and decoded to it's
     *                    actual (Original) size.
     * @return The task object.
     */
    public static synchronized JarvisCarrierWorkerTask preload(URL url, boolean useOriginal) {
        return preload(url, useOriginal, null, null);
    }

    /**
     * Simple method to start a preloading task. The {@code
     * size} parameter enables the user to set the desired size of the image's decoding operation.
     *
     * @param url       the image's URL to be preloaded.
     * @param imageView The caller's reference to the {@code JarvisImageView}.
     * @param size      The desired {@code JarvisImageSize} used to decode the image.
     * @return The task object.
     */
    public static synchronized JarvisCarrierWorkerTask preload(URL url, JarvisImageView imageView, JarvisImageSize size) {
        return preload(url, false, imageView, size, false);
    }

    /**
     * Simple method to start a preloading task. The {@code
     * useOriginal} flag enables the caller to specify if the decoded bitmap must be cached at its Original
     * size.
     *
     * @param url         the image's URL to be preloaded.
     * @param useOriginal Boolean flag to specify if the bitmap has to be loaded and decoded to it's
     *                    actual (Original) size.
     * @param imageView   The caller's reference to the {@code JarvisImageView}.
     * @param size        The desired {@code JarvisImageSize} used to decode the image.
     * @return The task object.
     */
    public static synchronized JarvisCarrierWorkerTask preload(URL url, boolean useOriginal, JarvisImageView imageView, JarvisImageSize size) {
        return preload(url, useOriginal, imageView, size, false);
    }

    /**
     * Simple method to start a preloading task. If a task for the same URL is still pending, it is
     * reused and bound to the given view and size, unless it still serves another view. The {@code
     * useOriginal} flag enables the caller to specify if the decoded bitmap must be cached at its Original
     * size.
     *
     * @param url           the image's URL to be preloaded.
     * @param useOriginal   Boolean flag to specify if the bitmap has to be loaded and decoded to it's
     *                      actual (Original) size.
     * @param imageView     The caller's reference to the {@code JarvisImageView}.
     * @param size          The desired {@code JarvisImageSize} used to decode the image.
     * @param asPlaceholder Signal if this task instance will load a placeholder.
     * @return The task object.
     */
    public static synchronized JarvisCarrierWorkerTask preload(URL url, boolean useOriginal, JarvisImageView imageView, JarvisImageSize size, boolean asPlaceholder) {
        JarvisCarrierWorkerTask preloader;

        // The key is url.toString(), so equal URL text shares one task. The preload variants and
        // createAndExecuteTask are synchronized on the class, so this check and the put cannot
        // interleave.
        if (!queue.containsKey(url.toString())) {
            preloader = createAndExecuteTask(url, useOriginal, imageView, size, asPlaceholder);
        } else {
            preloader = queue.get(url.toString());
            // An AsyncTask executes only once, so a FINISHED or cancelled task left in the queue
            // gets replaced.
            if (preloader.getStatus() == Status.FINISHED || preloader.isCancelled()) {
                preloader = createAndExecuteTask(url, useOriginal, imageView, size, asPlaceholder);
            } else {
                JarvisImageView boundView = preloader.getValidJarvisImageView(preloader.imageViewReference);
                if (boundView == null || boundView == imageView) {
                    // A running task whose view is gone, or that serves this view, is reused and
                    // rebound; the size only applies if doInBackground has not yet built its request.
                    preloader.setImageView(imageView);
                    preloader.setImageSize(size);
                } else if (imageView != null) {
                    // A running task keeps serving its own view; this view gets a task of its own.
                    preloader = createAndExecuteTask(url, useOriginal, imageView, size, asPlaceholder);
                }
            }
        }

        return preloader;

    }

    /**
     * Create a new {@link JarvisCarrierWorkerTask}, register it in the queue and start it.
     *
     * @param url           the image's URL to be preloaded.
     * @param useOriginal   Boolean flag to specify if the bitmap has to be loaded and decoded to it's
     *                      actual (Original) size.
     * @param imageView     The caller's reference to the {@code JarvisImageView}.
     * @param size          The desired {@code JarvisImageSize} used to decode the image.
     * @param asPlaceholder Signal if this task instance will load a placeholder.
     * @return The task object.
     */
    private synchronized static JarvisCarrierWorkerTask createAndExecuteTask(URL url, boolean useOriginal, JarvisImageView imageView, JarvisImageSize size, boolean asPlaceholder) {
        JarvisCarrierWorkerTask preloader = new JarvisCarrierWorkerTask(useOriginal, imageView, size);
        preloader.asPlaceholder = asPlaceholder;
        // Put in the queue before it runs, so later preloads for this URL join this task instead
        // of loading again.
        queue.put(url.toString(), preloader);
        JarvisAsyncTaskExecutor.executeParallel(preloader, url);
        return preloader;
    }

    /**
     * Creates a new {@link JarvisCarrierWorkerTask}. When this operation terminate, a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete}
     * interface can be added in order to know when the image is ready to use.
     * <p/>
     * The {@code useOriginal} flag enables the caller to specify if the decoded bitmap must be cached at
     * its Original size.
     * <p/>
     * The {@code size} parameter specify the desired output bitmap size. When using the {@code useOriginal}
     * specified as true, this parameter will have no meaning because all operations will try to decode
     * the bitmap to it's original size.
     *
     * @param useOriginal Boolean flag to specify if we want to cache the bitmap in it's original size.
     * @param size        a {@link JarvisImageSize} object defining the desired size. If useOriginal has been set to
     *                    true, this parameter has no meaning.
     */
    public JarvisCarrierWorkerTask(boolean useOriginal, JarvisImageView imageView, JarvisImageSize size) {

        this.useOriginal = useOriginal;

        // The carrier cache instance depends on useOriginal and is final.
        if (useOriginal) {
            this.cache = JarvisSimpleCarrierCache.getInstance(JarvisSimpleCarrierCache.CACHE_TYPE_ORIGINAL);
        } else {
            this.cache = JarvisSimpleCarrierCache.getInstance(JarvisSimpleCarrierCache.CACHE_TYPE_OPTIMIZED);
        }

        if (imageView != null) {
            setImageView(imageView);
        }

        // With useOriginal the size stays null, so the request carrier is built without a target
        // size.
        if (!useOriginal) {
            targetImageSize = size;
        }
    }

    /**
     * Creates a new {@link JarvisCarrierWorkerTask}. When this operation terminate, a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete}
     * interface can be added in order to know when the image is ready to use.
     * <p/>
     * The {@code useOriginal} flag enables the caller to specify if the decoded bitmap must be cached at
     * its Original size.
     *
     * @param useOriginal Boolean flag to specify if we want to cache the bitmap in it's original size.
     */
    public JarvisCarrierWorkerTask(boolean useOriginal) {
        this(useOriginal, null, null);
    }

    /**
     * Creates a new {@link JarvisCarrierWorkerTask}. When this operation terminate, a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete}
     * interface can be added in order to know when the image is ready to use.
     * <p/>
     * The {@code size} parameter specify the desired output bitmap size.
     *
     * @param size a {@link JarvisImageSize} object defining the desired size.
     */
    public JarvisCarrierWorkerTask(boolean useOriginal, JarvisImageSize size) {
        this(useOriginal, null, size);
    }

    /**
     * Sets the {@link JarvisImageView} - This will be used to show the loading progress and the decoded
     * bitmap when it ends up its job.
     *
     * @param imageView The image's view
     */
    public void setImageView(JarvisImageView imageView) {
        this.imageViewReference = new WeakReference<JarvisImageView>(imageView);
    }

    /**
     * Simply set the {@link JarvisImageSize} to use for loading and decoding the Bitmap. If the task is
     * used to decode the bitmaps using the Original one, this method has no effects.
     *
     * @param size The desired size for this bitmap decoding.
     */
    public void setImageSize(JarvisImageSize size) {
        if (!useOriginal) {
            this.targetImageSize = size;
        }
    }

    /**
     * Simply enable or disable the progressbar shown by this task.
     *
     * @param enabled Pass {@code false} if you want to hide the progressbar
     */
    public void setProgressEnabled(boolean enabled) {
        this.progressEnabled = enabled;
    }

    /**
     * Check if the task is now lively dealing with image download/decoding.
     *
     * @return true if the task is in execution
     */
    public boolean isExecuting() {
        return executing;
    }

    /**
     * Check if the task has terminated his job.
     *
     * @return true if the task has finished
     */
    public boolean isFinished() {
        return taskFinished;
    }

    @Override
    protected void onPreExecute() {
        // Ensure we show the progress to the user
        onLoadingStart();
    }

    /**
     * Runs on a worker thread and uses only params[0]. It returns null when cancelled or when the
     * decoder returns an empty carrier.
     */
    @Override
    protected JarvisDecodeCarrier doInBackground(URL... params) {
        // Set the task as active
        executing = true;
        // Get the image's URL
        data = params[0];

        withAnim = false;
        // Describes the requested image, used as lookup key and decode input
        JarvisDecodeCarrier request = new JarvisDecodeCarrier(data, targetImageSize);
        JarvisDecodeCarrier decoded = null;

        try {
            // With no view bound, a cached carrier is only read when present, so the preload ends
            // as a success and a view bound later still gets it.
            if (getValidJarvisImageView(imageViewReference) != null) {
                // look up the cache only when a view is bound to the task
                decoded = cache.get(request);

                // stop when the task is cancelled.
                if (isCancelled())
                    return null;
            } else if (cache.contains(request)) {
                decoded = cache.get(request);
            }

            // A cached carrier with nothing in it counts as a miss and is decoded again.
            if (decoded == null || !decoded.haveSomething()) {
                // Animate the freshly decoded image.
                withAnim = true;

                try {
                    // Progress and bounds flow back through this task's listener methods. Only a
                    // non-empty carrier from a task that was not cancelled is cached. The second
                    // argument to put is true when no view is bound.
                    decoded = JarvisImageDecoder.decodeFile(request, useOriginal, this, this);

                    // in case of cancel, don't waste time on caching the carrier.
                    if (decoded.haveSomething() && !isCancelled()) {
                        cache.put(decoded, getValidJarvisImageView(imageViewReference) == null);
                    } else {
                        return null;
                    }
                } catch (IOException ioe) {
                    // decoded keeps its previous value, null or an empty cached carrier, so
                    // onPostExecute reports an error.
                    ioe.printStackTrace();
                }
            } else {
                // A cache hit bypasses the decoder, so bounds and full progress are sent here to
                // match what a download would leave.
                this.onBoundsDecoded(decoded.width, decoded.height);
                publishProgress(100);
            }

        } catch (OutOfMemoryError oom) {

        }

        // Also reached after an OutOfMemoryError. decoded then holds its last assigned value,
        // possibly null.
        executing = false;
        // return the decoded carrier
        return decoded;

    }

    /**
     * Runs on the UI thread. The stored bounds are resent with each update so a view bound late
     * still gets them. Before the bounds are known, 0x0 only logs a warning.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {

        if (!isCancelled() && progressEnabled) {
            int progress = values[0];

            JarvisImageView refView = getValidJarvisImageView(imageViewReference);

            if (refView != null) {

                onBoundsDecoded(realWidth, realHeight);

                refView.updateProgress(progress);
            }
        }

    }

    /**
     * Runs on the UI thread. Cancelled tasks only leave the queue, with no listener call. A null
     * or empty carrier is an error. A good result with no live view ends as success without
     * display.
     */
    @Override
    protected void onPostExecute(JarvisDecodeCarrier result) {

        // Check for task "status"
        if (isCancelled()) {
            finish();
        } else {

            // Check for decoding errors
            if (result == null || !result.haveSomething()) {
                onLoadingEnd(true);
            } else if (getValidJarvisImageView(imageViewReference) == null) {
                onLoadingEnd(false);
            } else {
                // If no errors while decoding, display the bitmap
                showImage(result);
            }
        }

    }

    /**
     * Call this method when you need to display the decoded bitmap on an ImageView.
     *
     * @param result The decoded image
     */
    public void showImage(JarvisDecodeCarrier result) {
        // get a strong reference to the ImageView
        JarvisImageView refView = getValidJarvisImageView(imageViewReference);

        // The view receives the carrier's dimensions before the carrier itself.
        if (refView != null && result != null && result.haveSomething()) {

            onBoundsDecoded(result.width, result.height);
            // set it as imageBitmap
            if (!this.asPlaceholder) {
                refView.showCarrier(result, withAnim);
            } else {
                refView.showPlaceholderCarrier(result);
            }
            // when were done
            onLoadingEnd(false);
        } else {
            // onPostExecute has just checked both conditions, so this mainly serves direct
            // callers. The task leaves the queue and a new preload for the URL starts with
            // whatever view remains, possibly none.
            taskFinished = true;
            finish();
            preload(getData(), refView, targetImageSize);
        }

    }

    /**
     * Check if the View holding this task has not been discarded.
     *
     * @return Weak Reference of JarvisImageView
     */
    private JarvisImageView getValidJarvisImageView(WeakReference<JarvisImageView> imageViewReference) {
        // Returns null when no view was bound or the view was garbage collected.
        return imageViewReference != null ? this.imageViewReference.get() : null;
    }

    /**
     * Returns the current processing image's Url
     *
     * @return Image's url
     */
    public URL getData() {
        return this.data;
    }

    /**
     * Sets a {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete} to the parent {@link
     * JarvisImageView}. This will fire when the decoding operation will terminate his job.
     */
    public void setOnImageLoadCompleteListener(JarvisImageView.OnImageLoadComplete listener) {
        if (listener != null) {
            this.imageLoadCompleteListener = listener;

            // A listener added after completion is called immediately, always with false, whatever
            // the actual outcome.
            if (taskFinished)
                this.imageLoadCompleteListener.onImageLoadComplete(false);
        }

    }

    /**
     * jarvis Callback interface for loading task.
     */
    @Override
    public void onLoadingStart() {
        // Called from onPreExecute on the UI thread, before the background work starts.
        if (!isCancelled() && progressEnabled) {
            JarvisImageView refView = getValidJarvisImageView(imageViewReference);
            if (refView != null)
                refView.showProgress();
        }
    }

    @Override
    public void onLoadingProgress(int progress) {
        // Called by the decoder on the worker thread. publishProgress delivers the value to
        // onProgressUpdate on the UI thread.
        this.publishProgress(progress);
    }

    @Override
    public void onLoadingEnd(boolean error) {

        // Set before the listener runs, so a listener added during that callback fires
        // immediately.
        taskFinished = true;

        // Hide progress and show error if needed
        if (progressEnabled) {
            JarvisImageView refView = getValidJarvisImageView(imageViewReference);
            if (refView != null) {
                refView.hideProgress();

                if (error)
                    refView.showError();
            }
        }

        // If an {@link com.norbezo.jarvis.widget.JarvisImageView.OnImageLoadComplete} has been passed from
        // caller,
        // notify what happened to him.
        if (imageLoadCompleteListener != null)
            imageLoadCompleteListener.onImageLoadComplete(error);

        // Remove stuff
        finish();
    }

    /**
     * Final cleaning up - removes this data's Task from queue.
     */
    private void finish() {
        // data is set only in doInBackground, so this must not run before the task has started.
        // The removal is by key and drops whatever task is registered for this URL.
        queue.remove(this.getData().toString());
    }

    /**
     * jarvis Callback interface for simple image bounds decoding.
     */
    @Override
    public void onBoundsDecoded(int width, int height) {
        // Reached from the worker thread (cache hit, decoder) and the UI thread (progress,
        // showImage). Zero sizes are skipped, so realWidth and realHeight keep their last non-zero
        // values.
        if (!isCancelled()) {

            if (width != 0 && height != 0) {
                realWidth = width;
                realHeight = height;

                JarvisImageView refView = getValidJarvisImageView(imageViewReference);
                if (refView != null)
                    refView.onRealImageBounds(width, height);
            } else
                Log.w("JarvisCarrierWorkerTask", "Decoded image is 0x0!");
        }
    }

}
