/*
 * Runs a five-minute repeating tick for the whole process, through one shared instance. start
 * posts the first run one interval later. Each run calls onTick on every registered subscriber and
 * then posts itself again, until stop removes the pending run. Subscribers are kept in a set, so
 * registering one twice still gives it one tick. An exception from one subscriber is logged and
 * the rest still run.
 */
package com.lanlalin.singleparty;

import android.os.Handler;
import android.util.Log;

import java.util.HashSet;

public class PartyWatchdogTimer {

    interface PartyWatchdogTimerTickSubscriber {
        void onTick();
    }

    private static final int TIMER_INTERVAL = 1000 * 60 * 5; // 5 minutes
    private final HashSet<PartyWatchdogTimerTickSubscriber> subscribers = new HashSet<>();
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that first calls
     * getInstance. Every tick runs on that thread.
     */
    private final Handler timerHandler = new Handler();
    private static PartyWatchdogTimer instance = null;
    private static final String TAG = "PartyWatchdogTimer";

    private PartyWatchdogTimer () {
    }

    public static PartyWatchdogTimer getInstance() {
        if (instance == null) {
            instance = new PartyWatchdogTimer();
        }
        return instance;
    }

    private final Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            PartyWatchdogTimer.this.notifyTick();
            // Rescheduling comes after notifying, so the next tick is counted from the end of this
            // one.
            timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
        }
    };

    /**
     * Each call posts another run, so calling start twice gives two chains of ticks. stop removes
     * every pending post of the runnable.
     */
    public synchronized void start() {
        timerHandler.postDelayed(timerRunnable, TIMER_INTERVAL);
    }

    public synchronized void stop() {
        timerHandler.removeCallbacks(timerRunnable);
    }

    public synchronized void register(PartyWatchdogTimerTickSubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public synchronized void unregister(PartyWatchdogTimerTickSubscriber subscriber) {
        subscribers.remove(subscriber);
    }

    private synchronized void notifyTick() {
        Log.d(TAG, "tick ...");

        for (PartyWatchdogTimerTickSubscriber subscriber : subscribers) {
            try {
                subscriber.onTick();
            } catch  (Exception e) {
                Log.e(TAG, "Error: " + e.getMessage());
            }
        }
    }
}
