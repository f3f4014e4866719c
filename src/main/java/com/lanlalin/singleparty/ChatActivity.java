/*
 * Runs a one-to-one chat screen. The partner is identified by a displayed user number and a
 * backend user id, and the screen loads history in blocks of 50, sends messages and reports typing
 * state through BackendService. onCreate takes the number and id from the intent or from saved
 * state; with no number it opens NewChatActivity first. The chosen number is used for a typing
 * notification whose response supplies the partner's id, and that id starts the first message
 * load. Backend and push results come back through the implemented callback methods. A flag, a
 * lock object and a delayed Runnable share the typing state, so a "not typing" notice follows 10
 * seconds after the last edit.
 */
package com.lanlalin.singleparty;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.lanlalin.singleparty.models.Message;
import com.lanlalin.singleparty.models.RetrievedMessage;
import com.lanlalin.singleparty.models.SendMessageResponse;

import java.util.ArrayList;

/**
 * Serves as the callback target for its own backend requests (messages, blocking, sending, typing)
 * and as a push handler while started.
 */
public class ChatActivity extends PartyWatchdogActivity implements BackendRetrieveMessegeInterface,
        BackendBlockUserInterface, BackendSendMessageInterface, BackendTypingNotificationInterface, NotificationHandler {
    protected static final String TAG = "ChatActivity";
    private static final String SAVED_INSTANCE_STATE_USER_NUMBER = "USER_NUMBER";
    private static final String SAVED_INSTANCE_STATE_USER_ID = "USER_ID";
    /**
     * Request code for NewChatActivity; onActivityResult treats any other code as an error and
     * resets the app.
     */
    private static final int NEW_CHAT_RESULT_ID = 500;
    /**
     * Block size for every message fetch, whether it loads older or newer messages.
     */
    private static final int NUM_MESSAGES_ON_LOAD = 50;
    /**
     * Quiet period in milliseconds before "not typing" is sent: 10 seconds after the last text
     * change.
     */
    private static final int NUM_MILLISECONDS_TO_WAIT_FOR_NOT_TYPING = 10000;
    private ChatAdapter adapter;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Backend id of the chat partner; -1 or null means not yet known, which keeps the progress bar
     * shown and blocks sending.
     */
    private Integer userId;
    /**
     * Partner number shown as the title and used for typing notifications; negative means no
     * partner has been chosen yet.
     */
    private Integer userNumber;
    private EditText editText;
    /**
     * Last first-visible list index; starting at Integer.MAX_VALUE makes the first arrival at
     * index 0 count as a scroll up to the top.
     */
    private Integer savedFirstVisibleItem;
    private ImageButton sendButton;
    /**
     * Message sent but not yet confirmed by onMessageSent; its text is restored to the input if
     * sending fails.
     */
    private Message pendingMessage;
    private Handler sendNotTypingHandler;
    private Runnable sendNotTypingRunnable;
    /**
     * True from the first keystroke of a typing burst until "not typing" is sent, so "typing" goes
     * out once per burst.
     */
    private Boolean isSendNotTypingScheduledOrRunning = false;
    /**
     * Lock shared by sendTyping and the delayed runnable around the typing flag and the handler
     * callbacks.
     */
    private final Object sendNotTypingRunnableSemaphore = new Object();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        Intent myIntent = getIntent();
        // Both extras default to -1, which the rest of the class reads as "unknown".
        userId = myIntent.getIntExtra("userId", -1);
        userNumber = myIntent.getIntExtra("userNumber", -1);
        // Saved state is consulted only when the intent carries no number, for example when the
        // activity is recreated after NewChatActivity supplied the number.
        if (userNumber < 0 && savedInstanceState != null) {
            userNumber = savedInstanceState.getInt(SAVED_INSTANCE_STATE_USER_NUMBER, -1);
            userId = savedInstanceState.getInt(SAVED_INSTANCE_STATE_USER_ID, -1);
        }
        // Does nothing while the number is still negative; the title is set again once
        // NewChatActivity returns a number.
        setTitleWithTypingIndicator(false);

        // Set up the action bar.
        try {
            // If the action bar can't be configured, the activity reports the error and ends with
            // RESULT_CANCELED before any list or listener is set up.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            Log.e(TAG, "Error while setting ActionBar DisplayHomeAsUpEnabled");
            BackendService.getInstance().sendErrorLog(this, TAG, "Error while setting ActionBar DisplayHomeAsUpEnabled");
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent);
            finish();
            return;
        }

        listView = (ListView) findViewById(R.id.chat_list_view);
        // Stacking from the bottom shows the newest messages at the bottom, and normal transcript
        // mode follows new rows only while the bottom row is visible.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setStackFromBottom(true);
        adapter = new ChatAdapter(this);
        listView.setAdapter(adapter);
        // Makes the first scroll that reaches index 0 trigger a fetch, because 0 < MAX_VALUE.
        savedFirstVisibleItem = Integer.MAX_VALUE;
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(visibleItemCount > 0 && totalItemCount > 0) {
                    if (firstVisibleItem == 0) {
                        // Without a first message that has an id there is no anchor for an older
                        // block, so nothing is fetched.
                        if(adapter == null || adapter.getData() == null || adapter.getData().get(0) == null || adapter.getData().get(0).getMessageId() == null) {
                            return;
                        }
                        // Fetches only on moving to index 0 from a larger index. For example, a
                        // scroll from 3 to 0 fetches, and later onScroll calls that stay at 0
                        // don't, because savedFirstVisibleItem is then 0.
                        if(firstVisibleItem < savedFirstVisibleItem) {
                            Log.d(TAG, "First item in List reached after scroll up -> fetching previous messages...");
                            try {
                                // Uses the oldest loaded message id as the anchor, so the backend
                                // returns up to 50 messages before it.
                                retrieveMessagesPrecedingBlock(adapter.getFirstItem().getMessageId());
                            } catch (NullPointerException e) {
                                if(adapter != null) {
                                    adapter.removeAllMessages();
                                }
                                retrieveMessagesPrecedingBlockFromMaxPossibleId();
                            }
                        }
                    }
                    savedFirstVisibleItem = firstVisibleItem;
                }
            }
        });

        sendButton = (ImageButton) findViewById(R.id.chat_send_message_button);
        progressBar = (ProgressBar) findViewById(R.id.chat_progress_bar);
        editText = (EditText) findViewById(R.id.chat_message_edit_text);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any non-empty text, even only spaces, counts as typing. The send button is
                // enabled only for text with a non-space character, so "  " sends a typing notice
                // but leaves the button disabled.
                String text = editable.toString();
                boolean isEditableNotEmpty = !text.isEmpty();
                sendTyping(isEditableNotEmpty);
                if(isEditableNotEmpty) {
                    boolean isTextNotBlank = !text.trim().isEmpty();
                    sendButton.setEnabled(isTextNotBlank);
                    sendButton.setClickable(isTextNotBlank);
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setClickable(false);
                }
            }
        });

        // Created in onCreate, so the delayed runnable runs on the main thread's looper.
        sendNotTypingHandler = new Handler();
        sendNotTypingRunnable = new Runnable() {
            @Override
            public void run() {
                // Clears the flag before sending "not typing" so the next keystroke starts a new
                // burst. Exceptions are swallowed because the runnable can fire after the activity
                // has gone away.
                synchronized (sendNotTypingRunnableSemaphore) {
                    try {
                        Log.d(TAG, "running delayed non-typing thread...");
                        isSendNotTypingScheduledOrRunning = false;
                        sendTyping(false);
                    } catch (Exception e) {
                        Log.e(TAG, "Error while performing delayed thread - perhaps the activity doesn't exist any more!");
                    }
                }
            }
        };

        // No partner number yet: the result of NewChatActivity is handled in onActivityResult
        // under NEW_CHAT_RESULT_ID.
        if (userNumber < 0) {
            Log.d(TAG, "No user number -> starting new chat");
            Intent newChatIntent = new Intent(this, NewChatActivity.class);
            startActivityForResult(newChatIntent, NEW_CHAT_RESULT_ID);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Push handling is active only between onStart and onStop.
        PushService.getInstance().registerHandler(this);
        // With a known id, the newest block is reloaded on every start. Without one, the spinner
        // stays until onTypingNotificationResponse delivers the id.
        if(userId != null && userId > 0) {
            hideProgressBar();
            retrieveMessagesPrecedingBlockFromMaxPossibleId();
        } else {
            showProgressBar();
        }
    }

    @Override
    protected void onStop() {
        PushService.getInstance().unregisterHandler(this);
        // remove all pending delayed not-typing callbacks; an open typing burst ends now
        sendNotTypingHandler.removeCallbacks(sendNotTypingRunnable);
        // Sends "not typing" only if a typing burst was announced, since the timer that would have
        // sent it was just removed.
        if (isSendNotTypingScheduledOrRunning) {
            sendTyping(false);
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only valid values are saved; a missing key reads back as -1 in onCreate.
        if(userNumber != null && userNumber >= 0) {
            savedInstanceState.putInt(SAVED_INSTANCE_STATE_USER_NUMBER, userNumber);
        }
        if(userId != null && userId > 0) {
            savedInstanceState.putInt(SAVED_INSTANCE_STATE_USER_ID, userId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        switch (item.getItemId()) {
            // The Up button leaves the chat with RESULT_CANCELED.
            case android.R.id.home:
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_CANCELED, resultIntent);
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case NEW_CHAT_RESULT_ID:
                if (resultCode == Activity.RESULT_OK) {
                    // If the party registration is gone by the time a number is chosen, the chat
                    // ends with a dialog and an app reset.
                    if (!isAnyPartyRegistered()) {
                        showPartyEndedDialogAndResetApp();
                        return;
                    }
                    Log.d(TAG, "Activity result: ok");
                    // NewChatActivity returns the chosen partner number in the "number" extra.
                    userNumber = data.getIntExtra("number", -1);
                    if(userNumber < 0) {
                        Log.e(TAG, "Activity result - User number is negative!");
                        showUnknownErrorDialogAndResetApp();
                        BackendService.getInstance().sendErrorLog(this, TAG, "Activity result - User number is negative!");
                        return;
                    }
                    // Choosing one's own number is treated as an error and resets the app.
                    if (userNumber.intValue() == BackendService.getInstance().getUserNumber().intValue()) {
                        Log.e(TAG, "Activity result - Typed number is the own number!");
                        BackendService.getInstance().sendErrorLog(this, TAG, "Activity result - Typed number is the own number!");
                        showUnknownErrorDialogAndResetApp();
                        return;
                    }
                    setTitleWithTypingIndicator(false);
                    try {
                        // Calls the backend directly rather than through sendTyping, so the flag
                        // and the 10-second timer are untouched. The response to this call
                        // supplies the partner's user id.
                        BackendService.getInstance().sendTypingNotification(this, this, userNumber, true);
                    } catch (BackendService.NetworkException e) {
                        showNetworkErrorDialog();
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.d(TAG, "Activity result: cancel");
                    Intent i = new Intent();
                    setResult(Activity.RESULT_CANCELED, i);
                    finish();
                } else if (resultCode == Activity.RESULT_FIRST_USER) {
                    resetApp();
                } else {
                    Log.e(TAG, "Unknown Activity result!");
                    showUnknownErrorDialogAndResetApp();
                    BackendService.getInstance().sendErrorLog(this, TAG, "Unknown Activity result!");
                }
                break;
            default:
                Log.e(TAG, "Unknown chat result id!");
                showUnknownErrorDialogAndResetApp();
                BackendService.getInstance().sendErrorLog(this, TAG, "Unknown chat result id!");
                break;
        }
    }

    /**
     * For example, number 42 with isTyping true gives the title "42 (" + the typing-indicator
     * string + ")". The setTitle call is posted to the main looper, so this method can be called
     * from whichever thread delivers a callback.
     */
    private void setTitleWithTypingIndicator(Boolean isTyping) {
        if (userNumber >= 0) {
            final String title;
            if (isTyping) {
                title = userNumber.toString()+" ("+getString(R.string.chat_typing_indicator)+")";
            } else {
                title = userNumber.toString();
            }
            Handler mainHandler = new Handler(getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    setTitle(title);
                }
            };
            mainHandler.post(myRunnable);
        }
    }

    /**
     * Takes a MenuItem so it can serve as a menu click handler. The party must still be registered
     * and in range before the confirmation dialog appears.
     */
    public void onBlockAction(MenuItem item) {
        if (!isAnyPartyRegistered()) {
            showPartyEndedDialogAndResetApp();
        } else if (!isPartyStillInRange()) {
            showPartyNotInRangeDialog();
        } else {
            // The block action sits on the dialog's negative button; cancel is the neutral button
            // and only closes the dialog.
            new AlertDialog.Builder(this).setTitle(R.string.chat_dialog_block_request_title)
                    .setMessage(R.string.chat_dialog_block_request_text)
                    .setNegativeButton(R.string.chat_dialog_block_request_button_block, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            blockUser();
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    void blockUser() {
        try {
            // The outcome arrives in onBlockUserResponse.
            BackendService.getInstance().blockUser(this, this, userId);
        } catch (BackendService.NetworkException e) {
            showNetworkErrorDialog();
        }
    }

    void showProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The typing=true path sends a notice only for the first keystroke of a burst, and every
     * keystroke pushes the "not typing" timer 10 seconds later. For example, edits at 0 s, 3 s and
     * 5 s send "typing" once at 0 s and "not typing" at 15 s.
     */
    synchronized void sendTyping(Boolean isTyping) {
        if(isAnyPartyRegistered()) {
            if (isTyping) {
                synchronized (sendNotTypingRunnableSemaphore) {
                    if (!isSendNotTypingScheduledOrRunning) {
                        isSendNotTypingScheduledOrRunning = true;
                        Log.d(TAG, "Sending typing notification");
                        try {
                            BackendService.getInstance().sendTypingNotification(this, this, userNumber, true);
                        } catch (BackendService.NetworkException e) {
                            // On a network failure it returns before scheduling the timer, while
                            // the flag stays true.
                            return;
                        }
                    }

                    // Removing the callback before re-posting keeps at most one pending "not
                    // typing" runnable.
                    sendNotTypingHandler.removeCallbacks(sendNotTypingRunnable);
                    sendNotTypingHandler.postDelayed(sendNotTypingRunnable, NUM_MILLISECONDS_TO_WAIT_FOR_NOT_TYPING);
                }

            } else {
                Log.d(TAG, "Sending non-typing notification");
                // An explicit "not typing" cancels the pending timer and ends the burst, so the
                // runnable won't send a second one.
                sendNotTypingHandler.removeCallbacks(sendNotTypingRunnable);
                isSendNotTypingScheduledOrRunning = false;
                synchronized (sendNotTypingRunnableSemaphore) {
                    //send non-typing notification
                    try {
                        BackendService.getInstance().sendTypingNotification(this, this, userNumber, false);
                    } catch(BackendService.NetworkException e){
                        //ignore
                    }
                }
            }
        }
    }

    /**
     * Takes a View so it can be bound as a click handler from the layout. It needs a known partner
     * id, a registered party in range and enabled location.
     */
    public void onSendAction(View view) {
        if(userId == null || userId <= 0) {
            Log.e(TAG, "Error: userID is below 0!");
            BackendService.getInstance().sendErrorLog(this, TAG, "Error: userID is below 0!");
            return;
        }
        if (!isAnyPartyRegistered()) {
            showPartyEndedDialogAndResetApp();
        } else if (!isPartyStillInRange()) {
            showPartyNotInRangeDialog();
        } else if(!((FlirtPartyApplication) getApplication()).getLocationService().isLocationEnabled()) {
            showPartyNotInRangeDialog();
            BackendService.getInstance().sendErrorLog(this, TAG, "location problem in onSendAction() -> Location: "+((FlirtPartyApplication) getApplication()).getLocationService().getLastValidLocation() + " SystemClock nanos: " + SystemClock.elapsedRealtimeNanos());
        } else {
            String messageText = editText.getText().toString();
            // An empty field sends nothing; blank text already leaves the button disabled.
            if (messageText.isEmpty()) {
                return;
            }

            Message msg = new Message();
            msg.setFromUserId(BackendService.getInstance().getUserId());
            msg.setMessageContent(messageText);
            msg.setToUserId(userId);

            try {
                // If this throws a NetworkException the text stays in the input field and no
                // temporary message is added.
                BackendService.getInstance().sendMessage(this, this, msg);
            } catch (BackendService.NetworkException e) {
                showNetworkErrorDialog();
                return;
            }

            Log.d(TAG, "Message has been sent");
            // The message stays pending until onMessageSent. Meanwhile a temporary entry shows it
            // in the list until fetched messages replace it.
            setPendingMessage(msg);
            adapter.addTemporaryMessage(messageText, userId);
            adapter.notifyDataSetChanged();
            // Clearing the field runs the text watcher, which sends "not typing" and disables the
            // send button.
            editText.setText("");
        }
    }

    @Override
    public void onTypingNotificationResponse(Integer userIdFromResponse, String error) {
        Log.d(TAG, "Typing notification response callback");
        if(isAnyPartyRegistered()) {
            // Server errors are mapped to dialogs by handleErrorMessage.
            if (error != null && !error.isEmpty()) {
                handleErrorMessage(error);
            } else if (userIdFromResponse != null && userIdFromResponse > 0) {
                // Only the first response that supplies an id is used; the id then starts the
                // first message load and hides the spinner.
                if(userId == null || userId <= 0) {
                    userId = userIdFromResponse;
                    if(userId != null && userId > 0) {
                        hideProgressBar();
                        retrieveMessagesPrecedingBlockFromMaxPossibleId();
                    } else {
                        showProgressBar();
                    }
                }
            } else {
                Log.e(TAG, "User id from typing notification response is negative!");
                BackendService.getInstance().sendErrorLog(this, TAG, "User id from typing notification response is negative!");
                showUnknownErrorDialogAndResetApp();
            }
        }
    }

    @Override
    public void onMessagesReceived(final ArrayList<RetrievedMessage> messages, String error) {
        Log.d(TAG, "Messages received callback");
        if(isAnyPartyRegistered()) {
            if (error != null && !error.isEmpty()) {
                handleErrorMessage(error);
            } else {
                // Opening the messages clears this partner's pending notifications.
                PushService.getInstance().clearNotificationsForUser(userId);
                if(!messages.isEmpty()) {
                    final Integer firstVisiblePosition = listView.getFirstVisiblePosition();
                    boolean needToScroll = false;
                    // Compares the id of the last visible row with the first message of the batch.
                    // For example, visible id 120 and a batch starting at 70 means an older block
                    // was loaded, so the view is kept in place. A batch starting at 130 gives a
                    // plain refresh, and transcript mode follows it.
                    if( !adapter.isEmpty() && !messages.isEmpty() ) {
                        Integer lastVisibleMessageId = adapter.getData().get(listView.getLastVisiblePosition()).getMessageId();
                        if(lastVisibleMessageId > messages.get(0).getMessageId()){
                            needToScroll = true;
                        }
                    }
                    Log.d(TAG, "Updating table data");
                    // Temporary sent messages are dropped before real data is merged, so a sent
                    // message doesn't appear twice.
                    adapter.removeAllTemporaryMessages();
                    adapter.addData(messages);
                    if(needToScroll){
                        // Shifts the selection by the batch size so the same rows stay in view.
                        // For example, first visible 0 plus 50 prepended rows selects row 50.
                        listView.post(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                listView.setSelection(firstVisiblePosition + messages.size());
                            }
                        });
                        // After 100 ms the list scrolls 70 pixels toward the top over 700 ms, so
                        // part of the newly loaded older block comes into view.
                        listView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listView.smoothScrollBy(-70, 700);
                            }
                        }, 100L);
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onMessageSent(SendMessageResponse response, String error) {
        Log.d(TAG, "Sent message response received.");
        if(isAnyPartyRegistered()) {
            // On failure the unsent text is put back at the start of the input, followed by two
            // blank lines, and its temporary row is removed. A NullPointerException here means
            // there was no pending message, and only the error handling runs.
            if (error != null && !error.isEmpty()) {
                try {
                    editText.getText().insert(0, getPendingMessage().getMessageContent() + "\n\n");
                    setPendingMessage(null);
                    adapter.removeAllTemporaryMessages();
                } catch(NullPointerException e) { // no pending message
                    // do nothing
                }
                handleErrorMessage(error);
            } else {
                // On success only messages after the newest loaded id are fetched. With no loaded
                // message or id, the list is rebuilt from the newest block.
                setPendingMessage(null);
                try {
                    retrieveMessagesSubsequentBlock(adapter.getLastItem().getMessageId());
                } catch (NullPointerException e) {
                    if (adapter != null) {
                        adapter.removeAllMessages();
                    }
                    retrieveMessagesPrecedingBlockFromMaxPossibleId();
                }
            }
        }
    }

    @Override
    public void onBlockUserResponse(Boolean isUserBlocked, String error) {
        Log.d(TAG, "Block user response received.");
        if(isAnyPartyRegistered()) {
            // A reported error shows a dialog but keeps the app running. A response that says the
            // user isn't blocked resets the app.
            if (error != null && !error.isEmpty()) {
                Log.e(TAG, "Blocking error occured: " + error);
                BackendService.getInstance().sendErrorLog(this, TAG, "Blocking error occured: " + error);
                showUnknownErrorDialog();
            } else {
                if (!isUserBlocked) {
                    Log.e(TAG, "Blocking error occured - isUserBlocked: false!");
                    BackendService.getInstance().sendErrorLog(this, TAG, "Blocking error occured - isUserBlocked: false!");
                    showUnknownErrorDialogAndResetApp();
                } else {
                    showSimpleDialogAndCloseActivity(R.string.chat_dialog_block_success_title, R.string.chat_dialog_block_success_text);
                }
            }
        }
    }

    @Override
    public void onPushReceived(Boolean isTypingNotification, Boolean isTyping, Integer fromUserId, Integer toUserId) {
        // Ignores pushes from anyone other than the current partner. A typing push only updates
        // the title; a message push clears the typing marker and fetches newer messages.
        if(isAnyPartyRegistered() && fromUserId.intValue() == userId.intValue()) {
            if (isTypingNotification) {
                setTitleWithTypingIndicator(isTyping);
            } else {
                setTitleWithTypingIndicator(false);
                try {
                    retrieveMessagesSubsequentBlock(adapter.getLastItem().getMessageId());
                } catch (NullPointerException e) {
                    if (adapter != null) {
                        adapter.removeAllMessages();
                    }
                    retrieveMessagesPrecedingBlockFromMaxPossibleId();
                }
            }
        }
    }

    /**
     * Closes any open dialog from the base class and ends with RESULT_FIRST_USER, the same code
     * NewChatActivity uses to ask for a reset.
     */
    @Override
    protected void resetApp() {
        if (currentAlertDialog != null) {
            currentAlertDialog.dismiss();
            currentAlertDialog = null;
        }

        Log.d(TAG, "Resetting App!");
        Intent i = new Intent();
        setResult(Activity.RESULT_FIRST_USER, i);
        finish();
    }

    @Override
    protected String getSubclassLogTag() {
        return TAG;
    }

    /**
     * Integer.MAX_VALUE as the anchor makes a "preceding" request return the newest block.
     */
    private void retrieveMessagesPrecedingBlockFromMaxPossibleId() {
        retrieveMessages(Integer.MAX_VALUE, NUM_MESSAGES_ON_LOAD, true);
    }

    private void retrieveMessagesPrecedingBlock(Integer fromMessageId) {
        retrieveMessages(fromMessageId, NUM_MESSAGES_ON_LOAD, true);
    }

    private void retrieveMessagesSubsequentBlock(Integer fromMessageId) {
        retrieveMessages(fromMessageId, NUM_MESSAGES_ON_LOAD, false);
    }

    private void retrieveMessages(Integer fromMessageId, Integer count, boolean preceding) {
        try {
            // The boolean picks the direction relative to fromMessageId; descending sort is always
            // requested. Results arrive in onMessagesReceived.
            BackendService.getInstance().retrieveMessages(this, this, userId, fromMessageId, count, preceding?BackendService.MsgDirection.PRECEDING:BackendService.MsgDirection.SUBSEQUENT, BackendService.Sort.DESC);
        } catch (BackendService.NetworkException e) {
            showNetworkErrorDialog();
        }
    }

    private void handleErrorMessage(String error) {
        if (error != null && !error.isEmpty()) {
            // Matches exact server error texts. The three known block and no-user cases close the
            // chat with a dialog, and any other text resets the app.
            switch (error) {
                case "You have blocked this user":
                    Log.d(TAG, "You have blocked this user!");
                    showSimpleDialogAndCloseActivity(R.string.chat_dialog_block_success_title, R.string.chat_dialog_block_success_text);
                    break;
                case "This user has blocked you":
                    Log.d(TAG, "This user has blocked you!");
                    showSimpleDialogAndCloseActivity(R.string.chat_dialog_block_you_title, R.string.chat_dialog_block_you_text);
                    break;
                case "Target user number not set":
                    Log.d(TAG, "There is no such user!");
                    showSimpleDialogAndCloseActivity(R.string.chat_dialog_no_user_title, R.string.chat_dialog_no_user_text);
                    break;
                default:
                    Log.e(TAG, "Unknown error: " + error);
                    BackendService.getInstance().sendErrorLog(this, TAG, "Unknown error: " + error);
                    showUnknownErrorDialogAndResetApp();
                    break;
            }
        } else {
            Log.e(TAG, "Error is null or empty!");
            BackendService.getInstance().sendErrorLog(this, TAG, "Error is null or empty!");
        }
    }

    private synchronized Message getPendingMessage() {
        return pendingMessage;
    }

    /**
     * The send button follows whether a message is pending. In onSendAction the following
     * setText("") runs the text watcher, which disables it again. On a send error the restored
     * text runs the watcher first, and setPendingMessage(null) then disables the button.
     */
    private synchronized void setPendingMessage(Message message) {
        pendingMessage = message;
        sendButton.setEnabled(pendingMessage != null);
        sendButton.setClickable(pendingMessage != null);
    }
}
