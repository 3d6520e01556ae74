/*
 * Maps RubricMark entities to the RUBRIC_MARK SQLite table. The ordinals in Properties, the column
 * order in createTable, the bind indexes in bindValues and the cursor offsets in readEntity must
 * stay aligned, so a change to one needs the same change to all four. Entities loaded here are
 * attached to the DAO session so their lazy relations and update or delete calls work. Two cached
 * parameterized queries back the mark lists of ColumnValue and RubricValue. The deep-load methods
 * join both related tables in one SELECT and read each entity's columns from consecutive cursor
 * offsets.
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
 * DAO for table "RUBRIC_MARK".
*/
public class RubricMarkDao extends AdditioBaseDao<RubricMark, Long> {

    public static final String TABLENAME = "RUBRIC_MARK";

    /**
     * Properties of entity RubricMark.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal from 0 to 6 is the cursor offset used in readEntity and is one less than
         * the bind index used in bindValues; Id is the primary key and maps to "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ColumnValueId = new Property(1, Long.class, "columnValueId", false, "COLUMN_VALUE_ID");
        public final static Property RubricValueId = new Property(2, Long.class, "rubricValueId", false, "RUBRIC_VALUE_ID");
        public final static Property Guid = new Property(3, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(4, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(5, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(6, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Given to every loaded entity and used to reach the ColumnValue and RubricValue DAOs. The
     * deep-load methods call through it, so they need the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built on the first getSelectDeep call and reused by every later deep query.
     */
    private String selectDeep;

    private Query<RubricMark> columnValue_RubricMarkListQuery;
    private Query<RubricMark> rubricValue_RubricMarkListQuery;

    public RubricMarkDao(DaoConfig config) {
        super(config);
    }
    
    public RubricMarkDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes "CREATE TABLE IF NOT EXISTS 'RUBRIC_MARK'
        // (...", so running setup again leaves an existing table alone.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'RUBRIC_MARK' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'COLUMN_VALUE_ID' INTEGER," + // 1: columnValueId
                "'RUBRIC_VALUE_ID' INTEGER," + // 2: rubricValueId
                "'GUID' TEXT," + // 3: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 4: counterLastupdate
                "'DELETED' INTEGER," + // 5: deleted
                "'UPDATED_AT' INTEGER);"); // 6: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUBRIC_MARK'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RubricMark entity) {
        // The statement is reused across entities. Clearing it first means a null field, which is
        // skipped below, is stored as NULL rather than keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indexes are 1-based, so id goes to 1 and updatedAt to 7.
            stmt.bindLong(1, id);
        }
 
        Long columnValueId = entity.getColumnValueId();
        if (columnValueId != null) {
            stmt.bindLong(2, columnValueId);
        }
 
        Long rubricValueId = entity.getRubricValueId();
        if (rubricValueId != null) {
            stmt.bindLong(3, rubricValueId);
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
            // Dates are stored as epoch milliseconds; both readEntity methods rebuild them with
            // new Date(long).
            stmt.bindLong(7, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(RubricMark entity) {
        super.attachEntity(entity);
        // Without the session, getColumnValue, getRubricValue, update and delete on the entity
        // throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets this same read work when the entity's columns start later in a joined
        // row, as in loadCurrentDeep.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RubricMark readEntity(Cursor cursor, int offset) {
        RubricMark entity = new RubricMark( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // columnValueId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // rubricValueId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // guid
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // counterLastupdate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // deleted
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RubricMark entity, int offset) {
        // Overwrites an existing instance in place, including with nulls, instead of creating a
        // new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setColumnValueId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setRubricValueId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setGuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCounterLastupdate(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDeleted(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RubricMark entity, long rowId) {
        // The SQLite row id becomes the entity's id, so a later RubricMark.insertOrUpdate takes
        // the update branch instead of inserting again.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RubricMark entity) {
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
    
    /** Internal query to resolve the "rubricMarkList" to-many relationship of ColumnValue. */
    public List<RubricMark> _queryColumnValue_RubricMarkList(Long columnValueId) {
        // The query is built once under the DAO lock. eq(null) only creates the parameter slot
        // that setParameter fills below. forCurrentThread gives each thread its own copy, so
        // concurrent callers do not overwrite each other's parameter.
        synchronized (this) {
            if (columnValue_RubricMarkListQuery == null) {
                QueryBuilder<RubricMark> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ColumnValueId.eq(null));
                columnValue_RubricMarkListQuery = queryBuilder.build();
            }
        }
        Query<RubricMark> query = columnValue_RubricMarkListQuery.forCurrentThread();
        query.setParameter(0, columnValueId);
        return query.list();
    }
    
    /** Internal query to resolve the "rubricMarkList" to-many relationship of RubricValue. */
    public List<RubricMark> _queryRubricValue_RubricMarkList(Long rubricValueId) {
        // Same pattern as the column value query, filtering on RUBRIC_VALUE_ID instead.
        synchronized (this) {
            if (rubricValue_RubricMarkListQuery == null) {
                QueryBuilder<RubricMark> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RubricValueId.eq(null));
                rubricValue_RubricMarkListQuery = queryBuilder.build();
            }
        }
        Query<RubricMark> query = rubricValue_RubricMarkListQuery.forCurrentThread();
        query.setParameter(0, rubricValueId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // The mark's columns use alias T, the column value's T0 and the rubric value's T1. The
        // trailing space appended at the end lets callers add "WHERE ..." directly.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getColumnValueDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getRubricValueDao().getAllColumns());
            builder.append(" FROM RUBRIC_MARK T");
            // LEFT JOINs keep marks whose related row is missing; the related columns in such rows
            // come back NULL.
            builder.append(" LEFT JOIN COLUMN_VALUE T0 ON T.'COLUMN_VALUE_ID'=T0.'_id'");
            builder.append(" LEFT JOIN RUBRIC_VALUE T1 ON T.'RUBRIC_VALUE_ID'=T1.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected RubricMark loadCurrentDeep(Cursor cursor, boolean lock) {
        RubricMark entity = loadCurrent(cursor, 0, lock);
        // The seven RUBRIC_MARK columns occupy offsets 0 to 6, so the column value's columns start
        // at 7. If ColumnValueDao has n columns, the rubric value's columns start at 7 + n.
        int offset = getAllColumns().length;

        ColumnValue columnValue = loadCurrentOther(daoSession.getColumnValueDao(), cursor, offset);
        // setColumnValue also sets columnValueId and the resolved key, so getColumnValue will not
        // reload from the database. A null value here clears columnValueId in memory.
        entity.setColumnValue(columnValue);
        offset += daoSession.getColumnValueDao().getAllColumns().length;

        RubricValue rubricValue = loadCurrentOther(daoSession.getRubricValueDao(), cursor, offset);
        entity.setRubricValue(rubricValue);

        return entity;    
    }

    public RubricMark loadDeep(Long key) {
        // Works only on a single-column primary key; a null key returns null without running a
        // query.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        // The key is passed as a string selection argument for the "T._id = ?" condition built
        // above.
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new RubricMark objects. */
    public List<RubricMark> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<RubricMark> list = new ArrayList<RubricMark>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop, which is why loadCurrentDeep
            // is called with lock false. reserveRoom(count) sizes the scope for the rows about to
            // be read.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally keeps an exception in the loop from leaving the identity
                // scope locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<RubricMark> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<RubricMark> queryDeep(String where, String... selectionArg) {
        // The where text is appended straight after the deep SELECT and must use the T, T0 and T1
        // aliases, for example queryDeep("WHERE T.'DELETED' = ?", "0").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
