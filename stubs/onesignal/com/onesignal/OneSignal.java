/*
 * Stand-in for the OneSignal push SDK, whose push service can't be had here. It keeps the app's
 * handlers, gives this install an id, and hands notifications to Android's NotificationManager;
 * only the members the app calls.
 */
package com.onesignal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {

    public enum OSInFocusDisplayOption {
        None
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String userId, String registrationId);
    }

    private static final String CHANNEL = "pushes";
    private static Context appContext;
    private static NotificationReceivedHandler receivedHandler;
    private static NotificationOpenedHandler openedHandler;

    public static class Builder {
        private final Context context;
        private NotificationReceivedHandler received;
        private NotificationOpenedHandler opened;

        Builder(Context context) {
            this.context = context;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption option) {
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            received = handler;
            return this;
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            opened = handler;
            return this;
        }

        public void init() {
            appContext = context.getApplicationContext();
            receivedHandler = received;
            openedHandler = opened;
        }
    }

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /* The install id is made once and kept; there is no push server, so no registration id. */
    public static void idsAvailable(IdsAvailableHandler handler) {
        String userId = null;
        if (appContext != null) {
            SharedPreferences preferences = appContext.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
            userId = preferences.getString("userId", null);
            if (userId == null) {
                userId = UUID.randomUUID().toString();
                preferences.edit().putString("userId", userId).apply();
            }
        }
        handler.idsAvailable(userId, null);
    }

    public static void cancelNotification(int id) {
        if (appContext != null) {
            notificationManager().cancel(id);
        }
    }

    public static void clearOneSignalNotifications() {
        if (appContext != null) {
            notificationManager().cancelAll();
        }
    }

    /* The push service's part: a push arrives, shows as a notification and reaches the handler. */
    public static void deliverPush(int androidNotificationId, String text, JSONObject additionalData) {
        OSNotification notification = new OSNotification();
        notification.androidNotificationId = androidNotificationId;
        notification.payload.additionalData = additionalData;
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager().createNotificationChannel(new NotificationChannel(CHANNEL, "Pushes", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(appContext, CHANNEL);
        } else {
            builder = new Notification.Builder(appContext);
        }
        notificationManager().notify(androidNotificationId, builder.setSmallIcon(android.R.drawable.stat_notify_chat).setContentText(text).build());
        if (receivedHandler != null) {
            receivedHandler.notificationReceived(notification);
        }
    }

    /* The push service's part: the user taps a shown push. */
    public static void openPush() {
        if (openedHandler != null) {
            openedHandler.notificationOpened(new OSNotificationOpenResult());
        }
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
