/*
 * Maps GroupStandard entities to rows of the GROUP_STANDARD table, which ties a group, a standard
 * and a column configuration together by id alongside sync fields (guid, counter, deleted flag,
 * update time). Saving binds entity fields into a statement in column order, and loading reads
 * them back by the Properties ordinals. Deep loads build one cached SELECT that left-joins the
 * group, standard and column-config tables, and loadCurrentDeep reads each joined row block by
 * block in that same order to set the three related objects. The ColumnConfig and Group sides find
 * their standards through parameterized queries created once and stored in fields.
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
 * DAO for table "GROUP_STANDARD".
*/
public class GroupStandardDao extends AdditioBaseDao<GroupStandard, Long> {

    /**
     * Must agree with the table name written in createTable, dropTable and the FROM clause of
     * getSelectDeep.
     */
    public static final String TABLENAME = "GROUP_STANDARD";

    /**
     * Properties of entity GroupStandard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals give each column's position in a result row; bindValues uses ordinal plus one,
         * since statement bind slots start at 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property GroupId = new Property(1, Long.class, "groupId", false, "GROUP_ID");
        public final static Property StandardId = new Property(2, Long.class, "standardId", false, "STANDARD_ID");
        public final static Property Guid = new Property(3, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(4, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(5, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(6, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property ColumnConfigId = new Property(7, Long.class, "columnConfigId", false, "COLUMN_CONFIG_ID");
    };

    /**
     * Null when built with the config-only constructor; attaching entities and all deep loads read
     * it, so they require a session-backed DAO.
     */
    private DaoSession daoSession;

    /**
     * Holds the deep SELECT once getSelectDeep has built it, so it is assembled only once per DAO.
     */
    private String selectDeep;

    /**
     * Created lazily by the two lookup methods, each with the related id as parameter 0.
     */
    private Query<GroupStandard> columnConfig_GroupStandardListQuery;
    private Query<GroupStandard> group_GroupStandardListQuery;

    /**
     * No session is kept, leaving daoSession null.
     */
    public GroupStandardDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Stores the session for attaching entities and for reaching the group, standard and
     * column-config DAOs during joins.
     */
    public GroupStandardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, an already present table causes no error and is not changed.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from handing out ids of removed rows again; column order
        // follows the Properties ordinals.
        db.execSQL("CREATE TABLE " + constraint + "'GROUP_STANDARD' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'GROUP_ID' INTEGER," + // 1: groupId
                "'STANDARD_ID' INTEGER," + // 2: standardId
                "'GUID' TEXT," + // 3: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 4: counterLastupdate
                "'DELETED' INTEGER," + // 5: deleted
                "'UPDATED_AT' INTEGER," + // 6: updatedAt
                "'COLUMN_CONFIG_ID' INTEGER);"); // 7: columnConfigId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS the statement fails when the table is absent.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'GROUP_STANDARD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, GroupStandard entity) {
        // Clearing first matters because the statement is reused: a null field leaves its slot
        // unbound, which SQLite writes as NULL, instead of carrying over the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(2, groupId);
        }
 
        Long standardId = entity.getStandardId();
        if (standardId != null) {
            stmt.bindLong(3, standardId);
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
 
        // The Date is stored as epoch milliseconds and rebuilt with new Date(long) when read.
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(7, updatedAt.getTime());
        }
 
        Long columnConfigId = entity.getColumnConfigId();
        if (columnConfigId != null) {
            stmt.bindLong(8, columnConfigId);
        }
    }

    /**
     * Hands the session to the entity so its relation getters and update or delete calls can reach
     * the database.
     */
    @Override
    protected void attachEntity(GroupStandard entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key sits in the first column of the entity's block; a NULL there gives null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public GroupStandard readEntity(Cursor cursor, int offset) {
        // Each getter is guarded by isNull because the cursor returns 0 for NULL numeric columns,
        // which would be indistinguishable from a stored zero.
        GroupStandard entity = new GroupStandard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // groupId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // standardId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // guid
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // counterLastupdate
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // deleted
            cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)), // updatedAt
            cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7) // columnConfigId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, GroupStandard entity, int offset) {
        // Overwrites every field of an existing object from the row, using the same positions as
        // the constructor path.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setStandardId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setGuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setCounterLastupdate(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDeleted(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setUpdatedAt(cursor.isNull(offset + 6) ? null : new java.util.Date(cursor.getLong(offset + 6)));
        entity.setColumnConfigId(cursor.isNull(offset + 7) ? null : cursor.getLong(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(GroupStandard entity, long rowId) {
        // The id SQLite assigned on insert is written into the entity, so its next save updates
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(GroupStandard entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows loaded entities to be modified, written back and refreshed in place.
        return true;
    }
  
    /** Internal query to resolve the "groupStandardList" to-many relationship of ColumnConfig. */
    public List<GroupStandard> _queryColumnConfig_GroupStandardList(Long columnConfigId) {
        // Synchronizes on the DAO so the shared query is built at most once even under concurrent
        // calls.
        synchronized (this) {
            if (columnConfig_GroupStandardListQuery == null) {
                QueryBuilder<GroupStandard> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real column-config id is supplied per
                // call.
                queryBuilder.where(Properties.ColumnConfigId.eq(null));
                columnConfig_GroupStandardListQuery = queryBuilder.build();
            }
        }
        // Each thread works on its own copy from forCurrentThread, so one caller's parameter
        // cannot leak into another's results.
        Query<GroupStandard> query = columnConfig_GroupStandardListQuery.forCurrentThread();
        query.setParameter(0, columnConfigId);
        return query.list();
    }
  
    /** Internal query to resolve the "groupStandardList" to-many relationship of Group. */
    public List<GroupStandard> _queryGroup_GroupStandardList(Long groupId) {
        // Mirrors the column-config lookup but matches on GROUP_ID.
        synchronized (this) {
            if (group_GroupStandardListQuery == null) {
                QueryBuilder<GroupStandard> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GroupId.eq(null));
                group_GroupStandardListQuery = queryBuilder.build();
            }
        }
        Query<GroupStandard> query = group_GroupStandardListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Built once because it depends only on the column lists; alias T is this table and T0,
        // T1, T2 are the joined tables in the order loadCurrentDeep consumes them.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getStandardDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getColumnConfigDao().getAllColumns());
            // LEFT JOIN still returns a GROUP_STANDARD row whose group, standard or column config
            // is missing, with NULLs in that table's columns.
            builder.append(" FROM GROUP_STANDARD T");
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN STANDARD T1 ON T.'STANDARD_ID'=T1.'_id'");
            builder.append(" LEFT JOIN COLUMN_CONFIG T2 ON T.'COLUMN_CONFIG_ID'=T2.'_id'");
            // Ends with a space so a following "WHERE ..." can be concatenated without a
            // separator.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected GroupStandard loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the entity's own block, which begins at column 0 of the joined row.
        GroupStandard entity = loadCurrent(cursor, 0, lock);
        // Advances past this table's columns; with the eight declared above, the group block
        // starts at index 8.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        entity.setGroup(group);
        // Offsets add up block by block, so this sequence must stay in step with the column order
        // in getSelectDeep, or values would be read from the wrong table.
        offset += daoSession.getGroupDao().getAllColumns().length;

        Standard standard = loadCurrentOther(daoSession.getStandardDao(), cursor, offset);
        entity.setStandard(standard);
        offset += daoSession.getStandardDao().getAllColumns().length;

        ColumnConfig columnConfig = loadCurrentOther(daoSession.getColumnConfigDao(), cursor, offset);
        entity.setColumnConfig(columnConfig);

        return entity;    
    }

    public GroupStandard loadDeep(Long key) {
        // Throws unless the primary key is a single column, because only one key value is bound
        // below.
        assertSinglePk();
        // Null keys are answered with null and no query is run.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds T's primary key column compared to a ? placeholder.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is turned into its string form because rawQuery binds arguments as strings.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // A key matching more than one row is treated as an error and reports how many
                // rows were found.
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true since this single load holds no identity-scope lock of its own.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new GroupStandard objects. */
    public List<GroupStandard> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<GroupStandard> list = new ArrayList<GroupStandard>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for all rows and pre-sized to count, which is why rows are
            // loaded with lock false below.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Executes at least once after moveToFirst; an empty cursor never enters and
                    // yields an empty list.
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Releases the lock in finally so a failure while loading rows cannot leave the
                // scope locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<GroupStandard> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is closed in every case, including when loading throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<GroupStandard> queryDeep(String where, String... selectionArg) {
        // The caller's text follows the SELECT unchanged, so it must supply the WHERE keyword, use
        // alias T for this table and ? for values, for example "WHERE T.'STANDARD_ID'=?" with "7".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
