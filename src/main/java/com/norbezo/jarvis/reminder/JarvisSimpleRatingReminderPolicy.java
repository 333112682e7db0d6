package com.norbezo.jarvis.reminder;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.norbezo.jarvis.R;
import com.norbezo.jarvis.prefs.JarvisRatingReminderPrefs_;

import java.util.Random;

/**
 * Usage: Add the following to your application Activity onCreate or Fragment onCreateView
 * 		JarvisReminder.addReminder(REMIND_ID_RATING, new JarvisSimpleRatingReminderPolicy(this));
 *
 * Add the following in any happy point of the app workflow, eg. after a download:
 *	   	JarvisReminder.stepPolicy(this, REMIND_ID_RATING);
 *
 * Add the following in the onResume of the Activity or onResume of the Fragment 
 *     	JarvisReminder.check(this); 
 * 
 */
public class JarvisSimpleRatingReminderPolicy implements
		JarvisReminderPolicy {

	protected JarvisRatingReminderPrefs_ prefs;
	
	
	protected int rangeMin, rangeMax, DELTA_RUN;
	
	protected int MAX_REPEAT = JarvisReminderPolicy.REPEAT_INFINITE; // Infinite
	
	/**
	 * Builds a Rating Policy with custom dialog.<p>
	 *  A range bound of -1 or a string id of 0 selects the default value.
	 */
	public JarvisSimpleRatingReminderPolicy(Context context, int rangeMin, int rangeMax, int dialog_title, int dialog_message, int dialog_ok, int dialog_later, int dialog_never) {
		prefs = new JarvisRatingReminderPrefs_(context);
		// Passing -1 for a bound selects 10 or 15. rangeMax must exceed rangeMin because nextInt
		// needs a positive bound.
		this.rangeMin = (rangeMin != -1 ? rangeMin : 10);
		this.rangeMax = (rangeMax != -1 ? rangeMax : 15);
		if (this.rangeMax <= this.rangeMin) throw new 
			RuntimeException("RangeMax must be greater then RangeMin"); 
		
		// If there isn't a default value, we init randomicly a run count
		if (!prefs.runCount().exists()) {
			DELTA_RUN = getRandomDelta();
			prefs.runCount().put(DELTA_RUN);
		}
		 
		// A string id of 0 picks the library's default text.
		this.dialog_title   = dialog_title == 0 ? R.string.dialog_rating_reminder_title : dialog_title;
		this.dialog_message = dialog_message == 0 ? R.string.dialog_rating_reminder_message : dialog_message;
		this.dialog_ok      = dialog_ok == 0 ? R.string.dialog_rating_reminder_ok : dialog_ok;
		this.dialog_later   = dialog_later == 0 ? R.string.dialog_rating_reminder_no : dialog_later;
		this.dialog_never   = dialog_never == 0 ? R.string.dialog_rating_reminder_never : dialog_never;
	}

	/**
	 * Build a RatingPolicy with default parameters. The user will receive something between 10 and 15 steps before asking to rate.
	 */
	public JarvisSimpleRatingReminderPolicy(Context context) {
		this(context,
				-1,
				-1,
				0,
				0,
				0,
				0,
				0
				);
	}

	
	/**
	 * Set how many happy step (or normalized app usage) must a user experience before ask to rate. 10 to 15 is a cool number to surprice the user to not enjoin.
	 */
	public JarvisSimpleRatingReminderPolicy(Context context, int rangeMin, int rangeMax) {
		this(context,
				rangeMin,
				rangeMax,
				0,
				0,
				0,
				0,
				0
				);
	}

	
	private int getRandomDelta() {
		Random r = new Random(System.currentTimeMillis()); 
		// The result lies in [rangeMin, rangeMax - 1]. The defaults give 10 to 14.
		return r.nextInt(rangeMax-rangeMin) + rangeMin;		
	}
	
	/**
	 * Return true when it's time to remind
	 */
	@Override
	public boolean isRemindTime(Context context) {
		// The check is <= 0 rather than == 0, so a count stepped below zero still triggers.
		return prefs.runCount().get() <= 0;
	}

	/**
	 * Returns true whenever we must remind to rate
	 */
	@Override
	public boolean isRemindActive(Context context) {
		// noCount grows on "later" or on cancel. With MAX_REPEAT at -1 it never stops the
		// reminder.
		return !prefs.never().get() && !prefs.rated().get()
				&& (prefs.noCount().get() < getMaxRepeat() || getMaxRepeat() == JarvisReminderPolicy.REPEAT_INFINITE)
				;
	}
	
	// Customizable dialog strings:
	protected int dialog_title, dialog_message, dialog_ok, dialog_later, dialog_never;

	/**
	 * Show dialog asking if want to rate and eventually redirect to Google Play Market. If the user answer NEVER we will not ask to rate ever again. Every time the dialog is shown, we restart a random delta.
	 */
	@Override
	public void showReminder(Context context) {
		AlertDialog.Builder b = new AlertDialog.Builder(context);
		b.setTitle(dialog_title)
		.setMessage(dialog_message)
		.setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				  Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
				    try {
				        //  open the Market app directly when it is installed
				        context.getPackageManager().getApplicationInfo("com.android.vending", 0);
				        market.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				    } catch (PackageManager.NameNotFoundException e) {
				    }
				    try {
				        context.startActivity(market);
				    } catch (ActivityNotFoundException e) {
				        // no store on this device: the user still chose to rate
				        e.printStackTrace();
				    }
				    prefs.rated().put(true);
			}
		})
		.setNegativeButton(dialog_never, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.never().put(true);
			}
		})
		.setNeutralButton(dialog_later, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				prefs.noCount().put(prefs.noCount().get() + 1 );
						}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				prefs.noCount().put(prefs.noCount().get() + 1 );			
			}
		})
		.show();
		// The countdown restarts as soon as the dialog is shown, before and whatever the user
		// answers.
		restartReminder();
	}
	
	
	private void restartReminder() {
		DELTA_RUN = getRandomDelta();
		prefs.runCount().put(DELTA_RUN);		
	}


	@Override
	public int getMaxRepeat() {
		return MAX_REPEAT;
	}
	
	/**
	 * The count has no lower bound and keeps going negative until showReminder resets it.
	 */
	@Override
	public void step(@SuppressWarnings("unused") Context context) {
		// Decrement the number
		prefs.runCount().put(prefs.runCount().get() - 1);
	}

}
