/*
 * Maps PlanningSection objects to rows of the PLANNING_SECTION SQLite table through greenDAO.
 * Properties fixes each field's column index, createTable lays the columns out in that order,
 * bindValues writes an entity into an insert or update statement, and readKey and readEntity read
 * it back from a cursor starting at a given column offset. Entities pass through attachEntity so
 * they can reach the shared DaoSession. A cached query returns the sections of one planning, and
 * the deep-load methods join each row to its PLANNING row in one SELECT so the section arrives
 * with its planning already set.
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
 * DAO for table "PLANNING_SECTION".
*/
public class PlanningSectionDao extends AdditioBaseDao<PlanningSection, Long> {

    public static final String TABLENAME = "PLANNING_SECTION";

    /**
     * Properties of entity PlanningSection.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal must match the column's position in createTable and the cursor offset used
         * in readEntity, and bindValues binds at ordinal plus one; for example Title is ordinal 5,
         * the sixth column, bound at index 6. Moving one without the others shifts every later
         * field.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Content = new Property(1, String.class, "content", false, "CONTENT");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property ShowInNext = new Property(4, Integer.class, "showInNext", false, "SHOW_IN_NEXT");
        public final static Property Title = new Property(5, String.class, "title", false, "TITLE");
        public final static Property PlanningId = new Property(6, Long.class, "planningId", false, "PLANNING_ID");
        public final static Property Guid = new Property(7, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(8, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(9, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as an INTEGER of epoch milliseconds: bindValues writes getTime() and readEntity
         * rebuilds the Date from that long.
         */
        public final static Property UpdatedAt = new Property(10, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Set only by the two-argument constructor; getSelectDeep and loadCurrentDeep call methods on
     * it, so deep loading needs a DAO built with a session.
     */
    private DaoSession daoSession;

    /**
     * Joined SELECT text, built on first use by getSelectDeep and reused afterwards.
     */
    private String selectDeep;

    /**
     * Template for a planning's section list, built once under the DAO lock and then copied per
     * thread.
     */
    private Query<PlanningSection> planning_PlanningSectionListQuery;

    public PlanningSectionDao(DaoConfig config) {
        super(config);
    }
    
    public PlanningSectionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // This column order is the cursor order readEntity relies on; AUTOINCREMENT makes SQLite
        // assign the _id that updateKeyAfterInsert copies back.
        db.execSQL("CREATE TABLE " + constraint + "'PLANNING_SECTION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CONTENT' TEXT," + // 1: content
                "'TYPE' INTEGER," + // 2: type
                "'POSITION' INTEGER," + // 3: position
                "'SHOW_IN_NEXT' INTEGER," + // 4: showInNext
                "'TITLE' TEXT," + // 5: title
                "'PLANNING_ID' INTEGER," + // 6: planningId
                "'GUID' TEXT," + // 7: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 8: counterLastupdate
                "'DELETED' INTEGER," + // 9: deleted
                "'UPDATED_AT' INTEGER);"); // 10: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PLANNING_SECTION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PlanningSection entity) {
        // The statement is reused, and a null field below is simply left unbound, so without this
        // clear it would keep the previous entity's value instead of becoming SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // When id is null the _id slot stays NULL and SQLite assigns the row id on insert.
            stmt.bindLong(1, id);
        }
 
        String content = entity.getContent();
        if (content != null) {
            stmt.bindString(2, content);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        Integer showInNext = entity.getShowInNext();
        if (showInNext != null) {
            stmt.bindLong(5, showInNext);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }
 
        Long planningId = entity.getPlanningId();
        if (planningId != null) {
            stmt.bindLong(7, planningId);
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
            // Dates go in as milliseconds since the epoch.
            stmt.bindLong(11, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(PlanningSection entity) {
        super.attachEntity(entity);
        // Hands the entity the session so its relation getters and its update, refresh and delete
        // calls can reach the DAOs.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the block that starts at offset, so this works for a
        // joined row too.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PlanningSection readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first because getInt and getLong may return 0 for
        // NULL, which would turn a missing position or planningId into a real zero.
        PlanningSection entity = new PlanningSection( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // content
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // showInNext
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // title
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // planningId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guid
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // counterLastupdate
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // deleted
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PlanningSection entity, int offset) {
        // Fills an existing instance in place, with the same column order and null handling as the
        // constructor form above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setContent(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setShowInNext(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPlanningId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCounterLastupdate(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDeleted(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUpdatedAt(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PlanningSection entity, long rowId) {
        // Copies the row id SQLite assigned on insert into the entity, so later updates and key
        // lookups use it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PlanningSection entity) {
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
        // True lets the DAO write database values into an existing instance through the
        // three-argument readEntity.
        return true;
    }
  
    /** Internal query to resolve the "planningSectionList" to-many relationship of Planning. */
    public List<PlanningSection> _queryPlanning_PlanningSectionList(Long planningId) {
        synchronized (this) {
            // Built once under the lock so two first callers cannot create two templates; eq(null)
            // only reserves parameter 0, which every call overwrites.
            if (planning_PlanningSectionListQuery == null) {
                QueryBuilder<PlanningSection> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.PlanningId.eq(null));
                planning_PlanningSectionListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter cannot change
        // a query another thread is running; no order is set, so sections come back in SQLite's
        // order.
        Query<PlanningSection> query = planning_PlanningSectionListQuery.forCurrentThread();
        query.setParameter(0, planningId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Section columns come first under alias T and planning columns after them under T0;
            // loadCurrentDeep splits the row on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getPlanningDao().getAllColumns());
            builder.append(" FROM PLANNING_SECTION T");
            // LEFT JOIN keeps sections whose PLANNING_ID is null or matches no planning; their T0
            // columns come back NULL.
            builder.append(" LEFT JOIN PLANNING T0 ON T.'PLANNING_ID'=T0.'_id'");
            // The trailing space lets callers append their clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected PlanningSection loadCurrentDeep(Cursor cursor, boolean lock) {
        // The section is read from offset 0 and its planning from the first column after the
        // section's own: with 11 section columns, the Planning block starts at index 11.
        PlanningSection entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Planning planning = loadCurrentOther(daoSession.getPlanningDao(), cursor, offset);
        entity.setPlanning(planning);

        return entity;    
    }

    public PlanningSection loadDeep(Long key) {
        // Deep loading by key needs a single-column primary key, which _id is.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds the key column under alias T with a placeholder, which the key string fills.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row is reported as an error rather than cut to the
            // first.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock true makes this single read take the identity-scope lock itself.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new PlanningSection objects. */
    public List<PlanningSection> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<PlanningSection> list = new ArrayList<PlanningSection>(count);
        
        if (cursor.moveToFirst()) {
            // For a batch the identity scope is locked once around the whole loop with room
            // reserved for all rows, which is why each row is loaded with lock false; the finally
            // releases it even if a row fails.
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
        // An empty cursor skips the loop and the lock and yields an empty list.
        return list;
    }
    
    /**
     * Owns the cursor: it is closed even when reading throws.
     */
    protected List<PlanningSection> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<PlanningSection> queryDeep(String where, String... selectionArg) {
        // where is concatenated as raw SQL after the joined SELECT, so it must start with WHERE or
        // another clause and name columns through the aliases, e.g. "WHERE T.'PLANNING_ID'=?" with
        // the planning id as the argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
