/*
 * Shows the user's conversations at the current party: a non-empty result from BackendService
 * switches the screen to a list layout backed by ConnectionsAdapter, an empty one to the help
 * layout with the user's own heart number. Fetches start from onStart, from a pull on the swipe
 * container and from every non-typing push, and the activity listens to PushService only between
 * onStart and onStop. Typing pushes only flip the flag on the matching connection and refresh the
 * list through a Handler. Rows, the compose action and the help action open screens whose
 * RESULT_FIRST_USER result resets the app to onboarding.
 */
package com.lanlalin.singleparty;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlalin.singleparty.models.RetrievedConnection;

import java.util.ArrayList;

/**
 * The ConnectionsActivity is a jointly used Activity for no/only-help-screen and connections.
 */

public class ConnectionsActivity extends PartyWatchdogActivity implements
        BackendPartyConnectionsInterface,
        AdapterView.OnItemClickListener,
        NotificationHandler {

    protected static final String TAG = "ConnectionsActivity";
    /**
     * One request code shared by the chat, compose and help screens, so onActivityResult handles
     * all of them alike.
     */
    private static final int CHAT_RESULT_ID = 500;

    SwipeRefreshLayout swipeContainer;
    ListView listView;
    TextView heartNumberTextView;
    TextView yourNumberTextView;
    ConnectionsAdapter adapter;
    AlertDialog currentAlertDialog;

    Handler listRefreshHandler;
    /**
     * Posted to listRefreshHandler, which is bound to the thread that ran onCreate, so the adapter
     * is notified on that thread whichever thread delivers the push.
     */
    Runnable listRefreshRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a registered party no adapter, handler or title is set up here, and onStart
        // skips registering and fetching as well.
        if (isAnyPartyRegistered()) {
            // set title to location name
            setTitle(BackendService.getInstance().getPartyLocationName());

            adapter = new ConnectionsAdapter(this);
            listRefreshHandler = new Handler();
            listRefreshRunnable = new Runnable() {
                @Override
                public void run() {
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "OnDestroy()");
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (isAnyPartyRegistered()) {
            // subscribe once to the PushService
            PushService.getInstance().registerHandler(this);

            // this will set the list
            retrieveConnections();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unregister from the PushService
        PushService.getInstance().unregisterHandler(this);
    }

    /**
     * Connections arrive later in onPartyConnectionsReceived; only a NetworkException thrown at
     * once is handled here, by showing a dialog and stopping the pull spinner.
     */
    void retrieveConnections() {
        try {
            BackendService.getInstance().retrieveConnections(this, this);
        } catch (BackendService.NetworkException e) {
            showNetworkErrorDialog();
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_connections, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public void onComposeAction(MenuItem menuItem) {
        if (isPartyStillInRange()) {
            Intent chatIntent = new Intent(this, ChatActivity.class);
            startActivityForResult(chatIntent, CHAT_RESULT_ID);
        } else {
            showPartyNotInRangeDialog();
        }
    }

    public void onHelpAction(MenuItem menuItem) {
        Intent helpIntent = new Intent(ConnectionsActivity.this, HelpActivity.class);
        startActivityForResult(helpIntent, CHAT_RESULT_ID);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // call chat view here
        Intent chatIntent = new Intent(this, ChatActivity.class);
        // The position indexes the adapter's list directly; the chat partner is the side of the
        // connection that is not the logged-in user, compared by user id.
        RetrievedConnection conn = adapter.getData().get(position);
        if (conn.getFromUserId().intValue() == BackendService.getInstance().getUserId().intValue()) {
            // I wrote this
            chatIntent.putExtra("userId", conn.getToUserId());
            chatIntent.putExtra("userNumber", conn.getToUserNumber());
        } else {
            chatIntent.putExtra("userId", conn.getFromUserId());
            chatIntent.putExtra("userNumber", conn.getFromUserNumber());
        }
        startActivityForResult(chatIntent, CHAT_RESULT_ID);
    }

    @Override
    public void onPartyConnectionsReceived(ArrayList<RetrievedConnection> connections, String error) {
        Log.d(TAG, "Connection received callback");
        // On an error the current list and layout stay as they are; only the spinner stops.
        if (error != null && (!error.isEmpty())) {
            Log.e(TAG, "ConnectionsReceived error: " + error);
            BackendService.getInstance().sendErrorLog(this, TAG, "ConnectionsReceived error: " + error);
            if (swipeContainer != null) {
                swipeContainer.setRefreshing(false);
            }
        } else {
            // The layout is set on every successful fetch, so a list that becomes empty falls back
            // to the help screen and the reverse; setContentView creates new views, which is why
            // the list and swipe container are looked up again each time.
            if (isAnyPartyRegistered()) {
                if (!connections.isEmpty()) {
                    setToListView();
                } else {
                    setToHelpView();
                }
                if (adapter != null) {
                    Log.d(TAG, "Updating table data");
                    // The adapter keeps the received list itself, so typing flags later set in
                    // onPushReceived change these same connection objects.
                    adapter.setData(connections);
                    adapter.notifyDataSetChanged();
                }
                if (swipeContainer != null) {
                    swipeContainer.setRefreshing(false);
                }
            }
        }
    }

    @Override
    public void onPushReceived(Boolean isTypingNotification, Boolean isTyping, Integer fromUserId, Integer toUserId) {
        if (isAnyPartyRegistered()) {
            RetrievedConnection connection = null;
            // Finds the connection whose partner, the side that is not the logged-in user, sent
            // the push; with no match a message push still triggers the refetch below.
            for (RetrievedConnection conn : adapter.getData()) {
                Integer userId = (conn.getFromUserId().intValue() != BackendService.getInstance().getUserId().intValue()) ? conn.getFromUserId() : conn.getToUserId();
                if (userId.intValue() == fromUserId.intValue()) {
                    connection = conn;
                    break;
                }
            }
            if (isTypingNotification) {
                if (connection != null) {
                    connection.setTyping(isTyping);
                    listRefreshHandler.post(listRefreshRunnable);
                }
            } else {
                // set typing to false
                if (connection != null) {
                    connection.setTyping(false);
                    listRefreshHandler.post(listRefreshRunnable);
                }
                // Any non-typing push triggers a full refetch, which replaces the adapter's data.
                retrieveConnections();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case CHAT_RESULT_ID : {
                // RESULT_FIRST_USER is the reset signal. Any other result, including a cancel,
                // leaves the app as it is.
                if (resultCode == RESULT_FIRST_USER) {
                    Log.d(TAG, "Reset app signal from ChatActivity!");
                    resetApp();
                }
                break;
            }
            // Any request code other than CHAT_RESULT_ID is logged, sent to the backend error log
            // and resets the app.
            default: {
                Log.e(TAG, "Unkown return code in onActivityResult()!");
                BackendService.getInstance().sendErrorLog(this, TAG, "Unkown return code in onActivityResult()!");
                showUnknownErrorDialogAndResetApp();
            }
        }
    }

    /**
     * An open dialog is dismissed first, then the stored party and user are dropped in
     * BackendService before onboarding starts and this screen finishes.
     */
    @Override
    protected void resetApp() {
        if (currentAlertDialog != null) {
            currentAlertDialog.dismiss();
            currentAlertDialog = null;
        }
        BackendService.getInstance().invalidateCurrentPartyAndUser();
        Log.d(TAG, "Resetting App!");
        Intent intent = new Intent(this, OnboardingActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected String getSubclassLogTag() {
        return TAG;
    }

    private void setToHelpView() {
        setContentView(R.layout.activity_help);
        heartNumberTextView = (TextView) findViewById(R.id.help_heart_number);
        yourNumberTextView = (TextView) findViewById(R.id.help_main_1);
        // Show own random heart number
        Integer userNumber = BackendService.getInstance().getUserNumber();
        // Without an own number there is nothing to show, so the app is reset and the rest of the
        // help setup is skipped.
        if (userNumber == null) {
            resetApp(); // something went wrong!
            return;
        }
        String userNumberString = BackendService.getInstance().getUserNumber().toString();
        heartNumberTextView.setText(userNumberString);
        yourNumberTextView.setText(getString(R.string.help_write_number_a) + " " + userNumberString + " " + getString(R.string.help_write_number_b));

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        initSwipeContainer(swipeContainer);
    }

    private void setToListView() {
        setContentView(R.layout.activity_connections);
        listView = (ListView) findViewById(R.id.connections_list_view);
        // Each switch to the list layout attaches the same adapter to the new ListView, so its
        // data carries over.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        initSwipeContainer(swipeContainer);
    }

    /**
     * A pull only triggers a fetch; the spinner is stopped in onPartyConnectionsReceived, or in
     * retrieveConnections when there is no network.
     */
    private void initSwipeContainer(SwipeRefreshLayout swipeLayout) {
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                retrieveConnections();
            }
        });
        // Configure the refreshing colors
        swipeLayout.setColorSchemeResources(android.R.color.holo_purple,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }
}
