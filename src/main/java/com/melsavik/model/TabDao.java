/*
 * Maps Tab entities to the twenty-column TAB table through greenDAO. It creates and drops the
 * table, converts each field to a SQLite value when binding (booleans to 1 or 0, dates to epoch
 * milliseconds, headerHeight to REAL) and back when reading cursor rows, and keeps the SQLite row
 * id as the key. Tabs handled here also receive the DaoSession passed to the constructor. A cached
 * parameterized query lists the tabs of one group. The deep-load methods run one SELECT that LEFT
 * JOINs GROUPS, reading the tab's columns first and the group's after them, so each Tab comes back
 * with its Group set.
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
 * DAO for table "TAB".
*/
public class TabDao extends AdditioBaseDao<Tab, Long> {

    /**
     * Table name. The CREATE, DROP and deep SELECT statements spell it out again rather than
     * reading this constant.
     */
    public static final String TABLENAME = "TAB";

    /**
     * Properties of entity Tab.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each Property holds the column ordinal, Java type, field name, primary-key flag and
         * column name. The ordinal equals the position in createTable and is one less than the
         * bindValues slot; for example, DefaultConditionalColors is ordinal 19 and bound at slot
         * 20.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * Boolean properties are kept in INTEGER columns as 1 or 0.
         */
        public final static Property IsAssistance = new Property(1, Boolean.class, "isAssistance", false, "IS_ASSISTANCE");
        public final static Property Position = new Property(2, Integer.class, "position", false, "POSITION");
        public final static Property Title = new Property(3, String.class, "title", false, "TITLE");
        public final static Property Subtitle = new Property(4, String.class, "subtitle", false, "SUBTITLE");
        public final static Property GroupId = new Property(5, Long.class, "groupId", false, "GROUP_ID");
        public final static Property IsQuick = new Property(6, Boolean.class, "isQuick", false, "IS_QUICK");
        /**
         * Double, kept in a REAL column.
         */
        public final static Property HeaderHeight = new Property(7, Double.class, "headerHeight", false, "HEADER_HEIGHT");
        public final static Property VerticalColumnTitles = new Property(8, Boolean.class, "verticalColumnTitles", false, "VERTICAL_COLUMN_TITLES");
        public final static Property Hidden = new Property(9, Boolean.class, "hidden", false, "HIDDEN");
        public final static Property Guid = new Property(10, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(11, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(12, Integer.class, "deleted", false, "DELETED");
        /**
         * The three Date properties are kept in INTEGER columns as epoch milliseconds.
         */
        public final static Property UpdatedAt = new Property(13, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property FilterStartDate = new Property(14, java.util.Date.class, "filterStartDate", false, "FILTER_START_DATE");
        public final static Property FilterEndDate = new Property(15, java.util.Date.class, "filterEndDate", false, "FILTER_END_DATE");
        public final static Property CommunicationsConfig = new Property(16, String.class, "communicationsConfig", false, "COMMUNICATIONS_CONFIG");
        public final static Property SkillsAndStandardsConfig = new Property(17, String.class, "skillsAndStandardsConfig", false, "SKILLS_AND_STANDARDS_CONFIG");
        public final static Property Type = new Property(18, Integer.class, "type", false, "TYPE");
        public final static Property DefaultConditionalColors = new Property(19, Boolean.class, "defaultConditionalColors", false, "DEFAULT_CONDITIONAL_COLORS");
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
     * Relation query, built on the first call and shared; each thread works on its own copy
     * through forCurrentThread.
     */
    private Query<Tab> group_TabListQuery;

    public TabDao(DaoConfig config) {
        super(config);
    }
    
    public TabDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With an empty prefix, CREATE fails if TAB already exists; the IF NOT EXISTS prefix makes
        // that case a no-op.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must stay in step with the Property ordinals and the indexes in bindValues
        // and readEntity. _id is AUTOINCREMENT, so a tab inserted without an id gets a new one.
        db.execSQL("CREATE TABLE " + constraint + "'TAB' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'IS_ASSISTANCE' INTEGER," + // 1: isAssistance
                "'POSITION' INTEGER," + // 2: position
                "'TITLE' TEXT," + // 3: title
                "'SUBTITLE' TEXT," + // 4: subtitle
                "'GROUP_ID' INTEGER," + // 5: groupId
                "'IS_QUICK' INTEGER," + // 6: isQuick
                "'HEADER_HEIGHT' REAL," + // 7: headerHeight
                "'VERTICAL_COLUMN_TITLES' INTEGER," + // 8: verticalColumnTitles
                "'HIDDEN' INTEGER," + // 9: hidden
                "'GUID' TEXT," + // 10: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 11: counterLastupdate
                "'DELETED' INTEGER," + // 12: deleted
                "'UPDATED_AT' INTEGER," + // 13: updatedAt
                "'FILTER_START_DATE' INTEGER," + // 14: filterStartDate
                "'FILTER_END_DATE' INTEGER," + // 15: filterEndDate
                "'COMMUNICATIONS_CONFIG' TEXT," + // 16: communicationsConfig
                "'SKILLS_AND_STANDARDS_CONFIG' TEXT," + // 17: skillsAndStandardsConfig
                "'TYPE' INTEGER," + // 18: type
                "'DEFAULT_CONDITIONAL_COLORS' INTEGER);"); // 19: defaultConditionalColors
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'TAB'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Tab entity) {
        // Clearing resets all twenty slots to NULL, so each null field skipped below is written as
        // NULL instead of keeping the previous tab's binding.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Statement slots are 1-based, one above the Property ordinal.
            stmt.bindLong(1, id);
        }
 
        Boolean isAssistance = entity.getIsAssistance();
        if (isAssistance != null) {
            // true is bound as 1 and false as 0; a null Boolean leaves the slot NULL, so the
            // column has three possible states.
            stmt.bindLong(2, isAssistance ? 1L: 0L);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(3, position);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(4, title);
        }
 
        java.lang.String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(5, subtitle);
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(6, groupId);
        }
 
        Boolean isQuick = entity.getIsQuick();
        if (isQuick != null) {
            stmt.bindLong(7, isQuick ? 1L: 0L);
        }
 
        Double headerHeight = entity.getHeaderHeight();
        if (headerHeight != null) {
            // Bound as a double to match the REAL column.
            stmt.bindDouble(8, headerHeight);
        }
 
        Boolean verticalColumnTitles = entity.getVerticalColumnTitles();
        if (verticalColumnTitles != null) {
            stmt.bindLong(9, verticalColumnTitles ? 1L: 0L);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            stmt.bindLong(10, hidden ? 1L: 0L);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(11, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(12, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(13, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            // Bound as epoch milliseconds; readEntity wraps the long back into a Date. The two
            // filter dates below follow the same rule.
            stmt.bindLong(14, updatedAt.getTime());
        }
 
        java.util.Date filterStartDate = entity.getFilterStartDate();
        if (filterStartDate != null) {
            stmt.bindLong(15, filterStartDate.getTime());
        }
 
        java.util.Date filterEndDate = entity.getFilterEndDate();
        if (filterEndDate != null) {
            stmt.bindLong(16, filterEndDate.getTime());
        }
 
        String communicationsConfig = entity.getCommunicationsConfig();
        if (communicationsConfig != null) {
            stmt.bindString(17, communicationsConfig);
        }
 
        String skillsAndStandardsConfig = entity.getSkillsAndStandardsConfig();
        if (skillsAndStandardsConfig != null) {
            stmt.bindString(18, skillsAndStandardsConfig);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(19, type);
        }
 
        Boolean defaultConditionalColors = entity.getDefaultConditionalColors();
        if (defaultConditionalColors != null) {
            stmt.bindLong(20, defaultConditionalColors ? 1L: 0L);
        }
    }

    /**
     * After the base class attaches the tab, it is also handed this DAO's session; that session is
     * null if the config-only constructor was used.
     */
    @Override
    protected void attachEntity(Tab entity) {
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
    public Tab readEntity(Cursor cursor, int offset) {
        // Builds a new Tab from the twenty columns that start at offset. Booleans read as getShort
        // != 0, so any non-zero value is true; for example, 1 or 2 gives true and 0 gives false.
        // NULL is checked first in every column because Cursor getters have no defined result for
        // it.
        Tab entity = new Tab( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // isAssistance
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // position
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // title
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // subtitle
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // groupId
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // isQuick
            cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7), // headerHeight
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0, // verticalColumnTitles
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // hidden
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // guid
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // counterLastupdate
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // deleted
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // updatedAt
            cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)), // filterStartDate
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)), // filterEndDate
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // communicationsConfig
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // skillsAndStandardsConfig
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // type
            cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0 // defaultConditionalColors
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Tab entity, int offset) {
        // Same mapping as the method above, but written into an existing instance through its
        // setters.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIsAssistance(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setPosition(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setTitle(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setSubtitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setGroupId(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setIsQuick(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setHeaderHeight(cursor.isNull(offset + 7) ? null : cursor.getDouble(offset + 7));
        entity.setVerticalColumnTitles(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
        entity.setHidden(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setGuid(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCounterLastupdate(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setDeleted(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        // A stored 0 becomes the Date at the epoch start, while NULL stays null; the filter dates
        // follow the same rule.
        entity.setUpdatedAt(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setFilterStartDate(cursor.isNull(offset + 14) ? null : new java.util.Date(cursor.getLong(offset + 14)));
        entity.setFilterEndDate(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        entity.setCommunicationsConfig(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setSkillsAndStandardsConfig(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setType(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setDefaultConditionalColors(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Tab entity, long rowId) {
        // After an insert, the SQLite row id becomes both the tab's id and the returned key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Tab entity) {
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
        // Returning true tells greenDAO that existing tabs can be refilled through the
        // setter-based readEntity.
        return true;
    }
  
    /** Internal query to resolve the "tabList" to-many relationship of Group. */
    public List<Tab> _queryGroup_TabList(Long groupId) {
        // Locking on the DAO means concurrent first calls still build the query only once.
        synchronized (this) {
            if (group_TabListQuery == null) {
                QueryBuilder<Tab> queryBuilder = queryBuilder();
                // eq(null) only reserves the parameter; the real group id is set on each call.
                queryBuilder.where(Properties.GroupId.eq(null));
                group_TabListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy lets this call set its parameter without changing a query another
        // thread is running.
        Query<Tab> query = group_TabListQuery.forCurrentThread();
        // Index 0 is the single GROUP_ID placeholder from the where clause above.
        query.setParameter(0, groupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Built on first call; later calls return the cached text.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // Needs the session, since the group's column list comes from the session's GroupDao.
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(" FROM TAB T");
            // The LEFT JOIN keeps tabs whose GROUP_ID matches no row in GROUPS; their T0 columns
            // come back NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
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
    protected Tab loadCurrentDeep(Cursor cursor, boolean lock) {
        Tab entity = loadCurrent(cursor, 0, lock);
        // The tab's twenty columns come first in the select, so the first Group column is at index
        // 20.
        int offset = getAllColumns().length;

        // Reads the group with the group DAO's own mapping, starting at that offset.
        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        entity.setGroup(group);

        return entity;    
    }

    public Tab loadDeep(Long key) {
        assertSinglePk();
        // A null key returns null without running a query.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Adds an equality test with a placeholder for each primary-key column, qualified with
        // alias T because GROUPS has its own _id column.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // rawQuery takes only string arguments, so the key is passed as decimal text; for example,
        // 7 becomes "7".
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one matching row is an error, and the message reports the count, for
                // example "count was 3".
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closing in finally releases the cursor on both returns and on the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Tab objects. */
    public List<Tab> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the row count up front. This method leaves the cursor open;
        // loadDeepAllAndCloseCursor is the variant that closes it.
        int count = cursor.getCount();
        List<Tab> list = new ArrayList<Tab>(count);
        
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
    
    protected List<Tab> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed whether loading succeeds or throws.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Tab> queryDeep(String where, String... selectionArg) {
        // where is appended unchanged after the cached SELECT, so it must include its own WHERE
        // keyword and use alias T for tab columns, for example "WHERE T.'HIDDEN'=? ORDER BY
        // T.'POSITION'" with argument "0". The selection arguments fill the placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
