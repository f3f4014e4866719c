/*
 * Adds a party id, an unread flag and count, and a typing flag to every Message field, so one
 * object carries both.
 */
package com.lanlalin.singleparty.models;

public class RetrievedConnection extends Message {
    private Integer partyId;
    /**
     * These Boolean flags start as false rather than null, though their setters accept null.
     */
    private Boolean isUnread = false;
    private Integer unreadCount;
    private Boolean isTyping = false;

    public Integer getPartyId() {
        return partyId;
    }

    public void setPartyId(Integer partyId) {
        this.partyId = partyId;
    }

    public Boolean getUnread() {
        return isUnread;
    }

    public void setUnread(Boolean unread) {
        isUnread = unread;
    }

    public Integer getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(Integer unreadCount) {
        this.unreadCount = unreadCount;
    }

    public Boolean getTyping() {
        return isTyping;
    }

    public void setTyping(Boolean typing) {
        isTyping = typing;
    }
}
