/*
 * Holds the result of registering at a party: the party id, the user's id, the user's number and
 * the blocked user numbers, each stored and read through a plain accessor pair with no checks.
 */
package com.lanlalin.singleparty.models;

import java.util.ArrayList;

public class RegisterResponse {
    private Integer partyId;
    private Integer userId;
    private Integer userNumber;
    /**
     * Null until set; the parser sets it only for a non-empty list of blocked numbers.
     */
    private ArrayList<Integer> blockedUserNumbers;

    public Integer getPartyId() {
        return partyId;
    }

    public void setPartyId(Integer partyId) {
        this.partyId = partyId;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getUserNumber() {
        return userNumber;
    }

    public void setUserNumber(Integer userNumber) {
        this.userNumber = userNumber;
    }

    /**
     * Returns the held list itself rather than a copy, so callers see later changes and must
     * handle null before iterating.
     */
    public ArrayList<Integer> getBlockedUserNumbers() {
        return blockedUserNumbers;
    }

    public void setBlockedUserNumbers(ArrayList<Integer> blockedUserNumbers) {
        this.blockedUserNumbers = blockedUserNumbers;
    }
}
