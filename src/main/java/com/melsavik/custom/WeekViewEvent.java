package com.melsavik.custom;

import java.util.Calendar;

/**
 * One event drawn by WeekView: its id, name, start and end, classroom, whether it has shared
 * notes, and its colour.
 */
public class WeekViewEvent {

    private long mId;
    private String mName;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private String mClassroom;
    private boolean mShare;
    private int mColor;

    /**
     * A null share counts as not shared.
     */
    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime, String classroom, Boolean share) {
        this.mId = id;
        this.mName = name;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
        this.mClassroom = classroom;
        this.mShare = share != null && share;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public String getClassroom() {
        return mClassroom;
    }

    public void setClassroom(String classroom) {
        this.mClassroom = classroom;
    }

    public boolean getShare() {
        return mShare;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }
}
