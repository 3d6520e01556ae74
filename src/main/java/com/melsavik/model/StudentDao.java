/*
 * Maps Student objects to and from rows of the STUDENT table for the base DAO, which calls these
 * hooks when it inserts, updates, loads and refreshes entities. Four places describe the same 23
 * columns in the same order: the Properties ordinals, the column order in createTable, the 1-based
 * bind indexes in bindValues, and the cursor offsets in both readEntity methods. A column that is
 * added or moved must therefore change in all four together. Dates travel as epoch milliseconds in
 * INTEGER columns and the picture as a BLOB, and a null field becomes SQL NULL in both directions.
 */
package com.melsavik.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "STUDENT".
*/
public class StudentDao extends AdditioBaseDao<Student, Long> {

    /**
     * Table name for this DAO, but the CREATE and DROP statements below spell 'STUDENT' out
     * literally, so a rename has to touch those strings as well.
     */
    public static final String TABLENAME = "STUDENT";

    /**
     * Properties of entity Student.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinal 0 and the primary-key flag make this the key column, stored as _id. Every other
         * property maps to its name uppercased, with underscores between words.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Address1 = new Property(1, String.class, "address1", false, "ADDRESS1");
        public final static Property Address2 = new Property(2, String.class, "address2", false, "ADDRESS2");
        /**
         * Date properties (Birthday, UpdatedAt, PictureUpdatedAt) are stored as INTEGER
         * milliseconds; bindValues converts them with getTime and the readers rebuild them with
         * new Date(long).
         */
        public final static Property Birthday = new Property(3, java.util.Date.class, "birthday", false, "BIRTHDAY");
        public final static Property Comments = new Property(4, String.class, "comments", false, "COMMENTS");
        public final static Property Email = new Property(5, String.class, "email", false, "EMAIL");
        public final static Property Name = new Property(6, String.class, "name", false, "NAME");
        public final static Property Surname = new Property(7, String.class, "surname", false, "SURNAME");
        public final static Property Ident = new Property(8, String.class, "ident", false, "IDENT");
        public final static Property Phone = new Property(9, String.class, "phone", false, "PHONE");
        /**
         * Picture is the only byte[] property and maps to the BLOB column at index 10.
         */
        public final static Property Picture = new Property(10, byte[].class, "picture", false, "PICTURE");
        public final static Property Responsible1Email = new Property(11, String.class, "responsible1Email", false, "RESPONSIBLE1_EMAIL");
        public final static Property Responsible1Name = new Property(12, String.class, "responsible1Name", false, "RESPONSIBLE1_NAME");
        public final static Property Responsible1Phone = new Property(13, String.class, "responsible1Phone", false, "RESPONSIBLE1_PHONE");
        public final static Property Responsible2Email = new Property(14, String.class, "responsible2Email", false, "RESPONSIBLE2_EMAIL");
        public final static Property Responsible2Name = new Property(15, String.class, "responsible2Name", false, "RESPONSIBLE2_NAME");
        public final static Property Responsible2Phone = new Property(16, String.class, "responsible2Phone", false, "RESPONSIBLE2_PHONE");
        public final static Property Guid = new Property(17, String.class, "guid", false, "GUID");
        /**
         * The three Integer properties from here through Deleted are bound through bindLong, which
         * widens the int, and are read back with getInt.
         */
        public final static Property CounterLastupdate = new Property(18, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property CounterPictureLastupdate = new Property(19, Integer.class, "counterPictureLastupdate", false, "COUNTER_PICTURE_LASTUPDATE");
        public final static Property Deleted = new Property(20, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(21, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property PictureUpdatedAt = new Property(22, java.util.Date.class, "pictureUpdatedAt", false, "PICTURE_UPDATED_AT");
    };

    /**
     * Session from the two-argument constructor, handed to each attached entity in attachEntity;
     * it stays null when the one-argument constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Leaves daoSession null, so entities attached through this DAO receive a null session.
     */
    public StudentDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps the session so that attachEntity can pass it on.
     */
    public StudentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With the flag set, creation does nothing when the table already exists instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column 0 is INTEGER PRIMARY KEY AUTOINCREMENT, so an insert with no bound id lets SQLite
        // choose a new rowid, which updateKeyAfterInsert then copies back into the entity.
        db.execSQL("CREATE TABLE " + constraint + "'STUDENT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ADDRESS1' TEXT," + // 1: address1
                "'ADDRESS2' TEXT," + // 2: address2
                "'BIRTHDAY' INTEGER," + // 3: birthday
                "'COMMENTS' TEXT," + // 4: comments
                "'EMAIL' TEXT," + // 5: email
                "'NAME' TEXT," + // 6: name
                "'SURNAME' TEXT," + // 7: surname
                "'IDENT' TEXT," + // 8: ident
                "'PHONE' TEXT," + // 9: phone
                "'PICTURE' BLOB," + // 10: picture
                "'RESPONSIBLE1_EMAIL' TEXT," + // 11: responsible1Email
                "'RESPONSIBLE1_NAME' TEXT," + // 12: responsible1Name
                "'RESPONSIBLE1_PHONE' TEXT," + // 13: responsible1Phone
                "'RESPONSIBLE2_EMAIL' TEXT," + // 14: responsible2Email
                "'RESPONSIBLE2_NAME' TEXT," + // 15: responsible2Name
                "'RESPONSIBLE2_PHONE' TEXT," + // 16: responsible2Phone
                "'GUID' TEXT," + // 17: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 18: counterLastupdate
                "'COUNTER_PICTURE_LASTUPDATE' INTEGER," + // 19: counterPictureLastupdate
                "'DELETED' INTEGER," + // 20: deleted
                "'UPDATED_AT' INTEGER," + // 21: updatedAt
                "'PICTURE_UPDATED_AT' INTEGER);"); // 22: pictureUpdatedAt
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist makes execSQL throw.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'STUDENT'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Student entity) {
        // The statement can be reused across entities, so it is cleared first; otherwise a field
        // that is null here would keep the previous entity's value instead of becoming NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Each bind index is the property ordinal plus one, because SQLite parameters are 1-based.
        // A null id stays unbound, so the insert receives NULL and SQLite assigns the key.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String address1 = entity.getAddress1();
        if (address1 != null) {
            stmt.bindString(2, address1);
        }
 
        String address2 = entity.getAddress2();
        if (address2 != null) {
            stmt.bindString(3, address2);
        }
 
        java.util.Date birthday = entity.getBirthday();
        if (birthday != null) {
            // Dates are bound as getTime milliseconds; for example, a birthday 1000 ms after the
            // epoch is stored as the INTEGER 1000.
            stmt.bindLong(4, birthday.getTime());
        }
 
        String comments = entity.getComments();
        if (comments != null) {
            stmt.bindString(5, comments);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(6, email);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(7, name);
        }
 
        String surname = entity.getSurname();
        if (surname != null) {
            stmt.bindString(8, surname);
        }
 
        String ident = entity.getIdent();
        if (ident != null) {
            stmt.bindString(9, ident);
        }
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(10, phone);
        }
 
        byte[] picture = entity.getPicture();
        if (picture != null) {
            // The array is bound as the BLOB at parameter 11, which is column 10 in the table.
            stmt.bindBlob(11, picture);
        }
 
        String responsible1Email = entity.getResponsible1Email();
        if (responsible1Email != null) {
            stmt.bindString(12, responsible1Email);
        }
 
        String responsible1Name = entity.getResponsible1Name();
        if (responsible1Name != null) {
            stmt.bindString(13, responsible1Name);
        }
 
        String responsible1Phone = entity.getResponsible1Phone();
        if (responsible1Phone != null) {
            stmt.bindString(14, responsible1Phone);
        }
 
        String responsible2Email = entity.getResponsible2Email();
        if (responsible2Email != null) {
            stmt.bindString(15, responsible2Email);
        }
 
        String responsible2Name = entity.getResponsible2Name();
        if (responsible2Name != null) {
            stmt.bindString(16, responsible2Name);
        }
 
        String responsible2Phone = entity.getResponsible2Phone();
        if (responsible2Phone != null) {
            stmt.bindString(17, responsible2Phone);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(18, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            // Integer values are unboxed and widened to long for bindLong; a null skips the bind
            // and leaves the column NULL.
            stmt.bindLong(19, counterLastupdate);
        }
 
        Integer counterPictureLastupdate = entity.getCounterPictureLastupdate();
        if (counterPictureLastupdate != null) {
            stmt.bindLong(20, counterPictureLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(21, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(22, updatedAt.getTime());
        }
 
        java.util.Date pictureUpdatedAt = entity.getPictureUpdatedAt();
        if (pictureUpdatedAt != null) {
            // The last parameter is 23, matching column 22 and the 23 columns that createTable
            // declares.
            stmt.bindLong(23, pictureUpdatedAt.getTime());
        }
    }

    /**
     * Runs when the base DAO attaches a loaded or inserted entity. After the base step, the entity
     * is also given the session so it can reach the other DAOs.
     */
    @Override
    protected void attachEntity(Student entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 relative to offset. The offset is non-zero when this table's columns
        // follow another table's columns in a joined row, and a NULL id yields null.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Student readEntity(Cursor cursor, int offset) {
        // Builds a new instance from 23 consecutive columns starting at offset. Each column is
        // checked with isNull first, so NULL becomes null rather than zero or an empty value, and
        // date columns are rebuilt from milliseconds.
        Student entity = new Student( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // address1
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // address2
            cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // birthday
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // comments
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // email
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // name
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // surname
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // ident
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // phone
            cursor.isNull(offset + 10) ? null : cursor.getBlob(offset + 10), // picture
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // responsible1Email
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // responsible1Name
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // responsible1Phone
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // responsible2Email
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // responsible2Name
            cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16), // responsible2Phone
            cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17), // guid
            cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18), // counterLastupdate
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // counterPictureLastupdate
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // deleted
            cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)), // updatedAt
            cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)) // pictureUpdatedAt
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Student entity, int offset) {
        // Overwrites every field of an existing instance in place, id included, using the same
        // offsets as the other readEntity, so a NULL column also clears its field.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAddress1(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAddress2(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setBirthday(cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)));
        entity.setComments(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setEmail(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setName(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setSurname(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setIdent(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setPhone(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setPicture(cursor.isNull(offset + 10) ? null : cursor.getBlob(offset + 10));
        entity.setResponsible1Email(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setResponsible1Name(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setResponsible1Phone(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setResponsible2Email(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setResponsible2Name(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setResponsible2Phone(cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16));
        entity.setGuid(cursor.isNull(offset + 17) ? null : cursor.getString(offset + 17));
        entity.setCounterLastupdate(cursor.isNull(offset + 18) ? null : cursor.getInt(offset + 18));
        entity.setCounterPictureLastupdate(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setDeleted(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setUpdatedAt(cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)));
        entity.setPictureUpdatedAt(cursor.isNull(offset + 22) ? null : new java.util.Date(cursor.getLong(offset + 22)));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Student entity, long rowId) {
        // rowId is the value SQLite returned for the insert; once it is stored, getKey returns the
        // new key.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Student entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base DAO run update statements for Student rows.
        return true;
    }
 
}
