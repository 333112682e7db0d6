/*
 * Stand-in for the billing library's BillingService: BillingController answers by itself, so
 * this service does nothing and cannot be bound.
 */
package net.robotmedia.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BillingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
