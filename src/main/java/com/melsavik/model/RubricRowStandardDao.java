/*
 * Maps RubricRowStandard entities to the RUBRIC_ROW_STANDARD SQLite table through greenDAO. It
 * creates and drops the table, binds entity fields to statement parameters and reads them back
 * from cursors by column position. Properties, createTable, bindValues and both readEntity methods
 * must therefore list the nine columns in the same order. Cached queries resolve the to-many lists
 * that RubricRow and Standard hold. The deep methods build one SELECT that joins RUBRIC_ROW and
 * STANDARD, so a single cursor row fills this entity and both related objects; they use the
 * session passed to the two-argument constructor.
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
 * DAO for table "RUBRIC_ROW_STANDARD".
*/
public class RubricRowStandardDao extends AdditioBaseDao<RubricRowStandard, Long> {

    public static final String TABLENAME = "RUBRIC_ROW_STANDARD";

    /**
     * Properties of entity RubricRowStandard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal equals the cursor offset used in readEntity and is one less than the bind
         * index used in bindValues; the primary key maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Factor = new Property(1, Double.class, "factor", false, "FACTOR");
        /**
         * Weight is stored as TEXT, unlike factor, which is a REAL number.
         */
        public final static Property Weight = new Property(2, String.class, "weight", false, "WEIGHT");
        public final static Property RubricRowId = new Property(3, Long.class, "rubricRowId", false, "RUBRIC_ROW_ID");
        public final static Property StandardId = new Property(4, Long.class, "standardId", false, "STANDARD_ID");
        public final static Property Guid = new Property(5, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(6, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(7, Integer.class, "deleted", false, "DELETED");
        /**
         * The date is kept as an INTEGER of epoch milliseconds, written with Date.getTime and read
         * back with new Date(long).
         */
        public final static Property UpdatedAt = new Property(8, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    }

    /**
     * Needed by attachEntity and by every deep-loading method; it stays null when the one-argument
     * constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Built on the first call to getSelectDeep and reused afterwards, since the column lists do
     * not change.
     */
    private String selectDeep;

    /**
     * Each query is compiled once, under the DAO lock, and then copied per thread through
     * forCurrentThread.
     */
    private Query<RubricRowStandard> rubricRow_RubricRowStandardListQuery;
    private Query<RubricRowStandard> standard_RubricRowStandardListQuery;

    public RubricRowStandardDao(DaoConfig config) {
        super(config);
    }
    
    public RubricRowStandardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement gains "IF NOT EXISTS ", so running it against an
        // existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'RUBRIC_ROW_STANDARD' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FACTOR' REAL," + // 1: factor
                "'WEIGHT' TEXT," + // 2: weight
                "'RUBRIC_ROW_ID' INTEGER," + // 3: rubricRowId
                "'STANDARD_ID' INTEGER," + // 4: standardId
                "'GUID' TEXT," + // 5: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 6: counterLastupdate
                "'DELETED' INTEGER," + // 7: deleted
                "'UPDATED_AT' INTEGER);"); // 8: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUBRIC_ROW_STANDARD'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RubricRowStandard entity) {
        // The statement is reused across entities and null fields are skipped below, so clearing
        // first makes every skipped parameter bind as NULL rather than keep the previous entity's
        // value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // With no id bound, the _id column receives NULL on insert and SQLite assigns the next
            // AUTOINCREMENT key.
            stmt.bindLong(1, id);
        }
 
        Double factor = entity.getFactor();
        if (factor != null) {
            stmt.bindDouble(2, factor);
        }
 
        String weight = entity.getWeight();
        if (weight != null) {
            stmt.bindString(3, weight);
        }
 
        Long rubricRowId = entity.getRubricRowId();
        if (rubricRowId != null) {
            stmt.bindLong(4, rubricRowId);
        }
 
        Long standardId = entity.getStandardId();
        if (standardId != null) {
            stmt.bindLong(5, standardId);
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
            // Stored as milliseconds since the epoch; for example, a Date with getTime() of 1000
            // is saved as 1000.
            stmt.bindLong(9, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(RubricRowStandard entity) {
        super.attachEntity(entity);
        // Giving the entity the session lets it lazily resolve its relations and run its own
        // update and delete calls.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read from a row where this entity's columns do not start at
        // column 0, as in joined queries.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RubricRowStandard readEntity(Cursor cursor, int offset) {
        // Each isNull check keeps SQL NULL as Java null; reading the column directly would give 0
        // or 0.0 instead.
        RubricRowStandard entity = new RubricRowStandard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // factor
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // weight
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // rubricRowId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // standardId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // guid
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // counterLastupdate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deleted
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RubricRowStandard entity, int offset) {
        // Overwrites every field of an existing instance in place, in the same column order as the
        // constructor-based variant.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFactor(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setWeight(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRubricRowId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setStandardId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setGuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCounterLastupdate(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUpdatedAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RubricRowStandard entity, long rowId) {
        // Because _id is an INTEGER PRIMARY KEY, the SQLite row id returned by the insert is the
        // key itself, so it is copied into the entity.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RubricRowStandard entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true permits update calls on these entities.
        return true;
    }
    
    /** Internal query to resolve the "rubricRowStandardList" to-many relationship of RubricRow. */
    public List<RubricRowStandard> _queryRubricRow_RubricRowStandardList(Long rubricRowId) {
        // The lock keeps two threads from building the shared query at the same time; the eq(null)
        // condition only creates a placeholder that is filled per call.
        synchronized (this) {
            if (rubricRow_RubricRowStandardListQuery == null) {
                QueryBuilder<RubricRowStandard> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RubricRowId.eq(null));
                rubricRow_RubricRowStandardListQuery = queryBuilder.build();
            }
        }
        Query<RubricRowStandard> query = rubricRow_RubricRowStandardListQuery.forCurrentThread();
        // Parameter 0 is the single placeholder created above, so each call reuses the compiled
        // SQL with a new row id.
        query.setParameter(0, rubricRowId);
        return query.list();
    }

    /** Internal query to resolve the "rubricRowStandardList" to-many relationship of Standard. */
    public List<RubricRowStandard> _queryStandard_RubricRowStandardList(Long standardId) {
        synchronized (this) {
            if (standard_RubricRowStandardListQuery == null) {
                QueryBuilder<RubricRowStandard> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.StandardId.eq(null));
                standard_RubricRowStandardListQuery = queryBuilder.build();
            }
        }
        Query<RubricRowStandard> query = standard_RubricRowStandardListQuery.forCurrentThread();
        // Same pattern as the rubric-row query, filtering on STANDARD_ID instead.
        query.setParameter(0, standardId);
        return query.list();
    }

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Column order is this table (alias T), then RUBRIC_ROW (T0), then STANDARD (T1);
            // loadCurrentDeep reads the cursor in exactly this order.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getRubricRowDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getStandardDao().getAllColumns());
            builder.append(" FROM RUBRIC_ROW_STANDARD T");
            // LEFT JOIN keeps rows whose foreign key is null or points to no row; the joined
            // columns are then NULL.
            builder.append(" LEFT JOIN RUBRIC_ROW T0 ON T.'RUBRIC_ROW_ID'=T0.'_id'");
            builder.append(" LEFT JOIN STANDARD T1 ON T.'STANDARD_ID'=T1.'_id'");
            // The trailing space lets callers append "WHERE ..." directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected RubricRowStandard loadCurrentDeep(Cursor cursor, boolean lock) {
        RubricRowStandard entity = loadCurrent(cursor, 0, lock);
        // This entity has nine columns, so the RubricRow columns start at offset 9 and the
        // Standard columns follow right after them.
        int offset = getAllColumns().length;

        RubricRow rubricRow = loadCurrentOther(daoSession.getRubricRowDao(), cursor, offset);
        entity.setRubricRow(rubricRow);
        offset += daoSession.getRubricRowDao().getAllColumns().length;

        Standard standard = loadCurrentOther(daoSession.getStandardDao(), cursor, offset);
        entity.setStandard(standard);

        return entity;    
    }

    public RubricRowStandard loadDeep(Long key) {
        // The lookup below binds exactly one key value, so a single-column primary key is
        // required.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string selection argument, e.g. key 42 becomes "42".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No matching row returns null; more than one row is rejected, since a primary-key
            // lookup must be unique.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because this single read does not hold the identity-scope lock,
            // unlike loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new RubricRowStandard objects. */
    public List<RubricRowStandard> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<RubricRowStandard> list = new ArrayList<RubricRowStandard>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop instead of once per row, and
            // reserveRoom sizes it for the expected count.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // lock is false because the scope lock is already held by this method.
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
    
    protected List<RubricRowStandard> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed even when reading a row throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<RubricRowStandard> queryDeep(String where, String... selectionArg) {
        // The where text is appended to the deep SELECT, so it must start with a clause such as
        // "WHERE " and use the aliases T, T0 and T1, e.g. "WHERE T.'RUBRIC_ROW_ID'=?" with
        // argument "5".
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
