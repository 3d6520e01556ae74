/*
 * Reads the device calendars and their events through the calendar content provider, and offers
 * lookups, creation and deletion of calendars by display name. getCalendars and readCalendar both
 * query the calendars table with PROJECTION_CALENDAR and pass the cursor to getCalendarData, which
 * turns it into a map keyed by calendar id. readCalendar then queries the events table twice per
 * calendar, once for timed and once for all-day events. loadEvent turns each row into a
 * CalendarEvent, and the rows are merged into one sorted list per calendar id. Name lookups scan
 * the values of getCalendars, and creating or deleting a calendar row is delegated to
 * CalendarServiceExtended.
 */
package com.melsavik.helper.CalendarService;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melsavik.additio.R;
import com.melsavik.model.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CalendarService {


    private static final String ACCOUNT_NAME = "";
    /**
     * getCalendarData reads positions 0 to 4 by index, so reordering these columns changes which
     * field each index yields.
     */
    static final String[] PROJECTION_CALENDAR = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.ACCOUNT_TYPE,                  // 2
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 3
            CalendarContract.Calendars.VISIBLE,                       // 4
    };

    /**
     * loadEvent reads positions 0 to 6 by index, so reordering these columns changes which field
     * each index yields.
     */
    static final String[] PROJECTION_EVENT = new String[]{
            CalendarContract.Events._ID,                           // 0
            CalendarContract.Events.TITLE,                         // 1
            CalendarContract.Events.DESCRIPTION,                   // 2
            CalendarContract.Events.EVENT_LOCATION,                // 3
            CalendarContract.Events.DTSTART,                       // 4
            CalendarContract.Events.DTEND,                         // 5
            CalendarContract.Events.ALL_DAY,                       // 6
    };

    /**
     * Reads events from now to exactly 24 hours later. The four-argument version widens the
     * all-day bound by another day, so all-day events may end up to 48 hours from now. For
     * example, now = 1,000,000 ms gives begin 1,000,000 and end 87,400,000, and all-day events may
     * end as late as 173,800,000.
     */
    public static HashMap<String, List<CalendarEvent>> readCalendar(Context context, Activity activity) {
        long beginTime = (new Date()).getTime();
        return readCalendar(context, activity, new Date(beginTime), new Date(beginTime + 86400000));
    }

    /**
     * Returns every calendar row keyed by its id, or an empty map if anything fails. Permission is
     * requested on every call without waiting for the answer, and the query runs straight after.
     * If the query throws, the catch returns the empty map created up front.
     */
    public static HashMap<String, CalendarData> getCalendars(Context context, Activity activity) {
        ContentResolver cr = context.getContentResolver();
        HashMap<String, CalendarData> calendarList = new HashMap<>();
        try {
            //we need to check the permission
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 0);
            Cursor calCursor = cr.query(Uri.parse("content://com.android.calendar/calendars"),
                    PROJECTION_CALENDAR,
                    null,
                    null,
                    null);
            calendarList = getCalendarData(calCursor);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return calendarList;
    }

    /**
     * Returns the events lying fully inside the window, sorted, for each calendar id whose display
     * name differs from the device_calendar_title string. Calendars with no such events get no
     * key. Without both calendar permissions it only asks for them and returns an empty map, so
     * the caller must call again once they are granted.
     */
    public static HashMap<String, List<CalendarEvent>> readCalendar(Context context, Activity activity, Date beginTime, Date endTime) {
        ContentResolver cr = context.getContentResolver();
        HashMap<String, CalendarData> calendarList;
        // All-day events are matched against this later bound. An all-day event ending one day
        // after endTime still falls inside: with endTime 0 ms, a dtend of 86,400,000 ms still
        // matches.
        Date endTimePlusOne = new Date(endTime.getTime() + 86400000); //add 1 day in milisecond
        HashMap<String, List<CalendarEvent>> list = new HashMap<String, List<CalendarEvent>>();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Cursor calCursor = cr.query(Uri.parse("content://com.android.calendar/calendars"),
                    PROJECTION_CALENDAR,
                    null,
                    null,
                    null);
            calendarList = getCalendarData(calCursor);
            for (String calName : calendarList.keySet()) {
                // Calendars whose display name equals the app's device calendar title are left out
                // entirely.
                if (!calendarList.get(calName).getDisplayName().equals(context.getResources().getString(R.string.device_calendar_title))) {
                    Uri.Builder builder = Uri.parse("content://com.android.calendar/events").buildUpon();
                    List<CalendarEvent> calendarEvents = null;
                    //first get the events that are not all day
                    String[] valuesAllday = new String[]{
                            "" + calName,
                            "" + beginTime.getTime(),
                            "" + endTime.getTime(),
                            "0"
                    };
                    // Matches only rows whose whole span lies inside [beginTime, endTime]. An
                    // event starting before beginTime or ending after endTime is not returned,
                    // even if it overlaps the window.
                    Cursor dateCursor = cr.query(builder.build(), PROJECTION_EVENT, "(calendar_id = ? AND ((dtstart >= ? AND dtend <= ?) AND  allDay= ? ) )", valuesAllday, null);
                    // An empty result adds no entry, so list holds only calendars with at least
                    // one event.
                    if (dateCursor.getCount() > 0) {
                        calendarEvents = new ArrayList<CalendarEvent>();
                        dateCursor.moveToFirst();
                        calendarEvents.add(loadEvent(dateCursor));
                        while (dateCursor.moveToNext()) {
                            calendarEvents.add(loadEvent(dateCursor));
                        }
                        // Sorting uses CalendarEvent's natural order.
                        Collections.sort(calendarEvents);
                        list.put(calName, calendarEvents);
                    }
                    dateCursor.close();
                    //Add all allDay events
                    String[] values = new String[]{
                            "" + calName,
                            "" + beginTime.getTime(),
                            "" + endTimePlusOne.getTime(),
                            "1"
                    };
                    // Same selection as above, but with allDay = 1 and the end bound widened by
                    // one day.
                    Cursor cursorAllDay = cr.query(builder.build(), PROJECTION_EVENT, "(calendar_id = ? AND ((dtstart >= ? AND dtend <= ?) AND  allDay= ? ) )", values, null);
                    if (cursorAllDay.getCount() > 0) {
                        List<CalendarEvent> allDayEvents = new ArrayList<CalendarEvent>();
                        cursorAllDay.moveToFirst();
                        allDayEvents.add(loadEvent(cursorAllDay));
                        while (cursorAllDay.moveToNext()) {
                            allDayEvents.add(loadEvent(cursorAllDay));
                        }
                        // Timed events for this calendar may already be present, so all-day ones
                        // are appended to that list rather than replacing it.
                        if (list.containsKey(calName)) {
                            list.get(calName).addAll(allDayEvents);
                        } else {
                            list.put(calName, allDayEvents);
                        }
                        // Sorted again so that all-day and timed events are interleaved in one
                        // order.
                        Collections.sort(list.get(calName));
                    }
                    cursorAllDay.close();
                }
            }
        } else {
            // The request is asynchronous and its result is not awaited here; any exception it
            // throws is swallowed.
            try {
                //we need to check the permission
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR}, 0);
            } catch (Exception ex) {
            }
        }
        return list;
    }

    /**
     * Builds a CalendarEvent from the current row of a cursor read with PROJECTION_EVENT, passing
     * on title, start, end and the all-day flag. The cursor must already be positioned on a row.
     */
    private static CalendarEvent loadEvent(Cursor cursor) {

        long eventID = cursor.getLong(0);
        String title = cursor.getString(1);
        String description = cursor.getString(2);
        String location = cursor.getString(3);
        long start = cursor.getLong(4);
        long end = cursor.getLong(5);
        // Any stored value other than "0" counts as all-day, so "1" gives true.
        Boolean allDayEvent = !cursor.getString(6).equals("0");
        return new CalendarEvent(title, new Date(start), new Date(end), allDayEvent);
    }

    /**
     * Reads the calendars of the cursor, keyed by calendar id.
     *
     * @param cursor calendar rows read with PROJECTION_CALENDAR
     */
    private static HashMap<String, CalendarData> getCalendarData(Cursor cursor) {
        HashMap<String, CalendarData> list = new HashMap<String, CalendarData>();
        try {
            // An empty cursor yields an empty map. A null cursor throws here and falls into the
            // catch below, which also returns the empty map.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                String id = cursor.getString(0); // Cursor is Like Result Set we have used in jdbc
                String accountName = cursor.getString(1);
                String accountType = cursor.getString(2);
                String displayName = cursor.getString(3);
                // "0" maps to false. Any other value, including a null column, maps to true,
                // because "0".equals(null) is false.
                Boolean selected = !"0".equals(cursor.getString(4));
                // Rows sharing an id overwrite each other, so the map keeps one entry per distinct
                // id.
                list.put(id, new CalendarData(id, accountName, accountType, displayName, selected));
                while (cursor.moveToNext()) {
                    id = cursor.getString(0);
                    accountName = cursor.getString(1);
                    accountType = cursor.getString(2);
                    displayName = cursor.getString(3);
                    selected = !"0".equals(cursor.getString(4));
                    list.put(id, new CalendarData(id, accountName, accountType, displayName, selected));
                }
            }
            // The cursor is closed only on this normal path. After an exception the method returns
            // whatever rows were added before it.
            cursor.close();
            return list;
        } catch (AssertionError ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * True when any calendar's display name equals calendarName exactly. The lookup goes through
     * getCalendars, which also requests calendar permission.
     */
    public static boolean existsCalendar(String calendarName, Context context, Activity activity) {
        HashMap<String, CalendarData> calendarList = getCalendars(context, activity);
        boolean existsCalendar = false;
        for (CalendarData calendar : calendarList.values()) {
            if (calendar.getDisplayName().equals(calendarName)) {
                existsCalendar = true;
                break;
            }
        }
        return existsCalendar;
    }

    /**
     * Creates a local calendar whose account name, name, display name and owner all equal
     * calendarName; the new id returned by addCalendar is not kept.
     */
    public static void createCalendar(String calendarName, Context context) {
        CalendarServiceExtended cse = new CalendarServiceExtended(context);
        cse.addCalendar(calendarName);
    }

    /**
     * Resolves the calendar by display name and, only if one is found, deletes it. It then clears
     * the device event id of each given event and calls update on it. When no calendar matches,
     * nothing changes, the events included.
     */
    public static void deleteCalendar(String calendarName, Context context, Activity activity, List<Event> events) {
        CalendarServiceExtended cse = new CalendarServiceExtended(context);
        long calendarId = getCalendarIdByCalendarName(calendarName, context, activity);
        // getCalendarIdByCalendarName yields -1 when no name matches, which this check rules out.
        if (calendarId > 0) {
            cse.deleteCalendar(calendarId);
            for (Event event : events) {
                event.setDeviceEventIdent(null);
                event.update();
            }
        }
    }

    /**
     * Returns the numeric id of a calendar whose display name equals calendarName, or -1 if none
     * does. If several calendars share the name, which one is returned depends on HashMap
     * iteration order.
     */
    public static long getCalendarIdByCalendarName(String calendarName, Context context, Activity activity) {
        long result = -1;
        HashMap<String, CalendarData> calendarList = getCalendars(context, activity);
        for (CalendarData calendar : calendarList.values()) {
            if (calendar.getDisplayName().equals(calendarName)) {
                result = Long.parseLong(calendar.getId());
                break;
            }
        }
        return result;
    }

    /**
     * Holds one calendars-table row as read by getCalendarData, with the provider id kept as a
     * string.
     */
    public static class CalendarData {

        private String id;
        private String accountName;
        private String accountType;
        private String displayName;
        private boolean selected;

        /**
         * The Boolean argument is unboxed into the primitive field; getCalendarData always passes
         * a non-null value.
         */
        public CalendarData(String id, String accountName, String accountType, String displayName,
                            Boolean selected) {
            super();
            this.id = id;
            this.accountName = accountName;
            this.accountType = accountType;
            this.displayName = displayName;
            this.selected = selected;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public String getAccountType() {
            return accountType;
        }

        public void setAccountType(String accountType) {
            this.accountType = accountType;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

    }

}
