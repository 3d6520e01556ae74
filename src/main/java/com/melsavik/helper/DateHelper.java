package com.melsavik.helper;

import java.util.Calendar;
import java.util.Date;

/**
 * Day-boundary helpers for dates compared as whole days in the default time zone.
 */
public class DateHelper {

    /**
     * Bounds are inclusive: a date equal to the start or the end counts as between them. Any null
     * argument gives false.
     */
    public static boolean isDateBetweenDates(Date date, Date startDate, Date endDate) {
        if (date == null || startDate == null || endDate == null) {
            return false;
        }

        return date.compareTo(startDate) >= 0 && date.compareTo(endDate) <= 0;
    }

    /**
     * The same day at 00:00:00.000, or null for a null date.
     */
    public static Date startTime(Date date) {
        if (date == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * The same day at 23:59:59.999, or null for a null date.
     */
    public static Date endTime(Date date) {
        if (date == null) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);

        return calendar.getTime();
    }

}
