/*
 * Callback delivering a SendMessageResponse model alongside an error string.
 */
package com.lanlalin.singleparty;

import com.lanlalin.singleparty.models.SendMessageResponse;

interface BackendSendMessageInterface {

    void onMessageSent(SendMessageResponse message, String error);
}
