/*
 * Maps PlanningUnit objects to rows of the PLANNING_UNIT SQLite table through greenDAO, with dates
 * stored as epoch milliseconds and each field's column index fixed by Properties. bindValues and
 * readEntity move data between entity and row in that shared column order, and attachEntity hands
 * each entity passed to it the DaoSession. A cached query lists the units of one group sorted by
 * start date, and the deep-load methods join each row to its GROUPS row so the unit's group is set
 * without a second lookup.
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
 * DAO for table "PLANNING_UNIT".
*/
public class PlanningUnitDao extends AdditioBaseDao<PlanningUnit, Long> {

    public static final String TABLENAME = "PLANNING_UNIT";

    /**
     * Properties of entity PlanningUnit.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals must match the createTable column order and readEntity's offsets, and
         * bindValues binds at ordinal plus one: GroupId is ordinal 2, the third column, bound at
         * index 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Kept as an INTEGER of milliseconds, converted with getTime() on write and new Date(long)
         * on read.
         */
        public final static Property StartDate = new Property(1, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property GroupId = new Property(2, Long.class, "groupId", false, "GROUP_ID");
        public final static Property Guid = new Property(3, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(4, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(5, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(6, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property ProjectId = new Property(7, Long.class, "projectId", false, "PROJECT_ID");
    };

    /**
     * Set only by the two-argument constructor; getSelectDeep and loadCurrentDeep call methods on
     * it, so deep loading needs a DAO built with a session.
     */
    private DaoSession daoSession;

    /**
     * Joined SELECT text, built on first use and reused.
     */
    private String selectDeep;

    /**
     * Template for a group's unit list, built once under the DAO lock and copied per thread.
     */
    private Query<PlanningUnit> group_PlanningUnitListQuery;

    public PlanningUnitDao(DaoConfig config) {
        super(config);
    }
    
    public PlanningUnitDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here is the cursor order readEntity uses; AUTOINCREMENT lets SQLite assign
        // the _id copied back by updateKeyAfterInsert.
        db.execSQL("CREATE TABLE " + constraint + "'PLANNING_UNIT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'START_DATE' INTEGER," + // 1: startDate
                "'GROUP_ID' INTEGER," + // 2: groupId
                "'GUID' TEXT," + // 3: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 4: counterLastupdate
                "'DELETED' INTEGER," + // 5: deleted
                "'UPDATED_AT' INTEGER," + // 6: updatedAt
                "'PROJECT_ID' INTEGER);"); // 7: projectId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLANNING_UNIT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PlanningUnit entity) {
        // Null fields are left unbound below, so clearing the reused statement is what turns them
        // into SQL NULL instead of the previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        java.util.Date startDate = entity.getStartDate();
        if (startDate != null) {
            // Start date goes in as milliseconds since the epoch.
            stmt.bindLong(2, startDate.getTime());
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(3, groupId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(4, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(5, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(6, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(7, updatedAt.getTime());
        }
 
        Long projectId = entity.getProjectId();
        if (projectId != null) {
            // PROJECT_ID is the last column in createTable, so it takes the last slot, index 8.
            stmt.bindLong(8, projectId);
        }
    }

    @Override
    protected void attachEntity(PlanningUnit entity) {
        super.attachEntity(entity);
        // Gives the entity the session its relation getters and update, refresh and delete calls
        // need.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // First column of the block at offset, which also serves joined rows.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PlanningUnit readEntity(Cursor cursor, int offset) {
        // isNull is checked first because getLong may return 0 for NULL, which would make a
        // missing groupId look like a real id 0.
        PlanningUnit entity = new PlanningUnit( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)), // startDate
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // groupId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // guid
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // counterLastupdate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // deleted
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // updatedAt
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // projectId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PlanningUnit entity, int offset) {
        // Same columns and null handling as the constructor form, written into an existing
        // instance.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setStartDate(cursor.isNull(offset + 1) ? null : new java.util.Date(cursor.getLong(offset + 1)));
        entity.setGroupId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setGuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCounterLastupdate(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDeleted(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setProjectId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PlanningUnit entity, long rowId) {
        // Stores the row id SQLite assigned, so the entity can later be updated by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PlanningUnit entity) {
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
        // True lets the DAO refill an existing instance through the three-argument readEntity.
        return true;
    }
    
    /** Internal query to resolve the "planningUnitList" to-many relationship of Group. */
    public List<PlanningUnit> _queryGroup_PlanningUnitList(Long groupId) {
        synchronized (this) {
            // Built once under the lock; eq(null) only reserves parameter 0, which each call
            // overwrites.
            if (group_PlanningUnitListQuery == null) {
                QueryBuilder<PlanningUnit> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GroupId.eq(null));
                // Sorting in SQL returns a group's units earliest first; in SQLite's ascending
                // order rows with a NULL START_DATE come before all others.
                queryBuilder.orderRaw("START_DATE ASC");
                group_PlanningUnitListQuery = queryBuilder.build();
            }
        }
        // A per-thread copy, so setting the parameter cannot affect a query another thread is
        // running.
        Query<PlanningUnit> query = group_PlanningUnitListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Unit columns under alias T come first and group columns under T0 after them;
            // loadCurrentDeep splits the row on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(" FROM PLANNING_UNIT T");
            // LEFT JOIN keeps units with no GROUP_ID or one that matches no group; their T0
            // columns are NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            // Trailing space so a caller's clause can be appended directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected PlanningUnit loadCurrentDeep(Cursor cursor, boolean lock) {
        // The unit has 8 columns, so the joined Group block starts at cursor index 8.
        PlanningUnit entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        // setGroup also records groupId as the resolved key, so a later getGroup returns this
        // object without loading it again.
        entity.setGroup(group);

        return entity;    
    }

    public PlanningUnit loadDeep(Long key) {
        // Requires a single-column primary key, which _id is.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; several rows are an error instead of a silent pick of the first.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock true: this single read takes the identity-scope lock itself.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed on every exit, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new PlanningUnit objects. */
    public List<PlanningUnit> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<PlanningUnit> list = new ArrayList<PlanningUnit>(count);
        
        if (cursor.moveToFirst()) {
            // Locked once for the whole batch with room reserved for all rows, which is why rows
            // load with lock false; the finally always unlocks.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor yields an empty list without taking the lock.
        return list;
    }
    
    /**
     * Closes the cursor even when reading a row throws.
     */
    protected List<PlanningUnit> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PlanningUnit> queryDeep(String where, String... selectionArg) {
        // where is raw SQL appended to the joined SELECT, so it must start with its own keyword
        // and use the aliases, e.g. "WHERE T.'GROUP_ID'=? ORDER BY T.'START_DATE'" with the group
        // id as the argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
