package com.melsavik.model;
import android.content.Context;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.google.common.collect.Iterables;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Group entity. The query methods need an attached DaoSession, and the cached relation lists must
 * be reset after direct inserts before they show the new rows.
 */
public class Group extends AdditioSuperClass<Group> implements Serializable {
    private transient DaoSession daoSession;
    private List<Event> eventList;
    private List<GroupExternal> groupExternalList;
    private List<GroupStandard> groupStandardList;
    private List<StudentGroup> studentGroupList;
    private Integer role;

    public static Planning createSamplePlanningTemplate(Context context,
                                                        Group sampleGroup) {
        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager
                .getInstance();

        ((AppCommons) context).getDaoSession();

        Planning samplePlanningTemplate = new Planning();
        samplePlanningTemplate.setGroupId(sampleGroup.getId());
        samplePlanningTemplate.setIsTemplate(true);
        samplePlanningTemplate.setTitle(null);

        // The template is inserted first so that its generated id can be given to each section.
        samplePlanningTemplate.getDao(context).insert(samplePlanningTemplate);


        int maxPlanningSectionPosition = 1;

        PlanningSection samplePlanningSection1 = new PlanningSection();
        samplePlanningSection1
                .setPlanningId(samplePlanningTemplate.getId());
        samplePlanningSection1
                .setType(0);
        samplePlanningSection1.setPosition(0);
        samplePlanningSection1
                .setTitle(context
                        .getString(R.string.planningSection_default_title2));
        samplePlanningSection1.getDao(context).insert(samplePlanningSection1);

        // When the extra section is added, the following sections move down one place. Positions
        // are 0, 1, 2 without it and 0, 1, 2, 3 with it.
        if (sampleGroup.getIsSample() || loginAndLicenseManager.hasPlusAccess()) {
            // Extra section for sample groups and Plus users
            PlanningSection samplePlanningSection2 = new PlanningSection();
            samplePlanningSection2.setPlanningId(samplePlanningTemplate.getId());
            samplePlanningSection2
                    .setType(0);
            samplePlanningSection2.setPosition(1);
            samplePlanningSection2
                    .setTitle(context
                            .getString(R.string.planningSection_default_title4));
            samplePlanningSection2.getDao(context).insert(samplePlanningSection2);
            maxPlanningSectionPosition++;
        }

        PlanningSection samplePlanningSection3 = new PlanningSection();
        samplePlanningSection3.setPlanningId(samplePlanningTemplate.getId());
        samplePlanningSection3
                .setType(2);
        // Takes the next free position: 1, or 2 when the extra section was added.
        samplePlanningSection3.setPosition(maxPlanningSectionPosition);
        samplePlanningSection3
                .setTitle(context
                        .getString(R.string.planningSection_default_title3));
        samplePlanningSection3.setContent("");
        samplePlanningSection3.getDao(context).insert(samplePlanningSection3);
        maxPlanningSectionPosition++;

        // Force reload of the cached lists
        sampleGroup.resetPlanningList();
        samplePlanningTemplate.resetPlanningSectionList();
        samplePlanningSection3.resetPlanningSectionActivityList();

        PlanningSection samplePlanningSection5 = new PlanningSection();
        samplePlanningSection5.setPlanningId(samplePlanningTemplate.getId());
        samplePlanningSection5
                .setType(1);
        samplePlanningSection5.setPosition(maxPlanningSectionPosition);
        samplePlanningSection5
                .setTitle(context
                        .getString(R.string.planningSection_default_title5));
        samplePlanningSection5.setContent("");
        samplePlanningSection5.getDao(context).insert(samplePlanningSection5);


        return samplePlanningTemplate;
    }

    public void resetPlanningTemplatesList() {
        resetPlanningList();
    }

    public static Planning createSampleGroupPlanning(Context context,
                                                     Group sampleGroup) {
        DaoSession session = ((AppCommons) context)
                .getDaoSession();
        ValueRangeDao valueRangeDao = session.getValueRangeDao();

        /** INI - PLANNING RECORDS */
        Planning samplePlanning = new Planning();
        samplePlanning.setGroupId(sampleGroup.getId());
        // Uses the group's first event, so the sample group must already have at least one event
        // or get(0) throws.
        samplePlanning.setEvent(((List<Event>) sampleGroup.getEventList())
                .get(0));
        samplePlanning.setIsTemplate(false);
        samplePlanning.setTitle(context.getString(R.string.planning_template_title_android));

        samplePlanning.getDao(context).insert(samplePlanning);

        PlanningSection samplePlanningSection1 = new PlanningSection();
        samplePlanningSection1.setPlanningId(samplePlanning.getId());
        samplePlanningSection1
                .setType(0);
        samplePlanningSection1.setPosition(0);
        samplePlanningSection1
                .setTitle(context
                        .getString(R.string.planningSection_default_title2));
        samplePlanningSection1
                .setContent(context
                        .getString(R.string.planning_template_section1_android));
        samplePlanningSection1.getDao(context).insert(samplePlanningSection1);

        PlanningSection samplePlanningSection2 = new PlanningSection();
        samplePlanningSection2.setPlanningId(samplePlanning.getId());
        samplePlanningSection2
                .setType(0);
        samplePlanningSection2.setPosition(1);
        samplePlanningSection2
                .setTitle(context
                        .getString(R.string.planningSection_default_title4));
        samplePlanningSection2
                .setContent(context
                        .getString(R.string.planning_template_section3_android));
        samplePlanningSection2.getDao(context).insert(samplePlanningSection2);

        File sampleFile1 = File.createLink(context,
                context.getString(R.string.file_newResource),
                context.getString(R.string.planning_sample1_section3_resource_url));
        sampleFile1.setRole(0);
        sampleFile1.setPosition(0);
        sampleFile1.getDao(context).insert(sampleFile1);

        // Links the file to the second section through the section's guid, after both the file and
        // the section have been inserted.
        FileRelation fileRelation1 = FileRelation
                .createFileRelationForPlanningSection(context,
                        sampleFile1.getId(), samplePlanningSection2.getGuid());
        fileRelation1.getDao(context).insert(fileRelation1);

        // The same false value is reused for several unrelated flags on the new column.
        Boolean defaultAttendance = false;

        sampleGroup.resetTabList();
        List<Tab> tabList = sampleGroup.getTabListWithoutAssistance();
        // The first tab that is not an attendance tab becomes the assessment tab, so the list must
        // not be empty.
        Tab assessmentTab = tabList.get(0);
        assessmentTab.resetColumnConfigList();

        ColumnConfig sampleColumnConfig10 = new ColumnConfig();
        sampleColumnConfig10.setDefaults();
        sampleColumnConfig10.setMarkType(MarkType.getByDefaultTypeIdentifier(
                session, 2));
        sampleColumnConfig10
                .setCalculatedAttendanceEndDate(null);
        sampleColumnConfig10
                .setCalculatedAttendanceMaxValue(null);
        sampleColumnConfig10
                .setCalculatedAttendanceMinValue(null);
        sampleColumnConfig10
                .setCalculatedAttendanceSelectedOptions(null);
        sampleColumnConfig10
                .setCalculatedAttendanceStartDate(null);
        sampleColumnConfig10.setIsAssistance(defaultAttendance);
        sampleColumnConfig10.setIsCalculatedColumn(defaultAttendance);
        sampleColumnConfig10.setFolded(defaultAttendance);
        sampleColumnConfig10.setRoundingMode(0);
        sampleColumnConfig10.setRoundingDecimal(0);
        sampleColumnConfig10.setShowMaxValue(defaultAttendance);
        sampleColumnConfig10
                .setUseRoundedValueInFormula(defaultAttendance);
        // The position set here is overwritten a few lines below, where it is recomputed from the
        // last column.
        sampleColumnConfig10.setPosition(ColumnConfig.getMaxPosition(
                assessmentTab.getColumnConfigList()).intValue() + 1);
        sampleColumnConfig10.setTab(assessmentTab);
        // Place the new column before the last one, which moves one place further
        ColumnConfig sampleColumnConfigLast = Iterables.getLast(assessmentTab
                .getColumnConfigList());
        // Worked example: if the last column is at position 5, the new column goes to 3 and the
        // last column moves to 6. The last column's new position is only written to the database
        // by the update further down.
        sampleColumnConfig10.setPosition(sampleColumnConfigLast.getPosition()
                .intValue() - 2);
        sampleColumnConfigLast.setPosition(sampleColumnConfigLast
                .getPosition().intValue() + 1);
        assessmentTab.resetColumnConfigList();
        sampleColumnConfig10
                .setTitle(context
                        .getString(R.string.samplegroup_tab_col10_title));
        sampleColumnConfig10
                .setSubtitle1(context
                        .getString(R.string.samplegroup_tab_col10_subtitle));
        sampleColumnConfig10
                .setUseConditionalValueInFormula(true);
        sampleColumnConfig10.getDao(context).insert(sampleColumnConfig10);

        sampleColumnConfig10.resetValueRangeList();
        // The three ranges cover 0 to 10 without gaps: [0, 6), [6, 8) and [8, 10], with only the
        // top bound of the last one included. All three share position 0.
        ValueRange sampleValueRange10 = new ValueRange();
        sampleValueRange10.setPosition(0);
        sampleValueRange10.setFromValue(0.0d);
        sampleValueRange10.setFromIncluded(true);
        sampleValueRange10.setToValue(6.0d);
        sampleValueRange10.setToIncluded(false);
        sampleValueRange10.setType(1);
        sampleValueRange10.setText("ic_grid_10");
        sampleValueRange10.setColumnConfig(sampleColumnConfig10);
        // Inserted after the column config, so the column already has the id it is linked to.
        valueRangeDao.insert(sampleValueRange10);

        ValueRange sampleValueRange11 = new ValueRange();
        sampleValueRange11.setPosition(0);
        sampleValueRange11.setFromValue(6.0d);
        sampleValueRange11.setFromIncluded(true);
        sampleValueRange11.setToValue(8.0d);
        sampleValueRange11.setToIncluded(false);
        sampleValueRange11.setType(1);
        sampleValueRange11.setText("ic_grid_11");
        sampleValueRange11.setColumnConfig(sampleColumnConfig10);
        valueRangeDao.insert(sampleValueRange11);

        ValueRange sampleValueRange9 = new ValueRange();
        sampleValueRange9.setPosition(0);
        sampleValueRange9.setFromValue(8.0d);
        sampleValueRange9.setFromIncluded(true);
        sampleValueRange9.setToValue(10.0d);
        sampleValueRange9.setToIncluded(true);
        sampleValueRange9.setType(1);
        sampleValueRange9.setText("ic_grid_09");
        sampleValueRange9.setColumnConfig(sampleColumnConfig10);
        valueRangeDao.insert(sampleValueRange9);

        // Persists the shifted position of the last column, which until now was changed only in
        // memory.
        sampleColumnConfigLast.getDao(context).update(
                sampleColumnConfigLast);

        PlanningSection samplePlanningSection3_1 = new PlanningSection();
        samplePlanningSection3_1.setPlanningId(samplePlanning.getId());
        samplePlanningSection3_1
                .setType(2);
        samplePlanningSection3_1.setPosition(2);
        samplePlanningSection3_1.setTitle(context
                .getString(R.string.planningSection_default_title3));
        samplePlanningSection3_1.setContent("");
        samplePlanningSection3_1.getDao(context).insert(
                samplePlanningSection3_1);

        PlanningSectionActivity samplePlanningSectionActivity10 = new PlanningSectionActivity();
        samplePlanningSectionActivity10
                .setPlanningSection(samplePlanningSection3_1);
        samplePlanningSectionActivity10.setColumnConfig(sampleColumnConfig10);
        samplePlanningSectionActivity10
                .setType(PlanningSectionActivity.TYPE_EVALUATIVE);
        samplePlanningSectionActivity10.setPosition(0);
        samplePlanningSectionActivity10.setTitle(context
                .getString(R.string.samplegroup_tab_col10_title));
        samplePlanningSectionActivity10.getDao(context).insert(
                samplePlanningSectionActivity10);
        samplePlanningSection3_1.resetPlanningSectionActivityList();
        samplePlanning.resetPlanningSectionList();
        assessmentTab.resetColumnConfigList();
        sampleGroup.resetPlanningList();

        // CREATE EVALUATIVE MARKS
        Group.createEvaluativeMarksForStudents(context,
                sampleColumnConfig10);

        sampleColumnConfig10.updateColumnValuesForcingRecalculation();

        PlanningSection samplePlanningSection4 = new PlanningSection();
        samplePlanningSection4.setPlanningId(samplePlanning.getId());
        samplePlanningSection4
                .setType(1);
        samplePlanningSection4.setPosition(3);
        samplePlanningSection4
                .setTitle(context
                        .getString(R.string.planningSection_default_title5));
        samplePlanningSection4
                .setContent(context
                        .getString(R.string.planning_template_section4_android));
        samplePlanningSection4.getDao(context).insert(samplePlanningSection4);

        return samplePlanning;
    }

    public List<ColumnConfig> getColumnConfigListWithoutDependencies() {

        List<ColumnConfig> columnConfigList = new ArrayList<ColumnConfig>();

        for (Tab sTab : this.getTabList()) {
            List<ColumnConfig> tabColumnConfigList = sTab
                    .getAllColumnConfigList();

            for (ColumnConfig columnConfig : tabColumnConfigList) {
                List<?> dependencyList = columnConfig
                        .getDependencyList();

                // Keeps only columns whose dependency list is empty, across every tab of the
                // group.
                if (dependencyList.size() == 0) {
                    columnConfigList.add(columnConfig);
                }
            }
        }
        return columnConfigList;
    }

    public List<ColumnConfig> getColumnConfigListWithSmartSort() {

        List<ColumnConfig> finalColumnConfigList = new ArrayList<ColumnConfig>();
        List<ColumnConfig> dependentColumnConfigList1;
        List<ColumnConfig> dependentColumnConfigList2;

        for (Tab sTab : this.getTabList()) {
            List<ColumnConfig> tabColumnConfigList = sTab
                    .getAllColumnConfigList();

            // Only columns reached as dependents are added; the column that starts each walk is
            // not added itself. Columns already collected are skipped as starting points.
            for (ColumnConfig columnConfig1 : tabColumnConfigList) {
                if (!finalColumnConfigList.contains(columnConfig1)) {
                    dependentColumnConfigList1 = columnConfig1
                            .getDependentColumnConfigList();

                    // Walk the dependents level by level
                    while (dependentColumnConfigList1.size() > 0) {
                        finalColumnConfigList.addAll(dependentColumnConfigList1);

                        dependentColumnConfigList2 = new ArrayList<ColumnConfig>();
                        for (ColumnConfig columnConfig2 : dependentColumnConfigList1) {
                            dependentColumnConfigList2
                                    .addAll(columnConfig2
                                            .getDependentColumnConfigList());
                        }
                        dependentColumnConfigList1 = dependentColumnConfigList2;
                    }
                }
            }
        }
        // Remove duplicates keeping the last occurrence of each column
        Collections.reverse(finalColumnConfigList);
        // Removes duplicates while keeping each column's last occurrence. Reversing first makes
        // the LinkedHashSet keep what was the last copy, and reversing again restores the order.
        // For example [A, B, A, C] becomes [C, A, B, A], then {C, A, B}, then [B, A, C].
        finalColumnConfigList = new ArrayList<ColumnConfig>(new LinkedHashSet(
                finalColumnConfigList));
        Collections.reverse(finalColumnConfigList);

        return finalColumnConfigList;
    }

    public void recalculate() {
        List<ColumnConfig> orderedColumnConfigList = this
                .getColumnConfigListWithSmartSort();
        LinkedHashSet<ColumnConfig> recalculatedColumnConfigSet = new LinkedHashSet<ColumnConfig>();

        // Follows the smart-sort order so that each column is recalculated after the columns it
        // was found to depend on. The set records what was done so the skill and standard columns
        // below are not recalculated twice.
        for (ColumnConfig sColumnConfig : orderedColumnConfigList) {
            sColumnConfig.updateColumnValuesForcingRecalculation();
            recalculatedColumnConfigSet.add(sColumnConfig);
        }

        for (GroupSkill groupSkill : this.getGroupSkillList()) {
            ColumnConfig columnConfig = groupSkill.getColumnConfig();
            if (columnConfig != null && !recalculatedColumnConfigSet.contains(columnConfig)) {
                columnConfig.updateColumnValuesForcingRecalculation();
            }
        }

        for (GroupStandard groupStandard : this.getGroupStandardList()) {
            ColumnConfig columnConfig = groupStandard.getColumnConfig();
            if (columnConfig != null && !recalculatedColumnConfigSet.contains(columnConfig)) {
                columnConfig.updateColumnValuesForcingRecalculation();
            }
        }
    }

    public List<MarkType> getMarkTypeList() {
        return this.getMarkTypeList(false);
    }

    public List<MarkType> getAttendanceMarkTypeList() {
        return this.getMarkTypeList(true);
    }

    private List<MarkType> getMarkTypeList(Boolean attendance) {
        // daoSession is set only while the entity is attached, and the raw query below needs it.
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        // greenDAO's queryRawCreate puts this text after its own SELECT from the mark type table,
        // which is aliased T, so every T. reference means that table. The group id is written into
        // the SQL as a quoted literal.
        sb.append(" INNER JOIN ")
                .append("COLUMN_CONFIG")
                .append(" CC ON CC.")
                .append(ColumnConfigDao.Properties.MarkTypeId.columnName)
                .append(" = T. ")
                .append(MarkTypeDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("TAB")
                .append(" TA ON TA.")
                .append(TabDao.Properties.Id.columnName)
                .append(" = CC. ")
                .append(ColumnConfigDao.Properties.TabId.columnName)
                .append(" WHERE TA.").append(TabDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND T.")
                .append(MarkTypeDao.Properties.IsAttendance.columnName)
                .append(" = ").append(attendance ? "1" : "0")
                .append(" AND T.")
                .append(MarkTypeDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(MarkTypeDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(MarkTypeDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<MarkType> query = daoSession.getMarkTypeDao().queryRawCreate(sb.toString());
        // The joins return one row per matching column config, so a mark type used by several
        // columns comes back more than once. The LinkedHashSet drops the repeats (as judged by
        // equals) and keeps the ORDER BY order.
        ArrayList<MarkType> result = new ArrayList<>(new LinkedHashSet<MarkType>(query.list()));
        return result;
    }

    public List<Rubric> getRubricList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" INNER JOIN ")
                .append("COLUMN_CONFIG")
                .append(" CC ON CC.")
                .append(ColumnConfigDao.Properties.RubricId.columnName)
                .append(" = T. ")
                .append(RubricDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("TAB")
                .append(" TA ON TA.")
                .append(TabDao.Properties.Id.columnName)
                .append(" = CC. ")
                .append(ColumnConfigDao.Properties.TabId.columnName)
                .append(" WHERE TA.").append(TabDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND T.")
                .append(RubricDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(RubricDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(RubricDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<Rubric> query = daoSession.getRubricDao().queryRawCreate(sb.toString());
        // Drops rubrics repeated by the join, one per column using them, and keeps the query
        // order.
        ArrayList<Rubric> result = new ArrayList<Rubric>(new LinkedHashSet<Rubric>(query.list()));
        return result;
    }

    public List<SkillGroup> getSkillGroupList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" INNER JOIN ")
                .append("SKILL")
                .append(" S ON S.")
                .append(SkillDao.Properties.SkillGroupId.columnName)
                .append(" = T. ")
                .append(SkillGroupDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("GROUP_SKILL")
                .append(" GS ON GS.")
                .append(GroupSkillDao.Properties.SkillId.columnName)
                .append(" = S. ")
                .append(SkillDao.Properties.Id.columnName)
                .append(" WHERE GS.").append(GroupSkillDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND S.")
                .append(SkillDao.Properties.Deleted.columnName)
                .append(" = 0 AND T.")
                .append(SkillGroupDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(SkillGroupDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(SkillGroupDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<SkillGroup> query = daoSession.getSkillGroupDao().queryRawCreate(sb.toString());
        // A skill group appears once per matching skill row, so the set reduces it to one entry in
        // query order.
        ArrayList<SkillGroup> result = new ArrayList<SkillGroup>(new LinkedHashSet<SkillGroup>(query.list()));
        return result;
    }

    public List<StandardGroup> getStandardGroupList() {
        if (daoSession == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(" INNER JOIN ")
                .append("STANDARD")
                .append(" S ON S.")
                .append(StandardDao.Properties.StandardGroupId.columnName)
                .append(" = T. ")
                .append(StandardGroupDao.Properties.Id.columnName)
                .append(" INNER JOIN ")
                .append("GROUP_STANDARD")
                .append(" GS ON GS.")
                .append(GroupStandardDao.Properties.StandardId.columnName)
                .append(" = S. ")
                .append(StandardDao.Properties.Id.columnName)
                .append(" WHERE GS.").append(GroupStandardDao.Properties.GroupId.columnName)
                .append(" = '").append(this.getId()).append("' AND S.")
                .append(StandardDao.Properties.Deleted.columnName)
                .append(" = 0 AND T.")
                .append(StandardGroupDao.Properties.Deleted.columnName)
                .append(" = 0 ORDER BY T.")
                .append(StandardGroupDao.Properties.Position.columnName)
                .append(" ASC, T.")
                .append(StandardGroupDao.Properties.Guid.columnName)
                .append(" ASC");

        Query<StandardGroup> query = daoSession.getStandardGroupDao().queryRawCreate(sb.toString());
        // A standard group appears once per matching standard row, so the set reduces it to one
        // entry in query order.
        ArrayList<StandardGroup> result = new ArrayList<StandardGroup>(new LinkedHashSet<StandardGroup>(query.list()));
        return result;
    }

    public Boolean isOwner() {

        // owner role
        if (this.role == 0) {
            return true;
        }

        return false;
    }

    public Boolean isWriter() {

        // writer role
        if (this.role == 2) {
            return true;
        }

        return false;
    }

    public Boolean isReader() {

        // reader role
        if (this.role == 3) {
            return true;
        }

        return false;
    }

    private Boolean hasExternalType(Integer type) {
        Boolean res = false;
        // Always reloads the external list, so the check reflects the database rather than a
        // cached copy.
        this.resetGroupExternalList();
        List<GroupExternal> groupExternalList = this.getGroupExternalList();
        if (groupExternalList != null) {
            for (GroupExternal groupExternal : groupExternalList) {
                // A GroupExternal with a null type throws NullPointerException here.
                if (groupExternal.getType().equals(type)) {
                    res = true;
                    break;
                }
            }
        }
        return res;
    }

    /**
     * Check if the group has a Classroom external source
     */
    public Boolean isExternalSourceClassroom() {
        // A detached group reports false without touching the DAO. The other external-source
        // checks below follow the same rule.
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(1);
        }
        return false;
    }

    /**
     * Check if the group has an Educamos external source
     */
    public Boolean isEducamos() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(4);
        }
        return false;
    }

    /**
     * Check if the group has a Polp external source
     */
    public Boolean isPolp() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(6);
        }
        return false;
    }

    /**
     * Check if the group has a Moodle external source
     */
    public Boolean isMoodle() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(5);
        }
        return false;
    }

    /**
     * Check if the group has a Teams external source
     */
    public Boolean isTeams() {
        if (this.isAttachedInDAO()) {
            return this.hasExternalType(9);
        }
        return false;
    }

    /**
     * Makes the group's standards match the given list and returns the group standards that were
     * deleted. Standards with a null id are ignored when adding but still count in the list size
     * used below.
     */
    public List<GroupStandard> manageStandards(DaoSession session, List<Standard> standards) {
        List<GroupStandard> removedGroupStandards = new ArrayList<>();
        GroupStandardDao groupStandardDao = session.getGroupStandardDao();
        // Resets first so the snapshot used for deletion comes from the database and not a stale
        // cache.
        this.resetGroupStandardList();
        List<GroupStandard> groupStandards = this.getGroupStandardList();
        List<GroupStandard> newGroupStandards = new ArrayList<>();
        int columnConfigCount = 0;

        for (Standard standard : standards) {
            if (standard.getId() != null) {
                // Checks the database, not the cached list, for a non-deleted link between this
                // group and the standard.
                List<GroupStandard> result = groupStandardDao.queryBuilder().where(
                        GroupStandardDao.Properties.GroupId.eq(this.getId()),
                        GroupStandardDao.Properties.StandardId.eq(standard.getId()),
                        GroupStandardDao.Properties.Deleted.eq(0)).build().list();

                if (result.size() <= 0) {

                    // Migrated groups also get a calculated column for each newly linked standard
                    // on the standard tab, with a default value for every student.
                    if (this.isMigrated_6_0()) {
                        ColumnConfig columnConfig = new ColumnConfig();
                        columnConfig.setTitle(standard.getCode());
                        columnConfig.setSubtitle1(standard.getDescription());
                        columnConfig.setTab(this.getStandardTab());
                        columnConfig.setDefaults();
                        // New columns take positions 0, 1, 2, … in the order the standards are
                        // newly added, because the counter rises only when a link is created.
                        columnConfig.setPosition(columnConfigCount);
                        columnConfig.setVirtualMarkTypeType(25);
                        columnConfig.setIsCalculatedColumn(true);
                        session.getColumnConfigDao().insert(columnConfig);

                        // Reads the studentGroupList field directly rather than through a getter,
                        // so that list must already be loaded here.
                        for (StudentGroup studentGroup : studentGroupList) {
                            ColumnValue columnValue = ColumnValue.generateDefault(session, columnConfig, studentGroup, false);
                            session.getColumnValueDao().insert(columnValue);
                        }
                        GroupStandard groupStandard = new GroupStandard();
                        groupStandard.setGroupId(this.getId());
                        groupStandard.setStandardId(standard.getId());
                        groupStandard.setColumnConfig(columnConfig);
                        groupStandardDao.insert(groupStandard);

                        // Recalculates only after the group standard is inserted and linked to the
                        // column.
                        groupStandard.getColumnConfig().updateColumnValuesForcingRecalculation();
                        columnConfigCount++;
                        newGroupStandards.add(groupStandard);
                        setStandardsSkillsConditionalColors(columnConfig, session, 1);
                    } else {

                        GroupStandard groupStandard = new GroupStandard();
                        groupStandard.setGroupId(this.getId());
                        groupStandard.setStandardId(standard.getId());
                        groupStandardDao.insert(groupStandard);
                        columnConfigCount++;
                        newGroupStandards.add(groupStandard);
                    }
                } else {
                    newGroupStandards.add(result.get(0));
                }
            }
        }

        // Delete the group standards that are no longer selected
        if (groupStandards.size() != standards.size() || columnConfigCount != 0) {

            for (GroupStandard groupStandard : groupStandards) {
                Boolean remove = true;

                for (GroupStandard newGroupStandard : newGroupStandards) {

                    // New links have ids from insert. The null check guards the comparison against
                    // entries without an id.
                    if (newGroupStandard.getId() != null && newGroupStandard.getId().equals(groupStandard.getId())) {
                        remove = false;
                        break;
                    }
                }

                if (remove) {
                    removedGroupStandards.add(groupStandard);
                    // This is a hard delete through the DAO; the removed entries are still
                    // returned to the caller.
                    groupStandardDao.delete(groupStandard);
                }
            }
        }

        // Clears the cache so the next getter reflects the inserts and deletes above.
        this.resetGroupStandardList();
        return removedGroupStandards;
    }
}
