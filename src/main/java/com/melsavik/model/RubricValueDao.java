/*
 * Maps RubricValue entities to the RUBRIC_VALUE SQLite table through greenDAO. It creates and
 * drops the table, binds entity fields to statement slots and reads cursor rows back into
 * entities. It also answers the to-many lookups by rubric row id and by rubric column id with
 * cached, thread-bound queries. Its deep loads join RUBRIC_COLUMN and RUBRIC_ROW in one SELECT so
 * that the related objects are filled from the same cursor row. Column positions are shared by
 * Properties, createTable, bindValues and both readEntity methods, so a change to one needs the
 * same change in all of them.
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
 * DAO for table "RUBRIC_VALUE".
*/
public class RubricValueDao extends AdditioBaseDao<RubricValue, Long> {

    public static final String TABLENAME = "RUBRIC_VALUE";

    /**
     * Properties of entity RubricValue.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's cursor offset and its bind index minus one; for example
         * Guid, ordinal 4, is bound at index 5 and read at offset + 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Detail = new Property(1, String.class, "detail", false, "DETAIL");
        public final static Property RubricColumnId = new Property(2, Long.class, "rubricColumnId", false, "RUBRIC_COLUMN_ID");
        public final static Property RubricRowId = new Property(3, Long.class, "rubricRowId", false, "RUBRIC_ROW_ID");
        public final static Property Guid = new Property(4, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(5, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(6, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(7, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Set only by the two-argument constructor; attachEntity and the deep-load methods dereference
     * it, so those need that constructor.
     */
    private DaoSession daoSession;

    /**
     * The deep SELECT text, built on the first getSelectDeep call and reused afterwards.
     */
    private String selectDeep;

    /**
     * Each query is built once, with a placeholder parameter, the first time its lookup method
     * runs.
     */
    private Query<RubricValue> rubricRow_RubricValueListQuery;
    private Query<RubricValue> rubricColumn_RubricValueListQuery;

    public RubricValueDao(DaoConfig config) {
        super(config);
    }
    
    public RubricValueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so calling it on
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UPDATED_AT is an INTEGER because the date is stored as epoch milliseconds from
        // Date.getTime.
        db.execSQL("CREATE TABLE " + constraint + "'RUBRIC_VALUE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DETAIL' TEXT," + // 1: detail
                "'RUBRIC_COLUMN_ID' INTEGER," + // 2: rubricColumnId
                "'RUBRIC_ROW_ID' INTEGER," + // 3: rubricRowId
                "'GUID' TEXT," + // 4: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 5: counterLastupdate
                "'DELETED' INTEGER," + // 6: deleted
                "'UPDATED_AT' INTEGER);"); // 7: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUBRIC_VALUE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RubricValue entity) {
        // The statement object is reused across entities, so old bindings are cleared first; any
        // field skipped below because it is null is then bound as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns the next AUTOINCREMENT key, which
            // updateKeyAfterInsert then copies back into the entity.
            stmt.bindLong(1, id);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(2, detail);
        }
 
        Long rubricColumnId = entity.getRubricColumnId();
        if (rubricColumnId != null) {
            stmt.bindLong(3, rubricColumnId);
        }
 
        Long rubricRowId = entity.getRubricRowId();
        if (rubricRowId != null) {
            stmt.bindLong(4, rubricRowId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(5, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(6, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(7, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as milliseconds; readEntity rebuilds the Date with new Date(long), so the
            // value survives exactly.
            stmt.bindLong(8, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(RubricValue entity) {
        super.attachEntity(entity);
        // Hands the session to each entity this DAO attaches, which the entity needs to resolve
        // its own relations.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row block that starts at offset; a NULL there yields
        // a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RubricValue readEntity(Cursor cursor, int offset) {
        // Arguments are read in Properties ordinal order, offset + 0 through offset + 7, matching
        // the constructor's parameter order.
        RubricValue entity = new RubricValue( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // detail
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // rubricColumnId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // rubricRowId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // guid
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // counterLastupdate
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // deleted
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RubricValue entity, int offset) {
        // Overwrites every field of an existing instance; a NULL column sets the field to null
        // rather than leaving its old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDetail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRubricColumnId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setRubricRowId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setGuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCounterLastupdate(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDeleted(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUpdatedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RubricValue entity, long rowId) {
        // Copies the SQLite row id into the entity so it carries its new key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RubricValue entity) {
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
        return true;
    }
  
    /** Internal query to resolve the "rubricValueList" to-many relationship of RubricRow. */
    public List<RubricValue> _queryRubricRow_RubricValueList(Long rubricRowId) {
        // The lock covers only the lazy build, so two threads cannot both build and store the
        // shared query.
        synchronized (this) {
            if (rubricRow_RubricValueListQuery == null) {
                QueryBuilder<RubricValue> queryBuilder = queryBuilder();
                // The null passed to eq only creates parameter slot 0, which is filled per call
                // below.
                queryBuilder.where(Properties.RubricRowId.eq(null));
                rubricRow_RubricValueListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting the parameter
        // cannot interfere with another thread using the same cached query.
        Query<RubricValue> query = rubricRow_RubricValueListQuery.forCurrentThread();
        query.setParameter(0, rubricRowId);
        return query.list();
    }
  
    /** Internal query to resolve the "rubricValueList" to-many relationship of RubricColumn. */
    public List<RubricValue> _queryRubricColumn_RubricValueList(Long rubricColumnId) {
        synchronized (this) {
            if (rubricColumn_RubricValueListQuery == null) {
                QueryBuilder<RubricValue> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RubricColumnId.eq(null));
                rubricColumn_RubricValueListQuery = queryBuilder.build();
            }
        }
        // Same pattern as the rubric row lookup, with the rubric column id filling parameter 0.
        Query<RubricValue> query = rubricColumn_RubricValueListQuery.forCurrentThread();
        query.setParameter(0, rubricColumnId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Columns are appended in the order T, then T0, then T1; loadCurrentDeep reads them by
            // offset in exactly that order.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getRubricColumnDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getRubricRowDao().getAllColumns());
            // LEFT JOIN keeps a RubricValue row in the result even when its column or row id has
            // no matching record.
            builder.append(" FROM RUBRIC_VALUE T");
            builder.append(" LEFT JOIN RUBRIC_COLUMN T0 ON T.'RUBRIC_COLUMN_ID'=T0.'_id'");
            builder.append(" LEFT JOIN RUBRIC_ROW T1 ON T.'RUBRIC_ROW_ID'=T1.'_id'");
            // The trailing space lets callers append WHERE directly after the joins.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected RubricValue loadCurrentDeep(Cursor cursor, boolean lock) {
        RubricValue entity = loadCurrent(cursor, 0, lock);
        // The RubricValue columns come first, so the related blocks start after them: with 8 own
        // columns, RubricColumn begins at offset 8.
        int offset = getAllColumns().length;

        RubricColumn rubricColumn = loadCurrentOther(daoSession.getRubricColumnDao(), cursor, offset);
        entity.setRubricColumn(rubricColumn);
        // Moves past the RubricColumn block; if RUBRIC_COLUMN had n columns, RubricRow begins at
        // offset 8 + n.
        offset += daoSession.getRubricColumnDao().getAllColumns().length;

        RubricRow rubricRow = loadCurrentOther(daoSession.getRubricRowDao(), cursor, offset);
        entity.setRubricRow(rubricRow);

        return entity;    
    }

    public RubricValue loadDeep(Long key) {
        // Deep load by key supports only a single primary-key column, which appendColumnsEqValue
        // below relies on.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string bind argument for the single placeholder the WHERE clause
        // adds.
        String[] keyArray = new String[] { key.toString() };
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
    
    /** Reads all available rows from the given cursor and returns a list of new RubricValue objects. */
    public List<RubricValue> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<RubricValue> list = new ArrayList<RubricValue>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole cursor and space is reserved for
            // count entries, which is why each row is then loaded with lock false.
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
        return list;
    }
    
    protected List<RubricValue> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<RubricValue> queryDeep(String where, String... selectionArg) {
        // The caller's text is appended straight after the joins, so it must start with its own
        // WHERE or ORDER BY; the selection arguments bind to its placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
