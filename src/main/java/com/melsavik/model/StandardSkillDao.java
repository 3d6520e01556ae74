/*
 * Maps StandardSkill entities to and from rows of the STANDARD_SKILL SQLite table for greenDAO.
 * bindValues writes an entity's eight fields into an insert or update statement, and the two
 * readEntity methods read them back from a cursor by column offset. Properties, createTable,
 * bindValues and readEntity all address columns by position, so their column order must stay the
 * same. The deep-load methods build one SELECT that left-joins the standard and skill rows, then
 * split each cursor row into three entities using column-count offsets. The session given to the
 * two-argument constructor is kept, handed to each attached entity, and used by the deep methods
 * to reach the Standard and Skill DAOs.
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
 * DAO for table "STANDARD_SKILL".
*/
public class StandardSkillDao extends AdditioBaseDao<StandardSkill, Long> {

    public static final String TABLENAME = "STANDARD_SKILL";

    /**
     * Properties of entity StandardSkill.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * A property's index n is cursor offset n and bind index n + 1, because SQLite bind
         * indices start at 1; for example, Weight has index 1, is read at offset 1 and is bound at
         * index 2.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Weight = new Property(1, Double.class, "weight", false, "WEIGHT");
        public final static Property StandardId = new Property(2, Long.class, "standardId", false, "STANDARD_ID");
        public final static Property SkillId = new Property(3, Long.class, "skillId", false, "SKILL_ID");
        public final static Property Guid = new Property(4, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(5, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(6, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as an INTEGER holding the milliseconds from Date.getTime, and rebuilt with new
         * Date(long) when read.
         */
        public final static Property UpdatedAt = new Property(7, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Null when the one-argument constructor was used, and then attachEntity passes null to
     * entities.
     */
    private DaoSession daoSession;

    /**
     * The joined SELECT prefix, built on the first getSelectDeep call and reused afterwards.
     */
    private String selectDeep;

    /**
     * Built once under the DAO's lock and then reused through per-thread copies.
     */
    private Query<StandardSkill> standard_StandardSkillListQuery;

    public StandardSkillDao(DaoConfig config) {
        super(config);
    }
    
    public StandardSkillDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the call can be repeated on an existing table without an error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STANDARD_SKILL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'WEIGHT' REAL," + // 1: weight
                "'STANDARD_ID' INTEGER," + // 2: standardId
                "'SKILL_ID' INTEGER," + // 3: skillId
                "'GUID' TEXT," + // 4: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 5: counterLastupdate
                "'DELETED' INTEGER," + // 6: deleted
                "'UPDATED_AT' INTEGER);"); // 7: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STANDARD_SKILL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, StandardSkill entity) {
        // The statement is reused between entities, so clearing matters: a null field skips its
        // bind and is stored as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Double weight = entity.getWeight();
        if (weight != null) {
            stmt.bindDouble(2, weight);
        }
 
        Long standardId = entity.getStandardId();
        if (standardId != null) {
            stmt.bindLong(3, standardId);
        }
 
        Long skillId = entity.getSkillId();
        if (skillId != null) {
            stmt.bindLong(4, skillId);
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
            // Written as epoch milliseconds, which is the inverse of the conversion in readEntity.
            stmt.bindLong(8, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(StandardSkill entity) {
        super.attachEntity(entity);
        // Runs after the base attach, so the entity receives the same session this DAO holds.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 is the key; a row with a NULL id gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public StandardSkill readEntity(Cursor cursor, int offset) {
        // The offset lets this entity's eight columns sit anywhere in a wider row, as in the
        // joined deep query; with an offset of 0, guid is column 4.
        StandardSkill entity = new StandardSkill( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1), // weight
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // standardId
            cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3), // skillId
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // guid
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // counterLastupdate
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // deleted
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, StandardSkill entity, int offset) {
        // Refills an existing instance and overwrites every field, setting it to null where the
        // column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setWeight(cursor.isNull(offset + 1) ? null : cursor.getDouble(offset + 1));
        entity.setStandardId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setSkillId(cursor.isNull(offset + 3) ? null : cursor.getLong(offset + 3));
        entity.setGuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCounterLastupdate(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDeleted(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUpdatedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(StandardSkill entity, long rowId) {
        // The insert's row id becomes the entity id, so later updates and deletes find the row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(StandardSkill entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows update calls on this table.
        return true;
    }
  
    /** Internal query to resolve the "standardSkillList" to-many relationship of Standard. */
    public List<StandardSkill> _queryStandard_StandardSkillList(Long standardId) {
        // The lock keeps two threads from building the shared query at the same time; the
        // parameter is set per call below.
        synchronized (this) {
            if (standard_StandardSkillListQuery == null) {
                QueryBuilder<StandardSkill> queryBuilder = queryBuilder();
                // eq(null) only creates parameter 0; each call fills in the real standard id.
                queryBuilder.where(Properties.StandardId.eq(null));
                standard_StandardSkillListQuery = queryBuilder.build();
            }
        }
        // Each thread gets its own copy, so setting the parameter here does not change a query
        // another thread is running.
        Query<StandardSkill> query = standard_StandardSkillListQuery.forCurrentThread();
        query.setParameter(0, standardId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Columns come in the order this table, then STANDARD (T0), then SKILL (T1), and
        // loadCurrentDeep reads them in that same order. The trailing space lets WHERE follow
        // directly.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getStandardDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getSkillDao().getAllColumns());
            builder.append(" FROM STANDARD_SKILL T");
            // LEFT JOIN keeps a StandardSkill row even when no standard or skill matches; that
            // side's columns are then NULL.
            builder.append(" LEFT JOIN STANDARD T0 ON T.'STANDARD_ID'=T0.'_id'");
            builder.append(" LEFT JOIN SKILL T1 ON T.'SKILL_ID'=T1.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected StandardSkill loadCurrentDeep(Cursor cursor, boolean lock) {
        // This table's eight columns start at offset 0, so the standard starts at 8 and the skill
        // starts at 8 plus the standard's column count.
        StandardSkill entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Standard standard = loadCurrentOther(daoSession.getStandardDao(), cursor, offset);
        entity.setStandard(standard);
        offset += daoSession.getStandardDao().getAllColumns().length;

        Skill skill = loadCurrentOther(daoSession.getSkillDao(), cursor, offset);
        entity.setSkill(skill);

        return entity;    
    }

    public StandardSkill loadDeep(Long key) {
        // Deep loading by key requires a table with a single primary-key column.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as the string argument for the placeholder that appendColumnsEqValue
        // added for _id.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock as true because this is a single row; the list loader passes false
            // because it already holds the identity-scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new StandardSkill objects. */
    public List<StandardSkill> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<StandardSkill> list = new ArrayList<StandardSkill>(count);
        
        // An empty cursor returns the empty list without locking the identity scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The lock is held once for the whole loop, and reserveRoom(count) sizes the scope
                // in advance; unlock runs in finally even if a row fails.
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
    
    protected List<StandardSkill> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed even when reading it throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<StandardSkill> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the SELECT prefix, so it must begin with a
        // keyword such as WHERE. Columns shared by the joined tables, such as _id, need the T, T0
        // or T1 alias, for example "WHERE T.'SKILL_ID'=?" with one argument.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
