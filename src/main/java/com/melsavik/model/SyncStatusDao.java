/*
 * Maps SyncStatus entities to the SYNC_STATUS table through greenDAO. It creates and drops the
 * table, binds id, type, counterLastsync and serverCounterLastsync into statement slots 1 to 4,
 * reads them back from cursor rows by offset, and keeps the SQLite row id as the key. The local
 * counter is stored as an INTEGER while the server counter is kept as TEXT, so neither value is
 * converted on the way in or out. It has no relations and stores no session.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "SYNC_STATUS".
*/
public class SyncStatusDao extends AbstractDao<SyncStatus, Long> {

    /**
     * Table name. The CREATE and DROP statements below write it out again instead of reading this
     * constant.
     */
    public static final String TABLENAME = "SYNC_STATUS";

    /**
     * Properties of entity SyncStatus.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 3 follow the column order in createTable; each statement slot is the
         * ordinal plus one.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Type = new Property(1, Integer.class, "type", false, "TYPE");
        public final static Property CounterLastsync = new Property(2, Integer.class, "counterLastsync", false, "COUNTER_LASTSYNC");
        /**
         * Typed String: the server counter is stored and read as text, not as a number.
         */
        public final static Property ServerCounterLastsync = new Property(3, String.class, "serverCounterLastsync", false, "SERVER_COUNTER_LASTSYNC");
    };

    public SyncStatusDao(DaoConfig config) {
        super(config);
    }
    
    public SyncStatusDao(DaoConfig config, DaoSession daoSession) {
        // The session goes only to the base class; this DAO attaches it to nothing.
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match the Property ordinals and the indexes in bindValues and
        // readEntity. AUTOINCREMENT gives a row inserted without an id a new one.
        db.execSQL("CREATE TABLE " + constraint + "'SYNC_STATUS' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'TYPE' INTEGER," + // 1: type
                "'COUNTER_LASTSYNC' INTEGER," + // 2: counterLastsync
                "'SERVER_COUNTER_LASTSYNC' TEXT);"); // 3: serverCounterLastsync
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // Without the IF EXISTS prefix, dropping a missing table raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'SYNC_STATUS'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, SyncStatus entity) {
        // Resets every slot to NULL so a null field skipped below is stored as NULL rather than as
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
 
        Integer counterLastsync = entity.getCounterLastsync();
        if (counterLastsync != null) {
            stmt.bindLong(3, counterLastsync);
        }
 
        String serverCounterLastsync = entity.getServerCounterLastsync();
        if (serverCounterLastsync != null) {
            // Bound with bindString, so the server value is stored exactly as given.
            stmt.bindString(4, serverCounterLastsync);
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
    public SyncStatus readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first because Cursor getters have no defined result
        // for NULL; the server counter comes back as a String.
        SyncStatus entity = new SyncStatus( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // counterLastsync
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // serverCounterLastsync
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, SyncStatus entity, int offset) {
        // Fills an existing instance with the same column mapping as the method above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setType(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setCounterLastsync(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setServerCounterLastsync(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(SyncStatus entity, long rowId) {
        // After an insert, the SQLite row id becomes the entity's id and its key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(SyncStatus entity) {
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
