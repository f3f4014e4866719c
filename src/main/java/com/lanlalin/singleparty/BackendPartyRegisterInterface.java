/*
 * Callback delivering a RegisterResponse model alongside an error string.
 */
package com.lanlalin.singleparty;

import com.lanlalin.singleparty.models.RegisterResponse;

interface BackendPartyRegisterInterface {

    void onPartyRegisterReceived(RegisterResponse register, String error);
}
