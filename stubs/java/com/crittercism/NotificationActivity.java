/*
 * Stand-in for Crittercism's NotificationActivity: a plain, empty Activity. The reporter only
 * enables it as a component.
 */
package com.crittercism;

import android.app.Activity;

public class NotificationActivity extends Activity {
}
