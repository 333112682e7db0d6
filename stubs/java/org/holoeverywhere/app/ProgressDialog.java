/*
 * Stand-in for HoloEverywhere's ProgressDialog, handing on to Android's own
 * android.app.ProgressDialog.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

    public ProgressDialog(Context context) {
        super(context);
    }
}
