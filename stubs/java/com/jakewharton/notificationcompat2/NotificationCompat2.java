/*
 * Stand-in for the NotificationCompat2 library, handing on to support-v4's NotificationCompat.
 * One addition: build() fills Notification.contentView when the platform leaves it null (API 24
 * and later), with the platform's own standard view for that notification (which has
 * android.R.id.progress when a progress was set), so callers can still update it.
 */
package com.jakewharton.notificationcompat2;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class NotificationCompat2 {

    public static class Builder extends NotificationCompat.Builder {

        private final Context mContext;

        public Builder(Context context) {
            super(context);
            mContext = context;
        }

        @Override
        public Notification build() {
            Notification notification = super.build();
            if (notification.contentView == null && Build.VERSION.SDK_INT >= 24) {
                notification.contentView = Notification.Builder
                        .recoverBuilder(mContext, notification).createContentView();
            }
            return notification;
        }
    }

    public static class InboxStyle extends NotificationCompat.InboxStyle {

        public InboxStyle(Builder builder) {
            super(builder);
        }
    }
}
