/*
 * Maps Event objects to rows of the SQLite table EVENT and back, as a greenDAO DAO built on
 * AdditioBaseDao. The Properties ordinals fix one column order. createTable, bindValues (ordinal
 * plus one as bind index) and both readEntity methods (offset plus ordinal) all rely on it, so a
 * column must change in all four places together. Three cached queries list the events that point
 * to one GroupLessons, Group or StudentGroup row. The deep methods build one SELECT that joins
 * EVENT to those three tables. They split each result row into an Event plus its three related
 * objects, using the DaoSession given to the second constructor.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

/** 
 * DAO for table "EVENT".
*/
public class EventDao extends AdditioBaseDao<Event, Long> {

    /**
     * Table name for the generated SQL; the raw SQL strings in this class spell EVENT directly, so
     * a rename has to touch both.
     */
    public static final String TABLENAME = "EVENT";

    /**
     * Properties of entity Event.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Primary key at ordinal 0, stored in the _id column; the true flag marks it as the key
         * that readKey, getKey and updateKeyAfterInsert work with.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AlarmMinutesOffest = new Property(1, Integer.class, "alarmMinutesOffest", false, "ALARM_MINUTES_OFFEST");
        public final static Property DeviceEventIdent = new Property(2, String.class, "deviceEventIdent", false, "DEVICE_EVENT_IDENT");
        /**
         * Dates are declared as java.util.Date but kept in INTEGER columns as epoch milliseconds,
         * as bindValues and readEntity show.
         */
        public final static Property EndDate = new Property(3, java.util.Date.class, "endDate", false, "END_DATE");
        /**
         * A Boolean kept in an INTEGER column as 1 or 0.
         */
        public final static Property HaveAlarm = new Property(4, Boolean.class, "haveAlarm", false, "HAVE_ALARM");
        public final static Property Ident = new Property(5, String.class, "ident", false, "IDENT");
        public final static Property StartDate = new Property(6, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property Summary = new Property(7, String.class, "summary", false, "SUMMARY");
        public final static Property Title = new Property(8, String.class, "title", false, "TITLE");
        /**
         * Ordinals 9, 10 and 11 are the foreign keys that the deep SELECT joins on and the to-many
         * queries filter by.
         */
        public final static Property GroupId = new Property(9, Long.class, "groupId", false, "GROUP_ID");
        public final static Property StudentGroupId = new Property(10, Long.class, "studentGroupId", false, "STUDENT_GROUP_ID");
        public final static Property GroupLessonsId = new Property(11, Long.class, "groupLessonsId", false, "GROUP_LESSONS_ID");
        /**
         * GUID is the only column besides the key that gets an index, made in createTable.
         */
        public final static Property Guid = new Property(12, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(13, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(14, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(15, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property RepetitionGroupIdent = new Property(16, String.class, "repetitionGroupIdent", false, "REPETITION_GROUP_IDENT");
    };

    /**
     * Set only by the two-argument constructor; attachEntity hands it to each attached Event, and
     * the deep methods use it to reach the Group, StudentGroup and GroupLessons DAOs.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built on first use by getSelectDeep and reused afterwards.
     */
    private String selectDeep;

    /**
     * Each query is built once, lazily, and then copied per thread before its parameter is set.
     */
    private Query<Event> groupLessons_EventListQuery;
    private Query<Event> group_EventListQuery;
    private Query<Event> studentGroup_EventListQuery;

    public EventDao(DaoConfig config) {
        super(config);
    }
    
    public EventDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix goes on the table and on the index, so with ifNotExists true a repeated
        // call leaves both in place without error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id lets SQLite choose the key when bindValues leaves slot 1 unbound.
        db.execSQL("CREATE TABLE " + constraint + "'EVENT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ALARM_MINUTES_OFFEST' INTEGER," + // 1: alarmMinutesOffest
                "'DEVICE_EVENT_IDENT' TEXT," + // 2: deviceEventIdent
                "'END_DATE' INTEGER," + // 3: endDate
                "'HAVE_ALARM' INTEGER," + // 4: haveAlarm
                "'IDENT' TEXT," + // 5: ident
                "'START_DATE' INTEGER," + // 6: startDate
                "'SUMMARY' TEXT," + // 7: summary
                "'TITLE' TEXT," + // 8: title
                "'GROUP_ID' INTEGER," + // 9: groupId
                "'STUDENT_GROUP_ID' INTEGER," + // 10: studentGroupId
                "'GROUP_LESSONS_ID' INTEGER," + // 11: groupLessonsId
                "'GUID' TEXT," + // 12: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 13: counterLastupdate
                "'DELETED' INTEGER," + // 14: deleted
                "'UPDATED_AT' INTEGER," + // 15: updatedAt
                "'REPETITION_GROUP_IDENT' TEXT);"); // 16: repetitionGroupIdent
        // Index on GUID for lookups by guid, such as queries filtering on Properties.Guid.
        db.execSQL("CREATE INDEX " + constraint + "IDX_EVENT_GUID ON EVENT" +
                " (GUID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops a table's indexes along with it, so IDX_EVENT_GUID needs no separate
        // statement.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'EVENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Event entity) {
        // The statement is reused between entities, so clearing first makes every slot skipped
        // below for a null value end up NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With a null id slot 1 stays NULL and SQLite assigns a new key; every bind index here
            // is the Properties ordinal plus one.
            stmt.bindLong(1, id);
        }
 
        Integer alarmMinutesOffest = entity.getAlarmMinutesOffest();
        if (alarmMinutesOffest != null) {
            stmt.bindLong(2, alarmMinutesOffest);
        }
 
        String deviceEventIdent = entity.getDeviceEventIdent();
        if (deviceEventIdent != null) {
            stmt.bindString(3, deviceEventIdent);
        }
 
        java.util.Date endDate = entity.getEndDate();
        if (endDate != null) {
            // Stored as milliseconds since the epoch; a date one second after the epoch is written
            // as 1000.
            stmt.bindLong(4, endDate.getTime());
        }
 
        Boolean haveAlarm = entity.getHaveAlarm();
        if (haveAlarm != null) {
            // true is written as 1 and false as 0; readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(5, haveAlarm ? 1L: 0L);
        }
 
        String ident = entity.getIdent();
        if (ident != null) {
            stmt.bindString(6, ident);
        }
 
        java.util.Date startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindLong(7, startDate.getTime());
        }
 
        String summary = entity.getSummary();
        if (summary != null) {
            stmt.bindString(8, summary);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(9, title);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(10, groupId);
        }
 
        Long studentGroupId = entity.getStudentGroupId();
        if (studentGroupId != null) {
            stmt.bindLong(11, studentGroupId);
        }
 
        Long groupLessonsId = entity.getGroupLessonsId();
        if (groupLessonsId != null) {
            stmt.bindLong(12, groupLessonsId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(13, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(14, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(15, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(16, updatedAt.getTime());
        }
 
        String repetitionGroupIdent = entity.getRepetitionGroupIdent();
        if (repetitionGroupIdent != null) {
            stmt.bindString(17, repetitionGroupIdent);
        }
    }

    /**
     * Runs after the base class attaches an entity and also passes this DAO's session to the Event
     * through __setDaoSession; with the one-argument constructor that session is null.
     */
    @Override
    protected void attachEntity(Event entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset; a NULL key gives null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Event readEntity(Cursor cursor, int offset) {
        // Each column is read at offset plus its ordinal, so the same code reads a plain EVENT row
        // at offset 0 or the Event part of a joined row; every NULL becomes a null field, never 0
        // or false.
        Event entity = new Event( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // alarmMinutesOffest
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // deviceEventIdent
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // endDate
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // haveAlarm
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // ident
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // startDate
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // summary
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // title
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // groupId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // studentGroupId
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // groupLessonsId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // guid
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // counterLastupdate
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // deleted
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)), // updatedAt
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16) // repetitionGroupIdent
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Event entity, int offset) {
        // Refills an existing Event in place with the same column mapping as the readEntity above;
        // the two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAlarmMinutesOffest(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDeviceEventIdent(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setEndDate(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setHaveAlarm(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setIdent(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setStartDate(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setSummary(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setGroupId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setStudentGroupId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setGroupLessonsId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setGuid(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCounterLastupdate(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setDeleted(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setUpdatedAt(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        entity.setRepetitionGroupIdent(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Event entity, long rowId) {
        // Copies the SQLite rowid into the entity; _id is INTEGER PRIMARY KEY, so rowid and _id
        // hold the same value.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Event entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells greenDAO that stored Event rows may be updated in place.
        return true;
    }
  
    /** Internal query to resolve the "eventList" to-many relationship of GroupLessons. */
    public List<Event> _queryGroupLessons_EventList(Long groupLessonsId) {
        // Locking on the DAO makes the shared query get built only once when several threads
        // arrive together.
        synchronized (this) {
            if (groupLessons_EventListQuery == null) {
                QueryBuilder<Event> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real id is set below on each call.
                queryBuilder.where(Properties.GroupLessonsId.eq(null));
                groupLessons_EventListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by this thread, so setting the parameter here does
        // not change the query another thread is running.
        Query<Event> query = groupLessons_EventListQuery.forCurrentThread();
        query.setParameter(0, groupLessonsId);
        return query.list();
    }
  
    /** Internal query to resolve the "eventList" to-many relationship of Group. */
    public List<Event> _queryGroup_EventList(Long groupId) {
        synchronized (this) {
            if (group_EventListQuery == null) {
                QueryBuilder<Event> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GroupId.eq(null));
                group_EventListQuery = queryBuilder.build();
            }
        }
        // Same pattern as _queryGroupLessons_EventList, filtered on GROUP_ID.
        Query<Event> query = group_EventListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }
  
    /** Internal query to resolve the "eventList" to-many relationship of StudentGroup. */
    public List<Event> _queryStudentGroup_EventList(Long studentGroupId) {
        synchronized (this) {
            if (studentGroup_EventListQuery == null) {
                QueryBuilder<Event> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.StudentGroupId.eq(null));
                studentGroup_EventListQuery = queryBuilder.build();
            }
        }
        // Same pattern again, filtered on STUDENT_GROUP_ID.
        Query<Event> query = studentGroup_EventListQuery.forCurrentThread();
        query.setParameter(0, studentGroupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Columns are listed as Event (alias T), Group (T0), StudentGroup (T1), then
            // GroupLessons (T2); loadCurrentDeep reads them back in that order, so both must
            // change together.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getStudentGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getGroupLessonsDao().getAllColumns());
            builder.append(" FROM EVENT T");
            // LEFT JOIN keeps events whose foreign key is null or matches no row; the related
            // columns then come back as NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN STUDENT_GROUP T1 ON T.'STUDENT_GROUP_ID'=T1.'_id'");
            builder.append(" LEFT JOIN GROUP_LESSONS T2 ON T.'GROUP_LESSONS_ID'=T2.'_id'");
            // The trailing space lets callers append a WHERE clause directly, as loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Event loadCurrentDeep(Cursor cursor, boolean lock) {
        // The Event's own columns start at index 0 of the joined row.
        Event entity = loadCurrent(cursor, 0, lock);
        // Each related block follows the previous one: with 17 Event columns Group starts at index
        // 17, and if Group had 5 columns StudentGroup would start at 22.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        entity.setGroup(group);
        offset += daoSession.getGroupDao().getAllColumns().length;

        StudentGroup studentGroup = loadCurrentOther(daoSession.getStudentGroupDao(), cursor, offset);
        entity.setStudentGroup(studentGroup);
        offset += daoSession.getStudentGroupDao().getAllColumns().length;

        GroupLessons groupLessons = loadCurrentOther(daoSession.getGroupLessonsDao(), cursor, offset);
        entity.setGroupLessons(groupLessons);

        return entity;    
    }

    public Event loadDeep(Long key) {
        // Deep loading by key needs exactly one key column; assertSinglePk throws otherwise.
        assertSinglePk();
        // A null key returns null without running any query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds the key condition on alias T with a ? placeholder, filled by keyArray below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes only String arguments, so the key is passed as its decimal text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row throws, since a key lookup must match one row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load does not already hold the identity scope lock,
            // unlike loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Event objects. */
    public List<Event> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Sized to the row count; an empty cursor returns this empty list without touching the
        // identity scope.
        List<Event> list = new ArrayList<Event>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole loop and given room for all rows, which
                // is why each loadCurrentDeep call passes lock false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Unlocking in finally keeps a failing row from leaving the scope locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Event> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // Closes the cursor even when reading a row throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Event> queryDeep(String where, String... selectionArg) {
        // where is appended as is after the deep SELECT, so it must begin with WHERE or another
        // clause and use the aliases T, T0, T1 and T2, for example "WHERE T.GUID=?" with the guid
        // as its one argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
