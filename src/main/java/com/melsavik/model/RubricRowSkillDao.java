/*
 * Maps RubricRowSkill entities to and from the RUBRIC_ROW_SKILL SQLite table through greenDAO. On
 * writes, bindValues binds non-null fields to 1-based statement slots. readEntity reads columns
 * relative to a cursor offset, so deep loads can read this table's columns and then those of the
 * joined tables from one row. The cached deep SELECT left-joins RUBRIC_ROW and SKILL, and
 * loadCurrentDeep walks the offsets in that order to attach both related objects. A to-many query
 * serves a rubric row's skill list; it is built once and reused on each call with a new parameter.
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
 * DAO for table "RUBRIC_ROW_SKILL".
*/
public class RubricRowSkillDao extends AdditioBaseDao<RubricRowSkill, Long> {

    /**
     * Must match the quoted table name used in createTable, dropTable and the deep SELECT.
     */
    public static final String TABLENAME = "RUBRIC_ROW_SKILL";

    /**
     * Properties of entity RubricRowSkill.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 8 are readEntity's column indexes, and each is one less than the slot
         * bindValues binds; id alone is the primary key, stored in _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Factor = new Property(1, Double.class, "factor", false, "FACTOR");
        public final static Property Weight = new Property(2, String.class, "weight", false, "WEIGHT");
        public final static Property RubricRowId = new Property(3, Long.class, "rubricRowId", false, "RUBRIC_ROW_ID");
        public final static Property SkillId = new Property(4, Long.class, "skillId", false, "SKILL_ID");
        public final static Property Guid = new Property(5, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(6, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(7, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(8, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Kept for attaching entities and for reaching RubricRowDao and SkillDao in deep loads; it is
     * set only by the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built on first use by getSelectDeep and reused after that.
     */
    private String selectDeep;

    /**
     * Shared query built once under this DAO's lock; callers use per-thread copies of it.
     */
    private Query<RubricRowSkill> rubricRow_RubricRowSkillListQuery;

    public RubricRowSkillDao(DaoConfig config) {
        super(config);
    }
    
    public RubricRowSkillDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // IF NOT EXISTS makes the call harmless when the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // RUBRIC_ROW_ID and SKILL_ID are plain INTEGER columns with no foreign-key constraint, so
        // they may point at rows that do not exist; the trailing notes give each column's ordinal.
        db.execSQL("CREATE TABLE " + constraint + "'RUBRIC_ROW_SKILL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'FACTOR' REAL," + // 1: factor
                "'WEIGHT' TEXT," + // 2: weight
                "'RUBRIC_ROW_ID' INTEGER," + // 3: rubricRowId
                "'SKILL_ID' INTEGER," + // 4: skillId
                "'GUID' TEXT," + // 5: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 6: counterLastupdate
                "'DELETED' INTEGER," + // 7: deleted
                "'UPDATED_AT' INTEGER);"); // 8: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without IF EXISTS, a table that is not there makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'RUBRIC_ROW_SKILL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, RubricRowSkill entity) {
        // Clearing first keeps a previous entity's values out of a reused statement; null fields
        // stay unbound and are stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves slot 1 unbound, so SQLite picks the key on insert.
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
            stmt.bindLong(7, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(8, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Stored as epoch milliseconds; the readers rebuild the Date from that long.
            stmt.bindLong(9, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(RubricRowSkill entity) {
        super.attachEntity(entity);
        // Once the base call has registered the entity, it gets the session so its relation
        // getters and its update, refresh and delete methods work.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the key relative to offset so it also works for this table's part of a joined row.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public RubricRowSkill readEntity(Cursor cursor, int offset) {
        // Cursor getters cannot give null, so each column is tested with isNull first. Columns are
        // read at offset plus ordinal; for example, weight is read at offset + 2.
        RubricRowSkill entity = new RubricRowSkill( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // factor
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // weight
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // rubricRowId
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // skillId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // guid
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // counterLastupdate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deleted
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, RubricRowSkill entity, int offset) {
        // Refills an existing instance in place with the same layout, so references held to it
        // stay valid.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setFactor(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setWeight(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRubricRowId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setSkillId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setGuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCounterLastupdate(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUpdatedAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(RubricRowSkill entity, long rowId) {
        // For an INTEGER PRIMARY KEY, SQLite's row id is the _id value, so it becomes the entity's
        // id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(RubricRowSkill entity) {
        // A null entity gives a null key instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Lets stored rows be updated and refreshed.
        return true;
    }
  
    /** Internal query to resolve the "rubricRowSkillList" to-many relationship of RubricRow. */
    public List<RubricRowSkill> _queryRubricRow_RubricRowSkillList(Long rubricRowId) {
        // Ensures that only one thread builds the shared query.
        synchronized (this) {
            if (rubricRow_RubricRowSkillListQuery == null) {
                QueryBuilder<RubricRowSkill> queryBuilder = queryBuilder();
                // The null here only reserves parameter 0; the rubric row id is set on each call.
                queryBuilder.where(Properties.RubricRowId.eq(null));
                rubricRow_RubricRowSkillListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy lets each caller set its own parameter without affecting other
        // callers.
        Query<RubricRowSkill> query = rubricRow_RubricRowSkillListQuery.forCurrentThread();
        query.setParameter(0, rubricRowId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // The aliases are T for this table, T0 for RUBRIC_ROW and T1 for SKILL; the column
            // order here is the order in which loadCurrentDeep reads them.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getRubricRowDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getSkillDao().getAllColumns());
            builder.append(" FROM RUBRIC_ROW_SKILL T");
            // The LEFT JOINs keep a link row even when its rubric row or skill is absent; the
            // columns of the missing side come back NULL.
            builder.append(" LEFT JOIN RUBRIC_ROW T0 ON T.'RUBRIC_ROW_ID'=T0.'_id'");
            builder.append(" LEFT JOIN SKILL T1 ON T.'SKILL_ID'=T1.'_id'");
            // The trailing space lets a WHERE clause be appended straight after.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected RubricRowSkill loadCurrentDeep(Cursor cursor, boolean lock) {
        // The link row's own columns start at index 0; lock says whether the loader locks the
        // identity scope itself.
        RubricRowSkill entity = loadCurrent(cursor, 0, lock);
        // Each joined table starts where the previous one ends: with nine link columns and eleven
        // rubric row columns, the rubric row is read from index 9 and the skill from index 20.
        int offset = getAllColumns().length;

        RubricRow rubricRow = loadCurrentOther(daoSession.getRubricRowDao(), cursor, offset);
        // setRubricRow also sets rubricRowId from the loaded object and marks the relation
        // resolved, so a later getRubricRow does not query again.
        entity.setRubricRow(rubricRow);
        // The offset must advance past every RubricRow column before the skill is read, or the
        // skill would be read from the wrong columns.
        offset += daoSession.getRubricRowDao().getAllColumns().length;

        Skill skill = loadCurrentOther(daoSession.getSkillDao(), cursor, offset);
        // Like setRubricRow, this rewrites skillId from the loaded object and caches the object.
        entity.setSkill(skill);

        return entity;    
    }

    public RubricRowSkill loadDeep(Long key) {
        // Requires exactly one primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds T._id=? so the key is passed as a bound argument.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row returns null and more than one row throws IllegalStateException; the finally
            // block closes the cursor in every case.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes true because no identity-scope lock is held around this single read.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new RubricRowSkill objects. */
    public List<RubricRowSkill> loadAllDeepFromCursor(Cursor cursor) {
        // The count sizes the list and the identity scope before any row is read.
        int count = cursor.getCount();
        List<RubricRowSkill> list = new ArrayList<RubricRowSkill>(count);
        
        // An empty cursor returns the empty list without touching the scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // One lock covers the whole loop, so rows are read with lock false; the finally
                // block unlocks the scope even if a read throws.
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
    
    protected List<RubricRowSkill> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The cursor is always closed here, so the caller must not use it afterwards.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<RubricRowSkill> queryDeep(String where, String... selectionArg) {
        // where follows the deep SELECT's trailing space, so it must carry its own keyword such as
        // WHERE and name columns by the aliases T, T0 or T1; selectionArg fills its ? marks in
        // order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
