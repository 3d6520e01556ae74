/*
 * Maps PendingEdvoiceNotification objects to the nine-column PENDING_EDVOICE_NOTIFICATION table
 * through greenDAO's AbstractDao. createTable defines the columns, bindValues writes an object
 * into statement parameters 1 to 9, and the two readEntity methods read columns offset+0 to
 * offset+8. All of them follow the order of the Properties ordinals. When an object is attached,
 * attachEntity hands it the session, which is what enables its own update, refresh and delete
 * methods.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "PENDING_EDVOICE_NOTIFICATION".
*/
public class PendingEdvoiceNotificationDao extends AbstractDao<PendingEdvoiceNotification, Long> {

    public static final String TABLENAME = "PENDING_EDVOICE_NOTIFICATION";

    /**
     * Properties of entity PendingEdvoiceNotification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal gives the cursor column index and is one below the bind position. For
         * example, ExternalGuid has ordinal 3, is bound at 4 and is read from offset+3. Channel
         * and ExternalGuid are the two properties findByChannelAndExternalGuid filters on.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Channel = new Property(1, String.class, "channel", false, "CHANNEL");
        public final static Property Deletable = new Property(2, Integer.class, "deletable", false, "DELETABLE");
        public final static Property ExternalGuid = new Property(3, String.class, "externalGuid", false, "EXTERNAL_GUID");
        public final static Property GroupTitle = new Property(4, String.class, "groupTitle", false, "GROUP_TITLE");
        public final static Property IsTypeIcon = new Property(5, Boolean.class, "isTypeIcon", false, "IS_TYPE_ICON");
        public final static Property Text = new Property(6, String.class, "text", false, "TEXT");
        public final static Property Title = new Property(7, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(8, Integer.class, "type", false, "TYPE");
    };

    /**
     * Null when the one-argument constructor is used. Attached objects then get no DAO, and their
     * active methods throw.
     */
    private DaoSession daoSession;

    public PendingEdvoiceNotificationDao(DaoConfig config) {
        super(config);
    }
    
    public PendingEdvoiceNotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // When ifNotExists is true, IF NOT EXISTS makes a repeat call against an existing table do
        // nothing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match Properties, bindValues and readEntity. IS_TYPE_ICON keeps its
        // Boolean as INTEGER 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'PENDING_EDVOICE_NOTIFICATION' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CHANNEL' TEXT," + // 1: channel
                "'DELETABLE' INTEGER," + // 2: deletable
                "'EXTERNAL_GUID' TEXT," + // 3: externalGuid
                "'GROUP_TITLE' TEXT," + // 4: groupTitle
                "'IS_TYPE_ICON' INTEGER," + // 5: isTypeIcon
                "'TEXT' TEXT," + // 6: text
                "'TITLE' TEXT," + // 7: title
                "'TYPE' INTEGER);"); // 8: type
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'PENDING_EDVOICE_NOTIFICATION'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, PendingEdvoiceNotification entity) {
        // Clears the previous object's values from the reused statement, so each null field below
        // ends up as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Left unbound when null, so the AUTOINCREMENT key is assigned on insert.
            stmt.bindLong(1, id);
        }
 
        String channel = entity.getChannel();
        if (channel != null) {
            stmt.bindString(2, channel);
        }
 
        Integer deletable = entity.getDeletable();
        if (deletable != null) {
            stmt.bindLong(3, deletable);
        }
 
        String externalGuid = entity.getExternalGuid();
        if (externalGuid != null) {
            stmt.bindString(4, externalGuid);
        }
 
        String groupTitle = entity.getGroupTitle();
        if (groupTitle != null) {
            stmt.bindString(5, groupTitle);
        }
 
        Boolean isTypeIcon = entity.getIsTypeIcon();
        if (isTypeIcon != null) {
            // Stored as 1 or 0 and read back as true for any non-zero value.
            stmt.bindLong(6, isTypeIcon ? 1L: 0L);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(7, text);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(8, title);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(9, type);
        }
    }

    @Override
    protected void attachEntity(PendingEdvoiceNotification entity) {
        super.attachEntity(entity);
        // Sets the object's session and, through it, its myDao; a null daoSession leaves the
        // object detached.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // A NULL id column reads as null, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public PendingEdvoiceNotification readEntity(Cursor cursor, int offset) {
        // Creates a new object from columns offset+0 to offset+8, passing SQL NULL through as null
        // for every field.
        PendingEdvoiceNotification entity = new PendingEdvoiceNotification( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // channel
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // deletable
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // externalGuid
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // groupTitle
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isTypeIcon
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // text
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // title
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8) // type
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, PendingEdvoiceNotification entity, int offset) {
        // Overwrites all nine fields of an existing object in place, as a refresh needs. A field
        // is set to null where its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setChannel(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setDeletable(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setExternalGuid(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setGroupTitle(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setIsTypeIcon(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setText(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setTitle(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setType(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(PendingEdvoiceNotification entity, long rowId) {
        // Writes the generated row id into the object, so later update and delete calls target
        // that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(PendingEdvoiceNotification entity) {
        // Returns null for a null entity rather than throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true allows update to rewrite stored rows.
        return true;
    }
}
