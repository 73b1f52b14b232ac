/*
 * A mutable holder for one stored timer row, filled field by field through setters. isOn reads the
 * switch state from status. myEquals compares only what the user edits, so two rows that differ
 * only in id, names, status, onTime or startTimes still compare equal. startTimes is handed out as
 * the live list.
 */
package ru.solnovik.easystarttext;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of timer_hydronic or timer_airtronic, as TimerListPack fills it. Fields start as "" as
 * in PersonalSettings.
 */
public class Timer {
    private String id = "";
    private String title = "";
    private String status = "";
    private String autoName = "";
    private String timerName = "";
    private String startTime = "";
    private String workTime = "";
    private String workType = "";
    private String temperature = "";
    private String days = "";
    /**
     * getStartTimes returns this list itself, so a caller that adds to it changes the timer.
     */
    private List<Long> startTimes = new ArrayList<Long>();
    private String onTime = "";

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    /**
     * title and autoName have setters but no getters here, so nothing in this class reads them
     * back.
     */
    public void setTitle(String title) { this.title = title; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }
    public void setAutoName(String autoName) { this.autoName = autoName; }
    public String getTimerName() { return timerName; }
    public void setTimerName(String timerName) { this.timerName = timerName; }
    public String getStartTime() { return startTime; }
    public void setStartTime(String startTime) { this.startTime = startTime; }
    public String getWorkTime() { return workTime; }
    public void setWorkTime(String workTime) { this.workTime = workTime; }
    public String getWorkType() { return workType; }
    public void setWorkType(String workType) { this.workType = workType; }
    public String getTemperature() { return temperature; }
    public void setTemperature(String temperature) { this.temperature = temperature; }
    public String getDays() { return days; }
    public void setDays(String days) { this.days = days; }
    public List<Long> getStartTimes() { return startTimes; }
    public String getOnTime() { return onTime; }
    public void setOnTime(String onTime) { this.onTime = onTime; }

    public boolean isOn() {
        // With the constant first, a null status gives false. The check is case-sensitive, so "ON"
        // or " on" also count as off.
        return "on".equals(status);
    }

    /**
     * Whether the settings the user edits (start time, days, run time, work type, temperature)
     * are the same as those of the other timer.
     */
    public boolean myEquals(Timer timer) {
        // A null other timer gives false. TextUtils.equals counts two nulls as equal but "" and
        // null as different. A timer that only switched between on and off still myEquals its old
        // copy, because status is not compared.
        return timer != null
                && TextUtils.equals(startTime, timer.startTime)
                && TextUtils.equals(days, timer.days)
                && TextUtils.equals(workTime, timer.workTime)
                && TextUtils.equals(workType, timer.workType)
                && TextUtils.equals(temperature, timer.temperature);
    }
}
