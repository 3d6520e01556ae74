/*
 * Maps Group objects to and from rows of the SQLite table Groups through the greenDAO base
 * classes. On writes, bindValues fills the compiled insert or update statement. On reads, readKey
 * and the two readEntity methods rebuild Group objects from a cursor, and the column order they
 * follow is the order of createTable and the ordinals in Properties. Two lazily built, cached
 * queries list groups by attendance mark type id or by folder id. The deep-load methods run one
 * LEFT JOIN select over MARK_TYPE and FOLDER, then split each joined row into a Group, its
 * MarkType and its Folder, using the session's MarkTypeDao and FolderDao.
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
import java.util.Date;
import java.util.List;

/**
 * Data access object for Group rows, keyed by the Long primary key held in the _id column.
 */
public class GroupDao extends AdditioBaseDao<Group, Long> {

    /**
     * Table name used by createTable, dropTable and the FROM clause of the deep select.
     */
    public static final String TABLENAME = "Groups";
    /**
     * Cached compiled query, built on first use inside _queryMarkType_GroupList under the lock on
     * this DAO, and reused afterwards with a new parameter value each call.
     */
    private Query<Group> markType_GroupListQuery;
    /**
     * Cached compiled query for folder lookups, built on first use the same way as
     * markType_GroupListQuery.
     */
    private Query<Group> folder_GroupListQuery;
    /**
     * Cached text of the joined SELECT built by getSelectDeep; null until the first deep query or
     * deep load.
     */
    private String selectDeep;
    /**
     * Session handed to each attached entity and used to reach MarkTypeDao and FolderDao during
     * deep loads; it stays null when the one-argument constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Leaves daoSession null, so attachEntity hands entities a null session, and the deep-load
     * methods, which call daoSession, fail with a NullPointerException.
     */
    public GroupDao(DaoConfig config) {
        super(config);
    }

    /**
     * Passes the session to the base class and also keeps it here, because attachEntity and the
     * deep-load methods read this field directly.
     */
    public GroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /**
     * Creates the Groups table with 37 columns, and _id is an auto-increment primary key; with
     * ifNotExists true the statement leaves an existing table alone instead of failing.
     */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order here, 0 to 36, must match the Properties ordinals, the bind indexes in
        // bindValues (ordinal plus one) and the cursor offsets in readEntity; dates are stored as
        // INTEGER millisecond values and booleans as INTEGER 0 or 1.
        db.execSQL("CREATE TABLE " + constraint + "'Groups' (" +
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'COLOR' TEXT," + // 1: color
                "'END_DATE' INTEGER," + // 2: endDate
                "'LAST_OPENED' INTEGER," + // 3: lastOpened
                "'POSITION' INTEGER," + // 4: position
                "'START_DATE' INTEGER," + // 5: startDate
                "'STATUS' INTEGER," + // 6: status
                "'SUBTITLE' TEXT," + // 7: subtitle
                "'TITLE' TEXT," + // 8: title
                "'CLASSROOM' TEXT," + // 9: classroom
                "'HIGHLIGHT' INTEGER," + // 10: highlight
                "'SHOW_STUDENTS_PICTURE' INTEGER," + // 11: showStudentsPicture
                "'IS_SAMPLE' INTEGER," + // 12: isSample
                "'ROW_HEIGHT' REAL," + // 13: rowHeight
                "'ROW_WIDTH' REAL," + // 14: rowWidth
                "'GUID' TEXT," + // 15: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 16: counterLastupdate
                "'DELETED' INTEGER," + // 17: deleted
                "'UPDATED_AT' INTEGER," + // 18: updatedAt
                "'SHOW_STUDENTS_SUBGROUP' INTEGER," + // 19: showStudentsSubgroup
                "'ROLE' INTEGER," + // 20: role
                "'SHOW_IN_CALENDAR' INTEGER," + // 21: showInCalendar
                "'IS_SHARED' INTEGER," + // 22: isShared
                "'ATTENDANCE_MARK_TYPE_ID' INTEGER," + // 23: attendanceMarkTypeId
                "'COMMUNICATIONS_STATUS' INTEGER," + // 24: communicationsStatus
                "'SKILLS_ENABLED' INTEGER," + // 25: skillsEnabled
                "'STANDARDS_ENABLED' INTEGER," + // 26: standardsEnabled
                "'COMMUNICATIONS_CONFIG' TEXT," + // 27: communicationsConfig
                "'OWNER_GUID' TEXT," + // 28: ownerGuid
                "'TREAT_EMPTY_AS_ZERO' INTEGER," + // 29: treatEmptyAsZero
                "'MIGRATED_6_0' INTEGER," + // 30: migrated_6_0
                "'SKILLS_AND_STANDARDS_CONFIG' TEXT," + // 31: skillsAndStandardsConfig
                "'COMMUNICATIONS_ATTENDANCE_MODE' INTEGER," + // 32: communicationsAttendanceMode
                "'COMMUNICATIONS_ATTENDANCE_VISIBILITY' INTEGER," + // 33: communicationsAttendanceVisibility
                "'GROUP_BASE_ID' INTEGER," + // 34: groupBaseId
                "'FOLDER_ID' INTEGER," + // 35: folderId
                "'SPECIFIC_SKILLS_ENABLED' INTEGER);"); // 36: specificSkillsEnabled
    }

    /**
     * Drops the Groups table; with ifExists false, SQLite raises an error when the table is
     * absent.
     */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'Groups'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, Group entity) {
        // A reused SQLiteStatement keeps its earlier bindings, so clearing them first makes every
        // field skipped below for being null go in as SQL NULL rather than the previous entity's
        // value.
        stmt.clearBindings();

        // Bind indexes are one-based, so each column's index is its Properties ordinal plus one;
        // the id, ordinal 0, binds at index 1, and a null id leaves the slot NULL so SQLite
        // assigns the next row id.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }

        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(2, color);
        }

        // Dates are stored as epoch milliseconds through getTime; readEntity reverses this by
        // wrapping the long in a date object again.
        java.util.Date endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(3, endDate.getTime());
        }

        java.util.Date lastOpened = entity.getLastOpened();
        if (lastOpened != null) {
            stmt.bindLong(4, lastOpened.getTime());
        }

        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(5, position);
        }

        java.util.Date startDate = entity.getStartDate();
        if (startDate != null) {
            stmt.bindLong(6, startDate.getTime());
        }

        Integer status = entity.getStatus();
        if (status != null) {
            stmt.bindLong(7, status);
        }

        String subtitle = entity.getSubtitle();
        if (subtitle != null) {
            stmt.bindString(8, subtitle);
        }

        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(9, title);
        }

        String classroom = entity.getClassroom();
        if (classroom != null) {
            stmt.bindString(10, classroom);
        }

        // Booleans are written as 1 for true and 0 for false; readEntity turns any non-zero value
        // back into true.
        Boolean highlight = entity.getHighlight();
        if (highlight != null) {
            stmt.bindLong(11, highlight ? 1L : 0L);
        }

        Boolean showStudentsPicture = entity.getShowStudentsPicture();
        if (showStudentsPicture != null) {
            stmt.bindLong(12, showStudentsPicture ? 1L : 0L);
        }

        Boolean isSample = entity.getIsSample();
        if (isSample != null) {
            stmt.bindLong(13, isSample ? 1L : 0L);
        }

        // Row height and row width are the only REAL columns, so they are bound with bindDouble
        // rather than bindLong.
        Double rowHeight = entity.getRowHeight();
        if (rowHeight != null) {
            stmt.bindDouble(14, rowHeight);
        }

        Double rowWidth = entity.getRowWidth();
        if (rowWidth != null) {
            stmt.bindDouble(15, rowWidth);
        }

        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(16, guid);
        }

        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(17, counterLastupdate);
        }

        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(18, deleted);
        }

        java.util.Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(19, updatedAt.getTime());
        }

        Boolean showStudentsSubgroup = entity.getShowStudentsSubgroup();
        if (showStudentsSubgroup != null) {
            stmt.bindLong(20, showStudentsSubgroup ? 1L : 0L);
        }

        Integer role = entity.getRole();
        if (role != null) {
            stmt.bindLong(21, role);
        }

        Boolean showInCalendar = entity.getShowInCalendar();
        if (showInCalendar != null) {
            stmt.bindLong(22, showInCalendar ? 1L : 0L);
        }

        Boolean isShared = entity.getIsShared();
        if (isShared != null) {
            stmt.bindLong(23, isShared ? 1L : 0L);
        }

        Long attendanceMarkTypeId = entity.getAttendanceMarkTypeId();
        if (attendanceMarkTypeId != null) {
            stmt.bindLong(24, attendanceMarkTypeId);
        }

        Integer communicationsStatus = entity.getCommunicationsStatus();
        if (communicationsStatus != null) {
            stmt.bindLong(25, communicationsStatus);
        }

        Boolean skillsEnabled = entity.getSkillsEnabled();
        if (skillsEnabled != null) {
            stmt.bindLong(26, skillsEnabled ? 1L : 0L);
        }

        Boolean standardsEnabled = entity.getStandardsEnabled();
        if (standardsEnabled != null) {
            stmt.bindLong(27, standardsEnabled ? 1L : 0L);
        }

        String communicationsConfig = entity.getCommunicationsConfig();
        if (communicationsConfig != null) {
            stmt.bindString(28, communicationsConfig);
        }

        String ownerGuid = entity.getOwnerGuid();
        if (ownerGuid != null) {
            stmt.bindString(29, ownerGuid);
        }

        Boolean treatEmptyAsZero = entity.getTreatEmptyAsZero();
        if (treatEmptyAsZero != null) {
            stmt.bindLong(30, treatEmptyAsZero ? 1L : 0L);
        }

        Boolean migrated_6_0 = entity.getMigrated_6_0();
        if (migrated_6_0 != null) {
            stmt.bindLong(31, migrated_6_0 ? 1L : 0L);
        }

        String skillsAndStandardsConfig = entity.getSkillsAndStandardsConfig();
        if (skillsAndStandardsConfig != null) {
            stmt.bindString(32, skillsAndStandardsConfig);
        }

        Integer communicationsAttendanceMode = entity.getCommunicationsAttendanceMode();
        if (communicationsAttendanceMode != null) {
            stmt.bindLong(33, communicationsAttendanceMode);
        }

        Integer communicationsAttendanceVisibility = entity.getCommunicationsAttendanceVisibility();
        if (communicationsAttendanceVisibility != null) {
            stmt.bindLong(34, communicationsAttendanceVisibility);
        }

        Long groupBaseId = entity.getGroupBaseId();
        if (groupBaseId != null) {
            stmt.bindLong(35, groupBaseId);
        }

        Long folderId = entity.getFolderId();
        if (folderId != null) {
            stmt.bindLong(36, folderId);
        }

        // The final column, ordinal 36, binds at index 37, which matches the 37 columns declared
        // in createTable.
        Boolean specificSkillsEnabled = entity.getSpecificSkillsEnabled();
        if (specificSkillsEnabled != null) {
            stmt.bindLong(37, specificSkillsEnabled ? 1L : 0L);
        }
    }

    @Override
    protected void attachEntity(Group entity) {
        // After the base class attaches the entity, the session held by this DAO is stored on it;
        // with the one-argument constructor that session is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the _id column at the given offset and returns null for a SQL NULL instead of the
        // 0 that getLong would give.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public Group readEntity(Cursor cursor, int offset) {
        Object planningTemplateFilter = Group.planningTemplateFilter;
        // Constructor arguments follow column order, read at offset plus ordinal; endDate and
        // startDate are built as NonUTCDate, while lastOpened and updatedAt are plain
        // java.util.Date, and booleans come from getShort compared with zero.
        Group entity = new Group(
                cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // color
                cursor.isNull(offset + 2) ? null : new NonUTCDate(cursor.getLong(offset + 2)), // endDate
                cursor.isNull(offset + 3) ? null : new java.util.Date(cursor.getLong(offset + 3)), // lastOpened
                cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // position
                cursor.isNull(offset + 5) ? null : new NonUTCDate(cursor.getLong(offset + 5)), // startDate
                cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // status
                cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // subtitle
                cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // title
                cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // classroom
                cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // highlight
                cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0, // showStudentsPicture
                cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // isSample
                cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13), // rowHeight
                cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14), // rowWidth
                cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // guid
                cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // counterLastupdate
                cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // deleted
                cursor.isNull(offset + 18) ? null : new java.util.Date(cursor.getLong(offset + 18)), // updatedAt
                cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0, // showStudentsSubgroup
                cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // role
                cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0, // showInCalendar
                cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // isShared
                cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23), // attendanceMarkTypeId
                cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24), // communicationsStatus
                cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0, // skillsEnabled
                cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0, // standardsEnabled
                cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27), // communicationsConfig
                cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // ownerGuid
                cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // treatEmptyAsZero
                cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0, // migrated_6_0
                cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31), // skillsAndStandardsConfig
                cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32), // communicationsAttendanceMode
                cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33), // communicationsAttendanceVisibility
                cursor.isNull(offset + 34) ? null : cursor.getLong(offset + 34), // groupBaseId
                cursor.isNull(offset + 35) ? null : cursor.getLong(offset + 35), // folderId
                cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0 // specificSkillsEnabled
        );
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Group entity, int offset) {
        // Refreshes an existing entity in place with the same column mapping as the
        // constructor-based readEntity, so both methods must change together when a column is
        // added or moved.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setColor(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        // As in the constructor-based read, the start and end dates become NonUTCDate objects
        // while the other date columns stay java.util.Date.
        entity.setEndDate(cursor.isNull(offset + 2) ? null :new NonUTCDate(cursor.getLong(offset + 2)));
        entity.setLastOpened(cursor.isNull(offset + 3) ? null :new java.util.Date(cursor.getLong(offset + 3)));
        entity.setPosition(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setStartDate(cursor.isNull(offset + 5) ? null :new NonUTCDate(cursor.getLong(offset + 5)));
        entity.setStatus(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setSubtitle(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTitle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setClassroom(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // A stored 0 reads back as false, any other integer as true, and NULL as null, so the
        // three-state Boolean survives a round trip through bindValues.
        entity.setHighlight(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setShowStudentsPicture(cursor.isNull(offset + 11) ? null : cursor.getShort(offset + 11) != 0);
        entity.setIsSample(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setRowHeight(cursor.isNull(offset + 13) ? null : cursor.getDouble(offset + 13));
        entity.setRowWidth(cursor.isNull(offset + 14) ? null : cursor.getDouble(offset + 14));
        entity.setGuid(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setCounterLastupdate(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setDeleted(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setUpdatedAt(cursor.isNull(offset + 18) ? null :new java.util.Date(cursor.getLong(offset + 18)));
        entity.setShowStudentsSubgroup(cursor.isNull(offset + 19) ? null : cursor.getShort(offset + 19) != 0);
        entity.setRole(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setShowInCalendar(cursor.isNull(offset + 21) ? null : cursor.getShort(offset + 21) != 0);
        entity.setIsShared(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setAttendanceMarkTypeId(cursor.isNull(offset + 23) ? null : cursor.getLong(offset + 23));
        entity.setCommunicationsStatus(cursor.isNull(offset + 24) ? null : cursor.getInt(offset + 24));
        entity.setSkillsEnabled(cursor.isNull(offset + 25) ? null : cursor.getShort(offset + 25) != 0);
        entity.setStandardsEnabled(cursor.isNull(offset + 26) ? null : cursor.getShort(offset + 26) != 0);
        entity.setCommunicationsConfig(cursor.isNull(offset + 27) ? null : cursor.getString(offset + 27));
        entity.setOwnerGuid(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setTreatEmptyAsZero(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setMigrated_6_0(cursor.isNull(offset + 30) ? null : cursor.getShort(offset + 30) != 0);
        entity.setSkillsAndStandardsConfig(cursor.isNull(offset + 31) ? null : cursor.getString(offset + 31));
        entity.setCommunicationsAttendanceMode(cursor.isNull(offset + 32) ? null : cursor.getInt(offset + 32));
        entity.setCommunicationsAttendanceVisibility(cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33));
        entity.setGroupBaseId(cursor.isNull(offset + 34) ? null : cursor.getLong(offset + 34));
        entity.setFolderId(cursor.isNull(offset + 35) ? null : cursor.getLong(offset + 35));
        entity.setSpecificSkillsEnabled(cursor.isNull(offset + 36) ? null : cursor.getShort(offset + 36) != 0);

    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Group entity, long rowId) {
        // Copies the row id that SQLite returned for the insert into the entity, so an entity
        // inserted with a null id gets its new key.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(Group entity) {
        // A null entity yields a null key instead of throwing.
        if (entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /**
     * Properties of entity Group.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property carries its ordinal, Java type, field name, primary-key flag and column
         * name; only Id is marked as the primary key, and its column is _id.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Color = new Property(1, String.class, "color", false, "COLOR");
        public final static Property EndDate = new Property(2, java.util.Date.class, "endDate", false, "END_DATE");
        public final static Property LastOpened = new Property(3, java.util.Date.class, "lastOpened", false, "LAST_OPENED");
        public final static Property Position = new Property(4, Integer.class, "position", false, "POSITION");
        public final static Property StartDate = new Property(5, java.util.Date.class, "startDate", false, "START_DATE");
        public final static Property Status = new Property(6, Integer.class, "status", false, "STATUS");
        public final static Property Subtitle = new Property(7, String.class, "subtitle", false, "SUBTITLE");
        public final static Property Title = new Property(8, String.class, "title", false, "TITLE");
        public final static Property Classroom = new Property(9, String.class, "classroom", false, "CLASSROOM");
        public final static Property Highlight = new Property(10, Boolean.class, "highlight", false, "HIGHLIGHT");
        public final static Property ShowStudentsPicture = new Property(11, Boolean.class, "showStudentsPicture", false, "SHOW_STUDENTS_PICTURE");
        public final static Property IsSample = new Property(12, Boolean.class, "isSample", false, "IS_SAMPLE");
        public final static Property RowHeight = new Property(13, Double.class, "rowHeight", false, "ROW_HEIGHT");
        public final static Property RowWidth = new Property(14, Double.class, "rowWidth", false, "ROW_WIDTH");
        public final static Property Guid = new Property(15, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(16, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        public final static Property Deleted = new Property(17, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(18, java.util.Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property ShowStudentsSubgroup = new Property(19, Boolean.class, "showStudentsSubgroup", false, "SHOW_STUDENTS_SUBGROUP");
        public final static Property Role = new Property(20, Integer.class, "role", false, "ROLE");
        public final static Property ShowInCalendar = new Property(21, Boolean.class, "showInCalendar", false, "SHOW_IN_CALENDAR");
        public final static Property IsShared = new Property(22, Boolean.class, "isShared", false, "IS_SHARED");
        public final static Property AttendanceMarkTypeId = new Property(23, Long.class, "attendanceMarkTypeId", false, "ATTENDANCE_MARK_TYPE_ID");
        public final static Property CommunicationsStatus = new Property(24, Integer.class, "communicationsStatus", false, "COMMUNICATIONS_STATUS");
        public final static Property SkillsEnabled = new Property(25, Boolean.class, "skillsEnabled", false, "SKILLS_ENABLED");
        public final static Property StandardsEnabled = new Property(26, Boolean.class, "standardsEnabled", false, "STANDARDS_ENABLED");
        public final static Property CommunicationsConfig = new Property(27, String.class, "communicationsConfig", false, "COMMUNICATIONS_CONFIG");
        public final static Property OwnerGuid = new Property(28, String.class, "ownerGuid", false, "OWNER_GUID");
        public final static Property TreatEmptyAsZero = new Property(29, Boolean.class, "treatEmptyAsZero", false, "TREAT_EMPTY_AS_ZERO");
        public final static Property Migrated_6_0 = new Property(30, Boolean.class, "migrated_6_0", false, "MIGRATED_6_0");
        public final static Property SkillsAndStandardsConfig = new Property(31, String.class, "skillsAndStandardsConfig", false, "SKILLS_AND_STANDARDS_CONFIG");
        public final static Property CommunicationsAttendanceMode = new Property(32, Integer.class, "communicationsAttendanceMode", false, "COMMUNICATIONS_ATTENDANCE_MODE");
        public final static Property CommunicationsAttendanceVisibility = new Property(33, Integer.class, "communicationsAttendanceVisibility", false, "COMMUNICATIONS_ATTENDANCE_VISIBILITY");
        public final static Property GroupBaseId = new Property(34, Long.class, "groupBaseId", false, "GROUP_BASE_ID");
        public final static Property FolderId = new Property(35, Long.class, "folderId", false, "FOLDER_ID");
        /**
         * The ordinals 0 to 36 here are the offsets readEntity adds to its cursor offset, so
         * reordering them without changing createTable breaks reads and writes.
         */
        public final static Property SpecificSkillsEnabled = new Property(36, Boolean.class, "specificSkillsEnabled", false, "SPECIFIC_SKILLS_ENABLED");

    }


    /** Internal query returning the groups that use the given attendance mark type. */
    public List<Group> _queryMarkType_GroupList(Long attendanceMarkTypeId) {
        // Locking on this DAO ensures that two threads calling at the same time build the shared
        // query only once.
        synchronized (this) {
            if (markType_GroupListQuery == null) {
                QueryBuilder<Group> queryBuilder = queryBuilder();
                // The null passed to eq only reserves parameter slot 0; the actual id is supplied
                // per call through setParameter.
                queryBuilder.where(Properties.AttendanceMarkTypeId.eq(null));
                markType_GroupListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a copy of the query for the calling thread, so setting the
        // parameter here does not change what another thread's call sees.
        Query<Group> query = markType_GroupListQuery.forCurrentThread();
        // The returned list has the groups whose ATTENDANCE_MARK_TYPE_ID equals the argument, and
        // an id that no group uses gives an empty list.
        query.setParameter(0, attendanceMarkTypeId);
        return query.list();
    }

    /** Internal query returning the groups in the given folder. */
    public List<Group> _queryFolder_GroupList(Long folderId) {
        synchronized (this) {
            if (folder_GroupListQuery == null) {
                QueryBuilder<Group> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.FolderId.eq(null));
                folder_GroupListQuery = queryBuilder.build();
            }
        }
        Query<Group> query = folder_GroupListQuery.forCurrentThread();
        query.setParameter(0, folderId);
        return query.list();
    }

    @Override
    protected boolean isEntityUpdateable() {
        // Returning true tells the base class that existing Group rows may be updated, not only
        // inserted or deleted.
        return true;
    }

    /** Reads the row the cursor is currently pointing at as an entity graph. */
    protected com.melsavik.model.Group loadCurrentDeep(Cursor cursor, boolean lock) {
        // The joined row holds the Group columns first, then the MarkType columns, then the Folder
        // columns, which is the order that getSelectDeep lists them in.
        com.melsavik.model.Group entity = loadCurrent(cursor, 0, lock);
        // The MarkType columns start right after the Group columns; with 37 Group columns the
        // first MarkType column is at index 37.
        int offset = getAllColumns().length;

        MarkType markType = loadCurrentOther(daoSession.getMarkTypeDao(), cursor, offset);
        entity.setMarkType(markType);
        // The offset moves past all MarkType columns, so the Folder read starts at 37 plus the
        // MarkType column count.
        offset += daoSession.getMarkTypeDao().getAllColumns().length;

        Folder folder = loadCurrentOther(daoSession.getFolderDao(), cursor, offset);
        entity.setFolder(folder);
        return entity;
    }


    /** Reads all available rows from the given cursor as a list of entity graphs. Does not close the cursor. */
    public List<com.melsavik.model.Group> loadAllDeepFromCursor(Cursor cursor) {
        // The list is sized to the cursor's row count up front, and an empty cursor returns this
        // empty list without locking the identity scope.
        int count = cursor.getCount();
        List<com.melsavik.model.Group> list = new ArrayList<>(count);
        
        if (cursor.moveToFirst()) {
            // The identity scope is locked once for the whole loop and given room for count
            // entries, so each row load can skip its own locking.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            try {
                do {
                    // Passes false for lock because the identity scope lock, when a scope exists,
                    // is already held around this loop.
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

    protected List<com.melsavik.model.Group> loadDeepAllAndCloseCursor(Cursor cursor) {
        try {
            // The finally block closes the cursor even when reading a row throws, while
            // loadAllDeepFromCursor alone leaves closing to its caller.
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<com.melsavik.model.Group> queryDeep(String where, String... selectionArg) {
        // The where text is appended directly after the joined select, so it must start with its
        // own keyword, such as WHERE or ORDER BY, and use the aliases T, T0 and T1; selectionArg
        // values fill its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
    protected String getSelectDeep() {
        // The select text is built on the first call and cached in selectDeep, since the column
        // lists of the three DAOs do not change.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');

            SqlUtils.appendColumns(builder, "T0", daoSession.getMarkTypeDao().getAllColumns());
            builder.append(',');

            SqlUtils.appendColumns(builder, "T1", daoSession.getFolderDao().getAllColumns());
            // Each LEFT JOIN keeps a group that has no matching mark type or folder, and the
            // joined columns for that table then come back as NULL.
            builder.append(" FROM Groups T");
            builder.append(" LEFT JOIN MARK_TYPE T0 ON T.'ATTENDANCE_MARK_TYPE_ID'=T0.'_id'");
            builder.append(" LEFT JOIN FOLDER T1 ON T.'FOLDER_ID'=T1.'_id'");

            // The trailing space lets callers append WHERE or another clause without it running
            // into the last join condition.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    

    /** Reads a row as an entity graph. */
    public com.melsavik.model.Group loadDeep(Long key) {
        // assertSinglePk rejects the call unless the table has exactly one primary key column,
        // because the key is matched against a single value below.
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string selection argument for the ? placeholder that
        // appendColumnsEqValue writes for the _id column.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                // More than one matching row for a single key is treated as an error and reported
                // with the row count, while zero rows return null above.
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Passes true for lock because this single-row read holds no identity scope lock of
            // its own.
            return loadCurrentDeep(cursor, true);
        } finally {
            // The cursor is closed on every path, including the null return and the exception
            // above.
            cursor.close();
        }
    }
     
}
