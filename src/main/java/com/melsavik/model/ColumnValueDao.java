/*
 * Maps ColumnValue entities to and from the COLUMN_VALUE SQLite table for the greenDAO base DAO.
 * The base DAO calls bindValues for inserts and updates, and readEntity, readKey and
 * updateKeyAfterInsert when reading rows or assigning keys. Each Properties ordinal is the
 * zero-based column index the cursor readers use, and one less than the position bindValues binds.
 * It also resolves the value lists that belong to a column config or a student group through
 * cached parameterized queries. Deep loads left-join COLUMN_CONFIG and STUDENT_GROUP into one row
 * and split it back into three linked entities, using the session given to the two-argument
 * constructor.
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
 * DAO for table "COLUMN_VALUE".
*/
public class ColumnValueDao extends AdditioBaseDao<ColumnValue, Long> {

    public static final String TABLENAME = "COLUMN_VALUE";

    /**
     * Properties of entity ColumnValue.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal, Java type, property name, primary-key flag and column name; the ordinal must
         * match the column's position in createTable, since bindValues, readEntity and the
         * deep-join offsets all count by it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ColumnConfigId = new Property(1, Long.class, "columnConfigId", false, "COLUMN_CONFIG_ID");
        public final static Property StudentGroupId = new Property(2, Long.class, "studentGroupId", false, "STUDENT_GROUP_ID");
        public final static Property AccessoryIconName = new Property(3, String.class, "accessoryIconName", false, "ACCESSORY_ICON_NAME");
        public final static Property Comment = new Property(4, String.class, "comment", false, "COMMENT");
        public final static Property IconNameValue = new Property(5, String.class, "iconNameValue", false, "ICON_NAME_VALUE");
        public final static Property TextValue = new Property(6, String.class, "textValue", false, "TEXT_VALUE");
        public final static Property NumericValue = new Property(7, Double.class, "numericValue", false, "NUMERIC_VALUE");
        public final static Property Guid = new Property(8, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(9, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(10, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(11, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property RubricMarkId = new Property(12, Long.class, "rubricMarkId", false, "RUBRIC_MARK_ID");
        public final static Property TextOldValue = new Property(13, String.class, "textOldValue", false, "TEXT_OLD_VALUE");
        public final static Property NumericOldValue = new Property(14, Double.class, "numericOldValue", false, "NUMERIC_OLD_VALUE");
        /**
         * Stored as INTEGER 1 or 0, and read back with any non-zero value meaning true.
         */
        public final static Property Migrated_3_0 = new Property(15, Boolean.class, "migrated_3_0", false, "MIGRATED_3_0");
    };

    /**
     * Session handed to every entity this DAO attaches, and used to reach the ColumnConfig and
     * StudentGroup DAOs for deep loads; it stays null with the one-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Cached SELECT ... FROM ... LEFT JOIN prefix, built on the first deep query and reused
     * afterwards.
     */
    private String selectDeep;

    /**
     * Each is built once under the DAO's lock, then copied per thread on every call; there is one
     * query per relationship.
     */
    private Query<ColumnValue> columnConfig_ColumnValueListQuery;
    private Query<ColumnValue> studentGroup_ColumnValueListQuery;

    public ColumnValueDao(DaoConfig config) {
        super(config);
    }
    
    public ColumnValueDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same prefix is reused for both CREATE INDEX statements, so a repeat call with
        // ifNotExists true is harmless for the indexes as well as the table.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'COLUMN_VALUE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'COLUMN_CONFIG_ID' INTEGER NOT NULL ," + // 1: columnConfigId
                "'STUDENT_GROUP_ID' INTEGER NOT NULL ," + // 2: studentGroupId
                "'ACCESSORY_ICON_NAME' TEXT," + // 3: accessoryIconName
                "'COMMENT' TEXT," + // 4: comment
                "'ICON_NAME_VALUE' TEXT," + // 5: iconNameValue
                "'TEXT_VALUE' TEXT," + // 6: textValue
                "'NUMERIC_VALUE' REAL," + // 7: numericValue
                "'GUID' TEXT," + // 8: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 9: counterLastupdate
                "'DELETED' INTEGER," + // 10: deleted
                "'UPDATED_AT' INTEGER," + // 11: updatedAt
                "'RUBRIC_MARK_ID' INTEGER," + // 12: rubricMarkId
                "'TEXT_OLD_VALUE' TEXT," + // 13: textOldValue
                "'NUMERIC_OLD_VALUE' REAL," + // 14: numericOldValue
                "'MIGRATED_3_0' INTEGER);"); // 15: migrated_3_0
        // Composite index with STUDENT_GROUP_ID first, so lookups by student group alone, or by
        // group and column config together, can use it; lookups by column config alone cannot.
        db.execSQL("CREATE INDEX " + constraint + "IDX_COLUMN_VALUE_STUDENT_GROUP_ID_COLUMN_CONFIG_ID ON COLUMN_VALUE" +
                " (STUDENT_GROUP_ID,COLUMN_CONFIG_ID);");
        // Serves equality lookups on GUID, such as the one ColumnValueExt runs to resolve a
        // related value during synchronization.
        db.execSQL("CREATE INDEX " + constraint + "IDX_COLUMN_VALUE_GUID ON COLUMN_VALUE" +
                " (GUID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // SQLite drops the table's indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COLUMN_VALUE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ColumnValue entity) {
        // The statement is compiled once and reused for every row, so the previous entity's
        // bindings must be cleared; otherwise a field that is null now would keep the last row's
        // value.
        stmt.clearBindings();
 
        // Positions are the Properties ordinal plus one. A null id is left unbound, so
        // AUTOINCREMENT assigns the key on insert.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Bound without a null check, matching the NOT NULL columns.
        stmt.bindLong(2, entity.getColumnConfigId());
 
        stmt.bindLong(3, entity.getStudentGroupId());
 
        String accessoryIconName = entity.getAccessoryIconName();
        if (accessoryIconName != null) {
            stmt.bindString(4, accessoryIconName);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(5, comment);
        }
 
        String iconNameValue = entity.getIconNameValue();
        if (iconNameValue != null) {
            stmt.bindString(6, iconNameValue);
        }
 
        String textValue = entity.getTextValue();
        if (textValue != null) {
            stmt.bindString(7, textValue);
        }
 
        Double numericValue = entity.getNumericValue();
        if (numericValue != null) {
            stmt.bindDouble(8, numericValue);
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
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Dates are stored as milliseconds since the epoch; readEntity turns them back with
            // new Date(long).
            stmt.bindLong(12, updatedAt.getTime());
        }
 
        stmt.bindLong(13, entity.getRubricMarkId());
 
        String textOldValue = entity.getTextOldValue();
        if (textOldValue != null) {
            stmt.bindString(14, textOldValue);
        }
 
        Double numericOldValue = entity.getNumericOldValue();
        if (numericOldValue != null) {
            stmt.bindDouble(15, numericOldValue);
        }
 
        Boolean migrated_3_0 = entity.getMigrated_3_0();
        if (migrated_3_0 != null) {
            // Written as 1 or 0 to fit the INTEGER column.
            stmt.bindLong(16, migrated_3_0 ? 1L: 0L);
        }
    }

    @Override
    protected void attachEntity(ColumnValue entity) {
        super.attachEntity(entity);
        // Gives the entity the session so its lazy relation getters and its own update, refresh
        // and delete calls work after it is loaded or inserted.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The primary key is the first column of this entity's block; a NULL id reads as null
        // rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ColumnValue readEntity(Cursor cursor, int offset) {
        // The offset lets the same reader handle a plain select (offset 0) and a joined row where
        // this entity's block starts later. rubricMarkId, column 12, is passed as the fourth
        // constructor argument, so the argument order differs from column order; the column index
        // on each line is what must match createTable. Columns 1, 2 and 12 are read without a NULL
        // check.
        ColumnValue entity = new ColumnValue( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // columnConfigId
            cursor.getLong(offset + 2), // studentGroupId
            cursor.getLong(offset + 12), // rubricMarkId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // accessoryIconName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // comment
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // iconNameValue
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // textValue
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // numericValue
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // guid
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // counterLastupdate
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // deleted
            cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)), // updatedAt
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // textOldValue
            cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14), // numericOldValue
            cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0 // migrated_3_0
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ColumnValue entity, int offset) {
        // Refreshes an existing instance in place from the same column layout, so references to it
        // held elsewhere see the new values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setColumnConfigId(cursor.getLong(offset + 1));
        entity.setStudentGroupId(cursor.getLong(offset + 2));
        entity.setAccessoryIconName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setComment(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIconNameValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTextValue(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNumericValue(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setGuid(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setCounterLastupdate(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setDeleted(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setUpdatedAt(cursor.isNull(offset + 11) ? null : new java.util.Date(cursor.getLong(offset + 11)));
        entity.setRubricMarkId(cursor.getLong(offset + 12));
        entity.setTextOldValue(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setNumericOldValue(cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14));
        entity.setMigrated_3_0(cursor.isNull(offset + 15) ? null : cursor.getShort(offset + 15) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ColumnValue entity, long rowId) {
        // Called after an insert with SQLite's new row id. Writing it back lets a later update or
        // delete find the row; for example, the first insert into a never-used table returns rowId
        // 1, and the entity's id becomes 1.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ColumnValue entity) {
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
        // Returning true lets the base DAO write values back into these entity objects, such as
        // the id after insert.
        return true;
    }
  
    /** Internal query to resolve the "columnValueList" to-many relationship of ColumnConfig. */
    public List<ColumnValue> _queryColumnConfig_ColumnValueList(long columnConfigId) {
        // Only the one-time build is locked. Each thread gets its own copy of the shared Query
        // from forCurrentThread, so binding the parameter does not race with other callers.
        synchronized (this) {
            if (columnConfig_ColumnValueListQuery == null) {
                QueryBuilder<ColumnValue> queryBuilder = queryBuilder();
                // eq(null) only creates parameter 0, which every call sets to the requested id;
                // the query itself is built once.
                queryBuilder.where(Properties.ColumnConfigId.eq(null));
                columnConfig_ColumnValueListQuery = queryBuilder.build();
            }
        }
        Query<ColumnValue> query = columnConfig_ColumnValueListQuery.forCurrentThread();
        query.setParameter(0, columnConfigId);
        // Returns every COLUMN_VALUE row whose COLUMN_CONFIG_ID matches, or an empty list when
        // there are none.
        return query.list();
    }
  
    /** Internal query to resolve the "columnValueList" to-many relationship of StudentGroup. */
    public List<ColumnValue> _queryStudentGroup_ColumnValueList(long studentGroupId) {
        // Same lazy, per-thread pattern as the column-config query, filtering on STUDENT_GROUP_ID;
        // it can use the composite index because that column leads it.
        synchronized (this) {
            if (studentGroup_ColumnValueListQuery == null) {
                QueryBuilder<ColumnValue> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.StudentGroupId.eq(null));
                studentGroup_ColumnValueListQuery = queryBuilder.build();
            }
        }
        Query<ColumnValue> query = studentGroup_ColumnValueListQuery.forCurrentThread();
        query.setParameter(0, studentGroupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Columns come in a fixed order: this entity's under alias T, then COLUMN_CONFIG under
            // T0, then STUDENT_GROUP under T1. loadCurrentDeep reads them back in exactly this
            // order.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getColumnConfigDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getStudentGroupDao().getAllColumns());
            builder.append(" FROM COLUMN_VALUE T");
            // LEFT JOINs keep a value row even when its config or group row is missing; those
            // columns then come back NULL.
            builder.append(" LEFT JOIN COLUMN_CONFIG T0 ON T.'COLUMN_CONFIG_ID'=T0.'_id'");
            builder.append(" LEFT JOIN STUDENT_GROUP T1 ON T.'STUDENT_GROUP_ID'=T1.'_id'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * Reads one joined row in three blocks. With the 16 columns defined here, the value uses
     * indexes 0 to 15 and the column config starts at 16. The student group starts at 16 plus the
     * column-config column count. Bulk loaders pass lock false because they already hold the
     * identity-scope lock.
     */
    protected ColumnValue loadCurrentDeep(Cursor cursor, boolean lock) {
        ColumnValue entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        ColumnConfig columnConfig = loadCurrentOther(daoSession.getColumnConfigDao(), cursor, offset);
        entity.setColumnConfig(columnConfig);
        offset += daoSession.getColumnConfigDao().getAllColumns().length;

        StudentGroup studentGroup = loadCurrentOther(daoSession.getStudentGroupDao(), cursor, offset);
        entity.setStudentGroup(studentGroup);

        return entity;    
    }

    public ColumnValue loadDeep(Long key) {
        // Deep load by key only works with a single-column primary key, which this table has.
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
            // Closed in finally, so the cursor is released on the null return, the exception and
            // the normal path alike.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ColumnValue objects. */
    public List<ColumnValue> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count up front; an empty cursor returns an empty list
        // without touching the identity scope.
        int count = cursor.getCount();
        List<ColumnValue> list = new ArrayList<ColumnValue>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // Locking once for the whole loop and reserving room for every row avoids a lock
                // per row, which is why each row is loaded with lock false.
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Unlocked in finally so an exception while reading a row does not leave the
                    // scope locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Takes ownership of the cursor and always closes it, even when reading fails.
     */
    protected List<ColumnValue> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ColumnValue> queryDeep(String where, String... selectionArg) {
        // The where text is appended verbatim after the joined select. It must start with a
        // keyword such as WHERE and name columns through the aliases T, T0 and T1; selectionArg
        // fills its ? marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
