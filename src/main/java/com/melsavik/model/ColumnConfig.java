package com.melsavik.model;
import android.view.View;

import androidx.core.util.Pair;
import com.melsavik.synchronization.Shareable;
import com.google.gson.annotations.SerializedName;
import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * greenDAO entity for one column of a tab. It holds lazily resolved to-one links to its tab, mark
 * type, rubric and parent column config, plus a to-many list of column configs queried by this id.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {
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
     * Same expression as FX_SUM_PATTERN. Group 1 captures the reference inside "[C-...]" up to the
     * first "]".
     */
    private static final String FX_AVERAGE_PATTERN = "\\[C-(.*?)\\]";
    public static final String FX_WEIGHTED_AVERAGE_KEY = "FX-WAVG";
    /**
     * Matches a column reference with its weight, such as "[C-abc]:[-1.5]", where group 1 is "abc"
     * and group 2 is "-1.5". The reference stops at the first "]". The weight needs at least one
     * digit before any decimal point, so "[.5]" does not match but "[2.]" does.
     */
    public static final String FX_WEIGHTED_AVERAGE_PATTERN = "\\[C-(.*?)\\]:\\[(-?\\d+(\\.\\d*)?)\\]";
    private static final String FX_SUM_PATTERN = "\\[C-(.*?)\\]";
    /**
     * The weight part of FX_WEIGHTED_AVERAGE_PATTERN on its own, with group 1 as the number.
     */
    private static final String WEIGHT_PATTERN = "\\[(-?\\d+(\\.\\d*)?)\\]";
    public static final int FX_MAX = 4;
    public static final String FX_MAX_KEY = "FX-MAX";
    public static final int FX_MIN = 5;
    public static final String FX_MIN_KEY = "FX-MIN";
    public static final int FX_SUM = 3;
    public static final String FX_SUM_KEY = "FX-SUM";
    public static final String FX_IF = "FX-IF";
    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_HIGHER = 500;
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_15 = 160;
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_LOWER = 250;
    private Long id;
    private Boolean addAverageRow;
    private String color;
    private String defaultValue;

    private Double defaultNumericValue;
    private String formula;
    private Boolean hidden;
    private Boolean isCalculatedColumn;
    private Integer position;
    private String subtitle1;
    private String subtitle2;
    private String title;
    private Double width;
    private NonUTCDate assistanceDate;
    private Boolean isAssistance = false;
    private Long markTypeId;
    /**
     * A primitive, so a column always has a tab id. The no-argument constructor leaves it at 0.
     */
    private long tabId;
    private Integer roundingMode;
    private Integer roundingDecimal;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private Date updatedAt;
    /**
     * Gson reads and writes this field under the snake_case name. Only the three annotated fields
     * are renamed this way.
     */
    @SerializedName("use_rounded_value_in_formula")
    private Boolean useRoundedValueInFormula;
    @SerializedName("positive_negative_interval")
    private Double positiveNegativeInterval;
    private NonUTCDate calculatedAttendanceStartDate;
    private NonUTCDate calculatedAttendanceEndDate;
    private Double calculatedAttendanceMinValue;
    private Double calculatedAttendanceMaxValue;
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
    private List<ColumnConfig> columnConfigList;
    private Integer virtualMarkTypeType;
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
    private MarkType markType;
    private String markTypeGuid;
    private Tab tab;
    private String tabGuid;
    private Rubric rubric;
    private String rubricGuid;
    private ColumnConfig columnConfig;
    private String parentColumnConfigGuid;
    private List<ColumnConfigExternal> columnConfigExternalList;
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
     * Views are transient, as are daoSession and myDao, so Java serialization leaves them out. On
     * a deserialized instance, any relation getter that has to load from the database throws until
     * __setDaoSession is called again.
     */
    private transient View view;
    private transient View skillsSubheaderView;
    private transient View standardsSubheaderView;
    private transient View categoryHeaderView;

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
        // Non-null dates are stored as NonUTCDate and a null argument stays null. The two
        // attendance dates below follow the same rule.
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
        // Only this constructor defaults type to 0 and isLocked to false. The no-argument and
        // id-only constructors leave both null.
        this.type = (typeValue != null) ? (int) typeValue : 0;
        this.isLocked = (isLocked != null) ? isLocked : false;
        this.lockStartDate = lockStartDate;
        this.parentColumnConfigId = parentColumnConfigId;
        this.folded = folded;
        this.visibility = visibility;
        this.quizGuid = quizGuid;
    }

    public ColumnConfig() {
    }

    public ColumnConfig(Long id) {
        this.id = id;
    }

    /**
     * Passing null clears both the session and myDao. After that, relation getters that need a
     * load throw DaoException.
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
        // tabId is a primitive, so the key is never null. The tab is loaded again whenever tabId
        // has changed since the last resolution. The load runs outside the lock, so two threads
        // may both load, and the last assignment wins.
        long __key = this.tabId;
        if (tab__resolvedKey == null || !tab__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            TabDao targetDao = daoSession.getTabDao();
            Tab tabNew = targetDao.load(__key);
            synchronized (this) {
                tab = tabNew;
                tab__resolvedKey = __key;
            }
        }
        return tab;
    }

    /**
     * tabId is a primitive backed by a not-null column, so a null tab is rejected instead of
     * cleared. The id and resolved key are set together so the next getTab returns this object
     * without a load.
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
     * Passing null clears markTypeId too. The resolved key is kept equal to the id so no reload
     * follows a non-null set.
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
        // Unlike getTab, the key here may be null. A null rubricId leaves rubric__resolvedKey null
        // as well, so every call goes back to the DAO for as long as rubricId stays null.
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

    /**
     * Passing null clears rubricId. Because the resolved key then becomes null too, the next
     * getRubric goes to the DAO again.
     */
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
        // Same resolution as getRubric, keyed by parentColumnConfigId. A column without a parent
        // repeats the DAO load on each call.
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

    /**
     * Passing null clears parentColumnConfigId. As with the rubric, the next getColumnConfig then
     * reloads.
     */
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
        if (columnConfigList == null) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            ColumnConfigDao targetDao = daoSession.getColumnConfigDao();
            List<ColumnConfig> columnConfigListNew = targetDao._queryColumnConfig_ColumnConfigList(id);
            synchronized (this) {
                // The query runs outside the lock. This second check keeps a list that another
                // thread stored first, so all callers end up sharing one list instance.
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
        // The list is dropped, not cleared, so callers still holding the old instance keep its
        // contents.
        columnConfigList = null;
    }

    private static ArrayList<ColumnConfig> getNonAssistanceColumnConfigList(DaoSession daoSession) {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        // queryRawCreate prepends a select of all column-config columns with that table aliased as
        // T, so this string starts at the join. A tab whose IsAssistance is NULL counts as
        // non-assistance, but a row whose Deleted is NULL is excluded, since NULL = 0 is not true
        // in SQL.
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
        // Copies the query result into an ArrayList to match the return type.
        return new ArrayList<>(queryColumnConfig.list());
    }

    /**
     * Loads every matching column config and counts them in memory.
     */
    public static int getNonAssistColumnConfigCount(DaoSession daoSession) {
        return getNonAssistanceColumnConfigList(daoSession).size();
    }

    /**
     * Maps each group id to its title and the number of its non-deleted columns in non-deleted,
     * non-assistance tabs. For three columns, two in group 5 and one in group 8, the result is {5:
     * (title of 5, 2), 8: (title of 8, 1)}. The result is a HashMap, so it has no iteration order.
     */
    public static Map<Long, Pair<String, Integer>> getNonAssistColumnConfigOrderedByGroup(DaoSession daoSession) {
        Map<Long, Pair<String, Integer>> results = new HashMap<>();

        ArrayList<ColumnConfig> columnConfigList = getNonAssistanceColumnConfigList(daoSession);

        Group group;
        // Pair is immutable, so each further column in a group replaces the entry with a new Pair
        // whose count is one higher, and the title is read from the group again. Every column
        // resolves its tab through getTab, which throws if the entity is not attached to a
        // session.
        for (ColumnConfig columnConfig : columnConfigList) {
            group = columnConfig.getTab().getGroup();
            if (results.get(group.getId()) == null) {
                results.put(group.getId(), new Pair<>(
                        group.getTitle(), 1
                ));
            } else {
                results.put(group.getId(), new Pair<>(
                        group.getTitle(),
                        results.get(group.getId()).second + 1
                ));
            }
        }

        return results;
    }
}
