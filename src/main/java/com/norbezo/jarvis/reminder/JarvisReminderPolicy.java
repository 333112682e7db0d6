package com.norbezo.jarvis.reminder;

import android.content.Context;

public interface JarvisReminderPolicy {
	/**
	 * A getMaxRepeat() result of -1 removes the cap on declined reminders.
	 */
	public static final int REPEAT_INFINITE = -1;
	// Called when a step happen in the application workflow
	public void	step(Context context);

	// Must operate and return asap
	public boolean isRemindActive(Context context);	
	
	public boolean isRemindTime(Context context);	
	
	public void showReminder(Context context);	
	
	public int getMaxRepeat();
}
