/*
 * Writes to the device calendar provider: it creates, renames and deletes calendars, and inserts,
 * updates and deletes events. It also keeps each event's alert reminder in line with the event's
 * alarm setting. All work goes through the content resolver of the Context given to the
 * constructor, the only state the object holds. Event writes, except the update-by-id branch of
 * addEvent, act as a sync adapter for the local account named by the device_calendar_title string.
 * addEvent stores a newly inserted event's provider id on the Event, and deleteEvent clears it
 * again. Exceptions in the event methods go to Crashlytics, or to the log when DEVELOPMENT_MODE is
 * set, and are never rethrown.
 */
package com.melsavik.helper.CalendarService;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.CalendarContract;
import android.util.Log;

import com.melsavik.additio.R;
import com.melsavik.domain.Constants;
import com.melsavik.model.Event;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class CalendarServiceExtended {

    /**
     * Calendar-table columns by position 0 to 3: id, account name, display name and owner account.
     */
    public static final String[] EVENT_PROJECTION = new String[]{
            CalendarContract.Calendars._ID,                           // 0
            CalendarContract.Calendars.ACCOUNT_NAME,                  // 1
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,         // 2
            CalendarContract.Calendars.OWNER_ACCOUNT                  // 3
    };
    private static final String DEBUG_TAG = "CalendarServiceExtension";
    private Context ctx;

    public CalendarServiceExtended(Context context) {
        this.ctx = context;
    }

    /**
     * Inserts a local calendar as a sync adapter and returns the new row id, parsed from the last
     * segment of the returned URI. The given name is used for account name, internal name, display
     * name and owner. The calendar gets owner access and is visible and synced.
     */
    public long addCalendar(String accountName) {

        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.ACCOUNT_NAME, accountName);
        values.put(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL);
        values.put(CalendarContract.Calendars.NAME, accountName);
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, accountName);
        values.put(CalendarContract.Calendars.CALENDAR_COLOR, Color.RED);
        values.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        values.put(CalendarContract.Calendars.OWNER_ACCOUNT, accountName);
        values.put(CalendarContract.Calendars.VISIBLE, 1);
        values.put(CalendarContract.Calendars.SYNC_EVENTS, 1);
        // For sync-adapter writes the account name and type are repeated as query parameters,
        // matching the values written into the row.
        Uri uri = cr.insert(
                CalendarContract.Calendars.CONTENT_URI.buildUpon()
                        .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, accountName)
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                        .build(),
                values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Changes only the display name of calendar id, writing accountName into it; account, name and
     * owner stay as they were. The logged row count is 0 when no such id exists.
     */
    public void updateCalendar(long id, String accountName) {

        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, accountName);

        // Define calendar Uri
        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        Uri calendarEntityUri = ContentUris.withAppendedId(calendarUri, id);

        int rows = ctx.getContentResolver().update(calendarEntityUri, values, null, null);
        Log.i(DEBUG_TAG, "Rows updated: " + rows);
    }

    /**
     * Deletes the calendar row by id and logs how many rows went, 0 if the id does not exist.
     */
    public void deleteCalendar(long id) {
        Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
        Uri calendarEntityUri = ContentUris.withAppendedId(calendarUri, id);

        int rows = ctx.getContentResolver().delete(calendarEntityUri, null, null);
        Log.i(DEBUG_TAG, "Rows deleted: " + rows);
    }

    /**
     * Writes additioEvent into calendarId. With no stored device id it inserts a new event;
     * otherwise it updates the event whose _ID equals the stored id.
     */
    public void addEvent(long calendarId, Event additioEvent) {

        long startMillis = additioEvent.getStartDate().getTime();
        long endMillis = additioEvent.getEndDate().getTime();

        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.TITLE, additioEvent.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, additioEvent.getSummary());
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);

        // HAS_ALARM is set only when the alarm is on; with the flag off, the column is left out of
        // values entirely.
        if (additioEvent.getHaveAlarm() != null && additioEvent.getHaveAlarm()) {
            values.put(CalendarContract.Events.HAS_ALARM, 1);
        }

        // The event is stamped with the device's default time zone, which the provider needs for
        // timed events.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, Calendar.getInstance().getTimeZone().getID());

        Uri uri = null;
        try {

            Uri insertUri = CalendarContract.Events.CONTENT_URI.buildUpon()
                    .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                    .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, ctx.getResources().getString(R.string.device_calendar_title))
                    .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                    .build();

            // The update branch uses the plain events URI with a _ID selection and leaves uri
            // null, so the block below runs only after an insert.
            if (additioEvent.getDeviceEventIdent() != null) {

                String whereClause = CalendarContract.Events._ID + " = ?";
                cr.update(
                        CalendarContract.Events.CONTENT_URI,
                        values,
                        whereClause,
                        new String[]{additioEvent.getDeviceEventIdent()});
            } else {
                uri = cr.insert(insertUri, values);
            }

            // only a newly inserted event gets its id and reminder stored
            if (uri != null) {

                // The returned URI ends in the new event's numeric id, so a URI ending in
                // /events/57 gives 57, stored as the string "57".
                long eventId = Long.parseLong(uri.getLastPathSegment());
                additioEvent.setDeviceEventIdent("" + eventId);

                if (additioEvent.getHaveAlarm() != null && additioEvent.getHaveAlarm()) {
                    //add a reminder for events
                    Uri reminderUri = CalendarContract.Reminders.CONTENT_URI;

                    ContentValues reminder = new ContentValues();
                    reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
                    reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                    // One alert reminder fires getAlarmMinutesOffest minutes before the event
                    // starts.
                    reminder.put(CalendarContract.Reminders.MINUTES, additioEvent.getAlarmMinutesOffest());

                    cr.insert(reminderUri, reminder);
                }
            }

        } catch (Exception ex) {
            // Errors are never rethrown; the event keeps whatever state it reached before the
            // failure.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }else{
                Log.e(DEBUG_TAG, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Rewrites the times, title, description and alarm flag of event eventId, then brings its
     * reminder in line. Alarm on with a reminder updates it, alarm on without one inserts one,
     * alarm off with one deletes it, and alarm off without one does nothing. For example, with the
     * alarm on, reminder 42 existing and an offset of 15, row 42 is set to 15 minutes.
     */
    public void updateEvent(long eventId, Event additioEvent) {


        long startMillis = additioEvent.getStartDate().getTime();
        long endMillis = additioEvent.getEndDate().getTime();

        ContentResolver cr = ctx.getContentResolver();
        ContentValues values = new ContentValues();

        values.put(CalendarContract.Events.DTSTART, startMillis);
        values.put(CalendarContract.Events.DTEND, endMillis);
        values.put(CalendarContract.Events.TITLE, additioEvent.getTitle());
        values.put(CalendarContract.Events.DESCRIPTION, additioEvent.getSummary());

        // The flag is written both ways here, so switching the alarm off clears HAS_ALARM on the
        // row.
        if (additioEvent.getHaveAlarm() != null && additioEvent.getHaveAlarm()) {
            values.put(CalendarContract.Events.HAS_ALARM, 1);
        } else {
            values.put(CalendarContract.Events.HAS_ALARM, 0);
        }

        try {

            Uri updateUri = null;
            updateUri =
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId).buildUpon()
                            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                            .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, ctx.getResources().getString(R.string.device_calendar_title))
                            .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                            .build();

            // The event row is written first; if this throws, the reminder is left as it was.
            cr.update(updateUri, values, null, null);
            //check if exists a reminder

            Long reminderId = checkIfReminderExists(cr, eventId);
            // reminderId is the last reminder found for the event, or null if it has none.
            if (additioEvent.getHaveAlarm() != null && additioEvent.getHaveAlarm()) {


                //add a reminder for events
                Uri reminderUri = CalendarContract.Reminders.CONTENT_URI;

                ContentValues reminder = new ContentValues();
                reminder.put(CalendarContract.Reminders.EVENT_ID, eventId);
                reminder.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
                reminder.put(CalendarContract.Reminders.MINUTES, additioEvent.getAlarmMinutesOffest());

                if (reminderId != null) {
                    //update this reminder
                    cr.update(
                            ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId),
                            reminder, null, null);
                } else {
                    //add new reminders
                    cr.insert(reminderUri, reminder);
                }
            } else {
                if (reminderId != null) {
                    cr.delete(
                            ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId),
                            null, null);
                }
            }

        } catch (Exception ex) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }else{
                Log.e(DEBUG_TAG, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Deletes event eventId as a sync adapter, then any reminder it still has, and finally clears
     * the device event id on additioEvent. If either delete throws, the id is kept.
     */
    public void deleteEvent(long eventId, Event additioEvent) {

        try {

            ContentResolver cr = ctx.getContentResolver();

            Uri deleteUri = null;
            deleteUri =
                    ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId).buildUpon()
                            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                            .appendQueryParameter(CalendarContract.Events.ACCOUNT_NAME, ctx.getResources().getString(R.string.device_calendar_title))
                            .appendQueryParameter(CalendarContract.Events.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
                            .build();
            cr.delete(deleteUri, null, null);

            // Looked up after the event delete; a reminder still listed for eventId is removed
            // explicitly.
            Long reminderId = checkIfReminderExists(cr, eventId);
            if (reminderId != null) {
                //delete its reminder
                cr.delete(
                        ContentUris.withAppendedId(CalendarContract.Reminders.CONTENT_URI, reminderId),
                        null,
                        null);

            }
            additioEvent.setDeviceEventIdent(null);

        } catch (Exception ex) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }else{
                Log.e(DEBUG_TAG, ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Returns the id of the last reminder row the provider lists for eventId, or null when it has
     * none. With several reminders, only that last one is returned.
     */
    private static Long checkIfReminderExists(ContentResolver cr, long eventId) {

        Cursor c = CalendarContract.Reminders.query(cr, eventId, new String[]{
                CalendarContract.Reminders._ID,
                CalendarContract.Reminders.METHOD,
                CalendarContract.Reminders.MINUTES});

        Long id = null;
        while (c != null && c.moveToNext()) {

            id = c.getLong(0);
        }

        c.close();
        return id;
    }

    /**
     * Opens an editor for event eventId through an ACTION_EDIT intent on the event's URI, passing
     * accountName as the TITLE extra.
     */
    public void doIntentToUpdateEvent(long eventId, String accountName) {
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);
        Intent intent = new Intent(Intent.ACTION_EDIT)
                .setData(uri)
                .putExtra(CalendarContract.Events.TITLE, accountName);
        ctx.startActivity(intent);
    }
}
