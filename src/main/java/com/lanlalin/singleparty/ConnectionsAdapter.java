/*
 * Turns each connection in its list into a row showing the partner's heart number, the last
 * message text, a short timestamp, an unread badge and a typing indicator. The list is set from
 * outside through setData and read back through getData, and the activity changes typing flags on
 * those stored objects. The partner side is chosen by comparing user numbers with the logged-in
 * user's number from BackendService.
 */
package com.lanlalin.singleparty;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlalin.singleparty.models.RetrievedConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/*
 * The Adapter instance is a translator and provides access to the view items in the list.
 */

public class ConnectionsAdapter extends BaseAdapter {

    protected static final String TAG = "ConnectionsAdapter";
    private static LayoutInflater inflater = null;
    /**
     * Day.month and 24-hour time with no year; one instance shared by all adapters.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM HH:mm");

    private ArrayList<RetrievedConnection> data = new ArrayList<RetrievedConnection>();

    public ConnectionsAdapter(Activity a) {
        super();
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<RetrievedConnection> getData() {
        return data;
    }
    public void setData(ArrayList<RetrievedConnection> data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    /**
     * Gives back the position itself, not the connection; the activity reads connections through
     * getData instead.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View resultView = view;
        // Every row uses the same layout, so a recycled view is reused and only a null view is
        // inflated.
        if (view == null) {
            resultView = inflater.inflate(R.layout.list_item_connections, null);
        }
        TextView numberView = (TextView) resultView.findViewById(R.id.connections_heart_number);
        TextView badgeView = (TextView) resultView.findViewById(R.id.connections_heart_badge);
        TextView messageView = (TextView) resultView.findViewById(R.id.connections_message);
        TextView timestampView = (TextView) resultView.findViewById(R.id.connections_timestamp);
        TextView typingIndicatorView = (TextView) resultView.findViewById(R.id.connections_typing_indicator);

        RetrievedConnection conn = data.get(position);
        Integer number = null;

        // When my own number is the sender the partner is the receiver, otherwise the sender; for
        // example a connection from 17 to 42 with my number 17 shows 42.
        if (conn.getFromUserNumber().intValue() == BackendService.getInstance().getUserNumber().intValue()) {
            // I wrote that, display partner ID
            number = conn.getToUserNumber();
        } else {
            // Someone else is chatting with me
            number = conn.getFromUserNumber();
        }
        numberView.setText(number.toString());
        messageView.setText(conn.getMessageContent());
        timestampView.setText(simpleDateFormat.format(conn.getTimestamp()));

        if (conn.getUnreadCount() > 0) {
            badgeView.setText(conn.getUnreadCount().toString());
            badgeView.setVisibility(View.VISIBLE);
        } else {
            // The badge text is reset so a recycled row does not keep another connection's count
            // while hidden.
            badgeView.setText("0");
            badgeView.setVisibility(View.GONE);
        }

        // Update Typing View
        if (conn.getTyping()) {
            typingIndicatorView.setVisibility(View.VISIBLE);
        } else {
            typingIndicatorView.setVisibility(View.GONE);
        }

        return resultView;
    }
}
