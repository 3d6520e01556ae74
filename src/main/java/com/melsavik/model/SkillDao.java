/*
 * Maps Skill entities to the SKILL table through greenDAO. It holds the column metadata, creates
 * and drops the table, binds entity fields to statement parameters and reads them back from
 * cursors at any column offset. Plain loads go through the inherited greenDAO paths. The deep
 * methods build one SELECT that LEFT JOINs SKILL_GROUP, read the Skill columns first and the group
 * columns right after them, and attach the group to the Skill. The daoSession kept by the
 * two-argument constructor is shared by attachEntity, getSelectDeep and loadCurrentDeep, and the
 * cached query and SQL text are built on first use and then reused.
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
 * DAO for table "SKILL".
*/
public class SkillDao extends AdditioBaseDao<Skill, Long> {

    /**
     * The same table name is also written out literally in the SQL strings below, so the two must
     * agree.
     */
    public static final String TABLENAME = "SKILL";

    /**
     * Properties of entity Skill.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name;
         * the ordinal must match the column position in createTable and the cursor index in
         * readEntity, and ordinal + 1 is the bind index in bindValues.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Acronym = new Property(1, String.class, "acronym", false, "ACRONYM");
        public final static Property Color = new Property(2, String.class, "color", false, "COLOR");
        public final static Property Description = new Property(3, String.class, "description", false, "DESCRIPTION");
        public final static Property Icon = new Property(4, String.class, "icon", false, "ICON");
        public final static Property Position = new Property(5, Integer.class, "position", false, "POSITION");
        /**
         * Points at SKILL_GROUP._id; the deep select joins on it and _querySkillGroup_SkillList
         * filters by it.
         */
        public final static Property SkillGroupId = new Property(6, Long.class, "skillGroupId", false, "SKILL_GROUP_ID");
        public final static Property Guid = new Property(7, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(8, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(9, Integer.class, "deleted", false, "DELETED");
        /**
         * Kept as an INTEGER of epoch milliseconds, written with Date.getTime and read back with
         * new Date(long).
         */
        public final static Property UpdatedAt = new Property(10, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    };

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * while attachEntity and the deep methods need it non-null.
     */
    private DaoSession daoSession;

    /**
     * Deep SELECT text, built by the first getSelectDeep call and reused afterwards.
     */
    private String selectDeep;

    /**
     * Built once and shared by all callers; each call runs its own forCurrentThread copy of it.
     */
    private Query<Skill> skillGroup_SkillListQuery;

    public SkillDao(DaoConfig config) {
        super(config);
    }
    
    public SkillDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS 'SKILL' (...), so
        // running it against an existing table does nothing instead of raising an SQLite error.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // An INTEGER PRIMARY KEY column aliases SQLite's rowid, which is why updateKeyAfterInsert
        // can use the insert's row id as the entity id.
        db.execSQL("CREATE TABLE " + constraint + "'SKILL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ACRONYM' TEXT," + // 1: acronym
                "'COLOR' TEXT," + // 2: color
                "'DESCRIPTION' TEXT," + // 3: description
                "'ICON' TEXT," + // 4: icon
                "'POSITION' INTEGER," + // 5: position
                "'SKILL_GROUP_ID' INTEGER," + // 6: skillGroupId
                "'GUID' TEXT," + // 7: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 8: counterLastupdate
                "'DELETED' INTEGER," + // 9: deleted
                "'UPDATED_AT' INTEGER);"); // 10: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there raises an SQLite error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SKILL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Skill entity) {
        // Null fields are skipped below rather than bound, so without clearing, a value left from
        // the previous entity bound through the same statement would be written instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind indices are 1-based, so each is the Property ordinal plus one: id, ordinal 0,
            // binds to 1, and updatedAt, ordinal 10, binds to 11.
            stmt.bindLong(1, id);
        }
 
        String acronym = entity.getAcronym();
        if (acronym != null) {
            stmt.bindString(2, acronym);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(3, color);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(4, description);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(5, icon);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            // The Integer widens to long for bindLong, and SQLite stores it as INTEGER.
            stmt.bindLong(6, position);
        }
 
        Long skillGroupId = entity.getSkillGroupId();
        if (skillGroupId != null) {
            stmt.bindLong(7, skillGroupId);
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
            stmt.bindLong(11, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(Skill entity) {
        // The superclass step runs first, then this DAO's session is passed to the entity's
        // __setDaoSession.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset lets the key be read where this entity's columns do not start at 0, as in a
        // joined row; isNull is checked first so SQL NULL becomes a null Long rather than whatever
        // getLong yields.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Skill readEntity(Cursor cursor, int offset) {
        // Columns are read in Property ordinal order relative to offset, each guarded by isNull so
        // SQL NULL becomes Java null rather than a primitive default.
        Skill entity = new Skill( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // acronym
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // color
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // description
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // icon
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // position
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6), // skillGroupId
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // guid
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // counterLastupdate
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // deleted
            cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Skill entity, int offset) {
        // Fills an existing instance in place, as greenDAO's refresh needs, with the same column
        // order and null handling as the creating reader above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAcronym(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setColor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDescription(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIcon(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPosition(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setSkillGroupId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
        entity.setGuid(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setCounterLastupdate(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDeleted(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setUpdatedAt(cursor.isNull(offset + 10) ? null : new java.util.Date(cursor.getLong(offset + 10)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Skill entity, long rowId) {
        // Because _id aliases the rowid, the row id returned by the insert is the new primary key,
        // and it is written back so the entity carries it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Skill entity) {
        // A null entity gives a null key instead of a NullPointerException; an entity that was
        // never inserted also gives null.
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
  
    /** Internal query to resolve the "skillList" to-many relationship of SkillGroup. */
    public List<Skill> _querySkillGroup_SkillList(Long skillGroupId) {
        // The lock covers only the lazy build, so two threads cannot each build and store the
        // query; running the query happens outside it.
        synchronized (this) {
            if (skillGroup_SkillListQuery == null) {
                QueryBuilder<Skill> queryBuilder = queryBuilder();
                // The query has one bound parameter at index 0, which setParameter below sets to
                // the requested group id on each call.
                queryBuilder.where(Properties.SkillGroupId.eq(null));
                skillGroup_SkillListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands this thread its own Query copy, so setting the parameter cannot
        // clash with another thread using the shared instance.
        Query<Skill> query = skillGroup_SkillListQuery.forCurrentThread();
        query.setParameter(0, skillGroupId);
        // Example: skillGroupId 7 returns every SKILL row whose SKILL_GROUP_ID is 7; no other
        // condition is applied, so the DELETED column does not affect the result.
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Skill's columns come first under alias T and SkillGroup's under T0; loadCurrentDeep
            // relies on this order to find the group columns right after the Skill ones.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getSkillGroupDao().getAllColumns());
            builder.append(" FROM SKILL T");
            // The LEFT JOIN keeps skills whose SKILL_GROUP_ID is NULL or matches no group; their
            // T0 columns come back NULL.
            builder.append(" LEFT JOIN SKILL_GROUP T0 ON T.'SKILL_GROUP_ID'=T0.'_id'");
            // The trailing space lets callers append a clause such as WHERE directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Skill loadCurrentDeep(Cursor cursor, boolean lock) {
        Skill entity = loadCurrent(cursor, 0, lock);
        // Skill has 11 columns, so in the joined row the group's columns start at index 11.
        int offset = getAllColumns().length;

        // loadCurrentOther reads the group with SkillGroupDao's own reader, starting at that
        // offset.
        SkillGroup skillGroup = loadCurrentOther(daoSession.getSkillGroupDao(), cursor, offset);
        entity.setSkillGroup(skillGroup);

        return entity;    
    }

    public Skill loadDeep(Long key) {
        // assertSinglePk rejects entities without exactly one key column, since the WHERE below
        // binds a single key value.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        // Produces the deep SELECT followed by WHERE T.'_id'=?, with the key bound in its string
        // form, so key 42 is passed as "42".
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row means no Skill with that id and gives null; a second row breaks the
            // uniqueness a primary-key lookup must have and throws.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true because this single load is not already running inside an
            // identity-scope lock.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Skill objects. */
    public List<Skill> loadAllDeepFromCursor(Cursor cursor) {
        // The row count sizes the list and, when there is an identity scope, reserves room for
        // that many entries.
        int count = cursor.getCount();
        List<Skill> list = new ArrayList<Skill>(count);
        
        // An empty cursor skips the locking entirely and yields an empty list.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole batch, so each row is loaded with lock
                // false, and it is unlocked in finally even if a row fails.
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
    
    protected List<Skill> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // Unlike loadAllDeepFromCursor, which leaves the cursor open for its caller, this
            // closes it whether loading succeeds or throws.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Skill> queryDeep(String where, String... selectionArg) {
        // The where text is appended verbatim after the trailing space, so it must carry its own
        // keyword, for example WHERE T.'POSITION'=?, and name columns through the T and T0
        // aliases; selectionArg fills its ? marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
