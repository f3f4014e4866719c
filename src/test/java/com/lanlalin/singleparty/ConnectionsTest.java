/*
 * Checks the connections screen and the screens around it: one row per chat partner with last
 * message, time and unread badge after a pull to refresh, opening a chat from a row, help with the
 * own number, a party ending while help is open, and the imprint reached from onboarding. Rows are
 * found by the partner's number, and a pull is simulated by calling the refresh listener taken
 * from the swipe layout by reflection.
 */
package com.lanlalin.singleparty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;

public class ConnectionsTest extends AppTest {

    /**
     * Reads the text of a view inside a row; the cast fails if that id is not a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Builds each row afresh from the adapter and returns the one whose number text equals number,
     * failing the test when none matches.
     */
    private static View row(ConnectionsActivity connections, int number) {
        ListView list = connections.findViewById(R.id.connections_list_view);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text(row, R.id.connections_heart_number).equals(String.valueOf(number))) {
                return row;
            }
        }
        throw new AssertionError("no row for " + number);
    }

    private static void pull(ConnectionsActivity connections) throws Exception {
        SwipeRefreshLayout swipe = connections.findViewById(R.id.swipeContainer);
        // The refresh listener sits in a private field of SwipeRefreshLayout; calling it does what
        // a pull gesture would, without the animation.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        idle();
    }

    @Test
    public void listShowsOneRowPerPartnerAfterAPull() throws Exception {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        // The own number appears in its own field and, with a space on each side, inside the first
        // help text.
        String own = BackendService.getInstance().getUserNumber().toString();
        assertEquals(own, ((TextView) connections.findViewById(R.id.help_heart_number)).getText().toString());
        assertTrue(((TextView) connections.findViewById(R.id.help_main_1)).getText().toString().contains(" " + own + " "));

        int me = BackendService.getInstance().getUserId();
        JSONObject anna = guest("anna"), ben = guest("ben");
        send("anna", me, "Hi there");
        send("ben", me, "Read me");
        // The user reads ben's chat at the backend, asking for up to 50 messages before the
        // largest possible id, newest first, so ben's message counts as read.
        call("retrieveMessages", "oneSignalID", PushService.getInstance().getOneSignalUserId(), "partyID", partyId,
                "toUserID", ben.getInt("indexID"), "fromMessageID", Integer.MAX_VALUE, "amount", 50, "direction", "PRECEDING", "sort", "DESC");
        pull(connections);

        // Two partners give two rows.
        assertEquals(2, ((ListView) connections.findViewById(R.id.connections_list_view)).getAdapter().getCount());
        View annaRow = row(connections, anna.getInt("number")), benRow = row(connections, ben.getInt("number"));
        assertEquals("Hi there", text(annaRow, R.id.connections_message));
        // Checked by shape only: two digits, a dot, two digits, a space, two digits, a colon, two
        // digits.
        assertTrue(text(annaRow, R.id.connections_timestamp).matches("\\d\\d\\.\\d\\d \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, annaRow.findViewById(R.id.connections_heart_badge).getVisibility());
        // anna's one unread message gives a badge reading 1, while ben's read chat hides the badge
        // instead of showing 0.
        assertEquals("1", text(annaRow, R.id.connections_heart_badge));
        assertEquals(View.GONE, benRow.findViewById(R.id.connections_heart_badge).getVisibility());
        // Nobody is typing, so the indicator is gone.
        assertEquals(View.GONE, annaRow.findViewById(R.id.connections_typing_indicator).getVisibility());
    }

    @Test
    public void tappingARowOpensTheChatWithThePartner() throws Exception {
        ConnectionsActivity connections = onboardAndAnnaWrites();
        // The user's own answer is the connection's last message, so the partner is its receiver.
        call("sendMessage", "oneSignalID", PushService.getInstance().getOneSignalUserId(), "partyID", partyId,
                "toUserID", anna.getInt("indexID"), "messageContent", "Hello Anna");
        pull(connections);

        ListView list = connections.findViewById(R.id.connections_list_view);
        row(connections, anna.getInt("number")); // the row shows the partner, not the last message's writer
        // Row 0 is the only row, since anna is the only partner.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ChatActivity chat = startNext(connections, ChatActivity.class);

        // The chat is opened with the partner's user id and number as extras.
        assertEquals(anna.getInt("indexID"), chat.getIntent().getIntExtra("userId", -1));
        assertEquals(anna.getInt("number"), chat.getIntent().getIntExtra("userNumber", -1));
        // The chat loads both messages, anna's and the reply.
        assertEquals(2, ((ListView) chat.findViewById(R.id.chat_list_view)).getAdapter().getCount());
    }

    @Test
    public void helpShowsTheOwnNumberAndUpClosesIt() {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        clickMenuItem(connections, R.id.menu_connections_action_help);
        HelpActivity help = startNext(connections, HelpActivity.class);

        assertEquals(BackendService.getInstance().getUserNumber().toString(),
                ((TextView) help.findViewById(R.id.help_heart_number)).getText().toString());
        // Home in the action bar, given as a menu item with android.R.id.home, finishes the help
        // screen.
        help.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(help.isFinishing());
    }

    @Test
    public void partyEndingOnTheHelpScreenResetsTheAppToOnboarding() throws Exception {
        ConnectionsActivity connections = onboard(ConnectionsActivity.class);
        clickMenuItem(connections, R.id.menu_connections_action_help);
        // Kept before startNext consumes the start, so help's result can later be delivered
        // against it.
        Intent helpIntent = shadowOf(connections).peekNextStartedActivityForResult().intent;
        HelpActivity help = startNext(connections, HelpActivity.class);

        // Moves the party's end a minute into the past.
        writeParty(Instant.now().minusSeconds(60));
        // Advances the looper five minutes so delayed work falls due and finds the party over.
        idleFor(Duration.ofMinutes(5));
        assertEquals(text(R.string.error_dialog_party_ended_text), dialogText());
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(help.isFinishing());

        // Delivers help's result to the connections screen, after which the test expects no party
        // registered and onboarding started again.
        shadowOf(connections).receiveResult(helpIntent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        assertFalse(BackendService.getInstance().isAnyPartyRegistered());
        assertEquals(OnboardingActivity.class.getName(), shadowOf(connections).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void imprintOpensFromTheCopyrightTextAndUpClosesIt() {
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        onboarding.getWindow().getDecorView().findViewsWithText(found, text(R.string.onboarding_copyright_text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ImprintActivity imprint = startNext(onboarding, ImprintActivity.class);

        assertEquals(text(R.string.imprint_activity_title), imprint.getTitle().toString());
        found.clear();
        imprint.getWindow().getDecorView().findViewsWithText(found, text(R.string.imprint_text), View.FIND_VIEWS_WITH_TEXT);
        // The imprint text appears exactly once on the imprint screen.
        assertEquals(1, found.size());
        imprint.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(imprint.isFinishing());
    }
}
