package com.norbezo.jarvis.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.IntPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.LongPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.LongPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

/**
 * DO NOT EDIT! The content of this file is generated
 */
public final class JarvisRatingReminderPrefs_
    extends SharedPreferencesHelper
{


    public JarvisRatingReminderPrefs_(Context context) {
        super(context.getSharedPreferences("JarvisRatingReminderPrefs", Context.MODE_PRIVATE));
    }

    public JarvisRatingReminderPrefsEditor_ edit() {
        return new JarvisRatingReminderPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField never() {
        return booleanField("never", false);
    }

    public IntPrefField noCount() {
        return intField("noCount", 0);
    }

    public BooleanPrefField rated() {
        return booleanField("rated", false);
    }

    public LongPrefField runCount() {
        return longField("runCount", 0L);
    }

    public static final class JarvisRatingReminderPrefsEditor_
        extends EditorHelper<JarvisRatingReminderPrefsEditor_>
    {


        JarvisRatingReminderPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<JarvisRatingReminderPrefsEditor_> never() {
            return booleanField("never");
        }

        public IntPrefEditorField<JarvisRatingReminderPrefsEditor_> noCount() {
            return intField("noCount");
        }

        public BooleanPrefEditorField<JarvisRatingReminderPrefsEditor_> rated() {
            return booleanField("rated");
        }

        public LongPrefEditorField<JarvisRatingReminderPrefsEditor_> runCount() {
            return longField("runCount");
        }

    }

}
