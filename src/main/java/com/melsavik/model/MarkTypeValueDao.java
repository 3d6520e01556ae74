/*
 * Maps MarkTypeValue objects to and from rows of the MARK_TYPE_VALUE SQLite table, whose ten
 * columns must stay in the same order in Properties, createTable, bindValues and both readEntity
 * methods. bindValues writes an entity into statement slots 1 to 10, and readEntity reads cursor
 * columns offset+0 to offset+9 back. attachEntity hands each entity the session so its MarkType
 * relation can resolve. The deep methods join MARK_TYPE so a value and its mark type come from one
 * query, and _queryMarkType_MarkTypeValueList lists one mark type's values by position.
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
 * DAO for table "MARK_TYPE_VALUE".
*/
public class MarkTypeValueDao extends AdditioBaseDao<MarkTypeValue, Long> {

    public static final String TABLENAME = "MARK_TYPE_VALUE";

    /**
     * Properties of entity MarkTypeValue.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column index: readEntity reads offset plus this index, and
         * bindValues binds index plus one because SQLite bindings start at 1, so Position (index
         * 4) is bound to slot 5 and read from offset + 4.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IconImage = new Property(1, String.class, "iconImage", false, "ICON_IMAGE");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property NumericValue = new Property(3, Double.class, "numericValue", false, "NUMERIC_VALUE");
        public final static Property Position = new Property(4, Integer.class, "position", false, "POSITION");
        public final static Property MarkTypeId = new Property(5, Long.class, "markTypeId", false, "MARK_TYPE_ID");
        public final static Property Guid = new Property(6, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(7, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(8, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(9, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Set only by the two-argument constructor; attachEntity and the deep-load methods read
     * MarkType data through it.
     */
    private DaoSession daoSession;

    /**
     * Cached SELECT and JOIN prefix, built on the first call to getSelectDeep and reused
     * afterwards.
     */
    private String selectDeep;

    /**
     * Compiled once and shared; each call takes a per-thread copy before setting its parameter.
     */
    private Query<MarkTypeValue> markType_MarkTypeValueListQuery;

    public MarkTypeValueDao(DaoConfig config) {
        super(config);
    }
    
    public MarkTypeValueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing on a database that already has the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // updatedAt is stored as INTEGER milliseconds and numericValue as REAL; the id column is
        // named _id, as Properties.Id declares.
        db.execSQL("CREATE TABLE " + constraint + "'MARK_TYPE_VALUE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ICON_IMAGE' TEXT," + // 1: iconImage
                "'NAME' TEXT," + // 2: name
                "'NUMERIC_VALUE' REAL," + // 3: numericValue
                "'POSITION' INTEGER," + // 4: position
                "'MARK_TYPE_ID' INTEGER," + // 5: markTypeId
                "'GUID' TEXT," + // 6: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 7: counterLastupdate
                "'DELETED' INTEGER," + // 8: deleted
                "'UPDATED_AT' INTEGER);"); // 9: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MARK_TYPE_VALUE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MarkTypeValue entity) {
        // The statement is reused between entities, and a null field below leaves its slot
        // unbound, so clearing first makes that slot NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id on insert leaves _id NULL, so SQLite assigns a new row id, which
        // updateKeyAfterInsert then copies into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String iconImage = entity.getIconImage();
        if (iconImage != null) {
            stmt.bindString(2, iconImage);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        Double numericValue = entity.getNumericValue();
        if (numericValue != null) {
            stmt.bindDouble(4, numericValue);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(5, position);
        }
 
        Long markTypeId = entity.getMarkTypeId();
        if (markTypeId != null) {
            stmt.bindLong(6, markTypeId);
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
            // Milliseconds since the epoch; readEntity turns the stored number back into a Date.
            stmt.bindLong(10, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(MarkTypeValue entity) {
        super.attachEntity(entity);
        // Gives the entity this session, so getMarkType, update, refresh and the delete methods on
        // it work instead of throwing DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 counted from offset, which is not 0 when this table's columns sit
        // inside a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MarkTypeValue readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, so an SQL NULL becomes a Java null rather than
        // the 0 that getLong or getInt would return.
        MarkTypeValue entity = new MarkTypeValue( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // iconImage
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // numericValue
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // position
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // markTypeId
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guid
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // counterLastupdate
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // deleted
            cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MarkTypeValue entity, int offset) {
        // Overwrites every field of an existing object in place, including setting null for NULL
        // columns.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIconImage(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setNumericValue(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setPosition(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setMarkTypeId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setGuid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setCounterLastupdate(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setDeleted(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setUpdatedAt(cursor.isNull(offset + 9) ? null : new java.util.Date(cursor.getLong(offset + 9)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MarkTypeValue entity, long rowId) {
        // Storing the new row id means a later insertOrUpdate on the same object updates this row
        // instead of inserting another.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MarkTypeValue entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base DAO write the generated key back through updateKeyAfterInsert.
        return true;
    }
    
    /** Internal query to resolve the "markTypeValueList" to-many relationship of MarkType. */
    public List<MarkTypeValue> _queryMarkType_MarkTypeValueList(Long markTypeId) {
        // Locking the DAO ensures only one thread builds the shared query.
        synchronized (this) {
            if (markType_MarkTypeValueListQuery == null) {
                QueryBuilder<MarkTypeValue> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MarkTypeId.eq(null));
                // Ascending position order; SQLite sorts NULL positions before all others.
                queryBuilder.orderRaw("POSITION ASC");
                markType_MarkTypeValueListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy lets setParameter run without changing the query another thread is
        // using.
        Query<MarkTypeValue> query = markType_MarkTypeValueListQuery.forCurrentThread();
        query.setParameter(0, markTypeId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Own columns under alias T come first and MarkType columns under T0 follow, the
            // layout loadCurrentDeep reads.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getMarkTypeDao().getAllColumns());
            builder.append(" FROM MARK_TYPE_VALUE T");
            // A LEFT JOIN keeps values whose mark type row is missing; their T0 columns come back
            // NULL.
            builder.append(" LEFT JOIN MARK_TYPE T0 ON T.'MARK_TYPE_ID'=T0.'_id'");
            // The trailing space lets callers append a WHERE clause straight after the prefix.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected MarkTypeValue loadCurrentDeep(Cursor cursor, boolean lock) {
        MarkTypeValue entity = loadCurrent(cursor, 0, lock);
        // Skips past this entity's ten columns, so the MarkType columns start at cursor index 10.
        int offset = getAllColumns().length;

        MarkType markType = loadCurrentOther(daoSession.getMarkTypeDao(), cursor, offset);
        // setMarkType also records the resolved key, so a later getMarkType returns this object
        // without loading again.
        entity.setMarkType(markType);

        return entity;    
    }

    public MarkTypeValue loadDeep(Long key) {
        // Throws unless the entity has exactly one primary key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T._id=? so the key is passed as a bound string argument.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row returns null; two or more rows throw, because a key lookup must give at most
            // one result.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Locks the identity scope for this single load, unlike the batch loop, which already
            // holds the lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new MarkTypeValue objects. */
    public List<MarkTypeValue> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<MarkTypeValue> list = new ArrayList<MarkTypeValue>(count);
        
        if (cursor.moveToFirst()) {
            // The lock is held across the whole loop and the scope is sized for count entries up
            // front, so each loadCurrentDeep call passes lock false.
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
    
    /**
     * The cursor is closed even if reading a row throws.
     */
    protected List<MarkTypeValue> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<MarkTypeValue> queryDeep(String where, String... selectionArg) {
        // The where text is appended directly after the prefix, so it must begin with WHERE (or
        // ORDER BY) and name columns by the T and T0 aliases, for example "WHERE T.'POSITION' >
        // ?".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
