/*
 * Gives typed access to the private "BillingPrefs" preferences file. The read methods return
 * fields for the two flags with false as the default. edit() returns an editor whose methods of
 * the same names give fields for writing. The key strings must match exactly between the reading
 * and editing sides.
 */
package com.norbezo.jarvis.billing;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefEditorField;
import com.googlecode.androidannotations.api.sharedpreferences.BooleanPrefField;
import com.googlecode.androidannotations.api.sharedpreferences.EditorHelper;
import com.googlecode.androidannotations.api.sharedpreferences.SharedPreferencesHelper;

public final class BillingPrefs_
    extends SharedPreferencesHelper
{


    public BillingPrefs_(Context context) {
        // Every instance opens the same file name, so all instances see the same values.
        super(context.getSharedPreferences("BillingPrefs", Context.MODE_PRIVATE));
    }

    public BillingPrefsEditor_ edit() {
        // Each call makes a fresh editor over the same preferences.
        return new BillingPrefsEditor_(getSharedPreferences());
    }

    public BooleanPrefField inAppSupported() {
        // Reads false when the key has never been written.
        return booleanField("inAppSupported", false);
    }

    public BooleanPrefField subscriptionSupported() {
        return booleanField("subscriptionSupported", false);
    }

    public static final class BillingPrefsEditor_
        extends EditorHelper<BillingPrefsEditor_>
    {


        /**
         * Package-private, so callers obtain editors only through edit().
         */
        BillingPrefsEditor_(SharedPreferences sharedPreferences) {
            super(sharedPreferences);
        }

        public BooleanPrefEditorField<BillingPrefs_.BillingPrefsEditor_> inAppSupported() {
            return booleanField("inAppSupported");
        }

        public BooleanPrefEditorField<BillingPrefs_.BillingPrefsEditor_> subscriptionSupported() {
            return booleanField("subscriptionSupported");
        }

    }

}
