/*
 * Wraps JarvisAirpush as one shared instance built on the application context, with the api field
 * set to a JarvisAirpushOptInOutRest_ before any call. Each of the six list operations (add,
 * remove and check on the white and black lists, except that there is no check for removal) hands
 * the inherited implementation to BackgroundExecutor. Callers therefore return at once and learn
 * results only through the listener. A RuntimeException on the worker is logged and dropped, so
 * such a failure never reaches the listener.
 */
package com.norbezo.jarvis.airpush;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;

public final class JarvisAirpush_
    extends JarvisAirpush
{

    /**
     * Holds the application context passed in by getInstance_, not the caller's context.
     */
    private Context context_;
    private static JarvisAirpush_ instance_;

    private JarvisAirpush_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    /**
     * Runs inside the constructor so api is set before any overridden method delegates to the
     * parent.
     */
    private void init_() {
        api = new JarvisAirpushOptInOutRest_();
    }

    /**
     * The first call fixes the instance; later calls ignore their context argument.
     */
    public static JarvisAirpush_ getInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new JarvisAirpush_(context.getApplicationContext());
        }
        return instance_;
    }

    /**
     * Empty, so a new context never replaces context_.
     */
    public void rebind(Context context) {
    }

    @Override
    public void remWhite(final String imei, final JarvisAirpushOptInOutListener listener) {
        // JarvisAirpush_.super runs the parent's body; calling remWhite on this object instead
        // would queue this override again without end.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    JarvisAirpush_.super.remWhite(imei, listener);
                } catch (RuntimeException e) {
                    // Only RuntimeException is caught; an Error still ends the worker task.
                    Log.e("JarvisAirpush_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void checkWhite(final String imei, final JarvisAirpushOptInOutListener listener) {
        // Same background hand-off as remWhite; imei and listener are final so the runnable can
        // capture them.
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    JarvisAirpush_.super.checkWhite(imei, listener);
                } catch (RuntimeException e) {
                    Log.e("JarvisAirpush_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void checkBlack(final String imei, final JarvisAirpushOptInOutListener listener) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    JarvisAirpush_.super.checkBlack(imei, listener);
                } catch (RuntimeException e) {
                    Log.e("JarvisAirpush_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void addWhite(final String imei, final JarvisAirpushOptInOutListener listener) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    JarvisAirpush_.super.addWhite(imei, listener);
                } catch (RuntimeException e) {
                    Log.e("JarvisAirpush_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void addBlack(final String imei, final JarvisAirpushOptInOutListener listener) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    JarvisAirpush_.super.addBlack(imei, listener);
                } catch (RuntimeException e) {
                    Log.e("JarvisAirpush_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

    @Override
    public void remBlack(final String imei, final JarvisAirpushOptInOutListener listener) {
        BackgroundExecutor.execute(new Runnable() {


            @Override
            public void run() {
                try {
                    // As with the other operations, the listener is left uncalled if the parent
                    // throws.
                    JarvisAirpush_.super.remBlack(imei, listener);
                } catch (RuntimeException e) {
                    Log.e("JarvisAirpush_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }
        });
    }

}
