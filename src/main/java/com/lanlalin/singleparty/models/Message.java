/*
 * Mutable data holder for one message between two users: sender and recipient each have an Integer
 * id and number, plus a timestamp, text content and a temporary flag, all set and read through
 * paired accessors.
 */
package com.lanlalin.singleparty.models;

import java.util.Date;

public class Message {
    /**
     * Boxed Integers, so each id and number stays null until set; unboxing them needs a null
     * check.
     */
    private Integer fromUserId;
    private Integer fromUserNumber;
    private Integer toUserId;
    private Integer toUserNumber;
    private Date timestamp;
    private String messageContent;
    /**
     * Defaults to false, so a message is temporary only after setTemporary(true).
     */
    private boolean temporary = false;


    public Integer getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(Integer fromUserId) {
        this.fromUserId = fromUserId;
    }

    public Integer getFromUserNumber() {
        return fromUserNumber;
    }

    public void setFromUserNumber(Integer fromUserNumber) {
        this.fromUserNumber = fromUserNumber;
    }

    public Integer getToUserId() {
        return toUserId;
    }

    public void setToUserId(Integer toUserId) {
        this.toUserId = toUserId;
    }

    public Integer getToUserNumber() {
        return toUserNumber;
    }

    public void setToUserNumber(Integer toUserNumber) {
        this.toUserNumber = toUserNumber;
    }

    /**
     * Returns the stored Date object itself, so changing it also changes this message's timestamp.
     */
    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }
}
