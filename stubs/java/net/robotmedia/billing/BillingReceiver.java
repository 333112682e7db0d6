/*
 * Stand-in for the billing library's BillingReceiver: the stand-in billing sends no broadcasts,
 * so it receives nothing and does nothing.
 */
package net.robotmedia.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BillingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
