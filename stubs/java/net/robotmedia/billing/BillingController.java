/*
 * Stand-in for the billing library's BillingController. It answers unpaid, at once and on the
 * calling thread: billing and subscriptions are not supported, a purchase request is answered
 * with RESULT_BILLING_UNAVAILABLE and makes no purchase intent and no transaction, and a restore
 * finds nothing. Only setPurchaseResponse (for tests) changes the purchase answer, to another
 * failure. Observers are kept in registration order, each once.
 */
package net.robotmedia.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BillingController {

    public interface IConfiguration {
        String getPublicKey();

        byte[] getObfuscationSalt();
    }

    /** What the stand-in was given, for tests to read. */
    public static IConfiguration configuration;

    private static final Set<IBillingObserver> observers = new CopyOnWriteArraySet<IBillingObserver>();
    private static BillingRequest.ResponseCode purchaseResponse =
            BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE;

    private BillingController() {
    }

    /**
     * Does nothing. The library's debug flag turns on its logging, and nothing is logged here.
     */
    public static void setDebug(boolean value) {
    }

    public static void setConfiguration(IConfiguration config) {
        configuration = config;
    }

    /** @return true if the observer was not registered yet */
    public static boolean registerObserver(IBillingObserver observer) {
        return observers.add(observer);
    }

    /** @return true if the observer was registered */
    public static boolean unregisterObserver(IBillingObserver observer) {
        return observers.remove(observer);
    }

    public static void checkBillingSupported(Context context) {
        for (IBillingObserver o : observers) {
            o.onBillingChecked(false);
        }
    }

    public static void checkSubscriptionSupported(Context context) {
        for (IBillingObserver o : observers) {
            o.onSubscriptionChecked(false);
        }
    }

    public static void requestPurchase(Context context, String itemId, boolean confirm,
            String developerPayload) {
        // The confirm flag and developerPayload are not used; every observer gets only this one
        // answer for itemId.
        for (IBillingObserver o : observers) {
            o.onRequestPurchaseResponse(itemId, purchaseResponse);
        }
    }

    /** Nothing to start: the stand-in never hands out a purchase intent. */
    public static void startPurchaseIntent(Activity activity, PendingIntent purchaseIntent,
            Intent intent) {
    }

    public static void restoreTransactions(Context context) {
        for (IBillingObserver o : observers) {
            o.onTransactionsRestored();
        }
    }

    /** For tests: the failure a purchase request is answered with. */
    public static void setPurchaseResponse(BillingRequest.ResponseCode response) {
        purchaseResponse = response;
    }
}
