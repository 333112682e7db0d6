/*
 * Carries JarvisGenericAlertDialogFragment's settings through its arguments Bundle. builder()
 * returns a FragmentBuilder_ whose setters each store one value under a fixed key, and build()
 * attaches the Bundle to a new fragment. onCreate copies every present key back into the matching
 * field before the superclass runs. Keys the builder never set leave their fields unchanged.
 */
package com.norbezo.jarvis.fragments;

import android.os.Bundle;

public final class JarvisGenericAlertDialogFragment_
    extends JarvisGenericAlertDialogFragment
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs first so the superclass onCreate sees the injected fields.
        injectFragmentArguments_();
        super.onCreate(savedInstanceState);
    }

    public static JarvisGenericAlertDialogFragment_.FragmentBuilder_ builder() {
        return new JarvisGenericAlertDialogFragment_.FragmentBuilder_();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // The second argument is the field's current value, kept when the key is absent or
            // mapped to null; for example, title(null) leaves title as it was.
            title = args_.getString("title", title);
            // getInt falls back the same way, so titleId keeps its own value unless titleId(...)
            // was called.
            titleId = args_.getInt("titleId", titleId);
            message = args_.getString("message", message);
            messageId = args_.getInt("messageId", messageId);
            // getSerializable has no default form, hence the key check; unlike the other fields, a
            // wrong type throws ClassCastException here because no catch surrounds it.
            if (args_.containsKey("positiveListener")) {
                positiveListener = ((OnClickSerializableListener) args_.getSerializable("positiveListener"));
            }
            if (args_.containsKey("negativeListener")) {
                negativeListener = ((OnClickSerializableListener) args_.getSerializable("negativeListener"));
            }
            if (args_.containsKey("neutralListener")) {
                neutralListener = ((OnClickSerializableListener) args_.getSerializable("neutralListener"));
            }
            positiveText = args_.getString("positiveText", positiveText);
            negativeText = args_.getString("negativeText", negativeText);
            neutralText = args_.getString("neutralText", neutralText);
            positiveTextId = args_.getInt("positiveTextId", positiveTextId);
            negativeTextId = args_.getInt("negativeTextId", negativeTextId);
            neutralTextId = args_.getInt("neutralTextId", neutralTextId);
            // cancelable keeps its field value unless cancelable(...) was called.
            cancelable = args_.getBoolean("cancelable", cancelable);
        }
    }

    public static class FragmentBuilder_ {

        /**
         * Filled by the setters below and handed to the fragment by build().
         */
        private Bundle args_;

        private FragmentBuilder_() {
            args_ = new Bundle();
        }

        /**
         * Setter calls may come in any order and be repeated; a later call for the same key
         * replaces the earlier value.
         */
        public JarvisGenericAlertDialogFragment build() {
            JarvisGenericAlertDialogFragment_ fragment_ = new JarvisGenericAlertDialogFragment_();
            fragment_.setArguments(args_);
            return fragment_;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ title(String title) {
            // Keys here must match those in injectFragmentArguments_; for example, "title" is used
            // on both sides.
            args_.putString("title", title);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ titleId(int titleId) {
            args_.putInt("titleId", titleId);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ message(String message) {
            args_.putString("message", message);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ messageId(int messageId) {
            args_.putInt("messageId", messageId);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ positiveListener(OnClickSerializableListener positiveListener) {
            // putSerializable lets the listener travel in the Bundle; OnClickSerializableListener
            // is the type the injector casts back to.
            args_.putSerializable("positiveListener", positiveListener);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ negativeListener(OnClickSerializableListener negativeListener) {
            args_.putSerializable("negativeListener", negativeListener);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ neutralListener(OnClickSerializableListener neutralListener) {
            args_.putSerializable("neutralListener", neutralListener);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ positiveText(String positiveText) {
            args_.putString("positiveText", positiveText);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ negativeText(String negativeText) {
            args_.putString("negativeText", negativeText);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ neutralText(String neutralText) {
            args_.putString("neutralText", neutralText);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ positiveTextId(int positiveTextId) {
            args_.putInt("positiveTextId", positiveTextId);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ negativeTextId(int negativeTextId) {
            args_.putInt("negativeTextId", negativeTextId);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ neutralTextId(int neutralTextId) {
            args_.putInt("neutralTextId", neutralTextId);
            return this;
        }

        public JarvisGenericAlertDialogFragment_.FragmentBuilder_ cancelable(boolean cancelable) {
            // A boolean key, read back with getBoolean using the field as the default.
            args_.putBoolean("cancelable", cancelable);
            return this;
        }

    }
}
