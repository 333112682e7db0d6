/*
 * Drives JarvisBilling against the billing library's BillingController with a recording observer.
 * Enabling must switch on the billing service and receiver components and set the public key and a
 * salt. With billing unavailable, it reports both checks as false, writes false into the stored
 * support flags and restores transactions. Purchase requests then pass each response code to the
 * observers, and an error answer triggers a fresh billing check. Observers are kept per activity
 * in JarvisBilling.observers, and once the recorder is unregistered or the entry is cleared,
 * nothing reaches it.
 */
package com.norbezo.jarvis.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.norbezo.jarvis.JarvisActivity;

import java.util.ArrayList;
import java.util.List;

import net.robotmedia.billing.BillingController;
import net.robotmedia.billing.BillingReceiver;
import net.robotmedia.billing.BillingRequest;
import net.robotmedia.billing.BillingService;
import net.robotmedia.billing.IBillingObserver;
import net.robotmedia.billing.model.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JarvisBillingTest {

	/** Records what the billing stand-in answers. */
	private static class Recorder implements IBillingObserver {
		final List<String> calls = new ArrayList<String>();
		public void onBillingChecked(boolean supported) { calls.add("billing " + supported); }
		public void onSubscriptionChecked(boolean supported) { calls.add("subscription " + supported); }
		public void onPurchaseIntent(String itemId, PendingIntent purchaseIntent) { calls.add("intent"); }
		public void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state) { calls.add("state"); }
		public void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response) {
			calls.add(itemId + " " + response);
		}
		public void onTransactionsRestored() { calls.add("restored"); }
	}

	@Test
	public void enableConfiguresAndAsksTheUnpaidStandInPurchasesFail() {
		Activity activity = Robolectric.buildActivity(JarvisActivity.class).setup().get();
		BillingPrefs_ prefs = new BillingPrefs_(activity);
		// Both flags start true so the test can see enabling write false back once the checks
		// fail.
		prefs.inAppSupported().put(true);
		prefs.subscriptionSupported().put(true);
		Recorder recorder = new Recorder();
		JarvisBilling.registerObserver(activity, recorder);

		JarvisBilling.enableInAppBilling(activity, "KEY");
		PackageManager pm = activity.getPackageManager();
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(activity, BillingService.class)));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				pm.getComponentEnabledSetting(new ComponentName(activity, BillingReceiver.class)));
		assertEquals("KEY", BillingController.configuration.getPublicKey());
		// The salt is 20 bytes that cycle through the four bytes of the package name's hashCode,
		// lowest byte first. Byte i is the hash shifted right by 8 × (i mod 4), so bytes 0, 4, 8,
		// 12 and 16 are all equal.
		byte[] salt = BillingController.configuration.getObfuscationSalt();
		int hash = "com.norbezo.chiveon".hashCode();
		assertEquals(20, salt.length);
		for (int i = 0; i < salt.length; i++)
			assertEquals((byte) (hash >> (8 * (i % 4))), salt[i]);
		assertEquals(List.of("billing false", "subscription false", "restored"), recorder.calls);
		assertFalse(prefs.inAppSupported().get());
		assertFalse(prefs.subscriptionSupported().get());
		// After enabling, a second observer is held for the activity besides the recorder.
		assertEquals(2, JarvisBilling.observers.get(activity).size());

		// a purchase fails; an error answer makes billing support be checked again
		recorder.calls.clear();
		JarvisBilling.requestPurchase(activity, "pro");
		// This changes the response the controller gives to purchase requests. The finally
		// restores the unavailable answer so any later request sees the usual response.
		BillingController.setPurchaseResponse(BillingRequest.ResponseCode.RESULT_ERROR);
		try {
			JarvisBilling.requestPurchase(activity, "pro");
		} finally {
			BillingController.setPurchaseResponse(BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE);
		}
		// The first request is answered "unavailable" and the second "error". Only the error
		// answer is followed by another billing check.
		assertEquals(List.of("pro RESULT_BILLING_UNAVAILABLE", "pro RESULT_ERROR", "billing false"), recorder.calls);

		assertTrue(JarvisBilling.unregisterObserver(activity, recorder));
		assertEquals(1, JarvisBilling.observers.get(activity).size());
		JarvisBilling.registerObserver(activity, recorder);
		// Clearing removes the activity's entry entirely, so the map returns null rather than an
		// empty list.
		JarvisBilling.clearObservers(activity);
		assertNull(JarvisBilling.observers.get(activity));
		recorder.calls.clear();
		JarvisBilling.requestPurchase(activity, "pro");
		JarvisBilling.restoreTransactions(activity);
		// With no observers registered, neither the purchase answer nor the restore reaches the
		// recorder.
		assertEquals(List.of(), recorder.calls);
	}
}
