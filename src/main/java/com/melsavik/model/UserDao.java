/*
 * Maps User objects to rows of the USER table on top of greenDAO's AbstractDao, which calls the
 * overrides here. bindValues turns an entity into statement arguments for insert and update,
 * readEntity and readKey turn cursor columns back into a User, and updateKeyAfterInsert stores the
 * generated row id in the entity. The Properties ordinals, the CREATE TABLE column order, the bind
 * positions and the cursor offsets all follow the same 0 to 8 order, so a column change has to be
 * made in each of them. Only the nine persistent User fields are mapped.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "USER".
*/
public class UserDao extends AbstractDao<User, Long> {

    public static final String TABLENAME = "USER";

    /**
     * Properties of entity User.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the column's offset within the entity's block in a cursor. The true flag
         * marks Id as the primary key, stored under the Android-style _id column name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Guid = new Property(1, String.class, "guid", false, "GUID");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Surname = new Property(3, String.class, "surname", false, "SURNAME");
        public final static Property Email = new Property(4, String.class, "email", false, "EMAIL");
        public final static Property Pin = new Property(5, String.class, "pin", false, "PIN");
        public final static Property FeaturedImage = new Property(6, String.class, "featuredImage", false, "FEATURED_IMAGE");
        /**
         * Typed as Date, although the column holds epoch milliseconds; bindValues and readEntity
         * convert between the two by hand.
         */
        public final static Property FeaturedImageEndDate = new Property(7, java.util.Date.class, "featuredImageEndDate", false, "FEATURED_IMAGE_END_DATE");
        public final static Property ForceChangePassword = new Property(8, Boolean.class, "forceChangePassword", false, "FORCE_CHANGE_PASSWORD");
    };

    public UserDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * The session is passed only to the base class; unlike ValueRangeDao, this DAO keeps no
     * reference to it and does not attach it to the entities it loads.
     */
    public UserDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists set, the statement becomes CREATE TABLE IF NOT EXISTS, so it can run
        // against a database that already has the table without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT stops SQLite from handing out the id of a deleted row again. The date and
        // boolean columns are INTEGER because they hold milliseconds and 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'USER' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'GUID' TEXT," + // 1: guid
                "'NAME' TEXT," + // 2: name
                "'SURNAME' TEXT," + // 3: surname
                "'EMAIL' TEXT," + // 4: email
                "'PIN' TEXT," + // 5: pin
                "'FEATURED_IMAGE' TEXT," + // 6: featuredImage
                "'FEATURED_IMAGE_END_DATE' INTEGER," + // 7: featuredImageEndDate
                "'FORCE_CHANGE_PASSWORD' INTEGER);"); // 8: forceChangePassword
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'USER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, User entity) {
        // The statement is reused from call to call, so clearing it first makes every field
        // skipped below bind as SQL NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // SQLite bind positions are 1-based, so each field's position is its property ordinal
            // plus one; for example, pin with ordinal 5 binds at position 6.
            stmt.bindLong(1, id);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(2, guid);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String surname = entity.getSurname();
        if (surname != null) {
            stmt.bindString(4, surname);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(5, email);
        }
 
        String pin = entity.getPin();
        if (pin != null) {
            stmt.bindString(6, pin);
        }
 
        String featuredImage = entity.getFeaturedImage();
        if (featuredImage != null) {
            stmt.bindString(7, featuredImage);
        }
 
        java.util.Date featuredImageEndDate = entity.getFeaturedImageEndDate();
        if (featuredImageEndDate != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds the Date from that long.
            stmt.bindLong(8, featuredImageEndDate.getTime());
        }
 
        Boolean forceChangePassword = entity.getForceChangePassword();
        if (forceChangePassword != null) {
            // True becomes 1 and false becomes 0; on the way back, any non-zero value reads as
            // true.
            stmt.bindLong(9, forceChangePassword ? 1L: 0L);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor, so the same code can read a
        // User that sits inside a wider row; the key is the first column of that block.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public User readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull before it is read, so a NULL column becomes a null
        // field rather than whatever the cursor's typed getter produces for NULL.
        User entity = new User( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // guid
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // surname
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // email
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pin
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // featuredImage
            cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)), // featuredImageEndDate
            cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0 // forceChangePassword
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, User entity, int offset) {
        // Overwrites every persistent field of an existing instance in place, which lets a refresh
        // reload a row without creating a new object; the server-only fields keep their current
        // values.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setGuid(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setSurname(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setEmail(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPin(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setFeaturedImage(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setFeaturedImageEndDate(cursor.isNull(offset + 7) ? null : new java.util.Date(cursor.getLong(offset + 7)));
        entity.setForceChangePassword(cursor.isNull(offset + 8) ? null : cursor.getShort(offset + 8) != 0);
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(User entity, long rowId) {
        // Writing the row id back makes the entity usable for later update and delete calls, which
        // find the row through getId.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(User entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update and refresh rows that already exist for this
        // entity.
        return true;
    }
 
}
