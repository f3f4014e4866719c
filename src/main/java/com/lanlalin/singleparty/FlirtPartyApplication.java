/*
 * Starts app-wide services when the process is created: it clears old notifications, initializes
 * PushService with the application, starts PartyWatchdogTimer and connects a LocationService that
 * other code can fetch through getLocationService. onTerminate clears notifications again, stops
 * the timer and disconnects the location service.
 */
package com.lanlalin.singleparty;

import android.app.Application;
import android.content.res.Configuration;

/**
 * Application class which starts the push service, the party watchdog timer and the
 * location service.
 */

public class FlirtPartyApplication extends Application {

    private static final String TAG = "FlirtPartyApplication";

    /**
     * Created and connected in onCreate, so it is null before that.
     */
    private LocationService locationService;

    public LocationService getLocationService() { return locationService; }
    private void setLocationService(LocationService locationService) { this.locationService = locationService; }

    @Override
    public void onCreate() {
        super.onCreate();
        PushService.getInstance().clearAllNotifications();
        // Init push service
        PushService.getInstance().init(this);

        // Start the watchdog timer
        PartyWatchdogTimer.getInstance().start();

        // Start location service
        locationService = new LocationService(this);
        locationService.connect();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        PushService.getInstance().clearAllNotifications();
        PartyWatchdogTimer.getInstance().stop();
        locationService.disconnect();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }
}
