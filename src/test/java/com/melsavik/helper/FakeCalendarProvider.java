/*
 * Serves the calendar content URIs from an in-memory SQLite database whose three tables are
 * created in onCreate. Every resolver call takes its table from the first path segment of the URI.
 * When a second segment is present, it is read as a row id and replaces the caller's selection and
 * arguments, so both TABLE/ID and TABLE with a selection work. rows lets a test read a whole table
 * straight from the database, without going through the URI routing.
 */
package com.melsavik.helper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Takes the place of the device's calendar provider in tests: calendars, events and reminders
 * kept in an in-memory database, addressed as content://com.android.calendar/TABLE[/ID].
 */
public class FakeCalendarProvider extends ContentProvider {

	/**
	 * Set in onCreate, which Robolectric.setupContentProvider triggers before any resolver call
	 * reaches the other methods, all of which use it.
	 */
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// A null path gives a database held only in memory, so each provider instance starts with
		// empty tables.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT, name TEXT,"
				+ " calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER, ownerAccount TEXT, visible INTEGER, sync_events INTEGER)");
		// allDay may not be null and defaults to 0, so an event inserted without an all-day flag
		// is stored as a timed event.
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, description TEXT, eventLocation TEXT,"
				+ " dtstart INTEGER, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER, eventTimezone TEXT)");
		db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, method INTEGER, minutes INTEGER)");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	private static String where(Uri uri, String selection) {
		// For events/12 the clause becomes "_id = 12" and any selection passed in is ignored; a
		// last segment that is not a number makes parseId throw.
		return uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : selection;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		// Arguments are dropped in the id form because "_id = 12" has no placeholders, and
		// Android's SQLite rejects more bind arguments than placeholders.
		return db.query(table(uri), projection, where(uri, selection), uri.getPathSegments().size() > 1 ? null : args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insert(table(uri), null, values);
		// Query parameters are stripped before the new id is appended, so the result is plain
		// TABLE/ID; a failed insert gets -1 from db.insert and so returns a URI ending in -1.
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, where(uri, selection), uri.getPathSegments().size() > 1 ? null : args);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete(table(uri), where(uri, selection), uri.getPathSegments().size() > 1 ? null : args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** Rows of a table, for the test's checks. */
	public Cursor rows(String table) {
		// Returns all columns ordered by _id, which with AUTOINCREMENT is insertion order; the
		// caller closes the cursor.
		return db.query(table, null, null, null, null, null, "_id");
	}
}
