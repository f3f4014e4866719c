/*
 * Callback passing a boxed Boolean in-party flag, nullable, plus an error string.
 */
package com.lanlalin.singleparty;

interface BackendPartyStateInterface {

    void onPartyStateReceived(Boolean isInParty, String error);
}
