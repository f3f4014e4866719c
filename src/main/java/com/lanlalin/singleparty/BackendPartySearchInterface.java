/*
 * Callback delivering an ArrayList of Party models with an error string.
 */
package com.lanlalin.singleparty;

import com.lanlalin.singleparty.models.Party;

import java.util.ArrayList;

interface BackendPartySearchInterface {

    void onPartiesReceived(ArrayList<Party> parties, String error);
}
