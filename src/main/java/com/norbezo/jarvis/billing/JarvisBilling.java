/*
 * Static front for BillingController covering in-app and subscription billing. enableInAppBilling
 * must come first. It enables the billing receiver and service, installs the key and salt
 * configuration, and registers a default observer. That observer stores support results in
 * BillingPrefs_ and starts purchase intents. The method then checks support and restores
 * transactions. Observers are filed per Activity in the shared observers table, so clearObservers
 * can unregister all of one activity's observers at once.
 */
package com.norbezo.jarvis.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Hashtable;
import java.util.Vector;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingReceiver;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.BillingService;
import net.robotmedia.billing.IBillingObserver;
import net.robotmedia.billing.model.Transaction;

/**
 * In App + Subscription Billing
 */
public final class JarvisBilling {

	public static Hashtable<Activity, Vector<IBillingObserver>> observers = new Hashtable<Activity, Vector<IBillingObserver>>();
	/**
	 * Set to true by enableInAppBilling and never reset in this class.
	 */
	private static boolean enabled = false;
	
	public static boolean isEnabled() {
		return enabled;
	}

	public static void enableInAppBilling(final Activity activity, final String publicKey) {
		enableInAppBilling(activity, publicKey, null);
	}
	
	public static void enableInAppBilling(final Activity activity, final String publicKey, final byte[] salt) {
		enableServiceAndReceiver(activity);
		enabled = true;
		
		// This int hash is the only input to the default salt below.
		final int hashCode = activity.getPackageName().hashCode();
		final BillingPrefs_ billingPrefs = new BillingPrefs_(activity);
		BillingController.setDebug(false);
		BillingController.setConfiguration(new BillingController.IConfiguration() {
			
			@Override
			public String getPublicKey() {
				return publicKey;
			}
			
			@Override
			public byte[] getObfuscationSalt() {
				if (salt==null) {
					// default salt derived from the package name hash
					byte bsalt[] = new byte[20];
					for (int i = 0; i < 20; i++) {
						// Java masks an int shift count to its low five bits, so i=4 shifts by 32,
						// which acts as a shift of 0. The 20 bytes are therefore the hash's four
						// bytes repeated five times; for example, bsalt[4] equals bsalt[0].
						bsalt[i] = (byte) ((hashCode >> (i * 8)) & 0xff);
					}
					return bsalt;
				} else {
					return salt;
				}
			}
		});
		
		registerObserver(activity, new IBillingObserver() {
			
			@Override
			public void onTransactionsRestored() {
			}
			
			@Override
			public void onSubscriptionChecked(boolean supported) {
				billingPrefs.subscriptionSupported().put(supported);
			}
			
			@Override
			public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
				// A purchase error triggers a fresh support check, whose onBillingChecked result
				// overwrites the inAppSupported flag.
				if (response == BillingRequest.ResponseCode.RESULT_ERROR) {
					BillingController.checkBillingSupported(activity);
				}
			}
			
			@Override
			public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) {
			}
			
			@Override
			public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) {
				// Uses the activity captured when billing was enabled, not whichever activity is
				// current.
				if (purchaseIntent!=null && itemId!=null)
					BillingController.startPurchaseIntent(activity, purchaseIntent, null);
			}
			
			@Override
			public void onBillingChecked(boolean supported) {
				billingPrefs.inAppSupported().put(supported);
			}
		});
		
		// The observer is registered before these calls so that the support results are recorded
		// in the preferences.
		BillingController.checkBillingSupported(activity);
		BillingController.checkSubscriptionSupported(activity);
		BillingController.restoreTransactions(activity);
	}
	
	private static void enableServiceAndReceiver(Context context) {
		ComponentName name = new ComponentName(context, BillingReceiver.class);
		// DONT_KILL_APP keeps the process alive while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(name,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		name = new ComponentName(context, BillingService.class);
		context.getPackageManager().setComponentEnabledSetting(name,
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public static void requestPurchase(Context context, String itemId) {
		requestPurchase(context, itemId, null);
	}

	public static void requestPurchase(Context context, String itemId, String developerPayload) {
		BillingController.requestPurchase(context, itemId, true, developerPayload);
	}

	public static boolean registerObserver(Activity activity, IBillingObserver observer) {
		// A missing list is created; the same observer added twice is stored twice.
		Vector<IBillingObserver> obs = observers.get(activity);
		if (obs==null) {
			obs = new Vector<IBillingObserver>();
		}
		obs.add(observer);
		observers.put(activity, obs);
		return BillingController.registerObserver(observer);
	}

	public static boolean unregisterObserver(Activity activity, IBillingObserver observer) {
		Vector<IBillingObserver> obs = observers.get(activity);
		if (obs!=null) {
			obs.remove(observer);
			// Removing an emptied list keeps the table from holding on to the Activity.
			if (obs.size() == 0)
				observers.remove(activity);
		}
		return BillingController.unregisterObserver(observer);
	}

	/**
	 * Unregisters each stored observer from the controller, then drops the entry; does nothing for
	 * an activity with no observers.
	 */
	public static synchronized void clearObservers(Activity activity) {
		Vector<IBillingObserver> obs = observers.get(activity);
		if (obs!=null) {
			for (IBillingObserver o : obs) {
				BillingController.unregisterObserver(o);
			}
			obs.clear();
			observers.remove(activity);
		}
	}

	public static void restoreTransactions(final Context context) {
		// Unlike enableInAppBilling, this sets no configuration and registers no observer, so it
		// relies on earlier setup.
		BillingController.restoreTransactions(context);
	}

}
