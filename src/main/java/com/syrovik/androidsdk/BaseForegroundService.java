/*
 * Base for the SDK's foreground services. On creation it fetches the NotificationManager and
 * registers the SDK's notification channel, named by the subclass's string resource, so subclasses
 * can post on NOTIFICATION_CHANNEL_ID.
 */
package com.syrovik.androidsdk;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.lifecycle.LifecycleService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A service that runs in the foreground with notifications on the SDK's channel.
 */
public abstract class BaseForegroundService extends LifecycleService {
    public static final String NOTIFICATION_CHANNEL_ID = "syrovik";
    /**
     * Static, so every subclass draws notification ids from one sequence and no two services get
     * the same id.
     */
    protected static final AtomicInteger NOTIFICATION_ID_COUNTER = new AtomicInteger();

    protected NotificationManager notificationManager;

    public static void registerNotificationChannel(@NonNull Context context, @StringRes int name) {
        // Channels exist only from API 26, so below that the call does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID, context.getString(name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @StringRes
    protected abstract int getNotificationChannelName();

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    /**
     * Runs from onCreate. A subclass that overrides it must call super, or notificationManager
     * stays null. getNotificationChannelName is asked here, before any later setup in the
     * subclass.
     */
    protected void initService() {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        registerNotificationChannel(this, getNotificationChannelName());
    }
}
