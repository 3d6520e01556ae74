/*
 * Maps RubricRow entities to and from the RUBRIC_ROW SQLite table through greenDAO. Writes go
 * through bindValues, which binds each non-null field to its 1-based statement slot. Reads go
 * through readEntity at a cursor offset, so the same reader serves both plain selects and the
 * wider rows of a join. The deep-load methods build one cached SELECT that left-joins RUBRIC, read
 * the row's own columns first and the rubric's columns after them, and attach the rubric to the
 * row. A to-many query serves the parent rubric's row list; it is built once and reused with a
 * fresh parameter on each call.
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
 * DAO for table "RUBRIC_ROW".
*/
public class RubricRowDao extends AdditioBaseDao<RubricRow, Long> {

    /**
     * Table name used by the SQL below; it must match the quoted name in createTable and
     * dropTable.
     */
    public static final String TABLENAME = "RUBRIC_ROW";

    /**
     * Properties of entity RubricRow.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 10 are the cursor column indexes that readEntity reads, and each is one
         * less than the slot bindValues binds; the true flag marks id as the primary key, mapped
         * to column _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Detail = new Property(1, String.class, "detail", false, "DETAIL");
        public final static Property NumericValue = new Property(2, Double.class, "numericValue", false, "NUMERIC_VALUE");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property TextValue = new Property(4, String.class, "textValue", false, "TEXT_VALUE");
        public final static Property Title = new Property(5, String.class, "title", false, "TITLE");
        public final static Property RubricId = new Property(6, Long.class, "rubricId", false, "RUBRIC_ID");
        public final static Property Guid = new Property(7, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(8, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(9, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(10, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Kept here for attaching entities and for reaching RubricDao in the deep loads; it is set
     * only by the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built on first use by getSelectDeep and reused for every deep query after that.
     */
    private String selectDeep;

    /**
     * Built once under the DAO's lock in _queryRubric_RubricRowList and then shared; each call
     * works on a per-thread copy.
     */
    private Query<RubricRow> rubric_RubricRowListQuery;

    public RubricRowDao(DaoConfig config) {
        super(config);
    }
    
    public RubricRowDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS lets this run against a database that already has the table without
        // raising an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row; each column's trailing
        // note gives its Properties ordinal, which readEntity relies on.
        db.execSQL("CREATE TABLE " + constraint + "'RUBRIC_ROW' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DETAIL' TEXT," + // 1: detail
                "'NUMERIC_VALUE' REAL," + // 2: numericValue
                "'POSITION' INTEGER," + // 3: position
                "'TEXT_VALUE' TEXT," + // 4: textValue
                "'TITLE' TEXT," + // 5: title
                "'RUBRIC_ID' INTEGER," + // 6: rubricId
                "'GUID' TEXT," + // 7: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 8: counterLastupdate
                "'DELETED' INTEGER," + // 9: deleted
                "'UPDATED_AT' INTEGER);"); // 10: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, dropping a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUBRIC_ROW'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RubricRow entity) {
        // The statement may be reused across entities, so old bindings are cleared first; a null
        // field is then simply left unbound and is stored as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Slots are 1-based, one above the column ordinal, so id goes to slot 1 and updatedAt
            // to slot 11. A null id leaves slot 1 unbound, and SQLite assigns a new key on insert.
            stmt.bindLong(1, id);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(2, detail);
        }
 
        Double numericValue = entity.getNumericValue();
        if (numericValue != null) {
            stmt.bindDouble(3, numericValue);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        String textValue = entity.getTextValue();
        if (textValue != null) {
            stmt.bindString(5, textValue);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(6, title);
        }
 
        Long rubricId = entity.getRubricId();
        if (rubricId != null) {
            stmt.bindLong(7, rubricId);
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
            // Dates are stored as epoch milliseconds in the INTEGER column; readEntity turns them
            // back into dates with new Date(long).
            stmt.bindLong(11, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(RubricRow entity) {
        // The base call registers the entity; giving it the session afterwards lets its lazy
        // relation getters and active methods reach the other DAOs.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first of this table's columns, read relative to offset so it also works
        // inside a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RubricRow readEntity(Cursor cursor, int offset) {
        // Cursor getters cannot return null, so each column is tested with isNull first to keep a
        // missing value as null rather than a number. Each index is offset plus ordinal, so title
        // is column 5 at offset 0 and column 16 in a join that starts at 11.
        RubricRow entity = new RubricRow( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // detail
            cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2), // numericValue
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // textValue
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // title
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // rubricId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guid
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // counterLastupdate
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // deleted
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RubricRow entity, int offset) {
        // Fills an existing instance in place, with the same column layout and null handling as
        // the constructing reader, so references already held to it stay valid.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDetail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setNumericValue(cursor.isNull(offset + 2) ? null : cursor.getDouble(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setTextValue(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setTitle(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setRubricId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCounterLastupdate(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDeleted(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUpdatedAt(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RubricRow entity, long rowId) {
        // For an INTEGER PRIMARY KEY column, SQLite's row id is the _id value itself, so it is
        // copied onto the entity to make the entity findable by key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RubricRow entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows update and refresh calls on stored rows.
        return true;
    }
  
    /** Internal query to resolve the "rubricRowList" to-many relationship of Rubric. */
    public List<RubricRow> _queryRubric_RubricRowList(Long rubricId) {
        // The lock makes sure only one thread builds and stores the shared query.
        synchronized (this) {
            if (rubric_RubricRowListQuery == null) {
                QueryBuilder<RubricRow> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the real rubric id is set on each call
                // below.
                queryBuilder.where(Properties.RubricId.eq(null));
                rubric_RubricRowListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy bound to the calling thread, so setting its parameter
        // does not disturb callers on other threads.
        Query<RubricRow> query = rubric_RubricRowListQuery.forCurrentThread();
        query.setParameter(0, rubricId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Built once, and it needs daoSession to get RubricDao's columns.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The aliases are T for RUBRIC_ROW and T0 for RUBRIC, so the column list holds this
            // table's columns followed by the rubric's, which is the order loadCurrentDeep reads
            // them in.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getRubricDao().getAllColumns());
            builder.append(" FROM RUBRIC_ROW T");
            // LEFT JOIN keeps rows whose RUBRIC_ID is null or has no matching rubric; the rubric
            // columns of such rows come back as NULL.
            builder.append(" LEFT JOIN RUBRIC T0 ON T.'RUBRIC_ID'=T0.'_id'");
            // The trailing space lets callers append a WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected RubricRow loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads this row's columns starting at index 0; lock tells the loader whether to lock the
        // identity scope itself.
        RubricRow entity = loadCurrent(cursor, 0, lock);
        // The rubric's columns start right after this table's own; with the eleven columns
        // declared above, that is index 11.
        int offset = getAllColumns().length;

        Rubric rubric = loadCurrentOther(daoSession.getRubricDao(), cursor, offset);
        entity.setRubric(rubric);

        return entity;    
    }

    public RubricRow loadDeep(Long key) {
        // Deep loading by a single key requires exactly one primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends T._id=? so the key is bound as a parameter rather than pasted into the SQL.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, and a second row raises IllegalStateException; the finally block
            // closes the cursor on every one of these paths.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes true because this single read holds no identity-scope lock of its own.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new RubricRow objects. */
    public List<RubricRow> loadAllDeepFromCursor(Cursor cursor) {
        // The count sizes the list and the identity scope up front, so neither has to grow while
        // rows are read.
        int count = cursor.getCount();
        List<RubricRow> list = new ArrayList<RubricRow>(count);
        
        // An empty cursor skips the locking and returns the empty list.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole loop, which is why each row is loaded
                // with lock false; the finally block unlocks it even if a row read throws.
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
    
    protected List<RubricRow> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Closes the cursor whether reading succeeds or throws, so callers hand over ownership
            // of it.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<RubricRow> queryDeep(String where, String... selectionArg) {
        // where is appended after the deep SELECT, so it must start with its own clause keyword
        // such as WHERE and refer to columns through the aliases T and T0; selectionArg fills its
        // ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
