/*
 * Maps Seat objects to the SQLite table SEAT: it creates and drops the table, binds a seat's
 * fields into insert and update statements, and reads seats back from cursor rows starting at a
 * given column offset. Each attached seat gets the DAO session, which the seat's lazy relation
 * getters and persistence methods rely on. Two cached, parameterized queries return the seats of a
 * given student group or seating plan. The deep loaders build one SELECT that LEFT JOINs
 * STUDENT_GROUP and SEATING_PLAN, then build the seat and both related entities from a single row
 * by moving through the columns with a running offset.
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
 * DAO for table "SEAT".
*/
public class SeatDao extends AdditioBaseDao<Seat, Long> {

    public static final String TABLENAME = "SEAT";

    /**
     * Properties of entity Seat.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal matches the column's position in createTable and its cursor offset; the
         * statement bind index is the ordinal plus one, because SQLite parameters start at 1.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property PositionX = new Property(1, Double.class, "positionX", false, "POSITION_X");
        public final static Property PositionY = new Property(2, Double.class, "positionY", false, "POSITION_Y");
        public final static Property Hidden = new Property(3, Boolean.class, "hidden", false, "HIDDEN");
        public final static Property Position = new Property(4, Integer.class, "position", false, "POSITION");
        public final static Property StudentGroupId = new Property(5, Long.class, "studentGroupId", false, "STUDENT_GROUP_ID");
        public final static Property SeatingPlanId = new Property(6, Long.class, "seatingPlanId", false, "SEATING_PLAN_ID");
        public final static Property Guid = new Property(7, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(8, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(9, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(10, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Stays null when the one-argument constructor is used; attached seats then stay detached, and
     * the deep loaders need the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * SELECT prefix for deep loads, built on first use by getSelectDeep and reused after that.
     */
    private String selectDeep;
    
    public SeatDao(DaoConfig config) {
        super(config);
    }
    
    public SeatDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }


    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'SEAT' (...), so it
        // does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Booleans are stored as INTEGER 0/1 and dates as INTEGER milliseconds, as bindValues
        // writes them and readEntity reads them.
        db.execSQL("CREATE TABLE " + constraint + "'SEAT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'POSITION_X' REAL," + // 1: positionX
                "'POSITION_Y' REAL," + // 2: positionY
                "'HIDDEN' INTEGER," + // 3: hidden
                "'POSITION' INTEGER," + // 4: position
                "'STUDENT_GROUP_ID' INTEGER," + // 5: studentGroupId
                "'SEATING_PLAN_ID' INTEGER," + // 6: seatingPlanId
                "'GUID' TEXT," + // 7: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 8: counterLastupdate
                "'DELETED' INTEGER," + // 9: deleted
                "'UPDATED_AT' INTEGER);"); // 10: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SEAT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override    
    protected void bindValues(SQLiteStatement stmt, Seat entity) {
        // Null fields are skipped instead of bound, so clearing first makes those parameters NULL
        // rather than values left over from the previous entity bound to the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Double positionX = entity.getPositionX();
        if (positionX != null) {
            stmt.bindDouble(2, positionX);
        }
 
        Double positionY = entity.getPositionY();
        if (positionY != null) {
            stmt.bindDouble(3, positionY);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            // true is stored as 1 and false as 0; readEntity turns any nonzero value back into
            // true.
            stmt.bindLong(4, hidden ? 1L: 0L);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(5, position);
        }
 
        Long studentGroupId = entity.getStudentGroupId();
        if (studentGroupId != null) {
            stmt.bindLong(6, studentGroupId);
        }
 
        Long seatingPlanId = entity.getSeatingPlanId();
        if (seatingPlanId != null) {
            stmt.bindLong(7, seatingPlanId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(8, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(9, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(10, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as milliseconds since the epoch, and read back with new Date(long).
            stmt.bindLong(11, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(Seat entity) {
        super.attachEntity(entity);
        // After the base attach, the seat gets the session so its relation getters and
        // update/refresh/delete work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the same readers work on joined rows, where the seat's columns do not
        // start at column 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Seat readEntity(Cursor cursor, int offset) {
        // Each NULL column becomes a null field; arguments follow the column ordinals, which is
        // also the constructor's parameter order.
        Seat entity = new Seat( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // positionX
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // positionY
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // hidden
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // position
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // studentGroupId
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // seatingPlanId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guid
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // counterLastupdate
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // deleted
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Seat entity, int offset) {
        // Overwrites every column field of an existing instance in place; the relation GUIDs and
        // the cached relation objects are not touched.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setPositionX(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setPositionY(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setHidden(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setPosition(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStudentGroupId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setSeatingPlanId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCounterLastupdate(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDeleted(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUpdatedAt(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Seat entity, long rowId) {
        // The SQLite row id returned by the insert becomes the seat's id, so a later
        // insertOrUpdate on the same object updates instead of inserting again.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Seat entity) {
        // A null entity gives a null key instead of an exception.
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
  
    /** Internal query to resolve the "seatList" to-many relationship of StudentGroup. */
    public List<Seat> _queryStudentGroup_SeatList(Long studentGroupId) {
        // The query is built once under the DAO lock; eq(null) only reserves parameter 0, which is
        // filled with the real id on each call.
        synchronized (this) {
            if (studentGroup_SeatListQuery == null) {
                QueryBuilder<Seat> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.StudentGroupId.eq(null));
                studentGroup_SeatListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own query instance, so setting the parameter
        // cannot clash with other threads using the shared query.
        Query<Seat> query = studentGroup_SeatListQuery.forCurrentThread();
        query.setParameter(0, studentGroupId);
        return query.list();
    }
    /**
     * Built on the first call to _queryStudentGroup_SeatList and reused after that.
     */
    private Query<Seat> studentGroup_SeatListQuery;
  
    /** Internal query to resolve the "seatList" to-many relationship of SeatingPlan. */
    public List<Seat> _querySeatingPlan_SeatList(Long seatingPlanId) {
        // Same one-time build as the student group query, filtering on SEATING_PLAN_ID.
        synchronized (this) {
            if (seatingPlan_SeatListQuery == null) {
                QueryBuilder<Seat> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.SeatingPlanId.eq(null));
                seatingPlan_SeatListQuery = queryBuilder.build();
            }
        }
        Query<Seat> query = seatingPlan_SeatListQuery.forCurrentThread();
        query.setParameter(0, seatingPlanId);
        return query.list();
    }
    /**
     * Built on the first call to _querySeatingPlan_SeatList and reused after that.
     */
    private Query<Seat> seatingPlan_SeatListQuery;

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // The result has the form SELECT T.cols,T0.cols,T1.cols FROM SEAT T LEFT JOIN ... with a
        // trailing space, so a WHERE clause can be appended directly. LEFT JOIN keeps seats that
        // have no matching group or plan, and the joined columns then come back as NULL.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getStudentGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getSeatingPlanDao().getAllColumns());
            builder.append(" FROM SEAT T");
             builder.append(" LEFT JOIN STUDENT_GROUP T0 ON T.'STUDENT_GROUP_ID'=T0.'_id'");
        builder.append(" LEFT JOIN SEATING_PLAN T1 ON T.'SEATING_PLAN_ID'=T1.'_id'");
        builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Seat loadCurrentDeep(Cursor cursor, boolean lock) {
        // Row layout: the 11 seat columns come first, then the student group's columns, then the
        // seating plan's; if a student group has n columns, the plan's columns start at 11 + n.
        Seat entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        StudentGroup studentGroup = loadCurrentOther(daoSession.getStudentGroupDao(), cursor, offset);
        // setStudentGroup also rewrites studentGroupId from the loaded object and marks it
        // resolved, so a later getStudentGroup does not query again.
        entity.setStudentGroup(studentGroup);
        offset += daoSession.getStudentGroupDao().getAllColumns().length;

        SeatingPlan seatingPlan = loadCurrentOther(daoSession.getSeatingPlanDao(), cursor, offset);
        entity.setSeatingPlan(seatingPlan);
        return entity;
    }
    
    public Seat loadDeep(Long key) {
        // Deep loading by key needs a single-column primary key; a null key returns null without a
        // query.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality placeholder for the seat's primary-key column, qualified with alias
        // T because the joined tables also have an _id column.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes only string arguments, so the key is passed as its decimal text.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes true so loadCurrent takes the identity-scope lock itself, because no batch
            // lock is held here.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the early null return and the
            // exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Seat objects. */
    public List<Seat> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count up front; an empty cursor returns an empty list.
        int count = cursor.getCount();
        List<Seat> list = new ArrayList<Seat>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and room is reserved for count
            // entries; that is why each row is loaded with lock false.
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
        return list;
    }
    
    /**
     * Unlike loadAllDeepFromCursor, this closes the cursor, even when reading a row throws.
     */
    protected List<Seat> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Seat> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the prefix, so it must start with WHERE and refer
        // to seat columns through alias T, as in queryDeep("WHERE T.'SEATING_PLAN_ID'=?", "5").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
