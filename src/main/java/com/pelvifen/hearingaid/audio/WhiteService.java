/*
 * A started service that puts itself in the foreground with an ongoing, low-importance
 * notification titled with the app name, and returns START_STICKY so the system recreates it after
 * killing it.
 */
package com.pelvifen.hearingaid.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belridor.TalkAid.R;

/**
 * Keeps the app in the foreground while the hearing aid runs, with the notification that needs.
 */
public class WhiteService extends Service {
    private static final String CHANNEL_ID = "hearing_aid";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // Notification channels exist from Android O on, and a builder there needs one; creating
        // an existing channel again leaves it as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setOngoing(true)
                .build();
        // The fixed id means that each start replaces the same notification rather than adding
        // another.
        startForeground(NOTIFICATION_ID, notification);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service can only be started.
        return null;
    }
}
