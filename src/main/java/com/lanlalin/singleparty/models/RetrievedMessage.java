/*
 * Adds a nullable message id to whatever Message already carries, through one getter and setter.
 */
package com.lanlalin.singleparty.models;

public class RetrievedMessage extends Message {
    private Integer messageId;

    public Integer getMessageId() {
        return messageId;
    }

    public void setMessageId(Integer messageId) {
        this.messageId = messageId;
    }
}
