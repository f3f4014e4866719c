package com.lanlalin.singleparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListView;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;

public class PushWatchdogTest extends AppTest {

    private static void push(int id, int fromUserId, boolean typing, boolean isTyping) throws Exception {
        JSONObject data = new JSONObject().put("typingNotification", typing).put("isTyping", isTyping)
                .put("fromUserID", fromUserId).put("toUserID", BackendService.getInstance().getUserId());
        OneSignal.deliverPush(id, "New message", data);
        idle();
    }

    private int chatSize(ChatActivity chat) {
        return ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter().getCount();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushesMarkTypingAndRefreshTheConnectionsList() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        int annaId = anna.getInt("indexID");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        push(1, annaId, true, false);
        assertFalse(shadowOf(vibrator).isVibrating());
        push(2, annaId, false, false);
        ListView list = connections.findViewById(R.id.connections_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(shadowOf(vibrator).isVibrating());

        push(3, annaId, true, true);
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.connections_typing_indicator).getVisibility());
        send("anna", BackendService.getInstance().getUserId(), "Still there?");
        push(4, annaId, false, false);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.connections_typing_indicator).getVisibility());
        assertEquals("2", ((android.widget.TextView) row.findViewById(R.id.connections_heart_badge)).getText().toString());
    }

    @Test
    public void pushesFromThePartnerReachTheOpenChatOnly() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        int ben = guest("ben").getInt("indexID");
        int me = BackendService.getInstance().getUserId();
        ChatActivity chat = openChat(connections);

        push(1, anna.getInt("indexID"), true, true);
        assertEquals(anna.getInt("number") + " (" + text(R.string.chat_typing_indicator) + ")", chat.getTitle().toString());
        send("anna", me, "Still there?");
        send("ben", me, "Hello from Ben");
        push(2, ben, false, false);
        assertEquals(1, chatSize(chat));
        push(3, anna.getInt("indexID"), false, false);
        assertEquals(2, chatSize(chat));
        assertEquals(String.valueOf(anna.getInt("number")), chat.getTitle().toString());
    }

    @Test
    public void tappingAPushOpensConnectionsWhileRegisteredElseOnboarding() throws Exception {
        OneSignal.openPush();
        assertEquals(OnboardingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        onboard(ConnectionsActivity.class);
        OneSignal.openPush();
        assertEquals(ConnectionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fetchedChatCancelsItsPartnersNotificationsAndTheStartClearsAll() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        int ben = guest("ben").getInt("indexID");
        push(1, anna.getInt("indexID"), false, false);
        push(2, ben, false, false);
        assertEquals(2, notifications().getActiveNotifications().length);

        openChat(connections);
        assertEquals(1, notifications().getActiveNotifications().length);
        assertEquals(2, notifications().getActiveNotifications()[0].getId());

        Robolectric.buildActivity(OnboardingActivity.class).setup();
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void watchdogResetsTheAppWhenThePartyHasEnded() throws Exception {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        idleFor(Duration.ofMinutes(5));
        assertEquals(null, dialogText());

        writeParty(Instant.now().minusSeconds(60));
        idleFor(Duration.ofMinutes(5));
        assertEquals(text(R.string.error_dialog_party_ended_text), dialogText());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(BackendService.getInstance().isAnyPartyRegistered());
        startNext(connections, OnboardingActivity.class);
    }

    @Test
    public void partyEndingOnTheNewChatScreenResetsThroughChatAndConnections() throws Exception {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        clickMenuItem(connections, R.id.menu_connections_action_compose);
        android.content.Intent chatIntent = shadowOf(connections).peekNextStartedActivityForResult().intent;
        ChatActivity chat = startNext(connections, ChatActivity.class);
        android.content.Intent newChatIntent = shadowOf(chat).peekNextStartedActivityForResult().intent;
        NewChatActivity newChat = startNext(chat, NewChatActivity.class);

        writeParty(Instant.now().minusSeconds(60));
        idleFor(Duration.ofMinutes(5));
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        shadowOf(chat).receiveResult(newChatIntent, shadowOf(newChat).getResultCode(), shadowOf(newChat).getResultIntent());
        assertTrue(chat.isFinishing());
        shadowOf(connections).receiveResult(chatIntent, shadowOf(chat).getResultCode(), shadowOf(chat).getResultIntent());

        assertFalse(BackendService.getInstance().isAnyPartyRegistered());
        startNext(connections, OnboardingActivity.class);
    }

    @Test
    public void backendErrorsKeepThePartyAndTheLastRangeAnswer() throws Exception {
        onboard(ConnectionsActivity.class);
        idleFor(Duration.ofSeconds(31));
        simulateLocation(LAT + 0.01, LON);
        assertFalse(PartyWatchdogActivity.isPartyStillInRange());
        idleFor(Duration.ofSeconds(31));
        simulateLocation(LAT, LON);
        assertTrue(PartyWatchdogActivity.isPartyStillInRange());

        Files.write(PARTIES.toPath(), "not;a;party;x;y;z;0\n".getBytes(StandardCharsets.UTF_8));
        idleFor(Duration.ofSeconds(31));
        simulateLocation(LAT + 0.01, LON);
        assertTrue(PartyWatchdogActivity.isPartyStillInRange());
        idleFor(Duration.ofMinutes(5));
        assertEquals(null, dialogText());
        assertTrue(BackendService.getInstance().isAnyPartyRegistered());
    }

    @Test
    public void aStaleLocationFixKeepsMessagesFromBeingSent() throws Exception {
        ChatActivity chat = openChat(onboardAndAnnaWrites());

        idleFor(Duration.ofSeconds(311));
        ((android.widget.EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("Hello");
        chat.findViewById(R.id.chat_send_message_button).performClick();
        assertEquals(text(R.string.error_dialog_location_too_far_text), dialogText());
        assertEquals(1, chatSize(chat));
    }

    @Test
    public void outOfRangeComposeSendAndBlockShowTheTooFarDialog() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        String tooFar = text(R.string.error_dialog_location_too_far_text);

        idleFor(Duration.ofSeconds(31));
        simulateLocation(LAT + 0.01, LON);
        clickMenuItem(connections, R.id.menu_connections_action_compose);
        assertEquals(tooFar, dialogText());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        idleFor(Duration.ofSeconds(31));
        simulateLocation(LAT, LON);
        ChatActivity chat = openChat(connections);
        idleFor(Duration.ofSeconds(31));
        simulateLocation(LAT + 0.01, LON);
        clickMenuItem(chat, R.id.menu_chat_action_block);
        assertEquals(tooFar, dialogText());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        ((android.widget.EditText) chat.findViewById(R.id.chat_message_edit_text)).setText("Hello");
        chat.findViewById(R.id.chat_send_message_button).performClick();
        assertEquals(tooFar, dialogText());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);

        idleFor(Duration.ofSeconds(31));
        simulateLocation(LAT, LON);
        clickMenuItem(chat, R.id.menu_chat_action_block);
        assertEquals(text(R.string.chat_dialog_block_request_text), dialogText());
    }

    @Test
    public void textAndErrorLogsReachTheBackend() throws Exception {
        int before = backendLog().length();
        app.getLocationService().disconnect();
        app.getLocationService().connect();
        assertFalse(app.getLocationService().isLocationEnabled()); // no location permission

        String log = backendLog().substring(before);
        assertTrue(log.contains("log [LocationService] error=false: Connecting to Google API client ..."));
        assertTrue(log.contains("log [LocationService] error=true: isLocationEnabled(): No permission!"));
    }
}
