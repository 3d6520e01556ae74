/*
 * Maps StandardGroup objects to the STANDARD_GROUP SQLite table through greenDAO's DAO machinery.
 * Properties, createTable, bindValues and both readEntity methods rely on the same column order,
 * where ordinal n is bind index n+1 and cursor column offset+n. Every entity it attaches receives
 * the session, so its lazy relations and active-entity methods work. The deep-load methods join
 * each group with its folder in one query: they build the SELECT text once, then split every
 * cursor row into a group and a Folder.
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
 * DAO for table "STANDARD_GROUP".
*/
public class StandardGroupDao extends AdditioBaseDao<StandardGroup, Long> {

    public static final String TABLENAME = "STANDARD_GROUP";

    /**
     * Properties of entity StandardGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals and column names must line up with createTable and the bind/read code; for
         * example, FolderId is ordinal 9, the tenth column, bind index 10 and cursor column
         * offset+9.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property Role = new Property(4, Integer.class, "role", false, "ROLE");
        public final static Property Guid = new Property(5, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(6, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(7, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(8, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property FolderId = new Property(9, Long.class, "folderId", false, "FOLDER_ID");
    };

    /**
     * Set only by the two-argument constructor; used to attach entities and to reach FolderDao for
     * the deep select.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built on first use and reused afterwards.
     */
    private String selectDeep;

    /**
     * Query built once and shared, with its folder id supplied per call in
     * _queryFolder_StandardGroupList.
     */
    private Query<StandardGroup> folder_StandardGroupListQuery;

    public StandardGroupDao(DaoConfig config) {
        super(config);
    }
    
    public StandardGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists, an existing table is kept and the statement changes nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // '_id' is AUTOINCREMENT, so an insert with the id left unbound gets a fresh row id;
        // UPDATED_AT holds epoch milliseconds as INTEGER.
        db.execSQL("CREATE TABLE " + constraint + "'STANDARD_GROUP' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'DESCRIPTION' TEXT," + // 2: description
                "'POSITION' INTEGER," + // 3: position
                "'ROLE' INTEGER," + // 4: role
                "'GUID' TEXT," + // 5: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 6: counterLastupdate
                "'DELETED' INTEGER," + // 7: deleted
                "'UPDATED_AT' INTEGER," + // 8: updatedAt
                "'FOLDER_ID' INTEGER);"); // 9: folderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STANDARD_GROUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StandardGroup entity) {
        // The statement is reused, so clearing it first makes every null field below stay unbound
        // and be written as SQL NULL rather than a previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        Integer role = entity.getRole();
        if (role != null) {
            stmt.bindLong(5, role);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(6, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(7, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(8, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stores the date as epoch milliseconds, which readEntity turns back with new
            // Date(long).
            stmt.bindLong(9, updatedAt.getTime());
        }
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            stmt.bindLong(10, folderId);
        }
    }

    @Override
    protected void attachEntity(StandardGroup entity) {
        super.attachEntity(entity);
        // Hands the session to each attached entity so its lazy getters and update/delete calls
        // can work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset, so the same code can read rows where the group
        // columns do not start at index 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StandardGroup readEntity(Cursor cursor, int offset) {
        // Every column is checked for NULL first, so absent values come back as null rather than 0
        // or an empty string.
        StandardGroup entity = new StandardGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // role
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // guid
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // counterLastupdate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deleted
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // updatedAt
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9) // folderId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StandardGroup entity, int offset) {
        // Overwrites each field of an existing instance in the same column order, refreshing an
        // object instead of creating a new one.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setRole(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setGuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCounterLastupdate(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUpdatedAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setFolderId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StandardGroup entity, long rowId) {
        // Copies SQLite's row id into the entity, so an insert leaves the object holding its new
        // key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StandardGroup entity) {
        // A null entity yields a null key instead of throwing.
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
  
    /** Internal query to resolve the "standardGroupList" to-many relationship of Folder. */
    public List<StandardGroup> _queryFolder_StandardGroupList(Long folderId) {
        synchronized (this) {
            if (folder_StandardGroupListQuery == null) {
                // The eq(null) is only a placeholder; the real folder id is set on each call
                // below.
                QueryBuilder<StandardGroup> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.FolderId.eq(null));
                folder_StandardGroupListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own copy, so setting the parameter does not
        // disturb other threads using the shared query.
        Query<StandardGroup> query = folder_StandardGroupListQuery.forCurrentThread();
        query.setParameter(0, folderId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Group columns under alias T come first and folder columns under T0 follow, which is
            // the layout loadCurrentDeep depends on.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getFolderDao().getAllColumns());
            builder.append(" FROM STANDARD_GROUP T");
            // LEFT JOIN keeps groups whose FOLDER_ID matches no folder; their folder columns come
            // back null.
            builder.append(" LEFT JOIN FOLDER T0 ON T.'FOLDER_ID'=T0.'_id'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected StandardGroup loadCurrentDeep(Cursor cursor, boolean lock) {
        StandardGroup entity = loadCurrent(cursor, 0, lock);
        // Folder columns start right after the group's own columns, so with ten group columns they
        // begin at index 10.
        int offset = getAllColumns().length;

        Folder folder = loadCurrentOther(daoSession.getFolderDao(), cursor, offset);
        // setFolder stores the joined folder and marks it resolved, so a later getFolder makes no
        // extra query.
        entity.setFolder(folder);

        return entity;    
    }

    public StandardGroup loadDeep(Long key) {
        // Deep loading by key only supports a single primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the T.'_id'=? condition; the key is passed below as a string argument.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row returns null and more than one row throws with the count; the single row is
            // loaded with lock true.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closes the cursor on every path, including the exception above.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new StandardGroup objects. */
    public List<StandardGroup> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Sized to the row count; an empty cursor returns this empty list without touching the
        // identity scope.
        List<StandardGroup> list = new ArrayList<StandardGroup>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The identity scope is locked once for the whole batch, so each row is loaded
                // with lock false; the finally block unlocks it even if a row fails.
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
    
    protected List<StandardGroup> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // Closes the cursor whether or not loading throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<StandardGroup> queryDeep(String where, String... selectionArg) {
        // The where text is appended as given after the select's trailing space, so it must begin
        // with its own clause keyword and use one ? for each selectionArg.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
