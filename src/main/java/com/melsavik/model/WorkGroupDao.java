/*
 * Maps WorkGroup objects to and from the WORK_GROUP SQLite table as a subclass of AdditioBaseDao.
 * The column order is fixed by Properties: ordinal n is bound at statement index n+1 in
 * bindValues, read at cursor position offset+n in readEntity, and declared in that same order by
 * createTable. Each entity it attaches receives the session, so its lazy relation and active
 * methods work. The deep-load methods join each row to its Group in one query, reading the eight
 * WorkGroup columns first and the Group columns right after them.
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
 * DAO for table "WORK_GROUP".
*/
public class WorkGroupDao extends AdditioBaseDao<WorkGroup, Long> {

    public static final String TABLENAME = "WORK_GROUP";

    /**
     * Properties of entity WorkGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The ordinal, the first argument, must match the column's position in createTable and the
         * offsets used in readEntity and bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Position = new Property(2, Integer.class, "position", false, "POSITION");
        public final static Property GroupId = new Property(3, Long.class, "groupId", false, "GROUP_ID");
        public final static Property Guid = new Property(4, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(5, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(6, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as an INTEGER holding epoch milliseconds.
         */
        public final static Property UpdatedAt = new Property(7, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    private DaoSession daoSession;

    /**
     * Cached SQL prefix for the Group join, built once on first use by getSelectDeep.
     */
    private String selectDeep;

    /**
     * Built once and reused; each thread gets its own copy through forCurrentThread before the
     * parameter is set.
     */
    private Query<WorkGroup> group_WorkGroupListQuery;

    public WorkGroupDao(DaoConfig config) {
        super(config);
    }
    
    public WorkGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        // Kept so attachEntity and the deep loads can reach GroupDao; with the one-argument
        // constructor it stays null.
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists false, creating a table that already exists makes execSQL fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'WORK_GROUP' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TITLE' TEXT," + // 1: title
                "'POSITION' INTEGER," + // 2: position
                "'GROUP_ID' INTEGER," + // 3: groupId
                "'GUID' TEXT," + // 4: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 5: counterLastupdate
                "'DELETED' INTEGER," + // 6: deleted
                "'UPDATED_AT' INTEGER);"); // 7: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WORK_GROUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WorkGroup entity) {
        // Clears values left from the previous entity, so any property skipped below because it is
        // null is written as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            // Integer values are widened to long for binding, and read back with getInt.
            stmt.bindLong(3, position);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(4, groupId);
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
            // Dates are bound as epoch milliseconds from getTime, the inverse of new Date(long) in
            // readEntity.
            stmt.bindLong(8, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(WorkGroup entity) {
        super.attachEntity(entity);
        // Without this, loaded entities would have no session, and their getGroup and active
        // methods would throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The primary key is always column 0 relative to offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WorkGroup readEntity(Cursor cursor, int offset) {
        WorkGroup entity = new WorkGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // position
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // groupId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // guid
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // counterLastupdate
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // deleted
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WorkGroup entity, int offset) {
        // Overwrites every property of an existing instance in place, with the same column mapping
        // as the constructing overload above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setPosition(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setGroupId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setGuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCounterLastupdate(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDeleted(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUpdatedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WorkGroup entity, long rowId) {
        // rowId is the value SQLite assigned to the AUTOINCREMENT _id column, so it becomes the
        // entity's id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WorkGroup entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Updates are allowed because each row has a single _id primary key to match on.
        return true;
    }
  
    /** Internal query to resolve the "workGroupList" to-many relationship of Group. */
    public List<WorkGroup> _queryGroup_WorkGroupList(Long groupId) {
        synchronized (this) {
            if (group_WorkGroupListQuery == null) {
                QueryBuilder<WorkGroup> queryBuilder = queryBuilder();
                // The null is only a placeholder for parameter 0, which setParameter below
                // replaces with the real groupId on each call.
                queryBuilder.where(Properties.GroupId.eq(null));
                group_WorkGroupListQuery = queryBuilder.build();
            }
        }
        Query<WorkGroup> query = group_WorkGroupListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(" FROM WORK_GROUP T");
            // A LEFT JOIN keeps work groups that have no matching group row; the trailing space
            // appended next lets callers add a WHERE clause directly.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected WorkGroup loadCurrentDeep(Cursor cursor, boolean lock) {
        WorkGroup entity = loadCurrent(cursor, 0, lock);
        // The Group columns begin right after all WorkGroup columns, so with 8 WorkGroup columns
        // the Group data starts at cursor index 8.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        // setGroup also resets groupId and the resolved key from the joined object, so later
        // getGroup calls need no extra query.
        entity.setGroup(group);

        return entity;    
    }

    public WorkGroup loadDeep(Long key) {
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string selection argument for the primary-key placeholder added
        // just above.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row gives null, and more than one row gives IllegalStateException. The finally
            // block closes the cursor either way.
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
    
    /** Reads all available rows from the given cursor and returns a list of new WorkGroup objects. */
    public List<WorkGroup> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<WorkGroup> list = new ArrayList<WorkGroup>(count);
        
        // An empty cursor returns the empty list without locking the identity scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                identityScope.lock();
                // The scope is locked once for the whole batch and sized for count entries, which
                // is why each row is loaded with lock set to false.
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                if (identityScope != null) {
                    // Unlocked in finally, so an exception while reading a row does not leave the
                    // scope locked.
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<WorkGroup> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<WorkGroup> queryDeep(String where, String... selectionArg) {
        // where is appended straight after the select prefix, so it must begin with its own
        // keyword such as WHERE. Columns are referred to as T for WorkGroup and T0 for Group, and
        // each ? is filled from selectionArg in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
