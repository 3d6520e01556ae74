/*
 * Maps SyncCounter entities to the three-column SYNC_COUNTER table through greenDAO. It creates
 * and drops the table, binds id, type and counter into statement slots 1 to 3, reads them back
 * from cursor rows by offset, and keeps the SQLite row id as the key. It has no relations, caches
 * no queries and stores no session of its own.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SYNC_COUNTER".
*/
public class SyncCounterDao extends AbstractDao<SyncCounter, Long> {

    /**
     * Table name. createTable and dropTable write the name out again rather than using this
     * constant.
     */
    public static final String TABLENAME = "SYNC_COUNTER";

    /**
     * Properties of entity SyncCounter.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 2 follow the column order in createTable; each statement slot is the
         * ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property Counter = new Property(2, Integer.class, "counter", false, "COUNTER");
    };

    public SyncCounterDao(DaoConfig config) {
        super(config);
    }
    
    public SyncCounterDao(DaoConfig config, DaoSession daoSession) {
        // The session is only passed to the base class; no copy is kept, because no method here
        // attaches it to entities.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is AUTOINCREMENT, so a counter row inserted without an id gets a new one from
        // SQLite.
        db.execSQL("CREATE TABLE " + constraint + "'SYNC_COUNTER' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TYPE' INTEGER," + // 1: type
                "'COUNTER' INTEGER);"); // 2: counter
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SYNC_COUNTER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SyncCounter entity) {
        // Resets every slot to NULL, so a null type or counter is stored as NULL rather than as
        // the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(2, type);
        }
 
        Integer counter = entity.getCounter();
        if (counter != null) {
            stmt.bindLong(3, counter);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL id column gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public SyncCounter readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first because Cursor getters have no defined result
        // for NULL.
        SyncCounter entity = new SyncCounter( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2) // counter
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SyncCounter entity, int offset) {
        // Fills an existing instance with the same column mapping as the method above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCounter(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SyncCounter entity, long rowId) {
        // Copies the SQLite row id into the entity after an insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SyncCounter entity) {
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
        // true lets greenDAO refresh existing instances through the setter-based readEntity.
        return true;
    }
 
}
