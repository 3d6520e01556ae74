/*
 * Maps ConditionalValue objects to rows of the CONDITIONAL_VALUE SQLite table on top of greenDAO's
 * DAO machinery. Properties fixes the column order: bindValues writes fields to statement
 * parameters ordinal+1, and both readEntity methods read them back from cursor position
 * offset+ordinal, so the Properties list, createTable and these methods must stay aligned.
 * attachEntity gives each loaded entity the session, which its lazy relation getters and
 * update/refresh/delete methods require. Deep loading runs one SELECT that LEFT JOINs FOLDER and
 * reads the folder columns after the entity's own columns. Folder's to-many list is served by a
 * query built once and given a new parameter on each call.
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
 * DAO for table "CONDITIONAL_VALUE".
*/
public class ConditionalValueDao extends AdditioBaseDao<ConditionalValue, Long> {

    /**
     * createTable, dropTable and getSelectDeep spell the table name out as literals instead of
     * using this constant, so a rename must touch all of them.
     */
    public static final String TABLENAME = "CONDITIONAL_VALUE";

    /**
     * Properties of entity ConditionalValue.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column ordinal, which is both the cursor position read at
         * offset+ordinal and, plus one, the bind index; true marks "_id" as the primary key.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Position = new Property(2, Integer.class, "position", false, "POSITION");
        public final static Property Guid = new Property(3, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(4, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(5, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as an INTEGER holding Date.getTime() milliseconds and rebuilt with new Date(long)
         * on read.
         */
        public final static Property UpdatedAt = new Property(6, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * A plain INTEGER column with no foreign key constraint in createTable; getSelectDeep
         * joins FOLDER on it.
         */
        public final static Property FolderId = new Property(7, Long.class, "folderId", false, "FOLDER_ID");
    };

    /**
     * Null when the one-argument constructor is used; attachEntity then hands null to entities,
     * whose relation getters throw DaoException.
     */
    private DaoSession daoSession;

    /**
     * The deep SELECT text is built on first use and then reused.
     */
    private String selectDeep;

    /**
     * Built lazily once and shared; callers get per-thread copies through forCurrentThread.
     */
    private Query<ConditionalValue> folder_ConditionalValueListQuery;

    public ConditionalValueDao(DaoConfig config) {
        super(config);
    }
    
    public ConditionalValueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement is "CREATE TABLE IF NOT EXISTS 'CONDITIONAL_VALUE'
        // (...)", so running it on a database that already has the table does nothing; with false
        // SQLite raises an error instead.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here matches the Properties ordinals; AUTOINCREMENT makes SQLite never
        // reuse the id of a deleted row.
        db.execSQL("CREATE TABLE " + constraint + "'CONDITIONAL_VALUE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'POSITION' INTEGER," + // 2: position
                "'GUID' TEXT," + // 3: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 4: counterLastupdate
                "'DELETED' INTEGER," + // 5: deleted
                "'UPDATED_AT' INTEGER," + // 6: updatedAt
                "'FOLDER_ID' INTEGER);"); // 7: folderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // For example ifExists false gives "DROP TABLE 'CONDITIONAL_VALUE'", which fails if the
        // table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONDITIONAL_VALUE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ConditionalValue entity) {
        // The statement is reused and null fields are skipped rather than bound, so clearing first
        // is what turns a skipped slot into NULL instead of the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind index is the ordinal plus one because SQLite parameters start at 1; a null id
            // stays unbound, so on insert the column is NULL and SQLite assigns the next id.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            // Integer values are widened to long; SQLite stores all integers as 64-bit.
            stmt.bindLong(3, position);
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
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            stmt.bindLong(8, folderId);
        }
    }

    @Override
    protected void attachEntity(ConditionalValue entity) {
        super.attachEntity(entity);
        // Without this the loaded entity would have no session and getFolder, getValueRangeList,
        // update and delete would all throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the column at offset+0; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ConditionalValue readEntity(Cursor cursor, int offset) {
        // The offset lets this reader start mid-row, as in joined results; each column is
        // null-checked so SQL NULL becomes Java null instead of 0.
        ConditionalValue entity = new ConditionalValue( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // position
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // guid
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // counterLastupdate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // deleted
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // updatedAt
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // folderId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ConditionalValue entity, int offset) {
        // Overwrites every field of an existing instance in place, keeping the same object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosition(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCounterLastupdate(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDeleted(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setFolderId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ConditionalValue entity, long rowId) {
        // The row id from the insert is written back, so ConditionalValue.insertOrUpdate sees a
        // non-null id next time and updates instead of inserting again.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ConditionalValue entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True lets the base class update existing rows in place.
        return true;
    }
    
    /** Internal query to resolve the "conditionalValueList" to-many relationship of Folder. */
    public List<ConditionalValue> _queryFolder_ConditionalValueList(Long folderId) {
        // The lock covers only the lazy build, so two threads cannot build two queries; running
        // the query happens outside it.
        synchronized (this) {
            if (folder_ConditionalValueListQuery == null) {
                QueryBuilder<ConditionalValue> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real folder id is set on each call.
                queryBuilder.where(Properties.FolderId.eq(null));
                folder_ConditionalValueListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own query instance, so setParameter here cannot change another
        // thread's running query.
        Query<ConditionalValue> query = folder_ConditionalValueListQuery.forCurrentThread();
        // For example folderId 5 returns every ConditionalValue row with FOLDER_ID = 5.
        query.setParameter(0, folderId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Entity columns under alias T come first and folder columns under T0 follow;
            // loadCurrentDeep depends on that order to find where the folder starts.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getFolderDao().getAllColumns());
            builder.append(" FROM CONDITIONAL_VALUE T");
            // LEFT JOIN keeps conditional values whose FOLDER_ID is null or matches no folder;
            // their T0 columns are then NULL.
            builder.append(" LEFT JOIN FOLDER T0 ON T.'FOLDER_ID'=T0.'_id'");
            // The trailing space lets loadDeep and queryDeep append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ConditionalValue loadCurrentDeep(Cursor cursor, boolean lock) {
        ConditionalValue entity = loadCurrent(cursor, 0, lock);
        // With eight ConditionalValue columns the folder columns start at cursor position 8.
        int offset = getAllColumns().length;

        Folder folder = loadCurrentOther(daoSession.getFolderDao(), cursor, offset);
        // setFolder also sets folderId and the resolved key, so a later getFolder returns this
        // folder without reloading it.
        entity.setFolder(folder);

        return entity;    
    }

    public ConditionalValue loadDeep(Long key) {
        // The WHERE clause below binds a single value, so exactly one primary key column is
        // required.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key travels as a string argument bound to the placeholder produced by
        // appendColumnsEqValue.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because no identity-scope lock is held for this single load, unlike the
            // loop in loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the two early returns and the
            // exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ConditionalValue objects. */
    public List<ConditionalValue> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<ConditionalValue> list = new ArrayList<ConditionalValue>(count);
        
        if (cursor.moveToFirst()) {
            // identityScope is null for sessions opened without one; otherwise the lock is taken
            // once for the whole loop with room reserved for count rows, which is why
            // loadCurrentDeep gets lock false.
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
        // An empty cursor yields an empty list.
        return list;
    }
    
    protected List<ConditionalValue> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ConditionalValue> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the deep SELECT, so it must start with "WHERE" and
        // refer to columns through the T and T0 aliases; selectionArg values fill its ?
        // placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
