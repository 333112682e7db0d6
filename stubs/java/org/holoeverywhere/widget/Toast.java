/*
 * Stand-in for HoloEverywhere's Toast, handing on to Android's own android.widget.Toast: the
 * static makeText calls and LENGTH_* constants are Android's.
 */
package org.holoeverywhere.widget;

import android.content.Context;

public class Toast extends android.widget.Toast {

    public Toast(Context context) {
        super(context);
    }
}
