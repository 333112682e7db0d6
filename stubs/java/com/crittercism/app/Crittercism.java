/*
 * Stand-in for the Crittercism crash reporter: no network. It records what it is given in static
 * fields (for tests to read) and reports that the last start did not crash.
 */
package com.crittercism.app;

import android.content.Context;

import org.json.JSONObject;

public class Crittercism {

    public static String appId;
    public static String username;

    private Crittercism() {
    }

    /** @return whether the app crashed on its last start: never, here. */
    public static boolean init(Context context, String appId, JSONObject config) {
        Crittercism.appId = appId;
        return false;
    }

    public static void setUsername(String username) {
        Crittercism.username = username;
    }
}
