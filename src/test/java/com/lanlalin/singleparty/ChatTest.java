/*
 * Drives the chat screen against the backend process: opening a chat by typing a partner's number,
 * which numbers the new-chat screen accepts, sending with its temporary row and typing pushes,
 * loading older messages, and blocking in both directions. A new chat goes through compose,
 * newChat and returnFrom in that order, since returnFrom delivers the result to the request that
 * newChat recorded. Messages from other guests are posted straight to the backend and read back
 * through the chat list's adapter.
 */
package com.lanlalin.singleparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlalin.singleparty.models.RetrievedMessage;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;

public class ChatTest extends AppTest {

    /**
     * Request intent of the pending new-chat start; newChat sets it and returnFrom needs it.
     */
    private Intent newChatIntent;

    private ChatActivity compose(ConnectionsActivity connections) {
        clickMenuItem(connections, R.id.menu_connections_action_compose);
        return startNext(connections, ChatActivity.class);
    }

    private NewChatActivity newChat(ChatActivity chat) {
        // Peeked rather than taken, so startNext can still consume the same start afterwards.
        newChatIntent = shadowOf(chat).peekNextStartedActivityForResult().intent;
        return startNext(chat, NewChatActivity.class);
    }

    private void returnFrom(NewChatActivity newChat, ChatActivity chat) {
        // Passes the new-chat screen's result code and data back to the chat as onActivityResult
        // would, then idles so any request it starts completes.
        shadowOf(chat).receiveResult(newChatIntent, shadowOf(newChat).getResultCode(), shadowOf(newChat).getResultIntent());
        idle();
    }

    /**
     * Builds a fresh menu on each call, so the OK item's state reflects the number currently
     * typed.
     */
    private static boolean okEnabled(NewChatActivity newChat) {
        MenuBuilder menu = new MenuBuilder(newChat);
        newChat.onCreateOptionsMenu(menu);
        newChat.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.menu_new_chat_action_ok).isEnabled();
    }

    /**
     * Copies the adapter's items in display order; the cast needs the adapter to hold
     * RetrievedMessage objects.
     */
    private static ArrayList<RetrievedMessage> shown(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.chat_list_view);
        ArrayList<RetrievedMessage> messages = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            messages.add((RetrievedMessage) list.getAdapter().getItem(i));
        }
        return messages;
    }

    private int me() {
        return BackendService.getInstance().getUserId();
    }

    @Test
    public void newChatByNumberResolvesThePartnerAndLoadsTheMessages() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        ChatActivity chat = compose(connections);
        NewChatActivity newChat = newChat(chat);

        ((EditText) newChat.findViewById(R.id.new_chat_heart_number)).setText(String.valueOf(anna.getInt("number")));
        assertTrue(okEnabled(newChat));
        clickMenuItem(newChat, R.id.menu_new_chat_action_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(newChat).getResultCode());
        returnFrom(newChat, chat);

        // Once the number is resolved, the chat title becomes the partner's number.
        assertEquals(String.valueOf(anna.getInt("number")), chat.getTitle().toString());
        assertEquals(1, shown(chat).size());
        assertEquals("Hi there", shown(chat).get(0).getMessageContent());
    }

    @Test
    public void okNeedsDigitsOtherThanTheOwnNumberAndCancelClosesTheChat() {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        ChatActivity chat = compose(connections);
        NewChatActivity newChat = newChat(chat);
        EditText number = newChat.findViewById(R.id.new_chat_heart_number);

        // The own number and text with a sign are refused, while other digits, even a single 7,
        // enable OK.
        number.setText(BackendService.getInstance().getUserNumber().toString());
        assertFalse(okEnabled(newChat));
        number.setText("+5");
        assertFalse(okEnabled(newChat));
        number.setText("7");
        assertTrue(okEnabled(newChat));

        // Cancel on the new-chat screen closes the chat as well, with a cancelled result.
        clickMenuItem(newChat, R.id.menu_new_chat_action_cancel);
        returnFrom(newChat, chat);
        assertTrue(chat.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chat).getResultCode());
    }

    @Test
    public void aNumberNoGuestHasShowsTheNoSuchUserDialog() throws Exception {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        ChatActivity chat = compose(connections);
        NewChatActivity newChat = newChat(chat);
        int nobody = BackendService.getInstance().getUserNumber() == 1 ? 2 : 1; // heart numbers have three digits
        ((EditText) newChat.findViewById(R.id.new_chat_heart_number)).setText(String.valueOf(nobody));
        clickMenuItem(newChat, R.id.menu_new_chat_action_ok);
        returnFrom(newChat, chat);

        // No guest has the typed number, so the chat shows this dialog, and its neutral button
        // closes the chat.
        assertEquals(text(R.string.chat_dialog_no_user_text), dialogText());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(chat.isFinishing());
    }

    @Test
    public void sendShowsATemporaryRowThenTheStoredMessage() throws Exception {
        ChatActivity chat = openChat(onboardAndAnnaWrites());
        EditText field = chat.findViewById(R.id.chat_message_edit_text);
        // Log length before sending, so only output caused from here on is counted.
        int before = backendLog().length();

        // Whitespace alone does not count as text, so the send button stays disabled.
        field.setText("   ");
        assertFalse(chat.findViewById(R.id.chat_send_message_button).isEnabled());
        field.setText("Hello Anna");
        assertTrue(chat.findViewById(R.id.chat_send_message_button).isEnabled());
        chat.findViewById(R.id.chat_send_message_button).performClick();

        // Right after the click, before the looper delivers the answer, the field is empty and a
        // temporary row sits after anna's message.
        assertEquals("", field.getText().toString());
        assertTrue(shown(chat).get(1).isTemporary());
        // When the answer arrives the temporary row is replaced in place by the stored message, so
        // there are still two rows and an id is now set.
        idle();
        assertEquals(2, shown(chat).size());
        assertFalse(shown(chat).get(1).isTemporary());
        assertEquals("Hello Anna", shown(chat).get(1).getMessageContent());
        assertNotNull(shown(chat).get(1).getMessageId());

        // One typing notification for the burst, and not typing once the field was cleared or 10 s passed.
        field.setText("x");
        idleFor(Duration.ofSeconds(10));
        // Both bursts, the sent text and then x, give one typing start and one typing stop each,
        // and the sent message is the single push that is not a typing notification.
        String pushes = backendLog().substring(before);
        assertEquals(2, count(pushes, "\"typingNotification\": true, \"isTyping\": true"));
        assertEquals(2, count(pushes, "\"typingNotification\": true, \"isTyping\": false"));
        assertEquals(1, count(pushes, "\"typingNotification\": false"));
    }

    @Test
    public void chatShowsTheNewestFiftyOldestFirstAndFetchesOlderAtTheTop() throws Exception {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        // anna's indexID is her user id, the address for messages sent to her.
        int annaId = guest("anna").getInt("indexID");
        // Sixty alternating messages: odd ones from the user to anna, even ones from anna to the
        // user, so m1 is the oldest and m60 the newest.
        for (int i = 1; i <= 60; i++) {
            if (i % 2 == 0) {
                send("anna", me(), "m" + i);
            } else {
                // Sent in the user's name by reusing the app's own push user id as the sender id.
                call("sendMessage", "oneSignalID", PushService.getInstance().getOneSignalUserId(), "partyID", partyId,
                        "toUserID", annaId, "messageContent", "m" + i);
            }
        }
        ChatActivity chat = openChat(connections);

        // Only the newest 50 of the 60 are loaded, oldest first: m11 through m60.
        assertEquals(50, shown(chat).size());
        assertEquals("m11", shown(chat).get(0).getMessageContent());
        assertEquals("m60", shown(chat).get(49).getMessageContent());
        ListView list = chat.findViewById(R.id.chat_list_view);
        TextView own = list.getAdapter().getView(0, null, list).findViewById(R.id.chat_message_text);
        TextView partner = list.getAdapter().getView(1, null, list).findViewById(R.id.chat_message_text);
        // Row 0 is m11, odd and so the user's own, and row 1 is m12 from anna; each gets its own
        // text colour.
        assertEquals(ContextCompat.getColor(app, R.color.colorChatTextMe), own.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(app, R.color.colorChatTextPartner), partner.getCurrentTextColor());

        // The scroll listener is read from a private AbsListView field, since the list offers no
        // getter for it.
        java.lang.reflect.Field listener = AbsListView.class.getDeclaredField("mOnScrollListener");
        listener.setAccessible(true);
        ((AbsListView.OnScrollListener) listener.get(list)).onScroll(list, 0, 10, 50);
        idle();
        // The ten older messages are put in front, so m1 is first and none appears twice.
        assertEquals(60, shown(chat).size());
        assertEquals("m1", shown(chat).get(0).getMessageContent());
    }

    @Test
    public void blockingAsksThenClosesTheChat() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        ChatActivity chat = openChat(connections);

        clickMenuItem(chat, R.id.menu_chat_action_block);
        assertEquals(text(R.string.chat_dialog_block_request_text), dialogText());
        // In this dialog the negative button confirms the block, after which a success dialog
        // appears.
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(text(R.string.chat_dialog_block_success_text), dialogText());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(chat.isFinishing());

        // From now on the backend refuses this chat, and the chat says why.
        assertEquals(text(R.string.chat_dialog_block_success_text), openAgainAndGetDialog(connections));
    }

    @Test
    public void aGuestWhoBlockedTheUserShowsTheBlockedDialog() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        // anna blocks the user at the backend directly, naming the user's id as blockUserID.
        call("blockUser", "oneSignalID", "anna", "partyID", partyId, "blockUserID", me());

        // Now the chat shows the dialog for being blocked, not the one for having blocked someone.
        assertEquals(text(R.string.chat_dialog_block_you_text), openAgainAndGetDialog(connections));
    }

    /**
     * Brings the stopped connections screen back, opens its first chat again and returns the
     * dialog text shown, or null if there is none.
     */
    private String openAgainAndGetDialog(ConnectionsActivity connections) {
        back(connections);
        openChat(connections);
        return dialogText();
    }
}
