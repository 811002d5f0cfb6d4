/*
 * Value object for one recorded event: event id, trigger time, type, referring page and extra
 * text, plus the row id that LogDao fills on read so delete can find the row.
 */
package com.velvafen.smart.user.log;

/**
 * One stored event.
 */
public class Log {

    /**
     * The row id in LogDao's table, set when the log is read back.
     */
    long id;

    private long eventId;

    private long triggerTime;

    private long eventTypeId;

    private String refPageIdentifier;

    private String extra;

    public Log(long eventId, long triggerTime, long eventTypeId, String refPageIdentifier, String extra) {
        this.eventId = eventId;
        this.triggerTime = triggerTime;
        this.eventTypeId = eventTypeId;
        this.refPageIdentifier = refPageIdentifier;
        this.extra = extra;
    }

    public long getEventId() {
        return eventId;
    }

    public long getTriggerTime() {
        return triggerTime;
    }

    public long getEventTypeId() {
        return eventTypeId;
    }

    public String getRefPageIdentifier() {
        return refPageIdentifier;
    }

    public String getExtra() {
        return extra;
    }
}
