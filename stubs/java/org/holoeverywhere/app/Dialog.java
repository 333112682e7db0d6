/*
 * Stand-in for HoloEverywhere's Dialog, handing on to Android's own dialogs. Here it is the base
 * of the stand-in AlertDialog, so it extends android.app.AlertDialog (itself an
 * android.app.Dialog); the project only uses it as the type AlertDialog.Builder.create() makes.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class Dialog extends android.app.AlertDialog {

    public Dialog(Context context) {
        super(context);
    }
}
