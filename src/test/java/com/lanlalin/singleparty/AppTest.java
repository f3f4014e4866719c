/*
 * Base for the Robolectric tests: a static block launches the local backend process, and each test
 * writes a fresh party row into the parties file that process was given, runs the app against it,
 * and nulls the app's singletons afterwards. Helpers move between screens the way Android would,
 * pausing and stopping the old activity before building the next from its recorded intent, and
 * pump the main looper so queued request results arrive. Other guests are simulated by posting
 * form requests straight to the backend, so a test can make someone register, write or block.
 * Subclasses usually call onboard first to get a registered user and then use the other helpers in
 * the order a real user would act.
 */
package com.lanlalin.singleparty;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

/**
 * Runs the app in Robolectric against the backend stand-in, which it starts once per JVM as the
 * README does, at the address that the flirtparty.backend property gives.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Base URL for every request in call; its port is also handed to the backend process and
     * polled at startup.
     */
    static final String BACKEND = System.getProperty("flirtparty.backend");
    /**
     * Parties file passed to the backend process; emptied at startup and replaced with a single
     * row by writeParty before each test.
     */
    static final File PARTIES = new File("target/test-parties.csv");
    /**
     * Receives the backend process's merged stdout and stderr, which backendLog reads back to
     * assert on pushes.
     */
    static final File BACKEND_LOG = new File("target/backend-stub.log");
    static final double LAT = 52.52, LON = 13.405;

    /**
     * The application instance Robolectric created for the current test.
     */
    FlirtPartyApplication app;
    int partyId;
    /**
     * Register result of guest anna, set only by onboardAndAnnaWrites and null otherwise.
     */
    JSONObject anna;

    static {
        // A JVM-wide system property guards the launch, so however often this class is initialised
        // the process is started only while the property is still unset.
        if (System.getProperty("flirtparty.backend.started") == null) {
            try {
                // URL.getPort returns -1 when the URL names no port, so the property has to
                // include one.
                int port = new URL(BACKEND).getPort();
                Files.write(PARTIES.toPath(), new byte[0]);
                // Runs the backend source file with the current JVM's own java launcher, passing
                // the port and the parties path as arguments.
                final Process backend = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                        "stubs/backend/BackendStub.java", String.valueOf(port), PARTIES.getPath())
                        .redirectErrorStream(true).redirectOutput(BACKEND_LOG).start();
                // Ends the backend process when the test JVM shuts down.
                Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
                // Polls with TCP connects until one succeeds; after about 300 failed tries 100 ms
                // apart, roughly 30 s, the last failure is rethrown.
                for (int i = 0; ; i++) {
                    try (Socket socket = new Socket("127.0.0.1", port)) {
                        break;
                    } catch (Exception e) {
                        if (i > 300) throw e;
                        Thread.sleep(100);
                    }
                }
                // Set only once the port has accepted a connection.
                System.setProperty("flirtparty.backend.started", "true");
            } catch (Exception e) {
                throw new IllegalStateException("backend stand-in did not start", e);
            }
        }
    }

    @Before
    public void setUpApp() throws Exception {
        app = (FlirtPartyApplication) RuntimeEnvironment.getApplication();
        // Requests run in the calling thread; their answers are handed on when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Example: nanoTime 12345678901234 gives 678901234; the modulo keeps the id below one
        // billion so the int cast cannot overflow, and a new id per test keeps tests from sharing
        // a party.
        partyId = (int) (System.nanoTime() % 1000000000);
        // The party ends an hour from now, long enough for any test that does not move the end
        // itself.
        writeParty(Instant.now().plusSeconds(3600));
    }

    @After
    public void resetSingletons() throws Exception {
        // Nulls the static instance field of each singleton so the next test builds them anew
        // against its own party; the field must keep the name instance for this lookup.
        for (Class<?> c : new Class<?>[] {BackendService.class, PushService.class, PartyWatchdogTimer.class}) {
            java.lang.reflect.Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Puts the static in-range flag back to true so a value left by one test does not carry
        // into the next.
        java.lang.reflect.Field inRange = PartyWatchdogActivity.class.getDeclaredField("isPartyStillInRange");
        inRange.setAccessible(true);
        inRange.set(null, true);
    }

    void writeParty(Instant end) throws Exception {
        // Example row for party 42: 42;Winter Ball;Town Hall;52.52;13.405;300;<end instant>; the
        // whole file is replaced, so this is the only party the backend knows.
        Files.write(PARTIES.toPath(), (partyId + ";Winter Ball;Town Hall;" + LAT + ";" + LON + ";300;" + end + "\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Runs every task already due on the main looper, which is where request answers and UI
     * updates arrive.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advances the looper's clock by the duration, running delayed tasks that fall due on the way.
     */
    static void idleFor(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Accuracy and both timestamps are set so the fix carries current times, as a real GPS fix
        // would.
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    void simulateLocation(double lat, double lon) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The fix goes to the registered listeners, then the looper runs so their reactions finish
        // before return.
        shadowOf(manager).simulateLocation(location(lat, lon));
        idle();
    }

    /** Onboarding with the permission granted: start, a fix at the party, search, register. */
    <T extends Activity> T onboard(Class<T> next) {
        // Granted before the screen is built, so the test never has to answer a permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        onboarding.findViewById(R.id.start_button).performClick();
        idle();
        // A fix exactly at the party's coordinates, inside its radius.
        simulateLocation(LAT, LON);
        // Passing null stops after the location step, for tests that expect an error dialog
        // instead of a next screen.
        return next == null ? null : startNext(onboarding, next);
    }

    /** Starts the activity that from started, as Android does: from pauses and stops first. */
    static <T extends Activity> T startNext(Activity from, Class<T> expected) {
        // Consumes the recorded start; if nothing was started, getComponent below fails on null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(from);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(from);
        // Only a finishing activity is destroyed, as on a device; others stay stopped so back can
        // bring them up again.
        if (from.isFinishing()) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(from);
        }
        org.junit.Assert.assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the recorded intent so its extras arrive, and taken through create, start and
        // resume.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return activity;
    }

    /** The chat with the first partner on the connections list, opened by a tap on its row. */
    static ChatActivity openChat(ConnectionsActivity connections) {
        connections.retrieveConnections();
        idle();
        ListView list = connections.findViewById(R.id.connections_list_view);
        // Taps row 0, so the list needs at least one connection.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return startNext(connections, ChatActivity.class);
    }

    /** Back to an activity that an earlier startNext stopped. */
    static void back(Activity to) {
        // Restart, start and resume is the order Android uses when returning to a stopped
        // activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(to);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(to);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(to);
        idle();
    }

    /** Runs a menu item's android:onClick as the action bar does. */
    static void clickMenuItem(Activity activity, int id) {
        // A fresh menu is created and prepared on each call, so enablement reflects the activity's
        // current state before the item is dispatched as a tap.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        menu.performIdentifierAction(id, 0);
        idle();
    }

    static String dialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog was shown or the latest one is dismissed, so asserts can tell
        // no dialog from a message.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    static void clickDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    String text(int resId) {
        return app.getString(resId);
    }

    /** What the backend stand-in has printed so far. */
    static String backendLog() throws Exception {
        // Read whole each time; callers note its length before an action and take the substring
        // after it to see only new output.
        return new String(Files.readAllBytes(BACKEND_LOG.toPath()), StandardCharsets.UTF_8);
    }

    static int count(String text, String part) {
        // Counts non-overlapping occurrences: quote makes part literal and the -1 limit keeps
        // trailing empty pieces, so abab split by ab gives three pieces and a count of two.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** Onboarding to the connections screen; then guest anna writes "Hi there" to the user. */
    ConnectionsActivity onboardAndAnnaWrites() throws Exception {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        anna = guest("anna");
        send("anna", BackendService.getInstance().getUserId(), "Hi there");
        return connections;
    }

    /** A request to the backend stand-in as another guest's phone sends it. */
    static JSONObject call(String action, Object... pairs) throws Exception {
        // json, os and action go in the query string, while the remaining pairs form the POST
        // body.
        HttpURLConnection conn = (HttpURLConnection) new URL(BACKEND + "?json=1&os=android&action=" + action).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            // Pairs alternate name and value, so an odd count throws on the last name; only values
            // are URL-encoded, e.g. (a, 1, b, "x y") gives a=1&b=x+y.
            body.append(i == 0 ? "" : "&").append(pairs[i]).append('=').append(URLEncoder.encode(String.valueOf(pairs[i + 1]), "UTF-8"));
        }
        try (OutputStream out = conn.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            // getInputStream throws on an HTTP error status, so a refused request fails the test;
            // the body must be a JSON object.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Registers another guest at the test's party and returns the register result. */
    JSONObject guest(String name) throws Exception {
        // The guest's oneSignalID is just the given name; tests read indexID and number from the
        // returned object.
        return call("register", "oneSignalID", name, "partyID", partyId).getJSONObject("result");
    }

    JSONObject send(String from, int toUserId, String text) throws Exception {
        // from is the name a guest registered with, and toUserId is the receiver's user id, not
        // its number.
        return call("sendMessage", "oneSignalID", from, "partyID", partyId, "toUserID", toUserId, "messageContent", text);
    }
}
