package com.melsavik.model;
import com.melsavik.synchronization.Shareable;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Strings;
import com.google.gson.annotations.SerializedName;
import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Entity stored through ColumnConfigDao and exchanged through Synchronization. It is Serializable
 * while its DAO references stay transient.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {

    /**
     * transient keeps the session and DAO out of Java serialization and Gson output, so a
     * deserialised instance stays detached until it is attached again.
     */
    private transient DaoSession daoSession;
    private transient ColumnConfigDao myDao;

    private Long id;

    private Boolean isCalculatedColumn;

    private String formula;

    private String defaultValue;
    private Double defaultNumericValue;

    private Boolean addAverageRow;

    /**
     * The JSON key differs from the field name, so the field can be renamed only while this
     * annotation keeps the key unchanged.
     */
    @SerializedName("positive_negative_interval")
    private Double positiveNegativeInterval;
    private Integer roundingMode;
    private Integer roundingDecimal;

    private Double width;

    private String color;
    private Boolean hidden;
    private String title;
    private String subtitle1;
    private String subtitle2;
    private Integer position;
    private Boolean isAssistance;

    private Boolean showMaxValue;
    @SerializedName("use_conditional_value_in_formula")
    private Boolean useConditionalValueInFormula;
    @SerializedName("use_rounded_value_in_formula")
    private Boolean useRoundedValueInFormula;
    private Integer type;

    private Boolean isLocked;
    private Date lockStartDate;

    // KEEP FIELDS - put your custom fields here
    private Boolean folded;
    private Integer visibility;
    private String quizGuid;
    // KEEP FIELDS END

    @Override
    public boolean equals(Object obj) {

        // The instanceof test rejects null before any getter runs. Identity is checked only
        // afterwards.
        if (!(obj instanceof ColumnConfig)) {
            return false;
        } else if (obj == this) {
            return true;
        }

        ColumnConfig columnConfig = (ColumnConfig) obj;

        // Two unsaved configs with null ids can still compare equal when every other compared
        // field matches.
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
        // Colours compare ignoring case, so "FF0000" equals "ff0000". All other strings in this
        // method are case-sensitive.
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
        // A null or zero markTypeId here matches only a null markTypeId on the other side. Any
        // other id must be equal.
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
        // A null rounding decimal and a zero one count as the same on either side, so a config
        // normalised from null to 0 still equals its unnormalised copy. Example: null here against
        // 0 there gives true, while 2 here against 0 there gives false.
        Boolean roundingDecimalEquals = (getRoundingDecimal() != null
                && !getRoundingDecimal().equals(0))
                        ? getRoundingDecimal().equals(columnConfig.getRoundingDecimal())
                        : columnConfig.getRoundingDecimal() == null || columnConfig.getRoundingDecimal().equals(0);
        // Same rule as the rounding decimal: null and 0 are interchangeable on both sides, and any
        // other mode must match exactly.
        Boolean roundingModeEquals = (getRoundingMode() != null
                && !getRoundingMode().equals(0))
                        ? getRoundingMode().equals(columnConfig.getRoundingMode())
                        : columnConfig.getRoundingMode() == null || columnConfig.getRoundingMode().equals(0);
        Boolean rubricIdEquals = getRubricId() == null ? columnConfig.getRubricId() == null
                : getRubricId().equals(columnConfig.getRubricId());
        Boolean showMaxValueEquals = getShowMaxValue() == null ? columnConfig.getShowMaxValue() == null
                : getShowMaxValue().equals(columnConfig.getShowMaxValue());
        // Subtitles and the title treat null and the empty string as one value, so "" against null
        // is equal. Any other text must match case-sensitively.
        Boolean subtitle1Equals = Strings.isNullOrEmpty(getSubtitle1())
                ? Strings.isNullOrEmpty(columnConfig.getSubtitle1())
                : getSubtitle1().equals(columnConfig.getSubtitle1());
        Boolean subtitle2Equals = Strings.isNullOrEmpty(getSubtitle2())
                ? Strings.isNullOrEmpty(columnConfig.getSubtitle2())
                : getSubtitle2().equals(columnConfig.getSubtitle2());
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

        // Every field listed must match. quizGuid and the assistance date are not compared, though
        // clone copies both.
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
     * id and guid are not copied, so the result is a new unsaved entity, and equals against a
     * saved source is false because the ids differ. A null type becomes 0, a null isLocked becomes
     * false, and showMaxValue() is used instead of the raw field. The copy can therefore hold
     * defaults the source lacked, and a null type in the source already makes typeEquals false.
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
     * This is an unchecked cast, so the caller's S must be the ColumnConfigDao type or a
     * ClassCastException follows at the use site.
     */
    @Override
    public <S extends AdditioBaseDao<ColumnConfig, Long>> S getEntityDao(
            DaoSession session) {
        return (S) session.getColumnConfigDao();
    }

    /**
     * daoSession is used directly, so the config must be attached or this throws a
     * NullPointerException. FileRelations are found by TYPE_COLUMN_CONFIG and this config's guid,
     * not by its id.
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
     * Each reset call drops the cached to-many list, so the getter after it reloads from the
     * database instead of iterating a stale list. Unlike the hard delete, this pass also deletes
     * the ColumnConfigs returned by getColumnConfigList.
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
     * The order is integrity review, then relationships, then the row itself, then recalculation.
     * Values are recomputed only after myDao.resurrect has restored this config.
     */
    public void resurrect(boolean skipResurrectRelationships) {
        // Failing before any other step means nothing is restored for a config that is not
        // attached to a DAO.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }

        reviewIntegrity();

        // Passing true skips the relationship pass so a caller can restore relationships
        // separately, for example through resurrectRelationshipsV2.
        if (!skipResurrectRelationships) {
            resurrectRelationships();
        }

        myDao.resurrect(this);

        if (isCalculated()) {
            updateColumnValuesForcingRecalculation();
        }

        // Dependent columns are refreshed whether or not this column is calculated.
        updateColumnValuesOfDependentColumnConfigListWithSmartSort();
    }

    /**
     * This pass restores only ColorRanges, ValueRanges and ColumnConfigExternals, with no counter
     * filter. ColumnValues, skills, standards, FileRelations and the PlanningSectionActivity are
     * left as they are.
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
     * Related rows are picked by counterLastupdate >= the threshold. Example: a threshold of 40
     * selects rows at 40 and 41 but not 39.
     */
    public void resurrectRelationshipsV2(Integer counterLastupdateParam) {
        Integer counterLastupdate = counterLastupdateParam;
        if (counterLastupdate == null) {
            // With no threshold from the caller, this column's own counter is used for its direct
            // relationships.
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
            // Each value is restored before its own relationships, and only values at or past the
            // threshold are visited.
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
            // This query does not filter on Deleted, so every range at or past the threshold is
            // passed to resurrect(), deleted or not. ValueRanges and FileRelations are fetched the
            // same way. The skill, standard, planning and external queries below take only Deleted
            // == 1 rows.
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
     * This delegates straight to Synchronization, so paging and filtering follow its
     * getColumnConfigList.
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
     * Each fetched config is normalised before it is returned. The changes are made only on the
     * returned objects; nothing here saves them.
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
            // Only non-calculated configs whose mark type has type 6 receive a default interval of
            // 1.0, and only when none is set.
            if (!columnConfig.isCalculated() && columnConfig.getMarkType() != null
                    && columnConfig.getMarkType().getType() == 6) {
                if (columnConfig.getPositiveNegativeInterval() == null) {
                    columnConfig.setPositiveNegativeInterval(1D);
                }
            }

            // Null rounding mode and decimal become 0, which equals treats the same as null, so
            // comparisons with stored rows are unaffected.
            columnConfig.setRoundingMode(columnConfig.getRoundingMode() != null ? columnConfig.getRoundingMode() : 0);
            columnConfig.setRoundingDecimal(
                    columnConfig.getRoundingDecimal() != null ? columnConfig.getRoundingDecimal() : 0);
            // The boolean flags are replaced with the values their accessor methods return, so the
            // list never carries the raw stored values for them.
            columnConfig.setShowMaxValue(columnConfig.showMaxValue());
            columnConfig.setUseConditionalValueInFormula(columnConfig.useConditionalValueInFormula());
            columnConfig.setUseRoundedValueInFormula(columnConfig.useRoundedValueInFormula());
        }

        return entityListByCounterLastupdate;

    }

    /**
     * A null id means the row has never been inserted. Otherwise the existing row is updated by
     * its id.
     */
    @Override
    public void insertOrUpdate(DaoSession daoSession) {
        if (this.id != null) {
            daoSession.getColumnConfigDao().update(this);
        } else {
            daoSession.getColumnConfigDao().insert(this);
        }
    }

}
