/*
 * Maps ColumnConfig objects to rows of the COLUMN_CONFIG SQLite table and back, on top of
 * greenDAO's DAO base. Each of the 41 columns has a fixed ordinal that ties four things together:
 * its Properties entry, its place in CREATE TABLE, its 1-based bind index in bindValues (ordinal
 * plus one) and its cursor offset in both readEntity methods. A column added or moved must change
 * all four in step. Four relation queries fetch ColumnConfig lists by tab, mark type, rubric or
 * parent. Each is built once on first use and then reused per thread. Deep loads join the table
 * with its tab, mark type, rubric and parent rows in one SELECT and split each cursor row by
 * column offsets; they need the DaoSession passed to the two-argument constructor.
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
 * DAO for table "COLUMN_CONFIG".
*/
public class ColumnConfigDao extends AdditioBaseDao<ColumnConfig, Long> {

    /**
     * Table name used in SQL; createTable, dropTable and the joined SELECT spell the same name
     * inline, so a rename has to change those strings too.
     */
    public static final String TABLENAME = "COLUMN_CONFIG";

    /**
     * Properties of entity ColumnConfig.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property gives ordinal, Java type, field name, primary-key flag and column name;
         * only Id is the primary key. The ordinal equals the entity's cursor offset, and
         * bindValues uses ordinal plus one: Color has ordinal 2, is read at offset + 2 and bound
         * at index 3.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property AddAverageRow = new Property(1, Boolean.class, "addAverageRow", false, "ADD_AVERAGE_ROW");
        public final static Property Color = new Property(2, String.class, "color", false, "COLOR");
        public final static Property DefaultValue = new Property(3, String.class, "defaultValue", false, "DEFAULT_VALUE");
        public final static Property DefaultNumericValue = new Property(4, Double.class, "defaultNumericValue", false, "DEFAULT_NUMERIC_VALUE");
        public final static Property Formula = new Property(5, String.class, "formula", false, "FORMULA");
        public final static Property Hidden = new Property(6, Boolean.class, "hidden", false, "HIDDEN");
        public final static Property IsCalculatedColumn = new Property(7, Boolean.class, "isCalculatedColumn", false, "IS_CALCULATED_COLUMN");
        public final static Property Position = new Property(8, Integer.class, "position", false, "POSITION");
        public final static Property Subtitle1 = new Property(9, String.class, "subtitle1", false, "SUBTITLE1");
        public final static Property Subtitle2 = new Property(10, String.class, "subtitle2", false, "SUBTITLE2");
        public final static Property Title = new Property(11, String.class, "title", false, "TITLE");
        public final static Property Width = new Property(12, Double.class, "width", false, "WIDTH");
        /**
         * Date-typed properties such as this one are stored in INTEGER columns as epoch
         * milliseconds, not as text.
         */
        public final static Property AssistanceDate = new Property(13, java.util.Date.class, "assistanceDate", false, "ASSISTANCE_DATE");
        public final static Property MarkTypeId = new Property(14, Long.class, "markTypeId", false, "MARK_TYPE_ID");
        /**
         * TabId alone uses the primitive long type, matching the NOT NULL TAB_ID column. It is the
         * only field that bindValues always binds and that readEntity reads without an isNull
         * check.
         */
        public final static Property TabId = new Property(15, long.class, "tabId", false, "TAB_ID");
        public final static Property RoundingMode = new Property(16, Integer.class, "roundingMode", false, "ROUNDING_MODE");
        public final static Property RoundingDecimal = new Property(17, Integer.class, "roundingDecimal", false, "ROUNDING_DECIMAL");
        public final static Property Guid = new Property(18, String.class, "guid", false, "GUID");
        public final static Property CounterLastupdate = new Property(19, Integer.class, "counterLastupdate", false, "COUNTER_LASTUPDATE");
        /**
         * Deleted is an Integer rather than a Boolean, so it is bound and read as a plain number
         * instead of being mapped to 1 or 0.
         */
        public final static Property Deleted = new Property(20, Integer.class, "deleted", false, "DELETED");
        public final static Property UpdatedAt = new Property(21, Date.class, "updatedAt", false, "UPDATED_AT");
        public final static Property UseRoundedValueInFormula = new Property(22, Boolean.class, "useRoundedValueInFormula", false, "USE_ROUNDED_VALUE_IN_FORMULA");
        public final static Property PositiveNegativeInterval = new Property(23, Double.class, "positiveNegativeInterval", false, "POSITIVE_NEGATIVE_INTERVAL");
        public final static Property CalculatedAttendanceStartDate = new Property(24, java.util.Date.class, "calculatedAttendanceStartDate", false, "CALCULATED_ATTENDANCE_START_DATE");
        public final static Property CalculatedAttendanceEndDate = new Property(25, java.util.Date.class, "calculatedAttendanceEndDate", false, "CALCULATED_ATTENDANCE_END_DATE");
        public final static Property CalculatedAttendanceMinValue = new Property(26, Double.class, "calculatedAttendanceMinValue", false, "CALCULATED_ATTENDANCE_MIN_VALUE");
        public final static Property CalculatedAttendanceMaxValue = new Property(27, Double.class, "calculatedAttendanceMaxValue", false, "CALCULATED_ATTENDANCE_MAX_VALUE");
        public final static Property CalculatedAttendanceSelectedOptions = new Property(28, String.class, "calculatedAttendanceSelectedOptions", false, "CALCULATED_ATTENDANCE_SELECTED_OPTIONS");
        public final static Property ShowMaxValue = new Property(29, Boolean.class, "showMaxValue", false, "SHOW_MAX_VALUE");
        public final static Property MaxValue = new Property(30, Double.class, "maxValue", false, "MAX_VALUE");
        public final static Property UseConditionalValueInFormula = new Property(31, Boolean.class, "useConditionalValueInFormula", false, "USE_CONDITIONAL_VALUE_IN_FORMULA");
        public final static Property RubricId = new Property(32, Long.class, "rubricId", false, "RUBRIC_ID");
        public final static Property VirtualMarkTypeType = new Property(33, Integer.class, "virtualMarkTypeType", false, "VIRTUAL_MARK_TYPE_TYPE");
        public final static Property Type = new Property(34, Integer.class, "type", false, "TYPE");
        public final static Property IsLocked = new Property(35, Boolean.class, "isLocked", false, "IS_LOCKED");
        public final static Property LockStartDate = new Property(36, Date.class, "lockStartDate", false, "LOCK_START_DATE");
        public final static Property ParentColumnConfigId = new Property(37, Long.class, "parentColumnConfigId", false, "PARENT_COLUMN_CONFIG_ID");
        public final static Property Folded = new Property(38, Boolean.class, "folded", false, "FOLDED");
        public final static Property Visibility = new Property(39, Integer.class, "visibility", false, "VISIBILITY");
        public final static Property QuizGuid = new Property(40, String.class, "quizGuid", false, "QUIZ_GUID");
    }

    /**
     * Session handed to every attached entity and used to reach the related DAOs for deep loads;
     * it stays null when the single-argument constructor is used.
     */
    private DaoSession daoSession;

    /**
     * Relation queries are built lazily on first call and cached here, one per relation, with the
     * build guarded by synchronizing on this DAO.
     */
    private Query<ColumnConfig> tab_ColumnConfigListQuery;
    private Query<ColumnConfig> markType_ColumnConfigListQuery;
    private Query<ColumnConfig> rubric_ColumnConfigListQuery;
    private Query<ColumnConfig> columnConfig_ColumnConfigListQuery;

    /**
     * Leaves daoSession null, so the deep-load methods, which dereference it, need the other
     * constructor.
     */
    public ColumnConfigDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Keeps its own reference to the session, besides passing it to the base class, for
     * attachEntity and the deep-load joins.
     */
    public ColumnConfigDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // The same IF NOT EXISTS prefix is reused for the GUID index below, so calling with
        // ifNotExists true on an existing database leaves both table and index as they are.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order here must match the Properties ordinals given in each trailing comment.
        // Declaring _id as INTEGER PRIMARY KEY AUTOINCREMENT lets SQLite assign the key when
        // bindValues leaves it unbound, and TAB_ID is the only NOT NULL data column.
        db.execSQL("CREATE TABLE " + constraint + "'COLUMN_CONFIG' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'ADD_AVERAGE_ROW' INTEGER," + // 1: addAverageRow
                "'COLOR' TEXT," + // 2: color
                "'DEFAULT_VALUE' TEXT," + // 3: defaultValue
                "'DEFAULT_NUMERIC_VALUE' REAL," + // 4: defaultNumericValue
                "'FORMULA' TEXT," + // 5: formula
                "'HIDDEN' INTEGER," + // 6: hidden
                "'IS_CALCULATED_COLUMN' INTEGER," + // 7: isCalculatedColumn
                "'POSITION' INTEGER," + // 8: position
                "'SUBTITLE1' TEXT," + // 9: subtitle1
                "'SUBTITLE2' TEXT," + // 10: subtitle2
                "'TITLE' TEXT," + // 11: title
                "'WIDTH' REAL," + // 12: width
                "'ASSISTANCE_DATE' INTEGER," + // 13: assistanceDate
                "'MARK_TYPE_ID' INTEGER," + // 14: markTypeId
                "'TAB_ID' INTEGER NOT NULL ," + // 15: tabId
                "'ROUNDING_MODE' INTEGER," + // 16: roundingMode
                "'ROUNDING_DECIMAL' INTEGER," + // 17: roundingDecimal
                "'GUID' TEXT," + // 18: guid
                "'COUNTER_LASTUPDATE' INTEGER," + // 19: counterLastupdate
                "'DELETED' INTEGER," + // 20: deleted
                "'UPDATED_AT' INTEGER," + // 21: updatedAt
                "'USE_ROUNDED_VALUE_IN_FORMULA' INTEGER," + // 22: useRoundedValueInFormula
                "'POSITIVE_NEGATIVE_INTERVAL' REAL," + // 23: positiveNegativeInterval
                "'CALCULATED_ATTENDANCE_START_DATE' INTEGER," + // 24: calculatedAttendanceStartDate
                "'CALCULATED_ATTENDANCE_END_DATE' INTEGER," + // 25: calculatedAttendanceEndDate
                "'CALCULATED_ATTENDANCE_MIN_VALUE' REAL," + // 26: calculatedAttendanceMinValue
                "'CALCULATED_ATTENDANCE_MAX_VALUE' REAL," + // 27: calculatedAttendanceMaxValue
                "'CALCULATED_ATTENDANCE_SELECTED_OPTIONS' TEXT," + // 28: calculatedAttendanceSelectedOptions
                "'SHOW_MAX_VALUE' INTEGER," + // 29: showMaxValue
                "'MAX_VALUE' REAL," + // 30: maxValue
                "'USE_CONDITIONAL_VALUE_IN_FORMULA' INTEGER," + // 31: useConditionalValueInFormula
                "'RUBRIC_ID' INTEGER," + // 32: rubricId
                "'VIRTUAL_MARK_TYPE_TYPE' INTEGER," + // 33: virtualMarkTypeType
                "'TYPE' INTEGER," + // 34: type
                "'IS_LOCKED' INTEGER," + // 35: isLocked
                "'LOCK_START_DATE' INTEGER," + // 36: lockStartDate
                "'PARENT_COLUMN_CONFIG_ID' INTEGER," + // 37: parentColumnConfigId
                "'FOLDED' INTEGER," + // 38: folded
                "'VISIBILITY' INTEGER," + // 39: visibility
                "'QUIZ_GUID' TEXT);"); // 40: quizGuid
        // Index on GUID speeds lookups by that column; it is not UNIQUE, so duplicate GUIDs are
        // accepted.
        db.execSQL("CREATE INDEX " + constraint + "IDX_COLUMN_CONFIG_GUID ON COLUMN_CONFIG" +
                " (GUID);");
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists false, dropping an absent table makes SQLite raise an error. The GUID
        // index needs no separate drop because SQLite removes a table's indexes along with it.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'COLUMN_CONFIG'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, ColumnConfig entity) {
        // The statement is reused across entities, and null fields below are skipped rather than
        // bound. Clearing first resets every parameter to NULL, so a skipped field is written as
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 NULL, which on insert lets SQLite pick the next
        // AUTOINCREMENT key; updateKeyAfterInsert then copies that key back onto the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Boolean addAverageRow = entity.getAddAverageRow();
        if (addAverageRow != null) {
            // Booleans are stored as 1 or 0; readEntity turns any non-zero value back into true.
            stmt.bindLong(2, addAverageRow ? 1L: 0L);
        }
 
        String color = entity.getColor();
        if (color != null) {
            stmt.bindString(3, color);
        }
 
        String defaultValue = entity.getDefaultValue();
        if (defaultValue != null) {
            stmt.bindString(4, defaultValue);
        }
 
        Double defaultNumericValue = entity.getDefaultNumericValue();
        if (defaultNumericValue != null) {
            stmt.bindDouble(5, defaultNumericValue);
        }
 
        String formula = entity.getFormula();
        if (formula != null) {
            stmt.bindString(6, formula);
        }
 
        Boolean hidden = entity.getHidden();
        if (hidden != null) {
            stmt.bindLong(7, hidden ? 1L: 0L);
        }
 
        Boolean isCalculatedColumn = entity.getIsCalculatedColumn();
        if (isCalculatedColumn != null) {
            stmt.bindLong(8, isCalculatedColumn ? 1L: 0L);
        }
 
        Integer position = entity.getPosition();
        if (position != null) {
            stmt.bindLong(9, position);
        }
 
        String subtitle1 = entity.getSubtitle1();
        if (subtitle1 != null) {
            stmt.bindString(10, subtitle1);
        }
 
        String subtitle2 = entity.getSubtitle2();
        if (subtitle2 != null) {
            stmt.bindString(11, subtitle2);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(12, title);
        }
 
        Double width = entity.getWidth();
        if (width != null) {
            stmt.bindDouble(13, width);
        }
 
        java.util.Date assistanceDate = entity.getAssistanceDate();
        if (assistanceDate != null) {
            // Dates are written as milliseconds since the epoch via getTime, the same number
            // readEntity passes to new Date.
            stmt.bindLong(14, assistanceDate.getTime());
        }
 
        Long markTypeId = entity.getMarkTypeId();
        if (markTypeId != null) {
            stmt.bindLong(15, markTypeId);
        }
        // Bound without a null check because TabId is declared with primitive long, so there is no
        // null case, and the column is NOT NULL.
        stmt.bindLong(16, entity.getTabId());
 
        Integer roundingMode = entity.getRoundingMode();
        if (roundingMode != null) {
            stmt.bindLong(17, roundingMode);
        }
 
        Integer roundingDecimal = entity.getRoundingDecimal();
        if (roundingDecimal != null) {
            stmt.bindLong(18, roundingDecimal);
        }
 
        String guid = entity.getGuid();
        if (guid != null) {
            stmt.bindString(19, guid);
        }
 
        Integer counterLastupdate = entity.getCounterLastupdate();
        if (counterLastupdate != null) {
            stmt.bindLong(20, counterLastupdate);
        }
 
        Integer deleted = entity.getDeleted();
        if (deleted != null) {
            stmt.bindLong(21, deleted);
        }
 
        Date updatedAt = entity.getUpdatedAt();
        if (updatedAt != null) {
            stmt.bindLong(22, updatedAt.getTime());
        }
 
        Boolean useRoundedValueInFormula = entity.getUseRoundedValueInFormula();
        if (useRoundedValueInFormula != null) {
            stmt.bindLong(23, useRoundedValueInFormula ? 1L: 0L);
        }
 
        Double positiveNegativeInterval = entity.getPositiveNegativeInterval();
        if (positiveNegativeInterval != null) {
            stmt.bindDouble(24, positiveNegativeInterval);
        }
 
        java.util.Date calculatedAttendanceStartDate = entity.getCalculatedAttendanceStartDate();
        if (calculatedAttendanceStartDate != null) {
            stmt.bindLong(25, calculatedAttendanceStartDate.getTime());
        }
 
        java.util.Date calculatedAttendanceEndDate = entity.getCalculatedAttendanceEndDate();
        if (calculatedAttendanceEndDate != null) {
            stmt.bindLong(26, calculatedAttendanceEndDate.getTime());
        }
 
        Double calculatedAttendanceMinValue = entity.getCalculatedAttendanceMinValue();
        if (calculatedAttendanceMinValue != null) {
            stmt.bindDouble(27, calculatedAttendanceMinValue);
        }
 
        Double calculatedAttendanceMaxValue = entity.getCalculatedAttendanceMaxValue();
        if (calculatedAttendanceMaxValue != null) {
            stmt.bindDouble(28, calculatedAttendanceMaxValue);
        }
 
        String calculatedAttendanceSelectedOptions = entity.getCalculatedAttendanceSelectedOptions();
        if (calculatedAttendanceSelectedOptions != null) {
            stmt.bindString(29, calculatedAttendanceSelectedOptions);
        }
 
        Boolean showMaxValue = entity.getShowMaxValue();
        if (showMaxValue != null) {
            stmt.bindLong(30, showMaxValue ? 1L: 0L);
        }
 
        Double maxValue = entity.getMaxValue();
        if (maxValue != null) {
            stmt.bindDouble(31, maxValue);
        }
 
        Boolean useConditionalValueInFormula = entity.getUseConditionalValueInFormula();
        if (useConditionalValueInFormula != null) {
            stmt.bindLong(32, useConditionalValueInFormula ? 1L: 0L);
        }
 
        Long rubricId = entity.getRubricId();
        if (rubricId != null) {
            stmt.bindLong(33, rubricId);
        }
 
        Integer virtualMarkTypeType = entity.getVirtualMarkTypeType();
        if (virtualMarkTypeType != null) {
            stmt.bindLong(34, virtualMarkTypeType);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(35, type);
        }
 
        Boolean isLocked = entity.getIsLocked();
        if (isLocked != null) {
            stmt.bindLong(36, isLocked ? 1L: 0L);
        }
 
        Date lockStartDate = entity.getLockStartDate();
        if (lockStartDate != null) {
            stmt.bindLong(37, lockStartDate.getTime());
        }
 
        Long parentColumnConfigId = entity.getParentColumnConfigId();
        if (parentColumnConfigId != null) {
            stmt.bindLong(38, parentColumnConfigId);
        }
 
        Boolean folded = entity.getFolded();
        if (folded != null) {
            stmt.bindLong(39, folded ? 1L: 0L);
        }
 
        Integer visibility = entity.getVisibility();
        if (visibility != null) {
            stmt.bindLong(40, visibility);
        }
 
        String quizGuid = entity.getQuizGuid();
        if (quizGuid != null) {
            // Index 41 is the last parameter, one past QuizGuid's ordinal 40; every field above
            // follows the same ordinal-plus-one rule.
            stmt.bindString(41, quizGuid);
        }
    }

    /** @inheritdoc */
    @Override
    protected void attachEntity(ColumnConfig entity) {
        // After the base class attaches the entity, this DAO's session is passed to it; with the
        // one-argument constructor that session is null.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is column 0 of this entity's block; a NULL _id gives a null key rather than 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ColumnConfig readEntity(Cursor cursor, int offset) {
        // Cursor offsets follow the Properties ordinals. The offset parameter lets this entity's
        // columns start partway through a wider row, as in the deep joins. Every nullable column
        // is checked with isNull first, so NULL becomes null rather than 0 or false. Booleans come
        // back true for any non-zero value, so a stored 1 reads as true.
        ColumnConfig entity = new ColumnConfig( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0, // addAverageRow
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // color
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // defaultValue
            cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4), // defaultNumericValue
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // formula
            cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0, // hidden
            cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0, // isCalculatedColumn
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // position
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // subtitle1
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // subtitle2
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // title
            cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12), // width
            cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)), // assistanceDate
            cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14), // markTypeId
            cursor.getLong(offset + 15), // tabId
            cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16), // roundingMode
            cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17), // roundingDecimal
            cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18), // guid
            cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19), // counterLastupdate
            cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20), // deleted
            cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)), // updatedAt
            cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0, // useRoundedValueInFormula
            cursor.isNull(offset + 23) ? null : cursor.getDouble(offset + 23), // positiveNegativeInterval
            cursor.isNull(offset + 24) ? null : new java.util.Date(cursor.getLong(offset + 24)), // calculatedAttendanceStartDate
            cursor.isNull(offset + 25) ? null : new java.util.Date(cursor.getLong(offset + 25)), // calculatedAttendanceEndDate
            cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26), // calculatedAttendanceMinValue
            cursor.isNull(offset + 27) ? null : cursor.getDouble(offset + 27), // calculatedAttendanceMaxValue
            cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28), // calculatedAttendanceSelectedOptions
            cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0, // showMaxValue
            cursor.isNull(offset + 30) ? null : cursor.getDouble(offset + 30), // maxValue
            cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0, // useConditionalValueInFormula
            cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32), // rubricId
            cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33), // virtualMarkTypeType
            cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34), // type
            cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0, // isLocked
            cursor.isNull(offset + 36) ? null : new Date(cursor.getLong(offset + 36)), // lockStartDate
            cursor.isNull(offset + 37) ? null : cursor.getLong(offset + 37), // parentColumnConfigId
            cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0, // folded
            cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39), // visibility
            cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40) // quizGuid
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ColumnConfig entity, int offset) {
        // Refreshes an existing instance in place, using the same offsets and null handling as the
        // constructor path above, so the two methods must be changed together when a column
        // changes.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setAddAverageRow(cursor.isNull(offset + 1) ? null : cursor.getShort(offset + 1) != 0);
        entity.setColor(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setDefaultValue(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setDefaultNumericValue(cursor.isNull(offset + 4) ? null : cursor.getDouble(offset + 4));
        entity.setFormula(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setHidden(cursor.isNull(offset + 6) ? null : cursor.getShort(offset + 6) != 0);
        entity.setIsCalculatedColumn(cursor.isNull(offset + 7) ? null : cursor.getShort(offset + 7) != 0);
        entity.setPosition(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setSubtitle1(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setSubtitle2(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setTitle(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setWidth(cursor.isNull(offset + 12) ? null : cursor.getDouble(offset + 12));
        entity.setAssistanceDate(cursor.isNull(offset + 13) ? null : new java.util.Date(cursor.getLong(offset + 13)));
        entity.setMarkTypeId(cursor.isNull(offset + 14) ? null : cursor.getLong(offset + 14));
        // Read without an isNull check, matching the NOT NULL TAB_ID column.
        entity.setTabId(cursor.getLong(offset + 15));
        entity.setRoundingMode(cursor.isNull(offset + 16) ? null : cursor.getInt(offset + 16));
        entity.setRoundingDecimal(cursor.isNull(offset + 17) ? null : cursor.getInt(offset + 17));
        entity.setGuid(cursor.isNull(offset + 18) ? null : cursor.getString(offset + 18));
        entity.setCounterLastupdate(cursor.isNull(offset + 19) ? null : cursor.getInt(offset + 19));
        entity.setDeleted(cursor.isNull(offset + 20) ? null : cursor.getInt(offset + 20));
        entity.setUpdatedAt(cursor.isNull(offset + 21) ? null : new java.util.Date(cursor.getLong(offset + 21)));
        entity.setUseRoundedValueInFormula(cursor.isNull(offset + 22) ? null : cursor.getShort(offset + 22) != 0);
        entity.setPositiveNegativeInterval(cursor.isNull(offset + 23) ? null : cursor.getDouble(offset + 23));
        entity.setCalculatedAttendanceStartDate(cursor.isNull(offset + 24) ? null : new java.util.Date(cursor.getLong(offset + 24)));
        entity.setCalculatedAttendanceEndDate(cursor.isNull(offset + 25) ? null : new java.util.Date(cursor.getLong(offset + 25)));
        entity.setCalculatedAttendanceMinValue(cursor.isNull(offset + 26) ? null : cursor.getDouble(offset + 26));
        entity.setCalculatedAttendanceMaxValue(cursor.isNull(offset + 27) ? null : cursor.getDouble(offset + 27));
        entity.setCalculatedAttendanceSelectedOptions(cursor.isNull(offset + 28) ? null : cursor.getString(offset + 28));
        entity.setShowMaxValue(cursor.isNull(offset + 29) ? null : cursor.getShort(offset + 29) != 0);
        entity.setMaxValue(cursor.isNull(offset + 30) ? null : cursor.getDouble(offset + 30));
        entity.setUseConditionalValueInFormula(cursor.isNull(offset + 31) ? null : cursor.getShort(offset + 31) != 0);
        entity.setRubricId(cursor.isNull(offset + 32) ? null : cursor.getLong(offset + 32));
        entity.setVirtualMarkTypeType(cursor.isNull(offset + 33) ? null : cursor.getInt(offset + 33));
        entity.setType(cursor.isNull(offset + 34) ? null : cursor.getInt(offset + 34));
        entity.setIsLocked(cursor.isNull(offset + 35) ? null : cursor.getShort(offset + 35) != 0);
        entity.setLockStartDate(cursor.isNull(offset + 36) ? null : new Date(cursor.getLong(offset + 36)));
        entity.setParentColumnConfigId(cursor.isNull(offset + 37) ? null : cursor.getLong(offset + 37));
        entity.setFolded(cursor.isNull(offset + 38) ? null : cursor.getShort(offset + 38) != 0);
        entity.setVisibility(cursor.isNull(offset + 39) ? null : cursor.getInt(offset + 39));
        entity.setQuizGuid(cursor.isNull(offset + 40) ? null : cursor.getString(offset + 40));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ColumnConfig entity, long rowId) {
        // Stores the SQLite row id as the entity's key. Because _id is declared INTEGER PRIMARY
        // KEY, it is the rowid, so the in-memory object and the row agree after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(ColumnConfig entity) {
        // A null entity yields a null key instead of throwing; an entity whose id was never set
        // also yields null.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true tells the base DAO that ColumnConfig instances may be changed and written
        // back.
        return true;
    }
    
    /** Internal query to resolve the "tab_ColumnConfigList" to-many relationship of Tab. */
    public List<ColumnConfig> _queryTab_ColumnConfigList(long tabId) {
        // The query is built at most once, and synchronizing on the DAO keeps two threads from
        // building it at the same time. The eq(null) condition is a placeholder whose value is set
        // on each call below.
        synchronized (this) {
            if (tab_ColumnConfigListQuery == null) {
                QueryBuilder<ColumnConfig> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.TabId.eq(null));
                // Results are sorted by POSITION, with GUID breaking ties. Positions 2, 1, 1 with
                // GUIDs b, c, a come back as 1/a, 1/c, 2/b. SQLite sorts a NULL POSITION before
                // any number.
                queryBuilder.orderRaw("POSITION ASC,GUID ASC");
                tab_ColumnConfigListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance for the calling thread, so the cached query
        // can be shared across threads while each thread sets its parameter on its own copy.
        Query<ColumnConfig> query = tab_ColumnConfigListQuery.forCurrentThread();
        // Parameter 0 is the single placeholder from the where condition above, and the tab id
        // replaces it.
        query.setParameter(0, tabId);
        return query.list();
    }

    /** Internal query to resolve the "markType_ColumnConfigList" to-many relationship of MarkType. */
    public List<ColumnConfig> _queryMarkType_ColumnConfigList(Long markTypeId) {
        // Same build-once pattern as the tab query, filtering on MARK_TYPE_ID and using the same
        // POSITION-then-GUID order.
        synchronized (this) {
            if (markType_ColumnConfigListQuery == null) {
                QueryBuilder<ColumnConfig> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MarkTypeId.eq(null));
                queryBuilder.orderRaw("POSITION ASC,GUID ASC");
                markType_ColumnConfigListQuery = queryBuilder.build();
            }
        }
        Query<ColumnConfig> query = markType_ColumnConfigListQuery.forCurrentThread();
        // The mark type id fills parameter 0, the one placeholder of the cached where condition.
        query.setParameter(0, markTypeId);
        return query.list();
    }

    /** Internal query to resolve the "rubric_ColumnConfigList" to-many relationship of Rubric. */
    public List<ColumnConfig> _queryRubric_ColumnConfigList(Long rubricId) {
        // Same cached pattern for the rubric relation, matched on RUBRIC_ID and ordered by
        // POSITION, then GUID.
        synchronized (this) {
            if (rubric_ColumnConfigListQuery == null) {
                QueryBuilder<ColumnConfig> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RubricId.eq(null));
                queryBuilder.orderRaw("POSITION ASC,GUID ASC");
                rubric_ColumnConfigListQuery = queryBuilder.build();
            }
        }
        Query<ColumnConfig> query = rubric_ColumnConfigListQuery.forCurrentThread();
        query.setParameter(0, rubricId);
        return query.list();
    }

    /** Internal query to resolve the "columnConfig_ColumnConfigList" to-many relationship of ColumnConfig. */
    public List<ColumnConfig> _queryColumnConfig_ColumnConfigList(Long parentColumnConfigId) {
        // Child columns of a given parent are found by PARENT_COLUMN_CONFIG_ID through the same
        // cached, per-thread query pattern.
        synchronized (this) {
            if (columnConfig_ColumnConfigListQuery == null) {
                QueryBuilder<ColumnConfig> queryBuilder = queryBuilder();
                // Unlike the three queries above, no ordering is added for this relation, so the
                // child list comes back in whatever order SQLite returns the rows.
                queryBuilder.where(Properties.ParentColumnConfigId.eq(null));
                columnConfig_ColumnConfigListQuery = queryBuilder.build();
            }
        }
        Query<ColumnConfig> query = columnConfig_ColumnConfigListQuery.forCurrentThread();
        query.setParameter(0, parentColumnConfigId);
        return query.list();
    }

    /**
     * Cached text of the joined SELECT; getSelectDeep builds it on first use and every deep query
     * reuses it.
     */
    private String selectDeep;

    protected String getSelectDeep() {
        // The string is built only once, so the related DAOs' column lists are read from the
        // session at that moment.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            // Column blocks are appended in a fixed order: this table as T, then T0 to T3.
            // loadCurrentDeep reads them back by advancing its offset in exactly this order, so
            // changing one requires changing the other.
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getTabDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T1", daoSession.getMarkTypeDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T2", daoSession.getRubricDao().getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T3", daoSession.getColumnConfigDao().getAllColumns());
            // LEFT JOINs keep a column config row even when its tab, mark type, rubric or parent
            // row is missing or its foreign key is NULL; the joined columns then come back as
            // NULL.
            builder.append(" FROM COLUMN_CONFIG T");
            builder.append(" LEFT JOIN TAB T0 ON T.'TAB_ID'=T0.'_id'");
            builder.append(" LEFT JOIN MARK_TYPE T1 ON T.'MARK_TYPE_ID'=T1.'_id'");
            builder.append(" LEFT JOIN RUBRIC T2 ON T.'RUBRIC_ID'=T2.'_id'");
            // COLUMN_CONFIG is joined with itself under alias T3 to fetch the parent row named by
            // PARENT_COLUMN_CONFIG_ID.
            builder.append(" LEFT JOIN COLUMN_CONFIG T3 ON T.'PARENT_COLUMN_CONFIG_ID'=T3.'_id'");
            // The trailing space lets callers append WHERE text directly, as both loadDeep and
            // queryDeep do.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected ColumnConfig loadCurrentDeep(Cursor cursor, boolean lock) {
        // This entity's columns fill the start of the row, offsets 0 to 40, so the first related
        // block begins at offset 41, the number of columns in this table.
        ColumnConfig entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        // loadCurrentOther reads a related entity from the given offset. The offset then advances
        // by that DAO's column count, so each block is read from its own slice of the row.
        Tab tab = loadCurrentOther(daoSession.getTabDao(), cursor, offset);
        // Only the tab assignment is guarded. When no tab is read, the entity's tab stays as it
        // was, whereas the mark type, rubric and parent below are set even when null.
        if (tab != null) {
            entity.setTab(tab);
        }
        offset += daoSession.getTabDao().getAllColumns().length;

        MarkType markType = loadCurrentOther(daoSession.getMarkTypeDao(), cursor, offset);
        entity.setMarkType(markType);
        offset += daoSession.getMarkTypeDao().getAllColumns().length;

        Rubric rubric = loadCurrentOther(daoSession.getRubricDao(), cursor, offset);
        entity.setRubric(rubric);
        offset += daoSession.getRubricDao().getAllColumns().length;

        // The parent is read through this same DAO type from the last block, the T3 columns of the
        // self-join.
        ColumnConfig columnConfig = loadCurrentOther(daoSession.getColumnConfigDao(), cursor, offset);
        entity.setColumnConfig(columnConfig);

        return entity;    
    }

    /**
     * Loads one column config by primary key, together with its joined tab, mark type, rubric and
     * parent.
     */
    public ColumnConfig loadDeep(Long key) {
        // Checks that the table has a single-column key, since the WHERE clause below binds
        // exactly one value.
        assertSinglePk();
        // A null key returns null without touching the database.
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends an equality on T's key column with a placeholder, which the key fills as a
        // string argument below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row means no such key and gives null. More than one row raises
            // IllegalStateException with the row count, since a key lookup with left joins on
            // primary keys should yield one row.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // lock is true here because this single read is not wrapped in a scope lock held for a
            // whole batch, unlike loadAllDeepFromCursor.
            return loadCurrentDeep(cursor, true);
        } finally {
            // Closing in finally releases the cursor on every path, including the early null
            // return and the exception.
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new ColumnConfig objects. */
    public List<ColumnConfig> loadAllDeepFromCursor(Cursor cursor) {
        // The row count presizes both the list and the identity scope, so no resizing happens
        // while rows are added.
        int count = cursor.getCount();
        List<ColumnConfig> list = new ArrayList<ColumnConfig>(count);
        
        // An empty cursor returns an empty list without ever locking the identity scope.
        if (cursor.moveToFirst()) {
            if (identityScope != null) {
                // The scope is locked once for the whole batch, so each row below is loaded with
                // lock false; the finally block unlocks it even if loading a row throws.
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
        // The cursor is left open here; loadDeepAllAndCloseCursor is the variant that closes it.
        return list;
    }
    
    protected List<ColumnConfig> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor whether loading succeeds or throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<ColumnConfig> queryDeep(String where, String... selectionArg) {
        // The where text is appended straight after the joined SELECT. It must therefore start
        // with WHERE or another clause keyword and refer to columns through the aliases T and T0
        // to T3. The selectionArg values fill its ? placeholders in order.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}
