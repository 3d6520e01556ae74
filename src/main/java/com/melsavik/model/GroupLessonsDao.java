/*
 * Persists GroupLessons entities in the GROUP_LESSONS SQLite table through greenDAO, converting
 * all fourteen fields between entity getters and setters and table columns. The Properties
 * ordinals, the createTable column list, the bind indexes in bindValues (ordinal plus one) and the
 * cursor offsets in both readEntity methods share one order. Adding or moving a column therefore
 * means changing all four together. Loaded and inserted entities get the DaoSession attached. A
 * groupId-filtered query serves Group's to-many list, and a deep select joins GROUPS so each
 * lesson comes back with its Group set.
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
 * DAO for table "GROUP_LESSONS".
*/
public class GroupLessonsDao extends AdditioBaseDao<GroupLessons, Long> {

    public static final String TABLENAME = "GROUP_LESSONS";

    /**
     * Properties of entity GroupLessons.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 is both the cursor offset of _id and, plus one, its bind index 1; Id is the
         * only primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Day = new Property(1, Integer.class, "day", false, "DAY");
        /**
         * This Date property and StartTime, UpdatedAt, StartDate and EndDate are stored in INTEGER
         * columns as epoch milliseconds.
         */
        public final static Property EndTime = new Property(2, java.util.Date.class, "endTime", false, "END_TIME");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property Repeat = new Property(4, Integer.class, "repeat", false, "REPEAT");
        public final static Property StartTime = new Property(5, java.util.Date.class, "startTime", false, "START_TIME");
        /**
         * Foreign key to the Group; both the to-many query and the deep join filter or join on
         * this column.
         */
        public final static Property GroupId = new Property(6, Long.class, "groupId", false, "GROUP_ID");
        public final static Property Guid = new Property(7, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(8, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(9, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(10, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property StartDate = new Property(11, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(12, java.util.Date.class, "endDate", false, "END_DATE");
        /**
         * The last ordinal, 13, so classroom binds at index 14 and is read from offset+13.
         */
        public final static Property Classroom = new Property(13, String.class, "classroom", false, "CLASSROOM");
    };

    /**
     * Reached by attachEntity and the deep loaders. It stays null when only a DaoConfig is passed,
     * and then the deep methods throw NullPointerException.
     */
    private DaoSession daoSession;

    /**
     * Cached join text, built on the first deep query.
     */
    private String selectDeep;

    /**
     * Shared template for lessons by group; every caller works on a per-thread copy of it.
     */
    private Query<GroupLessons> group_GroupLessonsListQuery;

    public GroupLessonsDao(DaoConfig config) {
        super(config);
    }
    
    public GroupLessonsDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS lets this run safely on a database that already holds the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'GROUP_LESSONS' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DAY' INTEGER," + // 1: day
                "'END_TIME' INTEGER," + // 2: endTime
                "'POSITION' INTEGER," + // 3: position
                "'REPEAT' INTEGER," + // 4: repeat
                "'START_TIME' INTEGER," + // 5: startTime
                "'GROUP_ID' INTEGER," + // 6: groupId
                "'GUID' TEXT," + // 7: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 8: counterLastupdate
                "'DELETED' INTEGER," + // 9: deleted
                "'UPDATED_AT' INTEGER," + // 10: updatedAt
                "'START_DATE' INTEGER," + // 11: startDate
                "'END_DATE' INTEGER," + // 12: endDate
                "'CLASSROOM' TEXT);"); // 13: classroom
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // IF EXISTS avoids an error when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_LESSONS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GroupLessons entity) {
        // Clearing first matters because the statement is reused: without it, a null field here
        // would keep the value bound for the previous entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves index 1 NULL, and AUTOINCREMENT then picks the row id.
            stmt.bindLong(1, id);
        }
 
        Integer day = entity.getDay();
        if (day != null) {
            stmt.bindLong(2, day);
        }
 
        java.util.Date endTime = entity.getEndTime();
        if (endTime != null) {
            // Converted to milliseconds; readEntity turns the same long back into a Date.
            stmt.bindLong(3, endTime.getTime());
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        Integer repeat = entity.getRepeat();
        if (repeat != null) {
            stmt.bindLong(5, repeat);
        }
 
        java.util.Date startTime = entity.getStartTime();
        if (startTime != null) {
            stmt.bindLong(6, startTime.getTime());
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            // Bound at index 7 for ordinal 6; a null groupId stores NULL, and such a lesson then
            // matches no group in the to-many query.
            stmt.bindLong(7, groupId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(8, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(9, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(10, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(11, updatedAt.getTime());
        }
 
        java.util.Date startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindLong(12, startDate.getTime());
        }
 
        java.util.Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(13, endDate.getTime());
        }
 
        String classroom = entity.getClassroom();
        if (classroom != null) {
            // Index 14, the final column, matching ordinal 13.
            stmt.bindString(14, classroom);
        }
    }

    @Override
    protected void attachEntity(GroupLessons entity) {
        super.attachEntity(entity);
        // Hands the session to each lesson read or inserted through this DAO, so its relation
        // lookups and active update methods work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL _id at offset+0 gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupLessons readEntity(Cursor cursor, int offset) {
        // Reads fourteen consecutive columns from offset; in a deep select offset is 0, and the
        // Group columns follow at 14.
        GroupLessons entity = new GroupLessons( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // day
            cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)), // endTime
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // repeat
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // startTime
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // groupId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guid
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // counterLastupdate
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // deleted
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)), // updatedAt
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // startDate
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // endDate
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13) // classroom
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupLessons entity, int offset) {
        // Refills an existing instance column by column, so every field reflects the row, with
        // NULL columns becoming null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDay(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setEndTime(cursor.isNull(offset + 2) ? null : new java.util.Date(cursor.getLong(offset + 2)));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setRepeat(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStartTime(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setGroupId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCounterLastupdate(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDeleted(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUpdatedAt(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
        entity.setStartDate(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setEndDate(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setClassroom(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GroupLessons entity, long rowId) {
        // Stores the row id SQLite assigned, so the entity now carries its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupLessons entity) {
        // Returns null for a null entity instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
  
    /** Internal query to resolve the "groupLessonsList" to-many relationship of Group. */
    public List<GroupLessons> _queryGroup_GroupLessonsList(Long groupId) {
        // Lazy creation happens under the DAO lock, so two threads never build separate templates.
        synchronized (this) {
            if (group_GroupLessonsListQuery == null) {
                QueryBuilder<GroupLessons> queryBuilder = queryBuilder();
                // The null only marks parameter 0; the real groupId is set on each call.
                queryBuilder.where(Properties.GroupId.eq(null));
                group_GroupLessonsListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy here, so the setParameter below cannot race with another
        // thread.
        Query<GroupLessons> query = group_GroupLessonsListQuery.forCurrentThread();
        // Passing null yields GROUP_ID = NULL, which no row satisfies, so the result is empty.
        query.setParameter(0, groupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Lesson columns under alias T come first, then Group columns under T0;
            // loadCurrentDeep reads them back in that order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(" FROM GROUP_LESSONS T");
            // LEFT JOIN keeps lessons without a matching group, whose T0 columns are then NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(' ');
            // The text ends in a space so a clause can be appended without a separator.
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected GroupLessons loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the fourteen lesson columns from cursor column 0.
        GroupLessons entity = loadCurrent(cursor, 0, lock);
        // Equals 14 here, so the Group is read starting at cursor column 14.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        // setGroup also overwrites groupId from the Group, so if the joined Group is null, the
        // lesson's groupId becomes null.
        entity.setGroup(group);

        return entity;    
    }

    public GroupLessons loadDeep(Long key) {
        // Only a single-column primary key is supported.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds T.'_id'=? so the key is bound rather than pasted into the SQL.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as text; the INTEGER affinity of _id makes SQLite compare it
        // numerically.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because no outer loop already holds the identity scope.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new GroupLessons objects. */
    public List<GroupLessons> loadAllDeepFromCursor(Cursor cursor) {
        // The count presizes both the list and the identity scope; an empty cursor returns an
        // empty list without locking.
        int count = cursor.getCount();
        List<GroupLessons> list = new ArrayList<GroupLessons>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // One lock spans all rows, and each row is then loaded with lock false to avoid
                // locking again.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // The finally block releases the scope even if a row fails to load.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<GroupLessons> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed whether or not loading succeeds.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<GroupLessons> queryDeep(String where, String... selectionArg) {
        // where is glued directly after the join text, so it needs its own WHERE keyword, and
        // selectionArg values replace its ? marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
