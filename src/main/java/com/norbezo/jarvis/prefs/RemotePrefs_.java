package com.norbezo.jarvis.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.StringPrefField;

/**
 * DO NOT EDIT! The content of this file is generated
 */
public final class RemotePrefs_
    extends SharedPreferencesHelper
{


    public RemotePrefs_(Context context) {
        super(context.getSharedPreferences(getLocalClassName(context) + "_RemotePrefs", Context.MODE_PRIVATE));
    }

    private static String getLocalClassName(Context context) {
        String packageName = context.getPackageName();
        String className = context.getClass().getName();
        int packageLen = packageName.length();
        if (!className.startsWith(packageName)||(className.length()<(packageLen+1))||(className.charAt(packageLen) != '.')) {
            return className;
        }
        return className.substring(packageLen + 1);
    }

    public RemotePrefsEditor_ edit() {
        return new RemotePrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField enabled() {
        return booleanField("enabled", false);
    }

    public StringPrefField readId() {
        return stringField("readId", "[]");
    }

    public static final class RemotePrefsEditor_
        extends EditorHelper<RemotePrefsEditor_>
    {


        RemotePrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<RemotePrefsEditor_> enabled() {
            return booleanField("enabled");
        }

        public StringPrefEditorField<RemotePrefsEditor_> readId() {
            return stringField("readId");
        }

    }

}
