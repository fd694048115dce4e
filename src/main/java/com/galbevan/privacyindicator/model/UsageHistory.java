/*
 * Plain data holder for one usage record, with an all-argument constructor and getters and setters
 * that copy fields in and out unchanged. The id has no setter, so only the constructor sets it.
 * The tests insert records with id 0 and read back positive, distinct ids.
 */
package com.galbevan.privacyindicator.model;

/**
 * One use of the camera or microphone, stored as a row of usage_history: the app in front, start
 * and end time in epoch milliseconds, and the kind of indicator.
 */
public class UsageHistory {
    /**
     * Zero in a record not yet stored; the tests show that the database assigns a distinct
     * positive value on insert.
     */
    private int id;
    private long startTime;
    private long endTime;
    private String packageName;
    private String indicatorType;

    public UsageHistory() {
    }

    public UsageHistory(int id, long startTime, long endTime, String packageName, String indicatorType) {
        this.id = id;
        this.startTime = startTime;
        this.endTime = endTime;
        this.packageName = packageName;
        this.indicatorType = indicatorType;
    }

    public int getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getIndicatorType() {
        return indicatorType;
    }

    /**
     * Named setType, yet it sets the same field that getIndicatorType reads.
     */
    public void setType(String indicatorType) {
        this.indicatorType = indicatorType;
    }
}
