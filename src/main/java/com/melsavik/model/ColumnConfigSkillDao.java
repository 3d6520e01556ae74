/*
 * Maps ColumnConfigSkill entities to and from the COLUMN_CONFIG_SKILL SQLite table through
 * greenDAO, linking a column configuration to a skill with a factor, a weight and sync fields.
 * Writes go through bindValues, which fills a prepared statement in column order. Reads go through
 * readEntity, which builds or refills an entity from a cursor at a given column offset. The
 * deep-load methods share one cached SELECT that left-joins the ColumnConfig and Skill rows, then
 * split each cursor row by column counts to fill the entity and both related objects. The
 * daoSession given at construction is attached to loaded entities and supplies the related DAOs.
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
import java.util.Date;
import java.util.List;

/** 
 * DAO for table "COLUMN_CONFIG_SKILL".
*/
public class ColumnConfigSkillDao extends AdditioBaseDao<ColumnConfigSkill, Long> {

    /**
     * The same name is also written literally in createTable, dropTable and getSelectDeep, so a
     * rename has to touch all of them.
     */
    public static final String TABLENAME = "COLUMN_CONFIG_SKILL";

    /**
     * Properties of entity ColumnConfigSkill.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 8 are the cursor positions readEntity reads and, plus one, the bind
         * positions bindValues uses; changing one means changing both methods and the CREATE TABLE
         * column order.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Factor = new Property(1, Double.class, "factor", false, "FACTOR");
        public final static Property Weight = new Property(2, String.class, "weight", false, "WEIGHT");
        public final static Property ColumnConfigId = new Property(3, Long.class, "columnConfigId", false, "COLUMN_CONFIG_ID");
        public final static Property SkillId = new Property(4, Long.class, "skillId", false, "SKILL_ID");
        public final static Property Guid = new Property(5, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(6, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(7, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(8, Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Stays null with the one-argument constructor, while the deep-load methods read the related
     * DAOs from it, so they need the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Each query is built once on first use and reused; callers run a per-thread copy obtained
     * with forCurrentThread.
     */
    private Query<ColumnConfigSkill> columnConfig_ColumnConfigSkillListQuery;
    private Query<ColumnConfigSkill> skill_ColumnConfigSkillListQuery;

    public ColumnConfigSkillDao(DaoConfig config) {
        super(config);
    }
    
    public ColumnConfigSkillDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS
        // 'COLUMN_CONFIG_SKILL' (...), so calling it on an existing schema does nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'COLUMN_CONFIG_SKILL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FACTOR' REAL," + // 1: factor
                "'WEIGHT' TEXT," + // 2: weight
                "'COLUMN_CONFIG_ID' INTEGER," + // 3: columnConfigId
                "'SKILL_ID' INTEGER," + // 4: skillId
                "'GUID' TEXT," + // 5: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 6: counterLastupdate
                "'DELETED' INTEGER," + // 7: deleted
                "'UPDATED_AT' INTEGER);"); // 8: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COLUMN_CONFIG_SKILL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ColumnConfigSkill entity) {
        // The statement is reused across entities, so earlier bindings are cleared first; any
        // field left null below is then bound as SQL NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves _id NULL, which lets SQLite assign the key on insert.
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
 
        Long columnConfigId = entity.getColumnConfigId();
        if (columnConfigId != null) {
            stmt.bindLong(4, columnConfigId);
        }
 
        Long skillId = entity.getSkillId();
        if (skillId != null) {
            stmt.bindLong(5, skillId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(6, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            // Integer values are widened to long for binding; SQLite stores them all as INTEGER.
            stmt.bindLong(7, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(8, deleted);
        }
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as milliseconds since the epoch, the same unit readEntity hands back to new
            // Date.
            stmt.bindLong(9, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(ColumnConfigSkill entity) {
        super.attachEntity(entity);
        // Gives the entity the session this DAO was built with, which is null after the
        // one-argument constructor.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read when this table's columns do not start at column 0 of
        // the cursor.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ColumnConfigSkill readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first so NULL columns become null fields instead of
        // whatever a primitive getter yields for NULL.
        ColumnConfigSkill entity = new ColumnConfigSkill( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // factor
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // weight
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // columnConfigId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // skillId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // guid
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // counterLastupdate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deleted
            cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ColumnConfigSkill entity, int offset) {
        // Refills an existing instance in place with the same column mapping as the
        // constructor-based readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFactor(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setWeight(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setColumnConfigId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSkillId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setGuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCounterLastupdate(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUpdatedAt(cursor.isNull(offset + 8) ? null : new Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ColumnConfigSkill entity, long rowId) {
        // _id is an INTEGER PRIMARY KEY, which SQLite makes an alias of the rowid, so the insert's
        // rowId is the new key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ColumnConfigSkill entity) {
        if(entity != null) {
            // Returns null both for a null entity and for one whose id is not yet set.
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "columnConfigSkillList" to-many relationship of ColumnConfig. */
    public List<ColumnConfigSkill> _queryColumnConfig_ColumnConfigSkillList(Long columnConfigId) {
        // Only the lazy build is locked, so two threads cannot both build the shared query;
        // running the query happens outside the lock.
        synchronized (this) {
            if (columnConfig_ColumnConfigSkillListQuery == null) {
                QueryBuilder<ColumnConfigSkill> queryBuilder = queryBuilder();
                // eq(null) only creates the placeholder parameter; setParameter below fills it on
                // each call.
                queryBuilder.where(Properties.ColumnConfigId.eq(null));
                columnConfig_ColumnConfigSkillListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy for this thread, so setting parameter 0 does not disturb
        // other threads using the same query.
        Query<ColumnConfigSkill> query = columnConfig_ColumnConfigSkillListQuery.forCurrentThread();
        query.setParameter(0, columnConfigId);
        return query.list();
    }

    /** Internal query to resolve the "columnConfigSkillList" to-many relationship of Skill. */
    public List<ColumnConfigSkill> _querySkill_ColumnConfigSkillList(Long skillId) {
        // Same lazily built, per-thread pattern as the column-config query above, filtered on
        // SKILL_ID instead.
        synchronized (this) {
            if (skill_ColumnConfigSkillListQuery == null) {
                QueryBuilder<ColumnConfigSkill> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.SkillId.eq(null));
                skill_ColumnConfigSkillListQuery = queryBuilder.build();
            }
        }
        Query<ColumnConfigSkill> query = skill_ColumnConfigSkillListQuery.forCurrentThread();
        query.setParameter(0, skillId);
        return query.list();
    }

    private String selectDeep;

    protected String getSelectDeep() {
        // Built once per DAO and cached, since it depends only on the three DAOs' column arrays.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Column order here (this table, then COLUMN_CONFIG, then SKILL) is the order
            // loadCurrentDeep splits each row in.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getColumnConfigDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getSkillDao().getAllColumns());
            builder.append(" FROM COLUMN_CONFIG_SKILL T");
            // LEFT JOINs keep rows whose COLUMN_CONFIG_ID or SKILL_ID is null or matches no row;
            // the related columns then come back NULL.
            builder.append(" LEFT JOIN COLUMN_CONFIG T0 ON T.'COLUMN_CONFIG_ID'=T0.'_id'");
            builder.append(" LEFT JOIN SKILL T1 ON T.'SKILL_ID'=T1.'_id'");
            // The trailing space lets callers append WHERE text directly, as loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ColumnConfigSkill loadCurrentDeep(Cursor cursor, boolean lock) {
        ColumnConfigSkill entity = loadCurrent(cursor, 0, lock);
        // This table has 9 columns, so ColumnConfig columns start at index 9; if ColumnConfig has
        // n columns, Skill columns start at 9 + n.
        int offset = getAllColumns().length;

        // Reads the related row from its own column range using the ColumnConfig DAO's column
        // mapping.
        ColumnConfig columnConfig = loadCurrentOther(daoSession.getColumnConfigDao(), cursor, offset);
        entity.setColumnConfig(columnConfig);
        offset += daoSession.getColumnConfigDao().getAllColumns().length;

        Skill skill = loadCurrentOther(daoSession.getSkillDao(), cursor, offset);
        entity.setSkill(skill);

        return entity;    
    }

    public ColumnConfigSkill loadDeep(Long key) {
        // Requires exactly one primary key column, since the key is passed as a single argument.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality test on T's primary key column with a ? placeholder, which keyArray
        // fills.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null; more than one row throws, so a key matching several joined rows
            // is reported instead of one being picked.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because this path holds no identity-scope lock of its own.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closed in finally so the cursor is released on every return and on the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ColumnConfigSkill objects. */
    public List<ColumnConfigSkill> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<ColumnConfigSkill> list = new ArrayList<ColumnConfigSkill>(count);
        
        // An empty cursor returns the empty list without touching the identity scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole loop and sized for count entries, which
                // is why loadCurrentDeep is called with lock false.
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
     * Takes ownership of the cursor and closes it even when reading throws.
     */
    protected List<ColumnConfigSkill> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ColumnConfigSkill> queryDeep(String where, String... selectionArg) {
        // where is appended after the joins exactly as given, so it must carry its own keyword,
        // e.g. "WHERE T.SKILL_ID=?", and may use the aliases T, T0 and T1.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
