/*
 * Callback delivering an ArrayList of RetrievedMessage models with an error string.
 */
package com.lanlalin.singleparty;

import com.lanlalin.singleparty.models.RetrievedMessage;

import java.util.ArrayList;

interface BackendRetrieveMessegeInterface {

    void onMessagesReceived(ArrayList<RetrievedMessage> messages, String error);
}
