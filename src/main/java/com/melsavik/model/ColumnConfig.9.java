package com.melsavik.model;

import com.melsavik.adapter.ColumnConfigFxListItem;
import com.melsavik.helper.formula.CategoryFormula;
import com.melsavik.synchronization.Shareable;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import de.greenrobot.dao.DaoException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {
    private List<ColorRange> colorRangeList;
    private ColumnConfig columnConfig;
    private List<ValueRange> valueRangeList;
    private String guid;
    private Integer type;

    /**
     * Used to resolve relations
     */
    private transient DaoSession daoSession;

    /**
     * Builds the formula a category column should hold for the given children. A non-category
     * column, or a type not listed below, gets its stored formula back unchanged. Types 20, 21, 23
     * and 27 build a function over all children, type 24 always yields null, and type 22 rebuilds
     * a weighted formula.
     */
    public String getCategoryColumnFormulaWithChildren(List<ColumnConfig> columnsConfigChildren) {

        String formula = getFormula();

        if (isCategoryColumn()) {

            switch (getVirtualMarkTypeType()) {
                case 20:
                case 21:
                case 23:
                case 27:
                    formula = null;

                    // With no children the result stays null rather than an empty function call.
                    if (columnsConfigChildren.size() > 0) {
                        String virtualMarkFuncionTypeStr;

                        if (getVirtualMarkTypeType() == 23) {
                            virtualMarkFuncionTypeStr = "FX-SUM(";
                        } else if (getVirtualMarkTypeType() == 27) {
                            virtualMarkFuncionTypeStr = "FX-AVGDFB(";
                        } else if (getVirtualMarkTypeType() == 20) {
                            virtualMarkFuncionTypeStr = "FX-AVG(";
                        } else {
                            virtualMarkFuncionTypeStr = "FX-AVGAW(";
                        }

                        // Each child adds "[C-guid];". For type 23 with children g1 and g2 this
                        // gives "FX-SUM([C-g1];[C-g2];", which is then trimmed to
                        // "FX-SUM([C-g1];[C-g2])". The order of the child list is the order in the
                        // formula.
                        for (ColumnConfig children : columnsConfigChildren) {
                            virtualMarkFuncionTypeStr = String.format("%s[C-%s];", virtualMarkFuncionTypeStr, children.guid);
                        }

                        // Drop the trailing separator and close the function
                        formula = virtualMarkFuncionTypeStr.substring(0, virtualMarkFuncionTypeStr.length() - 1) + ")";
                    }
                    break;
                case 24:
                    formula = null;
                    break;
                case 22:
                    // A null stored formula is parsed as "" so the weights read back as an empty
                    // list.
                    ArrayList<ColumnConfigFxListItem> weightedColumnConfigList = getWeightedColumnConfigsFromFormula(
                            daoSession, formula == null ? "" : formula);

                    Double uniqueWeight = null;
                    Boolean allWeightAreEquals = true;
                    // The loop stops at the first weight that differs from the one before it. An
                    // empty or one-item list leaves allWeightAreEquals true. Weights 50 and 50
                    // count as equal; 30 and 70 do not.
                    for (int i = 0; i < weightedColumnConfigList.size() && allWeightAreEquals; i++) {
                        ColumnConfigFxListItem columnConfig = weightedColumnConfigList.get(i);

                        if (uniqueWeight != null
                                && uniqueWeight.compareTo(columnConfig.getAsPercent()) != 0) {
                            allWeightAreEquals = false;
                        }
                        uniqueWeight = columnConfig.getAsPercent();
                    }

                    ArrayList<ColumnConfigFxListItem> newColumnConfigList = new ArrayList<ColumnConfigFxListItem>();
                    // Double division, so an empty child list raises no exception. In that case
                    // the loop below never runs and this value is never read. With 3 children each
                    // gets 33.33...; with 4 children each gets 25.
                    final double uniformWeight = (double) 100 / (double) columnsConfigChildren.size();
                    for (ColumnConfig columnConfig : columnsConfigChildren) {
                        double realWeight = 0d;
                        Optional<ColumnConfigFxListItem> theOne = Iterables.tryFind(weightedColumnConfigList,
                                new Predicate<ColumnConfigFxListItem>() {
                                    @Override
                                    public boolean apply(ColumnConfigFxListItem columnConfigItemWeight) {
                                        String guid2 = columnConfigItemWeight.getGuid();
                                        String guid1 = columnConfig.getGuid();
                                        // A child's guid must not be null, or equals throws here.
                                        return guid1.equals(guid2);
                                    }
                                });

                        ColumnConfigFxListItem columnConfigItemWeight = null;
                        if (theOne.isPresent()) {
                            columnConfigItemWeight = theOne.get();
                        }

                        // With equal weights every child gets the uniform share, including
                        // children that are new to the formula. Otherwise each child keeps its
                        // parsed percent, and a child not found in the old formula gets 0.
                        if (allWeightAreEquals) {
                            realWeight = uniformWeight;
                        } else {
                            if (columnConfigItemWeight != null) {
                                realWeight = columnConfigItemWeight.getAsPercent();
                            }

                        }

                        newColumnConfigList.add(ColumnConfigFxListItem.convertColumnConfig(columnConfig, realWeight));

                    }

                    // The last argument is true only when the existing fx type is 6.
                    formula = getFunctionFormula(getFxTypeFromOnlyOneFxFormula(), newColumnConfigList, getFxTypeFromOnlyOneFxFormula() == 6 ? true : false);

                    break;
            }
        }

        return formula;
    }

    /**
     * Rebuilds the category formula from the sorted child columns
     */
    public void updateCategoryColumnFormula() {
        // The cached child list is dropped so newly added or removed children are seen.
        resetColumnConfigList();
        String newFormula = getCategoryColumnFormulaWithChildren(getSortedColumnConfigChildren());
        // Nothing is written or recalculated when the formula is unchanged, which avoids a cascade
        // of updates over all dependents.
        if (!CategoryFormula.equals(getFormula(), newFormula)) {
            setFormula(newFormula);
            // The new formula is persisted before values are recalculated.
            update();
            // Each value is pointed at this instance so the recalculation reads the new formula.
            for (ColumnValue columnValue : getColumnValueList()) {
                columnValue.setColumnConfig(this);
            }

            // This column's values must be recalculated before its dependents, because the
            // dependents read them.
            updateColumnValuesForcingRecalculation();

            updateColumnValuesOfDependentColumnConfigListWithSmartSort();
        }
    }

    /**
     * Recalculates values according to the attendance mark type. A missing mark type, a null type,
     * or any type other than 8 or 9 only refreshes the representation. Type 7 ends the same way
     * through resultFromCalculatedAttendanceDefault.
     */
    private void updateColumnValuesForcingRecalculationFromCalculatedAttendance(Boolean updateInBD) {
        MarkType markType = getMarkType();
        if (markType == null || markType.getType() == null) {
            updateColumnValueRepresentation(updateInBD);
            return;
        }

        if (markType.getType().equals(7)) {
            resultFromCalculatedAttendanceDefault(updateInBD);
        } else if (markType.getType().equals(8)) {
            resultFromCalculatedAttendancePercent(updateInBD);
        } else if (markType.getType().equals(9)) {
            resultFromCalculatedAttendanceCount(updateInBD);
        } else {
            updateColumnValueRepresentation(updateInBD);
        }
    }

    /**
     * Values are written only when updateInBD is true; otherwise only the in-memory representation
     * changes.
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
     * Returns new objects carrying only icon, name and numeric value. The list is empty when no
     * options are stored or the JSON yields none.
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
     * Dependent columns are recalculated first, then external values. Each external value also
     * cascades to its own dependents.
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
     * This overload does not write the recalculated values.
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
        return getColumnConfigsFromFormula(daoSession, getFormula(), true, false);
    }

    /**
     * Throws DaoException when the entity is detached. Both the start date and the end date must
     * be set, since their getTime is taken. The query selects non-deleted attendance columns in
     * this column's group whose assistance date lies within the range, both ends included, and
     * compares those dates as epoch milliseconds.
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

        // A column can be matched by more than one query; the set keeps one entry in first-found
        // order.
        LinkedHashSet<ColumnConfig> listWithNoRepeats = new LinkedHashSet<ColumnConfig>();

        // Columnas que tiene directamente el estándard
        Tab tab = getTab();
        GroupStandard groupStandard = daoSession.getGroupStandardDao().queryBuilder()
                .where(GroupStandardDao.Properties.GroupId.eq(tab.getGroupId()), GroupStandardDao.Properties.ColumnConfigId.eq(getId()))
                .build()
                .unique();

        if (groupStandard != null) {
            // Columnas directas
            String query1 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN COLUMN_CONFIG_STANDARD CCS ON T."
                    + ColumnConfigDao.Properties.Id.columnName + " = CCS." + ColumnConfigStandardDao.Properties.ColumnConfigId.columnName
                    + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId()
                    + "' AND CCS." + ColumnConfigStandardDao.Properties.StandardId.columnName + " = '" + groupStandard.getStandardId() + "'"
                    + " AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND CCS." + ColumnConfigStandardDao.Properties.Deleted.columnName + " = 0";
            // Columns linked to the standard directly are added first, then columns whose rubric
            // rows carry the standard.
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

        // Collects, without duplicates and in query order, four groups of columns: columns linked
        // to the skill directly, columns linked to standards containing the skill, columns with
        // rubric rows carrying the skill, and columns with rubric rows carrying such standards.
        // Only non-deleted links and rows are counted.
        LinkedHashSet<ColumnConfig> listWithNoRepeats = new LinkedHashSet<ColumnConfig>();

        // Columnas que tiene directamente el descriptor
        Tab tab = getTab();
        GroupSkill groupSkill = daoSession.getGroupSkillDao().queryBuilder()
                .where(GroupSkillDao.Properties.GroupId.eq(tab.getGroupId()), GroupSkillDao.Properties.ColumnConfigId.eq(getId()))
                .build()
                .unique();

        // Returns an empty list when no group skill is linked to this column in its group.
        if (groupSkill != null) {
            // Columnas directas
            String query1 = " INNER JOIN TAB TB ON T." + ColumnConfigDao.Properties.TabId.columnName
                    + " = TB." + TabDao.Properties.Id.columnName + " INNER JOIN COLUMN_CONFIG_SKILL CCS ON T."
                    + ColumnConfigDao.Properties.Id.columnName + " = CCS." + ColumnConfigSkillDao.Properties.ColumnConfigId.columnName
                    + " WHERE TB." + TabDao.Properties.GroupId.columnName + " = '" + tab.getGroupId()
                    + "' AND CCS." + ColumnConfigSkillDao.Properties.SkillId.columnName + " = '" + groupSkill.getSkillId() + "'"
                    + " AND T." + ColumnConfigDao.Properties.Deleted.columnName + " = 0" + " AND TB." + TabDao.Properties.Deleted.columnName + " = 0"
                    + " AND CCS." + ColumnConfigSkillDao.Properties.Deleted.columnName + " = 0";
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
            listWithNoRepeats.addAll(daoSession.getColumnConfigDao().queryRawCreate(query4).list());
        }

        return new ArrayList<>(listWithNoRepeats);
    }

    /**
     * Devuelva la lista de columnas que tienen una dependencia check con esta.
     */
    public List<ColumnConfig> getDependencyList() {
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
        // The list is reloaded so ranges inserted a moment earlier are counted. The method returns
        // -1 when there are none, so the first range gets position 0.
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
     * Makes the stored ranges match the given list. A range with an id overwrites the stored row,
     * which must exist. A range without an id is attached to this column and inserted after the
     * current last position. Stored ranges whose id is absent from the list are deleted.
     */
    public void manageColorRanges(DaoSession SESSION, ArrayList<ColorRange> arrayListColorRanges) {
        resetColorRangeList();
        // This reference keeps the ranges as they were before any insert, even though the cached
        // list is reset inside the loop.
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
                // The maximum is recomputed for every new range, so successive inserts take
                // successive positions. With a current maximum of 2, two new ranges get 3 and 4.
                cr.setPosition(getColorRangesMaxPosition() + 1);
                SESSION.getColorRangeDao().insert(cr);
                nQuantityInserts++;
            }
        }

        // Delete previous ranges that are no longer in the new list
        if (listColorRangesPrevs.size() != arrayListColorRanges.size() || nQuantityInserts != 0) {
            for (ColorRange CR : listColorRangesPrevs) {
                boolean needDelete = true;
                for (ColorRange NR : arrayListColorRanges) {
                    // New ranges have no id, so they never protect a previous range from deletion.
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
        // The cache is reset so the next read reflects the inserts, updates and deletes.
        resetColorRangeList();
    }


    // VALUE RANGES
    public Integer getValueRangesMaxPosition() {
        // The list is reloaded so ranges inserted a moment earlier are counted. The method returns
        // -1 when there are none, so the first range gets position 0.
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
     * Works like manageColorRanges but for value ranges. A range with an id overwrites text, type
     * and bounds of the stored row, which must exist. New ranges are appended after the current
     * last position, and stored ranges missing from the list are deleted.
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
                // The maximum is re-read for every new range, so consecutive inserts take
                // increasing positions.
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
                    // New ranges have no id, so they never keep a previous range from being
                    // deleted.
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


}
