/*
 * A greenDAO DAO that maps WorkGroupStudentGroup to the WORK_GROUP_STUDENT_GROUP table. Columns
 * keep one order, index 0 to 7, across createTable, Properties, bindValues (bound from position 1)
 * and readEntity (read from the cursor offset). Every loaded entity is given the DaoSession so its
 * lazy relations work. The deep-load methods join WORK_GROUP and STUDENT_GROUP in a single SELECT,
 * fill both relations from the same row, and share the cached SQL string from getSelectDeep. Two
 * cached parameterized queries list the links for one student group or one work group.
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
 * DAO for table "WORK_GROUP_STUDENT_GROUP".
*/
public class WorkGroupStudentGroupDao extends AdditioBaseDao<WorkGroupStudentGroup, Long> {

    public static final String TABLENAME = "WORK_GROUP_STUDENT_GROUP";

    /**
     * Properties of entity WorkGroupStudentGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal equals the column's cursor offset in readEntity and is one less than its
         * bind index in bindValues. The id lives in the column "_id".
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Position = new Property(1, Integer.class, "position", false, "POSITION");
        public final static Property WorkGroupId = new Property(2, Long.class, "workGroupId", false, "WORK_GROUP_ID");
        public final static Property StudentGroupId = new Property(3, Long.class, "studentGroupId", false, "STUDENT_GROUP_ID");
        public final static Property Guid = new Property(4, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(5, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(6, Integer.class, "deleted", false, "DELETED");
        /**
         * The date is stored as an INTEGER of epoch milliseconds.
         */
        public final static Property UpdatedAt = new Property(7, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Stays null with the one-argument constructor; attachEntity, getSelectDeep and
     * loadCurrentDeep all use it, so these paths need the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built once by getSelectDeep and reused by every deep query.
     */
    private String selectDeep;

    /**
     * Both queries are built lazily under this DAO's lock and then shared; each call takes a
     * per-thread copy of the query.
     */
    private Query<WorkGroupStudentGroup> studentGroup_WorkGroupStudentGroupListQuery;
    private Query<WorkGroupStudentGroup> workGroup_WorkGroupStudentGroupListQuery;

    public WorkGroupStudentGroupDao(DaoConfig config) {
        super(config);
    }
    
    public WorkGroupStudentGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT makes SQLite assign increasing row ids that are not reused; the comment
        // after each column gives its property ordinal.
        db.execSQL("CREATE TABLE " + constraint + "'WORK_GROUP_STUDENT_GROUP' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'POSITION' INTEGER," + // 1: position
                "'WORK_GROUP_ID' INTEGER," + // 2: workGroupId
                "'STUDENT_GROUP_ID' INTEGER," + // 3: studentGroupId
                "'GUID' TEXT," + // 4: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 5: counterLastupdate
                "'DELETED' INTEGER," + // 6: deleted
                "'UPDATED_AT' INTEGER);"); // 7: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'WORK_GROUP_STUDENT_GROUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, WorkGroupStudentGroup entity) {
        // Clearing first stops values bound for a previous entity from staying on the reused
        // statement; fields skipped below because they are null are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            // Bind index = property ordinal + 1, so position (ordinal 1) goes to index 2.
            stmt.bindLong(2, position);
        }
 
        Long workGroupId = entity.getWorkGroupId();
        if (workGroupId != null) {
            stmt.bindLong(3, workGroupId);
        }
 
        Long studentGroupId = entity.getStudentGroupId();
        if (studentGroupId != null) {
            stmt.bindLong(4, studentGroupId);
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
            // Matches readEntity, which rebuilds the Date from the same millisecond value.
            stmt.bindLong(8, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(WorkGroupStudentGroup entity) {
        super.attachEntity(entity);
        // Runs after the base attach so the entity can resolve getWorkGroup and getStudentGroup
        // and use its active-entity methods.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read from a joined row whose columns start after other
        // tables' columns; the id is always the first of this entity's 8 columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WorkGroupStudentGroup readEntity(Cursor cursor, int offset) {
        WorkGroupStudentGroup entity = new WorkGroupStudentGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // position
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // workGroupId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // studentGroupId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // guid
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // counterLastupdate
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // deleted
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WorkGroupStudentGroup entity, int offset) {
        // Overwrites an existing instance in place; every field is set, so a NULL column clears
        // the old value.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPosition(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setWorkGroupId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setStudentGroupId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setGuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCounterLastupdate(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDeleted(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUpdatedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(WorkGroupStudentGroup entity, long rowId) {
        // The row id returned by the insert becomes the entity's id, which insertOrUpdate later
        // relies on to choose update.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WorkGroupStudentGroup entity) {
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
  
    /** Internal query to resolve the "workGroupStudentGroupList" to-many relationship of StudentGroup. */
    public List<WorkGroupStudentGroup> _queryStudentGroup_WorkGroupStudentGroupList(Long studentGroupId) {
        synchronized (this) {
            if (studentGroup_WorkGroupStudentGroupListQuery == null) {
                QueryBuilder<WorkGroupStudentGroup> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; each call supplies the real value through
                // setParameter.
                queryBuilder.where(Properties.StudentGroupId.eq(null));
                studentGroup_WorkGroupStudentGroupListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands each thread its own query copy, so concurrent callers can set
        // different parameters without interfering.
        Query<WorkGroupStudentGroup> query = studentGroup_WorkGroupStudentGroupListQuery.forCurrentThread();
        query.setParameter(0, studentGroupId);
        return query.list();
    }
  
    /** Internal query to resolve the "workGroupStudentGroupList" to-many relationship of WorkGroup. */
    public List<WorkGroupStudentGroup> _queryWorkGroup_WorkGroupStudentGroupList(Long workGroupId) {
        synchronized (this) {
            if (workGroup_WorkGroupStudentGroupListQuery == null) {
                QueryBuilder<WorkGroupStudentGroup> queryBuilder = queryBuilder();
                // Same placeholder pattern as the student-group query, here on WORK_GROUP_ID.
                queryBuilder.where(Properties.WorkGroupId.eq(null));
                workGroup_WorkGroupStudentGroupListQuery = queryBuilder.build();
            }
        }
        Query<WorkGroupStudentGroup> query = workGroup_WorkGroupStudentGroupListQuery.forCurrentThread();
        query.setParameter(0, workGroupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Columns are emitted in the order this table (T), work group (T0), student group (T1);
        // loadCurrentDeep reads them in the same order. LEFT JOIN keeps links whose group row is
        // missing.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getWorkGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getStudentGroupDao().getAllColumns());
            builder.append(" FROM WORK_GROUP_STUDENT_GROUP T");
            builder.append(" LEFT JOIN WORK_GROUP T0 ON T.'WORK_GROUP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN STUDENT_GROUP T1 ON T.'STUDENT_GROUP_ID'=T1.'_id'");
            // The trailing space lets callers append "WHERE …" directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected WorkGroupStudentGroup loadCurrentDeep(Cursor cursor, boolean lock) {
        WorkGroupStudentGroup entity = loadCurrent(cursor, 0, lock);
        // This entity has 8 columns, so the work group columns start at offset 8, and the student
        // group columns start at 8 plus the work group's column count.
        int offset = getAllColumns().length;

        WorkGroup workGroup = loadCurrentOther(daoSession.getWorkGroupDao(), cursor, offset);
        // setWorkGroup also sets workGroupId and the resolved key from the object passed, so a
        // later getWorkGroup will not query again.
        entity.setWorkGroup(workGroup);
        offset += daoSession.getWorkGroupDao().getAllColumns().length;

        StudentGroup studentGroup = loadCurrentOther(daoSession.getStudentGroupDao(), cursor, offset);
        entity.setStudentGroup(studentGroup);

        return entity;    
    }

    public WorkGroupStudentGroup loadDeep(Long key) {
        // The query below compares a single primary key column, so a composite key is rejected
        // here.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a bound argument to the WHERE placeholder.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row with the same key throws instead of picking
            // one.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true for this single read; loadAllDeepFromCursor passes false because it
            // locks the identity scope once around the whole loop.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new WorkGroupStudentGroup objects. */
    public List<WorkGroupStudentGroup> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<WorkGroupStudentGroup> list = new ArrayList<WorkGroupStudentGroup>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                identityScope.lock();
                // Room for all rows is reserved once, up front, while the lock is held for the
                // whole loop.
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally releases the identity scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<WorkGroupStudentGroup> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed whether loading succeeds or throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<WorkGroupStudentGroup> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the joined SELECT. It must start with "WHERE" (or
        // be empty) and qualify columns with T, T0 or T1, for example "WHERE T.'POSITION'=?" with
        // one selection argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
