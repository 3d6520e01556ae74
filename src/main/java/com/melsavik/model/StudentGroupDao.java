/*
 * Maps StudentGroup rows of the STUDENT_GROUP table, each tying one group id to one student id,
 * using the same ordinal-to-column scheme as the other DAOs. On top of the plain hooks it offers
 * two cached parameterised queries that list the rows for a given group or a given student. It
 * also offers deep loading, which joins GROUPS and STUDENT in one SELECT so the related Group and
 * Student objects are filled from the same cursor row. Deep loading reaches the other DAOs through
 * daoSession, so it needs the two-argument constructor.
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
 * DAO for table "STUDENT_GROUP".
*/
public class StudentGroupDao extends AdditioBaseDao<StudentGroup, Long> {

    public static final String TABLENAME = "STUDENT_GROUP";

    /**
     * Properties of entity StudentGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * GroupId and StudentId are the only columns declared NOT NULL, so their binds and reads
         * below skip the null checks that the other columns get.
         */
        public final static Property GroupId = new Property(1, Long.class, "groupId", false, "GROUP_ID");
        public final static Property StudentId = new Property(2, Long.class, "studentId", false, "STUDENT_ID");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property IconName = new Property(4, String.class, "iconName", false, "ICON_NAME");
        public final static Property Guid = new Property(5, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(6, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(7, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(8, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property Subgroup = new Property(9, String.class, "subgroup", false, "SUBGROUP");
        /**
         * StudentGroupBaseId and GroupBaseId are plain nullable INTEGER columns; no join or index
         * in this class uses them.
         */
        public final static Property StudentGroupBaseId = new Property(10, Long.class, "studentGroupBaseId", false, "STUDENT_GROUP_BASE_ID");
        public final static Property GroupBaseId = new Property(11, Long.class, "groupBaseId", false, "GROUP_BASE_ID");
    };

    /**
     * Used by attachEntity and by every deep-loading method to reach GroupDao and StudentDao; it
     * is null when the DAO is built with the one-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built once by getSelectDeep and reused afterwards.
     */
    private String selectDeep;

    /**
     * Each relation query is built once on first use, under this DAO's lock, and is then copied
     * per thread before each run.
     */
    private Query<StudentGroup> group_StudentGroupListQuery;
    private Query<StudentGroup> student_StudentGroupListQuery;

    public StudentGroupDao(DaoConfig config) {
        super(config);
    }
    
    public StudentGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT_GROUP' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'GROUP_ID' INTEGER NOT NULL ," + // 1: groupId
                "'STUDENT_ID' INTEGER NOT NULL ," + // 2: studentId
                "'POSITION' INTEGER," + // 3: position
                "'ICON_NAME' TEXT," + // 4: iconName
                "'GUID' TEXT," + // 5: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 6: counterLastupdate
                "'DELETED' INTEGER," + // 7: deleted
                "'UPDATED_AT' INTEGER," + // 8: updatedAt
                "'SUBGROUP' TEXT," + // 9: subgroup
                "'STUDENT_GROUP_BASE_ID' INTEGER," + // 10: studentGroupBaseId
                "'GROUP_BASE_ID' INTEGER);"); // 11: groupBaseId
        // Composite index on (STUDENT_ID, GROUP_ID), with STUDENT_ID leading. The constraint
        // string applies IF NOT EXISTS to both indexes as well as to the table.
        db.execSQL("CREATE INDEX " + constraint + "IDX_STUDENT_GROUP_STUDENT_ID_GROUP_ID ON STUDENT_GROUP" +
                " (STUDENT_ID,GROUP_ID);");
        // The GUID index backs lookups by guid, such as the one
        // StudentGroupExternal.updateRelationsFromEntity runs during synchronization.
        db.execSQL("CREATE INDEX " + constraint + "IDX_STUDENT_GROUP_GUID ON STUDENT_GROUP" +
                " (GUID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT_GROUP'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StudentGroup entity) {
        // Cleared first so that a null field in this entity does not keep the previous entity's
        // binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        // Bound without a null check, in line with the NOT NULL column.
        stmt.bindLong(2, entity.getGroupId());
 
        stmt.bindLong(3, entity.getStudentId());
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        String iconName = entity.getIconName();
        if (iconName != null) {
            stmt.bindString(5, iconName);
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
            stmt.bindLong(9, updatedAt.getTime());
        }
 
        String subgroup = entity.getSubgroup();
        if (subgroup != null) {
            stmt.bindString(10, subgroup);
        }
 
        Long studentGroupBaseId = entity.getStudentGroupBaseId();
        if (studentGroupBaseId != null) {
            stmt.bindLong(11, studentGroupBaseId);
        }
 
        Long groupBaseId = entity.getGroupBaseId();
        if (groupBaseId != null) {
            // Parameter 12 is the last of the 12 table columns.
            stmt.bindLong(12, groupBaseId);
        }
    }

    /**
     * Gives the attached entity the session after the base class's own attach step.
     */
    @Override
    protected void attachEntity(StudentGroup entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is the column where this table's columns begin in the cursor row; it is non-zero
        // when they follow other columns.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StudentGroup readEntity(Cursor cursor, int offset) {
        // Columns 1 and 2 are read directly with getLong and no isNull check, because the schema
        // forbids NULL there; every other column maps NULL to null.
        StudentGroup entity = new StudentGroup( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // groupId
            cursor.getLong(offset + 2), // studentId
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // iconName
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // guid
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // counterLastupdate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deleted
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // updatedAt
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subgroup
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // studentGroupBaseId
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11) // groupBaseId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StudentGroup entity, int offset) {
        // Refills an existing instance in place from the row, overwriting every field, including
        // id.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGroupId(cursor.getLong(offset + 1));
        entity.setStudentId(cursor.getLong(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setIconName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCounterLastupdate(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUpdatedAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setSubgroup(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setStudentGroupBaseId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setGroupBaseId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StudentGroup entity, long rowId) {
        // Copies the rowid from the insert into the entity as its id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StudentGroup entity) {
        // A null entity gives a null key.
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
  
    /** Internal query to resolve the "studentGroupList" to-many relationship of Group. */
    public List<StudentGroup> _queryGroup_StudentGroupList(long groupId) {
        // Synchronizing on the DAO ensures that two threads arriving together build the query only
        // once. The eq(null) value is a placeholder that setParameter replaces.
        synchronized (this) {
            if (group_StudentGroupListQuery == null) {
                QueryBuilder<StudentGroup> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GroupId.eq(null));
                group_StudentGroupListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns this thread's own copy of the query, so setting parameter 0
        // here does not change a query another thread is running. Parameter 0 is the only
        // condition, GROUP_ID.
        Query<StudentGroup> query = group_StudentGroupListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }
  
    /** Internal query to resolve the "studentGroupList" to-many relationship of Student. */
    public List<StudentGroup> _queryStudent_StudentGroupList(long studentId) {
        // Same lazy build as the group query, keyed on STUDENT_ID instead.
        synchronized (this) {
            if (student_StudentGroupListQuery == null) {
                QueryBuilder<StudentGroup> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.StudentId.eq(null));
                student_StudentGroupListQuery = queryBuilder.build();
            }
        }
        Query<StudentGroup> query = student_StudentGroupListQuery.forCurrentThread();
        // Binds studentId to the single placeholder; no ordering is set on the result.
        query.setParameter(0, studentId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Built on the first call and cached. Columns come in three blocks: this table's under
        // alias T, then GroupDao's under T0, then StudentDao's under T1. loadCurrentDeep depends
        // on that order.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getStudentDao().getAllColumns());
            builder.append(" FROM STUDENT_GROUP T");
            // LEFT JOIN keeps a STUDENT_GROUP row even when no matching GROUPS or STUDENT row
            // exists; the joined columns then come back NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN STUDENT T1 ON T.'STUDENT_ID'=T1.'_id'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected StudentGroup loadCurrentDeep(Cursor cursor, boolean lock) {
        // This table's columns start at 0, and lock is passed through to the base loader.
        StudentGroup entity = loadCurrent(cursor, 0, lock);
        // Group's columns start right after this table's. With 12 StudentGroup columns they start
        // at index 12, and Student's start at 12 plus the number of GroupDao columns.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        entity.setGroup(group);
        offset += daoSession.getGroupDao().getAllColumns().length;

        Student student = loadCurrentOther(daoSession.getStudentDao(), cursor, offset);
        entity.setStudent(student);

        return entity;    
    }

    public StudentGroup loadDeep(Long key) {
        // Deep load by key works only for a single-column primary key; this check runs even before
        // the null test.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the key equality for alias T with a placeholder, which is bound from keyArray as
        // the key's decimal text.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; a second row means the key was not unique and raises
            // IllegalStateException with the row count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load does not already hold the identity scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed in every case, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new StudentGroup objects. */
    public List<StudentGroup> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the cursor count up front; an empty cursor returns an empty list
        // without touching the identity scope.
        int count = cursor.getCount();
        List<StudentGroup> list = new ArrayList<StudentGroup>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop, with room reserved for count
            // entries, which is why each row is loaded with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally frees the scope even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    /**
     * Takes ownership of the cursor and always closes it, whether loading succeeds or fails.
     */
    protected List<StudentGroup> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<StudentGroup> queryDeep(String where, String... selectionArg) {
        // where is appended unchanged after the deep SELECT. It should start with WHERE or another
        // clause and use T, T0 or T1 as column prefixes, with values passed as selectionArg
        // placeholders, which are bound as strings.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
