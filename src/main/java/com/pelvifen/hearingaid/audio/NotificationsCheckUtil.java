package com.pelvifen.hearingaid.audio;

import android.app.Activity;
import android.support.v4.app.NotificationManagerCompat;

/**
 * Whether the user lets the app show notifications.
 */
public class NotificationsCheckUtil {
    public static boolean areNotificationsEnabled(Activity activity) {
        return NotificationManagerCompat.from(activity).areNotificationsEnabled();
    }
}
