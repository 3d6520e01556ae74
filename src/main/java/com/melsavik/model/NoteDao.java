/*
 * Maps Note entities to rows of the NOTE table through greenDAO, and adds "deep" loading that
 * fetches a note together with its group, student group, event and folder in one joined query.
 * bindValues writes a note's fields into statement parameters 1 to 18, and the two readEntity
 * methods rebuild them from cursor columns offset+0 to offset+17. Both follow the column order of
 * createTable and the Properties ordinals, so the three must change together. getSelectDeep builds
 * and caches the joined SELECT, and loadCurrentDeep walks the same column blocks in the same
 * order; loadDeep, loadAllDeepFromCursor and queryDeep all rely on that shared layout. Each of the
 * four _query methods builds one query on first use and then runs a per-thread copy of it with the
 * owner's id.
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
 * DAO for table "NOTE".
*/
public class NoteDao extends AdditioBaseDao<Note, Long> {

    /**
     * Matches the literal table name in the SQL below, so the two must agree if either changes.
     */
    public static final String TABLENAME = "NOTE";

    /**
     * Properties of entity Note.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Each ordinal is the zero-based column index read at offset+ordinal and is one less than
         * the parameter position in bindValues. For example, Title has ordinal 6, is bound at
         * position 7 and is read from offset+6. The last argument is the SQL column name that
         * query builders use.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Comment = new Property(1, String.class, "comment", false, "COMMENT");
        public final static Property Date = new Property(2, java.util.Date.class, "date", false, "DATE");
        public final static Property Favourite = new Property(3, Boolean.class, "favourite", false, "FAVOURITE");
        public final static Property HtmlText = new Property(4, String.class, "htmlText", false, "HTML_TEXT");
        public final static Property Text = new Property(5, String.class, "text", false, "TEXT");
        public final static Property Title = new Property(6, String.class, "title", false, "TITLE");
        public final static Property Type = new Property(7, Integer.class, "type", false, "TYPE");
        public final static Property DiaryDate = new Property(8, java.util.Date.class, "diaryDate", false, "DIARY_DATE");
        public final static Property GroupId = new Property(9, Long.class, "groupId", false, "GROUP_ID");
        public final static Property StudentGroupId = new Property(10, Long.class, "studentGroupId", false, "STUDENT_GROUP_ID");
        public final static Property EventId = new Property(11, Long.class, "eventId", false, "EVENT_ID");
        public final static Property Guid = new Property(12, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(13, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(14, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(15, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property IsTemplate = new Property(16, Boolean.class, "isTemplate", false, "IS_TEMPLATE");
        public final static Property FolderId = new Property(17, Long.class, "folderId", false, "FOLDER_ID");
    };

    /**
     * Set only by the two-argument constructor and null with the one-argument one. It is handed to
     * every attached note and supplies the related DAOs for deep loading.
     */
    private DaoSession daoSession;

    /**
     * Cached text of the joined SELECT, built on the first getSelectDeep call and reused
     * afterwards.
     */
    private String selectDeep;

    /**
     * Lazily built queries, one for each owner type whose noteList is resolved by the _query
     * methods. Each is created under this DAO's monitor.
     */
    private Query<Note> event_NoteListQuery;
    private Query<Note> folder_NoteListQuery;
    private Query<Note> group_NoteListQuery;
    private Query<Note> studentGroup_NoteListQuery;

    public NoteDao(DaoConfig config) {
        super(config);
    }
    
    public NoteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement becomes CREATE TABLE IF NOT EXISTS, so running it against
        // an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must stay in step with the Properties ordinals, the bindValues
        // positions and the readEntity offsets. Dates are stored as INTEGER milliseconds and
        // Booleans as INTEGER 1 or 0.
        db.execSQL("CREATE TABLE " + constraint + "'NOTE' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'COMMENT' TEXT," + // 1: comment
                "'DATE' INTEGER," + // 2: date
                "'FAVOURITE' INTEGER," + // 3: favourite
                "'HTML_TEXT' TEXT," + // 4: htmlText
                "'TEXT' TEXT," + // 5: text
                "'TITLE' TEXT," + // 6: title
                "'TYPE' INTEGER," + // 7: type
                "'DIARY_DATE' INTEGER," + // 8: diaryDate
                "'GROUP_ID' INTEGER," + // 9: groupId
                "'STUDENT_GROUP_ID' INTEGER," + // 10: studentGroupId
                "'EVENT_ID' INTEGER," + // 11: eventId
                "'GUID' TEXT," + // 12: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 13: counterLastupdate
                "'DELETED' INTEGER," + // 14: deleted
                "'UPDATED_AT' INTEGER," + // 15: updatedAt
                "'IS_TEMPLATE' INTEGER," + // 16: isTemplate
                "'FOLDER_ID' INTEGER);"); // 17: folderId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists a missing table is not an error; without it SQLite raises one.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'NOTE'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Note entity) {
        // The statement is reused for many notes and SQLite keeps bindings until they are cleared.
        // Without this step a null field would silently take the previous note's value instead of
        // NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id leaves parameter 1 NULL, so on insert the AUTOINCREMENT key assigns a new
            // id, which updateKeyAfterInsert then writes back.
            stmt.bindLong(1, id);
        }
 
        String comment = entity.getComment();
        if (comment != null) {
            stmt.bindString(2, comment);
        }
 
        java.util.Date date = entity.getDate();
        if (date != null) {
            // Stored as epoch milliseconds. A NonUTCDate is stored the same way because it is a
            // Date.
            stmt.bindLong(3, date.getTime());
        }
 
        Boolean favourite = entity.getFavourite();
        if (favourite != null) {
            // Booleans become 1 or 0 here and are read back with any non-zero short counting as
            // true.
            stmt.bindLong(4, favourite ? 1L: 0L);
        }
 
        String htmlText = entity.getHtmlText();
        if (htmlText != null) {
            stmt.bindString(5, htmlText);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(6, text);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(7, title);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(8, type);
        }
 
        java.util.Date diaryDate = entity.getDiaryDate();
        if (diaryDate != null) {
            stmt.bindLong(9, diaryDate.getTime());
        }
 
        Long groupId = entity.getGroupId();
        if (groupId != null) {
            stmt.bindLong(10, groupId);
        }
 
        Long studentGroupId = entity.getStudentGroupId();
        if (studentGroupId != null) {
            stmt.bindLong(11, studentGroupId);
        }
 
        Long eventId = entity.getEventId();
        if (eventId != null) {
            stmt.bindLong(12, eventId);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(13, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(14, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(15, deleted);
        }
 
        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(16, updatedAt.getTime());
        }
 
        Boolean isTemplate = entity.getIsTemplate();
        if (isTemplate != null) {
            stmt.bindLong(17, isTemplate ? 1L: 0L);
        }
 
        Long folderId = entity.getFolderId();
        if (folderId != null) {
            stmt.bindLong(18, folderId);
        }
    }

    @Override
    protected void attachEntity(Note entity) {
        // Runs the inherited attach step first, then passes this DAO's session to the note.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of the block that starts at offset, matching the Id ordinal. A NULL
        // id reads as null rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Note readEntity(Cursor cursor, int offset) {
        // Builds a new Note from the 18 columns starting at offset and turns each SQL NULL into a
        // null field; offset is non-zero when the row is part of a joined result. The DATE column
        // is wrapped as NonUTCDate so the JSON layer treats it as local time, while DIARY_DATE and
        // UPDATED_AT become plain Dates.
        Note entity = new Note( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // comment
            cursor.isNull(offset + 2) ? null : new NonUTCDate(cursor.getLong(offset + 2)), // date
            cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0, // favourite
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // htmlText
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // text
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // title
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // type
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // diaryDate
            cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9), // groupId
            cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10), // studentGroupId
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // eventId
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // guid
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // counterLastupdate
            cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14), // deleted
            cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)), // updatedAt
            cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0, // isTemplate
            cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17) // folderId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Note entity, int offset) {
        // Overwrites every field of an existing note in place from the same column layout, as a
        // refresh needs. A field is set to null where its column is NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setComment(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // Uses the same NonUTCDate wrapping as the constructor path, so a refreshed note keeps the
        // local-time type for its date.
        entity.setDate(cursor.isNull(offset + 2) ? null : new NonUTCDate(cursor.getLong(offset + 2)));
        entity.setFavourite(cursor.isNull(offset + 3) ? null : cursor.getShort(offset + 3) != 0);
        entity.setHtmlText(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setText(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setTitle(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setDiaryDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setGroupId(cursor.isNull(offset + 9) ? null : cursor.getLong(offset + 9));
        entity.setStudentGroupId(cursor.isNull(offset + 10) ? null : cursor.getLong(offset + 10));
        entity.setEventId(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setGuid(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCounterLastupdate(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setDeleted(cursor.isNull(offset + 14) ? null : cursor.getInt(offset + 14));
        entity.setUpdatedAt(cursor.isNull(offset + 15) ? null : new java.util.Date(cursor.getLong(offset + 15)));
        entity.setIsTemplate(cursor.isNull(offset + 16) ? null : cursor.getShort(offset + 16) != 0);
        entity.setFolderId(cursor.isNull(offset + 17) ? null : cursor.getLong(offset + 17));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Note entity, long rowId) {
        // Copies the row id SQLite generated on insert into the note, so later updates and deletes
        // target that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Note entity) {
        // A null entity yields a null key instead of a NullPointerException.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the library rewrite the rows of stored notes on update.
        return true;
    }
  
    /** Internal query to resolve the "noteList" to-many relationship of Event. */
    public List<Note> _queryEvent_NoteList(Long eventId) {
        // Only the one-time construction is synchronized. The built query is then shared, and each
        // thread works on its own copy.
        synchronized (this) {
            if (event_NoteListQuery == null) {
                QueryBuilder<Note> queryBuilder = queryBuilder();
                // The null is a placeholder for parameter 0, which setParameter replaces on every
                // call.
                queryBuilder.where(Properties.EventId.eq(null));
                event_NoteListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy owned by this thread, so setting the parameter cannot
        // disturb a call running on another thread. For example, _queryEvent_NoteList(7L) lists
        // the notes whose EVENT_ID is 7.
        Query<Note> query = event_NoteListQuery.forCurrentThread();
        query.setParameter(0, eventId);
        return query.list();
    }
  
    /** Internal query to resolve the "noteList" to-many relationship of Folder. */
    public List<Note> _queryFolder_NoteList(Long folderId) {
        // Same lazy, per-thread pattern as _queryEvent_NoteList, here filtering on FOLDER_ID.
        synchronized (this) {
            if (folder_NoteListQuery == null) {
                QueryBuilder<Note> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.FolderId.eq(null));
                folder_NoteListQuery = queryBuilder.build();
            }
        }
        Query<Note> query = folder_NoteListQuery.forCurrentThread();
        query.setParameter(0, folderId);
        return query.list();
    }
  
    /** Internal query to resolve the "noteList" to-many relationship of Group. */
    public List<Note> _queryGroup_NoteList(Long groupId) {
        // Same pattern, filtering on GROUP_ID.
        synchronized (this) {
            if (group_NoteListQuery == null) {
                QueryBuilder<Note> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.GroupId.eq(null));
                group_NoteListQuery = queryBuilder.build();
            }
        }
        Query<Note> query = group_NoteListQuery.forCurrentThread();
        query.setParameter(0, groupId);
        return query.list();
    }
  
    /** Internal query to resolve the "noteList" to-many relationship of StudentGroup. */
    public List<Note> _queryStudentGroup_NoteList(Long studentGroupId) {
        // Same pattern, filtering on STUDENT_GROUP_ID.
        synchronized (this) {
            if (studentGroup_NoteListQuery == null) {
                QueryBuilder<Note> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.StudentGroupId.eq(null));
                studentGroup_NoteListQuery = queryBuilder.build();
            }
        }
        Query<Note> query = studentGroup_NoteListQuery.forCurrentThread();
        query.setParameter(0, studentGroupId);
        return query.list();
    }

    /** Properties available in select for entity. */
    protected String getSelectDeep() {
        // Built once and cached. The daoSession getters for the four related DAOs must work at
        // this point.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Column blocks are appended in the order Note, Group, StudentGroup, Event, Folder,
            // under the aliases T and T0 to T3. loadCurrentDeep reads them back in exactly this
            // order, so reordering one requires changing the other.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getStudentGroupDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getEventDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T3", daoSession.getFolderDao().getAllColumns());
            builder.append(" FROM NOTE T");
            // LEFT JOINs keep a note whose foreign key is null or matches no row; the related
            // columns then come back as NULL.
            builder.append(" LEFT JOIN GROUPS T0 ON T.'GROUP_ID'=T0.'_id'");
            builder.append(" LEFT JOIN STUDENT_GROUP T1 ON T.'STUDENT_GROUP_ID'=T1.'_id'");
            builder.append(" LEFT JOIN EVENT T2 ON T.'EVENT_ID'=T2.'_id'");
            builder.append(" LEFT JOIN FOLDER T3 ON T.'FOLDER_ID'=T3.'_id'");
            // The trailing space lets callers append their WHERE clause directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected Note loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the note from the first block, then moves offset past each block in turn. For
        // example, Note has 18 columns, so the Group columns start at index 18, and StudentGroup
        // starts at 18 plus the Group column count.
        Note entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Group group = loadCurrentOther(daoSession.getGroupDao(), cursor, offset);
        entity.setGroup(group);
        offset += daoSession.getGroupDao().getAllColumns().length;

        StudentGroup studentGroup = loadCurrentOther(daoSession.getStudentGroupDao(), cursor, offset);
        entity.setStudentGroup(studentGroup);
        offset += daoSession.getStudentGroupDao().getAllColumns().length;

        Event event = loadCurrentOther(daoSession.getEventDao(), cursor, offset);
        entity.setEvent(event);
        offset += daoSession.getEventDao().getAllColumns().length;

        Folder folder = loadCurrentOther(daoSession.getFolderDao(), cursor, offset);
        entity.setFolder(folder);

        return entity;    
    }

    public Note loadDeep(Long key) {
        // Deep loading by key needs exactly one primary-key column. A null key returns null
        // without touching the database.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the key condition on alias T with a ? placeholder, which keyArray fills with the
        // key as text.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, and more than one row for a single key throws instead of picking
            // one.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes lock true here. loadAllDeepFromCursor passes false instead, because it
            // already holds the identity scope lock around its whole loop.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closes the cursor on every exit path, including the exception above.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new Note objects. */
    public List<Note> loadAllDeepFromCursor(Cursor cursor) {
        // The list capacity is the row count. An empty cursor returns an empty list without taking
        // any lock. The cursor is left open for the caller to close.
        int count = cursor.getCount();
        List<Note> list = new ArrayList<Note>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole batch and sized for count entries,
            // which is why each row is loaded with lock false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    list.add(loadCurrentDeep(cursor, false));
                } while (cursor.moveToNext());
            } finally {
                // Unlocking in finally means a failing row cannot leave the scope locked.
                if (identityScope != null) {
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<Note> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Same as loadAllDeepFromCursor, but closes the cursor even when loading throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<Note> queryDeep(String where, String... selectionArg) {
        // where is appended right after the cached SELECT, which ends in a space. It must
        // therefore start with its own keyword such as WHERE and refer to columns through the
        // aliases T and T0 to T3. Each ? in it takes the next selectionArg.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
