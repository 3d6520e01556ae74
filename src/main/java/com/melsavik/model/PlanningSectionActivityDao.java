/*
 * Maps PlanningSectionActivity entities to rows of the PLANNING_SECTION_ACTIVITY table and back,
 * for greenDAO on top of AdditioBaseDao. One column order, fixed by the Properties ordinals 0 to
 * 10, is shared by createTable, bindValues and both readEntity forms. Two cached queries list
 * activities by COLUMN_CONFIG_ID or PLANNING_SECTION_ID. The deep-loading path LEFT JOINs
 * PLANNING_SECTION and COLUMN_CONFIG in one select, then cuts each row by column offsets into an
 * activity with its PlanningSection and ColumnConfig set; EXERCISE_ID is read as a plain value and
 * is not joined.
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
 * DAO for table "PLANNING_SECTION_ACTIVITY".
*/
public class PlanningSectionActivityDao extends AdditioBaseDao<PlanningSectionActivity, Long> {

    public static final String TABLENAME = "PLANNING_SECTION_ACTIVITY";

    /**
     * Properties of entity PlanningSectionActivity.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's index in the table and in cursor reads, and the bind
         * index is one more; Id is the only primary-key property.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property PlanningSectionId = new Property(4, Long.class, "planningSectionId", false, "PLANNING_SECTION_ID");
        public final static Property ColumnConfigId = new Property(5, Long.class, "columnConfigId", false, "COLUMN_CONFIG_ID");
        public final static Property Guid = new Property(6, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(7, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(8, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as INTEGER milliseconds and rebuilt with new Date(long).
         */
        public final static Property UpdatedAt = new Property(9, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * Last column, at index 10, so its bind index is 11; it takes no part in the deep join.
         */
        public final static Property ExerciseId = new Property(10, Long.class, "exerciseId", false, "EXERCISE_ID");
    };

    /**
     * Set only by the two-argument constructor; attachEntity and the deep-loading methods read it
     * to reach PlanningSectionDao and ColumnConfigDao, so with the one-argument constructor it
     * stays null.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built on the first getSelectDeep call and then reused.
     */
    private String selectDeep;

    /**
     * Each field is built by its matching _query method on first use and then reused with a new
     * parameter value.
     */
    private Query<PlanningSectionActivity> columnConfig_PlanningSectionActivityListQuery;
    private Query<PlanningSectionActivity> planningSection_PlanningSectionActivityListQuery;

    public PlanningSectionActivityDao(DaoConfig config) {
        super(config);
    }
    
    public PlanningSectionActivityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, an existing table is left as it is instead of causing an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Properties ordinals; a row inserted without an id gets a new
        // rowid from AUTOINCREMENT.
        db.execSQL("CREATE TABLE " + constraint + "'PLANNING_SECTION_ACTIVITY' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'TYPE' INTEGER," + // 2: type
                "'POSITION' INTEGER," + // 3: position
                "'PLANNING_SECTION_ID' INTEGER," + // 4: planningSectionId
                "'COLUMN_CONFIG_ID' INTEGER," + // 5: columnConfigId
                "'GUID' TEXT," + // 6: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 7: counterLastupdate
                "'DELETED' INTEGER," + // 8: deleted
                "'UPDATED_AT' INTEGER," + // 9: updatedAt
                "'EXERCISE_ID' INTEGER);"); // 10: exerciseId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLANNING_SECTION_ACTIVITY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PlanningSectionActivity entity) {
        // Clears bindings left over from an earlier entity on the same statement, so every null
        // field below is written as SQL NULL.
        stmt.clearBindings();
 
        // Bind index equals ordinal plus one because SQLite parameters start at 1; an unbound id
        // lets SQLite choose the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        Long planningSectionId = entity.getPlanningSectionId();
        if (planningSectionId != null) {
            stmt.bindLong(5, planningSectionId);
        }
 
        Long columnConfigId = entity.getColumnConfigId();
        if (columnConfigId != null) {
            stmt.bindLong(6, columnConfigId);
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
            // Example: a Date 1000 ms after the epoch binds 1000.
            stmt.bindLong(10, updatedAt.getTime());
        }
 
        Long exerciseId = entity.getExerciseId();
        if (exerciseId != null) {
            // Bind index 11 matches the last column in createTable.
            stmt.bindLong(11, exerciseId);
        }
    }

    @Override
    protected void attachEntity(PlanningSectionActivity entity) {
        // After the base class attaches the entity, the entity receives the session it uses to
        // reach other DAOs.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the window starting at offset; NULL gives null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PlanningSectionActivity readEntity(Cursor cursor, int offset) {
        // Reading at offset plus ordinal lets this work on a joined row as well as a plain one;
        // each NULL column becomes a null field.
        PlanningSectionActivity entity = new PlanningSectionActivity( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // planningSectionId
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // columnConfigId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guid
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // counterLastupdate
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // deleted
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)), // updatedAt
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10) // exerciseId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PlanningSectionActivity entity, int offset) {
        // Refills an existing object in place with the same layout as the constructor form, so
        // both must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setPlanningSectionId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setColumnConfigId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setGuid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCounterLastupdate(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setDeleted(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setUpdatedAt(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
        entity.setExerciseId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PlanningSectionActivity entity, long rowId) {
        // Copies the rowid from the insert into the entity and returns it as the key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PlanningSectionActivity entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows the base class to update existing rows of this entity.
        return true;
    }
  
    /** Internal query to resolve the "planningSectionActivityList" to-many relationship of ColumnConfig. */
    public List<PlanningSectionActivity> _queryColumnConfig_PlanningSectionActivityList(Long columnConfigId) {
        // The lock on the DAO stops two threads from each building and assigning the cached query;
        // eq(null) only reserves parameter 0.
        synchronized (this) {
            if (columnConfig_PlanningSectionActivityListQuery == null) {
                QueryBuilder<PlanningSectionActivity> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ColumnConfigId.eq(null));
                columnConfig_PlanningSectionActivityListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives a per-thread copy, so setting the parameter cannot change another
        // thread's run. Example: columnConfigId 4 lists every activity whose COLUMN_CONFIG_ID is
        // 4.
        Query<PlanningSectionActivity> query = columnConfig_PlanningSectionActivityListQuery.forCurrentThread();
        query.setParameter(0, columnConfigId);
        return query.list();
    }
  
    /** Internal query to resolve the "planningSectionActivityList" to-many relationship of PlanningSection. */
    public List<PlanningSectionActivity> _queryPlanningSection_PlanningSectionActivityList(Long planningSectionId) {
        synchronized (this) {
            if (planningSection_PlanningSectionActivityListQuery == null) {
                QueryBuilder<PlanningSectionActivity> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PlanningSectionId.eq(null));
                planningSection_PlanningSectionActivityListQuery = queryBuilder.build();
            }
        }
        // Same per-thread copy and parameter swap, matching on PLANNING_SECTION_ID.
        Query<PlanningSectionActivity> query = planningSection_PlanningSectionActivityListQuery.forCurrentThread();
        query.setParameter(0, planningSectionId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Built once, because the text depends only on the three DAOs' column sets; the column
        // order T, T0, T1 is what loadCurrentDeep's offsets assume.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPlanningSectionDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getColumnConfigDao().getAllColumns());
            builder.append(" FROM PLANNING_SECTION_ACTIVITY T");
            // LEFT JOINs keep an activity whose PLANNING_SECTION_ID or COLUMN_CONFIG_ID matches no
            // row, leaving the joined columns NULL.
            builder.append(" LEFT JOIN PLANNING_SECTION T0 ON T.'PLANNING_SECTION_ID'=T0.'_id'");
            builder.append(" LEFT JOIN COLUMN_CONFIG T1 ON T.'COLUMN_CONFIG_ID'=T1.'_id'");
            // The trailing space lets a WHERE clause be appended directly by loadDeep and
            // queryDeep.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected PlanningSectionActivity loadCurrentDeep(Cursor cursor, boolean lock) {
        // The activity's own columns start at offset 0; lock is passed to the base class for its
        // identity-scope handling.
        PlanningSectionActivity entity = loadCurrent(cursor, 0, lock);
        // Example: this table has 11 columns, so PlanningSection's columns start at cursor index
        // 11 and ColumnConfig's start 11 plus PlanningSection's column count.
        int offset = getAllColumns().length;

        PlanningSection planningSection = loadCurrentOther(daoSession.getPlanningSectionDao(), cursor, offset);
        entity.setPlanningSection(planningSection);
        offset += daoSession.getPlanningSectionDao().getAllColumns().length;

        // This is the last joined table, so no offset update follows; a new join must be added
        // both here and in getSelectDeep, in matching order.
        ColumnConfig columnConfig = loadCurrentOther(daoSession.getColumnConfigDao(), cursor, offset);
        entity.setColumnConfig(columnConfig);

        return entity;    
    }

    public PlanningSectionActivity loadDeep(Long key) {
        // Checks for the single-key layout that the WHERE on getPkColumns needs; a null key
        // returns null without running a query.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key goes in as a bound string argument, not as part of the SQL text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, several rows throw, and a single row is loaded with lock true
            // because this method holds no identity-scope lock.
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
    
    /** Reads all available rows from the given cursor and returns a list of new PlanningSectionActivity objects. */
    public List<PlanningSectionActivity> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count; an empty cursor returns an empty list and never
        // locks the scope.
        int count = cursor.getCount();
        List<PlanningSectionActivity> list = new ArrayList<PlanningSectionActivity>(count);
        
        if (cursor.moveToFirst()) {
            // One lock and one reserveRoom cover the whole loop, which is why loadCurrentDeep is
            // called with lock false for each row.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even when a row read fails; closing the
                // cursor is left to the caller.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Wraps loadAllDeepFromCursor and closes the cursor afterwards, even when reading fails.
     */
    protected List<PlanningSectionActivity> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PlanningSectionActivity> queryDeep(String where, String... selectionArg) {
        // where is appended straight after the deep select, so it must begin with the WHERE
        // keyword and can use the T, T0 and T1 aliases; selectionArg fills its ? marks. Example:
        // "WHERE T.PLANNING_SECTION_ID=?" with "5".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
