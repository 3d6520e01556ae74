/*
 * Maps Planning entities to rows of the PLANNING table and back, for greenDAO on top of
 * AdditioBaseDao. The Properties ordinals fix one column order that createTable, bindValues and
 * both readEntity forms share, so a column's ordinal, its SQL position and its bind index (ordinal
 * plus one) must change together. The three _query methods list Planning rows by one foreign key
 * each (Event, Group, PlanningUnit), and each one builds its query once and caches it in a field.
 * The deep-loading path builds one LEFT JOIN select over PLANNING and those three tables, then
 * splits each result row by column offsets into a Planning with its related objects set.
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
 * DAO for table "PLANNING".
*/
public class PlanningDao extends AdditioBaseDao<Planning, Long> {

    public static final String TABLENAME = "PLANNING";

    /**
     * Properties of entity Planning.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's index in the table and in cursor reads; Id is the
         * only primary-key property and is stored in SQLite's "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        /**
         * Stored as INTEGER 1 or 0, and read back as true for any non-zero value.
         */
        public final static Property IsTemplate = new Property(2, Boolean.class, "isTemplate", false, "IS_TEMPLATE");
        public final static Property GroupId = new Property(3, Long.class, "groupId", false, "GROUP_ID");
        public final static Property EventId = new Property(4, Long.class, "eventId", false, "EVENT_ID");
        public final static Property PlanningUnitId = new Property(5, Long.class, "planningUnitId", false, "PLANNING_UNIT_ID");
        public final static Property Guid = new Property(6, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(7, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(8, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as INTEGER milliseconds from Date.getTime() and rebuilt with new Date(long).
         */
        public final static Property UpdatedAt = new Property(9, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Set only by the two-argument constructor, so it stays null with the one-argument
     * constructor; attachEntity and all deep-loading methods read it to reach the related DAOs.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built on the first getSelectDeep call and reused after that.
     */
    private String selectDeep;

    /**
     * Each of these three fields is built by its matching _query method on first use, then reused
     * with a new parameter value on every later call.
     */
    private Query<Planning> event_PlanningListQuery;
    private Query<Planning> group_PlanningListQuery;
    private Query<Planning> planningUnit_PlanningListQuery;

    public PlanningDao(DaoConfig config) {
        super(config);
    }
    
    public PlanningDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, running this against an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals; AUTOINCREMENT gives a row inserted
        // without an id a new rowid, which updateKeyAfterInsert copies back into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'PLANNING' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'IS_TEMPLATE' INTEGER," + // 2: isTemplate
                "'GROUP_ID' INTEGER," + // 3: groupId
                "'EVENT_ID' INTEGER," + // 4: eventId
                "'PLANNING_UNIT_ID' INTEGER," + // 5: planningUnitId
                "'GUID' TEXT," + // 6: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 7: counterLastupdate
                "'DELETED' INTEGER," + // 8: deleted
                "'UPDATED_AT' INTEGER);"); // 9: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLANNING'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Planning entity) {
        // The statement can be reused for several entities, so old bindings are cleared first; any
        // field left null below then stays unbound and is written as SQL NULL.
        stmt.clearBindings();
 
        // Bind index is ordinal plus one because SQLite parameters count from 1; a null id leaves
        // the key unbound, so SQLite assigns one on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        Boolean isTemplate = entity.getIsTemplate();
        if (isTemplate != null) {
            // Example: true binds 1, false binds 0, and null binds nothing, which stores NULL.
            stmt.bindLong(3, isTemplate ? 1L: 0L);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(4, groupId);
        }
 
        Long eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(5, eventId);
        }
 
        Long planningUnitId = entity.getPlanningUnitId();
        if (planningUnitId != null) {
            stmt.bindLong(6, planningUnitId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(7, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(8, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(9, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Example: a Date 1000 ms after the epoch binds the number 1000.
            stmt.bindLong(10, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(Planning entity) {
        // The base class attaches the entity first; the entity then gets the session that it
        // reaches other DAOs through.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the window that starts at offset; a NULL id gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Planning readEntity(Cursor cursor, int offset) {
        // offset lets the same reader work on a joined row where this entity's columns do not
        // start at index 0; each NULL column becomes a null field.
        Planning entity = new Planning( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // isTemplate
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // groupId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // eventId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // planningUnitId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guid
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // counterLastupdate
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // deleted
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Planning entity, int offset) {
        // Refills an existing instance in place using the same column layout as the constructor
        // form, so the two forms must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIsTemplate(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setGroupId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setEventId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setPlanningUnitId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setGuid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCounterLastupdate(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setDeleted(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setUpdatedAt(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Planning entity, long rowId) {
        // The row id SQLite returned for the insert becomes the entity's id and also the key given
        // back to the caller.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Planning entity) {
        // A null entity gives a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update existing rows of this entity.
        return true;
    }
  
    /** Internal query to resolve the "planningList" to-many relationship of Event. */
    public List<Planning> _queryEvent_PlanningList(Long eventId) {
        // Locks on the DAO so two threads cannot both build and assign the cached query; eq(null)
        // only reserves parameter 0 for the value set below.
        synchronized (this) {
            if (event_PlanningListQuery == null) {
                QueryBuilder<Planning> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.EventId.eq(null));
                event_PlanningListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setParameter does not disturb
        // another thread running the same query. Example: eventId 7 lists every Planning row whose
        // EVENT_ID is 7.
        Query<Planning> query = event_PlanningListQuery.forCurrentThread();
        query.setParameter(0, eventId);
        return query.list();
    }
  
    /** Internal query to resolve the "planningList" to-many relationship of Group. */
    public List<Planning> _queryGroup_PlanningList(Long groupId) {
        synchronized (this) {
            if (group_PlanningListQuery == null) {
                QueryBuilder<Planning> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GroupId.eq(null));
                group_PlanningListQuery = queryBuilder.build();
            }
        }
        // Same per-thread copy and parameter swap as the Event query, here matching on GROUP_ID.
        Query<Planning> query = group_PlanningListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }
  
    /** Internal query to resolve the "planningList" to-many relationship of PlanningUnit. */
    public List<Planning> _queryPlanningUnit_PlanningList(Long planningUnitId) {
        synchronized (this) {
            if (planningUnit_PlanningListQuery == null) {
                QueryBuilder<Planning> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PlanningUnitId.eq(null));
                planningUnit_PlanningListQuery = queryBuilder.build();
            }
        }
        // Same pattern, matching on PLANNING_UNIT_ID.
        Query<Planning> query = planningUnit_PlanningListQuery.forCurrentThread();
        query.setParameter(0, planningUnitId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // The text depends only on the column sets of this DAO and the three related DAOs, so it
        // is built once; its column order T, T0, T1, T2 is what loadCurrentDeep relies on when it
        // computes offsets.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getEventDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getPlanningUnitDao().getAllColumns());
            builder.append(" FROM PLANNING T");
            // LEFT JOINs keep a Planning row even when its GROUP_ID, EVENT_ID or PLANNING_UNIT_ID
            // matches no row; the related columns are then NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN EVENT T1 ON T.'EVENT_ID'=T1.'_id'");
            builder.append(" LEFT JOIN PLANNING_UNIT T2 ON T.'PLANNING_UNIT_ID'=T2.'_id'");
            // The trailing space lets loadDeep and queryDeep append their WHERE text directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Planning loadCurrentDeep(Cursor cursor, boolean lock) {
        // Planning's own columns come first, at offset 0; lock is passed on to the base class's
        // identity-scope handling.
        Planning entity = loadCurrent(cursor, 0, lock);
        // Example: Planning has 10 columns, so Group's columns start at cursor index 10, and
        // Event's start 10 plus Group's column count.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        entity.setGroup(group);
        offset += daoSession.getGroupDao().getAllColumns().length;

        Event event = loadCurrentOther(daoSession.getEventDao(), cursor, offset);
        entity.setEvent(event);
        offset += daoSession.getEventDao().getAllColumns().length;

        // This is the last joined table, so no offset update follows; any new join must be added
        // here and in getSelectDeep in the same order.
        PlanningUnit planningUnit = loadCurrentOther(daoSession.getPlanningUnitDao(), cursor, offset);
        entity.setPlanningUnit(planningUnit);

        return entity;    
    }

    public Planning loadDeep(Long key) {
        // Checks for the single-key layout before building a WHERE clause from getPkColumns; a
        // null key returns null without running a query.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a bound string argument rather than written into the SQL text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, more than one row throws, and exactly one row is loaded with lock
            // true because this method holds no identity-scope lock itself.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Planning objects. */
    public List<Planning> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count; an empty cursor returns an empty list without
        // touching the identity scope.
        int count = cursor.getCount();
        List<Planning> list = new ArrayList<Planning>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole loop and sized for count entries, which is
            // why each row is loaded with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row fails; the cursor
                // itself is left open for the caller.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Same result as loadAllDeepFromCursor, but the cursor is closed afterwards, even when reading
     * fails.
     */
    protected List<Planning> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Planning> queryDeep(String where, String... selectionArg) {
        // where is appended right after the deep select's trailing space, so it must start with
        // the WHERE keyword and can use the T, T0, T1 and T2 aliases; selectionArg fills its ?
        // placeholders. Example: "WHERE T.GROUP_ID=?" with "3".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
