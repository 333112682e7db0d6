/*
 * Looks up the notification manager before super.onCreate, so JarvisDownloadService's creation
 * code can already use mNotificationManager.
 */
package com.norbezo.jarvis.downloadmanager;

import android.app.NotificationManager;
import android.content.Context;

public final class JarvisDownloadService_
    extends JarvisDownloadService
{

    @Override
    public void onCreate() {
        init_();
        super.onCreate();
    }

    private void init_() {
        mNotificationManager = ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE));
    }

}
