/*
 * Maps StudentGroupExternal entities to the STUDENT_GROUP_EXTERNAL table through greenDAO. It
 * creates and drops the table, copies the nine entity fields into insert and update statement
 * slots and back out of cursor rows, and keeps the SQLite row id as the key. Entities handled here
 * also receive the DaoSession passed to the constructor. A cached parameterized query lists the
 * rows that point to one student group. The deep-load methods run one SELECT that LEFT JOINs
 * STUDENT_GROUP, reading this table's columns first and the group's after them, so each result
 * comes back with its StudentGroup already set.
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
 * DAO for table "STUDENT_GROUP_EXTERNAL".
*/
public class StudentGroupExternalDao extends AdditioBaseDao<StudentGroupExternal, Long> {

    /**
     * Table name. The CREATE, DROP and deep SELECT statements below spell it out again instead of
     * reading this constant.
     */
    public static final String TABLENAME = "STUDENT_GROUP_EXTERNAL";

    /**
     * Properties of entity StudentGroupExternal.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the column ordinal, Java type, field name, primary-key flag and
         * column name. The ordinal equals the column's position in createTable and is one less
         * than its bindValues slot; for example, Guid is ordinal 6 and bound at slot 7.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property ExternalId = new Property(2, String.class, "externalId", false, "EXTERNAL_ID");
        public final static Property ExternalLink = new Property(3, String.class, "externalLink", false, "EXTERNAL_LINK");
        public final static Property StudentGroupId = new Property(4, Long.class, "studentGroupId", false, "STUDENT_GROUP_ID");
        /**
         * Kept in an INTEGER column as epoch milliseconds.
         */
        public final static Property UpdatedAt = new Property(5, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property Guid = new Property(6, String.class, "guid", false, "GUID");
        public final static Property Deleted = new Property(7, Integer.class, "deleted", false, "DELETED");
        public final static Property CounterLastupdate = new Property(8, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
    };

    /**
     * Set only by the two-argument constructor. attachEntity and the deep-load code read it, so
     * with the config-only constructor it stays null.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built by getSelectDeep on first use and reused afterwards.
     */
    private String selectDeep;

    /**
     * Relation query, built on the first call and then shared; each thread gets its own copy
     * through forCurrentThread.
     */
    private Query<StudentGroupExternal> studentGroup_StudentGroupExternalListQuery;

    public StudentGroupExternalDao(DaoConfig config) {
        super(config);
    }
    
    public StudentGroupExternalDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With an empty prefix, CREATE fails if the table already exists; the IF NOT EXISTS prefix
        // makes that case a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must stay in step with the Property ordinals and the indexes in bindValues
        // and readEntity. _id is AUTOINCREMENT, so a row inserted without an id gets a new one
        // from SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT_GROUP_EXTERNAL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TYPE' INTEGER," + // 1: type
                "'EXTERNAL_ID' TEXT," + // 2: externalId
                "'EXTERNAL_LINK' TEXT," + // 3: externalLink
                "'STUDENT_GROUP_ID' INTEGER," + // 4: studentGroupId
                "'UPDATED_AT' INTEGER," + // 5: updatedAt
                "'GUID' TEXT," + // 6: guid
                "'DELETED' INTEGER," + // 7: deleted
                "'COUNTER_LASTUPDATE' INTEGER);"); // 8: counterLastupdate
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT_GROUP_EXTERNAL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StudentGroupExternal entity) {
        // Clearing resets every slot to NULL, so each null field skipped below is written as NULL
        // instead of keeping the previous entity's binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement slots are 1-based, one above the Property ordinal.
            stmt.bindLong(1, id);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }
 
        String externalId = entity.getExternalId();
        if (externalId != null) {
            stmt.bindString(3, externalId);
        }
 
        String externalLink = entity.getExternalLink();
        if (externalLink != null) {
            stmt.bindString(4, externalLink);
        }
 
        Long studentGroupId = entity.getStudentGroupId();
        if (studentGroupId != null) {
            stmt.bindLong(5, studentGroupId);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Bound as epoch milliseconds; readEntity wraps the long back into a Date.
            stmt.bindLong(6, updatedAt.getTime());
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(7, guid);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(8, deleted);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(9, counterLastupdate);
        }
    }

    /**
     * After the base class attaches the entity, it is also handed this DAO's session; that session
     * is null if the config-only constructor was used.
     */
    @Override
    protected void attachEntity(StudentGroupExternal entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the id column at offset; NULL there yields a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StudentGroupExternal readEntity(Cursor cursor, int offset) {
        // Builds a new entity from the nine columns that start at offset, which is non-zero when
        // these columns follow others in a joined row. Each column is checked with isNull first
        // because Cursor getters have no defined result for NULL.
        StudentGroupExternal entity = new StudentGroupExternal( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // externalId
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // externalLink
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // studentGroupId
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // updatedAt
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // guid
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deleted
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // counterLastupdate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StudentGroupExternal entity, int offset) {
        // Same mapping as the method above, but written into an existing instance through its
        // setters.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setExternalId(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setExternalLink(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStudentGroupId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        // A stored 0 becomes the Date at the epoch start, while NULL stays null.
        entity.setUpdatedAt(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setGuid(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setCounterLastupdate(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StudentGroupExternal entity, long rowId) {
        // After an insert, the SQLite row id becomes both the entity's id and the returned key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StudentGroupExternal entity) {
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
        // Returning true tells greenDAO that existing instances can be refilled through the
        // setter-based readEntity.
        return true;
    }
  
    /** Internal query to resolve the "studentGroupExternalList" to-many relationship of StudentGroup. */
    public List<StudentGroupExternal> _queryStudentGroup_StudentGroupExternalList(Long studentGroupId) {
        // Locking on the DAO means two threads making their first call at once still build the
        // query only once.
        synchronized (this) {
            if (studentGroup_StudentGroupExternalListQuery == null) {
                QueryBuilder<StudentGroupExternal> queryBuilder = queryBuilder();
                // eq(null) only reserves the parameter; the real group id is set on each call.
                queryBuilder.where(Properties.StudentGroupId.eq(null));
                studentGroup_StudentGroupExternalListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy lets this call set its parameter without changing a query another
        // thread is running.
        Query<StudentGroupExternal> query = studentGroup_StudentGroupExternalListQuery.forCurrentThread();
        // Index 0 is the single STUDENT_GROUP_ID placeholder from the where clause above.
        query.setParameter(0, studentGroupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Built on first call; later calls return the cached text.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // Needs the session, since the group's column list comes from the session's
            // StudentGroupDao.
            SqlUtils.appendColumns(builder, "T0", daoSession.getStudentGroupDao().getAllColumns());
            builder.append(" FROM STUDENT_GROUP_EXTERNAL T");
            // The LEFT JOIN keeps rows whose STUDENT_GROUP_ID matches no group; their T0 columns
            // come back NULL.
            builder.append(" LEFT JOIN STUDENT_GROUP T0 ON T.'STUDENT_GROUP_ID'=T0.'_id'");
            // The trailing space lets loadDeep and queryDeep append their WHERE text directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    /**
     * lock is passed on to loadCurrent. loadDeep passes true, while loadAllDeepFromCursor passes
     * false because it already holds the identity-scope lock around its whole loop.
     */
    protected StudentGroupExternal loadCurrentDeep(Cursor cursor, boolean lock) {
        StudentGroupExternal entity = loadCurrent(cursor, 0, lock);
        // This table's nine columns come first in the select, so the first StudentGroup column is
        // at index 9.
        int offset = getAllColumns().length;

        // Reads the group with the group DAO's own mapping, starting at that offset.
        StudentGroup studentGroup = loadCurrentOther(daoSession.getStudentGroupDao(), cursor, offset);
        entity.setStudentGroup(studentGroup);

        return entity;    
    }

    public StudentGroupExternal loadDeep(Long key) {
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test with a placeholder for each primary-key column, qualified with
        // alias T because the joined group table has its own _id column.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes only string arguments, so the key is passed as decimal text; for example,
        // 42 becomes "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one matching row is an error, and the message reports the count, for
                // example "count was 2".
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closing in finally releases the cursor on both returns and on the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new StudentGroupExternal objects. */
    public List<StudentGroupExternal> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count up front. This method leaves the cursor open;
        // loadDeepAllAndCloseCursor is the variant that closes it.
        int count = cursor.getCount();
        List<StudentGroupExternal> list = new ArrayList<StudentGroupExternal>(count);
        
        // An empty cursor returns the empty list without taking the identity-scope lock.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                identityScope.lock();
                // One lock for the whole loop, plus room reserved for count entries, replaces
                // per-row locking.
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally keeps the scope usable even if reading a row throws.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<StudentGroupExternal> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed whether loading succeeds or throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<StudentGroupExternal> queryDeep(String where, String... selectionArg) {
        // where is appended unchanged after the cached SELECT, so it must include its own WHERE
        // keyword and use alias T for this table's columns, for example "WHERE T.'DELETED'=?" with
        // argument "0". The selection arguments fill the placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
