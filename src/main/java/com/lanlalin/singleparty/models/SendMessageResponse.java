/*
 * Holds two nullable ids, a message id and a user id, each set through its own setter.
 */
package com.lanlalin.singleparty.models;

public class SendMessageResponse {
    private Integer messageId;
    private Integer userId;

    public void setMessageId(Integer messageId) {
        this.messageId = messageId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }
}
