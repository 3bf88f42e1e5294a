/*
 * Collects, for one notification and one cpId, a nesting counter and the timed events that callers
 * add and later read back.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * The events and the nesting count of one notification of one cpId.
 */
class CpEntry {
    private String notificationId;
    private String cpId;
    /**
     * Starts at 0; the increment, decrement and set methods never check bounds, so the count can
     * go below 0.
     */
    private int nesting = 0;
    private List<TimedEvent> events = new ArrayList<TimedEvent>();

    CpEntry(String notificationId, String cpId) {
        this.notificationId = notificationId;
        this.cpId = cpId;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public String getCpId() {
        return cpId;
    }

    public int getNesting() {
        return nesting;
    }

    public void setNesting(int nesting) {
        this.nesting = nesting;
    }

    public void incrementNesting() {
        nesting++;
    }

    public void decrementNesting() {
        nesting--;
    }

    public void addEvent(TimedEvent event) {
        events.add(event);
    }

    /**
     * Returns the live list, so whatever a caller changes in it changes this entry.
     */
    public List<TimedEvent> getEvents() {
        return events;
    }
}
