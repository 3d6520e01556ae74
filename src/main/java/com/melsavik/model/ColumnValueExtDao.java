/*
 * Maps ColumnValueExt entities to and from the COLUMN_VALUE_EXT table. The greenDAO base DAO calls
 * bindValues for writes, readEntity and readKey for reads, and updateKeyAfterInsert after inserts.
 * Property ordinals give each column's cursor index and, plus one, its bind position. It also
 * resolves the extensions of one ColumnValue through a cached parameterized query. Deep loads
 * left-join COLUMN_VALUE and return each extension with its ColumnValue already set, using the
 * session given to the two-argument constructor.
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
 * DAO for table "COLUMN_VALUE_EXT".
*/
public class ColumnValueExtDao extends AdditioBaseDao<ColumnValueExt, Long> {

    public static final String TABLENAME = "COLUMN_VALUE_EXT";

    /**
     * Properties of entity ColumnValueExt.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal must match the column's position in createTable, since binding, reading and
         * the deep-join offset all count by it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Formula = new Property(1, String.class, "formula", false, "FORMULA");
        public final static Property ColumnValueId = new Property(2, Long.class, "columnValueId", false, "COLUMN_VALUE_ID");
        public final static Property Guid = new Property(3, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(4, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(5, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(6, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Attached to each loaded or inserted entity and used to reach ColumnValueDao for deep loads;
     * null when the one-argument constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Lazily built joined SELECT prefix, reused by every deep query.
     */
    private String selectDeep;

    /**
     * Built once under the DAO's lock, then copied per thread on each call.
     */
    private Query<ColumnValueExt> columnValue_ColumnValueExtListQuery;

    public ColumnValueExtDao(DaoConfig config) {
        super(config);
    }
    
    public ColumnValueExtDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // COLUMN_VALUE_ID has no NOT NULL constraint, so an extension can exist without a linked
        // value; unlike COLUMN_VALUE, this table gets no indexes.
        db.execSQL("CREATE TABLE " + constraint + "'COLUMN_VALUE_EXT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FORMULA' TEXT," + // 1: formula
                "'COLUMN_VALUE_ID' INTEGER," + // 2: columnValueId
                "'GUID' TEXT," + // 3: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 4: counterLastupdate
                "'DELETED' INTEGER," + // 5: deleted
                "'UPDATED_AT' INTEGER);"); // 6: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping an absent table does nothing instead of raising an SQL
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COLUMN_VALUE_EXT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ColumnValueExt entity) {
        // The compiled statement is reused across rows. Null fields are left unbound and go in as
        // SQL NULL, so clearing first stops them from inheriting the previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id stays unbound so AUTOINCREMENT assigns it on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String formula = entity.getFormula();
        if (formula != null) {
            stmt.bindString(2, formula);
        }
 
        Long columnValueId = entity.getColumnValueId();
        if (columnValueId != null) {
            stmt.bindLong(3, columnValueId);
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
            // Stored as epoch milliseconds and read back with new Date(long).
            stmt.bindLong(7, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(ColumnValueExt entity) {
        super.attachEntity(entity);
        // Lets the entity's lazy getColumnValue and its update, refresh and delete methods reach
        // the session.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block; NULL reads as null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ColumnValueExt readEntity(Cursor cursor, int offset) {
        // Every column, the link included, is read with a NULL check, so absent values come back
        // as null rather than 0. The offset lets the same code read a joined row where this
        // entity's block does not start at 0.
        ColumnValueExt entity = new ColumnValueExt( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // formula
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // columnValueId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // guid
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // counterLastupdate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // deleted
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ColumnValueExt entity, int offset) {
        // Overwrites an existing instance field by field, so references held elsewhere see the
        // reloaded values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFormula(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setColumnValueId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setGuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCounterLastupdate(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDeleted(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ColumnValueExt entity, long rowId) {
        // Writes SQLite's new row id back so later update or delete calls address the inserted
        // row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ColumnValueExt entity) {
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
        // Returning true lets the base DAO write values such as the new id back into entity
        // objects.
        return true;
    }
  
    /** Internal query to resolve the "columnValueExtList" to-many relationship of ColumnValue. */
    public List<ColumnValueExt> _queryColumnValue_ColumnValueExtList(Long columnValueId) {
        // Only the one-time build is synchronized; forCurrentThread gives each thread its own
        // copy, so setParameter does not race with other callers.
        synchronized (this) {
            if (columnValue_ColumnValueExtListQuery == null) {
                QueryBuilder<ColumnValueExt> queryBuilder = queryBuilder();
                // eq(null) only creates parameter 0, which every call sets to the requested id.
                queryBuilder.where(Properties.ColumnValueId.eq(null));
                columnValue_ColumnValueExtListQuery = queryBuilder.build();
            }
        }
        Query<ColumnValueExt> query = columnValue_ColumnValueExtListQuery.forCurrentThread();
        query.setParameter(0, columnValueId);
        // All extensions linked to the given ColumnValue id, or an empty list.
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This entity's 7 columns come first under alias T, then every COLUMN_VALUE column
            // under T0; loadCurrentDeep depends on this order.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getColumnValueDao().getAllColumns());
            builder.append(" FROM COLUMN_VALUE_EXT T");
            // The LEFT JOIN keeps extensions whose COLUMN_VALUE_ID is NULL or points to no row;
            // the T0 columns are then NULL.
            builder.append(" LEFT JOIN COLUMN_VALUE T0 ON T.'COLUMN_VALUE_ID'=T0.'_id'");
            // Trailing space so a WHERE clause can be appended directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Reads the joined row in two blocks: with the 7 columns defined here, the extension uses
     * indexes 0 to 6 and the ColumnValue starts at index 7. setColumnValue then sets the cached
     * object and overwrites columnValueId and the resolved key from it.
     */
    protected ColumnValueExt loadCurrentDeep(Cursor cursor, boolean lock) {
        ColumnValueExt entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        ColumnValue columnValue = loadCurrentOther(daoSession.getColumnValueDao(), cursor, offset);
        entity.setColumnValue(columnValue);

        return entity;    
    }

    public ColumnValueExt loadDeep(Long key) {
        // Requires a single-column primary key, which _id is.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        // Appends WHERE T.'_id'=? to the cached prefix; the key is bound as its decimal string.
        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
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
            // Closes the cursor on every exit path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ColumnValueExt objects. */
    public List<ColumnValueExt> loadAllDeepFromCursor(Cursor cursor) {
        // An empty cursor returns an empty list without locking the identity scope.
        int count = cursor.getCount();
        List<ColumnValueExt> list = new ArrayList<ColumnValueExt>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // One lock covers the whole batch, with room reserved for every row, which is why
                // rows are read with lock false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Released in finally so a failed row does not leave the scope locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Owns the cursor and closes it whether or not reading succeeds.
     */
    protected List<ColumnValueExt> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ColumnValueExt> queryDeep(String where, String... selectionArg) {
        // The where text is appended as is after the joined select, so it must begin with WHERE or
        // another clause and name columns through the aliases T and T0; selectionArg fills its ?
        // marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
