/*
 * Maps Rubric entities to the RUBRIC SQLite table through greenDAO, using the same scheme as the
 * rubric column mapping: table creation, slot binding on write and cursor reading on read, all
 * tied to the Properties ordinals. Two of its seventeen columns hold booleans, stored as 0 or 1
 * and read back through getShort. Each entity it loads receives the DaoSession so its lazy
 * relations can resolve. The deep methods join FOLDER so a rubric comes back with its Folder set,
 * and _queryFolder_RubricList serves a folder's to-many list of rubrics.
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
 * DAO for table "RUBRIC".
*/
public class RubricDao extends AdditioBaseDao<Rubric, Long> {

    public static final String TABLENAME = "RUBRIC";

    /**
     * Properties of entity Rubric.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal n is bind slot n + 1 in bindValues and cursor index offset + n in readEntity.
         * With seventeen columns, ordinals run 0 to 16 and slots run 1 to 17, and all must be
         * changed together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ColumnsCount = new Property(1, Integer.class, "columnsCount", false, "COLUMNS_COUNT");
        public final static Property ColumnsWidth = new Property(2, Integer.class, "columnsWidth", false, "COLUMNS_WIDTH");
        public final static Property MaxValue = new Property(3, Double.class, "maxValue", false, "MAX_VALUE");
        public final static Property Name = new Property(4, String.class, "name", false, "NAME");
        public final static Property Position = new Property(5, Integer.class, "position", false, "POSITION");
        public final static Property ResultType = new Property(6, Integer.class, "resultType", false, "RESULT_TYPE");
        public final static Property RowsCount = new Property(7, Integer.class, "rowsCount", false, "ROWS_COUNT");
        public final static Property RowsHeight = new Property(8, Integer.class, "rowsHeight", false, "ROWS_HEIGHT");
        /**
         * Boolean properties live in INTEGER columns as 1 or 0.
         */
        public final static Property UseEqualWeightInRows = new Property(9, Boolean.class, "useEqualWeightInRows", false, "USE_EQUAL_WEIGHT_IN_ROWS");
        public final static Property UseMaxValue = new Property(10, Boolean.class, "useMaxValue", false, "USE_MAX_VALUE");
        /**
         * RubricColumn.updateRelationsFromEntity queries on this property to turn a synchronized
         * rubric GUID into the local id, taking the first match.
         */
        public final static Property Guid = new Property(11, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(12, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(13, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as epoch milliseconds in an INTEGER column.
         */
        public final static Property UpdatedAt = new Property(14, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property Role = new Property(15, Integer.class, "role", false, "ROLE");
        /**
         * Local id of the owning folder. Both the folder query and the deep join key on it.
         */
        public final static Property FolderId = new Property(16, Long.class, "folderId", false, "FOLDER_ID");
    };

    /**
     * Set only by the two-argument constructor. attachEntity and the deep methods read it, so
     * those need that constructor.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT prefix, built on first use and reused afterwards.
     */
    private String selectDeep;

    /**
     * Built once with a placeholder and given the real folder id on each call.
     */
    private Query<Rubric> folder_RubricListQuery;

    public RubricDao(DaoConfig config) {
        super(config);
    }
    
    public RubricDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the CREATE succeeds when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals. ROLE and FOLDER_ID come last, as
        // ordinals 15 and 16.
        db.execSQL("CREATE TABLE " + constraint + "'RUBRIC' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'COLUMNS_COUNT' INTEGER," + // 1: columnsCount
                "'COLUMNS_WIDTH' INTEGER," + // 2: columnsWidth
                "'MAX_VALUE' REAL," + // 3: maxValue
                "'NAME' TEXT," + // 4: name
                "'POSITION' INTEGER," + // 5: position
                "'RESULT_TYPE' INTEGER," + // 6: resultType
                "'ROWS_COUNT' INTEGER," + // 7: rowsCount
                "'ROWS_HEIGHT' INTEGER," + // 8: rowsHeight
                "'USE_EQUAL_WEIGHT_IN_ROWS' INTEGER," + // 9: useEqualWeightInRows
                "'USE_MAX_VALUE' INTEGER," + // 10: useMaxValue
                "'GUID' TEXT," + // 11: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 12: counterLastupdate
                "'DELETED' INTEGER," + // 13: deleted
                "'UPDATED_AT' INTEGER," + // 14: updatedAt
                "'ROLE' INTEGER," + // 15: role
                "'FOLDER_ID' INTEGER);"); // 16: folderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUBRIC'";
        // Without ifExists, dropping a table that is not there makes execSQL throw.
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Rubric entity) {
        // The statement is reused across entities, so clearing it first makes each null field
        // below stored as NULL rather than the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so SQLite assigns the key on insert.
            stmt.bindLong(1, id);
        }
 
        Integer columnsCount = entity.getColumnsCount();
        if (columnsCount != null) {
            stmt.bindLong(2, columnsCount);
        }
 
        Integer columnsWidth = entity.getColumnsWidth();
        if (columnsWidth != null) {
            stmt.bindLong(3, columnsWidth);
        }
 
        Double maxValue = entity.getMaxValue();
        if (maxValue != null) {
            stmt.bindDouble(4, maxValue);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(5, name);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(6, position);
        }
 
        Integer resultType = entity.getResultType();
        if (resultType != null) {
            stmt.bindLong(7, resultType);
        }
 
        Integer rowsCount = entity.getRowsCount();
        if (rowsCount != null) {
            stmt.bindLong(8, rowsCount);
        }
 
        Integer rowsHeight = entity.getRowsHeight();
        if (rowsHeight != null) {
            stmt.bindLong(9, rowsHeight);
        }
 
        Boolean useEqualWeightInRows = entity.getUseEqualWeightInRows();
        if (useEqualWeightInRows != null) {
            // true binds 1 and false binds 0. A null Boolean leaves the slot NULL, which reads
            // back as null rather than false.
            stmt.bindLong(10, useEqualWeightInRows ? 1L: 0L);
        }
 
        Boolean useMaxValue = entity.getUseMaxValue();
        if (useMaxValue != null) {
            stmt.bindLong(11, useMaxValue ? 1L: 0L);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(12, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(13, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(14, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Epoch milliseconds, which readEntity turns back into a Date.
            stmt.bindLong(15, updatedAt.getTime());
        }
 
        Integer role = entity.getRole();
        if (role != null) {
            stmt.bindLong(16, role);
        }
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            // Slot 17 is ordinal 16, the last column.
            stmt.bindLong(17, folderId);
        }
    }

    @Override
    protected void attachEntity(Rubric entity) {
        super.attachEntity(entity);
        // Gives the entity the session so its lazy relations and active-entity calls can reach the
        // DAOs.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The id is the first column of this entity's block, which starts at offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Rubric readEntity(Cursor cursor, int offset) {
        // Offset lets this reader parse the rubric block wherever it sits in a joined row, as
        // RubricColumnDao does when it joins RUBRIC after its own ten columns.
        Rubric entity = new Rubric( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // columnsCount
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // columnsWidth
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // maxValue
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // name
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // position
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // resultType
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // rowsCount
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // rowsHeight
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // useEqualWeightInRows
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // useMaxValue
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // guid
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // counterLastupdate
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // deleted
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // updatedAt
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // role
            cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16) // folderId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Rubric entity, int offset) {
        // Overwrites every field of the given instance, nulls included, as a refresh needs.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setColumnsCount(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setColumnsWidth(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setMaxValue(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPosition(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setResultType(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setRowsCount(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setRowsHeight(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        // getShort(...) != 0 reads a stored 0 as false and any other integer as true.
        entity.setUseEqualWeightInRows(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setUseMaxValue(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setGuid(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setCounterLastupdate(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setDeleted(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setUpdatedAt(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setRole(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        entity.setFolderId(cursor.isNull(offset + 16) ? null : cursor.getLong(offset + 16));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Rubric entity, long rowId) {
        // With _id as INTEGER PRIMARY KEY the row id is the key. Writing it back marks the entity
        // as stored for later updates.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Rubric entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows greenDAO to write the key back after insert and to refresh the entity in place.
        return true;
    }
  
    /** Internal query to resolve the "rubricList" to-many relationship of Folder. */
    public List<Rubric> _queryFolder_RubricList(Long folderId) {
        // Guards the lazy build so only one shared query is created.
        synchronized (this) {
            if (folder_RubricListQuery == null) {
                QueryBuilder<Rubric> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0. No ORDER BY is set, so the rubrics come back
                // in whatever order SQLite returns them.
                queryBuilder.where(Properties.FolderId.eq(null));
                folder_RubricListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy, so setParameter here cannot change a
        // query in use on another thread.
        Query<Rubric> query = folder_RubricListQuery.forCurrentThread();
        query.setParameter(0, folderId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // This table's columns get alias T and the folder's columns get T0, so the folder
            // block starts right after this entity's seventeen columns.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getFolderDao().getAllColumns());
            builder.append(" FROM RUBRIC T");
            // LEFT JOIN keeps a rubric whose FOLDER_ID matches no folder; its T0 columns are then
            // NULL. The trailing space lets callers append a clause directly.
            builder.append(" LEFT JOIN FOLDER T0 ON T.'FOLDER_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Rubric loadCurrentDeep(Cursor cursor, boolean lock) {
        Rubric entity = loadCurrent(cursor, 0, lock);
        // Offset is 17 here, the first column of the joined folder block.
        int offset = getAllColumns().length;

        Folder folder = loadCurrentOther(daoSession.getFolderDao(), cursor, offset);
        entity.setFolder(folder);

        return entity;    
    }

    public Rubric loadDeep(Long key) {
        // Returns null for a null key or when no row matches. Throws IllegalStateException when
        // several rows match. The cursor is closed in every case.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds the primary key condition with one placeholder, which is bound to key.toString()
        // below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // A false moveToFirst means no rubric has this key. isLast being false after the first
            // row means more than one row matched.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because no identity scope lock is held yet for this single load.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Rubric objects. */
    public List<Rubric> loadAllDeepFromCursor(Cursor cursor) {
        // An empty cursor skips the block below and returns an empty list.
        int count = cursor.getCount();
        List<Rubric> list = new ArrayList<Rubric>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // Locks the identity scope once for the whole batch and reserves room for count
                // entries, so each row is read with lock false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Unlocking in finally keeps an exception from leaving the scope locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Rubric> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // Closes the cursor even when reading a row throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Rubric> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the deep SELECT, so it must begin with a clause keyword
        // and use the T and T0 aliases, for example "WHERE T.FOLDER_ID = ? ORDER BY T.POSITION"
        // with the argument "3".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
