package com.melsavik.model;
import android.os.Build;

import androidx.core.util.ObjectsCompat;
import androidx.core.util.Pair;
import com.melsavik.adapter.StandardSkillItem;
import com.melsavik.helper.NumberHelper;
import com.melsavik.synchronization.Shareable;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Column configuration entity that is shared through parseForShare and linked to standards and
 * skills through ColumnConfigStandard and ColumnConfigSkill rows.
 */
public class ColumnConfig extends AdditioSuperClass<ColumnConfig> implements Serializable, Shareable<ColumnConfig> {

    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_15 = 160;
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_HIGHER = 500;
    private static int GROUP_DETAILS_GRID_MAX_COLUMNS_API_21_LOWER = 250;
    private List<ColumnConfigSkill> columnConfigSkillList;
    private List<ColumnConfigStandard> columnConfigStandardList;
    private List<GroupSkill> groupSkillList;
    private List<GroupStandard> groupStandardList;
    private Boolean addAverageRow;
    private Date lockStartDate;

    /**
     * Averages only the values whose student group is in studentGroups, and skips null values.
     * Returns 0.0 without reading any values when addAverageRow() is false.
     */
    public Double getAverage(ArrayList<StudentGroup> studentGroups) {
        if (!addAverageRow()) {
            return 0.0;
        } else {
            int count = 0;
            Double ave = 0.0;
            // Clears the cached list so the values below are reloaded from the store rather than
            // taken from an earlier read.
            resetColumnValueList();
            // Duplicated values are removed first so that one student is not counted twice in the
            // sum.
            List<ColumnValue> columnValues = ColumnValue.removeDuplicatedColumnValuesFromList(getColumnValueList());
            Double value;
            for (Iterator<ColumnValue> it = columnValues.iterator(); it.hasNext(); ) {
                ColumnValue columnValue = it.next();

                if (studentGroups.contains(columnValue.getStudentGroup())) {
                    // En columnas calculadas con rangos o redondeo se usa el valor de texto mostrado
                    if (isCalculated() && (getValueRangeList().size() > 0 || (getRoundingMode() != null && getRoundingMode() != 0))) {
                        // The default-locale NumberFormat parses the shown text the way it is
                        // displayed. For example, "7,5" reads as 7.5 in a comma-decimal locale.
                        // Parsing stops at the first non-numeric character, so "7.5 A" also gives
                        // 7.5.
                        NumberFormat numberFormat = NumberFormat.getInstance();
                        // Percent text is scaled down: "85 %" becomes 0.85.
                        if (isCalculatedAttendancePercentColumn() && columnValue.getTextValue() != null && (columnValue.getTextValue().contains("%"))) {
                            try {
                                value = (Double) numberFormat.parse(columnValue.getTextValue().replace("%", "").trim()).doubleValue() / 100;
                            } catch (Exception e) {
                                // Any parse failure falls back to the stored numeric value.
                                value = columnValue.getNumericValue();
                            }
                        } else {
                            // A null text value throws from trim(), is caught, and falls back to
                            // the numeric value.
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

            Double average = ave / count;
            return average;
        }
    }

    /**
     * Marks are editable unless the column is linked to external type 1 without ownership, or to
     * external type 5 without an aux id.
     */
    public Boolean canEditMarks() {
        return !isExternalSourceClassroomNotOwner() && !isExternalSourceMoodleNotAssignment();
    }

    /**
     * A column not attached to a DAO always reports false, and no relation is loaded.
     */
    public Boolean isExternalSourceClassroom() {
        return this.isAttachedInDAO() ? hasExternalType(1) : false;
    }

    /**
     * Requires an external record of type 1 with source 0. With no such record both Owner and
     * NotOwner return false, so they are not complements.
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
     * Both the Assignment and NotAssignment checks return false when there is no type 5 record.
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

    /**
     * Covers external types 1 and 5 only. Type 9 does not block.
     */
    public Boolean isExternalSourceBlocked() {
        return isExternalSourceClassroom() || isExternalSourceMoodle();
    }

    public Boolean isEdQuizz() {
        return getVirtualMarkTypeType() != null && getVirtualMarkTypeType().intValue() == 40;
    }

    /**
     * A null guid and an empty guid both count as having no quiz.
     */
    public Boolean haveQuizGuid() {
        return getQuizGuid() != null && getQuizGuid().length() > 0;
    }

    /**
     * A locked column is active once lockStartDate is reached, and at once when no start date is
     * set. At exactly the start instant, before() is false, so the lock is active.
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
     * Serializes through Gson into a map keyed by serialized field names. Local-only keys such as
     * timestamps, the deleted flag, tab ids and resolved-key fields are dropped. Color ranges,
     * value ranges, mark type, rubric and tab are then nested. The removed key names must match
     * the Gson field naming.
     */
    @Override
    public Map<String, Object> parseForShare(Gson gson, Map<String, Boolean> existingMap) {

        Type mapType = new TypeToken<Map<String, Object>>() {
        }.getType();

        String json = gson.toJson(this);
        // Gson reads numbers into an Object map as Double, so an id of 5 comes back as 5.0.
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
        if (!isCalculated() && getMarkType() != null && getMarkType().getType() == 6 && getPositiveNegativeInterval() == null) {
            // Only the shared map gets the value. The entity's own interval stays null.
            map.put("positive_negative_interval", 1.0);
        }

        List<Map<String, Object>> colorRanges = new ArrayList<>();


        // Reset so the ranges are read fresh from the store before they are serialized.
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

        // Same reload as the color ranges, applied to value ranges.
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
     * Syncs this column's ColumnConfigStandard rows with standardList. Missing rows are inserted,
     * rows with a changed weight are updated, and rows whose standard left the map are deleted.
     * Then dependent columns are recalculated and sync counters are bumped. Every non-null key
     * needs a non-null pair with a non-null second. A null weight is stored as "1".
     */
    public void manageStandards(final DaoSession daoSession, Map<Long, Pair<Standard, StandardSkillItem>> standardList) {
        ColumnConfigStandardDao ccsDao = daoSession.getColumnConfigStandardDao();


        // The list is captured before any insert. It serves as the previous state in the delete
        // scan below.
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

            // Only non-deleted rows are matched. If several match, only the first is compared and
            // kept.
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
                // All values of this column are queued. The LinkedHashSet collapses repeats when
                // several standards change.
                toUpdateColumnValues.addAll(getColumnValueList());

            } else {
                // EXISTE LA RELACIÓN COMPARAMOS
                columnConfigStandard = ccsDBList.get(0);
                // Weights are compared as strings, so "1" and "1.0" count as different.
                if (!columnConfigStandard.getWeight().equals(weight)) {
                    columnConfigStandard.setWeight(weight);

                    columnConfigStandard.update();

                    toUpdateStandardsList.add(standard);
                    toUpdateColumnValues.addAll(getColumnValueList());
                }
            }
            updatedList.add(columnConfigStandard);
        }

        // With equal sizes and no inserts, every previous row was matched, so the delete scan is
        // skipped.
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

                    // A removed standard also drives recalculation of the columns that depend on
                    // it.
                    toUpdateStandardsList.add(columnConfigStandard.getStandard());
                    toUpdateColumnValues.addAll(getColumnValueList());
                }
            }
        }

        // Recalculation runs only for groups flagged migrated_6_0. A tab is assumed to always have
        // a group.
        if (getTab() != null && getTab().getGroup().getMigrated_6_0()) {
            // Recalculamos las columnas de los group_standard/group_skill afectados

            LinkedHashSet<ColumnConfig> columnConfigsToUpdate = new LinkedHashSet<>();


            // Skills of each affected standard are gathered as well, so columns of group skills
            // reached through those standards are also recalculated.
            LinkedHashSet<Skill> updatedSkills = new LinkedHashSet<>();

            List<GroupStandard> groupStandardList = getTab().getGroup().getGroupStandardList();
            List<GroupSkill> groupSkillList = getTab().getGroup().getGroupSkillList();
            for (final Standard standard : toUpdateStandardsList) {
                {
                    // Collections2.filter returns a lazy view, so it is copied into a list.
                    // Entries without a column config are left out.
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

            // The LinkedHashSet ensures each dependent column is recalculated once, in the order
            // it was found.
            for (ColumnConfig columnConfigToUpdate : columnConfigsToUpdate) {
                columnConfigToUpdate.updateColumnValuesForcingRecalculation();
            }

            // One counter value is fetched once and shared by every affected value. The prevent
            // flag stops update() from bumping the local counter again.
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
        }

        // Reset so the next read includes the inserts and deletes made above.
        resetColumnConfigStandardList();
    }

    /**
     * Similar al método manageStandards, para las relaciones ColumnConfigSkill
     */
    public void manageSkills(final DaoSession daoSession, Map<Long, Pair<Skill, StandardSkillItem>> skillList) {
        // Unlike manageStandards, skills are not expanded further here, and the counter bump below
        // runs whether or not the group is migrated.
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
                // The row is keyed by skill.getId(), not by the map key.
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

            // Both the key and the specific group skill lists are searched for columns that depend
            // on the changed skills.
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
    public List<Skill> getDisplayableColumnConfigSkills() {

        // Skills without an acronym or a color are skipped. Duplicates are dropped by displayable
        // acronym, and the first one seen wins. Directly linked skills come first, then skills
        // reached through standards. Requires a non-null tab.
        List<Skill> skillList = new ArrayList<>();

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
                    // Skills reached through a standard are shown only if the group itself
                    // contains that skill, as judged by Skill.equals.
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

    public List<Standard> getDisplayableColumnConfigStandards() {
        // Null standards are skipped. The cached relation list is used without a reset.
        List<Standard> standardList = new ArrayList<>();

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
        // Returns the first planning activity, or null when the column has none.
        return getPlanningSectionActivityList().size() > 0 ? getPlanningSectionActivityList().get(0) : null;
    }

    public static Double round(ColumnConfig columnConfig, Double value) {
        return NumberHelper.roundDouble(value, columnConfig.getRoundingMode(), columnConfig.getRoundingDecimal());
    }

    /**
     * Deletes every rubric mark of every value. The values themselves and the cached lists are
     * left in place.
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
        // Counts all descendants. For example, a category with two plain children and one
        // subcategory holding three gives 3 + 3 = 6. A non-category column always gives 0.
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
        // A non-category column gives 0, a category with only plain children gives 1, and each
        // nested category level adds 1.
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
        // Depth of the column. A root column gives 0.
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
        // Builds a pre-order list. A hidden column drops its whole subtree, while a folded column
        // stays in the list but its children are omitted.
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
        // The column limit depends on the SDK level of the running device.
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

    public void manageColumnValues(ColumnConfig columnConfig) {
        // Delegates to the two-argument overload with false.
        manageColumnValues(columnConfig, false);
    }
}
