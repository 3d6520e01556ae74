/*
 * Maps Standard entities to rows of the STANDARD table and back. Each Property ordinal is that
 * column's place in createTable and its offset in readEntity, while bindValues uses the ordinal
 * plus one. Every loaded entity gets the DaoSession so its lazy relations and its update or delete
 * calls work. Deep loading joins STANDARD_GROUP into one query and hands each Standard its group
 * straight away, without a second lookup. The query behind StandardGroup's list of standards is
 * built once and then reused per thread.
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
 * DAO for table STANDARD.
 */
public class StandardDao extends AdditioBaseDao<Standard, Long> {

    public static final String TABLENAME = "STANDARD";

    /**
     * Properties of entity Standard.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Id is the primary key stored in the "_id" column; updateKeyAfterInsert copies the insert
         * rowId into it.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Code = new Property(1, String.class, "code", false, "CODE");
        public final static Property Description = new Property(2, String.class, "description", false, "DESCRIPTION");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property StandardGroupId = new Property(4, Long.class, "standardGroupId", false, "STANDARD_GROUP_ID");
        public final static Property Guid = new Property(5, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(6, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(7, Integer.class, "deleted", false, "DELETED");
        /**
         * Stored as an INTEGER holding Date.getTime(), which is milliseconds since the epoch;
         * readEntity rebuilds the Date from it.
         */
        public final static Property UpdatedAt = new Property(8, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
    }

    /**
     * Only the two-argument constructor sets this. With the one-argument constructor, attachEntity
     * passes null, so entities stay detached, and the deep-loading methods, which read
     * StandardGroupDao from it, cannot run.
     */
    private DaoSession daoSession;

    /**
     * Built lazily under the DAO's own lock and then kept for the DAO's lifetime.
     */
    private Query<Standard> standardGroup_StandardListQuery;

    public StandardDao(DaoConfig config) {
        super(config);
    }
    
    public StandardDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists, so calling it
        // again does not fail.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'STANDARD' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CODE' TEXT," + // 1: code
                "'DESCRIPTION' TEXT," + // 2: description
                "'POSITION' INTEGER," + // 3: position
                "'STANDARD_GROUP_ID' INTEGER," + // 4: standardGroupId
                "'GUID' TEXT," + // 5: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 6: counterLastupdate
                "'DELETED' INTEGER," + // 7: deleted
                "'UPDATED_AT' INTEGER);"); // 8: updatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STANDARD'";
        db.execSQL(sql);
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Standard entity) {
        // The statement is reused across entities and null fields are skipped below. Clearing
        // first makes those parameters NULL instead of keeping values bound for the previous
        // entity.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Binding indexes are 1-based, so index 1 is ordinal 0 (id), up to index 9 for
            // updatedAt.
            stmt.bindLong(1, id);
        }
 
        String code = entity.getCode();
        if (code != null) {
            stmt.bindString(2, code);
        }
 
        String description = entity.getDescription();
        if (description != null) {
            stmt.bindString(3, description);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
        }
 
        Long standardGroupId = entity.getStandardGroupId();
        if (standardGroupId != null) {
            stmt.bindLong(5, standardGroupId);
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
            stmt.bindLong(9, updatedAt.getTime());
        }
    }

    @Override
    protected void attachEntity(Standard entity) {
        super.attachEntity(entity);
        // Without the session, the entity's lazy getters and its update, refresh and delete calls
        // throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, which is why only offset + 0 is read.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Standard readEntity(Cursor cursor, int offset) {
        // The offset lets this read the Standard block out of a wider joined row. Each isNull
        // check keeps SQL NULL as Java null instead of 0 or an empty value.
        Standard entity = new Standard( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // code
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // description
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // standardGroupId
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // guid
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // counterLastupdate
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // deleted
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)) // updatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Standard entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setCode(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDescription(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setStandardGroupId(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setGuid(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setCounterLastupdate(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDeleted(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setUpdatedAt(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Standard entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Standard entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }
    
    /** Internal query to resolve the "standardList" to-many relationship of StandardGroup. */
    public List<Standard> _queryStandardGroup_StandardList(Long standardGroupId) {
        // The lock stops two threads from building the query at the same time. forCurrentThread
        // then gives each thread its own copy, so setParameter below does not race with other
        // callers.
        synchronized (this) {
            if (standardGroup_StandardListQuery == null) {
                QueryBuilder<Standard> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real group id is set on each call.
                queryBuilder.where(Properties.StandardGroupId.eq(null));
                standardGroup_StandardListQuery = queryBuilder.build();
            }
        }
        Query<Standard> query = standardGroup_StandardListQuery.forCurrentThread();
        query.setParameter(0, standardGroupId);
        return query.list();
    }

    private String selectDeep;

    protected String getSelectDeep() {
        if (selectDeep == null) {
            // Cached after the first call. Standard columns use alias T and StandardGroup columns
            // use T0, in that order. The trailing space lets callers append "WHERE ..." directly.
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getStandardGroupDao().getAllColumns());
            builder.append(" FROM STANDARD T");
            // A LEFT JOIN keeps standards whose group id is null or has no matching row; for those
            // rows the T0 columns come back NULL.
            builder.append(" LEFT JOIN STANDARD_GROUP T0 ON T.'STANDARD_GROUP_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Standard loadCurrentDeep(Cursor cursor, boolean lock) {
        Standard entity = loadCurrent(cursor, 0, lock);
        // The group columns start right after the Standard columns. With the 9 columns of
        // STANDARD, the group block begins at offset 9.
        int offset = getAllColumns().length;

        StandardGroup standardGroup = loadCurrentOther(daoSession.getStandardGroupDao(), cursor, offset);
        // setStandardGroup also sets standardGroupId and the resolved key from the group, so
        // getStandardGroup will not reload it. If loadCurrentOther yields null, standardGroupId is
        // set to null as well.
        entity.setStandardGroup(standardGroup);

        return entity;    
    }

    public Standard loadDeep(Long key) {
        // This only works for a single-column primary key; the key is passed as a string argument
        // to a "T._id=?" condition.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Standard objects. */
    public List<Standard> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Standard> list = new ArrayList<Standard>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and sized for count entries.
            // That is why loadCurrentDeep is called with lock set to false.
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
    
    protected List<Standard> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Standard> queryDeep(String where, String... selectionArg) {
        // The where text is appended right after the deep SELECT, so it must begin with a keyword
        // such as WHERE and refer to the columns as T or T0. The arguments fill its "?"
        // placeholders.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
