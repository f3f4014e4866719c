/*
 * Callback passing a boxed Boolean, which can be null, plus an error string.
 */
package com.lanlalin.singleparty;

interface BackendBlockUserInterface {

    void onBlockUserResponse(Boolean success, String error);
}
