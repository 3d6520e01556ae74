/*
 * Maps rows of the SQLite table FILE to File objects and back for greenDAO, and defines the
 * table's schema. Each column's position is fixed by its Property ordinal, and createTable,
 * bindValues and both readEntity methods must all use that same order. Single-table reads and
 * writes go through the inherited DAO machinery via readEntity and bindValues. The "deep" methods
 * instead run a LEFT JOIN to FOLDER, so each File comes back with its Folder already set.
 * _queryFolder_FileList serves Folder's file list, using one cached query that is rebuilt per
 * thread.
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
 * DAO for table "FILE".
*/
public class FileDao extends AdditioBaseDao<File, Long> {

    public static final String TABLENAME = "FILE";

    /**
     * Properties of entity File.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal is the 0-based cursor offset and column index; bindValues binds at ordinal +
         * 1 because SQLite parameters start at 1, so FolderId (ordinal 14) is bound at 15 and read
         * at offset + 14.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Extension = new Property(1, String.class, "extension", false, "EXTENSION");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Path = new Property(3, String.class, "path", false, "PATH");
        public final static Property Position = new Property(4, Integer.class, "position", false, "POSITION");
        public final static Property Type = new Property(5, Integer.class, "type", false, "TYPE");
        public final static Property Url = new Property(6, String.class, "url", false, "URL");
        public final static Property Size = new Property(7, Long.class, "size", false, "SIZE");
        public final static Property Guid = new Property(8, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(9, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(10, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(11, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property Role = new Property(12, Integer.class, "role", false, "ROLE");
        public final static Property AmazonS3BasePath = new Property(13, String.class, "amazonS3BasePath", false, "AMAZON_S3_BASE_PATH");
        public final static Property FolderId = new Property(14, Long.class, "folderId", false, "FOLDER_ID");
    };

    /**
     * Set only by the two-argument constructor; attachEntity, getSelectDeep and loadCurrentDeep
     * read it to reach the session and the FolderDao.
     */
    private DaoSession daoSession;

    /**
     * The join SELECT text, built once by getSelectDeep and then reused by loadDeep and queryDeep.
     */
    private String selectDeep;

    /**
     * Built lazily by _queryFolder_FileList and then shared; each thread uses its own copy
     * obtained through forCurrentThread.
     */
    private Query<File> folder_FileListQuery;

    public FileDao(DaoConfig config) {
        super(config);
    }
    
    public FileDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement becomes CREATE TABLE IF NOT EXISTS 'FILE' (...),
        // which is a no-op when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'FILE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'EXTENSION' TEXT," + // 1: extension
                "'NAME' TEXT," + // 2: name
                "'PATH' TEXT," + // 3: path
                "'POSITION' INTEGER," + // 4: position
                "'TYPE' INTEGER," + // 5: type
                "'URL' TEXT," + // 6: url
                "'SIZE' INTEGER," + // 7: size
                "'GUID' TEXT," + // 8: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 9: counterLastupdate
                "'DELETED' INTEGER," + // 10: deleted
                "'UPDATED_AT' INTEGER," + // 11: updatedAt
                "'ROLE' INTEGER," + // 12: role
                "'AMAZON_S3_BASE_PATH' TEXT," + // 13: amazonS3BasePath
                "'FOLDER_ID' INTEGER);"); // 14: folderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FILE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, File entity) {
        // Clears bindings left from the previous entity, because null fields below are skipped
        // rather than bound; a skipped parameter is then NULL instead of a stale value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String extension = entity.getExtension();
        if (extension != null) {
            stmt.bindString(2, extension);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String path = entity.getPath();
        if (path != null) {
            stmt.bindString(4, path);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(5, position);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(6, type);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(7, url);
        }
 
        Long size = entity.getSize();
        if (size != null) {
            stmt.bindLong(8, size);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(9, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(10, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(11, deleted);
        }
 
        // Dates are stored as epoch milliseconds from getTime(); readEntity turns the stored long
        // back into a Date.
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(12, updatedAt.getTime());
        }
 
        Integer role = entity.getRole();
        if (role != null) {
            stmt.bindLong(13, role);
        }
 
        String amazonS3BasePath = entity.getAmazonS3BasePath();
        if (amazonS3BasePath != null) {
            stmt.bindString(14, amazonS3BasePath);
        }
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            stmt.bindLong(15, folderId);
        }
    }

    @Override
    protected void attachEntity(File entity) {
        super.attachEntity(entity);
        // Gives the entity the session, so it can resolve its relations later.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 (_id); a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public File readEntity(Cursor cursor, int offset) {
        // Each column is tested with isNull first, so a SQL NULL becomes a Java null rather than
        // the 0 or empty value the cursor getters would return.
        File entity = new File( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // extension
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // path
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // position
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // type
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // url
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7), // size
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // guid
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // counterLastupdate
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // deleted
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // updatedAt
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // role
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // amazonS3BasePath
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14) // folderId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, File entity, int offset) {
        // Fills an existing instance in place, using the same offsets as the constructor form
        // above; every field is overwritten, including with null.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setExtension(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPath(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPosition(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setType(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUrl(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSize(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
        entity.setGuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCounterLastupdate(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setDeleted(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setUpdatedAt(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setRole(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setAmazonS3BasePath(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setFolderId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(File entity, long rowId) {
        // SQLite's rowid is the AUTOINCREMENT _id, so after an insert it is copied back into the
        // entity as its id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(File entity) {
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
        return true;
    }
    
    /** Internal query to resolve the "fileList" to-many relationship of Folder. */
    public List<File> _queryFolder_FileList(Long folderId) {
        // The lock makes sure only one thread builds the shared query; eq(null) is only a
        // placeholder for parameter 0.
        synchronized (this) {
            if (folder_FileListQuery == null) {
                QueryBuilder<File> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.FolderId.eq(null));
                folder_FileListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a per-thread instance, so setting parameter 0 here cannot
        // change the folderId another thread is querying with.
        Query<File> query = folder_FileListQuery.forCurrentThread();
        query.setParameter(0, folderId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // The result reads SELECT <FILE columns as T>,<FOLDER columns as T0> FROM FILE T LEFT
            // JOIN FOLDER T0 ... with a trailing space, so a WHERE clause can be appended
            // directly.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getFolderDao().getAllColumns());
            builder.append(" FROM FILE T");
            // LEFT JOIN keeps files whose FOLDER_ID is null or matches no folder; their T0 columns
            // come back NULL.
            builder.append(" LEFT JOIN FOLDER T0 ON T.'FOLDER_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected File loadCurrentDeep(Cursor cursor, boolean lock) {
        // File's 15 columns come first in the row, so the folder's columns start at offset 15, the
        // length of getAllColumns().
        File entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        // The folder is read through FolderDao from the T0 columns and set on the entity directly,
        // so the relation needs no second query.
        Folder folder = loadCurrentOther(daoSession.getFolderDao(), cursor, offset);
        entity.setFolder(folder);

        return entity;    
    }

    public File loadDeep(Long key) {
        // Deep loading by key is only supported for a single primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the T-qualified primary-key condition with a ? placeholder, which is bound from
        // keyArray below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row for the key throws, with the row count in the
            // message.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Lock is true here because this single read does not already hold the identity scope
            // lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the early return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new File objects. */
    public List<File> loadAllDeepFromCursor(Cursor cursor) {
        // The count sizes the list and is reserved in the identity scope ahead of time; an empty
        // cursor returns an empty list without locking anything.
        int count = cursor.getCount();
        List<File> list = new ArrayList<File>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole batch, which is why loadCurrentDeep is
                // called with lock false for each row.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // The unlock is in finally, so a failure partway through a row does not leave
                    // the scope locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<File> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Closes the cursor even when reading fails; loadAllDeepFromCursor itself leaves it
            // open.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<File> queryDeep(String where, String... selectionArg) {
        // The where string is appended as-is after the join SELECT, so it must include the WHERE
        // keyword and use the T/T0 aliases, for example queryDeep("WHERE T.'NAME'=?", "a"), with
        // arguments bound in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
