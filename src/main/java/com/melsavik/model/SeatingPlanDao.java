/*
 * Maps SeatingPlan entities to the SEATING_PLAN table and adds "deep" loading, which fetches each
 * plan together with its Group in one joined query. Plain reads and writes follow the Properties
 * ordinals, storing booleans as 0 or 1 and dates as epoch milliseconds. The DaoSession kept by the
 * two-argument constructor is handed to every attached entity, and it gives the deep queries
 * access to the group DAO and its columns. Deep loads start from getSelectDeep, which is built
 * once and cached. loadCurrentDeep then splits each row into the plan's columns followed by the
 * group's columns.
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
 * DAO for table "SEATING_PLAN".
*/
public class SeatingPlanDao extends AdditioBaseDao<SeatingPlan, Long> {

    public static final String TABLENAME = "SEATING_PLAN";

    /**
     * Properties of entity SeatingPlan.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property GridWidth = new Property(2, Double.class, "gridWidth", false, "GRID_WIDTH");
        public final static Property GridHeight = new Property(3, Double.class, "gridHeight", false, "GRID_HEIGHT");
        public final static Property LastZoom = new Property(4, Double.class, "lastZoom", false, "LAST_ZOOM");
        /**
         * SHOW_HIDDEN_SEATS and IS_SELECTED hold 1 or 0 in INTEGER columns, and UPDATED_AT
         * (ordinal 12) holds milliseconds since the epoch.
         */
        public final static Property ShowHiddenSeats = new Property(5, Boolean.class, "showHiddenSeats", false, "SHOW_HIDDEN_SEATS");
        public final static Property Position = new Property(6, Integer.class, "position", false, "POSITION");
        public final static Property IsSelected = new Property(7, Boolean.class, "isSelected", false, "IS_SELECTED");
        public final static Property GroupId = new Property(8, Long.class, "groupId", false, "GROUP_ID");
        public final static Property Guid = new Property(9, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(10, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(11, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(12, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Stays null with the one-argument constructor. attachEntity, getSelectDeep and
     * loadCurrentDeep all read it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built by getSelectDeep when still null and reused afterwards.
     */
    private String selectDeep;

    /**
     * Group-to-plans query, built once on demand and reused with a new groupId parameter on each
     * call.
     */
    private Query<SeatingPlan> group_SeatingPlanListQuery;

    public SeatingPlanDao(DaoConfig config) {
        super(config);
    }
    
    public SeatingPlanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GROUP_ID is declared NOT NULL, so a plan must carry a groupId before insert; bindValues
        // leaves a null groupId unbound, and the insert then fails on the constraint.
        db.execSQL("CREATE TABLE " + constraint + "'SEATING_PLAN' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'GRID_WIDTH' REAL," + // 2: gridWidth
                "'GRID_HEIGHT' REAL," + // 3: gridHeight
                "'LAST_ZOOM' REAL," + // 4: lastZoom
                "'SHOW_HIDDEN_SEATS' INTEGER," + // 5: showHiddenSeats
                "'POSITION' INTEGER," + // 6: position
                "'IS_SELECTED' INTEGER," + // 7: isSelected
                "'GROUP_ID' INTEGER NOT NULL ," + // 8: groupId
                "'GUID' TEXT," + // 9: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 10: counterLastupdate
                "'DELETED' INTEGER," + // 11: deleted
                "'UPDATED_AT' INTEGER);"); // 12: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SEATING_PLAN'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SeatingPlan entity) {
        // A null field below is skipped rather than bound, so clearing first is what makes it NULL
        // instead of an earlier bound value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        Double gridWidth = entity.getGridWidth();
        if (gridWidth != null) {
            stmt.bindDouble(3, gridWidth);
        }
 
        Double gridHeight = entity.getGridHeight();
        if (gridHeight != null) {
            stmt.bindDouble(4, gridHeight);
        }
 
        Double lastZoom = entity.getLastZoom();
        if (lastZoom != null) {
            stmt.bindDouble(5, lastZoom);
        }
 
        Boolean showHiddenSeats = entity.getShowHiddenSeats();
        if (showHiddenSeats != null) {
            // true binds 1 and false binds 0; readEntity turns any nonzero stored value back into
            // true.
            stmt.bindLong(6, showHiddenSeats ? 1L: 0L);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(7, position);
        }
 
        Boolean isSelected = entity.getIsSelected();
        if (isSelected != null) {
            stmt.bindLong(8, isSelected ? 1L: 0L);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(9, groupId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(10, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(11, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(12, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as getTime(), so a Date at the epoch start binds 0; readEntity wraps the long
            // back into a new Date.
            stmt.bindLong(13, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(SeatingPlan entity) {
        // The base attach runs first, then the entity gets the session it needs to resolve its own
        // relations later.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SeatingPlan readEntity(Cursor cursor, int offset) {
        // Constructor arguments follow the column ordinals. A NULL column becomes a null wrapper
        // rather than 0, 0.0 or false.
        SeatingPlan entity = new SeatingPlan( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // gridWidth
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // gridHeight
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // lastZoom
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // showHiddenSeats
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // position
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isSelected
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8), // groupId
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // guid
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // counterLastupdate
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // deleted
            cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SeatingPlan entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGridWidth(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setGridHeight(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setLastZoom(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setShowHiddenSeats(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setPosition(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setIsSelected(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setGroupId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
        entity.setGuid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setCounterLastupdate(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setDeleted(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setUpdatedAt(cursor.isNull(offset + 12) ? null : new java.util.Date(cursor.getLong(offset + 12)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SeatingPlan entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SeatingPlan entity) {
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
  
    /** Internal query to resolve the "seatingPlanList" to-many relationship of Group. */
    public List<SeatingPlan> _queryGroup_SeatingPlanList(Long groupId) {
        // The lazy build is guarded by this DAO's monitor so that only one query object is ever
        // stored; running the query happens outside the lock.
        synchronized (this) {
            if (group_SeatingPlanListQuery == null) {
                QueryBuilder<SeatingPlan> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0 in the WHERE clause; the real groupId is
                // bound on each call below.
                queryBuilder.where(Properties.GroupId.eq(null));
                group_SeatingPlanListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own query instance, so setting parameter 0 here
        // does not change a query another thread is running.
        Query<SeatingPlan> query = group_SeatingPlanListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // The text is SELECT with T's columns then T0's, FROM SEATING_PLAN T LEFT JOIN GROUPS T0
        // ON T.'GROUP_ID'=T0.'_id', and it ends with a space so callers can append a clause that
        // begins with WHERE.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(" FROM SEATING_PLAN T");
            // A LEFT JOIN keeps plans whose group row is missing; for those plans the T0 columns
            // come back as NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected SeatingPlan loadCurrentDeep(Cursor cursor, boolean lock) {
        // The plan's columns come first in each row, so the plan is read from offset 0.
        SeatingPlan entity = loadCurrent(cursor, 0, lock);
        // The group's columns start right after the plan's. With 13 SeatingPlan columns, the group
        // is read from offset 13.
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        entity.setGroup(group);

        return entity;    
    }

    public SeatingPlan loadDeep(Long key) {
        // Deep loading by key needs a single-column primary key; assertSinglePk checks this before
        // any SQL is built.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the key condition on alias T, giving WHERE T.'_id'=?, and the key is passed as a
        // string argument.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, and a second row raises IllegalStateException with the row count.
            // The finally block closes the cursor on every path.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load is not wrapped in a locked identity scope,
            // unlike the loop in loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new SeatingPlan objects. */
    public List<SeatingPlan> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        // Sized to the row count up front. An empty cursor returns this empty list without
        // touching the identity scope.
        List<SeatingPlan> list = new ArrayList<SeatingPlan>(count);
        
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The identity scope is locked once for the whole loop, so each row loads with
                // lock false, and reserveRoom prepares it for count entries. The unlock in finally
                // runs even if a row fails to load.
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
     * Closes the cursor after reading all rows, including when reading throws.
     */
    protected List<SeatingPlan> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<SeatingPlan> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim to the deep SELECT, so it must begin with a keyword such as
        // WHERE and may use the aliases T and T0, e.g. queryDeep("WHERE T.'GROUP_ID'=?", "5").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
