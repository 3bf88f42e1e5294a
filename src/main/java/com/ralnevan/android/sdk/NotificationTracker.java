/*
 * Tracks notifications as CpEntry records keyed by cpId and notification id, each keeping its
 * events and a nesting count. A "view" event raises the nesting, a "reboot" resets it to zero, and
 * any closing event lowers it. Once a closing event leaves an entry at zero or below, the entry
 * goes to the ExpiredEntryHandler and is dropped from the list. addEvent works on one entry and
 * creates it if needed. dispatchEvent applies an event to every entry whose cpId matches the
 * referrer and flushes them together.
 */
package com.ralnevan.android.sdk;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class NotificationTracker {
    private List<CpEntry> entries;

    NotificationTracker() {
        entries = new ArrayList<CpEntry>();
    }

    /**
     * A null argument matches any value, so findEntry(null, cpId) returns the first entry with
     * that cpId; the first match in list order wins.
     */
    private CpEntry findEntry(String notificationId, String cpId) {
        CpEntry foundEntry = null;

        for (CpEntry entry : entries) {
            if (
                    (notificationId == null || notificationId.equals(entry.getNotificationId())) &&
                            (cpId == null || cpId.equals(entry.getCpId())))
            {
                foundEntry = entry;
                break;
            }
        }

        return foundEntry;
    }

    // Builds a text dump of the tracked entries; the text is not used further.
    private void logEntries() {
        StringBuffer appliedEventsText = new StringBuffer();

        for (CpEntry entry : entries) {
            appliedEventsText.append("   cp id: ").append(entry.getCpId()).append(" notification id: ").append(entry.getNotificationId()).append(" nesting: ")
                    .append(entry.getNesting()).append("\n");

            for (TimedEvent event : entry.getEvents()) {
                appliedEventsText.append("      ").append(event.getName()).append(" at time ").append(event.getTime()).append("\n");
            }
        }
    }

    /**
     * dispatchEvent passes updateEntries false, so it can flush all matched entries in one batch
     * instead of one at a time.
     */
    private void recordEvent(String cpId, String notificationId, TimedEvent event, MainService.ExpiredEntryHandler expiredEntryHandler, boolean updateEntries) {
        CpEntry entry = findEntry(notificationId, cpId);

        if (entry == null) {
            entry = new CpEntry(notificationId, cpId);
            entries.add(entry);
        }

        entry.addEvent(event);

        if ("view".equals(event.getName())) {
            entry.incrementNesting();
        }

        // The reboot branch is tested first, so a reboot only resets the nesting and never also
        // decrements it.
        if ("reboot".equals(event.getName())) {
            entry.setNesting(0);
        }
        else if (TimedEvent.isClosingEvent(event)) {
            entry.decrementNesting();
        }

        if (updateEntries) {
            if (TimedEvent.isClosingEvent(event)) {
                List<CpEntry> expiredEntries = new ArrayList<CpEntry>();

                expiredEntries.add(entry);
                flushEntries(expiredEntries, expiredEntryHandler);
            }
        }
    }

    private void flushEntries(List<CpEntry> expiredEntries, MainService.ExpiredEntryHandler expiredEntryHandler) {
        logEntries();

        for (Iterator<CpEntry> iterator = expiredEntries.iterator(); iterator.hasNext();) {
            // Entries still nested above zero stay tracked, e.g. view, view, close leaves nesting
            // 1 and the entry is kept; a second close brings it to 0 and it expires.
            if (iterator.next().getNesting() > 0) {
                iterator.remove();
            }
        }

        if (expiredEntries.size() > 0) {
            // The handler receives the entries before they are removed from the list.
            expiredEntryHandler.onEntriesExpired(expiredEntries);

            for (CpEntry entry : expiredEntries) {
                entries.remove(entry);
            }
        }

        logEntries();
    }

    public void dispatchEvent(String referrer, TimedEvent event, MainService.ExpiredEntryHandler expiredEntryHandler) {
        List<CpEntry> expiredEntries = new ArrayList<CpEntry>();

        // recordEvent looks the entry up again by this entry's own ids, so the lookup always finds
        // an existing entry and never adds to the list while this loop iterates it.
        for (CpEntry entry : entries) {
            if (referrer != null && referrer.equals(entry.getCpId())) {
                recordEvent(referrer, entry.getNotificationId(), event, expiredEntryHandler, false);
                expiredEntries.add(entry);
            }
        }

        // Flushes only on a closing event, and only the referrer's entries; a null referrer
        // matches none.
        if (TimedEvent.isClosingEvent(event)) {
            flushEntries(expiredEntries, expiredEntryHandler);
        }
    }

    public void addEvent(String cpId, String notificationId, TimedEvent event, MainService.ExpiredEntryHandler expiredEntryHandler) {
        recordEvent(cpId, notificationId, event, expiredEntryHandler, true);
    }
}
