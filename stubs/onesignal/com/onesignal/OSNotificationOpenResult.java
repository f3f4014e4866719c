/*
 * Stand-in for the OneSignal push SDK, whose push service can't be had here. It keeps the app's
 * handlers, gives this install an id, and hands notifications to Android's NotificationManager;
 * only the members the app calls.
 */
package com.onesignal;

public class OSNotificationOpenResult {
}
