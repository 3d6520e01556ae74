/*
 * Models one grid cell: the value a student group member holds in one configured column, stored as
 * text, number, icon name, comment and cached display colors. generateDefault builds a fresh cell
 * from the column's kind and defaults. valueRepresentationFromColumnValue and
 * commonUpdateColumnValueRepresentation recompute calculated cells (formula, attendance, skill or
 * standard), write the result back into the entity, and persist it with update() when it differs
 * from a snapshot clone. Relations load lazily through the DaoSession set by __setDaoSession, so
 * most methods throw DaoException on a detached entity unless the relation was already set through
 * a setter. A non-empty textOldValue marks a manual override; the old fields then hold the
 * computed result while textValue and numericValue keep the user's entry, and the sync hooks
 * (merge, updateFieldsFromEntity, updateRelationsFromEntity, updateRelationsGuid) keep that split.
 */
package com.melsavik.model;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import com.melsavik.custom.ColumnValueRepresentation;
import com.melsavik.custom.ConditionalValueResult;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.NumberHelper;
import com.melsavik.helper.logs.PersistentLogger;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;

import java.io.Serializable;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Serializable entity whose DAO session fields are transient, so a deserialized copy is detached
 * until __setDaoSession is called again.
 */
public class ColumnValue extends AdditioSuperClass<ColumnValue> implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Value range type codes checked in applyRoundAndConditionalValues; only TYPE_ICON is tested
     * there, and any other non-null range type is shown as text.
     */
    private static final int TYPE_TEXTUAL = 0;
    private static final int TYPE_ICON = 1;

    /**
     * Both are set together by __setDaoSession; a null session marks the entity as detached, which
     * makes the lazy getters and update, refresh, delete, resurrect and hardDelete throw.
     */
    private transient DaoSession daoSession;
    private transient ColumnValueDao myDao;

    /**
     * Cached to-one target, valid only while columnConfig__resolvedKey equals columnConfigId;
     * setColumnConfig and getColumnConfig keep the two in step.
     */
    private ColumnConfig columnConfig;
    /**
     * Filled by updateRelationsGuid and read by updateRelationsFromEntity, so relations travel
     * between devices by guid instead of local row id.
     */
    private String columnConfigGuid;
    private Long columnConfig__resolvedKey;
    /**
     * Same caching scheme as the column config: studentGroup__resolvedKey records which
     * studentGroupId the cached object belongs to.
     */
    private StudentGroup studentGroup;
    private String studentGroupGuid;
    private Long studentGroup__resolvedKey;
    /**
     * Lazily loaded child lists; null means not loaded yet, and the reset methods set them back to
     * null to force a fresh query.
     */
    private List<RubricMark> rubricMarkList;
    private List<ColumnValueExt> columnValueExtList;

    private Long id;
    /**
     * Foreign keys stored as primitives, so they can never be null; the to-one setters overwrite
     * them from the target's id.
     */
    private long columnConfigId;
    private long studentGroupId;
    /**
     * Soporte para objetos de la vista (valores no almacenables)
     */
    private transient View view;
    /**
     * Colors held as hex strings whose first six characters are read as RRGGBB by the RGB and ARGB
     * getters; they are recomputed from the column's color ranges rather than typed in.
     */
    private String backgroundColor;
    private String textColor;
    private long rubricMarkId;
    /**
     * Gson reads and writes this field under the JSON key accessory_icon_name instead of the field
     * name.
     */
    @SerializedName("accessory_icon_name")
    private String accessoryIconName;
    private String comment;
    private String iconNameValue;
    private String textValue;
    private Double numericValue;
    private String guid;
    private Integer counterLastupdate;
    /**
     * Integer soft-delete flag; getAttendanceColumnValues only counts rows where it is 0.
     */
    private Integer deleted;
    private Date updatedAt;
    /**
     * Non-empty textOldValue means the user overrode a calculated value; these two fields then
     * hold the computed result, see isOverwrite and commonUpdateColumnValueRepresentation.
     */
    private String textOldValue;
    private Double numericOldValue;
    /**
     * Null or false means the cell still needs the recalculation pass gated by
     * needVersion3Migration.
     */
    private Boolean migrated_3_0;

    /**
     * Leaves every field null or zero; relations must be set or a session attached before relation
     * getters work.
     */
    public ColumnValue() {
    }

    public ColumnValue(Long id) {
        this.id = id;
    }

    /**
     * Copies the stored columns in constructor order; relation caches, colors and view stay unset,
     * so the to-one getters will query on first access.
     */
    public ColumnValue(Long id, long columnConfigId, long studentGroupId, long rubricMarkId, String accessoryIconName,
                       String comment, String iconNameValue, String textValue, Double numericValue, String guid,
                       Integer counterLastupdate, Integer deleted, Date updatedAt, String textOldValue,
                       Double numericOldValue, Boolean migrated_3_0) {
        this.id = id;
        this.columnConfigId = columnConfigId;
        this.studentGroupId = studentGroupId;
        this.rubricMarkId = rubricMarkId;
        this.accessoryIconName = accessoryIconName;
        this.comment = comment;
        this.iconNameValue = iconNameValue;
        this.textValue = textValue;
        this.numericValue = numericValue;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.textOldValue = textOldValue;
        this.numericOldValue = numericOldValue;
        this.migrated_3_0 = migrated_3_0;
    }

    /**
     * Shortcut that always applies the column's default values.
     */
    public static ColumnValue generateDefault(DaoSession daoSession,
                                              ColumnConfig columnConfig, StudentGroup studentGroup, Boolean emptyAttendanceValues) {

        return generateDefault(daoSession, columnConfig, studentGroup, true, emptyAttendanceValues);
    }

    /**
     * Builds an unsaved cell for a column and student group, choosing values by column kind:
     * calculated formula, calculated attendance, icon list, attendance, plain mark type or rubric.
     * Kinds not matched, or matched with useDefaultValues false outside formulas, keep null
     * values. The to-one setters mark both relations as resolved, so the new cell can read them
     * without a session. Text and background colors are computed last from the chosen value.
     */
    public static ColumnValue generateDefault(DaoSession daoSession,
                                              ColumnConfig columnConfig, StudentGroup studentGroup, Boolean useDefaultValues, Boolean emptyAttendanceValues) {

        ColumnValue columnValue = new ColumnValue();
        columnValue.setColumnConfig(columnConfig);
        columnValue.setStudentGroup(studentGroup);
        // Marks the cell as already migrated so a later valueRepresentationFromColumnValue call
        // does not take the migration recalculation path; calculated attendance cells undo this
        // below.
        columnValue.setMigrated_3_0(true);
        // Starting value only; the parse step at the end always replaces it before colors are
        // chosen.
        Double valueForColorCalculation = Double.valueOf(0);


        if (columnConfig.isCalculatedFormulaColumn()) {
            if (useDefaultValues) {


                // Both defaults must exist; a column with only one of them gets null text and null
                // number.
                if (columnConfig.getDefaultValue() != null && columnConfig.getDefaultNumericValue() != null) {
                    columnValue.setTextValue(columnConfig.getDefaultValue());
                    columnValue.setNumericValue(columnConfig.getDefaultNumericValue());
                } else {
                    columnValue.setTextValue(null);
                    columnValue.setNumericValue(null);
                }

            } else {

                // Formula dependencies are cached on the ColumnConfig object itself, keyed by its
                // guid, so building defaults for many students parses the formula once.
                HashMap<String, ArrayList<ColumnConfig>> columnConfigFromFormula = columnConfig.getCalculatedColumnConfigFormulaChildren();
                if (columnConfigFromFormula == null) {
                    columnConfig.setCalculatedColumnConfigFormulaChildren(new HashMap<String, ArrayList<ColumnConfig>>());
                    columnConfigFromFormula = columnConfig.getCalculatedColumnConfigFormulaChildren();
                }

                String formula = columnConfig.getFormula();
                ArrayList<ColumnConfig> columnConfigList = null;

                // First call for this column parses the formula and stores the list; later calls,
                // including for other students, reuse the stored list even if the formula has
                // changed since.
                if (!columnConfigFromFormula.containsKey(columnConfig.getGuid())) {
                    columnConfigList = ColumnConfig.getColumnConfigsFromFormula(daoSession, formula, false);
                    columnConfigFromFormula.put(columnConfig.getGuid(), columnConfigList);
                } else {
                    columnConfigList = columnConfigFromFormula.get(columnConfig.getGuid());
                }


                // Used as the formula's maximum when the column defines none.
                Double defaultMaxValue = Double.valueOf(10);

                // Evaluates the formula against this student group's values in the dependency
                // columns.
                Double result = ColumnConfig.resultForFormulaWithExpression(ColumnConfig.formulaFromStudentGroup(
                        daoSession, formula, studentGroup, columnConfigList, columnConfig.getMaxValue() != null ? columnConfig.getMaxValue() : defaultMaxValue));

                valueForColorCalculation = result;

                // A null result leaves text and number null, so the cell shows empty.
                if (result != null) {
                    // Rounds, formats and applies value ranges to the result; the empty string is
                    // only kept for picker columns, which skip formatting.
                    ConditionalValueResult conditionalValueResult = ColumnValue.applyRoundAndConditionalValues(columnConfig, result, "");
                    String strCalculatedResult = conditionalValueResult.getStringValue();

                    // The raw unrounded result is stored as the number, while the text holds the
                    // rounded or range-mapped form.
                    columnValue.setNumericValue(valueForColorCalculation);

                    // An empty formatted result is stored as an empty string, not null.
                    if (strCalculatedResult != null && strCalculatedResult.length() > 0) {
                        columnValue.setTextValue(strCalculatedResult);
                    } else {
                        columnValue.setTextValue("");
                    }
                }
            }
        } else if (columnConfig.isCalculatedAttendanceColumn()) {
            // Left unmigrated so that the first valueRepresentationFromColumnValue call
            // recalculates the attendance result for this cell.
            columnValue.setMigrated_3_0(false);
        } else if ((columnConfig.isIconListType())
                && useDefaultValues) {

            // The default number is stored even when it is null; the icon is only looked up when
            // it is not.
            columnValue.setNumericValue(
                    columnConfig.getDefaultNumericValue());

            if (columnConfig.getDefaultNumericValue() != null) {
                // Finds the mark type value whose icon image equals the column's default value; no
                // match leaves the icon name null.
                MarkTypeValue markTypeValue = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(
                        columnConfig.getMarkType().getMarkTypeValueList(),
                        columnConfig.getDefaultValue());

                if (markTypeValue != null) {
                    columnValue.setIconNameValue(markTypeValue.getIconImage());
                }
            }

        } else if (columnConfig.isAttendanceType() && useDefaultValues) {

            // Callers can ask for blank attendance cells, clearing number, text and icon
            // regardless of the column defaults.
            if (emptyAttendanceValues) {
                columnValue.setNumericValue(null);

                columnValue.setTextValue(null);

                columnValue.setIconNameValue(null);
            } else {
                columnValue.setNumericValue(columnConfig.getDefaultNumericValue());

                // The text is the mark type's name for the default icon, not the icon name itself.
                columnValue.setTextValue(columnConfig.getMarkType().getMarkTypeNameByIconName(
                        columnConfig.getDefaultValue()));

                if (columnConfig.getDefaultNumericValue() != null) {
                    MarkTypeValue markTypeValue = MarkTypeValue.getMarkTypeValueByIconImageFromIterable(
                            columnConfig.getMarkType().getMarkTypeValueList(),
                            columnConfig.getDefaultValue());

                    if (markTypeValue != null) {
                        columnValue.setIconNameValue(markTypeValue.getIconImage());
                    }
                }
            }
        } else if (columnConfig.isMarkTypeColumn() && useDefaultValues) {

            // Each mark type kind fills a different mix of number and text; types not listed leave
            // both null.
            switch (columnConfig.getMarkType().getType()) {
                case MarkType.MARK_TYPE_NUMERIC_TYPE:
                    // Pattern 0.## with HALF_UP keeps at most two decimals and drops trailing
                    // zeros, e.g. 7.125 becomes 7.13 and 8.0 becomes 8; the default locale decides
                    // the decimal separator.
                    DecimalFormat df = new DecimalFormat("0.##");
                    df.setRoundingMode(RoundingMode.HALF_UP);

                    columnValue.setNumericValue(columnConfig.getDefaultNumericValue());

                    columnValue.setTextValue((columnValue.getNumericValue() != null) ? df.format(columnValue.getNumericValue()) : null);
                    break;
                // Open text columns only carry text; the number stays null.
                case MarkType.MARK_TYPE_OPEN_TEXT_TYPE:
                    columnValue.setTextValue(columnConfig.getDefaultValue());
                    break;
                // Picker columns store both defaults unchanged, without reformatting the text.
                case MarkType.MARK_TYPE_PICKER_TYPE:
                    columnValue.setNumericValue(columnConfig.getDefaultNumericValue());
                    columnValue.setTextValue(columnConfig.getDefaultValue());
                    break;
                // Formatted the same way as the numeric case above.
                case MarkType.MARK_TYPE_OPEN_NUMBER_TYPE:
                case MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE:
                    df = new DecimalFormat("0.##");
                    df.setRoundingMode(RoundingMode.HALF_UP);

                    columnValue.setNumericValue(columnConfig.getDefaultNumericValue());

                    columnValue.setTextValue((columnValue.getNumericValue() != null) ? df.format(columnValue.getNumericValue()) : null);
                    break;
                default:
                    break;
            }
        } else if (columnConfig.isRubricColumn()) {
            columnValue.setTextValue(null);
            columnValue.setNumericValue(null);
        }

        // Colors prefer the text, parsed with the default-locale NumberFormat, which reads the
        // leading number and ignores the rest, e.g. 8/10 gives 8. Unparseable text such as a
        // letter falls back to the stored number, which may be null.
        try {
            if (columnValue.getTextValue() != null)
                valueForColorCalculation = NumberFormat.getInstance().parse(columnValue.getTextValue().trim()).doubleValue();
            else
                valueForColorCalculation = columnValue.getNumericValue();
        } catch (ParseException e) {
            valueForColorCalculation = columnValue.getNumericValue();
        }

        // The column decides both colors from the value; the results are stored as hex strings.
        columnValue.setTextColor(columnConfig.getTextColor(valueForColorCalculation));
        columnValue.setBackgroundColor(columnConfig.getBackgroundColor(valueForColorCalculation));

        return columnValue;
    }

    /**
     * Turns a computed number into display text. For non-picker columns it scales percentages by
     * 100, rounds by the column's rule and formats with 0.##. A matching value range with a
     * non-null type then replaces the text and may flag it as an icon; otherwise percent columns
     * get a trailing percent sign. Example: 0.75 in a calculated attendance percent column becomes
     * 75, and if rounding leaves it at 75 and no range matches, the text is 75 %.
     */
    public static ConditionalValueResult applyRoundAndConditionalValues(ColumnConfig columnConfig, Double numericValue, String stringValue) {
        Boolean isCalculatedAttendancePercentColumn = columnConfig.isCalculatedAttendancePercentColumn();

        // Rubrics whose result type is percentage are displayed like attendance percentages,
        // including the percent sign.
        if (columnConfig.getRubric() != null && columnConfig.getRubric().getResultType() == Rubric.RESULT_TYPE_PERCENTAGE) {
            isCalculatedAttendancePercentColumn = true;
        }

        // Picker columns keep the caller's string and use the unscaled, unrounded number for the
        // range lookup.
        if (columnConfig.getMarkType() == null || columnConfig.getMarkType().getType() != MarkType.MARK_TYPE_PICKER_TYPE) {
            if (isCalculatedAttendancePercentColumn) {
                numericValue = 100 * numericValue;
            }

            // The rounded number, not the raw one, is what the value range lookup below sees.
            numericValue = NumberHelper.roundDouble(numericValue, columnConfig.getRoundingMode(), columnConfig.getRoundingDecimal());

            DecimalFormat df = new DecimalFormat("0.##");
            df.setRoundingMode(RoundingMode.HALF_UP);

            stringValue = df.format(numericValue);
        }

        ValueRange valueRange = null;

        // The range lookup only runs when the column has ranges, so a column without ranges always
        // falls through to the plain text.
        if (columnConfig.getValueRangeList().size() > 0) {
            valueRange = columnConfig.getValueRange(numericValue);
        }

        ConditionalValueResult result = new ConditionalValueResult();

        // A range with a null type is ignored and the formatted text is kept.
        if (valueRange != null && valueRange.getType() != null) {
            result.setStringValue(valueRange.getText());

            result.setIcon(false);

            if (valueRange.getType() == TYPE_ICON) {
                result.setIcon(true);
            }

            result.setApplyValueRange(true);

            return result;
        }

        // Guarantees a non-null string in the result even when a picker column passed null.
        if (stringValue == null) {
            stringValue = "";
        }

        result.setIcon(false);
        result.setApplyValueRange(false);

        // The percent sign is never added to empty text.
        if (!stringValue.isEmpty() && isCalculatedAttendancePercentColumn) {
            result.setStringValue(stringValue + " %");
        } else {
            result.setStringValue(stringValue);
        }

        return result;
    }

    /**
     * Attaches or detaches the entity; passing null clears the DAO too.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getColumnValueDao() : null;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getColumnConfigId() {
        return this.columnConfigId;
    }

    public void setColumnConfigId(long columnConfigId) {
        this.columnConfigId = columnConfigId;
    }

    public long getStudentGroupId() {
        return this.studentGroupId;
    }

    public void setStudentGroupId(long studentGroupId) {
        this.studentGroupId = studentGroupId;
    }

    public long getRubricMarkId() {
        return this.rubricMarkId;
    }

    public void setRubricMarkId(long rubricMarkId) {
        this.rubricMarkId = rubricMarkId;
    }

    public String getAccessoryIconName() {
        return this.accessoryIconName;
    }

    public void setAccessoryIconName(String accessoryIconName) {
        this.accessoryIconName = accessoryIconName;
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getIconNameValue() {
        return this.iconNameValue;
    }

    public void setIconNameValue(String iconNameValue) {
        this.iconNameValue = iconNameValue;
    }

    public String getTextValue() {
        return this.textValue;
    }

    public void setTextValue(String textValue) {
        this.textValue = textValue;
    }

    public Double getNumericValue() {
        return this.numericValue;
    }

    public void setNumericValue(Double numericValue) {
        this.numericValue = numericValue;
    }

    public String getGuid() {
        return this.guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public Integer getCounterLastupdate() {
        return this.counterLastupdate;
    }

    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    public Integer getDeleted() {
        return this.deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Date getUpdatedAt() {
        return this.updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public String getTextOldValue() {
        return this.textOldValue;
    }

    public void setTextOldValue(String textOldValue) {
        this.textOldValue = textOldValue;
    }

    public Double getNumericOldValue() {
        return this.numericOldValue;
    }

    public void setNumericOldValue(Double numericOldValue) {
        this.numericOldValue = numericOldValue;
    }

    public Boolean getMigrated_3_0() {
        return this.migrated_3_0;
    }

    public void setMigrated_3_0(Boolean migrated_3_0) {
        this.migrated_3_0 = migrated_3_0;
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public StudentGroup getStudentGroup() {
        // Reloads whenever studentGroupId changed since the last resolution; the database load
        // runs outside the lock and only the assignment is synchronized. A detached entity throws
        // unless the cached key already matches.
        long __key = this.studentGroupId;
        if (studentGroup__resolvedKey == null || !studentGroup__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            StudentGroupDao targetDao = daoSession.getStudentGroupDao();
            // load may return null when no row has this id; the null is cached like any other
            // result.
            StudentGroup studentGroupNew = targetDao.load(__key);
            synchronized (this) {
                studentGroup = studentGroupNew;
                studentGroup__resolvedKey = __key;
            }
        }
        return studentGroup;
    }

    /**
     * Rejects null because the foreign key is a primitive; it copies the group's id into
     * studentGroupId and marks it resolved so the getter skips the database.
     */
    public void setStudentGroup(StudentGroup studentGroup) {
        if (studentGroup == null) {
            throw new DaoException("To-one property 'studentGroupId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.studentGroup = studentGroup;
            studentGroupId = studentGroup.getId();
            studentGroup__resolvedKey = studentGroupId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ColumnConfig getColumnConfig() {
        // Same lazy resolution as getStudentGroup, keyed by columnConfigId.
        long __key = this.columnConfigId;
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            ColumnConfig columnConfigNew = targetDao.load(__key);
            synchronized (this) {
                columnConfig = columnConfigNew;
                columnConfig__resolvedKey = __key;
            }
        }
        return columnConfig;
    }

    /**
     * Like setStudentGroup, this overwrites columnConfigId from the given config's id.
     */
    public void setColumnConfig(ColumnConfig columnConfig) {
        if (columnConfig == null) {
            throw new DaoException("To-one property 'columnConfigId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.columnConfig = columnConfig;
            columnConfigId = columnConfig.getId();
            columnConfig__resolvedKey = columnConfigId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<RubricMark> getRubricMarkList() {
        // Loaded once by this cell's id and cached; the inner null check keeps a list from another
        // thread if it was set while this one queried.
        if (rubricMarkList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricMarkDao targetDao = daoSession.getRubricMarkDao();
            // Query keyed by this cell's id, so an unsaved cell with a null id cannot have rubric
            // marks yet.
            List<RubricMark> rubricMarkListNew = targetDao._queryColumnValue_RubricMarkList(id);
            synchronized (this) {
                if (rubricMarkList == null) {
                    rubricMarkList = rubricMarkListNew;
                }
            }
        }
        return rubricMarkList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetRubricMarkList() {
        rubricMarkList = null;
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ColumnValueExt> getColumnValueExtList() {
        // Same lazy, double-checked loading as the rubric mark list, keyed by this cell's id.
        if (columnValueExtList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnValueExtDao targetDao = daoSession.getColumnValueExtDao();
            List<ColumnValueExt> columnValueExtListNew = targetDao._queryColumnValue_ColumnValueExtList(id);
            synchronized (this) {
                if (columnValueExtList == null) {
                    columnValueExtList = columnValueExtListNew;
                }
            }
        }
        return columnValueExtList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetColumnValueExtList() {
        columnValueExtList = null;
    }

    /**
     * Convenient call for {@link AbstractDao#update(Object)}.
     * Entity must attached to an entity context.
     */
    public void update() {
        // Writes every column of this entity through the attached DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /**
     * Convenient call for {@link AbstractDao#refresh(Object)}.
     * Entity must attached to an entity context.
     */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    /**
     * Convenient call for {@link AbstractDao#delete(Object)).
     * Entity must attached to an entity context.
     */
    public void delete() {
        // The row is deleted first, then deleteRelationships deletes its rubric marks, file
        // relations and extensions.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);

        this.deleteRelationships();
    }

    @Override
    public void resurrect() {
        resurrect(false);
    }

    /**
     * Calls resurrectRelationships only when the flag is false, then resurrects this row through
     * the DAO.
     */
    public void resurrect(Boolean resurrectRelationships) {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        if (!resurrectRelationships) {
            this.resurrectRelationships();
        }

        myDao.resurrect(this);
    }

    /**
     * Has no body here; child rows are restored by resurrectRelationshipsV2, which filters by sync
     * counter.
     */
    @Override
    public void resurrectRelationships() {

    }

    /**
     * Convenient call for {@link AbstractDao#hardDelete(Object))}.
     * Entity must attached to an entity context.
     */
    public void hardDelete() {
        // Children are hard-deleted before the row itself, using the session's DAOs.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        this.hardDeleteRelationships();

        myDao.hardDelete(this);
    }

    public Boolean isAttachedInDAO() {
        return this.daoSession != null;
    }

    /**
     * Soporte para objetos de la vista (valores no almacenables)
     */
    public View getView() {
        return view;
    }

    public void setView(View cv) {
        this.view = cv;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * Parses the first six characters of textColor as RRGGBB hex, e.g. FF8000 gives rgb(255, 128,
     * 0); characters after the sixth are ignored. A null color returns null, while a string
     * shorter than six characters or with non-hex digits logs to Crashlytics outside development
     * mode and returns black.
     */
    public Integer getTextRGBColor() {

        if (textColor == null)
            return null;

        String r;
        String g;
        String b;

        try {
            r = textColor.substring(0, 2);
            g = textColor.substring(2, 4);
            b = textColor.substring(4, 6);
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE)
                FirebaseCrashlytics.getInstance().log("Bad color:" + textColor);

            return Color.BLACK;
        }

        try {
            return Color.rgb(Integer.valueOf(r, 16), Integer.valueOf(g, 16),
                    Integer.valueOf(b, 16));
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE)
                FirebaseCrashlytics.getInstance().log("Bad color:" + textColor);

            return Color.BLACK;
        }
    }

    /**
     * Same parsing as getTextRGBColor, but a bad value returns null instead of black, leaving the
     * caller's default background.
     */
    public Integer getBackgroundRGBColor() {

        if (backgroundColor == null)
            return null;

        String r;
        String g;
        String b;

        try {
            r = backgroundColor.substring(0, 2);
            g = backgroundColor.substring(2, 4);
            b = backgroundColor.substring(4, 6);
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE)
                FirebaseCrashlytics.getInstance().log("Bad color:" + backgroundColor);

            return null;
        }

        try {
            return Color.rgb(Integer.valueOf(r, 16), Integer.valueOf(g, 16),
                    Integer.valueOf(b, 16));
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE)
                FirebaseCrashlytics.getInstance().log("Bad color:" + backgroundColor);

            return null;
        }
    }

    /**
     * Like getBackgroundRGBColor but with the given alpha as the first Color.argb argument;
     * strings shorter than six characters return null without logging.
     */
    public Integer getBackgroundARGBColor(int transparency) {

        if (backgroundColor == null)
            return null;

        try {
            if (backgroundColor.length() < 6) {
                return null;
            }
            String r;
            String g;
            String b;

            r = backgroundColor.substring(0, 2);
            g = backgroundColor.substring(2, 4);
            b = backgroundColor.substring(4, 6);


            return Color.argb(transparency, Integer.valueOf(r, 16), Integer.valueOf(g, 16),
                    Integer.valueOf(b, 16));
        } catch (Exception e) {
            if (!Constants.DEVELOPMENT_MODE)
                FirebaseCrashlytics.getInstance().log("Bad color:" + backgroundColor);

            return null;
        }
    }

    /**
     * Recomputes both colors from the column's color ranges and the current value; a column
     * without color ranges leaves the stored colors untouched. Colors are set on the fields only
     * and are not persisted here.
     */
    public void calculateBackgroundAndTextColors() {
        if (getColumnConfig().getColorRangeList().size() == 0) {
            return;
        }

        Double valueForColor;
        NumberFormat formatter = NumberFormat.getInstance();

        // Because of the early return above, the color range list is non-empty here, so this
        // branch is taken for every calculated column.
        if (this.isCalculated() && (getColumnConfig().getColorRangeList().size() > 0 || getColumnConfig().getRoundingMode() != 0)) {

            // Percent text such as 85 % is stripped of the sign and trimmed before parsing, giving
            // 85.
            if (isCalculatedAttendancePercentColumn() && this.getTextValue() != null && this.getTextValue().contains("%")) {
                try {
                    valueForColor = formatter.parse(this.getTextValue().replace("%", "").trim()).doubleValue();
                } catch (ParseException e) {
                    valueForColor = getNumericValue();
                }
            } else {

                try {
                    if (getTextValue() != null)
                        valueForColor = formatter.parse(getTextValue().trim()).doubleValue();
                    else
                        valueForColor = getNumericValue();
                } catch (ParseException e) {
                    valueForColor = getNumericValue();
                }
            }

        } else {
            // Non-calculated cells use the same text-then-number fallback as generateDefault.
            try {
                if (getTextValue() != null)
                    valueForColor = formatter.parse(getTextValue().trim()).doubleValue();
                else
                    valueForColor = getNumericValue();
            } catch (ParseException e) {
                valueForColor = getNumericValue();
            }
        }

        this.backgroundColor = getColumnConfig().getBackgroundColor(valueForColor);
        this.textColor = getColumnConfig().getTextColor(valueForColor);
    }

    /**
     * Uses getFormula, so a per-cell formula in the extension counts even when the column's own
     * formula is empty.
     */
    public boolean needsCalculatedFormula() {
        return this.isCalculated() && this.getFormula() != null && this.getFormula().length() > 0;
    }

    /**
     * Builds the display representation of a cell. When calculated is true, or the cell still
     * needs migration, it recomputes the value, writes it into columnValue and persists changes;
     * otherwise it formats the stored values. A clone taken first serves as the before snapshot
     * that commonUpdateColumnValueRepresentation compares against to decide whether to call
     * update.
     */
    public static ColumnValueRepresentation valueRepresentationFromColumnValue(DaoSession daoSession,
                                                                               ColumnValue columnValue,
                                                                               Boolean calculated) {
        ColumnValueRepresentation columnValueRepresentation = new ColumnValueRepresentation();

        ColumnValue columnValueClone = columnValue.clone();

        // clone does not copy the id, and equals compares ids, so it is set here to keep an
        // unchanged cell equal to its snapshot.
        columnValueClone.setId(columnValue.getId());

        // Requires an attached session or an already resolved group, else DaoException.
        StudentGroup studentGroup = columnValue.getStudentGroup();

        if (columnValue != null && studentGroup != null) {
            Student student = columnValue.getStudentGroup().getStudent();
            ColumnConfig columnConfig = columnValue.getColumnConfig();

            // Logs column title, student name and the values before recalculation to the
            // persistent log.
            if (calculated) {
                PersistentLogger.log("LOG_CALC", String.format("%s, %s", columnConfig.getTitle(), student.getFullName(daoSession)));

                PersistentLogger.log("LOG_CALC", String.format("    Before => (%s, %s, %s)", columnValue.getTextValue(),
                        columnValue.getNumericValue(), columnValue.getIconNameValue()));
            }

            // Calculated columns other than skill and standard virtual types, including those with
            // no virtual type.
            if (columnConfig.isCalculated()
                    && (columnConfig.getVirtualMarkTypeType() == null
                    || (columnConfig.getVirtualMarkTypeType() != null
                    && (columnConfig.getVirtualMarkTypeType() != ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_SKILL
                    && columnConfig.getVirtualMarkTypeType() != ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_STANDARD)))) {
                Double resultOfFormula = null;
                // Icon values stay as they are; text and recalculated values get the max value suffix
                Boolean isRawText = true;

                // Recalculates when asked to, or when the cell still needs migration even if
                // calculated is false.
                if (columnValue.needVersion3Migration() || calculated) {

                    // Unlike generateDefault, the dependency list is parsed on each call, here
                    // with the flag set to true, and the cell's own formula is used.
                    if (columnValue.needsCalculatedFormula()) {
                        ArrayList<ColumnConfig> columnConfigList = ColumnConfig.getColumnConfigsFromFormula(daoSession, columnValue.getFormula(), true);


                        Double defaultMaxValue = Double.valueOf(10);

                        resultOfFormula = ColumnConfig.resultForFormulaWithExpression(ColumnConfig.formulaFromStudentGroup(
                                daoSession, columnValue.getFormula(), studentGroup, columnConfigList, columnValue.needVersion3Migration(), columnConfig.getMaxValue() != null ? columnConfig.getMaxValue() : defaultMaxValue));
                    } else if (columnValue.isCalculatedAttendanceColumn()) {
                        resultOfFormula = columnValue.resultFromCalculatedAttendance();
                    }

                    // Writes the formatted result into this entity and fills the representation;
                    // the empty string is the fallback text.
                    columnValue.commonUpdateColumnValueRepresentation(columnValueRepresentation, columnValueClone, resultOfFormula, "");

                    // For overridden cells the computed result lives only in the representation's
                    // old fields, so it is copied into the entity and persisted here; this needs
                    // an attached session.
                    if (columnValue.isOverwrite()) {
                        columnValue.setNumericOldValue(columnValueRepresentation.getNumericOldValue());
                        columnValue.setTextOldValue(columnValueRepresentation.getStringOldValue());

                        columnValue.update();
                    }

                    // Recomputed text gets the max value suffix in the override block below.
                    isRawText = false;
                } else {
                    String result = "";

                    // Stored icon values are shown as-is, and isRawText stays true so no suffix is
                    // added.
                    if (!Strings.isNullOrEmpty(columnValue.getIconNameValue())) {
                        result = columnValue.getIconNameValue();
                        columnValueRepresentation.setNumericValue(columnValue.getNumericValue());
                        columnValueRepresentation.setStringValue(result);
                    } else {
                        if (!Strings.isNullOrEmpty(columnValue.getTextValue())) {
                            result = columnValue.getTextValue();
                        }

                        isRawText = false;
                        columnValueRepresentation.setNumericValue(columnValue.getNumericValue());
                        // Text gets the column's max value suffix where the column wants one;
                        // empty text is shown as null.
                        columnValueRepresentation.setStringValue(Strings.isNullOrEmpty(result) ? null : columnConfig.addMaxValueIfNeedToString(result));
                    }
                }

                // An overridden cell always displays the user's stored value as the current value
                // and the stored computed value as the old one, replacing what was set above.
                if (columnValue.isOverwrite()) {
                    columnValueRepresentation.setNumericValue(columnValue.getNumericValue());
                    columnValueRepresentation.setNumericOldValue(columnValue.getNumericOldValue());

                    String result = columnValue.getTextValue();
                    String oldResult = columnValue.getTextOldValue();
                    if (isRawText) {
                        columnValueRepresentation.setStringValue(Strings.isNullOrEmpty(result) ? null : result);
                    } else {
                        columnValueRepresentation.setStringValue(Strings.isNullOrEmpty(result) ? null : columnConfig.addMaxValueIfNeedToString(result));
                    }
                    columnValueRepresentation.setStringOldValue(Strings.isNullOrEmpty(oldResult) ? null : oldResult);
                }

            } else if (columnConfig.getVirtualMarkTypeType() != null
                    && (columnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_SKILL || columnConfig.getVirtualMarkTypeType() == ColumnConfig.VIRTUAL_MARK_TYPE_TYPE_STANDARD)) {

                // Skill and standard columns only recompute when asked; the first group skill is
                // used if any, otherwise the first group standard, and the group's
                // treat-empty-as-zero setting is passed on.
                if (calculated) {
                    Double resultOfFormula = null;

                    if (columnValue.getColumnConfig().getGroupSkillList().size() > 0) {
                        resultOfFormula = columnValue.getColumnConfig().getGroupSkillList().get(0).getStudentGroupValue(daoSession, studentGroup, studentGroup.getGroup().getTreatEmptyAsZero().booleanValue());
                    } else if (columnValue.getColumnConfig().getGroupStandardList().size() > 0) {
                        resultOfFormula = columnValue.getColumnConfig().getGroupStandardList().get(0).getStudentGroupValue(studentGroup, studentGroup.getGroup().getTreatEmptyAsZero().booleanValue());
                    }

                    columnValue.commonUpdateColumnValueRepresentation(columnValueRepresentation, columnValueClone, resultOfFormula, "");
                } else {
                    // Without recalculation the stored number and text are shown, the text with
                    // the max value suffix.
                    columnValueRepresentation.setNumericValue(columnValue.getNumericValue());

                    columnValueRepresentation.setStringValue(
                            columnValue.getColumnConfig().addMaxValueIfNeedToString(columnValue.getTextValue()));
                }
            } else if (columnValue.getIconNameValue() != null && columnValue.getIconNameValue().length() > 0) {
                // Icon cells with a null number are shown empty.
                String text = columnValue.getIconNameValue();

                if (TextUtils.isEmpty(text) || columnValue.getNumericValue() == null) {
                    text = "";
                }

                columnValueRepresentation.setNumericValue(columnValue.getNumericValue());

                // Icon mark types show the icon name unchanged; any other type gets the max value
                // suffix.
                if (columnConfig.getMarkType() != null
                        && columnConfig.getMarkType().getType() != null
                        && columnConfig.getMarkType().getType() == MarkType.MARK_TYPE_ICON_TYPE) {
                    String add = text;


                    columnValueRepresentation
                            .setStringValue(add == null || add.length() <= 0 ? null
                                    : add);
                } else {
                    columnValueRepresentation.setStringValue(
                            columnConfig.addMaxValueIfNeedToString(text));
                }

                // Recalculation here just reapplies rounding and value ranges to the stored number
                // with the icon name as fallback text.
                if (calculated) {
                    columnValue.commonUpdateColumnValueRepresentation(columnValueRepresentation, columnValueClone, columnValue.getNumericValue(), text);
                }
            } else {

                // Plain text cells: empty or null text is shown as null, otherwise with the max
                // value suffix.
                String text = columnValue.getTextValue();

                if (text == null || text.length() <= 0)
                    text = "";

                columnValueRepresentation.setNumericValue(columnValue.getNumericValue());

                String add = text;
                columnValueRepresentation
                        .setStringValue(add == null || add.length() <= 0 ? null
                                : columnConfig.addMaxValueIfNeedToString(add));

                // Same reapplication of rounding and ranges to the stored number, with the current
                // text as fallback.
                if (calculated) {
                    columnValue.commonUpdateColumnValueRepresentation(columnValueRepresentation, columnValueClone, columnValue.getNumericValue(), text);
                }
            }
        }

        // Logs the values after recalculation, followed by an empty separator line.
        if (calculated) {
            PersistentLogger.log("LOG_CALC", String.format("    After => (%s, %s, %s)", columnValue.getTextValue(),
                    columnValue.getNumericValue(), columnValue.getIconNameValue()));

            PersistentLogger.log("LOG_CALC", "");
        }

        return columnValueRepresentation;
    }

    /**
     * Chooses the attendance calculation by mark type; a null mark type or any other type gives 0.
     */
    public Double resultFromCalculatedAttendance() {
        Double result = Double.valueOf(0);
        MarkType markType = this.getColumnConfig().getMarkType();

        if (markType != null && markType.getType() != null) {
            if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)) {
                result = resultFromCalculatedAttendanceDefault();
            } else if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE)) {
                result = resultFromCalculatedAttendancePercent();
            } else if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE)) {
                result = resultFromCalculatedAttendanceCount();
            }
        }

        return result;
    }

    /**
     * Starts from the column's default number, or 0, adds the numbers of the attendance cells in
     * range, and clamps to the min and max when both are set. Example: default 10 and cell numbers
     * -1, -1 and null give 8; with min 9 and max 12 the result is 9. No date range means nothing
     * is added.
     */
    public Double resultFromCalculatedAttendanceDefault() {
        ArrayList<ColumnValue> columnValues = getAttendanceColumnValues();

        Double result = getColumnConfig().getDefaultNumericValue() != null ? getColumnConfig().getDefaultNumericValue() : Double.valueOf(0);

        if (columnValues != null) {
            for (ColumnValue attendanceColumnValue : columnValues) {
                if (attendanceColumnValue.getNumericValue() != null) {
                    result += attendanceColumnValue.getNumericValue();
                }
            }
        }

        // The field is already resolved by the getColumnConfig call above, so reading it directly
        // is consistent with the getter.
        if (columnConfig.getCalculatedAttendanceMinValue() != null
                && columnConfig.getCalculatedAttendanceMaxValue() != null) {
            if (result < columnConfig.getCalculatedAttendanceMinValue()) {
                result = columnConfig.getCalculatedAttendanceMinValue();
            } else if (result > columnConfig.getCalculatedAttendanceMaxValue()) {
                result = columnConfig.getCalculatedAttendanceMaxValue();
            }
        }

        return result;
    }

    /**
     * Fraction from 0 to 1 of attendance cells whose icon the column counts as positive, e.g. 3 of
     * 4 gives 0.75; applyRoundAndConditionalValues later shows it as a percentage. With no cells
     * or no date range the result is 0 when the group treats empty as zero, otherwise null.
     */
    public Double resultFromCalculatedAttendancePercent() {
        ArrayList<ColumnValue> columnValues = getAttendanceColumnValues();

        Double result;
        if (columnValues == null || columnValues.size() == 0) {
            if (getStudentGroup().getGroup().getTreatEmptyAsZero()) {
                result = 0d;
            } else {
                result = null;
            }
        } else {
            double count = 0;

            // Cells with no icon are not counted but still add to the denominator.
            for (ColumnValue attendanceColumnValue : columnValues) {
                if (attendanceColumnValue.getIconNameValue() != null
                        && columnConfig.isPositiveForCalculatedAttendance(attendanceColumnValue.getIconNameValue())) {
                    count++;
                }
            }

            if (columnValues.size() > 0) {
                result = count / columnValues.size();
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Count of attendance cells whose icon the column counts as positive; no date range gives 0.
     */
    public Double resultFromCalculatedAttendanceCount() {
        ArrayList<ColumnValue> columnValues = getAttendanceColumnValues();

        double result = 0;

        for (ColumnValue attendanceColumnValue : columnValues != null ? columnValues : new ArrayList<ColumnValue>()) {
            if (attendanceColumnValue.getIconNameValue() != null
                    && columnConfig.isPositiveForCalculatedAttendance(attendanceColumnValue.getIconNameValue())) {
                result++;
            }
        }

        return result;
    }

    /**
     * Same as resultFromCalculatedAttendancePercent, but positivity is judged against the caller's
     * option list instead of the column's own setting.
     */
    public Double resultFromCalculatedAttendancePercentWithOptions(ArrayList<AttendanceMarkType> optionsArray) {
        ArrayList<ColumnValue> columnValues = getAttendanceColumnValues();

        Double result;
        if (columnValues == null || columnValues.size() == 0) {
            if (getStudentGroup().getGroup().getTreatEmptyAsZero()) {
                result = 0d;
            } else {
                result = null;
            }
        } else {
            double count = 0;

            for (ColumnValue attendanceColumnValue : columnValues) {
                if (attendanceColumnValue.getIconNameValue() != null
                        && columnConfig.isPositiveForCalculatedAttendanceWithOptions(attendanceColumnValue.getIconNameValue(), optionsArray)) {
                    count++;
                }
            }

            if (columnValues.size() > 0) {
                result = count / columnValues.size();
            } else {
                result = null;
            }
        }

        return result;
    }

    /**
     * Same as resultFromCalculatedAttendanceCount, with positivity judged against the given
     * options.
     */
    public Double resultFromCalculatedAttendanceCountWithOptions(ArrayList<AttendanceMarkType> optionsArray) {
        ArrayList<ColumnValue> columnValues = getAttendanceColumnValues();

        double result = 0;

        for (ColumnValue attendanceColumnValue : columnValues != null ? columnValues : new ArrayList<ColumnValue>()) {
            if (attendanceColumnValue.getIconNameValue() != null
                    && columnConfig.isPositiveForCalculatedAttendanceWithOptions(attendanceColumnValue.getIconNameValue(), optionsArray)) {
                result++;
            }
        }

        return result;
    }

    /**
     * Returns null when the column has no attendance start or end date. Otherwise it queries this
     * student group's non-deleted cells in columns of the group's attendance tab whose date lies
     * in the inclusive range and whose mark type is attendance, then drops repeated cells for the
     * same column.
     */
    public ArrayList<ColumnValue> getAttendanceColumnValues() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        ArrayList<ColumnValue> columnValues = null;
        if (getColumnConfig().getCalculatedAttendanceStartDate() != null
                && getColumnConfig().getCalculatedAttendanceEndDate() != null) {
            // The tab searched is the group's attendance tab, not the tab holding this calculated
            // column.
            Tab assistanceTab = getColumnConfig().getTab().getGroup().getAssistanceTab();

            // Dates are compared as epoch milliseconds from Date.getTime. Sorting by column, then
            // student group, then row id places repeated cells for one column next to each other
            // with the lowest id first, which removeDuplicatedColumnValuesFromList relies on.
            Query subQuery = daoSession.getColumnValueDao()
                    .queryRawCreate("LEFT JOIN COLUMN_CONFIG CC ON T."
                            + ColumnValueDao.Properties.ColumnConfigId.columnName + " = CC."
                            + ColumnConfigDao.Properties.Id.columnName + " LEFT JOIN STUDENT_GROUP SG ON T."
                            + ColumnValueDao.Properties.StudentGroupId.columnName + " = SG."
                            + StudentGroupDao.Properties.Id.columnName + " LEFT JOIN MARK_TYPE MT ON CC."
                            + ColumnConfigDao.Properties.MarkTypeId.columnName + " = MT."
                            + MarkTypeDao.Properties.Id.columnName + " WHERE T."
                            + ColumnValueDao.Properties.StudentGroupId.columnName + " = ?" + " AND T."
                            + ColumnValueDao.Properties.Deleted.columnName + " = 0" + " AND CC."
                            + ColumnConfigDao.Properties.TabId.columnName + " = ?" + " AND CC."
                            + ColumnConfigDao.Properties.AssistanceDate.columnName + " IS NOT NULL"
                            + " AND CC." + ColumnConfigDao.Properties.AssistanceDate.columnName + " >= ?"
                            + " AND CC." + ColumnConfigDao.Properties.AssistanceDate.columnName + " <= ?"
                            + " AND MT." + MarkTypeDao.Properties.IsAttendance.columnName + " = 1"
                            + " ORDER BY CC." + ColumnConfigDao.Properties.Position.columnName + " ASC, CC."
                            + ColumnConfigDao.Properties.Guid.columnName + " ASC"
                            + ", SG." + StudentGroupDao.Properties.Position.columnName + " ASC, SG."
                            + StudentGroupDao.Properties.Guid.columnName + " ASC, T."
                            + ColumnValueDao.Properties.Id.columnName + " ASC",
                            this.studentGroupId, assistanceTab.getId(),
                            getColumnConfig().getCalculatedAttendanceStartDate().getTime(),
                            getColumnConfig().getCalculatedAttendanceEndDate().getTime());

            columnValues = new ArrayList<>(ColumnValue.removeDuplicatedColumnValuesFromList(subQuery.list()));
        }

        return columnValues;
    }

    public List<ColumnValue> getDependentColumnValueList() {
        return getColumnConfig().getDependentColumnValueListForStudentGroup(getStudentGroup());
    }

    /**
     * Returns the 0-based Calendar month of the column's attendance date, e.g. 0 for January, or
     * of the current date when there is none.
     */
    public Integer getAttendanceMonth() {
        Calendar cal = Calendar.getInstance();
        cal.setTime((getColumnConfig() != null && getColumnConfig().getAssistanceDate() != null) ? getColumnConfig().getAssistanceDate() : new Date());
        return cal.get(Calendar.MONTH);
    }

    /**
     * Collects the cells this student group has in every column referenced by the formula. Guids
     * with no matching column are skipped. Unless nesting is disabled, a referenced formula column
     * contributes its own cell followed by the cells of its formula, recursively, so a column
     * referenced more than once yields repeated entries.
     */
    public static ArrayList<ColumnValue> getColumnValuesFromFormula(DaoSession daoSession, String formula,
                                                                    StudentGroup studentGroup, Boolean disableNestedFormula, Boolean includeDeleted) {
        ArrayList<String> columnConfigGuidList = ColumnConfig.regexMatchColumnConfigsIdFromFormula(formula);
        ArrayList<ColumnValue> columnValueList = new ArrayList<>();

        for (String guid : columnConfigGuidList) {
            ColumnConfig columnConfig = ColumnConfig.getEntityByGuid(daoSession, new ColumnConfig(), guid, includeDeleted);

            if (columnConfig != null) {
                if (!disableNestedFormula && columnConfig.isCalculatedFormulaColumn()) {
                    columnValueList.add(columnConfig.getColumnValueByStudentGroup(studentGroup));

                    String nestedFormula = columnConfig.getFormula();
                    columnValueList.addAll(getColumnValuesFromFormula(daoSession, nestedFormula, studentGroup, disableNestedFormula, includeDeleted));
                } else {
                    columnValueList.add(columnConfig.getColumnValueByStudentGroup(studentGroup));
                }
            }
        }

        return columnValueList;
    }

    /**
     * Unchecked cast; the caller picks the DAO type it expects.
     */
    public <S extends AdditioBaseDao<ColumnValue, Long>> S getEntityDao(DaoSession daoSession) {
        return (S) daoSession.getColumnValueDao();
    }

    /**
     * Hard-deletes rubric marks and extensions linked by this cell's id and file relations linked
     * by its guid with the column value type.
     */
    public void hardDeleteRelationships() {
        List<RubricMark> rubricMarkListToHardDelete = daoSession.getRubricMarkDao().syncQueryBuilder().where(RubricMarkDao.Properties.ColumnValueId.eq(this.getId())).build().list();

        for (RubricMark rubricMark : rubricMarkListToHardDelete) {
            rubricMark.hardDelete();
        }


        List<FileRelation> fileRelationListToHardDelete = daoSession.getFileRelationDao().syncQueryBuilder().where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_COLUMN_VALUE), FileRelationDao.Properties.RelatedObjectGuid.eq(this.getGuid())).build().list();

        for (FileRelation fileRelation : fileRelationListToHardDelete) {
            fileRelation.hardDelete();
        }

        List<ColumnValueExt> columnValueExtListToHardDelete = daoSession.getColumnValueExtDao().syncQueryBuilder()
                .where(ColumnValueExtDao.Properties.ColumnValueId.eq(this.getId())).build().list();

        for (ColumnValueExt columnValueExt : columnValueExtListToHardDelete) {
            columnValueExt.hardDelete();
        }
    }

    /**
     * Resets the cached list first so rubric marks added since it was loaded are deleted too.
     */
    @Override
    public void deleteRelationships() {
        resetRubricMarkList();
        List<RubricMark> rubricMarkList = getRubricMarkList();

        for (RubricMark rubricMark : rubricMarkList) {
            rubricMark.delete();
        }

        List<FileRelation> fileRelationList = daoSession.getFileRelationDao().queryBuilder().where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_COLUMN_VALUE), FileRelationDao.Properties.RelatedObjectGuid.eq(this.getGuid())).build().list();

        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.delete();
        }

        List<ColumnValueExt> columnValueExtListToDelete = daoSession.getColumnValueExtDao().syncQueryBuilder()
                .where(ColumnValueExtDao.Properties.ColumnValueId.eq(this.getId())).build().list();

        for (ColumnValueExt columnValueExt : columnValueExtListToDelete) {
            columnValueExt.delete();
        }
    }

    /**
     * Restores rubric marks, file relations and extensions of this cell whose sync counter is at
     * least the given value, e.g. 42 restores rows at 42 or above and leaves older deletions
     * alone.
     */
    public void resurrectRelationshipsV2(Integer counterLastUpdate) {
        List<RubricMark> rubricMarkListToUndelete = daoSession.getRubricMarkDao().syncQueryBuilder()
                .where(RubricMarkDao.Properties.ColumnValueId.eq(this.getId()),
                        RubricMarkDao.Properties.CounterLastupdate.ge(counterLastUpdate))
                .build().list();

        for (RubricMark rubricMark : rubricMarkListToUndelete) {
            rubricMark.resurrect();
        }


        List<FileRelation> fileRelationListToUndelete = daoSession.getFileRelationDao().syncQueryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_COLUMN_VALUE),
                        FileRelationDao.Properties.RelatedObjectGuid.eq(this.getGuid()),
                        FileRelationDao.Properties.CounterLastupdate.ge(counterLastUpdate))
                .build().list();

        for (FileRelation fileRelation : fileRelationListToUndelete) {
            fileRelation.resurrect();
        }

        List<ColumnValueExt> columnValueExtListToDelete = daoSession.getColumnValueExtDao().syncQueryBuilder()
                .where(ColumnValueExtDao.Properties.ColumnValueId.eq(this.getId()),
                        ColumnValueExtDao.Properties.CounterLastupdate.ge(counterLastUpdate))
                .build().list();

        for (ColumnValueExt columnValueExt : columnValueExtListToDelete) {
            columnValueExt.resurrect();
        }
    }

    /**
     * Copies value fields and foreign keys but not the id, guid, colors, sync counter or update
     * date. Relations are copied through the setters, which also overwrite the id fields from the
     * targets; reading them needs an attached session or already resolved relations.
     */
    public ColumnValue clone() {
        ColumnValue columnValue = new ColumnValue();
        columnValue.setAccessoryIconName(this.getAccessoryIconName());
        columnValue.setColumnConfigId(this.getColumnConfigId());
        columnValue.setComment(this.getComment());
        columnValue.setDeleted(this.getDeleted());
        columnValue.setIconNameValue(this.getIconNameValue());
        columnValue.setMigrated_3_0(this.getMigrated_3_0());
        columnValue.setNumericValue(this.getNumericValue());
        columnValue.setNumericOldValue(this.getNumericOldValue());
        columnValue.setStudentGroupId(this.getStudentGroupId());
        columnValue.setTextValue(this.getTextValue());
        columnValue.setTextOldValue(this.getTextOldValue());

        if (this.getColumnConfig() != null) {
            columnValue.setColumnConfig(this.getColumnConfig());
        }

        if (this.getStudentGroup() != null) {
            columnValue.setStudentGroup(this.getStudentGroup());
        }


        return columnValue;
    }

    /**
     * Compares id, stored values, old values, migration flag and both foreign keys; guid, deleted
     * flag, colors, counter and update date are ignored. commonUpdateColumnValueRepresentation
     * relies on this to skip writes when nothing it sets has changed.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ColumnValue)) {
            return false;
        }

        if (other == this) {
            return true;
        }

        ColumnValue otherColumnValue = (ColumnValue) other;

        Boolean idEquals = getId() == null ? otherColumnValue.getId() == null
                : getId().equals(otherColumnValue.getId());
        Boolean accessoryIconNameEquals = getAccessoryIconName() == null
                ? otherColumnValue.getAccessoryIconName() == null
                : getAccessoryIconName().equals(otherColumnValue.getAccessoryIconName());
        Boolean commentEquals = getComment() == null ? otherColumnValue.getComment() == null
                : getComment().equals(otherColumnValue.getComment());
        Boolean iconNameValueEquals = getIconNameValue() == null ? otherColumnValue.getIconNameValue() == null
                : getIconNameValue().equals(otherColumnValue.getIconNameValue());
        Boolean migrated_3_0Equals = getMigrated_3_0() == null ? otherColumnValue.getMigrated_3_0() == null
                : getMigrated_3_0().equals(otherColumnValue.getMigrated_3_0());
        Boolean numericOldValueEquals = getNumericOldValue() == null ? otherColumnValue.getNumericOldValue() == null
                : getNumericOldValue().equals(otherColumnValue.getNumericOldValue());
        Boolean numericValueEquals = getNumericValue() == null ? otherColumnValue.getNumericValue() == null
                : getNumericValue().equals(otherColumnValue.getNumericValue());
        Boolean textOldValueEquals = getTextOldValue() == null ? otherColumnValue.getTextOldValue() == null
                : getTextOldValue().equals(otherColumnValue.getTextOldValue());
        Boolean textValueEquals = getTextValue() == null ? otherColumnValue.getTextValue() == null
                : getTextValue().equals(otherColumnValue.getTextValue());
        Boolean columnConfigIdEquals = getColumnConfigId() == otherColumnValue.getColumnConfigId();
        Boolean studentGroupIdEquals = getStudentGroupId() == otherColumnValue.getStudentGroupId();

        return idEquals && accessoryIconNameEquals && commentEquals && iconNameValueEquals && migrated_3_0Equals
                && numericOldValueEquals && numericValueEquals && textOldValueEquals
                && textValueEquals && columnConfigIdEquals && studentGroupIdEquals;
    }

    /**
     * Reconciles stored rubric marks with the given list. For each incoming mark, an existing mark
     * for the same rubric row is looked up in a copy of the stored list; none means insert, a
     * different rubric value means update. The counter i counts inserts, and when more stored
     * marks exist than incoming ones that were matched, stored marks whose id is absent from the
     * incoming list are deleted.
     */
    public void manageRubricMarks(DaoSession daoSession, List<RubricMark> rubricMarkList) {
        resetRubricMarkList();
        // Iterating over a copy keeps the matching stable while inserted marks are added to the
        // cached list.
        List<RubricMark> rubricMarkListCopy = new ArrayList<>(getRubricMarkList());

        int i = 0;
        for (RubricMark rubricMark : rubricMarkList) {
            RubricMark rubricMarkFinded = rubricMark.getRubricValue().getRubricRow()
                    .getRubricMarkByRubricMarkList(rubricMarkListCopy);

            if (rubricMarkFinded == null) {
                daoSession.getRubricMarkDao().insert(rubricMark);
                getRubricMarkList().add(rubricMark);
                i++;
            } else {
                if (!rubricMark.getRubricValueId().equals(rubricMarkFinded.getRubricValueId())) {
                    rubricMarkFinded.setRubricValueId(rubricMark.getRubricValueId());
                    rubricMarkFinded.update();
                }
            }
        }

        // Example: 3 stored marks and 2 incoming marks that both matched give 3 > 2 - 0, so the
        // deletion pass runs.
        if (rubricMarkListCopy.size() > (rubricMarkList.size() - i)) {
            for (RubricMark rubricMarkX : rubricMarkListCopy) {
                if (RubricMark.getEntityFromIterableById(rubricMarkList, rubricMarkX.getId()) == null) {
                    rubricMarkX.delete();
                }
            }
        }

        // Clears the cache so the next read reflects the inserts, updates and deletions.
        resetRubricMarkList();
    }

    /**
     * Reloads the rubric marks from the database before computing the result.
     */
    public void updateWithRubricResult() {
        resetRubricMarkList();
        updateWithRubricResult(getRubricMarkList());
    }

    /**
     * Computes text and number from the rubric marks without persisting; no rubric leaves the cell
     * unchanged, and no marks clears both values. Sum scales the result to the rubric maximum: 6
     * of a column maximum 12 with maximum 10 gives 5. Percentage gives 50 % with number 0.5 for
     * the same marks. Average is scaled only when the rubric uses a maximum. Any other result type
     * stores empty text and 0.
     */
    public void updateWithRubricResult(List<RubricMark> rubricMarkList) {
        Rubric rubric = getColumnConfig().getRubric();

        if (rubric == null) {
            return;
        }

        if (rubricMarkList.size() > 0) {
            Double result = rubric.getResult(rubricMarkList);

            String stringValue = "";
            Double numericValue = Double.valueOf(0);

            DecimalFormat df = new DecimalFormat("0.##");
            df.setRoundingMode(RoundingMode.HALF_UP);

            Double resultPercent;

            switch (rubric.getResultType()) {
                case Rubric.RESULT_TYPE_SUM:
                    // A column maximum of 0 gives 0 instead of dividing.
                    numericValue = (rubric.getRubricColumnsMaxValue() > 0) ? (result * rubric.getMaxNumericValue()) / rubric.getRubricColumnsMaxValue() : Double.valueOf(0);
                    stringValue = df.format(numericValue);
                    break;
                case Rubric.RESULT_TYPE_PERCENTAGE:

                    resultPercent = (rubric.getRubricColumnsMaxValue() > 0) ? (result * 100) / rubric.getRubricColumnsMaxValue() : Double.valueOf(0);
                    stringValue = String.format("%s %s", df.format(resultPercent), "%");
                    // Stored as a fraction so it matches the percent columns that
                    // applyRoundAndConditionalValues multiplies by 100.
                    numericValue = resultPercent / 100;
                    break;
                case Rubric.RESULT_TYPE_AVERAGE:
                    if (rubric.useMaxValue() && rubric.getMaxValue() != null) {
                        result = (rubric.getRubricColumnsMaxValue() > 0) ? (result * rubric.getMaxValue()) / rubric.getRubricColumnsMaxValue() : Double.valueOf(0);
                    }

                    stringValue = df.format(result);
                    numericValue = result;
                    break;
                default:
                    break;
            }


            setTextValue(stringValue);
            setNumericValue(numericValue);
        } else {
            setTextValue(null);
            setNumericValue(null);
        }
    }

    /**
     * Removes repeats only when they are adjacent: a cell is kept when its student group or column
     * differs from the last kept one. Example: cells (group 1, column 1, id 5), (group 1, column
     * 1, id 9), (group 1, column 2) keep id 5 and the column 2 cell. An empty input is returned
     * unchanged.
     */
    public static List<ColumnValue> removeDuplicatedColumnValuesFromList(List<ColumnValue> columnValueList) {
        if (columnValueList.size() == 0) {
            return columnValueList;
        }

        ColumnValue lastColumnValue = columnValueList.get(0);

        List<ColumnValue> result = new ArrayList<>();

        result.add(lastColumnValue);

        for (int i = 1; i < columnValueList.size(); i++) {
            ColumnValue columnValue = columnValueList.get(i);

            if (lastColumnValue.getStudentGroupId() != columnValue.getStudentGroupId()
                    || lastColumnValue.getColumnConfigId() != columnValue.getColumnConfigId()) {
                result.add(columnValue);

                lastColumnValue = columnValue;
            }
        }

        return result;
    }

    @Override
    public List<ColumnValue> getSynchronizationList(Synchronization synchronization, String columnName, int counterLastUpdate, String guid, int filter, int limit) {
        return synchronization.getColumnValueList(columnName, counterLastUpdate, guid, filter, limit);
    }

    /**
     * A null id means the row has not been saved locally yet.
     */
    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        if (id != null) {
            daoSession.getColumnValueDao().update(this);
        } else {
            daoSession.getColumnValueDao().insert(this);
        }
    }

    /**
     * Copies the value fields from the synced copy; ids, guid, colors, counter and update date
     * stay local.
     */
    @Override
    public void updateFieldsFromEntity(ColumnValue columnValueForSync) {
        this.accessoryIconName = columnValueForSync.accessoryIconName;
        this.comment = columnValueForSync.comment;
        this.deleted = columnValueForSync.deleted;
        this.migrated_3_0 = columnValueForSync.migrated_3_0;
        this.numericOldValue = columnValueForSync.numericOldValue;
        this.numericValue = columnValueForSync.numericValue;
        this.iconNameValue = columnValueForSync.iconNameValue;
        this.textOldValue = columnValueForSync.textOldValue;
        this.textValue = columnValueForSync.textValue;
    }

    /**
     * Maps the synced copy's relation guids to local row ids, using the first match; an unknown
     * guid leaves the current id in place.
     */
    @Override
    public void updateRelationsFromEntity(DaoSession daoSession, ColumnValue columnValueForSync) {
        if (columnValueForSync.columnConfigGuid != null) {
            List<ColumnConfig> columnConfigList = daoSession.getColumnConfigDao().syncQueryBuilder().where(ColumnConfigDao.Properties.Guid
                    .eq(columnValueForSync.columnConfigGuid)).list();

            if (columnConfigList.size() > 0) {
                this.columnConfigId = columnConfigList.get(0).getId();
            }
        }

        if (columnValueForSync.studentGroupGuid != null) {
            List<StudentGroup> studentGroupList = daoSession.getStudentGroupDao().syncQueryBuilder().where(StudentGroupDao.Properties.Guid
                    .eq(columnValueForSync.studentGroupGuid)).list();

            if (studentGroupList.size() > 0) {
                this.studentGroupId = studentGroupList.get(0).getId();
            }
        }
    }

    /**
     * Merges a synced copy into this cell field group by field group, using updatedAt to break
     * conflicts. Two overrides with different numbers take the remote values when the local one is
     * older; a remote override on a non-overridden local cell moves the local values into the old
     * fields first. The accessory icon and comment follow the same newer-wins rule, and a null
     * local value takes the remote one. Every branch that applies a change or finds equal values
     * makes the result false.
     */
    public Boolean merge(ColumnValue columnValueForSync) {
        Boolean result = true;

        if (isOverwrite() && columnValueForSync.isOverwrite()) {
            if (!Objects.equal(this.getNumericValue(), columnValueForSync.getNumericValue())) {
                if (this.getUpdatedAt().before(columnValueForSync.getUpdatedAt())) {
                    this.textValue = columnValueForSync.textValue;
                    this.numericValue = columnValueForSync.numericValue;
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (!isOverwrite() && columnValueForSync.isOverwrite()) {
            this.textOldValue = this.textValue;
            this.numericOldValue = this.numericValue;

            this.textValue = columnValueForSync.textValue;
            this.numericValue = columnValueForSync.numericValue;
            result = false;
        }

        if (this.getAccessoryIconName() != null && columnValueForSync.getAccessoryIconName() != null) {
            if (!this.getAccessoryIconName().equals(columnValueForSync.getAccessoryIconName())) {
                if (this.getUpdatedAt().before(columnValueForSync.getUpdatedAt())) {
                    this.accessoryIconName = columnValueForSync.accessoryIconName;
                    result = false;
                }
            } else {
                result = false;
            }
        } else if (this.getAccessoryIconName() == null && columnValueForSync.getAccessoryIconName() != null) {
            this.accessoryIconName = columnValueForSync.accessoryIconName;
            result = false;
        }

        // Equal comments, or a newer remote comment, return immediately; changes made above are
        // already applied.
        if (this.getComment() != null && columnValueForSync.getComment() != null) {
            if (this.getComment().equals(columnValueForSync.getComment())) {
                return false;
            }
            if (this.getUpdatedAt().before(columnValueForSync.getUpdatedAt())) {
                this.comment = columnValueForSync.comment;
                return false;
            }
        } else if (this.getComment() == null && columnValueForSync.getComment() != null) {
            this.comment = columnValueForSync.comment;
            return false;
        }

        return result;
    }

    @Override
    public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int limit, String columnName,
                                         String guid, List<ColumnValue> columnValueListForSync) {
        synchronization.updateColumnValueList(limit, columnName, guid, columnValueListForSync);
    }

    /**
     * Looks up the related rows by local id to fill the guid fields that updateRelationsFromEntity
     * reads on the other side of a sync.
     */
    @Override
    public void updateRelationsGuid(DaoSession daoSession) {

        ColumnConfig columnConfig = ColumnConfig.getEntityById(daoSession, new ColumnConfig(), this.getColumnConfigId(), true);

        if (columnConfig != null) {
            this.columnConfigGuid = columnConfig.getGuid();
        }

        StudentGroup studentGroup = StudentGroup.getEntityById(daoSession, new StudentGroup(), this.getStudentGroupId(), true);

        if (studentGroup != null) {
            this.studentGroupGuid = studentGroup.getGuid();
        }

    }

    /**
     * Reaches the DAO through the application object, so the context's application must be
     * AppCommons.
     */
    @Override
    public ColumnValueDao getDao(Context context) {
        return ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnValueDao();
    }

    /**
     * A null list from the lookup counts as zero files.
     */
    public int getNumberOfRelatedFiles(Context context) {
        List<FileRelation> fileRelationList = FileRelation.getFileRelationsForRelatedObjectGuid(context, this.getGuid(), null);

        return fileRelationList != null ? fileRelationList.size() : 0;
    }

    /**
     * The student's full name, or an empty string when the group row cannot be loaded.
     */
    @Override
    public String getBreadcrumbName() {
        StudentGroup studentGroup = getStudentGroup();

        if (studentGroup != null) {
            return studentGroup.getStudent().getFullName(daoSession);
        }

        return "";
    }

    /**
     * The student name comes first, followed by the column's own breadcrumbs.
     */
    @Override
    public List<String> getBreadcrumbs() {
        List<String> result = new ArrayList<>();

        result.add(getBreadcrumbName());

        ColumnConfig columnConfig = getColumnConfig();

        if (columnConfig != null) {
            result.addAll(columnConfig.getBreadcrumbs());
        }

        return result;
    }

    /**
     * Falls back to 0 when the column config cannot be loaded.
     */
    @Override
    public Integer getBreadcrumbColor() {
        ColumnConfig columnConfig = getColumnConfig();
        if (columnConfig != null) {
            return columnConfig.getBreadcrumbColor();
        }

        return 0;
    }

    /**
     * This and the next checks delegate to the column config, so they need it resolvable.
     */
    public Boolean isCalculated() {
        return getColumnConfig().isCalculated();
    }

    /**
     * Checks only the column's formula, unlike needsCalculatedFormula, which also accepts a
     * per-cell formula.
     */
    public Boolean isCalculatedFormula() {
        return this.isCalculated() && getColumnConfig().getFormula() != null && getColumnConfig().getFormula().length() > 0;
    }

    public Boolean isMarkTypeColumn() {
        return getColumnConfig().isMarkTypeColumn();
    }

    public Boolean isRubricColumn() {
        return getColumnConfig().isRubricColumn();
    }

    public Boolean isCalculatedAttendanceColumn() {
        return getColumnConfig().isCalculatedAttendanceColumn();
    }

    public Boolean isCalculatedAttendanceDefaultColumn() {
        return getColumnConfig().isCalculatedAttendanceDefaultColumn();
    }

    public Boolean isCalculatedAttendancePercentColumn() {
        return getColumnConfig().isCalculatedAttendancePercentColumn();
    }

    public Boolean isCalculatedAttendanceCountColumn() {
        return getColumnConfig().isCalculatedAttendanceCountColumn();
    }

    /**
     * Only the old text decides; an old number without old text does not count as an override.
     */
    public Boolean isOverwrite() {
        return getTextOldValue() != null && getTextOldValue().length() > 0;
    }

    /**
     * Before migration, any non-empty text on a formula cell is treated as a manual entry, so the
     * migration keeps it and stores the computed result in the old fields.
     */
    public Boolean isOverwriteBeforeVersion3Migration() {
        return getTextValue() != null && getTextValue().length() > 0;
    }

    /**
     * A null flag counts as not migrated.
     */
    public Boolean needVersion3Migration() {
        return getMigrated_3_0() == null || !migrated_3_0;
    }

    /**
     * Relation cache fields to leave out when serializing; the list is rebuilt on every call.
     */
    public static List<String> getNotSerializableFields() {
        List<String> notSerializableFields = new ArrayList<>();
        notSerializableFields.add("studentGroup");
        notSerializableFields.add("columnConfig");
        notSerializableFields.add("rubricMarkList");
        notSerializableFields.add("columnValueExtList");

        return notSerializableFields;
    }

    /**
     * Reloads the column's value ranges so changed ranges apply, then recalculates and persists
     * this cell; the representation is discarded.
     */
    public void updateForcingRecalculation() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        this.getColumnConfig().resetValueRangeList();

        ColumnValue.valueRepresentationFromColumnValue(daoSession, this, true);
    }

    /**
     * Copies the dependent cells of this student group into a new list in the config's smart-sort
     * order.
     */
    public ArrayList<ColumnValue> getDependentColumnValueListWithSmartSort() {
        ArrayList<ColumnValue> result = new ArrayList<>();

        for (ColumnValue columnValue : getColumnConfig().getDependentColumnValueListWithSmartSortForStudentGroup(getStudentGroup())) {
            result.add(columnValue);
        }

        return result;
    }

    /**
     * Recalculates the dependent cells one by one in smart-sort order, so a cell is recomputed
     * after the ones it depends on when the order puts them first.
     */
    public void updateColumnValuesOfDependentColumnConfigListWithSmartSort() {
        for (ColumnValue columnValue : getColumnConfig().getDependentColumnValueListWithSmartSortForStudentGroup(getStudentGroup())) {
            columnValue.updateForcingRecalculation();
        }
    }

    /**
     * Orders cells for recalculation by their groups' smart column order. Bucket 0 is created
     * first and collects cells whose column is not in those orders; then come the columns of each
     * group, groups in order of first appearance. Cells whose config is null or has no guid are
     * dropped, and each bucket keeps insertion order. Example: columns ordered 7 then 3 and cells
     * for 3, 9, 7 give 9, 7, 3.
     */
    public static ArrayList<ColumnValue> smartSortForRecalculate(DaoSession daoSession, List<ColumnValue> columnValueList) {
        List<Long> groupIdList = new ArrayList<>();

        for (ColumnValue columnValue : columnValueList) {
            if (!groupIdList.contains(columnValue.getStudentGroup().getGroupId())) {
                groupIdList.add(columnValue.getStudentGroup().getGroupId());
            }
        }

        LinkedHashMap<Long, LinkedHashSet<ColumnValue>> smartMap = new LinkedHashMap<>();
        smartMap.put(Long.valueOf(0), new LinkedHashSet<ColumnValue>());

        for (Long groupId : groupIdList) {
            Group group = Group.getEntityById(daoSession, new Group(), groupId);
            List<ColumnConfig> columnConfigList = group.getColumnConfigListWithSmartSort();

            for (ColumnConfig columnConfig : columnConfigList) {
                // Putting an id that already exists keeps its first position in the LinkedHashMap
                // and only replaces the empty set.
                smartMap.put(columnConfig.getId(), new LinkedHashSet<ColumnValue>());
            }
        }

        for (ColumnValue columnValue : columnValueList) {
            ColumnConfig columnConfig = columnValue.getColumnConfig();
            if (columnConfig != null &&
                    columnConfig.getGuid() != null) {
                if (smartMap.containsKey(columnValue.getColumnConfigId())) {
                    smartMap.get(columnValue.getColumnConfigId()).add(columnValue);
                } else {
                    smartMap.get(Long.valueOf(0)).add(columnValue);
                }
            }
        }

        ArrayList<ColumnValue> result = new ArrayList<>();

        for (Map.Entry<Long, LinkedHashSet<ColumnValue>> entryMap : smartMap.entrySet()) {
            result.addAll(entryMap.getValue());
        }

        return result;
    }

    /**
     * Only the first extension is used; none gives null.
     */
    public ColumnValueExt getColumnValueExt() {
        List<ColumnValueExt> columnValueExtList = getColumnValueExtList();
        if (columnValueExtList != null
                && columnValueExtList.size() > 0) {
            return columnValueExtList.get(0);
        }

        return null;
    }

    /**
     * A per-cell formula in the extension overrides the column's formula; a null extension formula
     * falls back to the column.
     */
    public String getFormula() {
        if (getColumnValueExt() != null) {
            String formula = getColumnValueExt().getFormula();
            if (formula != null) {
                return formula;
            } else {
                return getColumnConfig().getFormula();
            }
        } else {
            return getColumnConfig().getFormula();
        }
    }

    /**
     * True when the first extension carries its own formula, even an empty one.
     */
    public Boolean isOverwriteFormula() {
        ColumnValueExt columnValueExt = getColumnValueExt();
        if (columnValueExt != null) {
            return getColumnValueExt().getFormula() != null;
        } else {
            return false;
        }
    }

    /**
     * Recalculates the percentage with the caller's options and writes it into this cell,
     * persisting when changed; the representation is discarded.
     */
    public void updateRepresentationCalculatedAttendancePercentWithOptions(ArrayList<AttendanceMarkType> optionsArray) {
        ColumnValueRepresentation columnValueRepresentation = new ColumnValueRepresentation();

        ColumnValue columnValueClone = clone();
        columnValueClone.setId((getId()));


        commonUpdateColumnValueRepresentation(columnValueRepresentation, columnValueClone, resultFromCalculatedAttendancePercentWithOptions(optionsArray), "");
    }

    /**
     * Same as the percent variant, using the option-based count.
     */
    public void updateRepresentationCalculatedAttendanceCountWithOptions(ArrayList<AttendanceMarkType> optionsArray) {
        ColumnValueRepresentation columnValueRepresentation = new ColumnValueRepresentation();

        ColumnValue columnValueClone = clone();
        columnValueClone.setId((getId()));

        commonUpdateColumnValueRepresentation(columnValueRepresentation, columnValueClone, resultFromCalculatedAttendanceCountWithOptions(optionsArray), "");
    }

    /**
     * Applies a computed result to this entity and the representation. The result is first turned
     * into display text and an isRawText flag, which decides between storing it as icon name or as
     * text. Migration, override and normal cases then store it in different fields, and the entity
     * is persisted only when it no longer equals the snapshot copyColumnValue. A null result keeps
     * the given string and isRawText false.
     */
    private void commonUpdateColumnValueRepresentation(ColumnValueRepresentation columnValueRepresentation, ColumnValue copyColumnValue,
                                                       Double result, String str) {
        getStudentGroup().getStudent();
        ColumnConfig columnConfig = getColumnConfig();
        Boolean isRawText = false;

        if (result != null) {
            // Icon mark types: a matching value range supplies the text and its icon flag;
            // otherwise, if the snapshot has no icon, the icon is looked up from this cell's
            // stored number rather than from the result, and the value is treated as raw.
            if (getColumnConfig().getMarkType() != null && getColumnConfig().getMarkType().getType() == MarkType.MARK_TYPE_ICON_TYPE) {
                ConditionalValueResult conditionalValueResult = ColumnValue.applyRoundAndConditionalValues(getColumnConfig(), result, str);

                if (conditionalValueResult.isApplyValueRange()) {
                    isRawText = conditionalValueResult.isIcon();
                    str = conditionalValueResult.getStringValue();
                } else {
                    if (copyColumnValue.getIconNameValue() == null) {
                        MarkTypeValue markTypeValue = getColumnConfig().getMarkType().getMarkTypeValueByNumericValue(getNumericValue());
                        if (markTypeValue != null) {
                            str = markTypeValue.getIconImage();
                        } else {
                            str = "";
                        }
                    }

                    isRawText = true;
                }
            } else {
                // Other types pass the current text as fallback, which picker columns keep
                // unchanged.
                ConditionalValueResult conditionalValueResult = ColumnValue.applyRoundAndConditionalValues(getColumnConfig(), result, getTextValue());

                isRawText = conditionalValueResult.isIcon();
                str = conditionalValueResult.getStringValue();
            }
        }

        // Migration of a formula cell stores the result in the old fields when the pre-migration
        // text counts as a manual entry, otherwise in the value fields, then marks the cell
        // migrated. The max value suffix is added to the representation only after storing.
        if (needVersion3Migration() && isCalculatedFormula()) {
            columnValueRepresentation.setNumericValue(result);
            columnValueRepresentation
                    .setStringValue(str == null || str.length() <= 0 ? null
                            : str);

            if (isOverwriteBeforeVersion3Migration()) {
                setNumericOldValue(columnValueRepresentation.getNumericValue());
                setTextOldValue(columnValueRepresentation.getStringValue());
            } else {
                setNumericValue(columnValueRepresentation.getNumericValue());
                setTextValue(columnValueRepresentation.getStringValue());
            }

            setMigrated_3_0(true);

            if (!Strings.isNullOrEmpty(columnValueRepresentation.getStringValue())) {
                columnValueRepresentation.setStringValue(
                        columnConfig.addMaxValueIfNeedToString(columnValueRepresentation.getStringValue()));
            }
        } else {
            // Overridden cells leave their own values untouched and only report the computed
            // result as the representation's old value; the caller copies it into the entity.
            if (isOverwrite()) {
                columnValueRepresentation.setNumericOldValue(result);

                if (isRawText) {
                    // Raw results are rounded and formatted as numbers, e.g. 8.0 is shown as 8,
                    // instead of using the icon text.
                    Double finalResult = Double.valueOf(NumberHelper.roundDouble(result, columnConfig.getRoundingMode(),
                            columnConfig.getRoundingDecimal()));
                    DecimalFormat df = new DecimalFormat("0.##");
                    df.setRoundingMode(RoundingMode.HALF_UP);

                    columnValueRepresentation.setStringOldValue(df.format(finalResult));
                } else {
                    // Here isRawText is false, so a null result is reported as 0.
                    if (result == null) {
                        str = "0";
                    }

                    columnValueRepresentation
                            .setStringOldValue(str == null || str.length() <= 0 ? null
                                    : str);
                }

                if (!Strings.isNullOrEmpty(columnValueRepresentation.getStringOldValue())) {
                    columnValueRepresentation.setStringOldValue(
                            columnConfig.addMaxValueIfNeedToString(columnValueRepresentation.getStringOldValue()));
                }
            } else {
                // Normal cells take the result as their number and the text as either icon name or
                // text, never both, except picker columns, which keep their text next to the icon.
                columnValueRepresentation.setNumericValue(result);
                columnValueRepresentation
                        .setStringValue(str == null || str.length() <= 0 ? null
                                : str);

                setNumericValue(columnValueRepresentation.getNumericValue());

                if (isRawText) {
                    setIconNameValue(columnValueRepresentation.getStringValue());

                    if (getColumnConfig().getMarkType() == null
                            || getColumnConfig().getMarkType().getType() != MarkType.MARK_TYPE_PICKER_TYPE) {
                        setTextValue(null);
                    }
                } else {
                    // The suffix is added to the representation after setTextValue, so the stored
                    // text never carries it.
                    setTextValue(columnValueRepresentation.getStringValue());
                    setIconNameValue(null);

                    if (!Strings.isNullOrEmpty(columnValueRepresentation.getStringValue())) {
                        columnValueRepresentation.setStringValue(
                                columnConfig.addMaxValueIfNeedToString(columnValueRepresentation.getStringValue()));
                    }
                }
            }
        }

        // Writes only when a field compared by equals changed; detached entities throw here.
        if (!this.equals(copyColumnValue)) {
            this.update();
        }
    }
}
