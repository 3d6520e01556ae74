/*
 * Maps MarkType objects to the 19-column MARK_TYPE table and loads them together with the Folder
 * row that FOLDER_ID points at. Properties, createTable, bindValues and both readEntity methods
 * share one column order: ordinal n is read at cursor offset n and bound to statement slot n+1.
 * Doubles go to REAL columns, the two Boolean fields to INTEGER 1 or 0, and dates to epoch
 * milliseconds. A lazily built shared query lists the mark types of a folder. Deep loads use a
 * cached LEFT JOIN whose folder columns start right after the 19 own columns.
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
 * DAO for table "MARK_TYPE".
*/
public class MarkTypeDao extends AdditioBaseDao<MarkType, Long> {

    /**
     * Must match the quoted table name in createTable, dropTable and the FROM of getSelectDeep.
     */
    public static final String TABLENAME = "MARK_TYPE";

    /**
     * Properties of entity MarkType.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the ordinal. Adding a column means appending a new ordinal here
         * and matching it in createTable, bindValues and both readEntity methods.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property DefaultValue = new Property(1, String.class, "defaultValue", false, "DEFAULT_VALUE");
        /**
         * Double properties use REAL columns and bindDouble or getDouble, so fractional values
         * such as 0.5 keep their fraction.
         */
        public final static Property DefaultNumericValue = new Property(2, Double.class, "defaultNumericValue", false, "DEFAULT_NUMERIC_VALUE");
        /**
         * A Boolean stored in an INTEGER column: bindValues writes 1 or 0, and readEntity treats
         * any nonzero value as true.
         */
        public final static Property Hidden = new Property(3, Boolean.class, "hidden", false, "HIDDEN");
        public final static Property KeyboardType = new Property(4, Integer.class, "keyboardType", false, "KEYBOARD_TYPE");
        public final static Property Name = new Property(5, String.class, "name", false, "NAME");
        public final static Property NumericInterval = new Property(6, Double.class, "numericInterval", false, "NUMERIC_INTERVAL");
        public final static Property NumericMaxValue = new Property(7, Double.class, "numericMaxValue", false, "NUMERIC_MAX_VALUE");
        public final static Property NumericMinValue = new Property(8, Double.class, "numericMinValue", false, "NUMERIC_MIN_VALUE");
        public final static Property Position = new Property(9, Integer.class, "position", false, "POSITION");
        public final static Property Type = new Property(10, Integer.class, "type", false, "TYPE");
        /**
         * Stored in IS_ATTENDANCE as 1 or 0, like hidden.
         */
        public final static Property IsAttendance = new Property(11, Boolean.class, "IsAttendance", false, "IS_ATTENDANCE");
        public final static Property DefaultTypeIdentifier = new Property(12, Integer.class, "defaultTypeIdentifier", false, "DEFAULT_TYPE_IDENTIFIER");
        public final static Property Guid = new Property(13, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(14, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(15, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(16, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property Role = new Property(17, Integer.class, "role", false, "ROLE");
        /**
         * Holds the local _id of the owning folder. getSelectDeep joins FOLDER on it, and
         * _queryFolder_MarkTypeList filters on it.
         */
        public final static Property FolderId = new Property(18, Long.class, "folderId", false, "FOLDER_ID");
    };

    /**
     * Null with the one-argument constructor. getSelectDeep, loadCurrentDeep and attachEntity use
     * it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built once by getSelectDeep and reused by loadDeep and queryDeep.
     */
    private String selectDeep;

    /**
     * Built lazily on the first per-folder query and then shared. Threads each use their own copy
     * from forCurrentThread.
     */
    private Query<MarkType> folder_MarkTypeListQuery;

    public MarkTypeDao(DaoConfig config) {
        super(config);
    }
    
    public MarkTypeDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so it does nothing on
        // an existing table instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY AUTOINCREMENT, so leaving slot 1 unbound on insert lets
        // SQLite assign it.
        db.execSQL("CREATE TABLE " + constraint + "'MARK_TYPE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DEFAULT_VALUE' TEXT," + // 1: defaultValue
                "'DEFAULT_NUMERIC_VALUE' REAL," + // 2: defaultNumericValue
                "'HIDDEN' INTEGER," + // 3: hidden
                "'KEYBOARD_TYPE' INTEGER," + // 4: keyboardType
                "'NAME' TEXT," + // 5: name
                "'NUMERIC_INTERVAL' REAL," + // 6: numericInterval
                "'NUMERIC_MAX_VALUE' REAL," + // 7: numericMaxValue
                "'NUMERIC_MIN_VALUE' REAL," + // 8: numericMinValue
                "'POSITION' INTEGER," + // 9: position
                "'TYPE' INTEGER," + // 10: type
                "'IS_ATTENDANCE' INTEGER," + // 11: IsAttendance
                "'DEFAULT_TYPE_IDENTIFIER' INTEGER," + // 12: defaultTypeIdentifier
                "'GUID' TEXT," + // 13: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 14: counterLastupdate
                "'DELETED' INTEGER," + // 15: deleted
                "'UPDATED_AT' INTEGER," + // 16: updatedAt
                "'ROLE' INTEGER," + // 17: role
                "'FOLDER_ID' INTEGER);"); // 18: folderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without ifExists, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'MARK_TYPE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, MarkType entity) {
        // The statement is reused, and each null field below skips its bind. Clearing first makes
        // those slots NULL instead of the last mark type's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slot numbers are ordinal plus one because SQLite bind indexes start at 1, so id goes
            // to slot 1 and folderId to slot 19.
            stmt.bindLong(1, id);
        }
 
        String defaultValue = entity.getDefaultValue();
        if (defaultValue != null) {
            stmt.bindString(2, defaultValue);
        }
 
        Double defaultNumericValue = entity.getDefaultNumericValue();
        if (defaultNumericValue != null) {
            // Only non-null values are bound. A null default numeric value is stored as NULL, not
            // 0.0.
            stmt.bindDouble(3, defaultNumericValue);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            // true is stored as 1 and false as 0, while null stays NULL. All three cases come back
            // as written through getShort != 0.
            stmt.bindLong(4, hidden ? 1L: 0L);
        }
 
        Integer keyboardType = entity.getKeyboardType();
        if (keyboardType != null) {
            // Integer values unbox to long for bindLong. The same holds for position, type, role
            // and the other Integer fields.
            stmt.bindLong(5, keyboardType);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(6, name);
        }
 
        Double numericInterval = entity.getNumericInterval();
        if (numericInterval != null) {
            stmt.bindDouble(7, numericInterval);
        }
 
        Double numericMaxValue = entity.getNumericMaxValue();
        if (numericMaxValue != null) {
            stmt.bindDouble(8, numericMaxValue);
        }
 
        Double numericMinValue = entity.getNumericMinValue();
        if (numericMinValue != null) {
            stmt.bindDouble(9, numericMinValue);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(10, position);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(11, type);
        }
 
        Boolean IsAttendance = entity.getIsAttendance();
        if (IsAttendance != null) {
            // Same 1 or 0 encoding as hidden, in slot 12 for ordinal 11.
            stmt.bindLong(12, IsAttendance ? 1L: 0L);
        }
 
        Integer defaultTypeIdentifier = entity.getDefaultTypeIdentifier();
        if (defaultTypeIdentifier != null) {
            stmt.bindLong(13, defaultTypeIdentifier);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(14, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(15, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(16, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as milliseconds since the epoch. readEntity rebuilds the Date from that
            // number.
            stmt.bindLong(17, updatedAt.getTime());
        }
 
        Integer role = entity.getRole();
        if (role != null) {
            stmt.bindLong(18, role);
        }
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            // Slot 19 is the last column. A mark type without a folder keeps NULL here and gets no
            // joined folder in deep loads.
            stmt.bindLong(19, folderId);
        }
    }

    @Override
    protected void attachEntity(MarkType entity) {
        super.attachEntity(entity);
        // Hands this DAO's session to the mark type after the base attach, so the entity's
        // session-based calls can reach the database.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id at the row's first column. A NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public MarkType readEntity(Cursor cursor, int offset) {
        // Builds a new MarkType from 19 columns starting at offset. NULL becomes null, a REAL
        // becomes a Double, and the two Boolean columns compare getShort against 0, so a stored 1
        // reads as true.
        MarkType entity = new MarkType( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // defaultValue
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // defaultNumericValue
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // hidden
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // keyboardType
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // name
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // numericInterval
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // numericMaxValue
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // numericMinValue
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // position
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // type
            cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // IsAttendance
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // defaultTypeIdentifier
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // guid
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // counterLastupdate
            cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15), // deleted
            cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)), // updatedAt
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // role
            cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18) // folderId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, MarkType entity, int offset) {
        // Refills an existing MarkType in place, using the same order and conversions as the
        // constructor call above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDefaultValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDefaultNumericValue(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        // Any nonzero stored value reads as true, and only 0 reads as false.
        entity.setHidden(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setKeyboardType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setName(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setNumericInterval(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setNumericMaxValue(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setNumericMinValue(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setPosition(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setType(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setIsAttendance(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setDefaultTypeIdentifier(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setGuid(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setCounterLastupdate(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setDeleted(cursor.isNull(offset + 15) ? null : cursor.getInt(offset + 15));
        // Rebuilds the Date from the stored milliseconds. A NULL keeps updatedAt null rather than
        // producing the epoch date.
        entity.setUpdatedAt(cursor.isNull(offset + 16) ? null : new java.util.Date(cursor.getLong(offset + 16)));
        entity.setRole(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        // The last ordinal, 18, so a MarkType occupies cursor positions offset to offset + 18.
        entity.setFolderId(cursor.isNull(offset + 18) ? null : cursor.getLong(offset + 18));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(MarkType entity, long rowId) {
        // The rowId of an INTEGER PRIMARY KEY table equals its _id, so the entity gets the key it
        // was stored under.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(MarkType entity) {
        // A null entity, or one not yet inserted, gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Lets the base DAO write the new key and session back into inserted mark types.
        return true;
    }
  
    /** Internal query to resolve the "markTypeList" to-many relationship of Folder. */
    public List<MarkType> _queryFolder_MarkTypeList(Long folderId) {
        // The lock covers only building the shared query once. Running it happens outside the lock
        // on a per-thread copy.
        synchronized (this) {
            if (folder_MarkTypeListQuery == null) {
                QueryBuilder<MarkType> queryBuilder = queryBuilder();
                // eq(null) creates the FOLDER_ID parameter slot. The real folder id replaces it on
                // every call.
                queryBuilder.where(Properties.FolderId.eq(null));
                folder_MarkTypeListQuery = queryBuilder.build();
            }
        }
        Query<MarkType> query = folder_MarkTypeListQuery.forCurrentThread();
        // Parameter 0 is the only parameter, the FOLDER_ID value from the where clause above.
        query.setParameter(0, folderId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Own columns come first with alias T, occupying cursor positions 0 to 18.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // Folder columns follow with alias T0. Their list comes from the session's FolderDao,
            // so daoSession must be set.
            SqlUtils.appendColumns(builder, "T0", daoSession.getFolderDao().getAllColumns());
            builder.append(" FROM MARK_TYPE T");
            // LEFT JOIN keeps mark types whose FOLDER_ID matches no folder, with every T0 column
            // then NULL.
            builder.append(" LEFT JOIN FOLDER T0 ON T.'FOLDER_ID'=T0.'_id'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected MarkType loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the mark type from position 0, using the lock flag the caller chose.
        MarkType entity = loadCurrent(cursor, 0, lock);
        // getAllColumns has 19 entries here, so the folder part of the row starts at cursor index
        // 19.
        int offset = getAllColumns().length;

        Folder folder = loadCurrentOther(daoSession.getFolderDao(), cursor, offset);
        // Attaches the joined folder to the mark type, so the folder comes from the same query
        // without a separate load.
        entity.setFolder(folder);

        return entity;    
    }

    public MarkType loadDeep(Long key) {
        // Fails unless there is exactly one primary-key column, because only one key value is
        // bound below.
        assertSinglePk();
        // A null key returns null without a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds the T-prefixed primary-key comparison with a ? placeholder.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as its decimal string, for example 42L as "42", the form rawQuery
        // takes for arguments.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No matching row returns null. The cursor is still closed by the finally block.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one row for a single key throws IllegalStateException with the row
                // count.
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because no batch lock is held around this single row.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closes the cursor on every exit, including the exception path.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new MarkType objects. */
    public List<MarkType> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<MarkType> list = new ArrayList<MarkType>(count);
        
        // An empty cursor skips locking and returns the empty list.
        if (cursor.moveToFirst()) {
            // Takes the identity-scope lock once for all rows and reserves room for count entries,
            // instead of locking each row.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Passes lock false because the batch lock above is already held.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Releases the batch lock even if loading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        // The list is presized to the cursor's row count, so it never grows while filling.
        return list;
    }
    
    protected List<MarkType> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed afterwards even on failure. loadAllDeepFromCursor alone leaves
            // closing to its caller.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<MarkType> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the cached SELECT and its trailing space. It must start
        // with its own keyword and may refer to T or T0, for example "WHERE T.'FOLDER_ID' = ?".
        // selectionArg fills its ? marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
