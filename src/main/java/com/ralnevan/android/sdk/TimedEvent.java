package com.ralnevan.android.sdk;

/**
 * A named notification action and the wall clock time it happened at.
 */
class TimedEvent {
    private String name;
    private long time;

    TimedEvent(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }

    /**
     * "close" and "reboot" are the closing events.
     */
    static boolean isClosingEvent(TimedEvent event) {
        return "close".equals(event.getName()) || "reboot".equals(event.getName());
    }
}
