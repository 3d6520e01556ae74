/*
 * Maps ValueRange objects to the VALUE_RANGE table and resolves their links to ColumnConfig,
 * MarkType and ConditionalValue through the shared DaoSession. Single rows go through bindValues
 * and readEntity as in a plain greenDAO DAO, and attachEntity hands each loaded entity the session
 * so its own relation getters can reach the other DAOs. Three cached queries, each built on first
 * use, fetch the ranges that belong to one parent row by foreign key. The deep-load methods run
 * one SELECT with LEFT JOINs to all three parent tables, then split each cursor row into
 * consecutive column blocks, one per DAO, in the order the SELECT lists them.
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
 * DAO for table "VALUE_RANGE".
*/
public class ValueRangeDao extends AdditioBaseDao<ValueRange, Long> {

    public static final String TABLENAME = "VALUE_RANGE";

    /**
     * Properties of entity ValueRange.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 14 are the cursor offsets that readEntity uses; each ordinal plus one is
         * the bind position in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FromValue = new Property(1, Double.class, "fromValue", false, "FROM_VALUE");
        public final static Property FromIncluded = new Property(2, Boolean.class, "fromIncluded", false, "FROM_INCLUDED");
        public final static Property ToValue = new Property(3, Double.class, "toValue", false, "TO_VALUE");
        public final static Property ToIncluded = new Property(4, Boolean.class, "toIncluded", false, "TO_INCLUDED");
        public final static Property Text = new Property(5, String.class, "text", false, "TEXT");
        public final static Property Position = new Property(6, Integer.class, "position", false, "POSITION");
        /**
         * MarkTypeId, ColumnConfigId and ConditionalValueId are the foreign keys. The deep select
         * matches them against _id of MARK_TYPE, COLUMN_CONFIG and CONDITIONAL_VALUE, and the
         * three relation queries filter on them.
         */
        public final static Property MarkTypeId = new Property(7, Long.class, "markTypeId", false, "MARK_TYPE_ID");
        public final static Property ColumnConfigId = new Property(8, Long.class, "columnConfigId", false, "COLUMN_CONFIG_ID");
        public final static Property Guid = new Property(9, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(10, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(11, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as epoch milliseconds; bindValues and readEntity convert by hand.
         */
        public final static Property UpdatedAt = new Property(12, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property ConditionalValueId = new Property(13, Long.class, "conditionalValueId", false, "CONDITIONAL_VALUE_ID");
        public final static Property Type = new Property(14, Integer.class, "type", false, "TYPE");
    };

    /**
     * Set only by the two-argument constructor. attachEntity, getSelectDeep and loadCurrentDeep
     * all use it, so relations and deep loading need a DAO that was built with a session.
     */
    private DaoSession daoSession;

    /**
     * The SELECT prefix with all joined columns, built on first use by getSelectDeep and then
     * reused.
     */
    private String selectDeep;

    /**
     * Each relation query is built once and shared by all threads; every call takes its own
     * per-thread copy through forCurrentThread before setting the parameter.
     */
    private Query<ValueRange> columnConfig_ValueRangeListQuery;
    private Query<ValueRange> markType_ValueRangeListQuery;
    private Query<ValueRange> conditionalValue_ValueRangeListQuery;

    public ValueRangeDao(DaoConfig config) {
        super(config);
    }
    
    public ValueRangeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The foreign-key columns are plain INTEGER with no REFERENCES clause, so the table itself
        // does not check that a parent row exists.
        db.execSQL("CREATE TABLE " + constraint + "'VALUE_RANGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FROM_VALUE' REAL," + // 1: fromValue
                "'FROM_INCLUDED' INTEGER," + // 2: fromIncluded
                "'TO_VALUE' REAL," + // 3: toValue
                "'TO_INCLUDED' INTEGER," + // 4: toIncluded
                "'TEXT' TEXT," + // 5: text
                "'POSITION' INTEGER," + // 6: position
                "'MARK_TYPE_ID' INTEGER," + // 7: markTypeId
                "'COLUMN_CONFIG_ID' INTEGER," + // 8: columnConfigId
                "'GUID' TEXT," + // 9: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 10: counterLastupdate
                "'DELETED' INTEGER," + // 11: deleted
                "'UPDATED_AT' INTEGER," + // 12: updatedAt
                "'CONDITIONAL_VALUE_ID' INTEGER," + // 13: conditionalValueId
                "'TYPE' INTEGER);"); // 14: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'VALUE_RANGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ValueRange entity) {
        // Clears the values bound by the previous call so that each null field below is stored as
        // SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Double fromValue = entity.getFromValue();
        if (fromValue != null) {
            // The REAL columns take the Double as is; the boolean flags beside them are stored as
            // 1 or 0 and read back as true for any non-zero value.
            stmt.bindDouble(2, fromValue);
        }
 
        Boolean fromIncluded = entity.getFromIncluded();
        if (fromIncluded != null) {
            stmt.bindLong(3, fromIncluded ? 1L: 0L);
        }
 
        Double toValue = entity.getToValue();
        if (toValue != null) {
            stmt.bindDouble(4, toValue);
        }
 
        Boolean toIncluded = entity.getToIncluded();
        if (toIncluded != null) {
            stmt.bindLong(5, toIncluded ? 1L: 0L);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(7, position);
        }
 
        Long markTypeId = entity.getMarkTypeId();
        if (markTypeId != null) {
            // A null foreign key leaves the column NULL; the LEFT JOINs in getSelectDeep still
            // return such a row, with an empty parent block.
            stmt.bindLong(8, markTypeId);
        }
 
        Long columnConfigId = entity.getColumnConfigId();
        if (columnConfigId != null) {
            stmt.bindLong(9, columnConfigId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(10, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(11, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(12, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from that long.
            stmt.bindLong(13, updatedAt.getTime());
        }
 
        Long conditionalValueId = entity.getConditionalValueId();
        if (conditionalValueId != null) {
            stmt.bindLong(14, conditionalValueId);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(15, type);
        }
    }

    @Override
    protected void attachEntity(ValueRange entity) {
        // The base class registers the entity first, and then the session is injected so that the
        // entity's lazy relation getters can reach the other DAOs.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, which lets loadCurrentDeep
        // read the ValueRange block of a joined row; the key is the first column of that block.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ValueRange readEntity(Cursor cursor, int offset) {
        // The arguments follow the ValueRange constructor's parameter order, not the column order.
        // guid, counterLastupdate, deleted and updatedAt (offsets 9 to 12) come before markTypeId
        // and columnConfigId (7 and 8), and type (14) comes before conditionalValueId (13). A
        // column change must keep each offset paired with its matching parameter.
        ValueRange entity = new ValueRange( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // fromValue
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // fromIncluded
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // toValue
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // toIncluded
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // text
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // position
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // guid
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // counterLastupdate
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // deleted
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)), // updatedAt
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // markTypeId
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // columnConfigId
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // type
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13) // conditionalValueId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ValueRange entity, int offset) {
        // On the refresh path, the fields are set in column order 0 to 14, unlike the constructor
        // call above. Only the foreign-key id fields are written here, and any relation objects
        // already set on the entity are left as they are.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFromValue(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setFromIncluded(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setToValue(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setToIncluded(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setPosition(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setMarkTypeId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setColumnConfigId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setGuid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCounterLastupdate(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setDeleted(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setUpdatedAt(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
        entity.setConditionalValueId(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setType(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ValueRange entity, long rowId) {
        // Writing the row id back makes the entity usable for later update and delete calls, and
        // for attaching child ranges by this id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ValueRange entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh rows that already exist for this
        // entity.
        return true;
    }
  
    /** Internal query to resolve the "valueRangeList" to-many relationship of ColumnConfig. */
    public List<ValueRange> _queryColumnConfig_ValueRangeList(Long columnConfigId) {
        // The lock covers only the one-time build, so two threads arriving first cannot both build
        // and assign the query; the list itself runs outside the lock.
        synchronized (this) {
            if (columnConfig_ValueRangeListQuery == null) {
                QueryBuilder<ValueRange> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the real foreign key is set on each
                // call with setParameter.
                queryBuilder.where(Properties.ColumnConfigId.eq(null));
                columnConfig_ValueRangeListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy bound to the calling thread, so setting the parameter
        // here cannot change a query that another thread is running.
        Query<ValueRange> query = columnConfig_ValueRangeListQuery.forCurrentThread();
        query.setParameter(0, columnConfigId);
        return query.list();
    }
  
    /** Internal query to resolve the "valueRangeList" to-many relationship of MarkType. */
    public List<ValueRange> _queryMarkType_ValueRangeList(Long markTypeId) {
        synchronized (this) {
            // The same build-once pattern as the ColumnConfig query, filtering on MARK_TYPE_ID.
            if (markType_ValueRangeListQuery == null) {
                QueryBuilder<ValueRange> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MarkTypeId.eq(null));
                markType_ValueRangeListQuery = queryBuilder.build();
            }
        }
        Query<ValueRange> query = markType_ValueRangeListQuery.forCurrentThread();
        query.setParameter(0, markTypeId);
        return query.list();
    }
  
    /** Internal query to resolve the "valueRangeList" to-many relationship of ConditionalValue. */
    public List<ValueRange> _queryConditionalValue_ValueRangeList(Long conditionalValueId) {
        synchronized (this) {
            // The same build-once pattern, filtering on CONDITIONAL_VALUE_ID.
            if (conditionalValue_ValueRangeListQuery == null) {
                QueryBuilder<ValueRange> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ConditionalValueId.eq(null));
                conditionalValue_ValueRangeListQuery = queryBuilder.build();
            }
        }
        Query<ValueRange> query = conditionalValue_ValueRangeListQuery.forCurrentThread();
        query.setParameter(0, conditionalValueId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // The prefix depends only on the column lists of the four DAOs, so it is built once per
        // DAO instance. It ends with a space so that a clause can be appended to it directly.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The column order is this entity's columns under alias T, then ColumnConfig under T0,
            // ConditionalValue under T1 and MarkType under T2; loadCurrentDeep reads the blocks in
            // exactly this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getColumnConfigDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getConditionalValueDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getMarkTypeDao().getAllColumns());
            builder.append(" FROM VALUE_RANGE T");
            // LEFT JOIN keeps value ranges whose foreign key is NULL or points to no parent row;
            // in that case the parent's columns come back as NULL.
            builder.append(" LEFT JOIN COLUMN_CONFIG T0 ON T.'COLUMN_CONFIG_ID'=T0.'_id'");
            builder.append(" LEFT JOIN CONDITIONAL_VALUE T1 ON T.'CONDITIONAL_VALUE_ID'=T1.'_id'");
            builder.append(" LEFT JOIN MARK_TYPE T2 ON T.'MARK_TYPE_ID'=T2.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ValueRange loadCurrentDeep(Cursor cursor, boolean lock) {
        // The ValueRange block starts at column 0, and the next block begins right after its
        // columns. With 15 ValueRange columns, ColumnConfig's first column is at offset 15.
        ValueRange entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        ColumnConfig columnConfig = loadCurrentOther(daoSession.getColumnConfigDao(), cursor, offset);
        entity.setColumnConfig(columnConfig);
        // Each offset moves forward by the previous DAO's own column count, so the blocks must be
        // read in the same order in which getSelectDeep appends them.
        offset += daoSession.getColumnConfigDao().getAllColumns().length;

        ConditionalValue conditionalValue = loadCurrentOther(daoSession.getConditionalValueDao(), cursor, offset);
        entity.setConditionalValue(conditionalValue);
        offset += daoSession.getConditionalValueDao().getAllColumns().length;

        // MarkType is the last block, so no further offset is computed after it.
        MarkType markType = loadCurrentOther(daoSession.getMarkTypeDao(), cursor, offset);
        entity.setMarkType(markType);

        return entity;    
    }

    public ValueRange loadDeep(Long key) {
        // Throws unless the table has exactly one primary-key column, since the key is bound below
        // as a single argument.
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test with a placeholder on T's primary-key column; keyArray below fills
        // the placeholder.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is bound as a string, so for example key 42 is passed as "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No matching row gives null; more than one row throws with the actual count, since a
            // lookup by primary key must match at most one row.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load is not part of a batch that already holds the
            // identity-scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ValueRange objects. */
    public List<ValueRange> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized from the cursor count up front, and the same count is used to reserve
        // room in the identity scope.
        int count = cursor.getCount();
        List<ValueRange> list = new ArrayList<ValueRange>(count);
        
        // An empty cursor returns an empty list without taking the identity-scope lock.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once around the whole loop rather than once per row, which
                // is why loadCurrentDeep is called with lock set to false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Closes the cursor after reading, even when reading throws; loadAllDeepFromCursor itself
     * leaves the cursor open for callers who own it.
     */
    protected List<ValueRange> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ValueRange> queryDeep(String where, String... selectionArg) {
        // where is appended right after the prefix's trailing space, so it must begin with a
        // clause keyword such as WHERE and may refer to the aliases T, T0, T1 and T2. For example,
        // queryDeep("WHERE T.'MARK_TYPE_ID'=?", "7") returns the ranges of mark type 7, each with
        // its three parents loaded.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
