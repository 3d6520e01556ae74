/*
 * Maps ColorRange entities to the COLOR_RANGE SQLite table through greenDAO. Properties fixes each
 * field's column index, and createTable, bindValues and both readEntity methods all follow that
 * order to move values between entity fields and statement or cursor positions. A range can point
 * by id to a mark type and to a column configuration: the two cached relation queries return all
 * ranges of one owner, and the "deep" methods read a range together with both owners in a single
 * LEFT JOIN query. The daoSession given at construction is attached to each loaded entity and
 * supplies the MarkType and ColumnConfig DAOs used for the join.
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
 * DAO for table "COLOR_RANGE".
*/
public class ColorRangeDao extends AdditioBaseDao<ColorRange, Long> {

    public static final String TABLENAME = "COLOR_RANGE";

    /**
     * Properties of entity ColorRange.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first Property argument is the column index: bindValues binds each field at index
         * plus one, since SQL parameters count from 1, and readEntity reads it at offset plus
         * index, so all three must change together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property FromValue = new Property(1, Double.class, "fromValue", false, "FROM_VALUE");
        public final static Property FromIncluded = new Property(2, Boolean.class, "fromIncluded", false, "FROM_INCLUDED");
        public final static Property ToValue = new Property(3, Double.class, "toValue", false, "TO_VALUE");
        public final static Property ToIncluded = new Property(4, Boolean.class, "toIncluded", false, "TO_INCLUDED");
        public final static Property IsBackgroundColor = new Property(5, Boolean.class, "isBackgroundColor", false, "IS_BACKGROUND_COLOR");
        public final static Property Color = new Property(6, String.class, "color", false, "COLOR");
        public final static Property Position = new Property(7, Integer.class, "position", false, "POSITION");
        public final static Property MarkTypeId = new Property(8, Long.class, "markTypeId", false, "MARK_TYPE_ID");
        public final static Property ColumnConfigId = new Property(9, Long.class, "columnConfigId", false, "COLUMN_CONFIG_ID");
        public final static Property Guid = new Property(10, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(11, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(12, Integer.class, "deleted", false, "DELETED");
        /**
         * Dates live in an INTEGER column as milliseconds since the epoch, written with getTime
         * and read back with new Date(long).
         */
        public final static Property UpdatedAt = new Property(13, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Null when the one-argument constructor is used; getSelectDeep and loadCurrentDeep
     * dereference it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built on the first getSelectDeep call and reused afterwards, since it depends only on the
     * three column lists.
     */
    private String selectDeep;

    /**
     * Each query is built on the first call of its _query method and then shared by all threads,
     * which each work on their own copy.
     */
    private Query<ColorRange> columnConfig_ColorRangeListQuery;
    private Query<ColorRange> markType_ColorRangeListQuery;

    public ColorRangeDao(DaoConfig config) {
        super(config);
    }
    
    public ColorRangeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // The column order here must match the Properties indexes; because _id is AUTOINCREMENT,
        // inserting with the id left unbound lets SQLite assign a new one.
        db.execSQL("CREATE TABLE " + constraint + "'COLOR_RANGE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FROM_VALUE' REAL," + // 1: fromValue
                "'FROM_INCLUDED' INTEGER," + // 2: fromIncluded
                "'TO_VALUE' REAL," + // 3: toValue
                "'TO_INCLUDED' INTEGER," + // 4: toIncluded
                "'IS_BACKGROUND_COLOR' INTEGER," + // 5: isBackgroundColor
                "'COLOR' TEXT," + // 6: color
                "'POSITION' INTEGER," + // 7: position
                "'MARK_TYPE_ID' INTEGER," + // 8: markTypeId
                "'COLUMN_CONFIG_ID' INTEGER," + // 9: columnConfigId
                "'GUID' TEXT," + // 10: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 11: counterLastupdate
                "'DELETED' INTEGER," + // 12: deleted
                "'UPDATED_AT' INTEGER);"); // 13: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COLOR_RANGE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ColorRange entity) {
        // The statement is reused for many entities, so old values are cleared first; any field
        // that is null below then stays unbound and is written as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Double fromValue = entity.getFromValue();
        if (fromValue != null) {
            stmt.bindDouble(2, fromValue);
        }
 
        Boolean fromIncluded = entity.getFromIncluded();
        if (fromIncluded != null) {
            // True and false are stored as 1 and 0, while null stays NULL, so the column keeps
            // three states.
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
 
        Boolean isBackgroundColor = entity.getIsBackgroundColor();
        if (isBackgroundColor != null) {
            stmt.bindLong(6, isBackgroundColor ? 1L: 0L);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(7, color);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(8, position);
        }
 
        Long markTypeId = entity.getMarkTypeId();
        if (markTypeId != null) {
            stmt.bindLong(9, markTypeId);
        }
 
        Long columnConfigId = entity.getColumnConfigId();
        if (columnConfigId != null) {
            stmt.bindLong(10, columnConfigId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(11, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(12, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(13, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(14, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(ColorRange entity) {
        super.attachEntity(entity);
        // Gives the entity its session so it can resolve its relations lazily and run its own
        // update, refresh and delete.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block; the offset lets the block sit after
        // other columns, as in a joined cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ColorRange readEntity(Cursor cursor, int offset) {
        // Arguments follow ColorRange's constructor order, which takes guid, counterLastupdate,
        // deleted and updatedAt before markTypeId and columnConfigId, so offsets 10 to 13 are
        // passed ahead of 8 and 9 while the columns themselves keep their order.
        ColorRange entity = new ColorRange( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // fromValue
            cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0, // fromIncluded
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // toValue
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // toIncluded
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isBackgroundColor
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // color
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // position
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // guid
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // counterLastupdate
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // deleted
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // updatedAt
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // markTypeId
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // columnConfigId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ColorRange entity, int offset) {
        // Overwrites every field of the existing instance, setting null for NULL columns, so no
        // earlier value survives the reload.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFromValue(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setFromIncluded(cursor.isNull(offset + 2) ? null : cursor.getShort(offset + 2) != 0);
        entity.setToValue(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setToIncluded(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setIsBackgroundColor(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setColor(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setPosition(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setMarkTypeId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setColumnConfigId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setGuid(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCounterLastupdate(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setDeleted(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setUpdatedAt(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ColorRange entity, long rowId) {
        // SQLite's new row id becomes the entity id, so the entity can be updated or found by key
        // right after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ColorRange entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true makes greenDAO call updateKeyAfterInsert and attach the entity after each
        // insert.
        return true;
    }
  
    /** Internal query to resolve the "colorRangeList" to-many relationship of ColumnConfig. */
    public List<ColorRange> _queryColumnConfig_ColorRangeList(Long columnConfigId) {
        // The lock only guards building the shared query once; without it two threads arriving
        // together could each build and store one.
        synchronized (this) {
            if (columnConfig_ColorRangeListQuery == null) {
                QueryBuilder<ColorRange> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder parameter at index 0 that setParameter fills on
                // each call, so one compiled query serves every columnConfigId.
                queryBuilder.where(Properties.ColumnConfigId.eq(null));
                columnConfig_ColorRangeListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands this thread its own query instance, so setting the parameter
        // cannot change the value another thread is using.
        Query<ColorRange> query = columnConfig_ColorRangeListQuery.forCurrentThread();
        query.setParameter(0, columnConfigId);
        return query.list();
    }
  
    /** Internal query to resolve the "colorRangeList" to-many relationship of MarkType. */
    public List<ColorRange> _queryMarkType_ColorRangeList(Long markTypeId) {
        // Same lazy, shared construction as the column-configuration query, filtered on
        // MARK_TYPE_ID instead.
        synchronized (this) {
            if (markType_ColorRangeListQuery == null) {
                QueryBuilder<ColorRange> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MarkTypeId.eq(null));
                markType_ColorRangeListQuery = queryBuilder.build();
            }
        }
        Query<ColorRange> query = markType_ColorRangeListQuery.forCurrentThread();
        query.setParameter(0, markTypeId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Columns come as ColorRange's under alias T, then MarkType's under T0, then
            // ColumnConfig's under T1; loadCurrentDeep reads the cursor in exactly this order.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getMarkTypeDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getColumnConfigDao().getAllColumns());
            builder.append(" FROM COLOR_RANGE T");
            // LEFT JOIN keeps ranges whose mark type or column configuration id is null or matches
            // no row; the joined columns are NULL then.
            builder.append(" LEFT JOIN MARK_TYPE T0 ON T.'MARK_TYPE_ID'=T0.'_id'");
            builder.append(" LEFT JOIN COLUMN_CONFIG T1 ON T.'COLUMN_CONFIG_ID'=T1.'_id'");
            // The trailing space lets callers append "WHERE ..." directly to the cached text.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ColorRange loadCurrentDeep(Cursor cursor, boolean lock) {
        // Offsets add up block by block: ColorRange has 14 columns, so the MarkType block starts
        // at cursor column 14 and the ColumnConfig block at 14 plus the MarkType column count.
        ColorRange entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        MarkType markType = loadCurrentOther(daoSession.getMarkTypeDao(), cursor, offset);
        entity.setMarkType(markType);
        offset += daoSession.getMarkTypeDao().getAllColumns().length;

        ColumnConfig columnConfig = loadCurrentOther(daoSession.getColumnConfigDao(), cursor, offset);
        entity.setColumnConfig(columnConfig);

        return entity;    
    }

    public ColorRange loadDeep(Long key) {
        // The WHERE clause below is built from the primary key columns with one key value, so the
        // table must have exactly one primary key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        // Starts from a copy of the cached prefix, so appending the WHERE clause leaves selectDeep
        // unchanged.
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T's key column compared with a ? placeholder; the key is passed as its decimal
        // string, which SQLite compares against the INTEGER id column by its type affinity.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one row for a single key is reported as an error with the row count,
                // instead of quietly returning the first.
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load holds no identity scope lock yet, unlike the
            // loop in loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed on every path, including the null return and the exception above.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ColorRange objects. */
    public List<ColorRange> loadAllDeepFromCursor(Cursor cursor) {
        // The row count sizes the list and reserves room in the identity scope before any row is
        // read.
        int count = cursor.getCount();
        List<ColorRange> list = new ArrayList<ColorRange>(count);
        
        // An empty cursor returns the empty list without touching the identity scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole loop rather than per row, which is why
                // loadCurrentDeep is then called with lock false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocked in finally so a failure while reading one row does not leave the scope
                // locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<ColorRange> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor whether loading succeeds or throws, so callers must not use it
        // afterwards.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ColorRange> queryDeep(String where, String... selectionArg) {
        // The where text is appended as is after the deep select, so it must start with WHERE (or
        // another clause) and name columns through the aliases T, T0 and T1; selectionArg fills
        // its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
