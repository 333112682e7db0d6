package com.norbezo.jarvis.reminder;

import android.content.Context;
import android.util.SparseArray;

/**
 * Usage:
 		1. Declare a new instance. You may want to use the ApplicationContext to pass it as parameter:
 		JarvisReminder.addReminder(REMIND_ID_RATING, new JarvisSimpleRatingReminderPolicy(this));

 		2. In an happy point of the application workflow invoke
		JarvisReminder.stepPolicy(this, REMIND_ID_RATING);

 		3. At any time check the reminder is time using
		JarvisReminder.check(this)	
*/
public class JarvisReminder {

	/**
	 * Policies live in static state for the whole process.
	 */
	private JarvisReminder() { }
	
	// TODO: check if should use a java HashTable: is it serializable?
	// That would be useful to store integer to binary instead of using boxing and unboxing operations!
	private static SparseArray<JarvisReminderPolicy> policy = new SparseArray<JarvisReminderPolicy>();
	
	
	/**
	 * Putting a policy at an existing position replaces the earlier one.
	 */
	public static final void addReminder(int position, JarvisReminderPolicy p) {
		policy.put(position, p);
	}
	
	/**
	 * Policies run in ascending key order. A reminder shows only when both checks pass, and
	 * isRemindTime runs only if the policy is active.
	 */
	public static final void check(Context context) {
		for (int i = 0; i < policy.size(); i++) {
			JarvisReminderPolicy p = policy.get( policy.keyAt(i) );
			if (p.isRemindActive(context) && p.isRemindTime(context))
				p.showReminder(context);
		}
	}

	/**
	 * An unregistered position gives null here, so step throws.
	 */
	public static void stepPolicy(Context context, int position) {
		policy.get(position).step(context);
	}
	public static void stepAllPolicy(Context context) {
		for (int i = 0; i < policy.size(); i++) {
			JarvisReminderPolicy p = policy.get( policy.keyAt(i) );
			p.step(context);
		}			
	}
	
	
}
