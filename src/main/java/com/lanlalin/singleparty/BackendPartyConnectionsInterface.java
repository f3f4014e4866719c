/*
 * Callback delivering an ArrayList of RetrievedConnection models together with an error string.
 */
package com.lanlalin.singleparty;

import com.lanlalin.singleparty.models.RetrievedConnection;

import java.util.ArrayList;

interface BackendPartyConnectionsInterface {

    void onPartyConnectionsReceived(ArrayList<RetrievedConnection> connections, String error);
}
