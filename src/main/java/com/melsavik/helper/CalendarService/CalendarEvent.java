package com.melsavik.helper.CalendarService;

import java.util.Date;

/**
 * One event read from a calendar of the device: its title and when it begins and ends. Events sort
 * by their beginning, then by their end.
 */
public class CalendarEvent implements Comparable<CalendarEvent> {

    private final String title;
    private final Date begin;
    private final Date end;
    private final Boolean allDay;

    public CalendarEvent(String title, Date begin, Date end, Boolean allDay) {
        this.title = title;
        this.begin = begin;
        this.end = end;
        this.allDay = allDay;
    }

    public String getTitle() {
        return title;
    }

    public Date getBegin() {
        return begin;
    }

    public Date getEnd() {
        return end;
    }

    @Override
    public int compareTo(CalendarEvent other) {
        int result = begin.compareTo(other.begin);
        return result != 0 ? result : end.compareTo(other.end);
    }

}
