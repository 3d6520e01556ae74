/*
 * Models one column of a group's marks grid and everything hung on it: display settings, mark type
 * or rubric, colour and value ranges, skills, standards and, for calculated columns, a formula
 * that refers to other columns by [C-guid] tokens. Relations load lazily through the attached
 * DaoSession and stay cached until the matching reset call. Static helpers create, copy and link
 * columns inside database transactions and then renumber the tab's positions. The formula pipeline
 * expands FX- functions into arithmetic, puts in one student's values, resolves conditions and
 * hands the text to exp4j. Dependency walkers then recalculate every column and value that reads a
 * changed column.
 */
package com.melsavik.model;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.view.View;

import androidx.core.util.ObjectsCompat;
import androidx.core.util.Pair;

import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.NumberHelper;
import com.melsavik.helper.ObjectHelper;
import com.melsavik.helper.ShareStructureHelper;
import com.melsavik.helper.formula.CategoryFormula;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import de.congrace.exp4j.ExpressionBuilder;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * A greenDAO entity that is also Serializable and Shareable. Only the session, the DAO, the
 * formula-children cache and the view handles are transient, so Java serialization skips them.
 * Gson output for sharing is trimmed separately in parseForShare, and getNotSerializableFields
 * names the relation caches that serializers should skip.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {
    /**
     * Codes stored in virtualMarkTypeType. getMarkType maps the calculated ones to a MarkType
     * type, and the predicates group them: 20 to 24 and 27 are the kinds isCategoryColumn accepts,
     * 1 and 10 to 14 the kinds isCalculatedFormulaColumn accepts, and 2 to 4 the kinds
     * isCalculatedAttendanceColumn accepts.
     */
    public static final int VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE_AVOID_WHITES = 21;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE = 22;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE = 27;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CATEGORY_NONE = 24;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CATEGORY_SUM = 23;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE = 20;
    public static final int VIRTUAL_MARK_TYPE_TYPE_SKILL = 26;
    public static final int VIRTUAL_MARK_TYPE_TYPE_STANDARD = 25;
    public static final int VIRTUAL_MARK_TYPE_TYPE_FX_MIN = 13;
    public static final int VIRTUAL_MARK_TYPE_TYPE_FX_MAX = 12;
    public static final int VIRTUAL_MARK_TYPE_TYPE_FX_SUM = 14;
    public static final int VIRTUAL_MARK_TYPE_TYPE_FX_AVERAGE = 10;
    public static final int VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE = 11;
    public static final int VIRTUAL_MARK_TYPE_TYPE_QUIZ = 40;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_COUNT = 4;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_PERCENTATGE = 3;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE = 2;
    public static final int VIRTUAL_MARK_TYPE_TYPE_CALCULATED = 1;
    /**
     * Function codes returned by getFxMethod and getFxMethodFromVirtualMarkTypeType and passed as
     * operationId to getFunctionFormula. Each code pairs with a _KEY token that appears in formula
     * text followed by its arguments in parentheses, separated by ';', as in FX-SUM([C-a];[C-b]).
     */
    public static final int FX_AVERAGE = 0;
    public static final String FX_AVERAGE_KEY = "FX-AVG";
    public static final int FX_AVERAGE_AVOID_WHITES = 1;
    public static final String FX_AVERAGE_AVOID_WHITES_KEY = "FX-AVGAW";
    public static final int FX_WEIGHTED_AVERAGE_AVOID_WHITES = 6;
    public static final String FX_WEIGHTED_AVERAGE_AVOID_WHITES_KEY = "FX-WAVGAW";
    public static final int FX_AVG_DIFF_BASE = 7;
    public static final String FX_AVG_DIFF_BASE_KEY = "FX-AVGDFB";
    public static final int FX_WEIGHTED_AVERAGE = 2;
    /**
     * Group 1 captures the guid between "[C-" and the first following "]". The lazy quantifier
     * keeps two adjacent references such as [C-a][C-b] from being read as one.
     */
    private static final String FX_AVERAGE_PATTERN = "\\[C-(.*?)\\]";
    public static final String FX_WEIGHTED_AVERAGE_KEY = "FX-WAVG";
    /**
     * Matches a reference followed by its bracketed weight: [C-abc]:[25.5] gives group 1 "abc" and
     * group 2 "25.5". Only a dot decimal is accepted here; the patterns compiled in
     * splitFunctionFormula and getWeightedColumnConfigsFromFormula also accept a comma.
     */
    public static final String FX_WEIGHTED_AVERAGE_PATTERN = "\\[C-(.*?)\\]:\\[(-?\\d+(\\.\\d*)?)\\]";
    private static final String FX_SUM_PATTERN = "\\[C-(.*?)\\]";
    /**
     * Captures a possibly negative decimal inside brackets, the same form used by the weight
     * parser in replaceFXWAVGAvoidWhiteToValidEvaluatedExpression.
     */
    private static final String WEIGHT_PATTERN = "\\[(-?\\d+(\\.\\d*)?)\\]";
    public static final int FX_MAX = 4;
    public static final String FX_MAX_KEY = "FX-MAX";
    public static final int FX_MIN = 5;
    public static final String FX_MIN_KEY = "FX-MIN";
    public static final int FX_SUM = 3;
    public static final String FX_SUM_KEY = "FX-SUM";
    public static final String FX_IF = "FX-IF";
    private static final long serialVersionUID = 1L;
    /**
     * Column limits returned by getGridMaxColumns according to the device API level.
     */
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_HIGHER = 500;
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_15 = 160;
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_LOWER = 250;
    private Long id;
    private Boolean addAverageRow;
    private String color;
    private String defaultValue;

    /**
     * Numeric default copied into new values of mark-type columns by
     * updateColumnValuesWithDefaults, alongside the text default in defaultValue.
     */
    private Double defaultNumericValue;
    private String formula;
    private Boolean hidden;
    private Boolean isCalculatedColumn;
    private Integer position;
    private String subtitle1;
    private String subtitle2;
    private String title;
    private Double width;
    /**
     * Dates are kept as NonUTCDate. The constructor and setters wrap any Date they receive and
     * keep null as null.
     */
    private NonUTCDate assistanceDate;
    private Boolean isAssistance = false;
    private Long markTypeId;
    /**
     * Primitive, so a column always has a tab id. setTab therefore rejects null instead of
     * clearing the relation.
     */
    private long tabId;
    /**
     * Passed to NumberHelper.roundDouble when a value is rounded. equals, updateFieldsFromEntity
     * and the sync normalisation all treat null and 0 as the same setting.
     */
    private Integer roundingMode;
    private Integer roundingDecimal;
    private String guid;
    /**
     * Sync counter. resurrectRelationshipsV2 uses it as the default threshold for which related
     * rows to restore.
     */
    private Integer counterLastupdate;
    /**
     * Soft-delete flag. The queries in this class select live rows with 0 and treat 1 as deleted.
     */
    private Integer deleted;
    private Date updatedAt;
    /**
     * The SerializedName keys fix the Gson field names of these flags, so shared and synced maps
     * use the same names.
     */
    @SerializedName("use_rounded_value_in_formula")
    private Boolean useRoundedValueInFormula;
    @SerializedName("positive_negative_interval")
    private Double positiveNegativeInterval;
    private NonUTCDate calculatedAttendanceStartDate;
    private NonUTCDate calculatedAttendanceEndDate;
    private Double calculatedAttendanceMinValue;
    private Double calculatedAttendanceMaxValue;
    /**
     * JSON array of AttendanceMarkType. It is written by
     * convertCalculatedAttendanceSelectedOptionsToJson and read back by
     * getCalculatedAttendanceSelectedOptionsFromJson.
     */
    private String calculatedAttendanceSelectedOptions;
    private Boolean showMaxValue;
    private Double maxValue;
    @SerializedName("use_conditional_value_in_formula")
    private Boolean useConditionalValueInFormula;
    private Long rubricId;
    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;
    /**
     * Used for active entity operations.
     */
    private transient ColumnConfigDao myDao;
    /**
     * Child columns whose parent is this column. null means not loaded yet; getColumnConfigList
     * fills it on first access.
     */
    private List<ColumnConfig> columnConfigList;
    /**
     * One of the VIRTUAL_MARK_TYPE_TYPE codes. For calculated columns it, rather than markTypeId,
     * decides the mark type and the formula kind.
     */
    private Integer virtualMarkTypeType;
    /**
     * The full constructor and clone turn a null type into 0, so loaded and cloned entities never
     * carry null here.
     */
    private Integer type;
    private Boolean isLocked;
    private Date lockStartDate;
    private Long parentColumnConfigId;
    private Boolean folded;
    private Integer visibility;
    private String quizGuid;
    private List<ColumnValue> columnValueList;
    private List<PlanningSectionActivity> planningSectionActivityList;
    private List<ValueRange> valueRangeList;
    private List<ColorRange> colorRangeList;
    private List<ColumnConfigStandard> columnConfigStandardList;
    private List<ColumnConfigSkill> columnConfigSkillList;
    private List<GroupSkill> groupSkillList;
    private List<GroupStandard> groupStandardList;
    /**
     * Guid fields next to each relation are filled by updateRelationsGuid before upload.
     * updateRelationsFromEntity reads them from a received entity to find the local rows.
     */
    private MarkType markType;
    private String markTypeGuid;
    private Tab tab;
    private String tabGuid;
    private Rubric rubric;
    private String rubricGuid;
    private ColumnConfig columnConfig;
    private String parentColumnConfigGuid;
    private List<ColumnConfigExternal> columnConfigExternalList;
    /**
     * Transient cache of formula children keyed by string. resetCalculatedColumnConfigChildren
     * empties its lists and drops it.
     */
    private transient HashMap<String, ArrayList<ColumnConfig>> calculatedColumnConfigFormulaChildren = null;
    /**
     * Used to resolve relations
     */
    private Long tab__resolvedKey;

    /**
     * Used to resolve relations
     */
    private Long markType__resolvedKey;

    /**
     * Used to resolve relations
     */
    private Long rubric__resolvedKey;
    /**
     * Used to resolve relations
     */
    private Long columnConfig__resolvedKey;
    /**
     * UI handles attached by the grid. They are transient and are never compared or cloned.
     */
    private transient View view;
    private transient View skillsSubheaderView;
    private transient View standardsSubheaderView;
    private transient View categoryHeaderView;

    /**
     * Row constructor. Each date argument is wrapped in NonUTCDate, a null type becomes 0 and a
     * null isLocked becomes false. isAssistance is not among the arguments.
     */
    public ColumnConfig(Long id, Boolean addAverageRow, String color, String defaultValue,
                        Double defaultNumericValue, String formula, Boolean hidden, Boolean isCalculatedColumn,
                        Integer position, String subtitle1, String subtitle2, String title, Double width,
                        Date assistanceDateValue, Long markTypeId, long tabId, Integer roundingMode,
                        Integer roundingDecimal, String guid, Integer counterLastupdate, Integer deleted,
                        Date updatedAt, Boolean useRoundedValueInFormula, Double positiveNegativeInterval,
                        Date calculatedAttendanceStartDateValue, Date calculatedAttendanceEndDateValue,
                        Double calculatedAttendanceMinValue, Double calculatedAttendanceMaxValue,
                        String calculatedAttendanceSelectedOptions, Boolean showMaxValue, Double maxValue,
                        Boolean useConditionalValueInFormula, Long rubricId, Integer virtualMarkTypeType,
                        Integer typeValue, Boolean isLocked, Date lockStartDate, Long parentColumnConfigId,
                        Boolean folded, Integer visibility, String quizGuid) {
        // Since the row carries no assistance flag, loaded columns start with false here.
        // isAssistance() therefore answers from this field instead of falling back to the tab.
        this.isAssistance = false;
        this.calculatedColumnConfigFormulaChildren = null;
        this.id = id;
        this.addAverageRow = addAverageRow;
        this.color = color;
        this.defaultValue = defaultValue;
        this.defaultNumericValue = defaultNumericValue;
        this.formula = formula;
        this.hidden = hidden;
        this.isCalculatedColumn = isCalculatedColumn;
        this.position = position;
        this.subtitle1 = subtitle1;
        this.subtitle2 = subtitle2;
        this.title = title;
        this.width = width;
        this.assistanceDate = assistanceDateValue != null ? new NonUTCDate(assistanceDateValue) : null;
        this.markTypeId = markTypeId;
        this.tabId = tabId;
        this.roundingMode = roundingMode;
        this.roundingDecimal = roundingDecimal;
        this.guid = guid;
        this.counterLastupdate = counterLastupdate;
        this.deleted = deleted;
        this.updatedAt = updatedAt;
        this.useRoundedValueInFormula = useRoundedValueInFormula;
        this.positiveNegativeInterval = positiveNegativeInterval;
        this.calculatedAttendanceStartDate = calculatedAttendanceStartDateValue != null ? new NonUTCDate(calculatedAttendanceStartDateValue) : null;
        this.calculatedAttendanceEndDate = calculatedAttendanceEndDateValue != null ? new NonUTCDate(calculatedAttendanceEndDateValue) : null;
        this.calculatedAttendanceMinValue = calculatedAttendanceMinValue;
        this.calculatedAttendanceMaxValue = calculatedAttendanceMaxValue;
        this.calculatedAttendanceSelectedOptions = calculatedAttendanceSelectedOptions;
        this.showMaxValue = showMaxValue;
        this.maxValue = maxValue;
        this.useConditionalValueInFormula = useConditionalValueInFormula;
        this.rubricId = rubricId;
        this.virtualMarkTypeType = virtualMarkTypeType;
        // Casting the Integer to int and boxing it again only serves the null check; a missing
        // type is stored as 0.
        this.type = (typeValue != null) ? (int) typeValue : 0;
        this.isLocked = (isLocked != null) ? isLocked : false;
        this.lockStartDate = lockStartDate;
        this.parentColumnConfigId = parentColumnConfigId;
        this.folded = folded;
        this.visibility = visibility;
        this.quizGuid = quizGuid;
    }

    /**
     * Used by clone and as the prototype passed to getEntityByGuid lookups.
     */
    public ColumnConfig() {
    }

    public ColumnConfig(Long id) {
        this.id = id;
    }

    /**
     * Attaching a session enables lazy relations and update, refresh and delete. Passing null
     * detaches the entity, after which those calls throw DaoException.
     */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getColumnConfigDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getAddAverageRow() {
        return addAverageRow;
    }

    public void setAddAverageRow(Boolean addAverageRow) {
        this.addAverageRow = addAverageRow;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Double getDefaultNumericValue() {
        return defaultNumericValue;
    }

    public void setDefaultNumericValue(Double defaultNumericValue) {
        this.defaultNumericValue = defaultNumericValue;
    }

    public String getFormula() {
        return formula;
    }

    public Boolean getHidden() {
        return hidden;
    }

    public void setHidden(Boolean hidden) {
        this.hidden = hidden;
    }

    public Boolean getIsCalculatedColumn() {
        return isCalculatedColumn;
    }

    public void setIsCalculatedColumn(Boolean isCalculatedColumn) {
        this.isCalculatedColumn = isCalculatedColumn;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public String getSubtitle1() {
        return subtitle1;
    }

    public void setSubtitle1(String subtitle1) {
        this.subtitle1 = subtitle1;
    }

    public String getSubtitle2() {
        return subtitle2;
    }

    public void setSubtitle2(String subtitle2) {
        this.subtitle2 = subtitle2;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Date getAssistanceDate() {
        return assistanceDate;
    }

    public Long getMarkTypeId() {
        return this.markTypeId;
    }

    public void setMarkTypeId(Long markTypeId) {
        this.markTypeId = markTypeId;
    }

    public long getTabId() {
        return this.tabId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }

    public Integer getRoundingMode() {
        return roundingMode;
    }

    public void setRoundingMode(Integer roundingMode) {
        this.roundingMode = roundingMode;
    }

    public Integer getRoundingDecimal() {
        return roundingDecimal;
    }

    public void setRoundingDecimal(Integer roundingDecimal) {
        this.roundingDecimal = roundingDecimal;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    @Override
    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    @Override
    public Integer getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Boolean getUseRoundedValueInFormula() {
        return useRoundedValueInFormula;
    }

    public void setUseRoundedValueInFormula(Boolean useRoundedValueInFormula) {
        this.useRoundedValueInFormula = useRoundedValueInFormula;
    }

    public Double getPositiveNegativeInterval() {
        return positiveNegativeInterval;
    }

    public void setPositiveNegativeInterval(Double positiveNegativeInterval) {
        this.positiveNegativeInterval = positiveNegativeInterval;
    }

    public Date getCalculatedAttendanceStartDate() {
        return calculatedAttendanceStartDate;
    }

    public Date getCalculatedAttendanceEndDate() {
        return calculatedAttendanceEndDate;
    }

    public Double getCalculatedAttendanceMinValue() {
        return calculatedAttendanceMinValue;
    }

    public void setCalculatedAttendanceMinValue(Double calculatedAttendanceMinValue) {
        this.calculatedAttendanceMinValue = calculatedAttendanceMinValue;
    }

    public Double getCalculatedAttendanceMaxValue() {
        return calculatedAttendanceMaxValue;
    }

    public void setCalculatedAttendanceMaxValue(Double calculatedAttendanceMaxValue) {
        this.calculatedAttendanceMaxValue = calculatedAttendanceMaxValue;
    }

    public String getCalculatedAttendanceSelectedOptions() {
        return calculatedAttendanceSelectedOptions;
    }

    public void setCalculatedAttendanceSelectedOptions(String calculatedAttendanceSelectedOptions) {
        this.calculatedAttendanceSelectedOptions = calculatedAttendanceSelectedOptions;
    }

    public Boolean getShowMaxValue() {
        return showMaxValue;
    }

    public void setShowMaxValue(Boolean showMaxValue) {
        this.showMaxValue = showMaxValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public Boolean getUseConditionalValueInFormula() {
        return useConditionalValueInFormula;
    }

    public void setUseConditionalValueInFormula(Boolean useConditionalValueInFormula) {
        this.useConditionalValueInFormula = useConditionalValueInFormula;
    }

    public Long getRubricId() {
        return this.rubricId;
    }

    public void setRubricId(Long rubricId) {
        this.rubricId = rubricId;
    }

    public Integer getVirtualMarkTypeType() {
        return this.virtualMarkTypeType;
    }

    public void setVirtualMarkTypeType(Integer virtualMarkTypeType) {
        this.virtualMarkTypeType = virtualMarkTypeType;
    }

    public Integer getType() {
        return this.type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Boolean getIsLocked() {
        return this.isLocked;
    }

    public void setIsLocked(Boolean isLocked) {
        this.isLocked = isLocked;
    }

    public Date getLockStartDate() {
        return lockStartDate;
    }

    public void setLockStartDate(Date lockStartDate) {
        this.lockStartDate = lockStartDate;
    }

    public Long getParentColumnConfigId() { return parentColumnConfigId; }

    public void setParentColumnConfigId(Long parentColumnConfigId) { this.parentColumnConfigId = parentColumnConfigId; }

    public Boolean getFolded() { return folded; }

    public void setFolded(Boolean folded) { this.folded = folded; }

    public Integer getVisibility() { return visibility; }

    public void setVisibility(Integer visibility) { this.visibility = visibility; }

    public String getQuizGuid() { return quizGuid; }

    public void setQuizGuid(String quizGuid) { this.quizGuid = quizGuid; }

    /**
     * To-one relationship, resolved on first access.
     */
    public Tab getTab() {
        // Reloads only when the cached key differs from tabId, so changing tabId directly makes
        // the next call fetch the new tab.
        long __key = this.tabId;
        if (tab__resolvedKey == null || !tab__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TabDao targetDao = daoSession.getTabDao();
            // The load runs outside the lock. Only the paired assignment of object and key is
            // synchronized, so concurrent callers may both load but never leave a tab cached under
            // the wrong key.
            Tab tabNew = targetDao.load(__key);
            synchronized (this) {
                tab = tabNew;
                tab__resolvedKey = __key;
            }
        }
        return tab;
    }

    /**
     * Keeps tab, tabId and the resolved key in step, so the next getTab returns this object
     * without a query.
     */
    public void setTab(Tab tab) {
        if (tab == null) {
            throw new DaoException("To-one property 'tabId' has not-null constraint; cannot set to-one to null");
        }
        synchronized (this) {
            this.tab = tab;
            tabId = tab.getId();
            tab__resolvedKey = tabId;
        }
    }

    /**
     * A null mark type also clears markTypeId. For calculated columns getMarkType ignores this id
     * and resolves by virtual type instead.
     */
    public void setMarkType(MarkType markType) {
        synchronized (this) {
            this.markType = markType;
            markTypeId = markType == null ? null : markType.getId();
            markType__resolvedKey = markTypeId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public Rubric getRubric() {
        // Same cache check as getTab, but the key is a nullable Long, so clearing rubricId also
        // counts as a change and forces a new load.
        Long __key = this.rubricId;
        if (rubric__resolvedKey == null || !rubric__resolvedKey.equals(__key)) {
            DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            RubricDao targetDao = daoSession.getRubricDao();
            Rubric rubricNew = targetDao.load(__key);
            synchronized (this) {
                rubric = rubricNew;
                rubric__resolvedKey = __key;
            }
        }
        return rubric;
    }

    public void setRubric(Rubric rubric) {
        synchronized (this) {
            this.rubric = rubric;
            rubricId = rubric == null ? null : rubric.getId();
            rubric__resolvedKey = rubricId;
        }
    }

    /**
     * To-one relationship, resolved on first access.
     */
    public ColumnConfig getColumnConfig() {
        // Resolves the parent category through parentColumnConfigId, the field that
        // setColumnConfig and setParentColumnConfig maintain.
        Long __key = this.parentColumnConfigId;
        if (columnConfig__resolvedKey == null || !columnConfig__resolvedKey.equals(__key)) {
            DaoSession daoSession = this.daoSession;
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

    public void setColumnConfig(ColumnConfig columnConfig) {
        synchronized (this) {
            this.columnConfig = columnConfig;
            parentColumnConfigId = columnConfig == null ? null : columnConfig.getId();
            columnConfig__resolvedKey = parentColumnConfigId;
        }
    }

    /**
     * To-many relationship, resolved on first access (and after reset).
     * Changes to to-many relations are not persisted, make changes to the target entity.
     */
    public List<ColumnConfig> getColumnConfigList() {
        // Double-checked load: the query runs unlocked, and the result is stored only if no other
        // thread stored one first, so all callers share the first stored list. The list reflects
        // the database at first access, so call resetColumnConfigList after adding, removing or
        // reparenting children.
        if (columnConfigList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            List<ColumnConfig> columnConfigListNew = targetDao._queryColumnConfig_ColumnConfigList(id);
            synchronized (this) {
                if (columnConfigList == null) {
                    columnConfigList = columnConfigListNew;
                }
            }
        }
        return columnConfigList;
    }

    /**
     * Resets a to-many relationship, making the next get call to query for a fresh result.
     */
    public synchronized void resetColumnConfigList() {
        columnConfigList = null;
    }

    /**
     * Shared by the two counters below. Throws when no session is given.
     */
    private static ArrayList<ColumnConfig> getNonAssistanceColumnConfigList(DaoSession daoSession) {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // Clause appended to the DAO's SELECT, where T is the column-config table. It keeps live
        // columns whose tab is live and has IsAssistance 0 or NULL; SQLite reads "==" as equality.
        String sql =
                " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName +
                " = T." + ColumnConfigDao.Properties.TabId.columnName +
                " WHERE" +
                " (TA." + TabDao.Properties.IsAssistance.columnName +
                " == 0 OR TA." + TabDao.Properties.IsAssistance.columnName +
                " IS NULL) AND TA." +
                TabDao.Properties.Deleted.columnName +
                " = 0 AND T." +
                ColumnConfigDao.Properties.Deleted.columnName +
                " = 0";

        Query queryColumnConfig = daoSession.getColumnConfigDao().queryRawCreate(sql);
        return new ArrayList<>(queryColumnConfig.list());
    }

    /**
     * Loads every matching row and counts them in memory.
     */
    public static int getNonAssistColumnConfigCount(DaoSession daoSession) {
        return getNonAssistanceColumnConfigList(daoSession).size();
    }

    /**
     * Counts non-assistance columns per group id and pairs each count with the group title: three
     * columns in group 7 give 7 → (title, 3). The HashMap keeps no order.
     */
    public static Map<Long, Pair<String, Integer>> getNonAssistColumnConfigOrderedByGroup(DaoSession daoSession) {
        Map<Long, Pair<String, Integer>> results = new HashMap<>();

        ArrayList<ColumnConfig> columnConfigList = getNonAssistanceColumnConfigList(daoSession);

        Group group;
        // Each column resolves its tab and group, so every row must be attached to a session.
        for (ColumnConfig columnConfig : columnConfigList) {
            group = columnConfig.getTab().getGroup();
            if (results.get(group.getId()) == null) {
                results.put(group.getId(), new Pair<>(
                        group.getTitle(), 1
                ));
            } else {
                // Pair is immutable, so a new pair replaces the old one with the count raised by
                // one.
                results.put(group.getId(), new Pair<>(
                        group.getTitle(),
                        results.get(group.getId()).second + 1
                ));
            }
        }

        return results;
    }

	/**
	 * Same lazy load and cache as getColumnConfigList, keyed by this column's id. Callers that
	 * insert values call resetColumnValueList so the next read sees them.
	 */
	public List<ColumnValue> getColumnValueList() {
		if (columnValueList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColumnValue> columnValueListNew = daoSession.getColumnValueDao()
					._queryColumnConfig_ColumnValueList(id);
			synchronized (this) {
				if (columnValueList == null) {
					columnValueList = columnValueListNew;
				}
			}
		}
		return columnValueList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnValueList() {
		columnValueList = null;
	}

	/**
	 * Returns a list of the ColorRange assigned to this ColumnConfig
	 * */
	public List<ColorRange> getColorRangeList() {
		// Colour ranges are loaded once and cached. getTextColor, getBackgroundColor and
		// parseForShare all read this list.
		if (colorRangeList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColorRange> colorRangeListNew = daoSession.getColorRangeDao()._queryColumnConfig_ColorRangeList(id);
			synchronized (this) {
				if (colorRangeList == null) {
					colorRangeList = colorRangeListNew;
				}
			}
		}
		return colorRangeList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColorRangeList() {
		colorRangeList = null;
	}
	
	
	/**
	 * Returns a list of the ValueRange assigned to this ColumnConfig
	 * */
	public List<ValueRange> getValueRangeList() {
		// Value ranges are cached the same way. getValueRange scans them in list order, and
		// updateColumnValuesForcingRecalculation resets them first.
		if (valueRangeList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ValueRange> valueRangeListNew = daoSession.getValueRangeDao()._queryColumnConfig_ValueRangeList(id);
			synchronized (this) {
				if (valueRangeList == null) {
					valueRangeList = valueRangeListNew;
				}
			}
		}
		return valueRangeList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetValueRangeList() {
		valueRangeList = null;
	}
	
	
	/**
	 * Returns a list of the GroupSkill assigned to this ColumnConfig
	 * */
	public List<GroupSkill> getGroupSkillList() {
		if (groupSkillList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<GroupSkill> groupSkillListNew = daoSession.getGroupSkillDao()._queryColumnConfig_GroupSkillList(id);
			synchronized (this) {
				if (groupSkillList == null) {
					groupSkillList = groupSkillListNew;
				}
			}
		}
		return groupSkillList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetGroupSkillList() {
		groupSkillList = null;
	}
	
	
	/**
	 * Returns a list of the ColumnConfigSkill assigned to this ColumnConfig
	 * */
	public List<ColumnConfigSkill> getColumnConfigSkillList() {
		if (columnConfigSkillList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColumnConfigSkill> columnConfigSkillListNew = daoSession.getColumnConfigSkillDao()._queryColumnConfig_ColumnConfigSkillList(id);
			synchronized (this) {
				if (columnConfigSkillList == null) {
					columnConfigSkillList = columnConfigSkillListNew;
				}
			}
		}
		return columnConfigSkillList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigSkillList() {
		columnConfigSkillList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<GroupStandard> getGroupStandardList() {
		if (groupStandardList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<GroupStandard> groupStandardListNew = daoSession.getGroupStandardDao()._queryColumnConfig_GroupStandardList(id);
			synchronized (this) {
				if (groupStandardList == null) {
					groupStandardList = groupStandardListNew;
				}
			}
		}
		return groupStandardList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetGroupStandardList() {
		groupStandardList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<ColumnConfigStandard> getColumnConfigStandardList() {
		if (columnConfigStandardList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColumnConfigStandard> columnConfigStandardListNew = daoSession.getColumnConfigStandardDao()._queryColumnConfig_ColumnConfigStandardList(id);
			synchronized (this) {
				if (columnConfigStandardList == null) {
					columnConfigStandardList = columnConfigStandardListNew;
				}
			}
		}
		return columnConfigStandardList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigStandardList() {
		columnConfigStandardList = null;
	}

	/**
	 * Returns a list of the PlanningSectionActivity assigned to this ColumnConfig
	 * */
	public List<PlanningSectionActivity> getPlanningSectionActivityList() {
		if (planningSectionActivityList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<PlanningSectionActivity> planningSectionActivityListNew = daoSession.getPlanningSectionActivityDao()._queryColumnConfig_PlanningSectionActivityList(id);
			synchronized (this) {
				if (planningSectionActivityList == null) {
					planningSectionActivityList = planningSectionActivityListNew;
				}
			}
		}
		return planningSectionActivityList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetPlanningSectionActivityList() {
		planningSectionActivityList = null;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<ColumnConfigExternal> getColumnConfigExternalList() {
		if (columnConfigExternalList == null) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<ColumnConfigExternal> columnConfigExternalListNew = daoSession.getColumnConfigExternalDao()._queryColumnConfig_ColumnConfigExternalList(id);
			synchronized (this) {
				if (columnConfigExternalList == null) {
					columnConfigExternalList = columnConfigExternalListNew;
				}
			}
		}
		return columnConfigExternalList;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetColumnConfigExternalList() {
		columnConfigExternalList = null;
	}

	/** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
	public void update() {
		// Works only on an attached entity; a detached one throws instead of silently skipping the
		// write.
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}
	
	/**
	 * Deletes the row through the DAO first and then its related rows. hardDelete uses the
	 * opposite order, removing related rows before the row itself.
	 */
	@Override
	public void delete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		myDao.delete(this);
		deleteRelationships();
	}

    @Override
    public void hardDelete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		hardDeleteRelationships();
		myDao.hardDelete(this);
    }

	/**
	 * Null and empty count as the same formula, so switching between them is no change. When the
	 * text really changes on an attached entity every value is updated so it is saved again under
	 * the new formula. On a detached entity, such as a fresh clone, only the field changes.
	 */
	public void setFormula(String formula) {
		String newFormula = formula != null ? formula : "";
		String oldFormula = this.formula != null ? this.formula : "";
		this.formula = formula;
		// Re-save the column values when the formula changes
		if (!newFormula.equals(oldFormula) && isAttachedInDAO()) {
			for (ColumnValue columnValue : getColumnValueList()) {
				columnValue.update();
			}
		}
	}

	/**
	 * Calculated columns take their mark type from virtualMarkTypeType, not from markTypeId. Each
	 * call runs a by-type lookup, so this getter is not free for calculated columns.
	 */
	public MarkType getMarkType() {
		if (isCalculated()) {
			// A missing virtual type counts as plain calculated, which has no case below and so
			// resolves to no mark type.
			int virtualType = getVirtualMarkTypeType() == null ? VIRTUAL_MARK_TYPE_TYPE_CALCULATED : getVirtualMarkTypeType();
			// Calculated columns use the mark type matching their virtual mark type type
			int markTypeType;
			switch (virtualType) {
				case VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE:
					markTypeType = MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_PERCENTATGE:
					markTypeType = MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_COUNT:
					markTypeType = MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE:
					markTypeType = MarkType.MARK_TYPE_CATEGORY_AVG_DIFF_BASE_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_FX_AVERAGE:
					markTypeType = MarkType.MARK_TYPE_AVERAGE_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE:
					markTypeType = MarkType.MARK_TYPE_WEIGHTED_AVERAGE_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_FX_MAX:
					markTypeType = MarkType.MARK_TYPE_MAX_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_FX_MIN:
					markTypeType = MarkType.MARK_TYPE_MIN_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_FX_SUM:
					markTypeType = MarkType.MARK_TYPE_SUM_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE:
					markTypeType = MarkType.MARK_TYPE_CATEGORY_AVERAGE_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE_AVOID_WHITES:
					markTypeType = MarkType.MARK_TYPE_CATEGORY_AVERAGE_AVOID_WHITES_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE:
					markTypeType = MarkType.MARK_TYPE_CATEGORY_WEIGHTED_AVERAGE_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_SUM:
					markTypeType = MarkType.MARK_TYPE_CATEGORY_SUM_TYPE;
					break;
				case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_NONE:
					markTypeType = MarkType.MARK_TYPE_CATEGORY_NONE_TYPE;
					break;
				// Plain calculated, skill, standard and quiz kinds have no virtual mark type. The
				// cache is cleared so a stale object from markTypeId is not returned.
				default:
					synchronized (this) {
						markType = null;
						markType__resolvedKey = null;
						return null;
					}
			}
			MarkType markTypeByType = MarkType.getMarkTypeByType(daoSession, markTypeType);
			Long resolvedKey = markType__resolvedKey;
			// The cached object is replaced only when the lookup found a different id, found
			// nothing, or nothing was cached yet.
			if (resolvedKey == null || markTypeByType == null || !resolvedKey.equals(markTypeByType.getId())) {
				synchronized (this) {
					markType = markTypeByType;
					markType__resolvedKey = markTypeByType != null ? markTypeByType.getId() : null;
				}
			}
			return markType;
		}
		// Non-calculated columns resolve markTypeId like the other to-one relations.
		Long key = this.markTypeId;
		if (markType__resolvedKey == null || !markType__resolvedKey.equals(key)) {
			final DaoSession daoSession = this.daoSession;
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			MarkType markTypeNew = daoSession.getMarkTypeDao().load(key);
			synchronized (this) {
				markType = markTypeNew;
				markType__resolvedKey = key;
			}
		}
		return markType;
	}

	public void setCalculatedAttendanceStartDate(Date calculatedAttendanceStartDate) {
		this.calculatedAttendanceStartDate = calculatedAttendanceStartDate != null ? new NonUTCDate(calculatedAttendanceStartDate) : null;
	}

	public void setCalculatedAttendanceEndDate(Date calculatedAttendanceEndDate) {
		this.calculatedAttendanceEndDate = calculatedAttendanceEndDate != null ? new NonUTCDate(calculatedAttendanceEndDate) : null;
	}

	public HashMap<String, ArrayList<ColumnConfig>> getCalculatedColumnConfigFormulaChildren() {
		return calculatedColumnConfigFormulaChildren;
	}

	public void setCalculatedColumnConfigFormulaChildren(HashMap<String, ArrayList<ColumnConfig>> calculatedColumnConfigFormulaChildren) {
		this.calculatedColumnConfigFormulaChildren = calculatedColumnConfigFormulaChildren;
	}

	public void setAssistanceDate(Date assistanceDate) {
		this.assistanceDate = assistanceDate != null ? new NonUTCDate(assistanceDate) : null;
	}

	public void setParentColumnConfig(ColumnConfig columnConfig) {
		setColumnConfig(columnConfig);
	}

	public ColumnConfig getParentColumnConfig() {
		return getColumnConfig();
	}

	public Boolean isAttachedInDAO() {
		return daoSession != null;
	}

	/**
	 * Reads a null lock flag as false. isLockedActive adds the start-date check on top.
	 */
	public Boolean isLockedColumn() {
		return isLocked != null ? isLocked.booleanValue() : false;
	}

	/**
	 * Accepts exactly six hex digits with no leading '#'; null, empty or any other form yields
	 * null. Each pair is parsed in base 16, so 1A2B3C gives red 26, green 43 and blue 60.
	 */
	public Integer getRGBColor() {
		if (Strings.isNullOrEmpty(color)) {
			return null;
		}
		if (!Pattern.compile("^([A-Fa-f0-9]{6})$").matcher(color).matches()) {
			return null;
		}
		return Color.rgb(Integer.valueOf(color.substring(0, 2), 16).intValue(),
				Integer.valueOf(color.substring(2, 4), 16).intValue(),
				Integer.valueOf(color.substring(4, 6), 16).intValue());
	}

	/**
	 * Same parsing as getRGBColor with the caller's alpha in front.
	 */
	public Integer getARGBColor(int alpha) {
		if (Strings.isNullOrEmpty(color)) {
			return null;
		}
		if (!Pattern.compile("^([A-Fa-f0-9]{6})$").matcher(color).matches()) {
			return null;
		}
		return Color.argb(alpha, Integer.valueOf(color.substring(0, 2), 16).intValue(),
				Integer.valueOf(color.substring(2, 4), 16).intValue(),
				Integer.valueOf(color.substring(4, 6), 16).intValue());
	}

	/**
	 * Rounds half up: 119.5 gives 120 and 119.4 gives 119. Width must be set.
	 */
	public int getWidthInt() {
		return (int) Math.floor(width + 0.5);
	}

	public View getView() {
		return view;
	}

	public void setView(View view) {
		this.view = view;
	}

	public View getStandardsSubheaderView() {
		return standardsSubheaderView;
	}

	public void setStandardsSubheaderView(View standardsSubheaderView) {
		this.standardsSubheaderView = standardsSubheaderView;
	}

	public View getSkillsSubheaderView() {
		return skillsSubheaderView;
	}

	public void setSkillsSubheaderView(View skillsSubheaderView) {
		this.skillsSubheaderView = skillsSubheaderView;
	}

	public View getCategoryHeaderView() {
		return categoryHeaderView;
	}

	public void setCategoryHeaderView(View categoryHeaderView) {
		this.categoryHeaderView = categoryHeaderView;
	}

	/**
	 * Subtracts the tab's total hidden-column count from this column's position, so position 8
	 * with 2 hidden columns gives 6.
	 */
	public Integer getPositionWithoutHidden(Tab tab) {
		return position.intValue() - tab.getHiddenColumnConfigCount().intValue();
	}

	/**
	 * Counts every row flagged calculated, with no filter on deleted flag, tab or sample groups.
	 */
	public static int getCalcColumnConfigCount(DaoSession daoSession) {
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		QueryBuilder queryBuilder = daoSession.getColumnConfigDao().queryBuilder();
		queryBuilder.where(ColumnConfigDao.Properties.IsCalculatedColumn.eq(true));
		return new ArrayList<>(queryBuilder.list()).size();
	}

	/**
	 * The filters are added to the second join's ON clause with AND rather than in a WHERE. For
	 * inner joins the result is the same set of rows.
	 */
	public static int countAllExcludingSample(DaoSession daoSession) {
		String joins = " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = T. "
				+ ColumnConfigDao.Properties.TabId.columnName + " INNER JOIN Groups G ON G."
				+ GroupDao.Properties.Id.columnName + " = TA. " + TabDao.Properties.GroupId.columnName;
		String withoutSamples = joins + " AND G." + GroupDao.Properties.IsSample.columnName + " = 0 ";
		// The deleted-column name comes from EventDao's property and is applied to the T alias of
		// the column-config table.
		String where = withoutSamples + " AND T." + EventDao.Properties.Deleted.columnName + " = 0";
		Query query = daoSession.getColumnConfigDao().queryRawCreate(where);
		return new ArrayList<>(query.list()).size();
	}

	/**
	 * Queries the table directly instead of using the cached list, so it sees values inserted
	 * since the list was loaded. It ignores the deleted flag and returns the first match or null.
	 * Needs an attached session.
	 */
	public ColumnValue getColumnValueByStudentGroup(StudentGroup studentGroup) {
		QueryBuilder<ColumnValue> queryBuilder = daoSession.getColumnValueDao().queryBuilder();
		queryBuilder.where(ColumnValueDao.Properties.StudentGroupId.eq(studentGroup.getId()),
				ColumnValueDao.Properties.ColumnConfigId.eq(getId()));
		List<ColumnValue> columnValues = queryBuilder.build().list();
		return columnValues.size() > 0 ? columnValues.get(0) : null;
	}

	/**
	 * Joins student groups and skips deleted values and deleted student groups. GROUP BY (student
	 * group, column) keeps one row per student, and the order is student position, then guid, then
	 * value id.
	 */
	public List<ColumnValue> getColumnValueListOrderedByStudentGroup() {
		String query = "INNER JOIN STUDENT_GROUP SG ON T." + ColumnValueDao.Properties.StudentGroupId.columnName + " = SG. "
				+ StudentGroupDao.Properties.Id.columnName + " WHERE T."
				+ ColumnValueDao.Properties.ColumnConfigId.columnName + " = ? AND T."
				+ ColumnValueDao.Properties.Deleted.columnName + " = 0 AND SG."
				+ StudentGroupDao.Properties.Deleted.columnName + " = 0 GROUP BY "
				+ ColumnValueDao.Properties.StudentGroupId.columnName + ", "
				+ ColumnValueDao.Properties.ColumnConfigId.columnName + " ORDER BY SG."
				+ StudentGroupDao.Properties.Position.columnName + " ASC, SG."
				+ StudentGroupDao.Properties.Guid.columnName + " ASC,  T." + ColumnValueDao.Properties.Id.columnName
				+ " ASC";
		return daoSession.getColumnValueDao().queryRawCreate(query, getId()).list();
	}

	public static ColumnValue getColumnValueByStudentGroup(ColumnConfig columnConfig, StudentGroup studentGroup) {
		return columnConfig.getColumnValueByStudentGroup(studentGroup);
	}



    /**
     * Orders columns by depth of category nesting, deepest first. Each comparison recurses through
     * the children of both columns, which may query the database.
     */
    public static class ColumnChildrenCountComparator implements Comparator<ColumnConfig> {
        public int compare(ColumnConfig left, ColumnConfig right) {
            Integer leftChildrenCount = getChildrenLevels(left);
            Integer rightChildrenCount = getChildrenLevels(right);
            return rightChildrenCount.compareTo(leftChildrenCount);
        }
    }


    /**
     * A null position counts as 0 and a null guid as "". Equal positions fall back to string order
     * of the guids, so the order is stable across loads.
     */
    public static class ColumnPositionComparator implements Comparator<ColumnConfig> {
        public int compare(ColumnConfig left, ColumnConfig right) {
            Integer leftPosition = (left.getPosition() == null) ? 0 : left.getPosition();
            Integer rightPosition = (right.getPosition() == null) ? 0 :right.getPosition();
            String leftGuid = (left.getGuid() == null) ? "" : left.getGuid();
            String rightGuid = (right.getGuid() == null) ? "" : right.getGuid();
            int comparator =leftPosition.compareTo(rightPosition);
            if (comparator==0) {
                // equal positions: break the tie using the guid
                comparator = leftGuid.compareTo(rightGuid);
            }
            return comparator;
        }
    }

    /**
     * True as soon as one value carries an icon name other than nameAssistanceAll. Values without
     * an icon are ignored, so a column with no values or only blank ones gives false.
     */
    public Boolean columnHasAssistanceAnomalies(String nameAssistanceAll) {
        Boolean res= false;
        for (ColumnValue column: getColumnValueList()) {
            if (column.getIconNameValue()== null) {
                
            } else if (!column.getIconNameValue().equals(nameAssistanceAll)) {
                res=true;
                break;
            }
        }
        return res;
    }

    public Boolean getIsAssistance() {
        return isAssistance;
    }

    public void setIsAssistance(Boolean isAssistance) {
        this.isAssistance = isAssistance;
    }

    /**
     * These Boolean readers turn a null stored flag into false. The getters above return the field
     * as stored, and the sync paths write these normalised values back.
     */
    public Boolean addAverageRow() {
        if (addAverageRow != null) {
            return addAverageRow;
        } else {
            return false;
        }
    }

    public Boolean showMaxValue() {
        if (showMaxValue != null) {
            return showMaxValue;
        } else {
            return false;
        }
    }


    public Boolean useRoundedValueInFormula() {
        if (useRoundedValueInFormula != null) {
            return useRoundedValueInFormula;
        } else {
            return false;
        }
    }

    public Boolean useConditionalValueInFormula() {
		if (useConditionalValueInFormula != null) {
			return useConditionalValueInFormula;
		} else {
			return false;
		}
	}
    
    /**
     * getTab throws on a detached entity, so the fallback to the tab needs a session.
     */
    public Boolean isAssistance() {
        if (isAssistance == null) {
            if (getTab()==null) {
                return false;
            } else {
                // fall back to the tab's setting without storing it in the column
                return getTab().isAssistance();
            }
        } else {
            return isAssistance;
        }
    }

    public Boolean isHidden() {
        if (hidden != null) {
            return hidden;
        } else {
            return false;
        }
    }

    public Boolean isFolded() {
        if (folded != null) {
            return folded;
        } else {
            return false;
        }
    }

    public Boolean isCalculated() {
        if (isCalculatedColumn != null) {
            return isCalculatedColumn;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the column has a rubric
     *
     * @return true if the column is a rubric column
     */
    public Boolean isRubricColumn() {
        // Loads the rubric through getRubric, so it needs an attached entity whenever the rubric
        // is not cached yet.
        return (getRubric() != null);
    }


    /**
     * Returns true if the column has a mark type and is not calculated
     *
     * @return true if the column is a mark type column
     */
    public Boolean isMarkTypeColumn() {
        // getMarkType returns a virtual mark type for calculated columns, so the !isCalculated
        // test is what excludes them.
        return (getMarkType() != null)&&(!isCalculated());
    }

    /**
     * Returns true if the column's mark type is an icon list that is not attendance
     *
     * @return true if the column is an icon list column
     */
    public Boolean isIconListType() {
        // getMarkType runs up to three times here, and each run on a calculated column is a
        // database lookup.
        return (getMarkType() != null) && (getMarkType().getType().equals(MarkType.MARK_TYPE_ICON_TYPE)) &&
                (!getMarkType().isAttendance());
    }

    /**
     * Returns true if the column's mark type is an attendance icon list
     *
     * @return true if the column is an attendance column
     */
    public Boolean isAttendanceType() {
        return (getMarkType() != null) && (getMarkType().getType().equals(MarkType.MARK_TYPE_ICON_TYPE)) && (getMarkType().isAttendance());
    }


    /**
     * Returns true if the column is a calculated formula column or a category column
     *
     * @return true if the column is a calculated formula column
     */
    public Boolean isCalculatedFormulaColumn() {
        // True for any category column, or for a calculated column with no resolved mark type, no
        // rubric and virtual type 1 or one of 10 to 14. getMarkType resolves calculated columns by
        // virtual type, so the mark-type condition depends on whether a MarkType of the matching
        // type exists.
        return (((isCalculated() &&
                (getMarkType() == null) &&
                (getRubric() == null) &&
                ((getVirtualMarkTypeType() != null) && ((getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CALCULATED) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_AVERAGE) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_SUM) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_MAX) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_MIN)))) || isCategoryColumn()));
    }

    /**
     * Calculated and virtual type 2, 3 or 4. It does not consult the mark type.
     */
    public Boolean isCalculatedAttendanceColumn() {
        return (((isCalculated() &&
                ((getVirtualMarkTypeType() != null) && ((getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_PERCENTATGE) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_COUNT)))) ));
    }
    
    /**
     * The == compares after unboxing, so a calculated column reaching this check needs a non-null
     * virtualMarkTypeType.
     */
    public Boolean isCalculatedGroupSkillColumn() {
    	return isCalculated() &&
            (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_SKILL);
    }
    
    
    public Boolean isCalculatedGroupStandardColumn() {
    	return isCalculated() &&
            (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_STANDARD);
    }

    /**
     * Calculated and one of the six category kinds: 20, 21, 22, 23, 24 or 27.
     */
    public Boolean isCategoryColumn() {
        return (((isCalculated() &&
                ((getVirtualMarkTypeType() != null) && ((getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE_AVOID_WHITES) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_SUM) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE) ||
                        (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_NONE)))) ));
    }


    /**
     * Returns true if the column is a calculated attendance default column
     *
     * @return true if the column is a calculated attendance default column
     */
    public Boolean isCalculatedAttendanceDefaultColumn() {
        return (isCalculated() &&
                ((getVirtualMarkTypeType() != null) && (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE)));
    }


    /**
     * Returns true if the column is a calculated attendance percent column
     *
     * @return true if the column is a calculated attendance percent column
     */
    public Boolean isCalculatedAttendancePercentColumn() {
        return (isCalculated() &&
                ((getVirtualMarkTypeType() != null) && (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_PERCENTATGE)));
    }

    /**
     * Returns true if the column is a calculated attendance count column
     *
     * @return true if the column is a calculated attendance count column
     */

    public Boolean isCalculatedAttendanceCountColumn() {
        return (isCalculated() &&
                ((getVirtualMarkTypeType() != null) && (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CALCULATED_ATTENDANCE_COUNT)));
    }

    /**
     * Returns true if is a child column
     *
     * @return true if the column is a child
     */
    public Boolean isCategoryChildColumn() {
        // A set parent id is enough; the parent row is not loaded.
        return (getParentColumnConfigId() != null);
    }


    /**
     * Walks up the ancestors recursively and is false as soon as one is folded. A top-level column
     * gives true.
     */
    public boolean allParentsUnfolded() {
        if (this.getParentColumnConfig() != null) {
            if (this.getParentColumnConfig().isFolded()) {
                return false;
            } else {
                return (this.getParentColumnConfig().allParentsUnfolded());
            }
        }
        else {
            return true;
        }
    }
    
    /**
     * Order ColumnConfigs from top level to bottom
     */
    public static List<ColumnConfig> getSortedColumnsByChildrenCount(List<ColumnConfig> columns) {
        // Sorts the given list in place and returns the same instance.
        Collections.sort(columns, new ColumnChildrenCountComparator());
        return columns;
    }


    /**
     * Returns a column by position
     *
     * @param tab:      tab
     * @param position: column position
     * @return column config
     */
    public static ColumnConfig getByPositionAtTab(Tab tab, int position) {
        // The reset before the scan makes it see current columns; the reset after keeps the tab
        // from holding on to this scan's list. Returns the first column at that position, or null.
        ColumnConfig result = null;
        tab.resetColumnConfigList();
        List<ColumnConfig> completeColumns = tab.getAllColumnConfigList();
        for (ColumnConfig column : completeColumns) {
            // Integer.equals against the boxed int, so every scanned column needs a non-null
            // position.
            if (column.getPosition().equals(position)) {
                result = column;
                break;
            }
        }
        tab.resetColumnConfigList();
        return result;
    }


    /**
     * The inner lists are cleared before the map is dropped, so anyone still holding one of them
     * sees it empty.
     */
    public void resetCalculatedColumnConfigChildren() {
    	if (calculatedColumnConfigFormulaChildren != null) {
	    	for (Map.Entry<String, ArrayList<ColumnConfig>> entry : calculatedColumnConfigFormulaChildren.entrySet()) {
	    		if (entry.getValue() != null) {
	    			entry.getValue().clear();
	    		}
	    	}
    	}
    	calculatedColumnConfigFormulaChildren = null;
    }
    

    /***
     * Create a related ColumnValue list
     */
    public void createRelatedColumnValues(final DaoSession dbSession) {
        // With no selection, every student group of the group gets a default value.
        createRelatedColumnValues(dbSession, null);
    }
    
    /***
     * Create a related ColumnValue list
     */
    public void createRelatedColumnValues(final DaoSession dbSession, ArrayList<StudentGroup> selectedStudentGroupList) {

        // each studentGroup of the group must have its own ColumnValue, otherwise create one
        Group group = this.getTab().getGroup();
        // Reset so student groups added since the group's list was loaded are included.
        group.resetStudentGroupList();
        for (StudentGroup studentGroup : group.getStudentGroupList()) {
            // Existing values are kept and only missing ones are generated, so calling this again
            // adds values only for new student groups.
            if (this.getColumnValueByStudentGroup(studentGroup) == null) {
                ColumnValue newColumnValue;
                // With a non-empty selection every missing value is still created, but
                // includeValue is true only for student groups in the selection.
                if (selectedStudentGroupList != null && selectedStudentGroupList.size() > 0) {
                    Boolean includeValue = false;
                    if (selectedStudentGroupList.contains(studentGroup)) {
                        includeValue = true;
                    }
                    newColumnValue = ColumnValue.generateDefault(dbSession, this, studentGroup, includeValue, false);
                } else {
                    newColumnValue = ColumnValue.generateDefault(dbSession, this, studentGroup, false);
                }
                dbSession.getColumnValueDao().insert(newColumnValue);
            }
        }
    }


    /**
     * Copies each of the mark type's colour ranges into a new row attached to this column. The
     * mark type's list is reset first so the copy uses its current ranges.
     */
    public void cloneMarkTypeColorRanges(final DaoSession dbSession) {
        this.getMarkType().resetColorRangeList();
        for (ColorRange colorRange : this.getMarkType().getColorRangeList()) {
            ColorRange clonedColorRange = colorRange.clone();
            clonedColorRange.setColumnConfig(this);
            dbSession.getColorRangeDao().insert(clonedColorRange);
        }
    }




    /***
     * update all columnValue within a column with default values
     */
    public void updateColumnValuesWithDefaults(final DaoSession dbSession) {
        // Calculated and rubric columns are blanked. Mark-type columns take the column defaults,
        // with icon-list types storing the default as an icon name instead of text. Each value is
        // written through the DAO even when no branch applied.
        this.resetColumnValueList();
        for (ColumnValue columnValue : this.getColumnValueList()) {
            if (this.isCalculated()) {
                columnValue.setNumericValue(null);
                columnValue.setIconNameValue(null);
                columnValue.setTextValue(null);
            } else if (this.isMarkTypeColumn()) {
                columnValue.setNumericValue(this.getDefaultNumericValue());
                columnValue.setIconNameValue(null);
                columnValue.setTextValue(this.getDefaultValue());
                
                if (this.isIconListType()) {
                	columnValue.setTextValue(null);
                	columnValue.setIconNameValue(this.getDefaultValue());
                }
            } else if (this.isRubricColumn()) {
                columnValue.setNumericValue(null);
                columnValue.setIconNameValue(null);
                columnValue.setTextValue(null);
            }
            dbSession.getColumnValueDao().update(columnValue);
        }
    }


    /**
     * Reset all formulas of all columnValuesExt of a ColumnConfig
     */
    public void resetColumnValuesExtFormula(final DaoSession dbSession) {
        // Clears only the per-value formula on each ColumnValueExt. Values without an ext row are
        // skipped.
        for (ColumnValue columnValue : this.getColumnValueList()) {
            if (columnValue.getColumnValueExt() != null) {
                ColumnValueExt columnValueExt = columnValue.getColumnValueExt();
                columnValueExt.setFormula(null);
                dbSession.getColumnValueExtDao().update(columnValueExt);
            }
        }
    }



    /**
     * Copies the cached children before sorting, so the order of the cached list itself is left as
     * loaded.
     */
    public ArrayList<ColumnConfig> getSortedColumnConfigChildren() {
        ArrayList<ColumnConfig> result = new ArrayList<>(this.getColumnConfigList());
        Collections.sort(result, new ColumnPositionComparator());
        return result;
    }



    /**
     * Scans foreground ranges in list order and returns the colour of the first range that
     * contains value, honouring each end's inclusive flag. With from 5 inclusive and to 7
     * exclusive, 5 matches and 7 does not. A null value or no match gives null.
     */
    public String getTextColor(Double value) {
        if (value == null) {
            return null;
        }
        String textColor = null;
        for (ColorRange colorRange : this.getColorRangeList()) {
            if (!colorRange.getIsBackgroundColor()) {
                if ((colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value <= colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                } else if ((colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value < colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value <= colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value < colorRange.getToValue())) {
                    textColor = colorRange.getColor();
                    break;
                }
            }
        }
        return textColor;
    }


    public String getBackgroundColor(Double value) {
        if (value == null) {
            return null;
        }

        String backgroundColor = null;
        for (ColorRange colorRange : this.getColorRangeList()) {
            if (colorRange.getIsBackgroundColor()) {
            	// A range whose two ends are equal matches exactly that value even when both ends
            	// are marked exclusive: from 10 to 10 colours a 10.
            	if (colorRange.getFromValue().equals(colorRange.getToValue()) && colorRange.getFromValue().equals(value)) {
            		backgroundColor = colorRange.getColor();
            		break;
            	} else if ((colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value <= colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                } else if ((colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() <= value) && (value < colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value <= colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                } else if ((!colorRange.getFromIncluded()) && (!colorRange.getToIncluded()) &&
                        (colorRange.getFromValue() < value) && (value < colorRange.getToValue())) {
                    backgroundColor = colorRange.getColor();
                    break;
                }
            }
        }
        return backgroundColor;
    }


    /**
     * Create an assistance ColumnConfig.
     * new ColumnConfig is inserted in database and persistent
     *
     * @return new created ColumnConfig
     */
    public static ColumnConfig createAssistanceColumnConfig(Context context, Tab tab, ColumnConfig previousColumnConfig, MarkType assistanceMarkType) {
    	// Creates values for every student group of the tab's group.
    	return createAssistanceColumnConfig(context, tab, previousColumnConfig, assistanceMarkType, null);
	}

    /**
     * Create an assistance ColumnConfig.
     * new ColumnConfig is inserted in database and persistent
     * @return new created ColumnConfig
     */
    public static ColumnConfig createAssistanceColumnConfig(Context context, Tab tab, ColumnConfig previousColumnConfig, MarkType assistanceMarkType, ArrayList<StudentGroup> selectedStudentGroupList) {
    	// Reset so the maximum position below is computed from the tab's current columns.
    	tab.resetColumnConfigList();
        SimpleDateFormat dateFormatTitle = new SimpleDateFormat("EEE d MMM yy", context.getResources().getConfiguration().locale);
        SimpleDateFormat dateFormatTitle2 = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);
        // Refresh so the defaults copied next come from the stored mark type.
        assistanceMarkType.refresh();
        assistanceMarkType.resetMarkTypeValueList();
        ColumnConfig columnConfig = new ColumnConfig();
        columnConfig.setDefaultNumericValue(assistanceMarkType.getDefaultNumericValue());
        columnConfig.setDefaultValue(assistanceMarkType.getDefaultValue());
        columnConfig.setMarkType(assistanceMarkType);
        // One past the highest position in the tab, or 0 for an empty tab, since getMaxPosition
        // returns -1 for an empty list.
        columnConfig.setPosition(getMaxPosition(tab.getColumnConfigList()) + 1);
        columnConfig.setTab(tab);
        columnConfig.setIsAssistance(true);
        columnConfig.setAddAverageRow(false);
        columnConfig.setIsCalculatedColumn(false);
        columnConfig.setFolded(false);
        columnConfig.setHidden(false);
        // The title is the current day as short weekday, day, month and two-digit year, and the
        // subtitle is hours and minutes, both in the device locale.
        columnConfig.setTitle(dateFormatTitle.format(new Date()));
        columnConfig.setSubtitle1(dateFormatTitle2.format(new Date()));
        columnConfig.setAssistanceDate(new Date());
        columnConfig.setType(0);
        columnConfig.setIsLocked(false);
        columnConfig.setLockStartDate(null);

        tab.resetColumnConfigList();

        // Takes the previous column's width when given; otherwise uses the default column width
        // plus 20.
        if (previousColumnConfig != null) {
            columnConfig.setWidth(previousColumnConfig.getWidth());
        } else {
            columnConfig.setWidth((double) (Constants.COLUMN_DEFAULT + 20));
        }
        
        DaoSession dbSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = dbSession.getDatabase();
        // Insert, value creation and dependent recalculation share one transaction. An exception
        // skips setTransactionSuccessful, so endTransaction rolls the work back.
        db.beginTransaction();
        try {
        	dbSession.getColumnConfigDao().insert(columnConfig);
        	
        	if (selectedStudentGroupList != null && selectedStudentGroupList.size() > 0) {
        		columnConfig.createRelatedColumnValues(dbSession, selectedStudentGroupList);
        	} else {
        		columnConfig.createRelatedColumnValues(dbSession);
        	}
        
            //update columnValues of dependent categoryColumns
        	columnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        	
        	db.setTransactionSuccessful();
        } catch (Exception e) {
        } finally {
        	db.endTransaction();
        }
        // Drops any cached list so callers read the values created inside the transaction.
        columnConfig.resetColumnValueList();
        return columnConfig;
    }

    public static ColumnConfig createQuickColumnConfig(Context context, ColumnConfig sourceColumnConfig) {
    	return createQuickColumnConfig(context, sourceColumnConfig, null);
	}
    
    /**
     * Clones the source column, gives it the current day and time as title and subtitle, and
     * places it after the last column of the source tab. Its colour ranges, skill links and
     * standard links are copied, and its values are created in one transaction.
     */
    public static ColumnConfig createQuickColumnConfig(Context context, ColumnConfig sourceColumnConfig, ArrayList<StudentGroup> selectedStudentGroupList) {
        DaoSession dbSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SimpleDateFormat dateFormatTitle = new SimpleDateFormat("EEE d MMM yy", context.getResources().getConfiguration().locale);
        SimpleDateFormat dateFormatTitle2 = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);
        
        // create a clone:
        ColumnConfig columnConfig = sourceColumnConfig.clone();     
        // One Date object feeds the title, subtitle and assistance date, so all three describe the
        // same instant.
        Date now = new Date();
        columnConfig.setTitle(dateFormatTitle.format(now));
        columnConfig.setSubtitle1(dateFormatTitle2.format(now));
        columnConfig.setAssistanceDate(now);
        
        // clone copies neither id nor guid, so only the position has to be set before insert.
        columnConfig.setPosition(getMaxPosition(sourceColumnConfig.getTab().getColumnConfigList()) + 1);
        
        SQLiteDatabase db = dbSession.getDatabase();
        db.beginTransaction();
        try {
        	dbSession.getColumnConfigDao().insert(columnConfig);
        	
        	//clone colorRanges
        	sourceColumnConfig.resetColorRangeList();
        	for (ColorRange colorRange : sourceColumnConfig.getColorRangeList()) {
        		ColorRange clonedColorRange = colorRange.clone();
        		clonedColorRange.setColumnConfig(columnConfig);
        		dbSession.getColorRangeDao().insert(clonedColorRange);
        	}
        	
        	sourceColumnConfig.resetColumnConfigSkillList();
        	for (ColumnConfigSkill columnConfigSkill : sourceColumnConfig.getColumnConfigSkillList()) {
        		// Resolves the skill relation on the source before cloning it; the same is done
        		// for standards below.
        		columnConfigSkill.getSkill();
        		ColumnConfigSkill clonedColumnConfigSkill = columnConfigSkill.clone();
        		clonedColumnConfigSkill.setColumnConfig(columnConfig);
        		dbSession.getColumnConfigSkillDao().insert(clonedColumnConfigSkill);
        	}
        	
        	sourceColumnConfig.resetColumnConfigStandardList();
        	for (ColumnConfigStandard columnConfigStandard : sourceColumnConfig.getColumnConfigStandardList()) {
        		columnConfigStandard.getStandard();
        		ColumnConfigStandard clonedColumnConfigStandard = columnConfigStandard.clone();
        		clonedColumnConfigStandard.setColumnConfig(columnConfig);
        		dbSession.getColumnConfigStandardDao().insert(clonedColumnConfigStandard);
        	}

	        if (selectedStudentGroupList != null && selectedStudentGroupList.size() > 0) {
	    		columnConfig.createRelatedColumnValues(dbSession, selectedStudentGroupList);
	    	} else {
	    		columnConfig.createRelatedColumnValues(dbSession);
	    	}
        	
        	db.setTransactionSuccessful();
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	db.endTransaction();
        }
        
        return columnConfig;
    }

    /**
     * Copies one column and, for a category, its children depth first. The list holds the new
     * column first and then every copied descendant; createCopyFromColumnConfig takes element 0 as
     * the result and splices the whole list into the tab order.
     */
    private static List<ColumnConfig> innerCreateCopyFromColumnConfig(DaoSession dbSession, Group sourceGroup, Tab targetTab, Group targetGroup, ColumnConfig fromColumnConfig, Boolean fromCopyPasteMenuButton, boolean keepSkillsAndStandards, ColumnConfig parentColumnConfig) {
    	List<ColumnConfig> result = new ArrayList<>();
    	
    	// Built from a clone, with mark type and rubric swapped for local ones when needed.
    	ColumnConfig column = createColumnConfigCopy(dbSession, fromColumnConfig, targetTab);
    	// The formula is cleared before insert. For categories it is rebuilt after the children
    	// exist, so its references point at the new children.
    	column.setFormula(null);
    	dbSession.getColumnConfigDao().insert(column);
        result.add(column);

        // clone column colorRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        for (ColorRange colorRange : fromColumnConfig.getColorRangeList()) {
            ColorRange clonedColorRange = colorRange.clone();
            clonedColorRange.setColumnConfig(column);
            dbSession.getColorRangeDao().insert(clonedColorRange);
        }
        column.resetColorRangeList();

        // clone  fromColumn valueRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        List<ValueRange> fromColumnConfigValueRangeList = fromColumnConfig.getValueRangeList();
        for (int i = 0; i < fromColumnConfigValueRangeList.size(); i++) {
        	// Starter-licence users get at most the first three value ranges copied, indexes 0 to
        	// 2; every other user gets all of them.
        	if (!loginAndLicenseManager.userIsStarter() || (loginAndLicenseManager.userIsStarter() && i < 3)) {
	            ValueRange valueRange = fromColumnConfigValueRangeList.get(i).clone();
	            valueRange.setColumnConfig(column);
	            dbSession.getValueRangeDao().insert(valueRange);
        	}
        }
        column.resetValueRangeList();

        if (keepSkillsAndStandards) {
            // clone column skills, and add clones to new Column
            fromColumnConfig.resetColumnConfigSkillList();
            for (ColumnConfigSkill columnConfigSkill : fromColumnConfig.getColumnConfigSkillList()) {
                columnConfigSkill.getSkill();
                ColumnConfigSkill clonedColumnConfigSkill = columnConfigSkill.clone();
                clonedColumnConfigSkill.setColumnConfig(column);
                dbSession.getColumnConfigSkillDao().insert(clonedColumnConfigSkill);
            }
            column.resetColumnConfigSkillList();

            // clone column standards, and add clones to new Column
            fromColumnConfig.resetColumnConfigStandardList();
            for (ColumnConfigStandard columnConfigStandard : fromColumnConfig.getColumnConfigStandardList()) {
                columnConfigStandard.getStandard();
                ColumnConfigStandard clonedColumnConfigStandard = columnConfigStandard.clone();
                clonedColumnConfigStandard.setColumnConfig(column);
                dbSession.getColumnConfigStandardDao().insert(clonedColumnConfigStandard);
            }
            fromColumnConfig.resetColumnConfigList();
            column.resetColumnConfigStandardList();
        }

        // import ColumnValues, only if flag is set
        if (fromCopyPasteMenuButton) {
            // prepare the list of ColumnValues to be used as data source for import data
            fromColumnConfig.resetColumnValueList();
            // Within one group the values are cloned directly. Across groups, values are matched
            // to students by name or id.
            if (sourceGroup.getId().equals(targetGroup.getId())) {
				column.addColumnValues(fromColumnConfig.getColumnValueList());
			} else {
				//not same group: create ColumnValues matching studentGroups
				column.createColumnValuesMatchingStudents(fromColumnConfig);
			}            
        } else {
            // create new ColumnValues
        	column.createRelatedColumnValues(dbSession);
        }
        
        // Children are copied in position order. Each recursive call attaches its copy to this new
        // column as parent.
        if (fromColumnConfig.isCategoryColumn()) {
        	ArrayList<ColumnConfig> fcClist = fromColumnConfig.getSortedColumnConfigChildren();
			for (ColumnConfig fromClonedColumnConfigOfChild : fcClist) {
				List<ColumnConfig> childList =  innerCreateCopyFromColumnConfig(dbSession, sourceGroup, targetTab, targetGroup, fromClonedColumnConfigOfChild, fromCopyPasteMenuButton, keepSkillsAndStandards, column);
				result.addAll(childList);
			}            	
        	// Pairs source children and new children by index and rewrites the formula guid by
        	// guid. With a→x and b→y, FX-AVG([C-a];[C-b]) becomes FX-AVG([C-x];[C-y]).
        	List<ColumnConfig> clonedColumnChildList = column.getColumnConfigList();
        	int counter = 0;
        	String formula = fromColumnConfig.getFormula();
        	for (ColumnConfig fromChildColumn : fcClist) {
        		ColumnConfig toClonedColumn = clonedColumnChildList.get(counter);
        		formula = formula.replace(fromChildColumn.getGuid(), toClonedColumn.getGuid());
        		counter++;
        	}      
        	
        	// The formula changes on an attached entity, so setFormula also updates every value
        	// before the row itself is saved.
        	column.setFormula(formula);
        	column.update();

			//update columnValues of dependent categoryColumns
	        column.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        	
        	column.resetColumnConfigList();            	
        }
        
        // Copied children are reattached to the new parent and saved. A top-level copy keeps the
        // clone's parent.
        if (parentColumnConfig != null) {
    		column.setParentColumnConfig(parentColumnConfig);
			column.update();
        }
        
        // A quiz column copied into a group the user does not own loses its quiz guid.
        if (!targetTab.getGroup().isOwner() && column.isEdQuizz() && column.haveQuizGuid()) {
        	column.setQuizGuid(null);
        }
        
        return result;
    }

    /**
     * Internal create a link column to fromColumnConfig with its colour ranges, value ranges and column values,
     * inserting all in the given session
     *
     * @param dbSession:        daoSession
     * @param toTab:            target tab where ColumnConfig will be used
     * @param originalColumn:   column whose parent category the link joins
     * @param fromColumnConfig: source column
     * @return new created columnConfig, already inserted into the session
     */
    private static ColumnConfig innerCreateLinkFromColumnConfig(DaoSession dbSession, Tab toTab, ColumnConfig originalColumn, ColumnConfig fromColumnConfig) {
        ColumnConfig column = createLinkColumn(fromColumnConfig);
        // The link is inserted before its ranges and values so that they can reference its id.
        dbSession.getColumnConfigDao().insert(column);

        // clone column colorRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        for (ColorRange colorRange : fromColumnConfig.getColorRangeList()) {
            ColorRange clonedColorRange = colorRange.clone();
            clonedColorRange.setColumnConfig(column);
            dbSession.getColorRangeDao().insert(clonedColorRange);
        }
        column.resetColorRangeList();

        // clone  fromColumn valueRanges, and add clones to new Column
        fromColumnConfig.resetColorRangeList();
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        List<ValueRange> fromColumnConfigValueRangeList = fromColumnConfig.getValueRangeList();
        for (int i = 0; i < fromColumnConfigValueRangeList.size(); i++) {
        	if (!loginAndLicenseManager.userIsStarter() || (loginAndLicenseManager.userIsStarter() && i < 3)) {
	            ValueRange valueRange = fromColumnConfigValueRangeList.get(i).clone();
	            valueRange.setColumnConfig(column);
	            dbSession.getValueRangeDao().insert(valueRange);
        	}
        }
        column.resetValueRangeList();

        //create values
        column.createRelatedColumnValues(dbSession);


        // The link goes under the same parent category as the column it was placed next to, and
        // that parent's formula is rebuilt to include it.
        if (originalColumn.getParentColumnConfig() != null) {
            column.setParentColumnConfig(originalColumn.getParentColumnConfig());
            column.update();
            column.getParentColumnConfig().updateCategoryColumnFormula();
        }

        column.setTab(toTab);

        return column;
    }

  /**
   * Inserts columnConfig into this column's tab right after this column and saves it under this
   * column's parent. Every live column is then renumbered from 0 in list order. If this column is
   * not among the live columns the new one is saved but left out of the renumbering.
   */
  public ColumnConfig insertColumnConfig(ColumnConfig columnConfig) {

    columnConfig.setTabId(getTabId());
    columnConfig.setTab(getTab());
    columnConfig.setHidden(false);

    ArrayList<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();
    ColumnConfig afterColumnConfig = this;

    // Only rows with deleted 0 take part; a null deleted flag excludes the column.
    for (ColumnConfig column : getTab().getAllColumnConfigList()) {
      if (column.getDeleted() != null && column.getDeleted() == 0) {
        column.resetColumnValueList();
        columnConfigList.add(column);
      }
    }

    getTab().resetColumnConfigList();


    // indexOf uses equals, which compares most persisted fields rather than the id alone.
    Integer position = columnConfigList.indexOf(afterColumnConfig);

    if (position >= 0) {
      if (position + 1 < columnConfigList.size()) {
        columnConfigList.add(position + 1, columnConfig);
      } else {
        columnConfigList.add(columnConfig);
      }
    }

    //mantengo el parentColumnConfigId
    columnConfig.setParentColumnConfig(this.getParentColumnConfig());
    // Inserted when it has no id yet, otherwise updated.
    columnConfig.insertOrUpdate(daoSession);

    position = 0;
    for (ColumnConfig column : columnConfigList) {
      column.setPosition(position);
      column.update();
      ++position;
    }

    // Runs after the insert, since the values need the new column's id.
    columnConfig.createRelatedColumnValues(daoSession);

    return columnConfig;
  }

  /**
   * Copies a column, with any category children, next to previousColumnConfig in targetTab inside
   * one transaction. The new top-level column is returned, or null when nothing was copied.
   * Exceptions are printed and end the transaction without marking it successful.
   */
  public static ColumnConfig createCopyFromColumnConfig(Context context, Tab targetTab, ColumnConfig previousColumnConfig, ColumnConfig columnConfig, Boolean isCopy, boolean setDefaultGroup) {

    DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
    Group targetGroup = targetTab.getGroup();
    Group sourceGroup = columnConfig.getTab().getGroup();

    SQLiteDatabase db = daoSession.getDatabase();
    db.beginTransaction();
    ColumnConfig newColumnConfig = null;

    try {
      ArrayList<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();

      // Resetting each column's value list makes later reads on these objects fetch current rows.
      for (ColumnConfig column : targetTab.getAllColumnConfigList()) {
        column.resetColumnValueList();
        if (column.getDeleted() != null && column.getDeleted() == 0) {
          columnConfigList.add(column);
        }
      }

      targetTab.resetColumnConfigList();

      ColumnConfig afterColumnConfig = previousColumnConfig;
      Integer position = columnConfigList.indexOf(afterColumnConfig);

      List<ColumnConfig> columnsConfig = new ArrayList<>();

      // The copies are attached to the previous column's parent, so a copy made inside a category
      // stays in it.
      columnsConfig.addAll(innerCreateCopyFromColumnConfig(daoSession, targetGroup, targetTab, sourceGroup, columnConfig, isCopy, setDefaultGroup, previousColumnConfig.getParentColumnConfig()));


      // The parent category's formula is rebuilt to include the copy, and then its values and
      // everything that depends on it are recalculated.
      ColumnConfig parentColumnConfig = previousColumnConfig.getParentColumnConfig();
      if (parentColumnConfig != null) {
        parentColumnConfig.updateCategoryColumnFormula();
        parentColumnConfig.update();
        parentColumnConfig.updateColumnValuesForcingRecalculation();
        parentColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
      }

      previousColumnConfig.resetColumnConfigList();

      if (columnsConfig.size() > 0) {
        newColumnConfig = columnsConfig.get(0);

        // Copies go after the previous column and all of its descendants. A previous category at
        // index 2 with 4 nested descendants gives insertion index 3 + 4 = 7. Inserting the
        // reversed list at that fixed index and reversing it back keeps the copies in their
        // original order.
        if (position >= 0) {
          position++;
          int childrenCount = getChildrenCount(previousColumnConfig);

          if (position + childrenCount < columnConfigList.size()) {

            Collections.reverse(columnsConfig);
            for (ColumnConfig column : columnsConfig) {
              columnConfigList.add(position + childrenCount, column);
            }
            Collections.reverse(columnsConfig);
          } else {
            // When the insertion point is at or past the end, the copies are appended.
            columnConfigList.addAll(columnsConfig);

          }

        }

        // Recalculated only when the source has a formula and both groups are the same object by
        // equals.
        if (columnConfig.getFormula() != null && sourceGroup.equals(targetGroup)) {
          newColumnConfig.update();
          newColumnConfig.updateColumnValuesForcingRecalculation();
        }

        // Renumbers every live column of the tab 0..n-1 in list order and writes each one.
        position = 0;
        for (ColumnConfig column : columnConfigList) {
          column.setPosition(position);
          daoSession.getColumnConfigDao().update(column);
          ++position;
        }

        daoSession.getTabDao().update(targetTab);

        // Recalculates the group standard and group skill columns that the copied skills and
        // standards feed.
        updateDependentsStandardSkillsColumns(targetGroup, columnsConfig);


      } else {
        newColumnConfig = null;
      }

      db.setTransactionSuccessful();
    } catch (Exception e) {

      e.printStackTrace();
    } finally {

      db.endTransaction();
    }

    return newColumnConfig;
  }

  /**
   * Inserts a link column that mirrors columnConfig right after selectedColumnConfig in targetTab,
   * renumbers the tab and computes the link's values, all in one transaction.
   */
  public static ColumnConfig createLinkFromColumnConfig(Context context, Tab targetTab, ColumnConfig selectedColumnConfig, ColumnConfig columnConfig) {

    DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
    ColumnConfig newColumnConfig = null;
    SQLiteDatabase db = daoSession.getDatabase();
    db.beginTransaction();
    try {
      ArrayList<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();

      for (ColumnConfig column : targetTab.getAllColumnConfigList()) {
        column.resetColumnValueList();
        if (column.getDeleted() != null && column.getDeleted() == 0) {
          columnConfigList.add(column);
        }
      }

      targetTab.resetColumnConfigList();

      // If the selected column is not among the tab's live columns, the link is created but left
      // out of the renumbering.
      int position = columnConfigList.indexOf(selectedColumnConfig);
      newColumnConfig = innerCreateLinkFromColumnConfig(daoSession, targetTab, selectedColumnConfig, columnConfig);

      if (position >= 0) {
        position = position + 1;

        if (position < columnConfigList.size()) {
          columnConfigList.add(position, newColumnConfig);
        } else {
          columnConfigList.add(newColumnConfig);
        }
      }

      int posicion = 0;
      for (ColumnConfig column : columnConfigList) {
        column.setPosition(posicion);
        daoSession.getColumnConfigDao().update(column);
        posicion++;
      }

      daoSession.getTabDao().update(targetTab);
      // Computes the link's values once it has its final position.
      newColumnConfig.updateColumnValuesForcingRecalculation();

      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
    return newColumnConfig;
  }

  /**
   * Runs only for groups flagged as migrated to 6.0. It gathers every skill and standard the
   * copied columns reach, directly, through standards' skills or through rubric rows, finds the
   * group standard and group skill columns bound to them and recalculates each once.
   * LinkedHashSets drop repeats and keep discovery order.
   */
  private static void updateDependentsStandardSkillsColumns(Group targetGroup, List<ColumnConfig> columnsConfig) {

    if (targetGroup.isMigrated_6_0()) {
      LinkedHashSet<Standard> standardList = new LinkedHashSet<>();
      LinkedHashSet<Skill> skillList = new LinkedHashSet<>();
      // Buscar todos los estándares y habilidades relacionadas con la columna.
      for (ColumnConfig columnConfig : columnsConfig) {
        skillList.addAll(Collections2.transform(columnConfig.getColumnConfigSkillList(), new Function<ColumnConfigSkill, Skill>() {
          @Override
          public Skill apply(ColumnConfigSkill input) {
            return input.getSkill();
          }
        }));

        Collection<Standard> standards = Collections2.transform(columnConfig.getColumnConfigStandardList(), new Function<ColumnConfigStandard, Standard>() {
          @Override
          public Standard apply(ColumnConfigStandard input) {
            return input.getStandard();
          }
        });
        standardList.addAll(standards);
        // Adds the skills of each directly linked standard, so a group skill column fed only
        // through a standard is found too.
        for (Collection<Skill> skills : Collections2.transform(standards, new Function<Standard, Collection<Skill>>() {
          @Override
          public Collection<Skill> apply(Standard input) {
            return Collections2.transform(input.getStandardSkillList(), new Function<StandardSkill, Skill>() {
              @Override
              public Skill apply(StandardSkill input) {
                return input.getSkill();
              }
            });
          }
        })) {

          skillList.addAll(skills);
        }

        // Rubric columns also reach skills and standards through each row of their rubric.
        if (columnConfig.isRubricColumn()) {
          for (RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
            skillList.addAll(Collections2.transform(rubricRow.getRubricRowSkillList(), new Function<RubricRowSkill, Skill>() {
              @Override
              public Skill apply(RubricRowSkill input) {
                return input.getSkill();
              }
            }));

            Collection<Standard> rubricRowStandards = Collections2.transform(rubricRow.getRubricRowStandardList(), new Function<RubricRowStandard, Standard>() {
              @Override
              public Standard apply(RubricRowStandard input) {
                return input.getStandard();
              }
            });

            standardList.addAll(rubricRowStandards);

            for (Collection<Skill> skills : Collections2.transform(rubricRowStandards, new Function<Standard, Collection<Skill>>() {
              @Override
              public Collection<Skill> apply(Standard input) {
                return Collections2.transform(input.getStandardSkillList(), new Function<StandardSkill, Skill>() {
                  @Override
                  public Skill apply(StandardSkill input) {
                    return input.getSkill();
                  }
                });
              }
            })) {

              skillList.addAll(skills);
            }
          }
        }
      }

      // Buscar en grupoStandardList, grupoSkillList si tienen columnas relacionadas
      LinkedHashSet<ColumnConfig> columnConfigWithStandardSkillDependents = new LinkedHashSet<>();

      for (Standard standard : standardList) {
        for (GroupStandard groupStandard : targetGroup.getGroupStandardList()) {
          if (groupStandard.getStandardId() == standard.getId() && groupStandard.getColumnConfig() != null) {
            columnConfigWithStandardSkillDependents.add(groupStandard.getColumnConfig());
          }
        }

        // Skills of standards are added again here; the set ignores the ones already present.
        for (StandardSkill standardSkill : standard.getStandardSkillList()) {
          skillList.add(standardSkill.getSkill());
        }
      }

      for (Skill skill : skillList) {
        for (GroupSkill groupSkill : targetGroup.getGroupSkillList()) {
          if (groupSkill.getSkillId() == skill.getId() && groupSkill.getColumnConfig() != null) {
            columnConfigWithStandardSkillDependents.add(groupSkill.getColumnConfig());
          }
        }
      }

      // Actualizar las columnas calculadas cuyas columnas dependientes son las que se han copiado.
      for (ColumnConfig dependentCol : columnConfigWithStandardSkillDependents) {
        dependentCol.updateColumnValuesForcingRecalculation();
      }
    }
  }

  /**
   * First creates default values for every target student. Then, for each target student, it looks
   * for a source student with the same name and surname ignoring case, or the same id, and copies
   * that student's value fields and rubric marks onto the target value.
   */
  private void createColumnValuesMatchingStudents(ColumnConfig columnConfig) {
    createRelatedColumnValues(daoSession);
    Group targetGroup = getTab().getGroup();
    Group sourceGroup = columnConfig.getTab().getGroup();


    for (StudentGroup targetStudentGroup : targetGroup.getStudentGroupList()) {
      Student studentGroup = targetStudentGroup.getStudent();

      Student student = null;

      for (StudentGroup sourceStudentGroup : sourceGroup.getStudentGroupList()) {
        student = sourceStudentGroup.getStudent();
        if ((studentGroup.getName().toLowerCase().equals(student.getName().toLowerCase()) && studentGroup.getSurname().toLowerCase().equals(student.getSurname().toLowerCase()))
                || studentGroup.getId().equals(student.getId())) {
          break;
        }
        // Reset so that a loop that ends without a match leaves student null.
        student = null;
      }

      if (student != null) {
        StudentGroup sourceStudentGroup = null;

        // No break, so if a student appears more than once in the source group the last matching
        // student group is used.
        for (StudentGroup columnConfigStudentGroup : sourceGroup.getStudentGroupList()) {
          if (columnConfigStudentGroup.getStudentId() == student.getId()) {
            sourceStudentGroup = columnConfigStudentGroup;
          }
        }

        if (sourceStudentGroup != null) {
          ColumnValue sourceColumnValue = columnConfig.getColumnValueByStudentGroup(sourceStudentGroup);
          ColumnValue targetColumnValue = getColumnValueByStudentGroup(targetStudentGroup);

          // Copies the fields onto the target's existing value rather than inserting a new one,
          // which createRelatedColumnValues has already done.
          targetColumnValue.updateFieldsFromEntity(sourceColumnValue);
          targetColumnValue.update();

          for (RubricMark rubricMark : sourceColumnValue.getRubricMarkList()) {
            RubricMark newRubricMark = new RubricMark();
            newRubricMark.updateFieldsFromEntity(rubricMark);
            newRubricMark.setRubricValue(rubricMark.getRubricValue());
            newRubricMark.setColumnValue(targetColumnValue);
            newRubricMark.insertOrUpdate(daoSession);
          }
        }

      }
    }

  }

  /**
   * Clones each given value onto this column. Rubric marks are copied only when the source value's
   * column has a rubric.
   */
  private void addColumnValues(List<ColumnValue> columnValueMigrationList) {

    for (ColumnValue columnValue : columnValueMigrationList) {

      ColumnValue newColumnValue = columnValue.clone();
      newColumnValue.setColumnConfig(this);

      daoSession.getColumnValueDao().insert(newColumnValue);

      if (columnValue.getColumnConfig().getRubricId() != null) {
        for (RubricMark rubricMark : columnValue.getRubricMarkList()) {
          RubricMark newRubricMark = rubricMark.clone();
          newRubricMark.setColumnValue(newColumnValue);
          daoSession.getRubricMarkDao().insert(newRubricMark);
        }
      }
    }

  }

  /**
   * Matches by mark type id alone, so deleted columns are included.
   */
  public static ArrayList<ColumnConfig> getAllUsingMarkType(final DaoSession daoSession, final MarkType markType) {
    if (daoSession == null) {
      throw new DaoException("Entity is detached from DAO context");
    } else {

      QueryBuilder<ColumnConfig> qb = daoSession.getColumnConfigDao().queryBuilder();
      qb.where(ColumnConfigDao.Properties.MarkTypeId.eq(markType.getId()));

      return new ArrayList<ColumnConfig>(qb.list());
    }
  }

  /**
   * Clones a column for another tab. When the source group's role is not 0, a mark type or rubric
   * with a non-zero role is replaced by a local equivalent: a look-alike if one exists, otherwise
   * one imported through ShareStructureHelper. Default mark types are looked up by their default
   * identifier.
   */
  private static ColumnConfig createColumnConfigCopy(DaoSession daoSession, ColumnConfig columnConfig, Tab columnTab) {

    ColumnConfig newColumnConfig = null;
    MarkTypeDao markTypeDao = daoSession.getMarkTypeDao();

    newColumnConfig = columnConfig.clone();

    Group oldGroup = columnConfig.getTab().getGroup();
    boolean oldGroupIsUnassigned = oldGroup.getRole() != null && oldGroup.getRole() == 0;


    if (!oldGroupIsUnassigned) {
      Gson gson = ShareStructureHelper.gson;
      MarkType markType = columnConfig.getMarkType();

      if (markType != null && markType.getRole() != null && markType.getRole() != 0) {

        MarkType usedMarkType = null;

        if (markType.getDefaultTypeIdentifier() == MarkType.DEFAULT_TYPE_ID_NON_DEFAULT) {
          // Reuses a mark type that getMarkTypeLike considers equal before importing a new one.
          usedMarkType = MarkType.getMarkTypeLike(daoSession, markType);

          if (usedMarkType == null) {
            Map<String, Object> markTypeMap = markType.parseForShare(gson, null);
            usedMarkType = ShareStructureHelper.importMarkTypeStructure(daoSession, new HashMap<>(), markTypeMap);
            ArrayList<MarkType> markTypeAll = new ArrayList<>(markTypeDao.queryBuilder().build().list());
            Integer maxPosition = MarkType.getMaxPosition(markTypeAll);
            // An imported mark type is placed after every existing one.
            usedMarkType.setPosition(maxPosition + 1);
            markTypeDao.update(usedMarkType);
          }

        } else {
          usedMarkType = MarkType.getByDefaultTypeIdentifier(daoSession, markType.getDefaultTypeIdentifier());
        }

        newColumnConfig.setMarkTypeId(usedMarkType.getId());
        newColumnConfig.setMarkType(usedMarkType);
      }

      Rubric rubric = columnConfig.getRubric();

      if (rubric != null && rubric.getRole() != null && rubric.getRole() != 0) {
        // Same reuse-before-import rule for rubrics. The rubric is imported as a one-element JSON
        // list.
        Rubric usedRubric = Rubric.getRubricLike(daoSession, rubric);
        if (usedRubric == null) {
          Map<String, Object> rubricMap = rubric.parseForShare(gson, null);
          List<Map<String, Object>> rubricMapList = new ArrayList<Map<String, Object>>();
          rubricMapList.add(rubricMap);
          usedRubric = ShareStructureHelper.importRubricStructure(daoSession, gson.toJson(rubricMapList));
        }

        newColumnConfig.setRubricId(usedRubric.getId());
        newColumnConfig.setRubric(usedRubric);
      }
    }
    newColumnConfig.setTab(columnTab);
    newColumnConfig.setHidden(false);
    // Provisional position equal to the tab's current column count. The callers renumber the whole
    // tab afterwards.
    newColumnConfig.setPosition(columnTab.getColumnConfigList().size());

    columnTab.resetColumnConfigList();

    return newColumnConfig;
  }


  /**
   * A link is a calculated column whose formula is the single reference [C-guid] of the source, so
   * its value mirrors the source. The clone's attendance settings, mark type, rubric, folding and
   * assistance flag are cleared, and it becomes plain calculated.
   */
  private static ColumnConfig createLinkColumn(ColumnConfig refColumnConfig) {
    ColumnConfig newColumnConfig = null;

    newColumnConfig = refColumnConfig.clone();
    newColumnConfig.setCalculatedAttendanceEndDate(null);
    newColumnConfig.setCalculatedAttendanceMaxValue(null);
    newColumnConfig.setCalculatedAttendanceMinValue(null);
    newColumnConfig.setCalculatedAttendanceSelectedOptions(null);
    newColumnConfig.setCalculatedAttendanceStartDate(null);
    newColumnConfig.setFormula("[C-" + refColumnConfig.getGuid() + "]");
    newColumnConfig.setIsCalculatedColumn(true);
    newColumnConfig.setMarkType(null);
    newColumnConfig.setHidden(false);
    newColumnConfig.setIsAssistance(false);
    newColumnConfig.setFolded(null);
    newColumnConfig.setRubricId(null);
    newColumnConfig.setVirtualMarkTypeType(VIRTUAL_MARK_TYPE_TYPE_CALCULATED);

    return newColumnConfig;
  }

  /**
   * Builds formula text from the selected items, such as FX-SUM([C-a];[C-b]). Weighted forms add
   * each item's percent: FX-WAVG([C-a]:[40.0];[C-b]:[60.0]). splitFinalGradeAverage switches only
   * the average and weighted-average tokens to their avoid-whites forms. Codes without a case of
   * their own, FX_AVERAGE and FX_AVERAGE_AVOID_WHITES among them, use the average branch. An empty
   * list yields "".
   */
  public static String getFunctionFormula(final int operationId, ArrayList<ColumnConfigFxListItem> columnConfigFxList, Boolean splitFinalGradeAverage) {
    String functionFormula = "";
    int size = columnConfigFxList.size();

    if (size > 0) {

      switch (operationId) {
        // Both weighted codes share this branch, so the token written depends only on
        // splitFinalGradeAverage, not on which weighted code was passed.
        case FX_WEIGHTED_AVERAGE:
        case FX_WEIGHTED_AVERAGE_AVOID_WHITES:
          String formula = "" + (!splitFinalGradeAverage ? "FX-WAVG" : "FX-WAVGAW") + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "]:[" + item.getAsPercent() + "];";
          }

          // Drops the ';' left after the last item.
          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case FX_SUM:
          formula = "" + "FX-SUM" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case FX_MAX:
          formula = "" + "FX-MAX" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case FX_MIN:
          formula = "" + "FX-MIN" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        case FX_AVG_DIFF_BASE:
          formula = "FX-AVGDFB" + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
        default:
          formula = "" + (!splitFinalGradeAverage ? "FX-AVG" : "FX-AVGAW") + "(";

          for (ColumnConfigFxListItem item : columnConfigFxList) {
            formula += "[C-" + item.getGuid() + "];";
          }

          formula = formula.length() > 0 ? formula.substring(0, formula.length() - 1) : formula;

          functionFormula += (formula + ")");
          break;
      }
    }


    return functionFormula;


  }

  /**
   * Uses the plain, not avoid-whites, tokens.
   */
  public static String getFunctionFormula(final int operationId, ArrayList<ColumnConfigFxListItem> columnConfigFxList) {
    return getFunctionFormula(operationId, columnConfigFxList, false);
  }

  /**
   * Parses the references in a function formula back into list items, looking each guid up in the
   * database. Guids that no longer resolve are skipped, so the list can be shorter than the
   * formula.
   */
  public static ArrayList<ColumnConfigFxListItem> splitFunctionFormula(Context context, final int operationId, String formula) {
    ArrayList<ColumnConfigFxListItem> splittedFunction = new ArrayList<>();

    if (operationId == FX_WEIGHTED_AVERAGE || operationId == FX_WEIGHTED_AVERAGE_AVOID_WHITES) {

      // Weighted operations carry a percent after each reference; the percent must be an optional
      // minus sign, digits and an optional dot or comma decimal part, otherwise that pair is not
      // matched at all.
      Pattern pattern = Pattern.compile("\\[C-(.*?)\\]:\\[(-?\\d+([.,]\\d*)?)\\]");
      Matcher matcher = pattern.matcher(formula);

      while (matcher.find()) {
        String columnConfigGuid = matcher.group(1);

        if (columnConfigGuid != null && !columnConfigGuid.isEmpty()) {
          // The context is cast straight to AppCommons, so callers must pass the application
          // object itself.
          DaoSession daoSession = ((AppCommons) context).getDaoSession();
          ColumnConfig columnConfigItem = ColumnConfig.getEntityByGuid(daoSession, new ColumnConfig(), columnConfigGuid);

          if (columnConfigItem != null) {
            ColumnConfigFxListItem item = ColumnConfigFxListItem.convertColumnConfig(columnConfigItem);
            // Accepts a comma decimal: "12,5" becomes 12.5.
            double asPercent = Double.parseDouble(matcher.group(2).replace(",", "."));
            item.setAsPercent(asPercent);
            splittedFunction.add(item);
          }
        }
      }

    } else {

      // Non-weighted operations carry no weight, so any [C-guid] reference is taken.
      Pattern pattern = Pattern.compile("\\[C-(.*?)\\]");
      Matcher matcher = pattern.matcher(formula);

      while (matcher.find()) {
        String columnConfigGuid = matcher.group(1);

        if (columnConfigGuid != null && !columnConfigGuid.isEmpty()) {
          DaoSession daoSession = ((AppCommons) context).getDaoSession();
          ColumnConfig columnConfigItem = ColumnConfig.getEntityByGuid(daoSession, new ColumnConfig(), columnConfigGuid);

          if (columnConfigItem != null) {
            ColumnConfigFxListItem item = ColumnConfigFxListItem.convertColumnConfig(columnConfigItem);
            splittedFunction.add(item);
          }
        }
      }
    }

    return splittedFunction;
  }

  /**
   * Checks syntax only. After tokenizing on '#', every reference or FX- token becomes (1*1), each
   * FX-IF group is validated by checkConditionalInFormula and also becomes (1*1), and exp4j must
   * then evaluate the arithmetic that remains. Any exception on the way yields false.
   */
  public static Boolean isValidCalculatedFormula(String formula) {
    Boolean validFormula = false;

    try {
      // 1/100 replaced by 1
      formula = formula.replace("[%*1/100]", "#*#" + "(" + "#1#/#1#" + ")");
      // The percent token is split into separate tokens: a[%*1/100] becomes a#*#(#1#/#1#), so '*',
      // '(', 1, '/', 1 and ')' pass through as plain arithmetic.
      ArrayList<String> formulaArray = new ArrayList<String>(
              Arrays.asList(formula.split("#")));

      String formulaSum = "";

      int i = 0;
      while (i < formulaArray.size()) {
        // checkConditionalInFormula returns the index after the FX-IF group's closing ')', or -1.
        if (formulaArray.get(i).contains("FX-IF")) {
          i = checkConditionalInFormula(formulaArray, i);

          if (i == -1) {
            return false;
          }
          // After an FX-IF group only an arithmetic operator, an empty token or ')' may follow.
          if (i < formulaArray.size()) {
            String operator = formulaArray.get(i);
            boolean validOperator =
                    operator.equals("+")
                            || operator.equals("-")
                            || operator.equals("/")
                            || operator.equals("*")
                            || operator.equals("")
                            || operator.equals(")");
            if (!validOperator) {
              return false;
            }
          }
          formulaSum = String.format("%s%s", formulaSum, "(1*1)");
        } else if (formulaArray.get(i).contains("FX-")
                || formulaArray.get(i).contains("[")
                ) {
          // A reference or function must be followed by an operator, '%' or ')'; a number directly
          // after a reference fails.
          if (i + 1 < formulaArray.size()) {
            String operator = formulaArray.get(i + 1);
            boolean validOperator =
                    operator.equals("+") || operator.equals("-")
                            || operator.equals("/") || operator.equals("*") || operator.equals("%")
                            || operator.equals(")");
            if (!validOperator) {
              return false;
            }
          }
          // Replacing the token with "(1*1)" inside itself amounts to setting it to (1*1).
          formulaArray.set(i, formulaArray.get(i).replace(formulaArray.get(i), "(1*1)"));
          formulaSum = String.format("%s%s", formulaSum, formulaArray.get(i));
          i = i + 1;
        } else {
          formulaSum = String.format("%s%s", formulaSum, formulaArray.get(i));
          i++;
        }
      }

      new ExpressionBuilder(formulaSum).build().calculate();

      validFormula = true;

    } catch (Exception e) {

    }

    return validFormula;
  }

    /**
     * Validates a tokenized FX-IF expression by building an equivalent JavaScript if/else
     * and evaluating it. Returns the index after the expression, or -1 if it is invalid.
     */
    private static Integer checkConditionalInFormula(ArrayList<String> allowed, int i) {
        // contador counts '(' nesting inside the else branch; igual records that the condition
        // already has its one comparison.
        int contador = 0;
        Boolean igual = false;
        String testFromula = "";

        try {
            ScriptEngine engine = new ScriptEngineManager().getEngineByName("javascript");
            // The JavaScript text is assembled alongside the checks: "if(" + condition + "){" +
            // then + "}else{" + else + "}".
            if(allowed.get(i).contains("FX-IF")){
                testFromula = testFromula + "if(";
                i++;
            }

            // The token after FX-IF must be an opening parenthesis.
            if(!allowed.get(i).equals("(")){
                return -1;
            }
            i++;

            //recorro la primera condicion hasta la coma
            while (i < allowed.size() && !allowed.get(i).equals(",")) {
                // Nested conditions are validated recursively and count as 1 in the script.
                if (allowed.get(i).contains("FX-IF")) {
                    i = checkConditionalInFormula(allowed, i);
                    if(i == -1){
                        return -1;
                    }
                    testFromula = testFromula + "1";
                    continue;
                }
                else if(allowed.get(i).contains("FX-") || allowed.get(i).contains("[")){
                    testFromula = testFromula + "(1*1)";
                }
                else if (allowed.get(i).equals("=")) {
                    // A second comparison in the same condition, e.g. "a > 5 = 3", makes the whole
                    // formula invalid.
                    if(!igual){
                        igual = true;
                        testFromula = testFromula + "==";
                    }
                    else{
                        return -1;
                    }
                } else {
                    // <, <=, > and >= are copied into the script as they are; only a bare '=' is
                    // rewritten to '=='.
                    if((allowed.get(i).equals("<") || allowed.get(i).equals("<=") ||
                            allowed.get(i).equals(">") || allowed.get(i).equals(">=")) && !igual){
                        igual = true;
                    }
                    else if(allowed.get(i).equals("<") || allowed.get(i).equals("<=") || allowed.get(i).equals(">")
                            || allowed.get(i).equals(">=")){
                        return -1;
                    }
                    testFromula = testFromula + allowed.get(i);
                }
                i++;
            }
            // A condition without any comparison is rejected.
            if(!igual){
                return -1;
            }
            //recorro la segunda condicion hasta la coma
            i++;
            // The then branch runs until the next ',' at this level; comparisons are not allowed
            // in it.
            testFromula = testFromula + "){";
            while (i < allowed.size() && !allowed.get(i).equals(",")) {
                if (allowed.get(i).contains("FX-IF")) {
                    i = checkConditionalInFormula(allowed, i);
                    if(i == -1){
                        return -1;
                    }
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(",") &&
                                !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "1";
                }
                else if(allowed.get(i).contains("FX-") || allowed.get(i).contains("[")){
                    // Moves past the reference so the following token is checked here; the next
                    // pass then processes it.
                    i++;
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(",") &&
                                !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "(1*1)";
                }
                else if (allowed.get(i).equals("<") || allowed.get(i).equals("<=") || allowed.get(i).equals(">")
                        || allowed.get(i).equals(">=") || allowed.get(i).equals("=")) {
                    return -1;
                } else {
                    // A number must be followed by an operator, an empty token, ',' or ')'.
                    if(isNumeric(allowed.get(i))){
                        if(i+1<allowed.size()){
                            if(!allowed.get(i+1).equals("+") && !allowed.get(i+1).equals("-") &&
                                    !allowed.get(i+1).equals("/") && !allowed.get(i+1).equals("*") &&
                                    !allowed.get(i+1).equals("") && !allowed.get(i+1).equals(",") &&
                                    !allowed.get(i+1).equals(")")){
                                return -1;
                            }
                        }
                    }
                    testFromula = testFromula + allowed.get(i);
                    i++;
                }
            }
            // Skips the ',' that ends the then branch.
            i++;
            testFromula = testFromula + "}else{";

            // The else branch ends at the first ')' that closes no '(' opened inside it; that ')'
            // is the FX-IF's own and is not copied into the script.
            Boolean finElse = false;
            while (i < allowed.size() && !finElse) {
                if (allowed.get(i).contains("FX-IF")) {
                    i = checkConditionalInFormula(allowed, i);
                    if(i == -1){
                        return -1;
                    }
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "1";
                }
                else if(allowed.get(i).contains("FX-") || allowed.get(i).contains("[")){
                    i++;
                    if(i<allowed.size()){
                        if(!allowed.get(i).equals("+") && !allowed.get(i).equals("-") &&
                                !allowed.get(i).equals("/") && !allowed.get(i).equals("*") &&
                                !allowed.get(i).equals("") && !allowed.get(i).equals(")")){
                            return -1;
                        }
                    }
                    testFromula = testFromula + "(1*1)";
                }
                else if (allowed.get(i).equals(",")) {
                    // A third ',' would mean a fourth argument, which is invalid.
                    return -1;
                }
                else{
                    if(allowed.get(i).equals("(")){
                        contador++;
                    }
                    else if(allowed.get(i).equals(")")){
                        if(contador == 0){
                            finElse = true;
                        }
                        else{
                            contador--;
                        }
                    }
                    // Same follow-up rule as in the then branch, except that ',' is no longer
                    // allowed.
                    if(isNumeric(allowed.get(i))){
                        if(i+1<allowed.size()){
                            if(!allowed.get(i+1).equals("+") && !allowed.get(i+1).equals("-") &&
                                    !allowed.get(i+1).equals("/") && !allowed.get(i+1).equals("*") &&
                                    !allowed.get(i+1).equals("") && !allowed.get(i+1).equals(")")){
                                return -1;
                            }
                        }
                    }
                    if (allowed.get(i).equals("<") || allowed.get(i).equals("<=") || allowed.get(i).equals(">")
                            || allowed.get(i).equals(">=") || allowed.get(i).equals("=")) {
                        return -1;
                    }
                    if(!finElse){
                        testFromula = testFromula + allowed.get(i);
                    }
                    i++;
                }
            }
            // The last token consumed must be ')', meaning the FX-IF was closed before the tokens
            // ran out.
            if(!allowed.get(i-1).equals(")")){
                return -1;
            }
            testFromula = testFromula + "}";
            // Without a JavaScript engine on the platform the script check is skipped; the token
            // checks above still apply, and the caller evaluates the whole formula afterwards.
            if (engine != null) {
                engine.eval(testFromula);
            }
        } catch (Exception e) {
            return -1;
        }

        // Index just after the closing parenthesis, where the caller resumes.
        return i;
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity" and ignores
     * surrounding spaces, so those count as numeric.
     */
    public static boolean isNumeric(String str) {
        if (str == null)
            return false;
        try {
            Double.parseDouble(str);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /******************************************************************************************
     *    OTHER METHODS                                                                       *
     ******************************************************************************************/
    public Boolean checkCircularReferences(ColumnConfig squaredColumnConfig) {
        // True means adding squaredColumnConfig to this column's formula would create no cycle.
        return checkIfDoesNotHaveCircularReferencesWithCurrentCalculatedColumn(daoSession, this, squaredColumnConfig);
    }

    /**
     * Fails when any student's own formula on the current column reaches the matching value of
     * squaredColumnConfig. It also fails when the current column's formula, followed through
     * nested formula columns, reaches squaredColumnConfig itself.
     */
    public static Boolean checkIfDoesNotHaveCircularReferencesWithCurrentCalculatedColumn(
        DaoSession daoSession, ColumnConfig currentColumnConfig, ColumnConfig squaredColumnConfig) {
        Boolean check = true;

        //si es calculada personal tenemos que revisar que las notas personales que
        //hay debajo no haya ninguna ciclica
        if (check) {
            for (StudentGroup studentGroup : currentColumnConfig.getTab().getGroup().getStudentGroupList()) {
                if (check) {
                    ColumnValue valueForFormule = currentColumnConfig.getColumnValueByStudentGroup(studentGroup);
                    ColumnValue valueForLoop = squaredColumnConfig.getColumnValueByStudentGroup(studentGroup);

                    // Only students whose value on the current column has its own non-empty
                    // formula are checked at value level.
                    if (valueForFormule != null &&
                        valueForFormule.getColumnValueExt() != null &&
                        valueForFormule.getColumnValueExt().getFormula() != null &&
                        valueForFormule.getColumnValueExt().getFormula().length() > 0) {
                        check = checkIfDoesNotHaveCircularReferences(daoSession, valueForFormule, valueForLoop);
                    }
                }
            }
        }

        //revisamos que no haya ningun cruce de referencias
        if (check) {
            // References are taken without expanding nested formulas; the recursion below walks
            // them one level at a time.
            ArrayList<ColumnConfig> columnConfigs = getColumnConfigsFromFormula(daoSession, currentColumnConfig.getFormula(), true);
            for (ColumnConfig columnConfig : columnConfigs) {
                if (columnConfig.isCalculatedFormulaColumn()) {
                    // Guid comparison: a direct reference to the squared column is a cycle.
                    if (columnConfig.getGuid().equals(squaredColumnConfig.getGuid())) {
                        return false;
                    }
                    if (check) {
                        check = checkIfDoesNotHaveCircularReferencesWithCurrentCalculatedColumn(daoSession, columnConfig, squaredColumnConfig);
                    }
                }
            }
        }
        return check;
    }

    /**
     * Same walk at value level, following the references of each value's own formula for the same
     * student group.
     */
    public static Boolean checkIfDoesNotHaveCircularReferences(
            DaoSession daoSession, ColumnValue currentColumnValue, ColumnValue squaredColumnValue) {
        Boolean check = true;

        // revisamos que no haya ningun cruce de referencias
        if (check) {
            String formula = currentColumnValue.getFormula();
            ArrayList<ColumnValue> columnValues =
                    ColumnValue.getColumnValuesFromFormula(daoSession, formula,
                            currentColumnValue.getStudentGroup(), true, false);

            for (ColumnValue columnValue : columnValues) {
                if (columnValue.getGuid().equals(squaredColumnValue.getGuid())) {
                    return false;
                }
                if (check) {
                    check = checkIfDoesNotHaveCircularReferences(daoSession, columnValue, squaredColumnValue);
                }
            }
        }

        return check;
    }


    /**
     * Looks for the [C-guid] token with LIKE, with no filter on the deleted flag. Calculated
     * columns that have children, i.e. categories, are skipped, so being inside a category does
     * not count. A per-student formula in any ColumnValueExt does count.
     */
    public Boolean checkIfBelongsToAFormula() {
        Boolean existInColum = true;
        if (daoSession != null) {
            ArrayList<ColumnConfig> lcc = new ArrayList<>(daoSession.getColumnConfigDao().queryBuilder().
                    where(ColumnConfigDao.Properties.IsCalculatedColumn.eq(true),
                    ColumnConfigDao.Properties.Formula.like("%" + getIdentifierForFormula() + "%"))
                    .list());

            ArrayList<ColumnConfig> definitiveLcc = new ArrayList<>();
            for(ColumnConfig cc : lcc){
                // Loads and sorts each candidate's children only to test whether it has any.
                if(cc.getSortedColumnConfigChildren().size() == 0){
                    definitiveLcc.add(cc);
                }
            }

            existInColum = definitiveLcc.size() > 0;

            QueryBuilder<ColumnValueExt> qb1 = daoSession.getColumnValueExtDao().queryBuilder();
            qb1.where(ColumnValueExtDao.Properties.Formula.like("%" + getIdentifierForFormula() + "%"));
            existInColum = existInColum || qb1.list().size() > 0;
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
        return existInColum;
    }

    public Boolean checkIfBelongsToAFormulaFromOtherTab(){
        Boolean existInColumFromOtherTab = true;
        if (daoSession != null) {
            // Same as checkIfBelongsToAFormula restricted to columns of other tabs, without the
            // per-value formula check.
            ArrayList<ColumnConfig> lcc = new ArrayList<>(daoSession.getColumnConfigDao().queryBuilder().
                    where(
                            ColumnConfigDao.Properties.TabId.notEq(getTabId()),
                            ColumnConfigDao.Properties.IsCalculatedColumn.eq(true),
                            ColumnConfigDao.Properties.Formula.like("%" + getIdentifierForFormula() + "%")
                    )
                    .list());

            ArrayList<ColumnConfig> definitiveLcc = new ArrayList<>();
            for(ColumnConfig cc : lcc){
                if(cc.getSortedColumnConfigChildren().size() == 0){
                    definitiveLcc.add(cc);
                }
            }

            existInColumFromOtherTab = definitiveLcc.size() > 0;
        } else {
            throw new DaoException("Entity is detached from DAO context");
        }
        return existInColumFromOtherTab;
    }

    /**
     * Returns null when Gson throws; the error is printed and not rethrown.
     */
    public String convertCalculatedAttendanceSelectedOptionsToJson(ArrayList<AttendanceMarkType> list)
    {
        String attendanceSelectedOptions = null;
        Gson gson = new Gson();
        try {
            attendanceSelectedOptions = gson.toJson(list);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        return attendanceSelectedOptions;
    }

    /**
     * Returns an empty list when nothing is stored, and keeps it empty when parsing fails.
     */
    public ArrayList<AttendanceMarkType> getCalculatedAttendanceSelectedOptionsFromJson()
    {
        ArrayList<AttendanceMarkType> list = new ArrayList<>();
        if(getCalculatedAttendanceSelectedOptions() != null){
            Gson gson = new Gson();
            try {
                list = gson.fromJson(getCalculatedAttendanceSelectedOptions(),
                        new TypeToken<ArrayList<AttendanceMarkType>>(){}.getType());
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        return list;
    }

    /**
     * True when newValue1 equals the icon image of any selected attendance option. It needs stored
     * options and a non-empty value. The options are parsed again on every call; the WithOptions
     * variant takes a list parsed once, for loops.
     */
    public Boolean isPositiveForCalculatedAttendance(String newValue1){
        Boolean result = false;
        if(getCalculatedAttendanceSelectedOptions() != null){
            ArrayList<AttendanceMarkType> options = convertCalculatedAttendanceOptionsToList();
            if(newValue1.length()>0){
                for(AttendanceMarkType amt : options){
                    if(amt.getIconImage().equals(newValue1)){
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Still requires stored options on the column even though the options are passed in.
     */
    public Boolean isPositiveForCalculatedAttendanceWithOptions(String option, ArrayList<AttendanceMarkType> options){
        Boolean result = false;
        if(getCalculatedAttendanceSelectedOptions() != null && option.length()>0){
            for(AttendanceMarkType amt : options){
                if(amt.getIconImage().equals(option)){
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * -1 for an empty list or when every position is null, so callers adding 1 start at 0.
     */
    public static Integer getMaxPosition(List<ColumnConfig> list){
        Integer max = -1;
        for(ColumnConfig cc : list){
            if(cc.getPosition() != null){
                max = cc.getPosition()>max?cc.getPosition():max;
            }
        }
        return max;
    }

    /**
     * First range in list order that contains value, with the same end rules as getTextColor; null
     * when none matches.
     */
    public ValueRange getValueRange(Double value) {
        if (null == value) {
            return null;
        }
        for (ValueRange vr : this.getValueRangeList()) {
            if (vr.getFromIncluded() && vr.getToIncluded()
                    && (vr.getFromValue() <= value)
                    && (value <= vr.getToValue())) {
                return vr;
            } else if (vr.getFromIncluded() && !vr.getToIncluded()
                    && (vr.getFromValue() <= value)
                    && (value < vr.getToValue())) {
                return vr;
            } else if (!vr.getFromIncluded() && vr.getToIncluded()
                    && (vr.getFromValue() < value)
                    && (value <= vr.getToValue())) {
                return vr;
            } else if (!vr.getFromIncluded() && !vr.getToIncluded()
                    && (vr.getFromValue() < value)
                    && (value < vr.getToValue())) {
                return vr;
            }
        }
        return null;
    }

    /**
     * The exact text that formulas and the LIKE queries search for.
     */
    public String getIdentifierForFormula() {
        return "[C-" + getGuid() + "]";
    }

    /************ FORMULA CALCULATION **************/
    public static String formulaFromStudentGroup(DaoSession daoSession,
                                                 String formula,
                                                 StudentGroup studentGroup,
                                                 ArrayList<ColumnConfig> columnConfigList,
                                                 Double avgRealGrade) {
        // Not an exam calculation.
        return formulaFromStudentGroup(daoSession, formula, studentGroup, columnConfigList, false, avgRealGrade);
    }

    /**
     * Resolves FX-IF calls innermost first. Arguments that still contain FX-IF are skipped. Each
     * remaining call is run through formulaFromStudentGroup with firstCallToFXIF true and replaced
     * in the text by the branch it selects. The method repeats until no FX-IF remains, so
     * FX-IF(a>1,FX-IF(b>2,3,4),5) has its inner call rewritten first and the outer one on the next
     * pass.
     */
    public static String decomposeFXIF(DaoSession session, String formula, StudentGroup group, ArrayList<ColumnConfig> columnConfigsArray, Boolean isExam, Double avgRealGrade){
        ArrayList<String> formulas = matchFXTypeFromFormula("FX-IF", formula);

        List<String> filtered = new ArrayList<>(Collections2.filter(formulas, new Predicate<String>() {
            @Override
            public boolean apply(String it) {
                return !it.contains("FX-IF");
            }
        }));

        for(String item : filtered){
            String condition = "FX-IF("+item+")";
            // The inner call substitutes values and picks a branch, but does not decompose again
            // since firstCallToFXIF is true.
            String old = formulaFromStudentGroup(session, condition, group, columnConfigsArray, isExam, avgRealGrade, true);
            old = old != null ? old : "";
            formula = formula.replace(condition, old);
        }

        //si en la formula seguimos detectando FX-IF volvemos a empezar
        if (formula.contains("FX-IF")){
            formula = decomposeFXIF(session, formula, group, columnConfigsArray, isExam, avgRealGrade);
        }

        return formula;
    }
    public static String formulaFromStudentGroup(DaoSession daoSession, String formulaPlainText,
                                                 StudentGroup studentGroup,
                                                 ArrayList<ColumnConfig> columnConfigsArray,
                                                 Boolean isExam, Double avgRealGrade) {
        return formulaFromStudentGroup(daoSession, formulaPlainText, studentGroup, columnConfigsArray, isExam, avgRealGrade, false);
    }

    /**
     * Turns a formula into an arithmetic string for one student, or null when every referenced
     * value is blank. It expands averaging and summing functions, strips split characters,
     * rewrites the percent marker, resolves FX-IF, puts each referenced value in parentheses,
     * expands the functions that need values and replaces the remaining null markers with 0.
     * avgRealGrade feeds FX-AVGDFB.
     */
    public static String formulaFromStudentGroup(DaoSession daoSession, String formulaPlainText,
                                                 StudentGroup studentGroup,
                                                 ArrayList<ColumnConfig> columnConfigsArray,
                                                 Boolean isExam, Double avgRealGrade, Boolean firstCallToFXIF) {
        // An empty formula returns the null marker itself.
        if (formulaPlainText == null || formulaPlainText.length() == 0) {
            return Constants.FORMULA_NULL_CHAR;
        }

        // References are counted before expansion; the count is compared with the blanks at the
        // end.
        ArrayList<String> idsElevadas = regexMatchColumnConfigsIdFromFormula(formulaPlainText);

        // This must run while references are still [C-guid] text, because it rewrites functions in
        // terms of references.
        formulaPlainText = replaceBeforeCalculateValuesFXToValidEvaluatedExpresions(daoSession, formulaPlainText, studentGroup, avgRealGrade);

        // The percent marker becomes *1/100, so a value followed by the marker is divided by 100.
        formulaPlainText = formulaPlainText
                .replace(Constants.FORMULA_SPLIT_CHAR, "")
                .replace(Constants.FORMULA_PERCENT_CHAR, "*1/100");

        // Inside decomposeFXIF this is true, which stops the nested call from decomposing the same
        // condition again.
        if (!firstCallToFXIF && formulaPlainText.contains("FX-IF")) {
            formulaPlainText = decomposeFXIF(daoSession, formulaPlainText, studentGroup, columnConfigsArray, isExam, avgRealGrade);
        }

        // Only columns in columnConfigsArray are substituted; references to any other column stay
        // as text.
        for (ColumnConfig columnConfig : columnConfigsArray) {
            String identifier = columnConfig.getIdentifierForFormula();
            if (formulaPlainText.contains(identifier)) {
                ColumnValue columnValue = studentGroup.getColumnValueByColumnConfig(columnConfig);

                Double resultNumber = null;
                if (columnValue != null) {
                    if (columnConfig.isCalculated()) {
                        // A value the user has overwritten is used as it is, whatever the column
                        // type.
                        if (columnValue.isOverwrite()) {
                            resultNumber = columnValue.getNumericValue();
                        } else if (columnConfig.isCalculatedFormulaColumn()) {
                            // When the referenced column asks for rounded or conditional use,
                            // exams and values needing version-3 migration recompute it from the
                            // column's own formula; otherwise the stored number is taken. It is
                            // then rounded with that column's settings and/or mapped through its
                            // conditional ranges.
                            if (columnConfig.useRoundedValueInFormula() || columnConfig.useConditionalValueInFormula()) {
                                if (isExam || columnValue.needVersion3Migration()) {
                                    String formula = columnConfig.getFormula();
                                    resultNumber = resultForFormulaWithExpression(formulaFromStudentGroup(daoSession, formula,
                                            studentGroup, columnConfigsArray, isExam, avgRealGrade));
                                } else {
                                    resultNumber = columnValue.getNumericValue();
                                }
                                if (columnConfig.useRoundedValueInFormula()) {
                                    resultNumber = NumberHelper.roundDouble(resultNumber, columnValue.getColumnConfig().getRoundingMode(), columnValue.getColumnConfig().getRoundingDecimal());
                                }
                                if (columnConfig.useConditionalValueInFormula() && resultNumber != null) {
                                    String strNumber = ColumnValue.applyRoundAndConditionalValues(columnConfig, resultNumber, "").getStringValue();
                                    // The conditional text maps back to a number: null text gives
                                    // 0, unparsable text gives 0, and empty text gives null, which
                                    // is treated as blank.
                                    if (strNumber == null) {
                                        resultNumber = 0d;
                                    } else if (!strNumber.isEmpty()) {
                                        try {
                                            // The displayed text may use a comma decimal: "7,5"
                                            // becomes 7.5.
                                            resultNumber = Double.valueOf(strNumber.replace(",", "."));
                                        } catch (NumberFormatException nfe) {
                                            resultNumber = 0d;
                                        }
                                    } else {
                                        resultNumber = null;
                                    }
                                }
                            } else {
                                // Same source choice as above without rounding or conditional
                                // mapping.
                                if (isExam || columnValue.needVersion3Migration()) {
                                    String formula = columnConfig.getFormula();
                                    resultNumber = resultForFormulaWithExpression(formulaFromStudentGroup(daoSession, formula,
                                            studentGroup, columnConfigsArray, isExam, avgRealGrade));
                                } else {
                                    resultNumber = columnValue.getNumericValue();
                                }
                            }
                        } else if (columnConfig.isCalculatedAttendanceColumn()) {
                            // Attendance columns are recomputed from attendance for exams and
                            // migrations; otherwise the stored number is used, then rounded and
                            // mapped as configured.
                            if (isExam || columnValue.needVersion3Migration()) {
                                resultNumber = columnValue.resultFromCalculatedAttendance();
                            } else {
                                resultNumber = columnValue.getNumericValue();
                            }

                            if (columnConfig.useRoundedValueInFormula()) {
                                resultNumber = NumberHelper.roundDouble(resultNumber,
                                        columnValue.getColumnConfig().getRoundingMode(),
                                        columnValue.getColumnConfig().getRoundingDecimal());
                            }
                            if (columnConfig.useConditionalValueInFormula() && resultNumber != null) {
                                String strNumber = ColumnValue.applyRoundAndConditionalValues(columnConfig, resultNumber, "").getStringValue();
                                if (strNumber == null) {
                                    resultNumber = 0d;
                                } else if (!strNumber.isEmpty()) {
                                    try {
                                        resultNumber = Double.valueOf(strNumber.replace(",", "."));
                                    } catch (NumberFormatException nfe) {
                                        resultNumber = 0d;
                                    }
                                } else {
                                    resultNumber = null;
                                }
                            }
                        }
                    } else {//take note
                        // Plain mark columns always use the stored number; only conditional
                        // mapping can change it.
                        resultNumber = columnValue.getNumericValue();
                        if (columnConfig.useConditionalValueInFormula() && resultNumber != null) {
                            String strNumber = ColumnValue.applyRoundAndConditionalValues(columnConfig, resultNumber, "").getStringValue();
                            if (strNumber == null) {
                                resultNumber = 0d;
                            } else if (!strNumber.isEmpty()) {
                                try {
                                    resultNumber = Double.valueOf(strNumber.replace(",", "."));
                                } catch (NumberFormatException nfe) {
                                    resultNumber = 0d;
                                }
                            } else {
                                resultNumber = null;
                            }
                        }
                    }
                    // Blank values become the parenthesised null marker, so the avoid-whites
                    // functions can drop them later.
                    if (resultNumber == null) {
                        formulaPlainText = formulaPlainText.replace(identifier, "(" + Constants.FORMULA_NULL_CHAR + ")");
                    } else {
                        formulaPlainText = formulaPlainText.replace(identifier, "(" + resultNumber.toString() + ")");
                    }

                }
            }
        }

        // The marker text is compiled as a regular expression. Restarting one character after each
        // match counts overlapping matches too.
        String theWord = Constants.FORMULA_NULL_CHAR;
        Pattern thePattern = Pattern.compile(theWord);
        Matcher theMatcher = thePattern.matcher(formulaPlainText);
        int counter = 0;
        int startIndex = 0;

        //  find() attempts to find the next match, and returns true if found.
        while (theMatcher.find(startIndex)) {
            counter++;
            //  theMatcher.start() returns the starting index of a match. The search for the next
            //  match starts from the previous match's start position plus 1.
            startIndex = theMatcher.start() + 1;
        }

        // MAX, MIN and the avoid-whites functions need the substituted values, so they are
        // expanded only now.
        formulaPlainText = replaceAfterCalculateValuesFXToValidEvaluatedExpressions(formulaPlainText);
        formulaPlainText = formulaPlainText.replace(Constants.FORMULA_NULL_CHAR, "0");

        // With empty treated as zero the blanks are already 0 and the string is returned even when
        // every reference was blank.
        if (studentGroup.getGroup().getTreatEmptyAsZero()) {
            return formulaPlainText;
        }
        // If every reference came out blank, one marker per reference, the result is null: two
        // references that are both blank give counter 2 and null, while one blank out of two just
        // becomes 0.
        if (idsElevadas.size() != 0 && idsElevadas.size() == counter) {
            return null;
        }
        return formulaPlainText;
    }

    /**
     * Splits on the split character and rewrites each part containing an averaging or summing
     * function as arithmetic over references. Any other part, including MAX, MIN, IF and the
     * avoid-whites forms, falls to getFxMethod's last branch, which has no case here, and passes
     * unchanged. A matched part is replaced as a whole.
     */
    private static String replaceBeforeCalculateValuesFXToValidEvaluatedExpresions(DaoSession daoSession, String formula, StudentGroup studentGroup, Double maxValue) {

        StringBuilder formulaResult = new StringBuilder();

        for (String parts : formula.split(Constants.FORMULA_SPLIT_CHAR)) {
            String part = parts;
            switch (ColumnConfig.getFxMethod(part)) {
                case FX_AVERAGE:
                    // Compruebo se incluye la FX-AVG
                    ArrayList<ColumnConfig> avgColumnConfigs = getColumnConfigsFromFormula(daoSession, part, true);
                    // Only references that resolve to a column count, so an unknown guid is
                    // dropped from both the sum and the divisor: FX-AVG([C-a];[C-b];[C-c]) becomes
                    // (([C-a]+[C-b]+[C-c])/3).
                    if (avgColumnConfigs.size() > 0) {
                        StringBuilder subFormula = new StringBuilder();
                        for (ColumnConfig avgColumnConfig : avgColumnConfigs) {
                            subFormula.append("+").append(avgColumnConfig.getIdentifierForFormula());
                        }
                        if (subFormula.length() > 0) {
                            subFormula.deleteCharAt(0);
                        }
                        part = String.format(Locale.getDefault(), "((%s)/%d)", subFormula.toString(), avgColumnConfigs.size());
                    }
                    break;
                case FX_WEIGHTED_AVERAGE:
                    // Compruebo se incluye la FX-WAVG
                    ArrayList<ColumnConfigFxListItem> weightedColumnConfigsFromFormula = getWeightedColumnConfigsFromFormula(daoSession, part);
                    // Weights are normalised over the references that count. A non-calculated
                    // column counts only when the student has a value row; calculated columns
                    // always count. [C-a]:[30] and [C-b]:[70] give
                    // ([C-a]*(30.0/100.0))+([C-b]*(70.0/100.0)).
                    if (weightedColumnConfigsFromFormula.size() > 0) {
                        Double sumPercent = 0.0;
                        for (ColumnConfigFxListItem columnConfigFxListItem : weightedColumnConfigsFromFormula) {
                            if (!columnConfigFxListItem.getColumnConfig().isCalculated()) {
                                if (studentGroup.getColumnValueByColumnConfig(columnConfigFxListItem.getColumnConfig()) != null) {
                                    sumPercent += columnConfigFxListItem.getAsPercent();
                                }
                            } else {
                                sumPercent += columnConfigFxListItem.getAsPercent();
                            }
                        }

                        String subFormula = "";
                        if (sumPercent > 0.0) {
                            for (ColumnConfigFxListItem columnConfigFxListItem : weightedColumnConfigsFromFormula) {
                                // Every reference stays in the sum; only the divisor leaves out
                                // the ones that did not count.
                                subFormula = String.format("%s+(%s*(%s/%s))", subFormula, columnConfigFxListItem.getColumnConfig().getIdentifierForFormula(), columnConfigFxListItem.getAsPercent(), sumPercent);
                            }

                            if (subFormula.length() > 0) {
                                subFormula = subFormula.substring(1);
                            }
                        } else {
                            // When no weight counts, the part becomes (null).
                            subFormula = "null";
                        }

                        part = "(" + subFormula + ")";
                    }
                    break;
                case FX_SUM:
                    // FX-SUM([C-a];[C-b]) becomes ([C-a]+[C-b]).
                    ArrayList<ColumnConfig> columnConfigsFromFormula = getColumnConfigsFromFormula(daoSession, part, true);
                    if (columnConfigsFromFormula.size() > 0) {
                        StringBuilder subFormula = new StringBuilder();
                        for (ColumnConfig columnConfig : columnConfigsFromFormula) {
                            subFormula.append("+").append(columnConfig.getIdentifierForFormula());
                        }
                        if (subFormula.length() > 0) {
                            subFormula.deleteCharAt(0);
                        }
                        part = "(" + subFormula + ")";
                    }
                    break;
                case FX_AVG_DIFF_BASE:
                    // Compruebo se incluye la FX-AVGDFB
                    ArrayList<ColumnConfig> avgdfbColumnConfigs = getColumnConfigsFromFormula(daoSession, part, true);
                    if (avgdfbColumnConfigs.size() > 0) {
                        StringBuilder subFormula = new StringBuilder();
                        for (ColumnConfig columnConfig : avgdfbColumnConfigs) {
                            // Each reference is divided by its column's max value. When that max
                            // is unset or 0 it is set to 10 and saved, so building a formula can
                            // write to the database.
                            Double itemMaxValue = 10.0;
                            if (columnConfig.getMaxValue() != null) {
                                if (columnConfig.getMaxValue().equals(0.0)) {
                                    columnConfig.setMaxValue(itemMaxValue);
                                    columnConfig.update();
                                }

                                itemMaxValue = columnConfig.getMaxValue();
                            } else {
                                columnConfig.setMaxValue(itemMaxValue);
                                columnConfig.update();
                            }

                            subFormula.append("+").append(columnConfig.getIdentifierForFormula()).append("/").append(itemMaxValue);
                        }
                        if (subFormula.length() > 0) {
                            subFormula.deleteCharAt(0);
                        }
                        // The mean of the ratios is scaled by the maxValue argument, which holds
                        // avgRealGrade: columns with max 10 and 20 and avgRealGrade 10 give
                        // (([C-a]/10.0+[C-b]/20.0)*10.0/2).
                        part = String.format(Locale.getDefault(), "((%s)*%s/%d)", subFormula.toString(), maxValue.toString(), avgdfbColumnConfigs.size());
                    }
                    break;
            }

            // Every part, the first included, is prefixed with the split character; the caller
            // strips all of them right after this returns.
            formulaResult.append(Constants.FORMULA_SPLIT_CHAR).append(part);
        }

        return formulaResult.toString();
    }

    /**
     * The order is fixed: avoid-whites average, weighted avoid-whites average, max, min, then if.
     */
    private static String replaceAfterCalculateValuesFXToValidEvaluatedExpressions(String formula) {
        String tmp = replaceFXAVGAvoidWhiteToValidEvaluatedExpression(formula);
        tmp = replaceFXWAVGAvoidWhiteToValidEvaluatedExpression(tmp);
        tmp = replaceFXMaxToValidEvaluatedExpression(tmp);
        tmp = replaceFXMinToValidEvaluatedExpression(tmp);
        tmp = replaceFXIfToValidEvaluatedExpressionsFromFormula(tmp);
        return tmp;
    }

    /**
     * Averages only the non-blank arguments. With N as the null marker, FX-AVGAW((7.0);(N);(5.0))
     * becomes (((7.0)+(5.0))/2). If every argument is blank the call becomes the text NULL.
     */
    private static String replaceFXAVGAvoidWhiteToValidEvaluatedExpression(String formula){
        HashMap<String, String> avgFormula = new HashMap<>();
        // matchFXTypeFromFormula returns the text between each FX-AVGAW's parentheses, split below
        // on ';'.
        ArrayList<String> fxAvgAvoidWrite = matchFXTypeFromFormula("FX-AVGAW", formula);
        for(String avgArguments : fxAvgAvoidWrite) {

            ArrayList<String> validItemsToAvg = new ArrayList<>();
            String avgTokenMatched = "FX-AVGAW(" + avgArguments + ")";


            for (String columnConfigValue : avgArguments.split(";")) {
                if(!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)){
                    if(!columnConfigValue.equals("("+Constants.FORMULA_NULL_CHAR+")")) {
                        validItemsToAvg.add(columnConfigValue);
                    }
                }
            }

            // Replacements are collected first and applied afterwards, so identical calls share
            // one entry in the map.
            String avgValueResult = "NULL";
            if(validItemsToAvg.size() > 0){
                StringBuilder avgValuesBuilder = new StringBuilder();
                for(String validItemToAvg : validItemsToAvg){
                    avgValuesBuilder.append("+").append(validItemToAvg);
                }

                if(avgValuesBuilder.length() > 0){
                    avgValuesBuilder.deleteCharAt(0);
                }
                avgValueResult = "((" + avgValuesBuilder + ")/" + validItemsToAvg.size() + ")";
            }

            avgFormula.put(avgTokenMatched, avgValueResult);
        }

        for (String key : avgFormula.keySet()) {
            formula = formula.replace(key, avgFormula.get(key));
        }

        return formula;
    }

    /**
     * Each argument is value:[weight]. Blank values are dropped and the remaining weights
     * renormalised, so (8.0):[40];(N):[60] becomes (((8.0)*(40.0/40.0))). If all are blank the
     * call becomes 0.
     */
    private static String replaceFXWAVGAvoidWhiteToValidEvaluatedExpression(String formula){
        HashMap<String, String> wavgFormula = new HashMap<>();
        ArrayList<String> fxWavgAvoidWrite = matchFXTypeFromFormula("FX-WAVGAW", formula);
        for(String wavgArguments : fxWavgAvoidWrite) {

            List<String> validItemsToWavg = new ArrayList<>();
            List<Double> weightsInvalidItemsToWavg = new ArrayList<>();
            Double sumWeight = 0.0;
            String wavgTokenMatched = "FX-WAVGAW(" + wavgArguments + ")";


            for (String columnConfigValue : wavgArguments.split(";")) {
                // Splits each argument at ':' into the substituted value and its bracketed weight.
                String[] cvParts = columnConfigValue.split(":");
                String itemValue = cvParts[0];
                String weightValue = cvParts[1];
                if(!itemValue.equals(Constants.FORMULA_NULL_CHAR)){
                    if(!itemValue.equals("("+ Constants.FORMULA_NULL_CHAR+")")) {
                        // The weight pattern accepts only a dot decimal.
                        Pattern pattern = Pattern.compile("\\[(-?\\d+(\\.\\d*)?)\\]");
                        Matcher matcher = pattern.matcher(weightValue);

                        Double weight = null;
                        while (matcher.find() && weight == null) {
                            weight = Double.parseDouble(matcher.group(1));
                        }

                        validItemsToWavg.add(itemValue);
                        weightsInvalidItemsToWavg.add(weight);

                        sumWeight += weight;
                    }
                }
            }

            String wavgValueResult = "0";
            if(validItemsToWavg.size() > 0){
                StringBuilder wavgValuesBuilder = new StringBuilder();
                for(int i = 0; i < validItemsToWavg.size(); i++){
                    wavgValuesBuilder.append(String.format("+(%s*(%s/%s))", validItemsToWavg.get(i), weightsInvalidItemsToWavg.get(i), sumWeight));
                }

                if(wavgValuesBuilder.length() > 0){
                    wavgValuesBuilder.deleteCharAt(0);
                }
                wavgValueResult = "(" + wavgValuesBuilder + ")";
            }

            wavgFormula.put(wavgTokenMatched, wavgValueResult);
        }

        for (String key : wavgFormula.keySet()) {
            formula = formula.replace(key, wavgFormula.get(key));
        }

        return formula;
    }

    /**
     * Evaluates each non-blank argument with exp4j and keeps the largest; arguments that fail to
     * evaluate are skipped. If no argument raises the running maximum above its start of
     * Double.MIN_VALUE, the call becomes (0.0).
     */
    private static String replaceFXMaxToValidEvaluatedExpression(String formula){
        HashMap<String, String> maxFormula = new HashMap<>();

        ArrayList<String> fxMaxStatements = matchFXTypeFromFormula("FX-MAX", formula);
        for (String maxArguments : fxMaxStatements) {

            ArrayList<String> validItemsToMax = new ArrayList<>();
            String maxTokenMatched = "FX-MAX(" + maxArguments + ")";

            // Only a bare null marker is treated as blank here, not a parenthesised one.
            for (String columnConfigValue : maxArguments.split(";")) {
                if (!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)) {
                    validItemsToMax.add(columnConfigValue);
                }
            }

            String maxValueResult = "0";
            if (validItemsToMax.size() > 0) {
                Double maxValue = Double.MIN_VALUE;

                for (String validItemToMax : validItemsToMax) {
                    Double value = ColumnConfig.resultForFormulaWithExpression(validItemToMax);
                    if (value == null) {
                        continue;
                    }

                    if (value > maxValue) {
                        maxValue = value;
                    }
                }
                if (maxValue == Double.MIN_VALUE) {
                    maxValue = 0.0;
                }

                maxValueResult = "(" + maxValue + ")";
            }

            maxFormula.put(maxTokenMatched, maxValueResult);
        }

        for (String key : maxFormula.keySet()) {
            formula = formula.replace(key, maxFormula.get(key));
        }

        return formula;
    }

    /**
     * Mirror of the max expansion: the running minimum starts at Double.MAX_VALUE, and if nothing
     * lowers it the call becomes (0.0).
     */
    private static String replaceFXMinToValidEvaluatedExpression(String formula){
        HashMap<String, String> minFormula = new HashMap<>();

        ArrayList<String> fxMinStatements = matchFXTypeFromFormula("FX-MIN", formula);
        for (String minArguments : fxMinStatements) {

            ArrayList<String> validItemsToMin = new ArrayList<>();
            String minTokenMatched = "FX-MIN(" + minArguments + ")";

            for (String columnConfigValue : minArguments.split(";")) {
                if (!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)) {
                    validItemsToMin.add(columnConfigValue);
                }
            }

            String minValueResult = "0";
            if (validItemsToMin.size() > 0) {
                Double minValue = Double.MAX_VALUE;

                for (String validItemToMin : validItemsToMin) {
                    Double value = ColumnConfig.resultForFormulaWithExpression(validItemToMin);
                    if (value == null) {
                        continue;
                    }

                    if (value < minValue) {
                        minValue = value;
                    }
                }
                if (minValue == Double.MAX_VALUE) {
                    minValue = 0.0;
                }

                minValueResult = "(" + minValue + ")";
            }

            minFormula.put(minTokenMatched, minValueResult);
        }

        for (String key : minFormula.keySet()) {
            formula = formula.replace(key, minFormula.get(key));
        }

        return formula;
    }

    /**
     * Arguments are split on ',' into condition, then branch and optional else branch. A true
     * condition yields the then text; a false one yields the else text, or 0 when there is no
     * else; a condition that cannot be evaluated yields 0. FX-IF((7.0)>=5,10,0) becomes 10.
     */
    private static String replaceFXIfToValidEvaluatedExpressionsFromFormula(String formula) {
        HashMap<String, String> ifFormula = new HashMap<>();

        ArrayList<String> fxIfStatements = matchFXTypeFromFormula("FX-IF", formula);
        for(String ifArguments : fxIfStatements){

            String ifTokenMatched = "FX-IF(" + ifArguments + ")";
            ArrayList<String> evaluatorValues = new ArrayList<>();

            for(String columnConfigValue : ifArguments.split(",")){
                if(!columnConfigValue.equals(Constants.FORMULA_NULL_CHAR)){
                    evaluatorValues.add(columnConfigValue);
                }
            }

            String evaluatedValue = "0";
            if(evaluatorValues.size() > 1) {
                String conditionFormula = evaluatorValues.get(0);
                String meetConditionFormula = evaluatorValues.get(1);

                Boolean hasNotMeetConditionFormula = evaluatorValues.size() > 2;
                // The branch text is put into the formula as it is, so it is evaluated later with
                // the rest of the arithmetic.
                String notMeetConditionFormula = hasNotMeetConditionFormula ? evaluatorValues.get(2) : "0";

                Boolean formulaEvaluatorResult = evaluateLogicalExpresion(conditionFormula);

                if (formulaEvaluatorResult != null) {
                    if (formulaEvaluatorResult) {
                        evaluatedValue = meetConditionFormula;
                    } else if (hasNotMeetConditionFormula) {
                        evaluatedValue = notMeetConditionFormula;
                    }
                }
            }

            ifFormula.put(ifTokenMatched, evaluatedValue);
        }

        for (String key : ifFormula.keySet()) {
            formula = formula.replace(key, ifFormula.get(key));
        }

        return formula;
    }

    /**
     * Returns null for a null or unevaluable expression, which the caller turns into 0.
     */
    private static Boolean evaluateLogicalExpresion(String expression) {
        if (expression != null) {
            Boolean parsedExp = false;
            try {
                // A single "=" (not part of "<=" or ">=") becomes the equality operator
                int indexEqual = expression.indexOf("=");
                // Only the first '=' is inspected. If it is not preceded by '<' or '>', every '='
                // in the text is doubled, so (7.0)=7 becomes (7.0)==7; a leading '=' at index 0 is
                // left alone.
                if (indexEqual != -1 && indexEqual > 0) {
                    if (expression.charAt(indexEqual - 1) != '<' && expression.charAt(indexEqual - 1) != '>') {
                        expression = expression.replace("=", "==");
                    }
                }

                parsedExp = evaluateBooleanExpression(expression);

            } catch (Exception ex) {
                return null;
            }

            return parsedExp;
        }

        return null;
    }

    /**
     * Strips parentheses that wrap the whole text, then splits at the first top-level ||, so it
     * binds loosest, then at &&, and finally at a top-level comparison whose sides are evaluated
     * with exp4j. Longer operators are tried first so <= is not read as <. Null when no operator
     * is found or a side fails.
     */
    private static Boolean evaluateBooleanExpression(String expression) {
        String exp = expression.trim();
        // The strip happens only when the opening parenthesis matches the final one: "(a)<(b)"
        // stays as it is because its first top-level ')' follows a.
        while (exp.length() > 1 && exp.charAt(0) == '(' && topLevelIndexOf(exp.substring(1), ")") == exp.length() - 2) {
            exp = exp.substring(1, exp.length() - 1).trim();
        }

        for (String operator : new String[]{"||", "&&"}) {
            int index = topLevelIndexOf(exp, operator);
            if (index != -1) {
                Boolean left = evaluateBooleanExpression(exp.substring(0, index));
                Boolean right = evaluateBooleanExpression(exp.substring(index + operator.length()));
                if (left == null || right == null) {
                    return null;
                }
                return operator.equals("||") ? (left || right) : (left && right);
            }
        }

        for (String operator : new String[]{"!==", "===", "!=", "==", "<=", ">=", "<", ">"}) {
            int index = topLevelIndexOf(exp, operator);
            // index > 0 requires a left operand, so text that starts with an operator is not split
            // there.
            if (index > 0) {
                Double left = resultForFormulaWithExpression(exp.substring(0, index));
                Double right = resultForFormulaWithExpression(exp.substring(index + operator.length()));
                if (left == null || right == null) {
                    return null;
                }
                // Double.compare orders NaN and signed zeros consistently, unlike the primitive
                // operators.
                int comparison = Double.compare(left, right);
                if (operator.equals("<=")) {
                    return comparison <= 0;
                } else if (operator.equals(">=")) {
                    return comparison >= 0;
                } else if (operator.equals("<")) {
                    return comparison < 0;
                } else if (operator.equals(">")) {
                    return comparison > 0;
                } else if (operator.startsWith("!")) {
                    return comparison != 0;
                } else {
                    return comparison == 0;
                }
            }
        }

        return null;
    }

    /**
     * Returns the first index where token starts while the nesting depth is 0. The match is
     * checked before the character at that index changes the depth, so a ')' that closes the top
     * level is itself found.
     */
    private static int topLevelIndexOf(String expression, String token) {
        int depth = 0;
        for (int i = 0; i < expression.length(); i++) {
            if (depth == 0 && expression.startsWith(token, i)) {
                return i;
            }
            char ch = expression.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            }
        }
        return -1;
    }

    /**
     * Null for null input and for anything exp4j cannot parse or compute.
     */
    protected static Double resultForFormulaWithExpression(String expression) {

        if (expression != null) {
            Double exprDouble = null;

            try {
                exprDouble = new ExpressionBuilder(expression).build().calculate();
            } catch (Exception ex) {
                return null;
            }

            return exprDouble;
        }

        return null;
    }

    /**
     * Resolves every [C-guid] in order, repeats included. When exludeFXFormulas is false, a
     * referenced formula column is followed recursively and its own references come right after
     * it. Unresolvable guids are dropped; getDeletedEntities decides whether soft-deleted columns
     * are returned.
     */
    public static ArrayList<ColumnConfig> getColumnConfigsFromFormula(DaoSession daoSession, String formula, Boolean exludeFXFormulas, Boolean getDeletedEntities) {
        ArrayList<ColumnConfig> result = new ArrayList<>();
        ArrayList<String> columnConfigIdsOfFormula = regexMatchColumnConfigsIdFromFormula(formula);

        for (String strColumnConfigId : columnConfigIdsOfFormula) {
            ColumnConfig columnConfig = AdditioSuperClass.getEntityByGuid(daoSession, new ColumnConfig(), strColumnConfigId, getDeletedEntities);
            if (columnConfig != null) {
                if (!exludeFXFormulas && columnConfig.isCalculatedFormulaColumn()) {
                    result.add(columnConfig);
                    ArrayList<ColumnConfig> intraResult = getColumnConfigsFromFormula(daoSession, columnConfig.getFormula(), exludeFXFormulas, getDeletedEntities);
                    result.addAll(intraResult);
                } else {
                    result.add(columnConfig);
                }
            }
        }

        return result;
    }

    public static ArrayList<ColumnConfig> getColumnConfigsFromFormula(DaoSession daoSession, String formula, Boolean exludeFXFormulas) {
        return getColumnConfigsFromFormula(daoSession, formula, exludeFXFormulas, false);
    }

    /**
     * Same walk with deleted columns included.
     */
    public static ArrayList<ColumnConfig> getColumnConfigsFromFormulaWithDeletes(DaoSession daoSession, String formula, Boolean exludeFXFormulas) {
        return getColumnConfigsFromFormula(daoSession, formula, exludeFXFormulas, true);
    }

    /**
     * Tests substrings in an order that keeps longer tokens from being hidden: FX-AVGAW and
     * FX-AVGDFB before FX-AVG, FX-WAVGAW before FX-WAVG, and FX-SUM before all of them. A part
     * with none of these tokens falls through to FX_MIN.
     */
    public static int getFxMethod(String part) {
        if (part.contains("FX-SUM")) {
            return FX_SUM;
        } else if (part.contains("FX-AVGAW")) {
            return FX_AVERAGE_AVOID_WHITES;
        } else if (part.contains("FX-AVGDFB")) {
            return FX_AVG_DIFF_BASE;
        } else if (part.contains("FX-AVG")) {
            return FX_AVERAGE;
        } else if (part.contains("FX-WAVGAW")) {
            return FX_WEIGHTED_AVERAGE_AVOID_WHITES;
        } else if (part.contains("FX-WAVG")) {
            return FX_WEIGHTED_AVERAGE;
        } else if (part.contains("FX-MAX")) {
            return FX_MAX;
        } else {
            return FX_MIN;
        }
    }

    public static ArrayList<ColumnConfigFxListItem> getWeightedColumnConfigsFromFormula(DaoSession daoSession, String formula) {
        ArrayList<ColumnConfigFxListItem> result = new ArrayList<>();

        // Accepts dot or comma decimals. References whose guid does not resolve are skipped.
        Pattern pattern = Pattern.compile("\\[C-(.*?)\\]:\\[(-?\\d+([.,]\\d*)?)\\]");
        Matcher matcher = pattern.matcher(formula);
        while (matcher.find()) {
            String uuid = matcher.group(1);
            if (uuid != null && !uuid.isEmpty()) {
                ColumnConfig columnConfig = AdditioSuperClass.getEntityByGuid(daoSession, new ColumnConfig(), uuid);

                if (columnConfig != null) {
                    ColumnConfigFxListItem columnConfigFxListItem = ColumnConfigFxListItem.convertColumnConfig(columnConfig);
                    columnConfigFxListItem.setAsPercent(Double.parseDouble(matcher.group(2).replace(",", ".")));

                    result.add(columnConfigFxListItem);
                }
            }
        }

        return result;
    }

    /**
     * Returns the guids in order of appearance, repeats included, or an empty list for null or
     * empty text.
     */
    public static ArrayList<String> regexMatchColumnConfigsIdFromFormula(String formula) {
        ArrayList<String> result = new ArrayList<>();
        if (formula != null && formula.length() != 0) {
            Pattern pattern = Pattern.compile("\\[C-(.*?)\\]");
            Matcher matcher = pattern.matcher(formula);
            while (matcher.find()) {
                result.add(matcher.group(1));
            }

            return result;
        }

        return result;
    }

    /**
     * Appends " / max" when showMaxValue is on, a max exists and the value text is not empty. The
     * max is printed with at most two decimals, rounded half up: 8.125 prints 8.13 and 10.0 prints
     * 10. Attendance-percent columns add " %".
     */
    public String addMaxValueIfNeedToString(String value) {
        String result = value;
        if (this.showMaxValue() && (this.getMaxValue() != null) && !Strings.isNullOrEmpty(value)) {
            DecimalFormat df = new DecimalFormat("0.##");
            df.setRoundingMode(RoundingMode.HALF_UP);
            if (getMarkType() != null && getMarkType().getType().intValue() == MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE) {
                result = value + " / " + df.format(this.getMaxValue()) + " %";
            } else {
                result = value + " / " + df.format(this.getMaxValue());
            }
        }

        return result;
    }

    public static ArrayList<String> matchFXTypeFromFormula(String prefixTokenFx, String formula) {
        ArrayList<String> result = new ArrayList<>();
        if (formula != null && formula.length() != 0) {
            // The prefix is compiled as a regular expression, so FX-AVG also matches at the start
            // of FX-AVGAW; there the next character is not '(', and such matches give nothing.
            Pattern fxStatementPattern = Pattern.compile(prefixTokenFx);
            Matcher fxStatementMatcher = fxStatementPattern.matcher(formula);

            while (fxStatementMatcher.find()) {
                String fxStatementData = fxStatementMatcher.group(0);
                if (fxStatementData.length() > 0) {
                    // Collects the text between the parenthesis that follows the token and its matching closing one
                    String method = "";
                    int braceCount = 0;
                    boolean OK = false;
                    // Starts at the character after the prefix and counts parentheses until the
                    // one that opened the call is closed; that outer pair is not collected.
                    for (int i = fxStatementMatcher.start() + fxStatementData.length(); i < formula.length() && !OK; i++) {
                        char ch = formula.charAt(i);
                        if (ch == '(') {
                            braceCount++;
                        }
                        if (ch == ')') {
                            braceCount--;
                        }
                        OK = braceCount == 0;
                        if (!(i == fxStatementMatcher.start() + fxStatementData.length() || OK)) {
                            method = method + ch;
                        }
                    }
                    // Each occurrence is read independently, so FX-IF(a,FX-IF(b,1,2),3) yields
                    // both "a,FX-IF(b,1,2),3" and "b,1,2".
                    if (method.length() > 0) {
                        result.add(method);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Values a new column gets before the editor applies user choices.
     */
    public void setDefaults(){
        setAddAverageRow(false);
        setHidden(false);
        setWidth(120.0);
        setType(0);
        setIsLocked(false);
        setVisibility(0);
    }

    /**
     * Zero when the lookup returns null.
     */
    public int getNumberOfRelatedFiles(Context context) {
        List<FileRelation> relatedFileList = FileRelation.getFileRelationsForRelatedObjectGuid(context, getGuid(), null);
        if (relatedFileList != null) {
            return relatedFileList.size();
        } else {
            return 0;
        }
    }
    // KEEP FIELDS END

    @Override
    public boolean equals(Object obj) {

        // Compares persisted settings field by field and ignores relations and caches. Colour
        // ignores case; rounding mode and decimals treat null and 0 alike; null and empty title
        // and subtitles are equal. A mark type id of null or 0 on this side requires null on the
        // other.
        if (!(obj instanceof ColumnConfig)) {
            return false;
        } else if (obj == this) {
            return true;
        }

        ColumnConfig columnConfig = (ColumnConfig) obj;

        Boolean idsEquals = getId() == null ? columnConfig.getId() == null : getId().equals(columnConfig.getId());
        Boolean addRowAverageEquals = getAddAverageRow() == null ? columnConfig.getAddAverageRow() == null
                : getAddAverageRow().equals(columnConfig.getAddAverageRow());
        Boolean calculatedAttendanceEndDateEquals = getCalculatedAttendanceEndDate() == null
                ? columnConfig.getCalculatedAttendanceEndDate() == null
                : getCalculatedAttendanceEndDate().equals(columnConfig.getCalculatedAttendanceEndDate());
        Boolean calculatedAttendanceMaxValueEquals = getCalculatedAttendanceMaxValue() == null
                ? columnConfig.getCalculatedAttendanceMaxValue() == null
                : getCalculatedAttendanceMaxValue().equals(columnConfig.getCalculatedAttendanceMaxValue());
        Boolean calculatedAttendanceMinValueEquals = getCalculatedAttendanceMinValue() == null
                ? columnConfig.getCalculatedAttendanceMinValue() == null
                : getCalculatedAttendanceMinValue().equals(columnConfig.getCalculatedAttendanceMinValue());
        Boolean calculatedAttendanceSelectedOptionsEquals = getCalculatedAttendanceSelectedOptions() == null
                ? columnConfig.getCalculatedAttendanceSelectedOptions() == null
                : getCalculatedAttendanceSelectedOptions()
                        .equals(columnConfig.getCalculatedAttendanceSelectedOptions());
        Boolean calculatedAttendanceStartDateEquals = getCalculatedAttendanceStartDate() == null
                ? columnConfig.getCalculatedAttendanceStartDate() == null
                : getCalculatedAttendanceStartDate().equals(columnConfig.getCalculatedAttendanceStartDate());
        Boolean colorsEquals = getColor() == null ? columnConfig.getColor() == null
                : getColor().equalsIgnoreCase(columnConfig.getColor());
        Boolean defaultNumericValueEquals = getDefaultNumericValue() == null
                ? columnConfig.getDefaultNumericValue() == null
                : getDefaultNumericValue().equals(columnConfig.getDefaultNumericValue());
        Boolean defaultValueEquals = getDefaultValue() == null ? columnConfig.getDefaultValue() == null
                : getDefaultValue().equals(columnConfig.getDefaultValue());
        Boolean formulaEquals = getFormula() == null ? columnConfig.getFormula() == null
                : getFormula().equals(columnConfig.getFormula());
        Boolean guidEquals = getGuid() == null ? columnConfig.getGuid() == null
                : getGuid().equals(columnConfig.getGuid());
        Boolean hiddenEquals = getHidden() == null ? columnConfig.getHidden() == null
                : getHidden().equals(columnConfig.getHidden());
        Boolean isAssistanceEquals = getIsAssistance() == null ? columnConfig.getIsAssistance() == null
                : getIsAssistance().equals(columnConfig.getIsAssistance());
        Boolean isCalculatedColumnEquals = getIsCalculatedColumn() == null
                ? columnConfig.getIsCalculatedColumn() == null
                : getIsCalculatedColumn().equals(columnConfig.getIsCalculatedColumn());
        Boolean foldedEquals = getFolded() == null ? columnConfig.getFolded() == null
                : getFolded().equals(columnConfig.getFolded());
        Boolean markTypeIdEquals = (getMarkTypeId() != null && getMarkTypeId() != 0)
                ? getMarkTypeId().equals(columnConfig.getMarkTypeId())
                : columnConfig.getMarkTypeId() == null;
        Boolean maxValueEquals = getMaxValue() == null ? columnConfig.getMaxValue() == null
                : getMaxValue().equals(columnConfig.getMaxValue());
        Boolean positionEquals = getPosition() == null ? columnConfig.getPosition() == null
                : getPosition().equals(columnConfig.getPosition());
        Boolean positiveNegativeIntervalEquals = getPositiveNegativeInterval() == null
                ? columnConfig.getPositiveNegativeInterval() == null
                : getPositiveNegativeInterval().equals(columnConfig.getPositiveNegativeInterval());
        Boolean roundingDecimalEquals = (getRoundingDecimal() != null
                && !getRoundingDecimal().equals(0))
                        ? getRoundingDecimal().equals(columnConfig.getRoundingDecimal())
                        : columnConfig.getRoundingDecimal() == null || columnConfig.getRoundingDecimal().equals(0);
        Boolean roundingModeEquals = (getRoundingMode() != null
                && !getRoundingMode().equals(0))
                        ? getRoundingMode().equals(columnConfig.getRoundingMode())
                        : columnConfig.getRoundingMode() == null || columnConfig.getRoundingMode().equals(0);
        Boolean rubricIdEquals = getRubricId() == null ? columnConfig.getRubricId() == null
                : getRubricId().equals(columnConfig.getRubricId());
        Boolean showMaxValueEquals = getShowMaxValue() == null ? columnConfig.getShowMaxValue() == null
                : getShowMaxValue().equals(columnConfig.getShowMaxValue());
        Boolean subtitle1Equals = Strings.isNullOrEmpty(getSubtitle1())
                ? Strings.isNullOrEmpty(columnConfig.getSubtitle1())
                : getSubtitle1().equals(columnConfig.getSubtitle1());
        Boolean subtitle2Equals = Strings.isNullOrEmpty(getSubtitle2())
                ? Strings.isNullOrEmpty(columnConfig.getSubtitle2())
                : getSubtitle2().equals(columnConfig.getSubtitle2());
        // tabId is primitive, so == compares the values.
        Boolean tabIdEquals = getTabId() == columnConfig.getTabId();
        Boolean titleEquals = Strings.isNullOrEmpty(getTitle()) ? Strings.isNullOrEmpty(columnConfig.getTitle())
                : getTitle().equals(columnConfig.getTitle());
        Boolean useConditionalValueInFormulaEquals = getUseConditionalValueInFormula() == null
                ? columnConfig.getUseConditionalValueInFormula() == null
                : getUseConditionalValueInFormula().equals(columnConfig.getUseConditionalValueInFormula());
        Boolean useRoundedValueInFormulaEquals = getUseRoundedValueInFormula() == null
                ? columnConfig.getUseRoundedValueInFormula() == null
                : getUseRoundedValueInFormula().equals(columnConfig.getUseRoundedValueInFormula());
        Boolean widthEquals = getWidth() == null ? columnConfig.getWidth() == null
                : getWidth().equals(columnConfig.getWidth());
        Boolean virtualMarkTypeTypeEquals = getVirtualMarkTypeType() == null
                ? columnConfig.getVirtualMarkTypeType() == null
                : getVirtualMarkTypeType().equals(columnConfig.getVirtualMarkTypeType());
        Boolean typeEquals = getType() == null
                ? columnConfig.getType() == null
                : getType().equals(columnConfig.getType());
        Boolean isLockedEquals = getIsLocked() == null
                ? columnConfig.getIsLocked() == null
                : getIsLocked().equals(columnConfig.getIsLocked());
        Boolean lockStartDateEquals = getLockStartDate() == null
                ? columnConfig.getLockStartDate() == null
                : getLockStartDate().equals(columnConfig.getLockStartDate());
        Boolean visibilityEquals = getVisibility() == null
                ? columnConfig.getVisibility() == null
                : getVisibility().equals(columnConfig.getVisibility());

        return idsEquals && addRowAverageEquals &&
                calculatedAttendanceEndDateEquals &&
                calculatedAttendanceMaxValueEquals && calculatedAttendanceMinValueEquals
                && calculatedAttendanceSelectedOptionsEquals && calculatedAttendanceStartDateEquals && colorsEquals
                && defaultNumericValueEquals && defaultValueEquals
                && formulaEquals && guidEquals && hiddenEquals
                && isAssistanceEquals && isCalculatedColumnEquals && foldedEquals
                && markTypeIdEquals
                && maxValueEquals && positionEquals && positiveNegativeIntervalEquals
                && roundingDecimalEquals && roundingModeEquals
                && rubricIdEquals && showMaxValueEquals && subtitle1Equals && subtitle2Equals && tabIdEquals
                && titleEquals
                && useConditionalValueInFormulaEquals && useRoundedValueInFormulaEquals && virtualMarkTypeTypeEquals
                && widthEquals && typeEquals
                && isLockedEquals && lockStartDateEquals && visibilityEquals;
    }

    /**
     * Copies settings into a new detached entity. Id, guid, sync counters, deleted flag,
     * updatedAt, the parent id and relation caches are not copied. showMaxValue is copied already
     * turned from null to false, and type and isLocked get their defaults.
     */
    @Override
    public ColumnConfig clone() {
        ColumnConfig columnConfig;

        columnConfig = new ColumnConfig();

        columnConfig.setAddAverageRow(addAverageRow);
        columnConfig.setCalculatedAttendanceEndDate(getCalculatedAttendanceEndDate());
        columnConfig.setCalculatedAttendanceMaxValue(getCalculatedAttendanceMaxValue());
        columnConfig.setCalculatedAttendanceMinValue(getCalculatedAttendanceMinValue());
        columnConfig.setCalculatedAttendanceSelectedOptions(getCalculatedAttendanceSelectedOptions());
        columnConfig.setCalculatedAttendanceStartDate(getCalculatedAttendanceStartDate());
        columnConfig.setColor(color);
        columnConfig.setDefaultNumericValue(defaultNumericValue);
        columnConfig.setDefaultValue(defaultValue);
        columnConfig.setFormula(formula);
        columnConfig.setHidden(hidden);
        columnConfig.setIsAssistance(isAssistance);
        columnConfig.setAssistanceDate(getAssistanceDate());
        columnConfig.setIsCalculatedColumn(isCalculatedColumn);
        columnConfig.setFolded(folded);
        columnConfig.setMarkTypeId(getMarkTypeId());
        columnConfig.setMaxValue(getMaxValue());
        columnConfig.setPosition(position);
        columnConfig.setPositiveNegativeInterval(positiveNegativeInterval);
        columnConfig.setRoundingDecimal(roundingDecimal);
        columnConfig.setRoundingMode(roundingMode);
        columnConfig.setRubricId(getRubricId());
        columnConfig.setShowMaxValue(showMaxValue());
        columnConfig.setSubtitle1(subtitle1);
        columnConfig.setSubtitle2(subtitle2);
        columnConfig.setTabId(getTabId());
        columnConfig.setTitle(title);
        columnConfig.setUseConditionalValueInFormula(getUseConditionalValueInFormula());
        columnConfig.setUseRoundedValueInFormula(getUseRoundedValueInFormula());
        columnConfig.setVirtualMarkTypeType(getVirtualMarkTypeType());
        columnConfig.setWidth(width);
        columnConfig.setType(type != null ? type : 0);
        columnConfig.setIsLocked(isLocked != null ? isLocked : false);
        columnConfig.setLockStartDate(lockStartDate);
        columnConfig.setVisibility(visibility);
        columnConfig.setQuizGuid(quizGuid);

        return columnConfig;
    }

    /**
     * The cast only narrows the generic return type to what callers ask for.
     */
    @Override
    public <S extends AdditioBaseDao<ColumnConfig, Long>> S getEntityDao(
            DaoSession session) {
        return (S) session.getColumnConfigDao();
    }

    /**
     * Reads each child table with a fresh query by column id instead of the cached lists, then
     * hard-deletes the rows one by one, each through its own entity.
     */
    @Override
    public void hardDeleteRelationships() {
        // get all the ColumnValues that pertain to this ColumnConfig
        List<ColumnValue> columnValueList = daoSession.getColumnValueDao().syncQueryBuilder()
                .where(ColumnValueDao.Properties.ColumnConfigId.eq(getId())).build()
                .list();
        // hard delete all the ColumnValues
        for (ColumnValue columnValue : columnValueList) {
            columnValue.hardDelete();
        }

        // get all the ColorRanges that pertain to this ColumnConfig
        List<ColorRange> colorRangeList = daoSession.getColorRangeDao().syncQueryBuilder()
                .where(ColorRangeDao.Properties.ColumnConfigId.eq(getId())).build()
                .list();
        // hard delete all the ColorRanges
        for (ColorRange colorRange : colorRangeList) {
            colorRange.hardDelete();
        }

        // get all the ValueRanges that pertain to this ColumnConfig
        List<ValueRange> valueRangeList = daoSession.getValueRangeDao().syncQueryBuilder()
                .where(ValueRangeDao.Properties.ColumnConfigId.eq(getId())).build()
                .list();
        // hard delete all the ValueRanges
        for (ValueRange valueRange : valueRangeList) {
            valueRange.hardDelete();
        }

        // get all the FileRelations that pertain to this ColumnConfig
        List<FileRelation> fileRelationList = daoSession.getFileRelationDao().syncQueryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_COLUMN_CONFIG),
                        FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid()))
                .build()
                .list();
        // hard delete all the FileRelations
        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.hardDelete();
        }

        // get all the ColumnConfigSkills that pertain to this ColumnConfig
        List<ColumnConfigSkill> columnConfigSkillList = daoSession.getColumnConfigSkillDao().syncQueryBuilder()
                .where(ColumnConfigSkillDao.Properties.ColumnConfigId.eq(getId())).build()
                .list();
        // hard delete all the ColumnConfigSkills
        for (ColumnConfigSkill columnConfigSkill : columnConfigSkillList) {
            columnConfigSkill.hardDelete();
        }

        // get all the ColumnConfigStandards that pertain to this ColumnConfig
        List<ColumnConfigStandard> columnConfigStandardList = daoSession.getColumnConfigStandardDao()
                .syncQueryBuilder()
                .where(ColumnConfigStandardDao.Properties.ColumnConfigId.eq(getId())).build()
                .list();
        // hard delete all the ColumnConfigStandards
        for (ColumnConfigStandard columnConfigStandard : columnConfigStandardList) {
            columnConfigStandard.hardDelete();
        }

        // get the PlanningSectionActivity that pertains to this ColumnConfig
        PlanningSectionActivity planningSectionActivity = getPlanningSectionActivity();
        // Only the first planning activity, as returned by getPlanningSectionActivity, is handled.
        if (planningSectionActivity != null) {
            // hard delete the PlanningSectionActivity
            getPlanningSectionActivity().hardDelete();
        }

        // get all the ColumnConfigExternals that pertain to this ColumnConfig
        List<ColumnConfigExternal> columnConfigExternalList = daoSession.getColumnConfigExternalDao()
                .syncQueryBuilder()
                .where(ColumnConfigExternalDao.Properties.ColumnConfigId.eq(getId())).build()
                .list();
        // hard delete all the ColumnConfigExternals
        for (ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
            columnConfigExternal.hardDelete();
        }
    }

    /**
     * Resets each cached list first so deletion acts on the current rows. Child columns are
     * deleted through their own delete, which removes their related rows in turn.
     */
    @Override
    public void deleteRelationships() {
        // get all the ColumnValues that pertain to this ColumnConfig
        resetColumnValueList();
        List<ColumnValue> columnValueList = getColumnValueList();
        // delete all the ColumnValues
        for (ColumnValue columnValue : columnValueList) {
            columnValue.delete();
        }

        // get all the ColorRanges that pertain to this ColumnConfig
        resetColorRangeList();
        List<ColorRange> colorRangeList = getColorRangeList();
        // delete all the ColorRanges
        for (ColorRange colorRange : colorRangeList) {
            colorRange.delete();
        }

        // get all the ValueRanges that pertain to this ColumnConfig
        resetValueRangeList();
        List<ValueRange> valueRangeList = getValueRangeList();
        // delete all the ValueRanges
        for (ValueRange valueRange : valueRangeList) {
            valueRange.delete();
        }

        // get all the FileRelations that pertain to this ColumnConfig
        List<FileRelation> fileRelationList = daoSession.getFileRelationDao().queryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_COLUMN_CONFIG),
                        FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid()))
                .build()
                .list();

        // delete all the FileRelations
        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.delete();
        }

        // get all the ColumnConfigSkills that pertain to this ColumnConfig
        resetColumnConfigSkillList();
        List<ColumnConfigSkill> columnConfigSkillList = getColumnConfigSkillList();
        // delete all the ColumnConfigSkills
        for (ColumnConfigSkill columnConfigSkill : columnConfigSkillList) {
            columnConfigSkill.delete();
        }

        // get all the ColumnConfigStandards that pertain to this ColumnConfig
        resetColumnConfigStandardList();
        List<ColumnConfigStandard> columnConfigStandardList = getColumnConfigStandardList();
        // delete all the ColumnConfigStandards
        for (ColumnConfigStandard columnConfigStandard : columnConfigStandardList) {
            columnConfigStandard.delete();
        }

        // get the PlanningSectionActivity that pertains to this ColumnConfig
        PlanningSectionActivity planningSectionActivity = getPlanningSectionActivity();
        if (planningSectionActivity != null) {
            // delete the PlanningSectionActivity
            getPlanningSectionActivity().delete();
        }

        // get all the ColumnConfigs that pertain to this ColumnConfig
        resetColumnConfigList();
        // Deleting each child runs this same method on it, so a whole category tree is removed.
        List<ColumnConfig> columnConfigList = getColumnConfigList();
        // delete all the ColumnConfigs
        for (ColumnConfig columnConfig : columnConfigList) {
            columnConfig.delete();
        }

        // get all the ColumnConfigExternals that pertain to this ColumnConfig
        resetColumnConfigExternalList();
        List<ColumnConfigExternal> columnConfigExternalList = getColumnConfigExternalList();
        // delete all the ColumnConfigExternals
        for (ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
            columnConfigExternal.delete();
        }
    }

    @Override
    public void resurrect() {
        resurrect(false);
    }

    /**
     * reviewIntegrity runs first, so the tab, mark type, rubric and values the column needs are
     * restored before the column is. Then related rows, the row itself, its own values if
     * calculated, and its dependents are restored or recalculated.
     */
    public void resurrect(boolean skipResurrectRelationships) {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        reviewIntegrity();

        if (!skipResurrectRelationships) {
            resurrectRelationships();
        }

        myDao.resurrect(this);

        // A restored calculated column recomputes its values, since the columns it reads may have
        // changed while it was deleted.
        if (isCalculated()) {
            updateColumnValuesForcingRecalculation();
        }

        updateColumnValuesOfDependentColumnConfigListWithSmartSort();
    }

    /**
     * Restores colour ranges, value ranges and external links of this column, whatever their
     * counters.
     */
    @Override
    public void resurrectRelationships() {
        // get all the ColorRanges that pertain to this ColumnConfig
        List<ColorRange> colorRangeList = daoSession.getColorRangeDao().syncQueryBuilder()
                .where(ColorRangeDao.Properties.ColumnConfigId.eq(id)).build()
                .list();

        // resurrect all the ColorRanges
        for (ColorRange colorRange : colorRangeList) {
            colorRange.resurrect();
        }

        // get all the ValueRanges that pertain to this ColumnConfig
        List<ValueRange> valueRangeList = daoSession.getValueRangeDao().syncQueryBuilder()
                .where(ValueRangeDao.Properties.ColumnConfigId.eq(id)).build()
                .list();
        // resurrect all the ValueRanges
        for (ValueRange valueRange : valueRangeList) {
            valueRange.resurrect();
        }

        // get all the ColumnConfigExternals that pertain to this ColumnConfig
        List<ColumnConfigExternal> columnConfigExternalList = daoSession.getColumnConfigExternalDao()
                .syncQueryBuilder()
                .where(ColumnConfigExternalDao.Properties.ColumnConfigId.eq(id)).build()
                .list();
        // resurrect all the ColumnConfigExternals
        for (ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
            columnConfigExternal.resurrect();
        }
    }

    /**
     * Restores only related rows whose sync counter is at or above the threshold, which is this
     * column's own counter when the argument is null. With a threshold of 120, a colour range at
     * 118 stays deleted.
     */
    public void resurrectRelationshipsV2(Integer counterLastupdateParam) {
        Integer counterLastupdate = counterLastupdateParam;
        if (counterLastupdate == null) {
            counterLastupdate = getCounterLastupdate();
        }

        // get all the ColumnValues that pertain to this ColumnConfig
        List<ColumnValue> columnValueList = daoSession.getColumnValueDao().syncQueryBuilder()
                .where(ColumnValueDao.Properties.ColumnConfigId.eq(id),
                        ColumnValueDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();

        // resurrect all the ColumnValues; their own relationships get the caller's value, which may be null
        for (ColumnValue columnValue : columnValueList) {
            // Values are restored without their own relationships first; those relationships are
            // restored on the next line.
            columnValue.resurrect(true);
            columnValue.resurrectRelationshipsV2(counterLastupdateParam);
        }

        // get all the ColorRanges that pertain to this ColumnConfig
        List<ColorRange> colorRangeList = daoSession.getColorRangeDao().syncQueryBuilder()
                .where(ColorRangeDao.Properties.ColumnConfigId.eq(id),
                        ColorRangeDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();

        // resurrect all the ColorRanges
        for (ColorRange colorRange : colorRangeList) {
            colorRange.resurrect();
        }

        // get all the ValueRanges that pertain to this ColumnConfig
        List<ValueRange> valueRangeList = daoSession.getValueRangeDao().syncQueryBuilder()
                .where(ValueRangeDao.Properties.ColumnConfigId.eq(id),
                        ValueRangeDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();
        // resurrect all the ValueRanges
        for (ValueRange valueRange : valueRangeList) {
            valueRange.resurrect();
        }

        // get all the ColumnConfigSkills that pertain to this ColumnConfig
        List<ColumnConfigSkill> columnConfigSkillList = daoSession.getColumnConfigSkillDao()
                .syncQueryBuilder()
                .where(ColumnConfigSkillDao.Properties.ColumnConfigId.eq(id),
                        ColumnConfigSkillDao.Properties.Deleted.eq(1),
                        ColumnConfigSkillDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();
        // resurrect all the ColumnConfigSkills
        for (ColumnConfigSkill columnConfigSkill : columnConfigSkillList) {
            columnConfigSkill.resurrect();
        }

        // get all the ColumnConfigStandards that pertain to this ColumnConfig
        List<ColumnConfigStandard> columnConfigStandardList = daoSession
                .getColumnConfigStandardDao()
                .syncQueryBuilder()
                .where(ColumnConfigStandardDao.Properties.ColumnConfigId.eq(id),
                        ColumnConfigStandardDao.Properties.Deleted.eq(1),
                        ColumnConfigStandardDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();
        // resurrect all the ColumnConfigStandards
        for (ColumnConfigStandard columnConfigStandard : columnConfigStandardList) {
            columnConfigStandard.resurrect();
        }

        // get all the FileRelations that pertain to this ColumnConfig
        List<FileRelation> fileRelationList = daoSession.getFileRelationDao().queryBuilder()
                .where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_COLUMN_CONFIG),
                        FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid()),
                        FileRelationDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();

        // resurrect all the FileRelations
        for (FileRelation fileRelation : fileRelationList) {
            fileRelation.resurrect();
        }

        // get all the PlanningSectionActivities that pertain to this ColumnConfig
        List<PlanningSectionActivity> planningSectionActivityList = daoSession
                .getPlanningSectionActivityDao()
                .syncQueryBuilder()
                .where(PlanningSectionActivityDao.Properties.ColumnConfigId.eq(id),
                        PlanningSectionActivityDao.Properties.Deleted.eq(1),
                        PlanningSectionActivityDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();

        // resurrect all the PlanningSectionActivities
        for (PlanningSectionActivity planningSectionActivity : planningSectionActivityList) {
            planningSectionActivity.resurrect();
        }

        // get all the ColumnConfigExternals that pertain to this ColumnConfig
        List<ColumnConfigExternal> columnConfigExternalList = daoSession
                .getColumnConfigExternalDao()
                .syncQueryBuilder()
                .where(ColumnConfigExternalDao.Properties.ColumnConfigId.eq(id),
                        ColumnConfigExternalDao.Properties.Deleted.eq(1),
                        ColumnConfigExternalDao.Properties.CounterLastupdate
                                .ge(counterLastupdate))
                .build()
                .list();
        // resurrect all the ColumnConfigExternals
        for (ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
            columnConfigExternal.resurrect();
        }
    }

    /**
     * Delegates paging to the synchronization object.
     */
    @Override
    public List<ColumnConfig> getSynchronizationList(
            Synchronization synchronization,
            String lastSync, int first,
            String syncIds, int limit,
            int counterLastUpdate) {

        return synchronization.getColumnConfigList(lastSync, first, syncIds, limit, counterLastUpdate);
    }

    /**
     * Normalises entities before upload. A positive/negative mark column without an interval gets
     * 1, null rounding settings become 0, and the three Boolean flags become false when null.
     */
    @Override
    public List<ColumnConfig> getEntityListByCounterLastupdate(
            DaoSession daoSession,
            ColumnConfig entity,
            Integer counterLastupdate, int idLimit, int limit,
            Boolean forDeletedEntities) {

        List<ColumnConfig> entityListByCounterLastupdate;

        entityListByCounterLastupdate = super.getEntityListByCounterLastupdate(daoSession, this,
                counterLastupdate, idLimit, limit, forDeletedEntities);

        for (ColumnConfig columnConfig : entityListByCounterLastupdate) {
            if (!columnConfig.isCalculated() && columnConfig.getMarkType() != null
                    && columnConfig.getMarkType().getType() == MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE) {
                if (columnConfig.getPositiveNegativeInterval() == null) {
                    columnConfig.setPositiveNegativeInterval(1D);
                }
            }

            columnConfig.setRoundingMode(columnConfig.getRoundingMode() != null ? columnConfig.getRoundingMode() : 0);
            columnConfig.setRoundingDecimal(
                    columnConfig.getRoundingDecimal() != null ? columnConfig.getRoundingDecimal() : 0);
            columnConfig.setShowMaxValue(columnConfig.showMaxValue());
            columnConfig.setUseConditionalValueInFormula(columnConfig.useConditionalValueInFormula());
            columnConfig.setUseRoundedValueInFormula(columnConfig.useRoundedValueInFormula());
        }

        return entityListByCounterLastupdate;

    }

    /**
     * Decides between insert and update by whether an id is set.
     */
    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        if (this.id != null) {
            daoSession.getColumnConfigDao().update(this);
        } else {
            daoSession.getColumnConfigDao().insert(this);
        }
    }

	/**
	 * Copies settings from a received entity, the deleted flag included, but not id, guid,
	 * counters, relation ids, isAssistance or quizGuid; updateRelationsFromEntity handles
	 * relations. Null rounding settings and type become 0, and a null isLocked becomes false.
	 */
	@Override
	public void updateFieldsFromEntity(ColumnConfig columnConfig) {
		addAverageRow = columnConfig.addAverageRow;
		assistanceDate = columnConfig.assistanceDate;
		calculatedAttendanceEndDate = columnConfig.calculatedAttendanceEndDate;
		calculatedAttendanceMaxValue = columnConfig.calculatedAttendanceMaxValue;
		calculatedAttendanceMinValue = columnConfig.calculatedAttendanceMinValue;
		calculatedAttendanceSelectedOptions = columnConfig.calculatedAttendanceSelectedOptions;
		calculatedAttendanceStartDate = columnConfig.calculatedAttendanceStartDate;
		color = columnConfig.color;
		defaultValue = columnConfig.defaultValue;
		defaultNumericValue = columnConfig.defaultNumericValue;
		deleted = columnConfig.deleted;
		formula = columnConfig.formula;
		hidden = columnConfig.hidden;
		isCalculatedColumn = columnConfig.isCalculatedColumn;
		maxValue = columnConfig.maxValue;
		position = columnConfig.position;
		positiveNegativeInterval = columnConfig.positiveNegativeInterval;
		roundingMode = columnConfig.roundingMode != null ? columnConfig.roundingMode : 0;
		roundingDecimal = columnConfig.roundingDecimal != null ? columnConfig.roundingDecimal : 0;
		showMaxValue = columnConfig.showMaxValue;
		subtitle1 = columnConfig.subtitle1;
		subtitle2 = columnConfig.subtitle2;
		title = columnConfig.title;
		width = columnConfig.width;
		useRoundedValueInFormula = columnConfig.useRoundedValueInFormula;
		useConditionalValueInFormula = columnConfig.useConditionalValueInFormula;
		virtualMarkTypeType = columnConfig.virtualMarkTypeType;
		type = columnConfig.type != null ? columnConfig.type : 0;
		isLocked = columnConfig.isLocked != null ? columnConfig.isLocked : false;
		lockStartDate = columnConfig.lockStartDate;
		folded = columnConfig.folded;
		visibility = columnConfig.visibility;
	}

	/**
	 * Resolves relations from the guids of a received entity, including soft-deleted targets. A
	 * missing tab guid leaves the tab unchanged, but a missing mark type, rubric or parent guid
	 * clears that relation. A guid that resolves to nothing leaves the current value.
	 */
	@Override
	public void updateRelationsFromEntity(DaoSession daoSession, ColumnConfig columnConfig) {
		if (columnConfig.tabGuid != null) {
			Tab tab = Tab.getEntityByGuid(daoSession, new Tab(), columnConfig.tabGuid, true);
			if (tab != null) {
				setTab(tab);
			}
		}

		if (columnConfig.markTypeGuid != null) {
			MarkType markType = MarkType.getEntityByGuid(daoSession, new MarkType(), columnConfig.markTypeGuid, true);
			if (markType != null) {
				setMarkType(markType);
			}
		} else {
			setMarkType(null);
		}

		if (columnConfig.rubricGuid != null) {
			Rubric rubric = Rubric.getEntityByGuid(daoSession, new Rubric(), columnConfig.rubricGuid, true);
			if (rubric != null) {
				setRubric(rubric);
			}
		} else {
			setRubric(null);
		}

		if (columnConfig.parentColumnConfigGuid != null) {
			ColumnConfig parentColumnConfig = getEntityByGuid(daoSession, new ColumnConfig(),
					columnConfig.parentColumnConfigGuid, true);
			if (parentColumnConfig != null) {
				setColumnConfig(parentColumnConfig);
			}
		} else {
			setColumnConfig(null);
		}
	}

	/**
	 * Inverse of updateRelationsFromEntity: fills the guid fields from the ids before upload,
	 * finding deleted targets too.
	 */
	@Override
	public void updateRelationsGuid(DaoSession daoSession) {
		Tab tab = Tab.getEntityById(daoSession, new Tab(), this.tabId, true);
		if (tab != null) {
			tabGuid = tab.getGuid();
		}

		if (markTypeId != null) {
			MarkType markType = MarkType.getEntityById(daoSession, new MarkType(), markTypeId, true);
			if (markType != null) {
				markTypeGuid = markType.getGuid();
			}
		}

		if (rubricId != null) {
			Rubric rubric = Rubric.getEntityById(daoSession, new Rubric(), rubricId, true);
			if (rubric != null) {
				rubricGuid = rubric.getGuid();
			}
		}

		if (parentColumnConfigId != null) {
			ColumnConfig parentColumnConfig = getEntityById(daoSession, new ColumnConfig(), parentColumnConfigId, true);
			if (parentColumnConfig != null) {
				parentColumnConfigGuid = parentColumnConfig.getGuid();
			}
		}
	}

	/**
	 * Writes normalised Boolean flags into each entity before the list is sent.
	 */
	@Override
	public void updateSyncronizationList(DaoSession daoSession, Synchronization synchronization, int deviceId,
			String status, String androidVersionName, List<ColumnConfig> listAdditio) {
		for (ColumnConfig columnConfig : listAdditio) {
			columnConfig.setAddAverageRow(columnConfig.addAverageRow());
			columnConfig.setIsCalculatedColumn(columnConfig.isCalculated());

			columnConfig.setFolded(columnConfig.isFolded());
		}
		synchronization.updateColumnConfigList(deviceId, status, androidVersionName, listAdditio);
	}

	/**
	 * Repairs what a column needs before it is restored. It brings back a deleted tab, a deleted
	 * mark type for non-calculated columns, a deleted rubric and deleted values whose student
	 * group is live. Calculated columns also review the columns their formula refers to.
	 */
	public void reviewIntegrity() {

		// Queried directly rather than through getTab so a deleted tab is still found.
		List<Tab> tabList = daoSession.getTabDao().syncQueryBuilder().where(TabDao.Properties.Id.eq(getTabId()))
				.build().list();

		if (tabList.size() > 0) {
			Tab tab = tabList.get(0);
			if (tab.getDeleted() == 1) {
				tab.resurrect();
			}
		}

		if (getMarkTypeId() != null && !isCalculated()) {
			List<MarkType> markTypeList = daoSession.getMarkTypeDao().syncQueryBuilder()
					.where(MarkTypeDao.Properties.Id.eq(getMarkTypeId())).build().list();

			if (markTypeList.size() > 0) {
				MarkType markType = markTypeList.get(0);
				if (markType.getDeleted() == 1) {
					markType.resurrect();
				}
			}
		}

		if (getRubricId() != null) {
			List<Rubric> rubricList = daoSession.getRubricDao().syncQueryBuilder()
					.where(RubricDao.Properties.Id.eq(getRubricId())).build().list();

			if (rubricList.size() > 0) {
				Rubric rubric = rubricList.get(0);
				if (rubric.getDeleted() == 1) {
					rubric.resurrect();
				}
			}
		}

		List<ColumnValue> columnValueList = daoSession.getColumnValueDao().syncQueryBuilder()
				.where(ColumnValueDao.Properties.ColumnConfigId.eq(this.id)).build().list();

		for (ColumnValue columnValue : columnValueList) {
			// Values of deleted students stay deleted.
			if (columnValue.getDeleted() == 1 && columnValue.getStudentGroup() != null && columnValue.getStudentGroup().getDeleted() != 1) {
				columnValue.resurrect();
			}
		}

		if (isCalculated()) {
			ArrayList<ColumnConfig> columnConfigListFromFormula = getColumnConfigsFromFormula(daoSession, getFormula(), true, true);

			// A category rebuilds its formula from its current children, then reviews every live
			// column it refers to.
			if (isCategoryColumn()) {
				updateCategoryColumnFormula();
				for (ColumnConfig columnConfig : columnConfigListFromFormula) {
					if (columnConfig.getDeleted() == 0) {
						columnConfig.reviewIntegrity();
					}
				}

			} else if (isCalculatedFormulaColumn()) {
				boolean shouldUpdateFormula = false;
				for (ColumnConfig columnConfig : columnConfigListFromFormula) {

					// A formula column restores deleted plain references. If a deleted reference
					// is a category or category child, the formula is cleared and all dependent
					// values recalculated instead.
					if (columnConfig.getDeleted() == 1) {
						if (columnConfig.isCategoryColumn() || columnConfig.isCategoryChildColumn()) {
							shouldUpdateFormula = true;
						} else {
							columnConfig.resurrect();
						}
					} else {
						columnConfig.reviewIntegrity();
					}

				}
				if (shouldUpdateFormula) {
					formula = null;
					update();
					updateColumnValuesForcingRecalculation();
					updateColumnValuesOfDependentColumnConfigListWithSmartSort();
				}
			}
		}

	}

	@Override
	public ColumnConfigDao getDao(Context context) {
		return ((AppCommons) context.getApplicationContext()).getDaoSession().getColumnConfigDao();
	}

	/**
	 * Relation fields that serializers should leave out, since they are caches that reload from
	 * the database.
	 */
	public static List<String> getNotSerializableFields() {
		List<String> list = new ArrayList<String>();
		list.add("tab");
		list.add("markType");
		list.add("rubric");
		list.add("columnConfig");
		list.add("columnConfigList");
		list.add("columnValueList");
		list.add("colorRangeList");
		list.add("valueRangeList");
		list.add("groupSkillList");
		list.add("columnConfigSkillList");
		list.add("groupStandardList");
		list.add("columnConfigStandardList");
		list.add("planningSectionActivityList");
		list.add("columnConfigExternalList");
		return list;
	}
	
	@Override
	public String getBreadcrumbName() {
		String breadcrumbName = getTitle();
		return (breadcrumbName != null) ? breadcrumbName : "";
	}

	/**
	 * This column's title followed by the tab's chain.
	 */
	@Override
	public List<String> getBreadcrumbs() {
		List<String> breadcrumbs = new ArrayList<String>();
		breadcrumbs.add(getBreadcrumbName());
		Tab tab = getTab();
		if (tab != null) {
			breadcrumbs.addAll(tab.getBreadcrumbs());
		}
		return breadcrumbs;
	}

	/**
	 * Colour of the tab, or 0 without a tab.
	 */
	@Override
	public Integer getBreadcrumbColor() {
		Tab tab = getTab();
		if (tab != null) {
			return tab.getBreadcrumbColor();
		}
		return 0;
	}

	/**
	 * With showSamples false, the calculated condition and the sample filter are appended with AND
	 * to the group join's ON clause. With showSamples true the query starts with WHERE and no
	 * joins, so every tab and group counts.
	 */
	public static int getCalculatedColumnConfigCount(DaoSession daoSession, Boolean addDeleted, Boolean showSamples) {
		String query = "";
		if (!showSamples) {
			query += " INNER JOIN TAB TA ON TA." + TabDao.Properties.Id.columnName + " = T. "
					+ ColumnConfigDao.Properties.TabId.columnName + " INNER JOIN Groups G ON G."
					+ GroupDao.Properties.Id.columnName + " = TA. " + TabDao.Properties.GroupId.columnName;
		}

		query += (showSamples) ? " WHERE " : " AND ";
		query += "T." + ColumnConfigDao.Properties.IsCalculatedColumn.columnName + " = 1";

		if (!showSamples) {
			query += " AND G." + GroupDao.Properties.IsSample.columnName + " = 0 ";
		}

		// The deleted-column name is taken from EventDao's property, as in
		// countAllExcludingSample.
		if (!addDeleted) {
			query += " AND T." + EventDao.Properties.Deleted.columnName + " = 0";
		}

		Query<ColumnConfig> queryColumnConfig = daoSession.getColumnConfigDao().queryRawCreate(query);
		return (new ArrayList<ColumnConfig>(queryColumnConfig.list())).size();
	}

	/**
	 * Columns that read this one: live calculated columns of the same group whose formula contains
	 * this column's [C-guid], plus group standard and group skill columns bound to this column's
	 * standards, skills or rubric.
	 */
	private List<ColumnConfig> getDependentFormulaCalculatedColumnConfigList() {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		String query = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName + " = TB. "
				+ TabDao.Properties.Id.columnName + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '"
				+ this.getTab().getGroupId() + "'" + " AND T." + ColumnConfigDao.Properties.Deleted.columnName
				+ " = 0 AND T." + ColumnConfigDao.Properties.IsCalculatedColumn.columnName + " = 1 AND T."
				+ ColumnConfigDao.Properties.Formula.columnName + " LIKE ?";

		LinkedHashSet<ColumnConfig> columnConfigLinkedList = new LinkedHashSet<ColumnConfig>();
		// The guid is bound as a LIKE parameter wrapped in '%'. The brackets have no special
		// meaning in SQLite LIKE, so they match literally.
		columnConfigLinkedList.addAll(daoSession.getColumnConfigDao().queryRawCreate(query, "%[C-" + getGuid() + "]%").list());
		columnConfigLinkedList.addAll(getDependentGroupStandardsColumnConfigs());
		columnConfigLinkedList.addAll(getDependentGroupSkillsColumnConfigs());

		return new ArrayList<ColumnConfig>(columnConfigLinkedList);
	}

	/**
	 * Calculated columns of the same group whose attendance window strictly contains this column's
	 * assistance date. It requires an assistance date and an attached session.
	 */
	private List<ColumnConfig> getDependentAttendanceCalculatedColumnConfigList() {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		String query = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName + " = TB. "
				+ TabDao.Properties.Id.columnName + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '"
				+ this.getTab().getGroupId() + "'" + " AND T." + ColumnConfigDao.Properties.Deleted.columnName
				+ " = 0 AND T." + ColumnConfigDao.Properties.IsCalculatedColumn.columnName + " = 1 AND T."
				+ ColumnConfigDao.Properties.CalculatedAttendanceStartDate.columnName + " < '"
				+ this.getAssistanceDate().getTime() + "' AND T."
				+ ColumnConfigDao.Properties.CalculatedAttendanceEndDate.columnName + " > '"
				+ this.getAssistanceDate().getTime() + "'";

		Query<ColumnConfig> columnConfigQuery = daoSession.getColumnConfigDao().queryRawCreate(query);

		return columnConfigQuery.list();
	}

	/**
	 * Attendance columns feed attendance-window columns, group standard columns feed the group
	 * skill columns of their standard's skills, group skill columns feed nothing, and every other
	 * column feeds the formula-based list.
	 */
	public List<ColumnConfig> getDependentColumnConfigList() {
		if (isAttendanceType()) {
			return this.getDependentAttendanceCalculatedColumnConfigList();
		} else if (isCalculatedGroupStandardColumn()) {
			return new ArrayList<ColumnConfig>(getDependentGroupSkillsColumnConfigs());
		} else {
			if (isCalculatedGroupSkillColumn()) {
				return new ArrayList<ColumnConfig>();
			}
			return this.getDependentFormulaCalculatedColumnConfigList();
		}
	}

	/**
	 * Per-value formulas of any group that mention this column, with deleted ext rows excluded.
	 */
	private List<ColumnValueExt> getDependentColumnValueExtList() {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		String query = " WHERE T." + ColumnValueExtDao.Properties.Deleted.columnName + " = 0 AND T."
				+ ColumnValueExtDao.Properties.Formula.columnName + " LIKE ?";

		Query<ColumnValueExt> queryColumnValueExt = daoSession.getColumnValueExtDao().queryRawCreate(query,
				"%[C-" + getGuid() + "]%");

		return queryColumnValueExt.list();
	}

	/**
	 * Same search limited to one student group through the owning ColumnValue.
	 */
	private List<ColumnValueExt> getDependentColumnValueExtListForStudentGroup(StudentGroup studentGroup) {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		String query = " INNER JOIN COLUMN_VALUE CV ON T." + ColumnValueExtDao.Properties.ColumnValueId.columnName
				+ " = CV." + ColumnValueDao.Properties.Id.columnName + " WHERE CV."
				+ ColumnValueDao.Properties.StudentGroupId.columnName + " = " + studentGroup.getId() + " AND T."
				+ ColumnValueExtDao.Properties.Deleted.columnName + " = 0 AND T."
				+ ColumnValueExtDao.Properties.Formula.columnName + " LIKE ?";

		Query<ColumnValueExt> queryColumnValueExt = daoSession.getColumnValueExtDao().queryRawCreate(query,
				"%[C-" + getGuid() + "]%");

		return queryColumnValueExt.list();
	}

	/**
	 * Collects this student's values that must be recomputed when this column's value changes.
	 * Each dependent column's value for the student is taken, unless that value has its own
	 * formula that does not mention this value's guid. Values whose own formula mentions this
	 * column are added too.
	 */
	public List<ColumnValue> getDependentColumnValueListForStudentGroup(StudentGroup studentGroup) {

        List<ColumnValue> dependentColumnValues = new ArrayList<ColumnValue>();
		List<ColumnConfig> dependentColumnConfigList = getDependentColumnConfigList();
		List<ColumnValueExt> dependentColumnValueExtList = getDependentColumnValueExtListForStudentGroup(studentGroup);
		ColumnValue columnValue = getColumnValueByStudentGroup(studentGroup);

		for (ColumnConfig dependentColumnConfig : dependentColumnConfigList) {
			ColumnValue dependentColumnValue = dependentColumnConfig.getColumnValueByStudentGroup(studentGroup);
			if (dependentColumnValue != null) {
				ColumnValueExt dependentColumnValueExt = dependentColumnValue.getColumnValueExt();
				// a value with its own formula only depends on this column if that formula references this value
				if (dependentColumnValueExt != null && dependentColumnValueExt.getFormula() != null
						&& !dependentColumnValueExt.getFormula().isEmpty()
						&& !dependentColumnValueExt.getFormula().contains(columnValue.getGuid())) {
					continue;
				}
				dependentColumnValues.add(dependentColumnValue);
			}
		}

		for (ColumnValueExt dependentColumnValueExt : dependentColumnValueExtList) {
			ColumnValue dependentColumnValue = dependentColumnValueExt.getColumnValue();
			if (dependentColumnValue != null) {
				dependentColumnValues.add(dependentColumnValue);
			}
		}

		return dependentColumnValues;
	}

	/**
	 * Expands dependents level by level: direct dependents, then their dependents, and so on. If A
	 * reads this column and B reads both this column and A, the levels are [A,B] then [B], giving
	 * [A,B,B]; de-duplicating from the end gives [A,B], so B is recalculated after A.
	 */
	public List<ColumnConfig> getDependentColumnConfigListWithSmartSort() {

		List<ColumnConfig> dependentColumnConfigs = new ArrayList<ColumnConfig>();
		List<ColumnConfig> subDependentColumnConfigs;
		List<ColumnConfig> columnConfigList = getDependentColumnConfigList();

		while (columnConfigList.size() > 0) {
			dependentColumnConfigs.addAll(columnConfigList);

			subDependentColumnConfigs = new ArrayList<ColumnConfig>();

			for (ColumnConfig dependentColumnConfig : columnConfigList) {
				subDependentColumnConfigs.addAll(dependentColumnConfig.getDependentColumnConfigList());
			}

			columnConfigList = subDependentColumnConfigs;
		}

		// keep only the last occurrence of each column so that dependencies come before their dependents
		Collections.reverse(dependentColumnConfigs);
		ArrayList<ColumnConfig> dependentColumnConfigsWithoutDuplicates = new ArrayList<ColumnConfig>(
				new LinkedHashSet<ColumnConfig>(dependentColumnConfigs));
		Collections.reverse(dependentColumnConfigsWithoutDuplicates);

		return dependentColumnConfigsWithoutDuplicates;

	}

	/**
	 * Same level-by-level expansion and last-occurrence de-duplication, applied to one student's
	 * values.
	 */
	public List<ColumnValue> getDependentColumnValueListWithSmartSortForStudentGroup(StudentGroup studentGroup) {

		List<ColumnValue> dependentColumnValues = new ArrayList<ColumnValue>();
		List<ColumnValue> subDependentColumnValues;
		List<ColumnValue> columnValueList = getDependentColumnValueListForStudentGroup(studentGroup);

		while (columnValueList.size() > 0) {
			dependentColumnValues.addAll(columnValueList);

			subDependentColumnValues = new ArrayList<ColumnValue>();

			for (ColumnValue dependentColumnValue : columnValueList) {
				subDependentColumnValues.addAll(dependentColumnValue.getColumnConfig().getDependentColumnValueListForStudentGroup(studentGroup));
			}

			columnValueList = subDependentColumnValues;
		}

		// keep only the last occurrence of each value so that dependencies come before their dependents
		Collections.reverse(dependentColumnValues);
		ArrayList<ColumnValue> dependentColumnValuesWithoutDuplicates = new ArrayList<ColumnValue>(
				new LinkedHashSet<ColumnValue>(dependentColumnValues));
		Collections.reverse(dependentColumnValuesWithoutDuplicates);

		return dependentColumnValuesWithoutDuplicates;

	}

	public void updateColumnValuesForcingRecalculation() {
		updateColumnValuesForcingRecalculation(false);
	}

	/**
	 * Drops cached values and value ranges so recalculation reads fresh rows. Attendance columns
	 * take the attendance path and all others recompute each value's representation. The flag
	 * decides whether each value is also written with update(); the no-argument form does not
	 * write.
	 */
	public void updateColumnValuesForcingRecalculation(Boolean recursive) {

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		resetColumnValueList();
		resetValueRangeList();

		if (isCalculatedAttendanceColumn()) {
			this.updateColumnValuesForcingRecalculationFromCalculatedAttendance(recursive);
		} else {
			this.updateColumnValueRepresentation(recursive);
		}

	}

	// maps the virtual mark type of a single-function column to its fx type code, -1 if none applies
	public int getFxTypeFromOnlyOneFxFormula() {
		
		// Category kinds map directly, except CATEGORY_NONE, which reaches the final -1. The
		// weighted kinds check the formula text to tell the avoid-whites variant apart.
		if (isCategoryColumn()) {
			if (this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE) {
				if (this.getFormula() != null && !this.getFormula().isEmpty() && this.getFormula().contains("FX-WAVGAW")) {
					return FX_WEIGHTED_AVERAGE_AVOID_WHITES;
				} else {
					return FX_WEIGHTED_AVERAGE;
				}
			} else if (this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE) {
				return FX_AVERAGE;
			} else if (this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE_AVOID_WHITES) {
				return FX_AVERAGE_AVOID_WHITES;
			} else if (this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE) {
				return FX_AVG_DIFF_BASE;
			} else if (this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_SUM) {
				return FX_SUM;
			}
			
		} else { // NOT Category
		
			// A non-category column needs a non-null virtual type for any match; otherwise it also
			// gets -1.
			if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_AVERAGE) {
				if (this.getFormula() != null && !this.getFormula().isEmpty() && this.getFormula().contains("FX-AVGAW")) {
					return FX_AVERAGE_AVOID_WHITES;
				} else {
					return FX_AVERAGE;
				}
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE) {
	
				if (this.getFormula() != null && !this.getFormula().isEmpty() && this.getFormula().contains("FX-WAVGAW")) {
					return FX_WEIGHTED_AVERAGE_AVOID_WHITES;
				} else {
					return FX_WEIGHTED_AVERAGE;
				}
	
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_SUM) {
				return FX_SUM;
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_MAX) {
				return FX_MAX;
			} else if (this.getVirtualMarkTypeType() != null && this.getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_FX_MIN) {
				return FX_MIN;
			}

		}
		
		return -1;
	}

    /**
     * Average, avoid-whites, sum and base-difference categories rebuild their formula from the
     * given children in order: children a and b under a sum category give FX-SUM([C-a];[C-b]), and
     * no children give null. A NONE category gets null. Weighted categories are handled below.
     */
    public String getCategoryColumnFormulaWithChildren(List<ColumnConfig> columnsConfigChildren) {

        String formula = getFormula();

        if (isCategoryColumn()) {

            switch (getVirtualMarkTypeType()) {
                case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE:
                case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE_AVOID_WHITES:
                case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_SUM:
                case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE:
                    formula = null;

                    if (columnsConfigChildren.size() > 0) {
                        String virtualMarkFuncionTypeStr;

                        if (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_SUM) {
                            virtualMarkFuncionTypeStr = "FX-SUM(";
                        } else if (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE) {
                            virtualMarkFuncionTypeStr = "FX-AVGDFB(";
                        } else if (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVERAGE) {
                            virtualMarkFuncionTypeStr = "FX-AVG(";
                        } else {
                            virtualMarkFuncionTypeStr = "FX-AVGAW(";
                        }

                        for (ColumnConfig children : columnsConfigChildren) {
                            virtualMarkFuncionTypeStr = String.format("%s[C-%s];", virtualMarkFuncionTypeStr, children.guid);
                        }

                        // Drop the trailing separator and close the function
                        formula = virtualMarkFuncionTypeStr.substring(0, virtualMarkFuncionTypeStr.length() - 1) + ")";
                    }
                    break;
                case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_NONE:
                    formula = null;
                    break;
                case VIRTUAL_MARK_TYPE_TYPE_CATEGORY_WEIGHTED_AVERAGE:
                    // Reads the current weights from the existing formula, keyed by guid.
                    ArrayList<ColumnConfigFxListItem> weightedColumnConfigList = getWeightedColumnConfigsFromFormula(
                            daoSession, formula == null ? "" : formula);

                    Double uniqueWeight = null;
                    Boolean allWeightAreEquals = true;
                    // With zero or one existing weight, or all of them equal, allWeightAreEquals
                    // stays true.
                    for (int i = 0; i < weightedColumnConfigList.size() && allWeightAreEquals; i++) {
                        ColumnConfigFxListItem columnConfig = weightedColumnConfigList.get(i);

                        if (uniqueWeight != null
                                && uniqueWeight.compareTo(columnConfig.getAsPercent()) != 0) {
                            allWeightAreEquals = false;
                        }
                        uniqueWeight = columnConfig.getAsPercent();
                    }

                    ArrayList<ColumnConfigFxListItem> newColumnConfigList = new ArrayList<ColumnConfigFxListItem>();
                    // With equal weights every child gets 100/n, so three children get 33.333...
                    // each. With unequal weights, children keep their stored weight, and a child
                    // missing from the old formula gets 0.
                    final double uniformWeight = (double) 100 / (double) columnsConfigChildren.size();
                    for (ColumnConfig columnConfig : columnsConfigChildren) {
                        double realWeight = 0d;
                        Optional<ColumnConfigFxListItem> theOne = Iterables.tryFind(weightedColumnConfigList,
                                new Predicate<ColumnConfigFxListItem>() {
                                    @Override
                                    public boolean apply(ColumnConfigFxListItem columnConfigItemWeight) {
                                        String guid2 = columnConfigItemWeight.getGuid();
                                        String guid1 = columnConfig.getGuid();
                                        return guid1.equals(guid2);
                                    }
                                });

                        ColumnConfigFxListItem columnConfigItemWeight = null;
                        if (theOne.isPresent()) {
                            columnConfigItemWeight = theOne.get();
                        }

                        if (allWeightAreEquals) {
                            realWeight = uniformWeight;
                        } else {
                            if (columnConfigItemWeight != null) {
                                realWeight = columnConfigItemWeight.getAsPercent();
                            }

                        }

                        newColumnConfigList.add(ColumnConfigFxListItem.convertColumnConfig(columnConfig, realWeight));

                    }

                    // The avoid-whites token is kept only if the current formula already uses
                    // FX-WAVGAW.
                    formula = getFunctionFormula(getFxTypeFromOnlyOneFxFormula(), newColumnConfigList, getFxTypeFromOnlyOneFxFormula() == FX_WEIGHTED_AVERAGE_AVOID_WHITES ? true : false);

                    break;
            }
        }

        return formula;
    }

    /**
     * Rebuilds the category formula from the sorted child columns
     */
    public void updateCategoryColumnFormula() {
        // Reset first so children added or removed since the last load are seen.
        resetColumnConfigList();
        String newFormula = getCategoryColumnFormulaWithChildren(getSortedColumnConfigChildren());
        // Only a real change, as judged by CategoryFormula.equals, leads to the save, the
        // re-pointing of cached values at this instance and the recalculation of this column and
        // its dependents.
        if (!CategoryFormula.equals(getFormula(), newFormula)) {
            setFormula(newFormula);
            update();
            for (ColumnValue columnValue : getColumnValueList()) {
                columnValue.setColumnConfig(this);
            }

            updateColumnValuesForcingRecalculation();

            updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        }
    }

    /**
     * Dispatches on the resolved mark type: the plain attendance type uses the generic path, and
     * the percent and count types apply the selected attendance options. No mark type, or any
     * other type, falls back to the generic path.
     */
    private void updateColumnValuesForcingRecalculationFromCalculatedAttendance(Boolean updateInBD) {
        MarkType markType = getMarkType();
        if (markType == null || markType.getType() == null) {
            updateColumnValueRepresentation(updateInBD);
            return;
        }

        if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)) {
            resultFromCalculatedAttendanceDefault(updateInBD);
        } else if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE)) {
            resultFromCalculatedAttendancePercent(updateInBD);
        } else if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE)) {
            resultFromCalculatedAttendanceCount(updateInBD);
        } else {
            updateColumnValueRepresentation(updateInBD);
        }
    }

    /**
     * Recomputes each cached value's representation in place and writes it only when updateInBD is
     * true.
     */
    private void updateColumnValueRepresentation(Boolean updateInBD) {
        for (ColumnValue columnValue : getColumnValueList()) {
            ColumnValue.valueRepresentationFromColumnValue(daoSession, columnValue, true);
            if (updateInBD) {
                columnValue.update();
            }
        }
    }

    public void resultFromCalculatedAttendanceDefault(Boolean updateInBD) {
        updateColumnValueRepresentation(updateInBD);
    }

    /**
     * Copies only icon, name and numeric value into fresh objects. The list is empty when nothing
     * is stored or the JSON cannot be parsed.
     */
    public ArrayList<AttendanceMarkType> convertCalculatedAttendanceOptionsToList() {
        ArrayList<AttendanceMarkType> attMarkTypeList = new ArrayList<>();
        if (getCalculatedAttendanceSelectedOptions() != null) {
            ArrayList<AttendanceMarkType> calculatedAttendanceOptions = getCalculatedAttendanceSelectedOptionsFromJson();
            if ((calculatedAttendanceOptions != null)
                    && (calculatedAttendanceOptions.size() > 0)) {
                for (AttendanceMarkType attMarkType : calculatedAttendanceOptions) {
                    AttendanceMarkType auxAttMarkType = new AttendanceMarkType();
                    auxAttMarkType.setIconImage(attMarkType.getIconImage());
                    auxAttMarkType.setName(attMarkType.getName());
                    auxAttMarkType.setNumericValue(attMarkType.getNumericValue());
                    attMarkTypeList.add(auxAttMarkType);
                }
            }

        }
        return attMarkTypeList;
    }

    /**
     * The options are parsed once and shared across every value of the column.
     */
    public void resultFromCalculatedAttendancePercent(Boolean updateInBD) {
        ArrayList<AttendanceMarkType> attendanceMarkTypeList = convertCalculatedAttendanceOptionsToList();

        for (ColumnValue columnValue : getColumnValueList()) {
            columnValue.updateRepresentationCalculatedAttendancePercentWithOptions(attendanceMarkTypeList);
            if (updateInBD) {
                columnValue.update();
            }
        }
    }

    public void resultFromCalculatedAttendanceCount(Boolean updateInBD) {
        ArrayList<AttendanceMarkType> attMarkTypeList = convertCalculatedAttendanceOptionsToList();
        for (ColumnValue columnValue : getColumnValueList()) {
            columnValue.updateRepresentationCalculatedAttendanceCountWithOptions(attMarkTypeList);
            if (updateInBD) {
                columnValue.update();
            }
        }
    }

    public void updateColumnValuesOfDependentColumnConfigListWithSmartSort() {
        updateColumnValuesOfDependentColumnConfigListWithSmartSort(false);
    }

    /**
     * First recalculates dependent columns in dependency order, then every value whose own formula
     * refers to this column, each of which cascades to its own dependents.
     */
    public void updateColumnValuesOfDependentColumnConfigListWithSmartSort(Boolean updateInBD) {
        List<ColumnConfig> columnsConfigDependents = getDependentColumnConfigListWithSmartSort();
        for (ColumnConfig columnConfig : columnsConfigDependents) {
            columnConfig.updateColumnValuesForcingRecalculation(updateInBD);
        }

        List<ColumnValueExt> columnValuesExt = getDependentColumnValueExtList();
        for (ColumnValueExt columnValueExt : columnValuesExt) {
            ColumnValue cv = columnValueExt.getColumnValue();
            if (cv != null) {
                cv.updateForcingRecalculation();
                cv.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
            }
        }
    }

    /**
     * Recalculates exactly the given columns in the given order, without looking for further
     * dependents.
     */
    public void updateColumnValuesOfDependentColumnConfigList(List<ColumnConfig> columnsConfigDependents) {
        updateColumnValuesOfDependentColumnConfigList(columnsConfigDependents, false);
    }

    public void updateColumnValuesOfDependentColumnConfigList(List<ColumnConfig> columnsConfigDependents, Boolean updateInBD) {
        for (ColumnConfig columnConfig : columnsConfigDependents) {
            columnConfig.updateColumnValuesForcingRecalculation(updateInBD);
        }
    }

    /********************************************************** FORMULAS **********************************************************/
    private List<ColumnConfig> getFormulaCalculatedDependencyList() {
        // Direct references of this column's formula, without expanding nested formulas and
        // without deleted columns.
        return getColumnConfigsFromFormula(daoSession, getFormula(), true, false);
    }

    /**
     * Attendance columns of this group whose assistance date lies inside this column's window,
     * both ends inclusive. Start and end dates must be set.
     */
    private List<ColumnConfig> getAttendanceCalculatedDependencyList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        String query = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                + " = TB. " + TabDao.Properties.Id.columnName + " INNER JOIN MARK_TYPE"
                + " M ON T." + ColumnConfigDao.Properties.MarkTypeId.columnName + " = M. "
                + MarkTypeDao.Properties.Id.columnName + " WHERE TB."
                + TabDao.Properties.GroupId.columnName + " = '" + getTab().getGroupId()
                + "' AND M." + MarkTypeDao.Properties.IsAttendance.columnName + " = 1 AND T."
                + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND T."
                + ColumnConfigDao.Properties.AssistanceDate.columnName + " IS NOT NULL AND T."
                + ColumnConfigDao.Properties.AssistanceDate.columnName + " >= '"
                + getCalculatedAttendanceStartDate().getTime() + "' AND T."
                + ColumnConfigDao.Properties.AssistanceDate.columnName + " <= '"
                + getCalculatedAttendanceEndDate().getTime() + "'";

        return daoSession.getColumnConfigDao().queryRawCreate(query).list();
    }

    /**
     * Obtiene aquellas columnas que están relacionadas con el estándard directamente, y con el descriptor que lo contiene
     */
    private ArrayList<ColumnConfig> getGroupStandardCalculatedDependencyList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        LinkedHashSet<ColumnConfig> listWithNoRepeats = new LinkedHashSet<ColumnConfig>();

        // Columnas que tiene directamente el estándard
        Tab tab = getTab();
        // The group standard bound to this column within its group, or null.
        GroupStandard groupStandard = daoSession.getGroupStandardDao().queryBuilder()
                .where(GroupStandardDao.Properties.GroupId.eq(tab.getGroupId()), GroupStandardDao.Properties.ColumnConfigId.eq(getId()))
                .build()
                .unique();

        // Without a bound group standard the column depends on nothing.
        if (groupStandard != null) {
            // Columnas directas
            String query1 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN COLUMN_CONFIG_STANDARD CCS ON T."
                    + ColumnConfigDao.Properties.Id.columnName + " = CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName
                    + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId()
                    + "' AND CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName + " = '" + groupStandard.getStandardId() + "'"
                    + " AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";
            // Columns linked to the standard directly.
            listWithNoRepeats.addAll(daoSession.getColumnConfigDao().queryRawCreate(query1).list());

            // Columnas de rúbricas
            String query2 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN RUBRIC_ROW RR ON T."
                    + ColumnConfigDao.Properties.RubricId.columnName + " = RR." + RubricRowDao.Properties.RubricId.columnName
                    + " INNER JOIN RUBRIC_ROW_STANDARD RRS ON RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName
                    + " = RR." + RubricRowDao.Properties.Id.columnName + " WHERE TB."
                    + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId() + "'"
                    + "  AND RRS." + RubricRowStandardDao.Properties.StandardId.columnName + " = '" + groupStandard.getStandardId() + "'"
                    + "  AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND RR." + RubricRowDao.Properties.Deleted.columnName + " = 0" + " AND RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0";
            // Rubric columns whose rubric has a row linked to the standard.
            listWithNoRepeats.addAll(daoSession.getColumnConfigDao().queryRawCreate(query2).list());
        }

        return new ArrayList<>(listWithNoRepeats);
    }

    /**
     * Obtiene aquellas columnas que están relacionadas con la colomna este estándard directamente, con el descriptor que lo contiene, con los estándards que lo contienen, y con los descriptores de estos últimos
     */
    private ArrayList<ColumnConfig> getGroupSkillCalculatedDependencyList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        LinkedHashSet<ColumnConfig> listWithNoRepeats = new LinkedHashSet<ColumnConfig>();

        // Columnas que tiene directamente el descriptor
        Tab tab = getTab();
        // The group skill bound to this column within its group, or null.
        GroupSkill groupSkill = daoSession.getGroupSkillDao().queryBuilder()
                .where(GroupSkillDao.Properties.GroupId.eq(tab.getGroupId()), GroupSkillDao.Properties.ColumnConfigId.eq(getId()))
                .build()
                .unique();

        if (groupSkill != null) {
            // Columnas directas
            String query1 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN COLUMN_CONFIG_SKILL CCS ON T."
                    + ColumnConfigDao.Properties.Id.columnName + " = CCS." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName
                    + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId()
                    + "' AND CCS." + ColumnConfigSkillDao.Properties.SkillId.columnName + " = '" + groupSkill.getSkillId() + "'"
                    + " AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND CCS." + ColumnConfigSkillDao.Properties.Deleted.columnName + " = 0";
            // Columns linked to the skill directly.
            listWithNoRepeats.addAll(daoSession.getColumnConfigDao().queryRawCreate(query1).list());

            // Columnas de los estándards
            String query2 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN COLUMN_CONFIG_STANDARD CCS ON T."
                    + ColumnConfigDao.Properties.Id.columnName + " = CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName
                    + " INNER JOIN STANDARD_SKILL SS ON SS." + StandardSkillDao.Properties.StandardId.columnName
                    + " = CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName + " WHERE TB."
                    + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId() + "'"
                    + " AND SS." + StandardSkillDao.Properties.SkillId.columnName + " = '" + groupSkill.getSkillId() + "'"
                    + " AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0"
                    + " AND SS." + StandardSkillDao.Properties.Deleted.columnName + " = 0";
            // Columns linked to a standard that contains the skill.
            listWithNoRepeats.addAll(daoSession.getColumnConfigDao().queryRawCreate(query2).list());

            // Columnas de rúbricas directas
            String query3 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN RUBRIC_ROW RR ON T."
                    + ColumnConfigDao.Properties.RubricId.columnName + " = RR." + RubricRowDao.Properties.RubricId.columnName
                    + " INNER JOIN RUBRIC_ROW_SKILL RRS ON RRS." + RubricRowSkillDao.Properties.RubricRowId.columnName
                    + " = RR." + RubricRowDao.Properties.Id.columnName + " WHERE TB."
                    + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId() + "'"
                    + "  AND RRS." + RubricRowSkillDao.Properties.SkillId.columnName + " = '" + groupSkill.getSkillId() + "'"
                    + "  AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND RR." + RubricRowDao.Properties.Deleted.columnName + " = 0" + " AND RRS." + RubricRowSkillDao.Properties.Deleted.columnName + " = 0";
            // Rubric columns whose rubric has a row linked to the skill.
            listWithNoRepeats.addAll(daoSession.getColumnConfigDao().queryRawCreate(query3).list());

            // Columnas de rúbricas de estándards que contienen el descriptor
            String query4 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN RUBRIC_ROW RR ON T."
                    + ColumnConfigDao.Properties.RubricId.columnName + " = RR." + RubricRowDao.Properties.RubricId.columnName
                    + " INNER JOIN RUBRIC_ROW_STANDARD RRS ON RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName
                    + " = RR." + RubricRowDao.Properties.Id.columnName
                    + " INNER JOIN STANDARD_SKILL SS ON SS." + StandardSkillDao.Properties.StandardId.columnName
                    + " = RRS." + RubricRowStandardDao.Properties.StandardId.columnName
                    + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId() + "'"
                    + "  AND SS." + StandardSkillDao.Properties.SkillId.columnName + " = '" + groupSkill.getSkillId() + "'"
                    + "  AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND RR." + RubricRowDao.Properties.Deleted.columnName + " = 0" + " AND RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0"
                    + " AND SS." + StandardSkillDao.Properties.Deleted.columnName + " = 0";
            // Rubric columns whose rows are linked to a standard that contains the skill.
            listWithNoRepeats.addAll(daoSession.getColumnConfigDao().queryRawCreate(query4).list());
        }

        return new ArrayList<>(listWithNoRepeats);
    }

    /**
     * Devuelva la lista de columnas que tienen una dependencia check con esta.
     */
    public List<ColumnConfig> getDependencyList() {
        // The columns this column reads from, which is the opposite direction to
        // getDependentColumnConfigList. Non-calculated columns read none.
        List<ColumnConfig> dependsColumns = new ArrayList<>();
        if (isCalculated()) {
            if (isCalculatedFormulaColumn()) {
                dependsColumns = getFormulaCalculatedDependencyList();
            } else if (isCalculatedAttendanceColumn()) {
                dependsColumns = getAttendanceCalculatedDependencyList();
            } else if (isCalculatedGroupSkillColumn()) {
                dependsColumns = getGroupSkillCalculatedDependencyList();
            } else if (isCalculatedGroupStandardColumn()) { // estandard calculado
                dependsColumns = getGroupStandardCalculatedDependencyList();
            }
        }
        return dependsColumns;

    }

    // COLOR RANGES
    public Integer getColorRangesMaxPosition() {
        // Reloads and returns the highest colour-range position, or -1 when there are none.
        resetColorRangeList();
        int res = -1;
        for (ColorRange cr : getColorRangeList()) {
            if (cr.getPosition() > res) {
                res = cr.getPosition();
            }
        }
        return res;
    }

    /**
     * Syncs stored colour ranges with an edited list. Items with an id overwrite the stored row's
     * fields, items without one are inserted at the next position, and stored rows whose id is
     * missing from the list are deleted.
     */
    public void manageColorRanges(DaoSession SESSION, ArrayList<ColorRange> arrayListColorRanges) {
        resetColorRangeList();
        // This reference to the old list survives the resets inside getColorRangesMaxPosition, so
        // the deletion pass compares against the rows that existed before the edit.
        List<ColorRange> listColorRangesPrevs = getColorRangeList();
        int nQuantityInserts = 0;

        for (ColorRange cr : arrayListColorRanges) {
            if (cr.getId() != null) {
                ColorRange l = SESSION.getColorRangeDao().load(cr.getId());
                l.setColor(cr.getColor());
                l.setFromIncluded(cr.getFromIncluded());
                l.setFromValue(cr.getFromValue());
                l.setIsBackgroundColor(cr.getIsBackgroundColor());
                l.setToIncluded(cr.getToIncluded());
                l.setToValue(cr.getToValue());

                SESSION.getColorRangeDao().update(l);
            } else {
                cr.setColumnConfig(this);
                // Recomputed from the database on every insert, so consecutive new ranges get
                // consecutive positions.
                cr.setPosition(getColorRangesMaxPosition() + 1);
                SESSION.getColorRangeDao().insert(cr);
                nQuantityInserts++;
            }
        }

        // Delete previous ranges that are no longer in the new list
        if (listColorRangesPrevs.size() != arrayListColorRanges.size() || nQuantityInserts != 0) {
            // Skipped when the counts match and nothing was inserted.
            for (ColorRange CR : listColorRangesPrevs) {
                boolean needDelete = true;
                for (ColorRange NR : arrayListColorRanges) {
                    if (NR.getId() != null && NR.getId().equals(CR.getId())) {
                        needDelete = false;
                        break;
                    }
                }

                if (needDelete) {
                    SESSION.getColorRangeDao().delete(CR);
                }
            }
        }
        // Leaves the cache empty so the next read includes the inserts.
        resetColorRangeList();
    }


    // VALUE RANGES
    public Integer getValueRangesMaxPosition() {
        // Same as getColorRangesMaxPosition for value ranges.
        resetValueRangeList();
        int res = -1;
        for (ValueRange cr : getValueRangeList()) {
            if (cr.getPosition() > res) {
                res = cr.getPosition();
            }
        }
        return res;
    }

    /**
     * Same edit-sync scheme as manageColorRanges, applied to value ranges, with text and type
     * copied as well.
     */
    public void manageValueRanges(DaoSession SESSION, ArrayList<ValueRange> arrayListValueRanges) {
        resetValueRangeList();
        List<ValueRange> listValueRangesPrevs = getValueRangeList();
        int nQuantityInserts = 0;

        for (ValueRange cr : arrayListValueRanges) {
            if (cr.getId() != null) {
                ValueRange l = SESSION.getValueRangeDao().load(cr.getId());
                l.setFromIncluded(cr.getFromIncluded());
                l.setFromValue(cr.getFromValue());
                l.setText(cr.getText());
                l.setToIncluded(cr.getToIncluded());
                l.setToValue(cr.getToValue());
                l.setType(cr.getType());

                SESSION.getValueRangeDao().update(l);
            } else {
                cr.setColumnConfig(this);
                cr.setPosition(getValueRangesMaxPosition() + 1);
                cr.setType(cr.getType());
                SESSION.getValueRangeDao().insert(cr);
                nQuantityInserts++;
            }
        }

        // Delete previous ranges that are no longer in the new list
        if (listValueRangesPrevs.size() != arrayListValueRanges.size() || nQuantityInserts != 0) {
            for (ValueRange CR : listValueRangesPrevs) {
                boolean needDelete = true;
                for (ValueRange NR : arrayListValueRanges) {
                    if (NR.getId() != null && NR.getId().equals(CR.getId())) {
                        needDelete = false;
                        break;
                    }
                }

                if (needDelete) {
                    SESSION.getValueRangeDao().delete(CR);
                }
            }
        }
        resetValueRangeList();
    }

    /**
     * Returns 0.0 when the average row is off. Otherwise it averages the values of the given
     * student groups after duplicate values are removed, skipping blanks: 6, blank and 8 give 7.0.
     */
    public Double getAverage(ArrayList<StudentGroup> studentGroups) {
        if (!addAverageRow()) {
            return 0.0;
        } else {
            int count = 0;
            Double ave = 0.0;
            resetColumnValueList();
            List<ColumnValue> columnValues = ColumnValue.removeDuplicatedColumnValuesFromList(getColumnValueList());
            Double value;
            for (Iterator<ColumnValue> it = columnValues.iterator(); it.hasNext(); ) {
                ColumnValue columnValue = it.next();

                // For calculated columns with value ranges or rounding, the displayed text is
                // parsed with the default locale's number format, so the average matches what is
                // shown; the stored number is used when parsing fails.
                if (studentGroups.contains(columnValue.getStudentGroup())) {
                    // En columnas calculadas con rangos o redondeo se usa el valor de texto mostrado
                    if (isCalculated() && (getValueRangeList().size() > 0 || (getRoundingMode() != null && getRoundingMode() != 0))) {
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        // Percent text is divided by 100: "85 %" counts as 0.85.
                        if (isCalculatedAttendancePercentColumn() && columnValue.getTextValue() != null && (columnValue.getTextValue().contains("%"))) {
                            try {
                                value = (Double) numberFormat.parse(columnValue.getTextValue().replace("%", "").trim()).doubleValue() / 100;
                            } catch (Exception e) {
                                value = columnValue.getNumericValue();
                            }
                        } else {
                            try {
                                value = (Double) numberFormat.parse(columnValue.getTextValue().trim()).doubleValue();
                            } catch (Exception ex) {
                                value = columnValue.getNumericValue();
                            }
                        }
                    } else {
                        value = columnValue.getNumericValue();
                    }

                    if (value != null) {
                        ave += value;
                        count++;
                    }
                }
            }

            return ave / count;
        }
    }

    /**
     * Marks can be edited unless one of the two external-source checks below blocks them.
     */
    public Boolean canEditMarks() {
        return !isExternalSourceClassroomNotOwner() && !isExternalSourceMoodleNotAssignment();
    }

    /**
     * Each external-source check reloads the external list and looks for a row of the given type;
     * detached columns report false.
     */
    public Boolean isExternalSourceClassroom() {
        return this.isAttachedInDAO() ? hasExternalType(1) : false;
    }

    /**
     * Looks at the source field of the external row of that type.
     */
    public Boolean isExternalSourceClassroomOwner() {
        Boolean resultado = false;
        if (this.isAttachedInDAO()) {
            ColumnConfigExternal columnConfigExternal = getExternalByType(1);

            if (columnConfigExternal != null) {
                resultado = columnConfigExternal.getSource() == 0;
            }
        }
        return resultado;
    }

    public Boolean isExternalSourceClassroomNotOwner() {
        Boolean resultado = false;
        if (this.isAttachedInDAO()) {
            ColumnConfigExternal columnConfigExternal = getExternalByType(1);

            if (columnConfigExternal != null) {
                resultado = columnConfigExternal.getSource() != 0;
            }
        }
        return resultado;
    }

    public Boolean isExternalSourceMoodle() {
        return this.isAttachedInDAO() ? hasExternalType(5) : false;
    }

    /**
     * Decided by whether the external row carries an auxiliary id.
     */
    public Boolean isExternalSourceMoodleAssignment() {
        Boolean resultado = false;
        if (this.isAttachedInDAO()) {
            ColumnConfigExternal columnConfigExternal = getExternalByType(5);

            if (columnConfigExternal != null) {
                resultado = columnConfigExternal.getExternalAuxId() != null;
            }
        }
        return resultado;
    }

    public Boolean isExternalSourceMoodleNotAssignment() {
        Boolean resultado = false;
        if (this.isAttachedInDAO()) {
            ColumnConfigExternal columnConfigExternal = getExternalByType(5);

            if (columnConfigExternal != null) {
                resultado = columnConfigExternal.getExternalAuxId() == null;
            }
        }
        return resultado;
    }

    public Boolean isExternalSourceTeams() {
        return this.isAttachedInDAO() ? hasExternalType(9) : false;
    }

    public Boolean isExternalSourceBlocked() {
        return isExternalSourceClassroom() || isExternalSourceMoodle();
    }

    public Boolean isEdQuizz() {
        return getVirtualMarkTypeType() != null && getVirtualMarkTypeType().intValue() == VIRTUAL_MARK_TYPE_TYPE_QUIZ;
    }

    public Boolean haveQuizGuid() {
        return getQuizGuid() != null && getQuizGuid().length() > 0;
    }

    /**
     * A lock whose start date is still in the future is not active yet.
     */
    public Boolean isLockedActive() {
        Boolean result = isLockedColumn();
        if (result) {
            Date now = new Date();
            Date lockStartDate = getLockStartDate();
            if (lockStartDate != null && now.before(lockStartDate)) {
                result = false;
            }
        }

        return result;
    }

    /**
     * Serializes this column with the given Gson into a map and strips sync, tab and cache keys.
     * It then embeds its colour ranges, value ranges, mark type, rubric and tab as nested maps;
     * existingMap is passed down to the nested parsers.
     */
    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> existingMap) {

        Type mapType = new TypeToken<Map<String, Object>>() {
        }.getType();

        // The Gson round trip turns the entity into a generic map so keys can be removed and
        // nested maps added.
        String json = gson.toJson(this);
        Map<String, Object> map = gson.fromJson(json, mapType);

        map.remove("updated_at");
        map.remove("deleted");

        map.remove("tab_guid");
        map.remove("tab_id");
        map.remove("tab__resolved_key");
        map.remove("mark_type__resolved_key");

        map.remove("calculated_column_config_formula_children");
        map.remove("column_config_skill_list");
        map.remove("column_config_standard_list");

        // Columna negativa no calculada sin intervalo: se comparte con intervalo 1
        if (!isCalculated() && getMarkType() != null && getMarkType().getType() == MarkType.MARK_TYPE_POSITIVENEGATIVE_TYPE && getPositiveNegativeInterval() == null) {
            map.put("positive_negative_interval", 1.0);
        }

        List<Map<String, Object>> colorRanges = new ArrayList<>();


        // Reset so the shared ranges reflect the database, not an earlier cached list.
        resetColorRangeList();
        List<ColorRange> colorRangesFromDB = getColorRangeList();
        Map<String, Object> colorRangeMap;

        for (ColorRange colorRange : colorRangesFromDB) {
            json = gson.toJson(colorRange);
            colorRangeMap = gson.fromJson(json, mapType);
            colorRangeMap.remove("updated_at");
            colorRangeMap.remove("deleted");
            colorRangeMap.remove("column_config_guid");
            colorRangeMap.remove("column_config_id");
            colorRangeMap.remove("mark_type_guid");
            colorRangeMap.remove("mark_type_id");
            colorRanges.add(colorRangeMap);
        }

        map.put("colorRanges", colorRanges);

        List<Map<String, Object>> valueRanges = new ArrayList<>();

        resetValueRangeList();
        List<ValueRange> valueRangesFromDB = getValueRangeList();
        Map<String, Object> valueRangeMap;

        for (ValueRange valueRange : valueRangesFromDB) {
            json = gson.toJson(valueRange);
            valueRangeMap = gson.fromJson(json, mapType);
            valueRangeMap.remove("updated_at");
            valueRangeMap.remove("deleted");
            valueRangeMap.remove("column_config_guid");
            valueRangeMap.remove("column_config_id");
            valueRangeMap.remove("conditional_value_guid");
            valueRangeMap.remove("conditional_value_id");
            valueRanges.add(valueRangeMap);
        }

        map.put("valueRanges", valueRanges);

        // The nested mark type and rubric go with their guids so the receiving side can match or
        // import them.
        if (getMarkType() != null) {
            map.put("mark_type_guid", getMarkType().getGuid());
            map.put("markType", getMarkType().parseForShare(gson, existingMap));
        }

        if (getRubric() != null) {
            map.put("rubric_guid", getRubric().getGuid());
            map.put("rubric", getRubric().parseForShare(gson, existingMap));
        }

        if (getTab() != null) {
            map.put("tab", getTab().parseForShare(gson, existingMap));
        }

        return map;
    }

    /**
     * Syncs ColumnConfigStandard rows with a map keyed by standard id. Missing links are inserted
     * with the item's weight, or "1" when it has none; changed weights are updated; stored links
     * absent from the map are deleted. For 6.0-migrated groups the affected group columns are
     * recalculated and this column's values get a shared new sync counter.
     */
    public void manageStandards(final DaoSession daoSession, Map<Long, Pair<Standard, StandardSkillItem>> standardList) {
        ColumnConfigStandardDao ccsDao = daoSession.getColumnConfigStandardDao();


        resetColumnConfigStandardList();

        List<ColumnConfigStandard> ccsList = getColumnConfigStandardList();

        List<ColumnConfigStandard> updatedList = new ArrayList<>();
        boolean hasInserts = false;
        List<Standard> toUpdateStandardsList = new ArrayList<>();
        LinkedHashSet<ColumnValue> toUpdateColumnValues = new LinkedHashSet<>();
        for (Long standardId : standardList.keySet()) {

            if (standardId == null) {
                continue;
            }

            // Queried per standard among live rows; if several exist only the first is used.
            List<ColumnConfigStandard> ccsDBList = ccsDao.queryBuilder().where(
                    ColumnConfigStandardDao.Properties.ColumnConfigId.eq(getId()),
                    ColumnConfigStandardDao.Properties.StandardId.eq(standardId),
                    ColumnConfigStandardDao.Properties.Deleted.eq(0)).build().list();

            Pair<Standard, StandardSkillItem> standardPair = standardList.get(standardId);
            ColumnConfigStandard columnConfigStandard;

            Standard standard = standardPair.first;
            StandardSkillItem standardSkillItem = standardPair.second;
            String weight = standardSkillItem.getWeight() != null ? standardSkillItem.getWeight() : "1";

            if (ccsDBList.size() <= 0) {
                // NO EXISTE LA RELACIÓN -> INSERTAMOS
                columnConfigStandard = new ColumnConfigStandard();

                columnConfigStandard.setColumnConfigId(getId());
                columnConfigStandard.setStandardId(standardId);
                columnConfigStandard.setWeight(weight);

                ccsDao.insert(columnConfigStandard);
                hasInserts = true;

                toUpdateStandardsList.add(standard);
                toUpdateColumnValues.addAll(getColumnValueList());

            } else {
                // EXISTE LA RELACIÓN COMPARAMOS
                columnConfigStandard = ccsDBList.get(0);
                // Weights are compared as strings, so "1" and "1.0" count as a change.
                if (!columnConfigStandard.getWeight().equals(weight)) {
                    columnConfigStandard.setWeight(weight);

                    columnConfigStandard.update();

                    toUpdateStandardsList.add(standard);
                    toUpdateColumnValues.addAll(getColumnValueList());
                }
            }
            updatedList.add(columnConfigStandard);
        }

        // Stored links are kept when their id appears among the processed ones; the pass is
        // skipped when the counts match and nothing was inserted.
        if (ccsList.size() != standardList.size() || hasInserts) {
            // Recorremos la lista de la relación anterior para borrar los datos que ya no tienen el elemento
            for (ColumnConfigStandard columnConfigStandard : ccsList) {
                Boolean needDelete = true;
                for (ColumnConfigStandard columnConfigStandardUpdated : updatedList) {
                    if (columnConfigStandardUpdated.getId() != null && columnConfigStandardUpdated.getId().equals(columnConfigStandard.getId())) {
                        needDelete = false;
                        break;
                    }
                }

                if (needDelete) {
                    ccsDao.delete(columnConfigStandard);

                    toUpdateStandardsList.add(columnConfigStandard.getStandard());
                    toUpdateColumnValues.addAll(getColumnValueList());
                }
            }
        }

        // Only migrated groups recalculate the group standard columns of the touched standards and
        // the group skill columns of those standards' skills.
        if (getTab() != null && getTab().getGroup().getMigrated_6_0()) {
            // Recalculamos las columnas de los group_standard/group_skill afectados

            LinkedHashSet<ColumnConfig> columnConfigsToUpdate = new LinkedHashSet<>();


            LinkedHashSet<Skill> updatedSkills = new LinkedHashSet<>();

            List<GroupStandard> groupStandardList = getTab().getGroup().getGroupStandardList();
            List<GroupSkill> groupSkillList = getTab().getGroup().getGroupSkillList();
            for (final Standard standard : toUpdateStandardsList) {
                {
                    List<GroupStandard> groupStandardListFiltered = new ArrayList<>(Collections2.filter(groupStandardList, new Predicate<GroupStandard>() {
                        @Override
                        public boolean apply(@Nullable GroupStandard input) {
                            return ObjectsCompat.equals(input.getStandardId(), standard.getId())
                                    && input.getColumnConfig() != null;
                        }
                    }));

                    for (GroupStandard groupStandard : groupStandardListFiltered) {
                        columnConfigsToUpdate.add(groupStandard.getColumnConfig());
                    }
                }

                List<StandardSkill> standardSkillList = standard.getStandardSkillList();
                for (StandardSkill standardSkill : standardSkillList) {
                    updatedSkills.add(standardSkill.getSkill());
                }


            }


            for (final Skill skill : updatedSkills) {
                {
                    List<GroupSkill> groupSkillListFiltered = new ArrayList<>(Collections2.filter(groupSkillList, new Predicate<GroupSkill>() {
                        @Override
                        public boolean apply(@Nullable GroupSkill input) {
                            return ObjectsCompat.equals(input.getSkillId(), skill.getId())
                                    && input.getColumnConfig() != null;
                        }
                    }));

                    for (GroupSkill groupSkill : groupSkillListFiltered) {
                        columnConfigsToUpdate.add(groupSkill.getColumnConfig());
                    }
                }
            }

            for (ColumnConfig columnConfigToUpdate : columnConfigsToUpdate) {
                columnConfigToUpdate.updateColumnValuesForcingRecalculation();
            }

            Integer counterLastUpdate = null;

            // Actualizar el contador de las column_value afectadas para que se sincronicen
            for (ColumnValue columnValueToUpdate : toUpdateColumnValues) {
                if (counterLastUpdate == null) {
                    // One counter is taken from the DAO for the first value and reused for all, so
                    // the whole batch shares a single sync counter.
                    counterLastUpdate = columnValueToUpdate.getEntityDao(daoSession).getAndIncrementSyncCounter(columnValueToUpdate);
                }
                // Keeps update() from raising the counter again on top of the one set here.
                columnValueToUpdate.setPreventIncrementLocalCounterLastupdate(true);
                columnValueToUpdate.setCounterLastupdate(counterLastUpdate);

                columnValueToUpdate.update();
            }
        }

        resetColumnConfigStandardList();
    }

    /**
     * Similar al método manageStandards, para las relaciones ColumnConfigSkill
     */
    public void manageSkills(final DaoSession daoSession, Map<Long, Pair<Skill, StandardSkillItem>> skillList) {
        // Same sync scheme as manageStandards for skill links. Here the sync-counter bump runs for
        // every group, not only migrated ones.
        ColumnConfigSkillDao ccskDao = daoSession.getColumnConfigSkillDao();


        resetColumnConfigSkillList();

        List<ColumnConfigSkill> ccskList = getColumnConfigSkillList();

        List<ColumnConfigSkill> updatedList = new ArrayList<>();
        boolean hasInserts = false;

        List<Skill> toUpdateSkillsList = new ArrayList<>();
        LinkedHashSet<ColumnValue> toUpdateColumnValues = new LinkedHashSet<>();

        for (Long skillId : skillList.keySet()) {
            if (skillId == null) {
                continue;
            }

            List<ColumnConfigSkill> ccsksDBList = ccskDao.queryBuilder().where(
                    ColumnConfigSkillDao.Properties.ColumnConfigId.eq(getId()),
                    ColumnConfigSkillDao.Properties.SkillId.eq(skillId),
                    ColumnConfigSkillDao.Properties.Deleted.eq(0)).build().list();

            Pair<Skill, StandardSkillItem> skillPair = skillList.get(skillId);
            ColumnConfigSkill columnConfigSkill;

            Skill skill = skillPair.first;
            StandardSkillItem skillSkillItem = skillPair.second;
            String weight = skillSkillItem.getWeight() != null ? skillSkillItem.getWeight() : "1";

            if (ccsksDBList.size() <= 0) {
                // NO EXISTE LA RELACIÓN -> INSERTAMOS
                columnConfigSkill = new ColumnConfigSkill();

                columnConfigSkill.setColumnConfigId(getId());
                columnConfigSkill.setSkillId(skill.getId());
                columnConfigSkill.setWeight(weight);

                ccskDao.insert(columnConfigSkill);
                hasInserts = true;

                toUpdateSkillsList.add(skill);
                toUpdateColumnValues.addAll(getColumnValueList());

            } else {
                // EXISTE LA RELACIÓN COMPARAMOS
                columnConfigSkill = ccsksDBList.get(0);
                if (!columnConfigSkill.getWeight().equals(weight)) {
                    columnConfigSkill.setWeight(weight);

                    columnConfigSkill.update();

                    toUpdateSkillsList.add(skill);
                    toUpdateColumnValues.addAll(getColumnValueList());
                }
            }
            updatedList.add(columnConfigSkill);
        }

        if (ccskList.size() != skillList.size() || hasInserts) {
            // Recorremos la lista de la relación anterior para borrar los datos que ya no tienen el elemento
            for (ColumnConfigSkill columnConfigSkill : ccskList) {
                Boolean needDelete = true;
                for (ColumnConfigSkill columnConfigSkillUpdated : updatedList) {
                    if (columnConfigSkillUpdated.getId() != null && columnConfigSkillUpdated.getId().equals(columnConfigSkill.getId())) {
                        needDelete = false;
                        break;
                    }
                }

                if (needDelete) {
                    ccskDao.delete(columnConfigSkill);

                    toUpdateSkillsList.add(columnConfigSkill.getSkill());
                    toUpdateColumnValues.addAll(getColumnValueList());

                }
            }
        }

        if (getTab() != null && getTab().getGroup().getMigrated_6_0()) {
            // Recalculamos las columnas de los group_skill (clave y específicos) afectados

            LinkedHashSet<ColumnConfig> columnConfigsToUpdate = new LinkedHashSet<>();

            List<ColumnConfig> columnConfigToUpdatedList = new ArrayList<>();
            List<ColumnConfig> columnConfigToSpecificUpdatedList = new ArrayList<>();

            // Both key and specific group skills are searched for columns bound to the touched
            // skills.
            List<GroupSkill> groupKeySkillList = getTab().getGroup().getGroupKeySkillList();
            List<GroupSkill> groupSpecificSkillList = getTab().getGroup().getGroupSpecificSkillList();
            for (final Skill skill : toUpdateSkillsList) {
                {
                    List<GroupSkill> groupKeySkillListFiltered = new ArrayList<>(Collections2.filter(groupKeySkillList, new Predicate<GroupSkill>() {
                        @Override
                        public boolean apply(@Nullable GroupSkill input) {
                            return ObjectsCompat.equals(input.getSkillId(), skill.getId())
                                    && input.getColumnConfig() != null;
                        }
                    }));

                    for (GroupSkill groupSkill : groupKeySkillListFiltered) {
                        columnConfigsToUpdate.add(groupSkill.getColumnConfig());
                    }
                }
            }

            for (final Skill skill : toUpdateSkillsList) {
                {
                    List<GroupSkill> groupSpecificSkillListFiltered = new ArrayList<>(Collections2.filter(groupSpecificSkillList, new Predicate<GroupSkill>() {
                        @Override
                        public boolean apply(@Nullable GroupSkill input) {
                            return ObjectsCompat.equals(input.getSkillId(), skill.getId())
                                    && input.getColumnConfig() != null;
                        }
                    }));

                    for (GroupSkill groupSkill : groupSpecificSkillListFiltered) {
                        columnConfigsToUpdate.add(groupSkill.getColumnConfig());
                    }
                }

            }

            for (ColumnConfig columnConfigToUpdate : columnConfigsToUpdate) {
                columnConfigToUpdate.updateColumnValuesForcingRecalculation();
            }
        }

        // As in manageStandards, every value of this column shares one new counter.
        Integer counterLastUpdate = null;

        // Actualizar el contador de las column_value afectadas para que se sincronicen
        for (ColumnValue columnValueToUpdate : toUpdateColumnValues) {
            if (counterLastUpdate == null) {
                counterLastUpdate = columnValueToUpdate.getEntityDao(daoSession).getAndIncrementSyncCounter(columnValueToUpdate);
            }
            columnValueToUpdate.setPreventIncrementLocalCounterLastupdate(true);
            columnValueToUpdate.setCounterLastupdate(counterLastUpdate);
            columnValueToUpdate.update();
        }

        resetColumnConfigSkillList();
    }


    /**
     * Obtener las habilidades obtenidas via estandar y clave
     */
    public ArrayList<Skill> getDisplayableColumnConfigSkills() {

        // Direct skills come first, then skills reached through the column's standards that are
        // also skills of the group. Skills without acronym or colour are left out, and skills
        // sharing a displayable acronym appear once. The result is sorted by Skill.comparator.
        ArrayList<Skill> skillList = new ArrayList<>();

        ArrayList<String> addedSkillAcronyms = new ArrayList<>();
        for (ColumnConfigSkill columnConfigSkill : getColumnConfigSkillList()) {
            Skill skill = columnConfigSkill.getSkill();
            if (skill != null) {
                boolean hasAcronym = skill.getAcronym() != null;
                boolean hasColor = skill.getColor() != null;
                if (hasAcronym && hasColor) {
                    String acronymDisplayable = skill.getAcronymDisplayable();
                    if (!addedSkillAcronyms.contains(acronymDisplayable)) {
                        skillList.add(skill);
                        addedSkillAcronyms.add(acronymDisplayable);
                    }
                }
            }
        }

        List<GroupSkill> groupSkillList = getTab().getGroup().getGroupSkillList();
        List<Skill> groupSkills = new ArrayList<>();
        for (GroupSkill groupSkill : groupSkillList) {
            groupSkills.add(groupSkill.getSkill());
        }

        // Montamos el listado de skills que deben ser partícipes
        List<ColumnConfigStandard> columnConfigStandardList = getColumnConfigStandardList();
        for (ColumnConfigStandard columnConfigStandard : columnConfigStandardList) {
            Standard standard = columnConfigStandard.getStandard();
            if (standard != null) {
                List<StandardSkill> standardSkillList = standard.getStandardSkillList();
                for (StandardSkill standardSkill : standardSkillList) {
                    Skill skill = standardSkill.getSkill();
                    if (skill != null && groupSkills.contains(skill)) {
                        boolean hasAcronym = skill.getAcronym() != null;
                        boolean hasColor = skill.getColor() != null;
                        if (hasAcronym && hasColor) {
                            String acronymDisplayable = skill.getAcronymDisplayable();
                            if (!addedSkillAcronyms.contains(acronymDisplayable)) {
                                skillList.add(skill);
                                addedSkillAcronyms.add(acronymDisplayable);
                            }
                        }
                    }
                }
            }
        }

        Collections.sort(skillList, Skill.comparator);

        return skillList;
    }

    /**
     * Obtener la lista de standard haciendo el filtro necesario en la relación
     */

    public ArrayList<Standard> getDisplayableColumnConfigStandards() {
        // Standards linked to this column, nulls skipped, sorted by Standard.comparator.
        ArrayList<Standard> standardList = new ArrayList<>();

        List<ColumnConfigStandard> columnConfigStandardList = getColumnConfigStandardList();

        for (ColumnConfigStandard columnConfigStandard : columnConfigStandardList) {
            if (columnConfigStandard.getStandard() != null) {
                standardList.add(columnConfigStandard.getStandard());
            }
        }

        Collections.sort(standardList, Standard.comparator);

        return standardList;
    }

    public PlanningSectionActivity getPlanningSectionActivity() {
        // The first planning activity or null; the list is loaded once and cached.
        return getPlanningSectionActivityList().size() > 0 ? getPlanningSectionActivityList().get(0) : null;
    }

    /**
     * Applies this column's rounding mode and decimals to any value.
     */
    public static Double round(ColumnConfig columnConfig, Double value) {
        return NumberHelper.roundDouble(value, columnConfig.getRoundingMode(), columnConfig.getRoundingDecimal());
    }

    /**
     * Deletes every rubric mark of every value. The values themselves are kept.
     */
    public void removeRubricMarksFromColumnValues() {
        for (Iterator<ColumnValue> iterator = getColumnValueList().iterator(); iterator.hasNext(); ) {
            ColumnValue columnValue = iterator.next();
            for (Iterator<RubricMark> mIterator = columnValue.getRubricMarkList().iterator(); mIterator.hasNext(); ) {
                RubricMark rubricMark = mIterator.next();
                rubricMark.delete();
            }
        }
    }

    /*
     * Obtener el numero de hijos que tiene la columna
     */
    public static Integer getChildrenCount(ColumnConfig columnConfig) {
        // Counts all descendants of a category: two children, one of them a category with three
        // children, give 3 + 2 = 5. A column that is not a category gives 0.
        Integer childrenCount = 0;
        if (columnConfig.isCategoryColumn()) {

            for (ColumnConfig columnConfigIt : columnConfig.getColumnConfigList()) {
                childrenCount += getChildrenCount(columnConfigIt);
            }

            childrenCount += columnConfig.getColumnConfigList().size();
        }
        return childrenCount;
    }

    /*
     * Obtener el numero de niveles hijos que tiene la columna
     */
    public static Integer getChildrenLevels(ColumnConfig columnConfig) {
        // Depth of category nesting: a category of plain columns has 1, a category holding such a
        // category has 2, and a plain column has 0.
        Integer levels = 0;
        if (columnConfig.isCategoryColumn()) {
            for (ColumnConfig columnConfigIt : columnConfig.getColumnConfigList()) {
                Integer iterationChildrenLevels = getChildrenLevels(columnConfigIt);

                if (iterationChildrenLevels > levels) {
                    levels = iterationChildrenLevels;
                }
            }
            levels++;
        }
        return levels;
    }

    /*
     * Obtener el numero de padres que tiene la columna
     */
    public static Integer getParentsCount(ColumnConfig columnConfig) {
        // Number of ancestors, found by following parents upward.
        Integer parentsCount = 0;
        if (columnConfig.getParentColumnConfig() != null) {
            parentsCount = getParentsCount(columnConfig.getParentColumnConfig());
            parentsCount++;
        }
        return parentsCount;
    }

    /*
     * Obtener la lista de columnas en orden: cada padre seguido de sus hijos ordenados, de forma recursiva.
     */
    public static ArrayList<ColumnConfig> getSortedColumnsWithChildrenInsideParents(ColumnConfig columnConfig, boolean foldedVisibles, boolean hiddenVisibles) {
        // Pre-order walk: each column, then each child subtree in position order. A hidden column
        // drops its whole subtree unless hiddenVisibles is set; a folded column stays but drops
        // its descendants unless foldedVisibles is set.
        ArrayList<ColumnConfig> columnConfigList = new ArrayList<>();

        // Solo si el hidden visible o no esta oculta...
        if (hiddenVisibles || !columnConfig.isHidden()) {
            columnConfigList.add(columnConfig);

            if (foldedVisibles || !columnConfig.isFolded()) {
                for (ColumnConfig columnConfigChildren : columnConfig.getSortedColumnConfigChildren()) {
                    columnConfigList.addAll(getSortedColumnsWithChildrenInsideParents(columnConfigChildren, foldedVisibles, hiddenVisibles));
                }
            }
        }
        return columnConfigList;
    }

    /*
     * Obtiene el maximo de columnas validas para el grid en función del SDK
     */
    public static int getGridMaxColumns() {
        // Below JELLY_BEAN the limit is 160, below LOLLIPOP 250, otherwise 500.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return GROUP_DETAILS_GRID_MAX_COLUMNS_API_15;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_LOWER;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_HIGHER;
        } else {
            return 0;
        }
    }

    /**
     * Treats the change as not coming from a dependent column.
     */
    public void manageColumnValues(ColumnConfig columnConfig) {
        manageColumnValues(columnConfig, false);
    }

	// KEEP METHODS - put your custom methods here
    public void manageColumnValues(ColumnConfig columnConfigBeforeUpdate, boolean isTheCalculatedColumnAffectedByADependentColumn) {
        // Reacts to an edit by comparing with the copy taken before it; only the first matching
        // case runs. No copy means the values are created. A new or changed rubric removes old
        // marks and resets defaults. A column that became calculated, or changed mark type while
        // calculated, removes old rubric marks. Calculated to mark column clears per-value
        // formulas.
        if(columnConfigBeforeUpdate == null) {
            createRelatedColumnValues(daoSession);
        } else if (getRubricId() != null && !ObjectHelper.equals(getRubricId(), columnConfigBeforeUpdate.getRubricId())) {
            //Rubric has been added or changed
			if (columnConfigBeforeUpdate.getRubricId() != null) {
				removeRubricMarksFromColumnValues();
			}
			updateColumnValuesWithDefaults(daoSession);
		} else if (isCalculated() && (!columnConfigBeforeUpdate.isCalculated() || !ObjectHelper.equals(getMarkTypeId(), columnConfigBeforeUpdate.getMarkTypeId()))) {
			//Column has become calculated or its mark type has changed
			if (columnConfigBeforeUpdate.getRubricId() != null) {
				removeRubricMarksFromColumnValues();
			}
		} else if (getMarkTypeId() != null && !isCalculated() && columnConfigBeforeUpdate.isCalculated()) {
			//Column has changed from calculated to marks column.
			resetColumnValuesExtFormula(daoSession);

			// Values are reset to defaults for icon-list mark types or when the flag says a
			// dependent column caused the change.
			if (isTheCalculatedColumnAffectedByADependentColumn || getMarkType().getType() == MarkType.MARK_TYPE_ICON_TYPE) {
				updateColumnValuesWithDefaults(daoSession);
			}
		} else if (isCalculated() && getVirtualMarkTypeType() != columnConfigBeforeUpdate.getVirtualMarkTypeType()) {
		    //Formula method has been changed
            setFormula(getFunctionFormula(getFxMethodFromVirtualMarkTypeType(getVirtualMarkTypeType()), new ArrayList<ColumnConfigFxListItem>()));
            // A changed virtual type leaves an empty function formula, since the item list passed
            // is empty.
            update();
        } else if (getMarkTypeId() != null && !isCalculated() && columnConfigBeforeUpdate.getRubricId() != null) {
            if (columnConfigBeforeUpdate.getRubricId() != null) {
                removeRubricMarksFromColumnValues();
            }

            if (isTheCalculatedColumnAffectedByADependentColumn) {
                updateColumnValuesWithDefaults(daoSession);
            }
        } else if (getMarkTypeId() != null && !isCalculated() && columnConfigBeforeUpdate.getMarkTypeId() != null && !columnConfigBeforeUpdate.isCalculated() &&
                !ObjectHelper.equals(getMarkTypeId(),columnConfigBeforeUpdate.getMarkTypeId()) && isTheCalculatedColumnAffectedByADependentColumn) {
            //Marks column whose mark type has changed
            updateColumnValuesWithDefaults(daoSession);
        }
	}

	/**
	 * Only the base-difference category kind counts.
	 */
	public Boolean isBaseDependent() {
		Boolean baseDependent = false;

		if ((getVirtualMarkTypeType() !=null) && (getVirtualMarkTypeType() == VIRTUAL_MARK_TYPE_TYPE_CATEGORY_AVG_DIFF_BASE)) {
			baseDependent = true;
		}

		return baseDependent;
	}

	/**
	 * For 6.0-migrated groups: the group skill columns bound to this column's own skills and to
	 * the skills of its rubric rows. Other groups give an empty set.
	 */
	public static LinkedHashSet<ColumnConfig> groupSkillColumnConfigsThatUseColumnConfig(ColumnConfig columnConfig) {
		LinkedHashSet<ColumnConfig> columnConfigList = new LinkedHashSet<>();

		Group group = columnConfig.getTab().getGroup();

		if (group.isMigrated_6_0()) {
			//Add group skill columns of the column's own skills
			List<ColumnConfigSkill> columnConfigSkills = columnConfig.getColumnConfigSkillList();
			for (ColumnConfigSkill columnConfigSkill : columnConfigSkills) {
				for (GroupSkill groupSkill : columnConfig.getTab().getGroup().getGroupSkillList()) {
					if (groupSkill.getSkillId() == columnConfigSkill.getSkillId() && groupSkill.getColumnConfig() != null) {
						columnConfigList.add(groupSkill.getColumnConfig());
					}
				}
			}

			if (columnConfig.isRubricColumn()) {
				List<GroupSkill> groupSkillList = group.getGroupSkillList();
				for(RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
					for (RubricRowSkill rubricRowSkill : rubricRow.getRubricRowSkillList()) {
						Skill skill = rubricRowSkill.getSkill();
						Collection<GroupSkill> groupSkillCollection = Collections2.filter(
								groupSkillList,
								new Predicate<GroupSkill>() {
									@Override
									public boolean apply(GroupSkill groupSkill) {
										return groupSkill.getSkill().getId() == skill.getId()  && groupSkill.getColumnConfig() != null;
									}
								}
						);
						for(GroupSkill groupSkill : groupSkillCollection) {
							columnConfigList.add(groupSkill.getColumnConfig());
						}
					}
				}
			}
		}

		return columnConfigList;
	}

	/**
	 * For 6.0-migrated groups: group standard columns of this column's standards and of its rubric
	 * rows' standards, plus group skill columns of every skill those standards contain.
	 */
	public static LinkedHashSet<ColumnConfig> groupStandardColumnConfigsThatUseColumnConfig(ColumnConfig columnConfig) {
		LinkedHashSet<ColumnConfig> columnConfigList = new LinkedHashSet<>();

		Group group = columnConfig.getTab().getGroup();
		if (group.isMigrated_6_0()) {
			List<GroupStandard> groupStandardList = group.getGroupStandardList();
			List<GroupSkill> groupSkillList = group.getGroupSkillList();
			for (ColumnConfigStandard columnConfigStandard : columnConfig.getColumnConfigStandardList()) {
				Standard standard = columnConfigStandard.getStandard();
				Collection<GroupStandard> groupStandardCollection = Collections2.filter(
						groupStandardList,
						new Predicate<GroupStandard>() {
							@Override
							public boolean apply(GroupStandard groupStandard) {
								return groupStandard.getStandard().getId() == standard.getId() && groupStandard.getColumnConfig() != null;
							}
						}
				);

				for (GroupStandard groupStandard : groupStandardCollection) {
					columnConfigList.add(groupStandard.getColumnConfig());
				}

				for (StandardSkill standardSkill : standard.getStandardSkillList()) {
					Skill skill = standardSkill.getSkill();
					Collection<GroupSkill> groupSkillCollection = Collections2.filter(
							groupSkillList,
							new Predicate<GroupSkill>() {
								@Override
								public boolean apply(GroupSkill groupSkill) {
									return groupSkill.getSkill().getId() == skill.getId()  && groupSkill.getColumnConfig() != null;
								}
							}
					);

					for(GroupSkill groupSkill : groupSkillCollection) {
						columnConfigList.add(groupSkill.getColumnConfig());
					}
				}
			}

			if (columnConfig.isRubricColumn()) {
				for(RubricRow rubricRow : columnConfig.getRubric().getRubricRowList()) {
					for (RubricRowStandard rubricRowStandard : rubricRow.getRubricRowStandardList()) {

						Standard standard = rubricRowStandard.getStandard();
						Collection<GroupStandard> groupStandardCollection = Collections2.filter(
								groupStandardList,
								new Predicate<GroupStandard>() {
									@Override
									public boolean apply(GroupStandard groupStandard) {
										return groupStandard.getStandard().getId() == standard.getId()  && groupStandard.getColumnConfig() != null;
									}
								}
						);

						for(GroupStandard groupStandard : groupStandardCollection) {
							columnConfigList.add(groupStandard.getColumnConfig());
						}

						for (StandardSkill standardSkill : standard.getStandardSkillList()) {
							Skill skill = standardSkill.getSkill();
							Collection<GroupSkill> groupSkillCollection = Collections2.filter(
									groupSkillList,
									new Predicate<GroupSkill>() {
										@Override
										public boolean apply(GroupSkill groupSkill) {
											return groupSkill.getSkill().getId() == skill.getId()  && groupSkill.getColumnConfig() != null;
										}
									}
							);
							for(GroupSkill groupSkill : groupSkillCollection) {
								columnConfigList.add(groupSkill.getColumnConfig());
							}
						}
					}
				}
			}
		}

		return columnConfigList;
	}

	/**
	 * Group standard columns of this group whose standard is linked to this column, directly or
	 * through a row of its rubric; only for migrated groups.
	 */
	private LinkedHashSet<ColumnConfig> getDependentGroupStandardsColumnConfigs() {
		LinkedHashSet<ColumnConfig> dependentColumnConfigs = new LinkedHashSet<>();
		Group group = getTab().getGroup();

		if (group != null && group.isMigrated_6_0()) {
            String query = " INNER JOIN GROUP_STANDARD" +
                                " GS ON GS." + GroupStandardDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN COLUMN_CONFIG_STANDARD" +
                                " CCS  ON CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName +
                                " = GS." + GroupStandardDao.Properties.StandardId.columnName +
                            " WHERE " +
                                "GS." + GroupStandardDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName + " = '" + String.valueOf(getId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupStandardDao.Properties.Deleted.columnName + " = 0 AND " +
                                "CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";
            dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

            if (isRubricColumn()) {
				Rubric rubric = getRubric();
                query = " INNER JOIN GROUP_STANDARD" +
                            " GS ON GS." + GroupStandardDao.Properties.ColumnConfigId.columnName +
                            " = T." + ColumnConfigDao.Properties.Id.columnName +
                        " INNER JOIN RUBRIC_ROW_STANDARD" +
                            " RRS  ON RRS." + RubricRowStandardDao.Properties.StandardId.columnName +
                            " = GS." + GroupStandardDao.Properties.StandardId.columnName +
                        " INNER JOIN RUBRIC_ROW" +
                            " RR  ON RR." + RubricRowDao.Properties.Id.columnName +
                            " = RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName +
                        " WHERE " +
                            "GS." + GroupStandardDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                            "RR." + RubricRowDao.Properties.RubricId.columnName + " = '" + String.valueOf(rubric.getId()) + "' AND " +
                            "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                            "GS." + GroupStandardDao.Properties.Deleted.columnName + " = 0 AND " +
                            "RR." + RubricRowDao.Properties.Deleted.columnName + " = 0 AND " +
                            "RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0";
                dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());
			}
		}

        return dependentColumnConfigs;
    }

    /**
     * The group standard bound to this column, if any.
     */
    public GroupStandard getGroupStandard() {
        return daoSession.getGroupStandardDao().queryBuilder()
                .where(GroupStandardDao.Properties.ColumnConfigId.eq(id)).unique();
    }

	/**
	 * Applies only to migrated groups with skills or specific skills enabled. A group standard
	 * column feeds the group skill columns of its standard's skills. Any other column feeds the
	 * group skill columns of its own skills, of skills in its standards and of skills reached
	 * through its rubric rows.
	 */
	private LinkedHashSet<ColumnConfig> getDependentGroupSkillsColumnConfigs() {
		LinkedHashSet<ColumnConfig> dependentColumnConfigs = new LinkedHashSet<>();
		Group group = getTab().getGroup();

		String query;

		if (group != null && (group.hasSkillsEnabled() || group.getSpecificSkillsEnabled()) && group.isMigrated_6_0()) {

			if (isCalculatedGroupStandardColumn()) {
				//Column of a group standard: collect the group skill columns of that standard's skills
				List<GroupStandard> groupStandardList = daoSession.getGroupStandardDao().syncQueryBuilder()
						.where(GroupStandardDao.Properties.ColumnConfigId.eq(id)).list();
				if (groupStandardList != null && groupStandardList.size() > 0) {
                    query = " INNER JOIN GROUP_SKILL" +
                                " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN STANDARD_SKILL" +
                                " SS  ON SS." + StandardSkillDao.Properties.SkillId.columnName +
                                " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                            " WHERE " +
                                "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "SS." + StandardSkillDao.Properties.StandardId.columnName + " = '" + String.valueOf(groupStandardList.get(0).getStandardId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "SS." + ColumnConfigSkillDao.Properties.Deleted.columnName + " = 0";
                    dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());
				}
			} else {
                query = " INNER JOIN GROUP_SKILL" +
                            " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                            " = T." + ColumnConfigDao.Properties.Id.columnName +
                        " INNER JOIN COLUMN_CONFIG_SKILL" +
                            " CCS  ON CCS." + ColumnConfigSkillDao.Properties.SkillId.columnName +
                            " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                        " WHERE " +
                            "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                            "CCS." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName + " = '" + String.valueOf(getId()) + "' AND " +
                            "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                            "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                            "CCS." + ColumnConfigSkillDao.Properties.Deleted.columnName + " = 0";
                dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

                query = " INNER JOIN GROUP_SKILL" +
                            " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                            " = T." + ColumnConfigDao.Properties.Id.columnName +
                        " INNER JOIN STANDARD_SKILL" +
                            " SS  ON SS." + StandardSkillDao.Properties.SkillId.columnName +
                            " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                        " INNER JOIN COLUMN_CONFIG_STANDARD" +
                            " CCS  ON CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName +
                            " = SS." + StandardSkillDao.Properties.StandardId.columnName +
                        " WHERE " +
                            "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                            "CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName + " = '" + String.valueOf(getId()) + "' AND " +
                            "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                            "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                            "SS." + StandardSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                            "CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";
                dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

                if (isRubricColumn()) {
    				Rubric rubric = getRubric();
                    query = " INNER JOIN GROUP_SKILL" +
                                " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN RUBRIC_ROW_SKILL" +
                                " RRS  ON RRS." + RubricRowSkillDao.Properties.SkillId.columnName +
                                " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                            " INNER JOIN RUBRIC_ROW" +
                                " RR  ON RR." + RubricRowDao.Properties.Id.columnName +
                                " = RRS." + RubricRowSkillDao.Properties.RubricRowId.columnName +
                            " WHERE " +
                                "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "RR." + RubricRowDao.Properties.RubricId.columnName + " = '" + String.valueOf(rubric.getId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RRS." + RubricRowSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RR." + RubricRowDao.Properties.Deleted.columnName + " = 0";
                    dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());

                    query = " INNER JOIN GROUP_SKILL" +
                                " GS ON GS." + GroupSkillDao.Properties.ColumnConfigId.columnName +
                                " = T." + ColumnConfigDao.Properties.Id.columnName +
                            " INNER JOIN STANDARD_SKILL" +
                                " SS  ON SS." + StandardSkillDao.Properties.SkillId.columnName +
                                " = GS." + GroupSkillDao.Properties.SkillId.columnName +
                            " INNER JOIN RUBRIC_ROW_STANDARD" +
                                " RRS  ON RRS." + RubricRowStandardDao.Properties.StandardId.columnName +
                                " = SS." + StandardSkillDao.Properties.StandardId.columnName +
                            " INNER JOIN RUBRIC_ROW" +
                                " RR  ON RR." + RubricRowDao.Properties.Id.columnName +
                                " = RRS." + RubricRowStandardDao.Properties.RubricRowId.columnName +
                            " WHERE " +
                                "GS." + GroupSkillDao.Properties.GroupId.columnName + " = '" + String.valueOf(group.getId()) + "' AND " +
                                "RR." + RubricRowDao.Properties.RubricId.columnName + " = '" + String.valueOf(rubric.getId()) + "' AND " +
                                "T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0 AND " +
                                "GS." + GroupSkillDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RRS." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0 AND " +
                                "RR." + RubricRowDao.Properties.Deleted.columnName + " = 0";
                    dependentColumnConfigs.addAll(daoSession.getColumnConfigDao().queryRawCreate(query).list());
                }
            }
		}

        return dependentColumnConfigs;
	}

	/**
	 * Deletes each column and collects the columns that must be recalculated, then recalculates
	 * each collected column once at the end.
	 */
	public static void RemoveRecalculatingDependentsFromColumnConfigs(List<ColumnConfig> columnConfigs) {
		// Deletes the columns and recalculates the columns that depend on them.
		LinkedHashSet<ColumnConfig> dependentColumns = new LinkedHashSet<>();

		for (ColumnConfig columnConfig : columnConfigs) {
			LinkedHashSet<ColumnConfig> dependentColumnsOfRemovedColumn = new LinkedHashSet<>();

			Boolean isColumnDependentFromParent = columnConfig.getParentColumnConfig() != null;

			// A column linked to skills or standards is a base column; its dependents are gathered
			// before deletion while the links still exist.
			Boolean isBaseColumn = columnConfig.getColumnConfigSkillList().size() > 0 || columnConfig.getColumnConfigStandardList().size() > 0;

			if (isBaseColumn) {
				dependentColumnsOfRemovedColumn.addAll(columnConfig.getDependentColumnConfigListWithSmartSort());
			}
			// Removing the column from its parent's formula has to wait until after the delete, so
			// the rebuilt formula no longer lists it.
			columnConfig.delete();

			if (isColumnDependentFromParent) {
				//Parent category formula must be updated
				columnConfig.getParentColumnConfig().updateCategoryColumnFormula();
			}

			dependentColumnsOfRemovedColumn.addAll(columnConfig.getDependentColumnConfigListWithSmartSort());
			// Dependents found after deletion are kept only for assistance tabs, category children
			// and base columns.
			if (columnConfig.getTab().isAssistance() || isColumnDependentFromParent || isBaseColumn) {
				dependentColumns.addAll(dependentColumnsOfRemovedColumn);
			}
		}
		for (ColumnConfig dependentColumn : dependentColumns) {
			dependentColumn.updateColumnValuesForcingRecalculation();
		}
	}

	/**
	 * Reloads the external list on every call so recently linked sources are seen.
	 */
	private Boolean hasExternalType(Integer externalType) {
		Boolean hasExternalType = false;
		resetColumnConfigExternalList();
		List<ColumnConfigExternal> columnConfigExternalList = getColumnConfigExternalList();
		if (columnConfigExternalList != null) {
			for(ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
				if (columnConfigExternal.getType().equals(externalType)){
					hasExternalType = true;
					break;
				}
			}
		}
		return hasExternalType;
	}

	private ColumnConfigExternal getExternalByType(Integer externalType) {
		resetColumnConfigExternalList();
		List<ColumnConfigExternal> columnConfigExternalList = getColumnConfigExternalList();
		if (columnConfigExternalList != null) {
			for(ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
				if (columnConfigExternal.getType().equals(externalType)){
					return columnConfigExternal;
				}
			}
		}
		return null;
	}

	/**
	 * Reads only the cached list without loading it, so it returns null until the list has been
	 * loaded elsewhere.
	 */
	public String getExternalLink(Integer external) {
		if (columnConfigExternalList != null) {
			for (ColumnConfigExternal columnConfigExternal: columnConfigExternalList) {
				if (columnConfigExternal.getType().equals(external)){
					return columnConfigExternal.getExternalLink();
				}
			}
		}
		return null;
	}

	/**
	 * Inserts four background ranges that tile 0 to 10 as [0,5), [5,7), [7,9) and [9,10], at
	 * positions 0 to 3. Existing ranges are not removed.
	 */
	public void setDefaultStandardSkillsRangeColorList() {
		ColorRangeDao colorRangeDao = daoSession.getColorRangeDao();
		resetColorRangeList();

		ColorRange colorRange0 = new ColorRange();
		colorRange0.setPosition(0);
		colorRange0.setFromValue((double) 0);
		colorRange0.setFromIncluded(true);
		colorRange0.setToValue((double) 5);
		colorRange0.setToIncluded(false);
		colorRange0.setColor("ffe5e6");
		colorRange0.setIsBackgroundColor(true);
		colorRange0.setColumnConfig(this);

		colorRangeDao.insert(colorRange0);

		ColorRange colorRange1 = new ColorRange();
		colorRange1.setPosition(1);
		colorRange1.setFromValue((double) 5);
		colorRange1.setFromIncluded(true);
		colorRange1.setToValue((double) 7);
		colorRange1.setToIncluded(false);
		colorRange1.setColor("fdf1d9");
		colorRange1.setIsBackgroundColor(true);
		colorRange1.setColumnConfig(this);

		colorRangeDao.insert(colorRange1);

		ColorRange colorRange2 = new ColorRange();
		colorRange2.setPosition(2);
		colorRange2.setFromValue((double) 7);
		colorRange2.setFromIncluded(true);
		colorRange2.setToValue((double) 9);
		colorRange2.setToIncluded(false);
		colorRange2.setColor("ffffd9");
		colorRange2.setIsBackgroundColor(true);
		colorRange2.setColumnConfig(this);

		colorRangeDao.insert(colorRange2);

		ColorRange colorRange3 = new ColorRange();
		colorRange3.setPosition(3);
		colorRange3.setFromValue((double) 9);
		colorRange3.setFromIncluded(true);
		colorRange3.setToValue((double) 10);
		colorRange3.setToIncluded(true);
		colorRange3.setColor("eaf5df");
		colorRange3.setIsBackgroundColor(true);
		colorRange3.setColumnConfig(this);

		colorRangeDao.insert(colorRange3);
	}

    /**
     * Any virtual type other than the four handled here, including the category kinds, maps to
     * FX_AVERAGE.
     */
    public static int getFxMethodFromVirtualMarkTypeType (int columnConfigType) {
	    int method = FX_AVERAGE;

	    switch (columnConfigType) {
            case VIRTUAL_MARK_TYPE_TYPE_FX_WEIGHTED_AVERAGE:
                method = FX_WEIGHTED_AVERAGE;
		        break;
            case VIRTUAL_MARK_TYPE_TYPE_FX_MAX:
                method = FX_MAX;
		        break;
            case VIRTUAL_MARK_TYPE_TYPE_FX_MIN:
                method = FX_MIN;
                break;
            case VIRTUAL_MARK_TYPE_TYPE_FX_SUM:
                method = FX_SUM;
                break;
        }

	    return method;
    }
}
