/*
 * Maps Label objects to the LABEL table and adds queries that follow a label's NOTE_ID to its
 * Note. The column layout in Properties, createTable, bindValues and readEntity must agree
 * position by position. Per-note label lists come from one lazily built query shared by all
 * threads. Deep loads join NOTE onto each row with a cached SELECT, read the label from the
 * leading columns and the note from the columns after them, and attach the note with setNote.
 * Because they use daoSession, they need the two-argument constructor.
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
 * DAO for table "LABEL".
*/
public class LabelDao extends AdditioBaseDao<Label, Long> {

    public static final String TABLENAME = "LABEL";

    /**
     * Properties of entity Label.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Guid = new Property(2, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(3, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(4, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(5, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        /**
         * Holds the local _id of the owning note. createTable declares no foreign-key constraint
         * for it.
         */
        public final static Property NoteId = new Property(6, Long.class, "noteId", false, "NOTE_ID");
    };

    /**
     * Null with the one-argument constructor. getSelectDeep, loadCurrentDeep and attachEntity all
     * use it, so deep loading needs the two-argument constructor.
     */
    private DaoSession daoSession;

    /**
     * Built once by getSelectDeep and then reused, since neither table's column list changes at
     * run time.
     */
    private String selectDeep;

    /**
     * Built on the first call to _queryNote_LabelList and shared afterwards. Each thread works on
     * its own copy obtained through forCurrentThread.
     */
    private Query<Label> note_LabelListQuery;

    public LabelDao(DaoConfig config) {
        super(config);
    }
    
    public LabelDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'LABEL' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'GUID' TEXT," + // 2: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 3: counterLastupdate
                "'DELETED' INTEGER," + // 4: deleted
                "'UPDATED_AT' INTEGER," + // 5: updatedAt
                "'NOTE_ID' INTEGER);"); // 6: noteId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LABEL'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Label entity) {
        // Needed because null fields skip their bind below. Without clearing, a reused statement
        // would keep the previous label's values in those slots.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(3, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(4, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(5, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(6, updatedAt.getTime());
        }
 
        Long noteId = entity.getNoteId();
        if (noteId != null) {
            // Slot 7 matches ordinal 6. A label with no note leaves NOTE_ID as NULL.
            stmt.bindLong(7, noteId);
        }
    }

    @Override
    protected void attachEntity(Label entity) {
        super.attachEntity(entity);
        // Hands this DAO's session to the label so getNote, update, refresh and the delete methods
        // work. With a null session those calls throw DaoException.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the id at the row's first column. A NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Label readEntity(Cursor cursor, int offset) {
        // Builds a new Label from seven columns starting at offset, turning each NULL into a null
        // field. The offset lets the same code read the label part of a wider joined row.
        Label entity = new Label( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // guid
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // counterLastupdate
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // deleted
            cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)), // updatedAt
            cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6) // noteId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Label entity, int offset) {
        // Refills an existing Label in place with the same column order.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGuid(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setCounterLastupdate(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDeleted(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setUpdatedAt(cursor.isNull(offset + 5) ? null : new java.util.Date(cursor.getLong(offset + 5)));
        entity.setNoteId(cursor.isNull(offset + 6) ? null : cursor.getLong(offset + 6));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Label entity, long rowId) {
        // The rowId of an INTEGER PRIMARY KEY table is its _id, so this gives the label its stored
        // id.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Label entity) {
        // A null entity, or an unsaved one, gives a null key.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Allows the base DAO to write the new id and session back into inserted labels.
        return true;
    }
    
    /** Internal query to resolve the "labelList" to-many relationship of Note. */
    public List<Label> _queryNote_LabelList(Long noteId) {
        // The lock covers only the one-time build, so two threads cannot both build and overwrite
        // the field. Running the query happens outside the lock.
        synchronized (this) {
            if (note_LabelListQuery == null) {
                QueryBuilder<Label> queryBuilder = queryBuilder();
                // eq(null) only creates the NOTE_ID parameter slot. Its real value is set on each
                // call below.
                queryBuilder.where(Properties.NoteId.eq(null));
                note_LabelListQuery = queryBuilder.build();
            }
        }
        // The per-thread copy means setting parameter 0 here does not disturb a concurrent call
        // from another thread.
        Query<Label> query = note_LabelListQuery.forCurrentThread();
        query.setParameter(0, noteId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Label columns come first with alias T, at cursor positions 0 to 6.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            // Note columns follow with alias T0. The column list comes from the session's NoteDao,
            // so daoSession must be set.
            SqlUtils.appendColumns(builder, "T0", daoSession.getNoteDao().getAllColumns());
            builder.append(" FROM LABEL T");
            // LEFT JOIN keeps labels whose NOTE_ID matches no note, with the T0 columns then NULL.
            builder.append(" LEFT JOIN NOTE T0 ON T.'NOTE_ID'=T0.'_id'");
            // The trailing space lets loadDeep append "WHERE " and queryDeep append its clause
            // without a separator.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Label loadCurrentDeep(Cursor cursor, boolean lock) {
        Label entity = loadCurrent(cursor, 0, lock);
        // The label has 7 columns, so the joined note's columns start at cursor index 7.
        int offset = getAllColumns().length;

        Note note = loadCurrentOther(daoSession.getNoteDao(), cursor, offset);
        // setNote also records the note as resolved, so a later getNote on this label does not
        // query again.
        entity.setNote(note);

        return entity;    
    }

    public Label loadDeep(Long key) {
        // Fails unless the table has a single primary-key column, because the WHERE below binds
        // exactly one key value.
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the T-prefixed primary-key comparison with a ? placeholder, filled from
        // keyArray.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null. A second row means the key was not unique and throws
            // IllegalStateException with the row count.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true because no batch lock is held for a single row.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Runs on every path, including the early return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Label objects. */
    public List<Label> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<Label> list = new ArrayList<Label>(count);
        
        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole batch and reserves room for count
            // entries. Each row is then loaded with lock false.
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
                    // Unlocks in finally so a failing row does not leave the scope locked.
                    identityScope.unlock();
                }
            }
        }
        // An empty cursor gives an empty list without ever taking the lock.
        return list;
    }
    
    protected List<Label> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            // The cursor is closed even when reading throws. The cursor passed to
            // loadAllDeepFromCursor directly is left open.
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Label> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the cached SELECT, so it must begin with its own
        // keyword and use the T or T0 aliases, for example "WHERE T.'DELETED' = ?". selectionArg
        // fills its ? marks in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
