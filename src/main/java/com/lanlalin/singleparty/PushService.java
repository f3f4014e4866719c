/*
 * Connects the app to the OneSignal push SDK through one shared instance. init must run first,
 * because it stores the Context that the vibration and activity launches use. When a notification
 * arrives, its extra data is parsed and the Android notification id is recorded under the sending
 * user, unless it is a typing notification. Every registered handler is then told, and the phone
 * vibrates. Tapping a notification opens the connections screen when a party is registered, and
 * onboarding otherwise. clearNotificationsForUser uses the recorded ids to cancel one sender's
 * notifications.
 */
package com.lanlalin.singleparty;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class PushService implements
        OneSignal.NotificationReceivedHandler,
        OneSignal.NotificationOpenedHandler {

    private final HashSet<NotificationHandler> subscribersSet = new HashSet<>();
    private static PushService instance = null;
    private String oneSignalUserId;
    private String oneSignalRegistrationId;
    private Context context;
    /**
     * Maps a sender's user id to the Android notification ids shown for that sender.
     * notificationReceived fills it, and clearNotificationsForUser empties it one user at a time.
     */
    private final HashMap<Integer, ArrayList<Integer>> userNotificationMap = new HashMap<>();
    private static final String TAG = "PushService";
    private static final long VIBRATE_DURATION = 200;

    private PushService() {
    }

    public void init(Context context) {
        Log.d(TAG, "Initializing OneSignal!");
        this.context = context;
        // With in-focus display set to None, the SDK shows nothing while the app is in the
        // foreground. The handlers below still receive every notification.
        OneSignal.startInit(context)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.None)
                .setNotificationReceivedHandler(this)
                .setNotificationOpenedHandler(this)
                .init();

        // The ids arrive asynchronously, so both getters return null until this callback has run.
        OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
            @Override
            public void idsAvailable(String userId, String registrationId) {

                oneSignalUserId = userId;
                oneSignalRegistrationId = registrationId;

                Log.d("debug", "User:" + userId);
                if (userId != null) {
                    Log.d(TAG, "userId: " + userId);
                } else {
                    Log.e(TAG, "userId is null");
                }

                if (registrationId != null) {
                    Log.d("debug", "registrationId:" + registrationId);
                } else {
                    Log.e(TAG, "registrationId is null");
                }
            }
        });
    }

    public static PushService getInstance() {
        if (instance == null) {
            instance = new PushService();
        }

        return instance;
    }

    public String getOneSignalUserId() {
        return oneSignalUserId;
    }

    public String getOneSignalRegistrationId() {
        return oneSignalRegistrationId;
    }

    @Override
    public void notificationReceived(OSNotification usedNotification) {

        JSONObject data = usedNotification.payload.additionalData;
        if (data == null) {
            Log.e(TAG, "Error: received Data is empty");
        } else {

            // Missing keys fall back to defaults, so an empty payload reads as a non-typing
            // message from user -1 to user -1.
            Boolean isTypingNotification = data.optBoolean("typingNotification", false);
            Boolean isTyping = data.optBoolean("isTyping", false);
            Integer fromUserId = data.optInt("fromUserID", -1);
            Integer toUserId = data.optInt("toUserID", -1);

            // Only a real message from a sender id of 0 or more is recorded. For example, a
            // payload without fromUserID gives -1 and is not recorded, but the handlers are still
            // notified.
            if (!isTypingNotification && fromUserId >= 0) {
                ArrayList<Integer> userNotifications = userNotificationMap.get(fromUserId);
                if (userNotifications == null) {
                    userNotifications = new ArrayList<>();
                    userNotificationMap.put(fromUserId, userNotifications);
                }

                userNotifications.add(usedNotification.androidNotificationId);
            }

            // Handlers receive typing notifications too. Each call is wrapped in its own try, so
            // one failing handler does not stop the rest.
            for (NotificationHandler handler : subscribersSet) {
                try {
                    handler.onPushReceived(isTypingNotification, isTyping, fromUserId, toUserId);
                } catch (Exception e) {
                    Log.e(TAG, "Error while notifying handlers! Error: " + e.getMessage());
                }
            }

            // Vibrates for every non-typing notification, including one whose sender id is -1.
            if (!isTypingNotification) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(VIBRATE_DURATION);
            }
        }
    }

    public void registerHandler(NotificationHandler handler) {
        subscribersSet.add(handler);
    }

    public void unregisterHandler(NotificationHandler handler) {
        try {
            subscribersSet.remove(handler);
        } catch (Exception e) {
            Log.e(TAG, "Exception in unregisterHandler()");
        }
    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        Log.d(TAG, "Push tap detected -> starting ConnetionsActivity ...");

        Intent connectionsIntent;

        // FLAG_ACTIVITY_NEW_TASK is set because the launch is made from the stored Context rather
        // than from an Activity.
        if (BackendService.getInstance().isAnyPartyRegistered()) {
            connectionsIntent = new Intent(context, ConnectionsActivity.class);
            connectionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(connectionsIntent);
        } else {
            connectionsIntent = new Intent(context, OnboardingActivity.class);
            connectionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(connectionsIntent);
        }
    }

    /**
     * A null id or a user with no recorded ids is ignored. A cancel that fails is logged and the
     * loop moves on. The user's entry is then removed, so a second call for the same user does
     * nothing.
     */
    public void clearNotificationsForUser(Integer userId) {

        if (userId != null) {
            ArrayList<Integer> userNotifications = userNotificationMap.get(userId);
            if (userNotifications != null) {
                for (Integer notificationId : userNotifications) {
                    try {
                        OneSignal.cancelNotification(notificationId);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while cancelling a notification for a notification id!");
                    }
                }
                userNotificationMap.remove(userId);
            }
        }
    }

    public void clearAllNotifications() {
        OneSignal.clearOneSignalNotifications();
    }
}
