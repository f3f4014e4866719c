/*
 * Holds the message list for one chat screen and turns each message into a row, picking the own or
 * partner bubble layout and text color by comparing the sender with the logged-in user id from
 * BackendService. Server batches enter through addData, which merges them with the current list by
 * message id. addTemporaryMessage appends a placeholder until removeAllTemporaryMessages drops
 * such placeholders again. None of these methods calls notifyDataSetChanged, so the caller must
 * refresh the list after a change.
 */
package com.lanlalin.singleparty;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlalin.singleparty.models.RetrievedMessage;

import java.util.ArrayList;
import java.util.TreeMap;

/*
 * The Adapter instance is a translator and provides access to the view items in the list.
 */

public class ChatAdapter extends BaseAdapter {

    protected static final String TAG = "ChatAdapter";
    /**
     * Static, so each new adapter replaces the inflater used by every instance; it comes from the
     * activity passed to the constructor.
     */
    private static LayoutInflater inflater = null;

    private final Activity activity;
    private ArrayList<RetrievedMessage> data = new ArrayList<RetrievedMessage>();

    ChatAdapter(Activity a) {
        super();
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.activity = a;
    }

    public ArrayList<RetrievedMessage> getData() {
        return data;
    }
    /**
     * Keeps the given list itself, so changes made through either reference are shared.
     */
    public void setData(@NonNull ArrayList<RetrievedMessage> data) {
        this.data = data;
    }

    /**
     * Merges through a TreeMap keyed by message id, so the result is sorted by ascending id and a
     * message in newData replaces an existing one with the same id; for example ids [3, 5] plus
     * [5, 4] become [3, 4, 5] holding the new 5. The list object is refilled in place, not
     * replaced.
     */
    public synchronized void addData(ArrayList<RetrievedMessage> newData) {
        TreeMap<Integer, RetrievedMessage> dataMap = new TreeMap<Integer, RetrievedMessage>();
        for (RetrievedMessage message : data) {
            dataMap.put(message.getMessageId(), message);
        }
        for (RetrievedMessage message : newData) {
            dataMap.put(message.getMessageId(), message);
        }
        data.clear();
        data.addAll(dataMap.values());
    }

    public synchronized void addTemporaryMessage(String messageContent, int toUserId) {
        // create temporary message entry
        RetrievedMessage temp = new RetrievedMessage();
        temp.setMessageContent(messageContent);
        temp.setToUserId(toUserId);
        temp.setFromUserId(BackendService.getInstance().getUserId());
        RetrievedMessage lastMessage = null;
        if (data.size() > 0) {
            lastMessage = data.get(data.size() - 1);
        }
        // The placeholder takes the id of the current last message, for example 42 when the list
        // ends with message 42, or Integer.MAX_VALUE-1000 when the list is empty.
        temp.setMessageId(lastMessage != null ? lastMessage.getMessageId() : Integer.MAX_VALUE-1000);
        temp.setTemporary(true);

        // attach temporary message to data source
        data.add(temp);
    }

    public synchronized void removeAllTemporaryMessages() {
        ArrayList<RetrievedMessage> nextList = new ArrayList<RetrievedMessage>();
        for (RetrievedMessage msg : data) {
            if (msg.isTemporary() == false) {
                nextList.add(msg);
            }
        }
        // Swaps in a new list, so a list earlier returned by getData or passed to setData no
        // longer backs the adapter.
        data = nextList;
    }

    public synchronized void removeAllMessages() {
        data.clear();
    }


    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public synchronized RetrievedMessage getItem(int position) {
        // Only positions past the end are caught here and give null.
        if (position >= data.size()) {
            return null;
        }
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        RetrievedMessage msg = getItem(position);
        // Gives -1 both for a position past the end and for a message without an id.
        if (msg == null || msg.getMessageId() == null) {
            return -1;
        }
        return msg.getMessageId();
    }

    public RetrievedMessage getLastItem() {
        return (data.isEmpty()) ? null : getItem(data.size() - 1);
    }

    public RetrievedMessage getFirstItem() {
        return (data.isEmpty()) ? null : getItem(0);
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // With no message at the position the passed view is returned unchanged; otherwise a fresh
        // row is inflated every time and the recycled view is ignored.
        View resultView = view;
        RetrievedMessage msg = getItem(position);
        if (msg != null) {
            if (isMe(msg.getFromUserId())) {
                resultView = inflater.inflate(R.layout.list_item_chat_message_me, null);
            } else {
                resultView = inflater.inflate(R.layout.list_item_chat_message_you, null);
            }
            TextView textView = (TextView) resultView.findViewById(R.id.chat_message_text);
            textView.setText(msg.getMessageContent());
            if (isMe(msg.getFromUserId())) {
                textView.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorChatTextMe));
            } else {
                textView.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.colorChatTextPartner));
            }
        }
        return resultView;
    }

    private static boolean isMe(int id) {
        return (id == BackendService.getInstance().getUserId());
    }
}
