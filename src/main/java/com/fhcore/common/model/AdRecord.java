/*
 * Mutable holder for one ad assigned to a slot: its id, campaign type, read flag, status and a
 * time value, each read and written through plain accessors.
 */
package com.fhcore.common.model;

/**
 * An ad given to a slot, as RecordHandler keeps it.
 */
public class AdRecord {

    private String id;
    private int campaignType;
    /**
     * Starts false, and markUnread only sets it false again; nothing in this class sets it true.
     */
    private boolean read;
    private int status;
    private long time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getCampaignType() {
        return campaignType;
    }

    public void setCampaignType(int campaignType) {
        this.campaignType = campaignType;
    }

    public boolean isRead() {
        return read;
    }

    public void markUnread() {
        this.read = false;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
