/*
 * Maps FileRelation objects to and from rows of the FILE_RELATION SQLite table. The column order
 * is the same in three places: the Properties ordinals, the CREATE TABLE statement, and the cursor
 * offsets in readEntity. bindValues uses that order shifted by one, because statement parameters
 * start at 1. Rows are keyed by the autoincrement _id, which is copied back into the entity after
 * an insert. Every entity that gets attached receives this DAO's session, which FileRelation needs
 * for its update, refresh and delete calls.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "FILE_RELATION".
*/
public class FileRelationDao extends AdditioBaseDao<FileRelation, Long> {

    /**
     * The same name is also written out literally in createTable and dropTable, so renaming the
     * table means changing all three.
     */
    public static final String TABLENAME = "FILE_RELATION";

    /**
     * Properties of entity FileRelation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * The first argument is the column's position in a cursor row, the boolean marks the
         * primary key, and the last argument is the SQL column name used by query builders.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property RelatedObjectGuid = new Property(1, String.class, "relatedObjectGuid", false, "RELATED_OBJECT_GUID");
        public final static Property Type = new Property(2, Integer.class, "type", false, "TYPE");
        public final static Property Position = new Property(3, Integer.class, "position", false, "POSITION");
        public final static Property Guid = new Property(4, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(5, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(6, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(7, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property FileId = new Property(8, Long.class, "fileId", false, "FILE_ID");
    };

    /**
     * Stays null when the one-argument constructor is used; attachEntity then passes null to each
     * FileRelation, whose update, refresh and delete calls then throw DaoException.
     */
    private DaoSession daoSession;

    public FileRelationDao(DaoConfig config) {
        super(config);
    }
    
    public FileRelationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true the SQL starts "CREATE TABLE IF NOT EXISTS 'FILE_RELATION'", so
        // running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // UPDATED_AT is an INTEGER because bindValues stores Date.getTime() milliseconds in it.
        db.execSQL("CREATE TABLE " + constraint + "'FILE_RELATION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'RELATED_OBJECT_GUID' TEXT," + // 1: relatedObjectGuid
                "'TYPE' INTEGER," + // 2: type
                "'POSITION' INTEGER," + // 3: position
                "'GUID' TEXT," + // 4: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 5: counterLastupdate
                "'DELETED' INTEGER," + // 6: deleted
                "'UPDATED_AT' INTEGER," + // 7: updatedAt
                "'FILE_ID' INTEGER);"); // 8: fileId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'FILE_RELATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, FileRelation entity) {
        // The statement is reused for each entity, and null fields are simply not bound; clearing
        // first resets every parameter to NULL so that a value left over from the previous entity
        // cannot leak into this row.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // An unbound id is written as NULL, which makes SQLite assign the next AUTOINCREMENT row
        // id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String relatedObjectGuid = entity.getRelatedObjectGuid();
        if (relatedObjectGuid != null) {
            stmt.bindString(2, relatedObjectGuid);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(3, type);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(4, position);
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
            // Stored as epoch milliseconds; readEntity rebuilds the Date from the same number, so
            // one second after the epoch is stored as 1000.
            stmt.bindLong(8, updatedAt.getTime());
        }
 
        Long fileId = entity.getFileId();
        if (fileId != null) {
            stmt.bindLong(9, fileId);
        }
    }

    @Override
    protected void attachEntity(FileRelation entity) {
        super.attachEntity(entity);
        // Runs after the base attach, so entities loaded from or inserted through this DAO can use
        // their own update, refresh and delete.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor row; it is 0 for a plain
        // select of this table.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public FileRelation readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because the primitive getters cannot return
        // null; this keeps an unset column distinct from 0.
        FileRelation entity = new FileRelation( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // relatedObjectGuid
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // type
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // position
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // guid
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // counterLastupdate
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // deleted
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // updatedAt
            cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8) // fileId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, FileRelation entity, int offset) {
        // Overwrites every field of an existing instance, the id included, so a refreshed entity
        // mirrors the row exactly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setRelatedObjectGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setType(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setPosition(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setGuid(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCounterLastupdate(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDeleted(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setUpdatedAt(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setFileId(cursor.isNull(offset + 8) ? null : cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(FileRelation entity, long rowId) {
        // The row id returned by the insert becomes the entity's id, so a later update through
        // FileRelation targets that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(FileRelation entity) {
        // A null entity gives a null key rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // True here, and FileRelation does expose a setter for every column, the id included.
        return true;
    }
 
}
