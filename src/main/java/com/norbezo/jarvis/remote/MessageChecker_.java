/*
 * Subclass that wires MessageChecker's dependencies and moves its calls onto the right threads.
 * Construction stores the context, creates the preferences and REST client, sets the activity and
 * then runs init. showMessages is posted to a Handler and checkMessages is handed to a background
 * executor, and each then runs the parent's body.
 */
package com.norbezo.jarvis.remote;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.googlecode.androidannotations.api.BackgroundExecutor;
import com.norbezo.jarvis.JarvisActivity;
import com.norbezo.jarvis.prefs.RemotePrefs_;

public final class MessageChecker_
    extends MessageChecker
{

    private Context context_;
    /**
     * Handler() binds to the looper of the thread that constructs this object, so showMessages
     * bodies always run on that thread.
     */
    private Handler handler_ = new Handler();

    private MessageChecker_(Context context) {
        context_ = context;
        init_();
    }

    public void afterSetContentView_() {
    }

    public View findViewById(int id) {
        Activity activity_ = ((Activity) context_);
        return activity_.findViewById(id);
    }

    private void init_() {
        prefs = new RemotePrefs_(context_);
        remote = new MessageCheckerRest_();
        // Any other kind of context leaves the activity field unset.
        if (context_ instanceof JarvisActivity) {
            context = ((JarvisActivity) context_);
        }
        init();
    }

    public static MessageChecker_ getInstance_(Context context) {
        return new MessageChecker_(context);
    }

    /**
     * Replaces the context and repeats all the wiring; because init runs again, this may start
     * another fetch.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    /**
     * @see com.norbezo.jarvis.remote.MessageChecker#showMessages()
     */
    public void showMessages() {
        handler_.post(new Runnable() {


            public void run() {
                try {
                    // Runtime exceptions are logged here instead of propagating, so one failed run
                    // does not escape to the looper or the executor thread.
                    MessageChecker_.super.showMessages();
                } catch (RuntimeException e) {
                    Log.e("MessageChecker_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

    /**
     * @see com.norbezo.jarvis.remote.MessageChecker#checkMessages()
     */
    public void checkMessages() {
        BackgroundExecutor.execute(new Runnable() {


            public void run() {
                try {
                    MessageChecker_.super.checkMessages();
                } catch (RuntimeException e) {
                    Log.e("MessageChecker_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        }
        );
    }

}
