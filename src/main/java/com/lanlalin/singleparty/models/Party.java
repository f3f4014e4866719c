/*
 * Plain holder for one party's numeric id, its name and the name of its location, filled through
 * setters and read back through getters, with no checks or defaults on any field.
 */
package com.lanlalin.singleparty.models;

public class Party {
    private Integer partyId;
    private String partyName;
    private String locationName;

    public Integer getPartyId() {
        return partyId;
    }

    public void setPartyId(Integer partyId) {
        this.partyId = partyId;
    }

    public String getPartyName() {
        return partyName;
    }

    public void setPartyName(String partyName) {
        this.partyName = partyName;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }
}
