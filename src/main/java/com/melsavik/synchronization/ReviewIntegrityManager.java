package com.melsavik.synchronization;

import com.melsavik.domain.Constants;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigSkillDao;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.ColumnConfigStandardDao;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupSkillDao;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.GroupStandardDao;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.RubricRowSkillDao;
import com.melsavik.model.RubricRowStandard;
import com.melsavik.model.RubricRowStandardDao;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillDao;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardDao;
import com.melsavik.model.SyncStatus;
import com.melsavik.model.Tab;
import com.melsavik.model.TabDao;
import com.melsavik.model.WorkGroupStudentGroup;
import com.melsavik.model.WorkGroupStudentGroupDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Class in charge to delete duplicated and fix inconsistencies
 */
class ReviewIntegrityManager {

    // SKILLS
    static LinkedHashSet<ColumnValue> reviewSkillsAndStandardsTabsIntegrity(final DaoSession daoSession, SyncStatus syncStatus, List<Group> groups) {

        // For each group, merges duplicate tabs of the skills, specific skills and standards types
        // into one tab per type. It then aligns the group's three enabled flags with which of
        // those types still have a tab. Returns the column values of every column config on a
        // merged tab, plus, for standards only, the values of their dependent column configs. A
        // type with one tab or none is left untouched and adds nothing to the result.
        LinkedHashSet<ColumnValue> columnValuesToRecalculate = new LinkedHashSet<>();

        for (Group group : groups) {

            String groupGuid = group.getGuid();

            // The rest of the iteration uses the entity found by the group's GUID instead of the
            // list element, and the tab queries filter on that entity's id.
            group = Group.getEntityByGuid(daoSession, group, groupGuid, true);

            // *********************************************************************
            // SKILLS
            // Fix skills duplicated tabs
            // *********************************************************************
            List<Tab> tabList = daoSession.getTabDao()
                    .queryBuilder()
                    .where(TabDao.Properties.GroupId.eq(group.getId()),
                            TabDao.Properties.Type.eq(2))
                    .list();

            if (tabList.size() > 1) {
                // Leave only the last tab, move the column configs to it and delete the others
                List<ColumnConfig> tabColumnConfigList;
                ColumnConfig columnConfig;

                // The queries have no ordering, so "last" is whichever tab the database returned
                // last. That tab keeps all the column configs.
                Tab tab = tabList.get(tabList.size() - 1);

                for (int i = 0; i < (tabList.size() - 1); i++) {

                    Tab tabWithDuplicity = tabList.get(i);

                    // Change column config tab
                    tabColumnConfigList = tabWithDuplicity.getColumnConfigList();
                    for (int j = 0; j < tabColumnConfigList.size(); j++) {
                        columnConfig = tabColumnConfigList.get(j);
                        // Each config is moved and written before its old tab is deleted, so no
                        // config is left attached to the tab being removed.
                        columnConfig.setTab(tab);
                        columnConfig.update();
                    }

                    // Delete the tab with duplicity
                    tabWithDuplicity.delete();
                }

                // Collect the column values of the remaining tab
                tabColumnConfigList = tab.getColumnConfigList();
                // The remaining tab's list now includes the configs moved onto it, so their values
                // are recalculated as well.
                for (int j = 0; j < tabColumnConfigList.size(); j++) {
                    columnConfig = tabColumnConfigList.get(j);
                    columnValuesToRecalculate.addAll(columnConfig.getColumnValueList());
                }
            }

            // *********************************************************************
            // SPECIFIC SKILLS
            // Fix specific skills duplicated tabs
            // *********************************************************************
            List<Tab> specificSkillsTabList = daoSession.getTabDao()
                    .queryBuilder()
                    .where(TabDao.Properties.GroupId.eq(group.getId()),
                            TabDao.Properties.Type.eq(4))
                    .list();

            if (specificSkillsTabList.size() > 1) {
                // Leave only the last tab, move the column configs to it and delete the others
                List<ColumnConfig> tabColumnConfigList;
                ColumnConfig columnConfig;

                Tab tab = specificSkillsTabList.get(specificSkillsTabList.size() - 1);

                for (int i = 0; i < (specificSkillsTabList.size() - 1); i++) {

                    Tab tabWithDuplicity = specificSkillsTabList.get(i);

                    // Change column config tab
                    tabColumnConfigList = tabWithDuplicity.getColumnConfigList();
                    for (int j = 0; j < tabColumnConfigList.size(); j++) {
                        columnConfig = tabColumnConfigList.get(j);
                        columnConfig.setTab(tab);
                        columnConfig.update();
                    }

                    // Delete the tab with duplicity
                    tabWithDuplicity.delete();
                }

                // Collect the column values of the remaining tab
                tabColumnConfigList = tab.getColumnConfigList();
                for (int j = 0; j < tabColumnConfigList.size(); j++) {
                    columnConfig = tabColumnConfigList.get(j);
                    columnValuesToRecalculate.addAll(columnConfig.getColumnValueList());
                }
            }

            // *********************************************************************
            // STANDARDS
            // Fix standards duplicated tabs
            // *********************************************************************
            List<Tab> standardsTabList = daoSession.getTabDao()
                    .queryBuilder()
                    .where(TabDao.Properties.GroupId.eq(group.getId()),
                            TabDao.Properties.Type.eq(3))
                    .list();

            if (standardsTabList.size() > 1) {
                // Leave only the last tab, move the column configs to it and delete the others
                List<ColumnConfig> tabColumnConfigList;
                ColumnConfig columnConfig;

                Tab tab = standardsTabList.get(standardsTabList.size() - 1);

                for (int i = 0; i < (standardsTabList.size() - 1); i++) {

                    Tab tabWithDuplicity = standardsTabList.get(i);

                    // Change column config tab
                    tabColumnConfigList = tabWithDuplicity.getColumnConfigList();
                    for (int j = 0; j < tabColumnConfigList.size(); j++) {
                        columnConfig = tabColumnConfigList.get(j);
                        columnConfig.setTab(tab);
                        columnConfig.update();
                    }

                    // Delete the tab with duplicity
                    tabWithDuplicity.delete();
                }

                // Collect the column values of the remaining tab and its dependent column configs
                tabColumnConfigList = tab.getColumnConfigList();
                for (int j = 0; j < tabColumnConfigList.size(); j++) {
                    columnConfig = tabColumnConfigList.get(j);
                    columnValuesToRecalculate.addAll(columnConfig.getColumnValueList());

                    // Only the standards merge also collects dependent column configs. The two
                    // skill merges collect only the tab's own values.
                    List<ColumnConfig> dependentColumnConfigs = columnConfig.getDependentColumnConfigListWithSmartSort();
                    for (ColumnConfig dependentColumnConfig: dependentColumnConfigs) {
                        columnValuesToRecalculate.addAll(dependentColumnConfig.getColumnValueList());
                    }
                }
            }

            // *********************************************************************
            // SKILLS FLAGS
            // Update Group skillsEnabled, specificSkillsEnabled, standardsEnabled flags when they
            // don't match whether the group has tabs of each type.
            // *********************************************************************
            if (!((group.getSkillsEnabled() == (tabList.size() > 0)) &&
                    (group.getSpecificSkillsEnabled() == (specificSkillsTabList.size() > 0)) &&
                    (group.getStandardsEnabled() == (standardsTabList.size() > 0 ))) ) {

                // The sizes are the counts from before the merges above. A merge always leaves one
                // tab, so "more than zero" still matches what remains. The group is only written
                // when at least one of the three flags disagrees.
                group.setSkillsEnabled(tabList.size() > 0);
                group.setSpecificSkillsEnabled(specificSkillsTabList.size() > 0);
                group.setStandardsEnabled(standardsTabList.size() > 0);

                group.insertOrUpdate(daoSession);
            }
        }

        // The set keeps each column value once, in the order it was first added.
        return columnValuesToRecalculate;
    }

    /**
     * Runs three passes over group skills. First it removes those whose group has that kind of
     * skill disabled. Next it removes duplicates per group and skill, keeping the row with the
     * incoming GUID. Last it reviews rows that point at a deleted skill. Returns the column values
     * of the kept duplicates' configs for the caller to recalculate.
     */
    static LinkedHashSet<ColumnValue> reviewGroupSkillsIntegrity(DaoSession daoSession, SyncStatus syncStatus, List<GroupSkill> groupSkills) {

        // Delete groupSkills which group has skills disabled
        // First get all groupSkill entities modified in this sync
        List<GroupSkill> list = new GroupSkill().getEntityListByCounterLastupdate(daoSession, new GroupSkill(), syncStatus.getCounterLastsync(), false);

        // Add the entity corresponding to the guid of the modified entity in RS
        // the entity can have guid and id and it would appear in both lists, so we will have duplicate entries in list for the same entity !!!
        for (GroupSkill tempGroupSkill : groupSkills) {
            // Incoming entries are re-read by GUID. Entries that are not found, or are already
            // deleted, are skipped.
            GroupSkill dummyGroupSkill = GroupSkill.getEntityByGuid(daoSession, tempGroupSkill, tempGroupSkill.getGuid(), true);
            if (dummyGroupSkill != null) {
                if (dummyGroupSkill.getDeleted() == 0) {
                    list.add(dummyGroupSkill);
                }
            }
        }

        // We have all GroupSkill entities to review in list now
        for (GroupSkill dummyGroupSkill : list) {
            // Key skills are tied to the skills flag and specific skills to the specific skills
            // flag. A group skill whose skill has any other type is left alone. The group's tab of
            // the matching kind is deleted too, unless it already is.
            if (dummyGroupSkill.getSkill().getSkillGroup().getType() == Constants.TYPE_KEY_SKILL && !dummyGroupSkill.getGroup().hasSkillsEnabled()) {
                if (dummyGroupSkill.getGroup().getSkillTab() != null) {
                    if (dummyGroupSkill.getGroup().getSkillTab().getDeleted() == 0) {
                        dummyGroupSkill.getGroup().getSkillTab().delete();
                    }
                }
                dummyGroupSkill.delete();
            } else if (dummyGroupSkill.getSkill().getSkillGroup().getType() == Constants.TYPE_SPECIFIC_SKILL && !dummyGroupSkill.getGroup().getSpecificSkillsEnabled()) {
                if (dummyGroupSkill.getGroup().getSpecificSkillTab() != null) {
                    if (dummyGroupSkill.getGroup().getSpecificSkillTab().getDeleted() == 0) {
                        dummyGroupSkill.getGroup().getSpecificSkillTab().delete();
                    }
                }
                dummyGroupSkill.delete();
            }
        }

        // Delete duplicates groupSkill linked to group and skill
        List<GroupSkill> listToDelete = new ArrayList<>(); // List of GroupSkill to be deleted
        List<GroupSkill> listToResurrect = new ArrayList<>(); // List of GroupSkill to be resurrected
        for (GroupSkill tempDummyGroupSkill : groupSkills) {
            GroupSkill dummyGroupSkill = GroupSkill.getEntityByGuid(daoSession, tempDummyGroupSkill, tempDummyGroupSkill.getGuid(), true);
            if (dummyGroupSkill != null) {
                boolean alreadyQueued = false;
                for (GroupSkill queuedGroupSkill : listToDelete) {
                    if (queuedGroupSkill.getGuid().equals(dummyGroupSkill.getGuid())) {
                        alreadyQueued = true;
                    }
                }
                if (!alreadyQueued && dummyGroupSkill.getDeleted() == 0 && dummyGroupSkill.getSkillId() != null) {
                    // GroupId and SkillId are valid and different of null
                    List<GroupSkill> groupSkillList = daoSession.getGroupSkillDao().queryBuilder()
                            .where(GroupSkillDao.Properties.GroupId.eq(dummyGroupSkill.getGroupId()), GroupSkillDao.Properties.SkillId.eq(dummyGroupSkill.getSkillId()))
                            .list();
                    // Only pairs with more than one row take part. A pair with a single row adds
                    // nothing to either list, so it is not recalculated either.
                    if (groupSkillList.size() > 1) {
                        // Duplicate groupSkill with the same group and skill found, we need to mark as deleted all but its own GUID entity
                        for (GroupSkill dummyGroupSkillTemp : groupSkillList) {
                            // The row whose GUID matches the incoming entry survives and goes to
                            // listToResurrect. Every other row with the same group and skill is
                            // queued for deletion, including rows already marked deleted, because
                            // the query does not filter on the deleted flag.
                            if (!dummyGroupSkillTemp.getGuid().equals(dummyGroupSkill.getGuid())) {
                                listToDelete.add(dummyGroupSkillTemp);
                            } else {
                                listToResurrect.add(dummyGroupSkillTemp);
                            }
                        }
                    }
                }
            }
        }
        // Deletion waits until every incoming entry has been examined. This way each duplicate
        // query above sees the rows as they were before this pass removed anything.
        for (GroupSkill tempGroupSkill : listToDelete) {
            tempGroupSkill.delete();
        }

        // Review all GroupSkill linked to a deleted Skill and updated in this sync
        // QUERY select * from GROUP_SKILL groupSkill inner join SKILL skill on groupSkill.skill_id = skill.id where groupSkill.counter_lastupdate > syncStatus.getCounterLastsync() and groupSkill.deleted = 0 AND skill.deleted = 1
        String sql =    " INNER JOIN SKILL S"
                + " ON T." + GroupSkillDao.Properties.SkillId.columnName + "= S." + SkillDao.Properties.Id.columnName
                + " WHERE T." + GroupSkillDao.Properties.CounterLastupdate.columnName + " > ? "
                + " AND T." + GroupSkillDao.Properties.Deleted.columnName + " = 0"
                + " AND S." + SkillDao.Properties.Deleted.columnName + " = 1";
        // queryRawCreate appends this text to a select over the GROUP_SKILL table aliased T, so T
        // is the group skill and S its skill. The one parameter is the last sync counter, and only
        // rows updated after it are reviewed.
        list = daoSession.getGroupSkillDao().queryRawCreate(sql, syncStatus.getCounterLastsync()).list();
        for (GroupSkill tempDummyGroupSkill : list) {
            // The row is reviewed only when its group has either kind of skills enabled. The
            // skill's type is not checked here.
            if (tempDummyGroupSkill.getGroup().hasSkillsEnabled() || tempDummyGroupSkill.getGroup().getSpecificSkillsEnabled()) {
                // Review integrity of the tuple Group - Skill
                tempDummyGroupSkill.reviewIntegrity();
            }
        }

        // Calculate column values to recalculate
        LinkedHashSet<ColumnValue> columnValuesToRecalculate = new LinkedHashSet<>();
        // Only survivors of duplicate sets contribute. A survivor without a column config adds
        // nothing.
        for (GroupSkill tempGroupSkill : listToResurrect) {
            ColumnConfig tempColumnConfig = tempGroupSkill.getColumnConfig();
            if (tempColumnConfig != null) {
                columnValuesToRecalculate.addAll(tempColumnConfig.getColumnValueList());
            }
        }

        return columnValuesToRecalculate;
    }

    /**
     * Same three passes as for group skills, applied to standards, with one standards flag and no
     * type split. Survivors of duplicates have their values recalculated here directly. Those same
     * values are returned again, together with the values of their dependent column configs.
     */
    static LinkedHashSet<ColumnValue> reviewGroupStandardsIntegrity(DaoSession daoSession, SyncStatus syncStatus, List<GroupStandard> groupStandards) {

        // Delete groupStandards which group has standards disabled
        // First get all groupStandard entities modified in this sync
        List<GroupStandard> list = new GroupStandard().getEntityListByCounterLastupdate(daoSession, new GroupStandard(), syncStatus.getCounterLastsync(), false);

        // Add the entity corresponding to the guid of the modified entity in RS
        // the entity can have guid and id and it would appear in both lists, so we will have duplicate entries in list for the same entity !!!
        for (GroupStandard tempGroupStandard : groupStandards) {
            GroupStandard dummyGroupStandard = GroupStandard.getEntityByGuid(daoSession, tempGroupStandard, tempGroupStandard.getGuid(), true);
            if (dummyGroupStandard != null) {
                if (dummyGroupStandard.getDeleted() == 0) {
                    list.add(dummyGroupStandard);
                }
            }
        }

        // We have all GroupStandard entities to review in list now
        for (GroupStandard dummyGroupStandard : list) {
            // Group has standards disabled
            if (!dummyGroupStandard.getGroup().hasStandardsEnabled()) {
                // The group's standards tab is removed with the row unless it is already deleted.
                if (dummyGroupStandard.getGroup().getStandardTab() != null) {
                    if (dummyGroupStandard.getGroup().getStandardTab().getDeleted() == 0) {
                        dummyGroupStandard.getGroup().getStandardTab().delete();
                    }
                }
                dummyGroupStandard.delete();
            }
        }

        // Delete duplicates groupStandard linked to group and standard
        List<GroupStandard> listToDelete = new ArrayList<>();   // List of GroupStandard to be deleted
        List<GroupStandard> listToResurrect = new ArrayList<>();   // List of GroupStandard to be resurrected
        for (GroupStandard tempDummyGroupStandard : groupStandards) {

            GroupStandard dummyGroupStandard = GroupStandard.getEntityByGuid(daoSession, tempDummyGroupStandard, tempDummyGroupStandard.getGuid(), true);

            if ( dummyGroupStandard != null ) {
                boolean alreadyQueued = false;
                for (GroupStandard queuedGroupStandard : listToDelete) {
                    if (queuedGroupStandard.getGuid().equals(dummyGroupStandard.getGuid())) {
                        alreadyQueued = true;
                    }
                }
                if (!alreadyQueued && dummyGroupStandard.getDeleted() == 0 && dummyGroupStandard.getStandardId() != null) {
                    // GroupId and StandardId are valid and different of null
                    List<GroupStandard> groupStandardList = daoSession.getGroupStandardDao().queryBuilder()
                            .where(GroupStandardDao.Properties.GroupId.eq(dummyGroupStandard.getGroupId()), GroupStandardDao.Properties.StandardId.eq(dummyGroupStandard.getStandardId()))
                            .list();
                    // Only pairs with more than one row take part. The incoming GUID survives and
                    // every other row for the pair, deleted or not, is queued for deletion.
                    if (groupStandardList.size() > 1) {
                        // Duplicate groupStandard with same group and standard found
                        for (GroupStandard dummyGroupStandardTemp : groupStandardList) {
                            if (!dummyGroupStandardTemp.getGuid().equals(dummyGroupStandard.getGuid())) {
                                listToDelete.add(dummyGroupStandardTemp);
                            } else {
                                listToResurrect.add(dummyGroupStandardTemp);
                            }
                        }
                    }
                }
            }
        }
        // Deletion waits until every incoming entry has been examined, as in the group skill pass.
        for (GroupStandard tempGroupStandard : listToDelete) {
            tempGroupStandard.delete();
        }

        // Forcing recalculate the values associated to remaining entities
        for (GroupStandard tempGroupStandard : listToResurrect) {
            // This immediate recalculation runs before the review of rows linked to deleted
            // standards below.
            ColumnConfig tempColumnConfig = tempGroupStandard.getColumnConfig();
            if (tempColumnConfig != null) {
                tempColumnConfig.updateColumnValuesForcingRecalculation();
                tempColumnConfig.updateColumnValuesOfDependentColumnConfigListWithSmartSort();
            }
        }

        // Review all GroupStandard linked to a deleted Standard and updated in this sync
        // QUERY select * from GROUP_STANDARD groupStandard inner join STANDARD standard on groupStandard.standard_id = standard.id where groupStandard.counter_lastupdate > syncStatus.getCounterLastsync() and groupStandard.deleted = 0 AND standard.deleted = 1

        String sql =    " INNER JOIN STANDARD S"
                + " ON T." + GroupStandardDao.Properties.StandardId.columnName + "= S." + StandardDao.Properties.Id.columnName
                + " WHERE T." + GroupStandardDao.Properties.CounterLastupdate.columnName + " > ? "
                + " AND T." + GroupStandardDao.Properties.Deleted.columnName + " = 0"
                                        + " AND S." + StandardDao.Properties.Deleted.columnName + " = 1";
        // Same raw query shape as for group skills. T is GROUP_STANDARD and S is STANDARD, limited
        // to rows updated after the last sync counter.
        list = daoSession.getGroupStandardDao().queryRawCreate(sql, syncStatus.getCounterLastsync()).list();

        for (GroupStandard tempDummyGroupStandard : list) {
            // Reviewed only when the group has standards enabled.
            if (tempDummyGroupStandard.getGroup().hasStandardsEnabled()) {
                // Review integrity of the tuple Group - Standard
                tempDummyGroupStandard.reviewIntegrity();
            }
        }

        // Calculate column values to recalculate
        LinkedHashSet<ColumnValue> columnValuesToRecalculate = new LinkedHashSet<>();
        for (GroupStandard tempGroupStandard : listToResurrect) {
            ColumnConfig tempColumnConfig = tempGroupStandard.getColumnConfig();
            if (tempColumnConfig != null) {
                columnValuesToRecalculate.addAll(tempColumnConfig.getColumnValueList());
                List<ColumnConfig> dependentColumnConfigs = tempColumnConfig.getDependentColumnConfigListWithSmartSort();
                for (ColumnConfig dependentColumnConfig: dependentColumnConfigs) {
                    columnValuesToRecalculate.addAll(dependentColumnConfig.getColumnValueList());
                }
            }
        }

        return columnValuesToRecalculate;
    }

    /**
     * Removes duplicate rows per column config and skill, keeping the newest. Collects the values
     * of group skill column configs whose linked column config has been deleted. Nothing is
     * recalculated here; the values are returned to the caller.
     */
    static LinkedHashSet<ColumnValue> reviewColumnConfigSkillsIntegrity(DaoSession daoSession, SyncStatus syncStatus, List<ColumnConfigSkill> columnConfigSkills) {

        LinkedHashSet<ColumnValue> columnValuesToRecalculate = new LinkedHashSet<>();

        // Delete duplicates columnConfigSkill
        for (ColumnConfigSkill tempDummyColumnConfigSkill : columnConfigSkills) {
            ColumnConfigSkill dummyColumnConfigSkill = ColumnConfigSkill.getEntityByGuid(daoSession, tempDummyColumnConfigSkill, tempDummyColumnConfigSkill.getGuid(), true);
            if (dummyColumnConfigSkill != null) {
                // Rows without a skill id skip deduplication but still reach the deleted column
                // config check below.
                if (dummyColumnConfigSkill.getDeleted() == 0 && dummyColumnConfigSkill.getSkillId() != null) {
                    // ColumnConfig and SkillId are valid and different of null
                    List<ColumnConfigSkill> columnConfigSkillList = daoSession.getColumnConfigSkillDao().queryBuilder()
                            .where(ColumnConfigSkillDao.Properties.ColumnConfigId.eq(dummyColumnConfigSkill.getColumnConfigId()), ColumnConfigSkillDao.Properties.SkillId.eq(dummyColumnConfigSkill.getSkillId()))
                            .list();
                    if (columnConfigSkillList.size() > 1) {
                        // Duplicate columnConfigSkill with same columnConfig and skill found
                        // We keep the entity with the most recent updated at value
                        Collections.sort(columnConfigSkillList, new Comparator<ColumnConfigSkill>() {
                            // Descending by updatedAt, so index 0 is the newest row.
                            // Collections.sort is stable, so among equal timestamps the row the
                            // query returned first is kept. Unlike the group skill pass, the
                            // survivor is the newest row, not necessarily the one with the
                            // incoming GUID.
                            @Override
                            public int compare(ColumnConfigSkill columnConfigSkill1, ColumnConfigSkill columnConfigSkill2) {
                                return columnConfigSkill1.getUpdatedAt().compareTo(columnConfigSkill2.getUpdatedAt()) * -1;
                            }
                        });

                        // Deleting all except first
                        for (int i=1; i<columnConfigSkillList.size(); i++) {
                            columnConfigSkillList.get(i).delete();
                        }
                    }
                }

                // Check if the column config has been deleted but not the column config skill
                // In this case we recalculate the associated groupSkill
                ColumnConfig columnConfig = dummyColumnConfigSkill.getColumnConfig(true);
                // This check runs for every incoming entry found by GUID, whether or not it was
                // deleted or deduplicated above. When its column config is deleted, the values of
                // the column config owned by the linked group skill are collected instead.
                if ( columnConfig != null ) {
                    if ( columnConfig.getDeleted() == 1 ) {
                        GroupSkill groupSkill = dummyColumnConfigSkill.getGroupSkill(false);
                        if (groupSkill != null) {
                            ColumnConfig tempColumnConfig = groupSkill.getColumnConfig();
                            if (tempColumnConfig != null) {
                                columnValuesToRecalculate.addAll(tempColumnConfig.getColumnValueList());
                            }
                        }
                    }
                }
            }
        }

        // Check if the column config has been deleted (in this case the columnConfigSkill will have been deleted in cascade
        // In this case we need to recalculate the associated groupSkill
        List<ColumnConfigSkill> list = new ColumnConfigSkill().getEntityListByCounterLastupdate(daoSession, new ColumnConfigSkill(), syncStatus.getCounterLastsync(), true);
        // Same check over rows updated after the last sync counter, which also reaches rows
        // missing from the incoming list. A value found by both loops is kept once by the set.
        for (ColumnConfigSkill tempDummyColumnConfigSkill : list) {
            ColumnConfig columnConfig = tempDummyColumnConfigSkill.getColumnConfig(true);
            if ( columnConfig != null ) {
                if ( columnConfig.getDeleted() == 1 ) {
                    GroupSkill groupSkill = tempDummyColumnConfigSkill.getGroupSkill(false);
                    if (groupSkill != null) {
                        ColumnConfig tempColumnConfig = groupSkill.getColumnConfig();
                        if (tempColumnConfig != null) {
                            columnValuesToRecalculate.addAll(tempColumnConfig.getColumnValueList());
                        }
                    }
                }
            }
        }

        return columnValuesToRecalculate;
    }

    /**
     * Same as for column config skills, applied to column config standards and their group
     * standards. Only the group standard's own column config is collected, not its dependents.
     */
    static LinkedHashSet<ColumnValue> reviewColumnConfigStandardsIntegrity(DaoSession daoSession, SyncStatus syncStatus, List<ColumnConfigStandard> columnConfigStandards) {

        LinkedHashSet<ColumnValue> columnValuesToRecalculate = new LinkedHashSet<>();

        // Delete duplicates columnConfigStandard
        for (ColumnConfigStandard tempDummyColumnConfigStandard : columnConfigStandards) {
            ColumnConfigStandard dummyColumnConfigStandard = ColumnConfigStandard.getEntityByGuid(daoSession, tempDummyColumnConfigStandard, tempDummyColumnConfigStandard.getGuid(), true);
            if (dummyColumnConfigStandard != null) {
                if (dummyColumnConfigStandard.getDeleted() == 0 && dummyColumnConfigStandard.getStandardId() != null) {
                    // ColumnConfig and StandardId are valid and different of null
                    List<ColumnConfigStandard> columnConfigStandardList = daoSession.getColumnConfigStandardDao().queryBuilder()
                            .where(ColumnConfigStandardDao.Properties.ColumnConfigId.eq(dummyColumnConfigStandard.getColumnConfigId()), ColumnConfigStandardDao.Properties.StandardId.eq(dummyColumnConfigStandard.getStandardId()))
                            .list();
                    if (columnConfigStandardList.size() > 1) {
                        // Duplicate columnConfigStandard with same columnConfig and standard found
                        // We keep the entity with the most recent updated at value
                        Collections.sort(columnConfigStandardList, new Comparator<ColumnConfigStandard>() {
                            // Descending by updatedAt, so index 0 is the newest row. The stable
                            // sort keeps the first returned row among equal timestamps.
                            @Override
                            public int compare(ColumnConfigStandard columnConfigStandard1, ColumnConfigStandard columnConfigStandard2 ) {
                                return columnConfigStandard1.getUpdatedAt().compareTo(columnConfigStandard2.getUpdatedAt()) * -1;
                            }
                        });

                        // Deleting all except first
                        for (int i=1; i<columnConfigStandardList.size(); i++) {
                            columnConfigStandardList.get(i).delete();
                        }
                    }
                }

                // Check if the column config has been deleted but not the column config standard
                // In this case we recalculate the associated groupStandard
                ColumnConfig columnConfig = dummyColumnConfigStandard.getColumnConfig(true);
                if ( columnConfig != null ) {
                    if ( columnConfig.getDeleted() == 1 ) {
                        GroupStandard groupStandard = dummyColumnConfigStandard.getGroupStandard(false);
                        if (groupStandard != null) {
                            ColumnConfig tempColumnConfig = groupStandard.getColumnConfig();
                            if (tempColumnConfig != null) {
                                columnValuesToRecalculate.addAll(tempColumnConfig.getColumnValueList());
                            }
                        }
                    }
                }
            }
        }

        // Check if the column config has been deleted (in this case the columnConfigStandard will have been deleted in cascade
        // In this case we need to recalculate the associated groupStandard
        List<ColumnConfigStandard> list = new ColumnConfigStandard().getEntityListByCounterLastupdate(daoSession, new ColumnConfigStandard(), syncStatus.getCounterLastsync(), true);
        // Same check over rows updated after the last sync counter, catching rows that are not in
        // the incoming list.
        for (ColumnConfigStandard tempDummyColumnConfigStandard : list) {
            ColumnConfig columnConfig = tempDummyColumnConfigStandard.getColumnConfig(true);
            if ( columnConfig != null ) {
                if ( columnConfig.getDeleted() == 1 ) {
                    GroupStandard groupStandard = tempDummyColumnConfigStandard.getGroupStandard(false);
                    if (groupStandard != null) {
                        ColumnConfig tempColumnConfig = groupStandard.getColumnConfig();
                        if (tempColumnConfig != null) {
                            columnValuesToRecalculate.addAll(tempColumnConfig.getColumnValueList());
                        }
                    }
                }
            }
        }


        return columnValuesToRecalculate;
    }

    /**
     * Check and repair all rubricRowSkill, resurrecting the skills
     */
    static LinkedHashSet<ColumnValue> reviewRubricRowSkillsIntegrity(DaoSession daoSession, SyncStatus syncStatus, List<RubricRowSkill> rubricRowSkills) {

        // Delete duplicates rubricRowSkill
        for (RubricRowSkill tempDummyRubricRowSkill : rubricRowSkills) {
            RubricRowSkill dummyRubricRowSkill = RubricRowSkill.getEntityByGuid(daoSession, tempDummyRubricRowSkill, tempDummyRubricRowSkill.getGuid(), true);
            if (dummyRubricRowSkill != null) {
                if (dummyRubricRowSkill.getDeleted() == 0 && dummyRubricRowSkill.getSkillId() != null) {
                    // RubricRow and SkillId are valid and different of null
                    List<RubricRowSkill> rubricRowSkillList = daoSession.getRubricRowSkillDao().queryBuilder()
                            .where(RubricRowSkillDao.Properties.RubricRowId.eq(dummyRubricRowSkill.getRubricRowId()), RubricRowSkillDao.Properties.SkillId.eq(dummyRubricRowSkill.getSkillId()))
                            .list();
                    if (rubricRowSkillList.size() > 1) {
                        // Duplicate rubricRowSkill with same rubricRow and skill found
                        // We keep the entity with the most recent updated at value
                        Collections.sort(rubricRowSkillList, new Comparator<RubricRowSkill>() {
                            // Descending by updatedAt, so the newest row is kept. Equal timestamps
                            // keep query order because the sort is stable.
                            @Override
                            public int compare(RubricRowSkill rubricRowSkill1, RubricRowSkill rubricRowSkill2) {
                                return rubricRowSkill1.getUpdatedAt().compareTo(rubricRowSkill2.getUpdatedAt()) * -1;
                            }
                        });

                        // Deleting all except first
                        for (int i=1; i<rubricRowSkillList.size(); i++) {
                            rubricRowSkillList.get(i).delete();
                        }
                    }
                }
            }
        }


        // Resurrect all RubricRowSkill Skills linked to a deleted Skill marked as updated
        // QUERY select * from RUBRIC_ROW_SKILL rubricRowSkill inner join SKILL skill on rubricRowSkill.skill_id = skill.id where rubricRowSkill.counter_lastupdate > syncStatus.getCounterLastsync() and rubricRowSkill.deleted = 0 AND skill.deleted = 1
        String sql =    " INNER JOIN SKILL S"
                + " ON T." + RubricRowSkillDao.Properties.SkillId.columnName + "= S." + SkillDao.Properties.Id.columnName
                + " WHERE T." + RubricRowSkillDao.Properties.CounterLastupdate.columnName + " > ? "
                + " AND T." + RubricRowSkillDao.Properties.Deleted.columnName + " = 0"
                + " AND S." + SkillDao.Properties.Deleted.columnName + " = 1";
        // T is RUBRIC_ROW_SKILL and S is SKILL. The rows are live links updated after the last
        // sync counter whose skill is deleted.
        List<RubricRowSkill> list = daoSession.getRubricRowSkillDao().queryRawCreate(sql, syncStatus.getCounterLastsync()).list();
        for (RubricRowSkill tempDummyRubricRowSkill : list) {
            Skill skill = Skill.getEntityById(daoSession, new Skill(), tempDummyRubricRowSkill.getSkillId(), true);
            // Several rows can point at the same skill. Re-reading the skill and checking the flag
            // again means only the first of them resurrects it.
            if (skill.getDeleted() == 1) {
                // Resurrect the skill
                skill.resurrect();
            }
        }


        LinkedHashSet<ColumnValue> columnValuesToRecalculate = new LinkedHashSet<>();

        // For all the groupSkills in the syncStatus.counterLastSync, and all the groupSkills of all the skill in the rubricRowSkill
        // it will need to be recalculate the columnValues

        HashSet<Long> skillIdsHashSet = new HashSet<>();
        // The set means each skill's group skills are queried once, however many rubric rows
        // reference it. Incoming entries are read as given, not re-fetched by GUID, so their
        // deleted flag is the one they arrived with.
        for (RubricRowSkill tempRubricRowSkill : rubricRowSkills) {
            if (tempRubricRowSkill.getDeleted() == 0 && tempRubricRowSkill.getSkillId() != null) {
                skillIdsHashSet.add(tempRubricRowSkill.getSkillId());
            }
        }
        // Rows updated after the last sync counter add their skill ids too. Ids already taken from
        // the incoming list are not added twice.
        list = new RubricRowSkill().getEntityListByCounterLastupdate(daoSession, new RubricRowSkill(), syncStatus.getCounterLastsync(), false);
        for (RubricRowSkill tempRubricRowSkill : list) {
            if (tempRubricRowSkill.getDeleted() == 0 && tempRubricRowSkill.getSkillId() != null) {
                skillIdsHashSet.add(tempRubricRowSkill.getSkillId());
            }
        }

        for (Long skillId : skillIdsHashSet) {
            // Only group skills that are not deleted, and whose column config exists and is not
            // deleted, are returned. The inner join is why the config is used below without a null
            // check.
            String sqlColumnConfig =    " INNER JOIN COLUMN_CONFIG CC"
                                    + " ON CC." + ColumnConfigDao.Properties.Id.columnName + "= T." + GroupSkillDao.Properties.ColumnConfigId.columnName
                                    + " WHERE T." + GroupSkillDao.Properties.SkillId.columnName + " = ? "
                                    + " AND T." + GroupSkillDao.Properties.Deleted.columnName + " = 0 "
                                    + " AND CC." + ColumnConfigDao.Properties.Deleted.columnName + " = 0";
            List<GroupSkill> listGroupSkills = daoSession.getGroupSkillDao().queryRawCreate(sqlColumnConfig, skillId).list();
            for (GroupSkill groupSkill : listGroupSkills) {
                columnValuesToRecalculate.addAll(groupSkill.getColumnConfig().getColumnValueList());
            }
        }

        return columnValuesToRecalculate;
    }

    /**
     * Check and repair all rubricRowStandard, resurrecting the standards
     */
    static LinkedHashSet<ColumnValue> reviewRubricRowStandardsIntegrity(DaoSession daoSession, SyncStatus syncStatus, List<RubricRowStandard> rubricRowStandards) {

        // Delete duplicates rubricRowStandard
        for (RubricRowStandard tempDummyRubricRowStandard : rubricRowStandards) {
            RubricRowStandard dummyRubricRowStandard = RubricRowStandard.getEntityByGuid(daoSession, tempDummyRubricRowStandard, tempDummyRubricRowStandard.getGuid(), true);
            if (dummyRubricRowStandard != null) {
                if (dummyRubricRowStandard.getDeleted() == 0 && dummyRubricRowStandard.getStandardId() != null) {
                    // RubricRow and StandardId are valid and different of null
                    List<RubricRowStandard> rubricRowStandardList = daoSession.getRubricRowStandardDao().queryBuilder()
                            .where(RubricRowStandardDao.Properties.RubricRowId.eq(dummyRubricRowStandard.getRubricRowId()), RubricRowStandardDao.Properties.StandardId.eq(dummyRubricRowStandard.getStandardId()))
                            .list();
                    if (rubricRowStandardList.size() > 1) {
                        // Duplicate rubricRowStandard with same rubricRow and standard found
                        // We keep the entity with the most recent updated at value
                        Collections.sort(rubricRowStandardList, new Comparator<RubricRowStandard>() {
                            // Descending by updatedAt, so the newest row is kept. Equal timestamps
                            // keep query order.
                            @Override
                            public int compare(RubricRowStandard rubricRowStandard1, RubricRowStandard rubricRowStandard2) {
                                return rubricRowStandard1.getUpdatedAt().compareTo(rubricRowStandard2.getUpdatedAt()) * -1;
                            }
                        });

                        // Deleting all except first
                        for (int i=1; i<rubricRowStandardList.size(); i++) {
                            rubricRowStandardList.get(i).delete();
                        }
                    }
                }
            }
        }


        // Resurrect all RubricRowStandard Standards linked to a deleted Standard marked as updated
        // QUERY select * from RUBRIC_ROW_STANDARD rubricRowStandard inner join STANDARD standard on rubricRowStandard.standard_id = standard.id where rubricRowStandard.counter_lastupdate > syncStatus.getCounterLastsync() and rubricRowStandard.deleted = 0 AND standard.deleted = 1
        String sql =    " INNER JOIN STANDARD S"
                + " ON T." + RubricRowStandardDao.Properties.StandardId.columnName + "= S." + StandardDao.Properties.Id.columnName
                + " WHERE T." + RubricRowStandardDao.Properties.CounterLastupdate.columnName + " > ? "
                + " AND T." + RubricRowStandardDao.Properties.Deleted.columnName + " = 0"
                + " AND S." + StandardDao.Properties.Deleted.columnName + " = 1";
        // T is RUBRIC_ROW_STANDARD and S is STANDARD, with the same conditions as the skill query.
        List<RubricRowStandard> list = daoSession.getRubricRowStandardDao().queryRawCreate(sql, syncStatus.getCounterLastsync()).list();
        for (RubricRowStandard tempDummyRubricRowStandard : list) {
            Standard standard = Standard.getEntityById(daoSession, new Standard(), tempDummyRubricRowStandard.getStandardId(), true);
            // Several rows can point at the same standard. The re-read and flag check keep it from
            // being resurrected more than once.
            if (standard.getDeleted() == 1) {
                // Resurrect the standard
                standard.resurrect();
            }
        }


        LinkedHashSet<ColumnValue> columnValuesToRecalculate = new LinkedHashSet<>();

        // For all the groupStandards in the syncStatus.counterLastSync, and all the groupStandards of all the standard in the rubricRowStandard
        // it will need to be recalculate the columnValues

        HashSet<Long> standardIdsHashSet = new HashSet<>();
        // One query per distinct standard id. Incoming entries keep the deleted flag they arrived
        // with.
        for (RubricRowStandard tempRubricRowStandard : rubricRowStandards) {
            if (tempRubricRowStandard.getDeleted() == 0 && tempRubricRowStandard.getStandardId() != null) {
                standardIdsHashSet.add(tempRubricRowStandard.getStandardId());
            }
        }
        list = new RubricRowStandard().getEntityListByCounterLastupdate(daoSession, new RubricRowStandard(), syncStatus.getCounterLastsync(), false);
        for (RubricRowStandard tempRubricRowStandard : list) {
            if (tempRubricRowStandard.getDeleted() == 0 && tempRubricRowStandard.getStandardId() != null) {
                standardIdsHashSet.add(tempRubricRowStandard.getStandardId());
            }
        }

        for (Long standardId : standardIdsHashSet) {
            // The inner join limits results to live group standards with a live column config,
            // which the loop below relies on.
            String sqlColumnConfig =    " INNER JOIN COLUMN_CONFIG CC"
                    + " ON CC." + ColumnConfigDao.Properties.Id.columnName + "= T." + GroupStandardDao.Properties.ColumnConfigId.columnName
                    + " WHERE T." + GroupStandardDao.Properties.StandardId.columnName + " = ? "
                    + " AND T." + GroupStandardDao.Properties.Deleted.columnName + " = 0 "
                    + " AND CC." + ColumnConfigDao.Properties.Deleted.columnName + " = 0";
            List<GroupStandard> listGroupStandards = daoSession.getGroupStandardDao().queryRawCreate(sqlColumnConfig, standardId).list();
            for (GroupStandard groupStandard : listGroupStandards) {
                // As in the other standards passes, the values of dependent column configs are
                // collected too.
                columnValuesToRecalculate.addAll(groupStandard.getColumnConfig().getColumnValueList());
                List<ColumnConfig> dependentColumnConfigs = groupStandard.getColumnConfig().getDependentColumnConfigListWithSmartSort();
                for (ColumnConfig dependentColumnConfig: dependentColumnConfigs) {
                    columnValuesToRecalculate.addAll(dependentColumnConfig.getColumnValueList());
                }
            }
        }

        return columnValuesToRecalculate;
    }

    /**
     * Only removes duplicates per work group and student group, keeping the newest row. Nothing is
     * returned for recalculation.
     */
    public static void reviewWorkGroupStudentGroupsIntegrity(DaoSession daoSession, List<WorkGroupStudentGroup> workGroupStudentGroups) {

        // Delete duplicates workGroupStudentGroup
        for (WorkGroupStudentGroup tempDummyWorkGroupStudentGroup : workGroupStudentGroups) {
            WorkGroupStudentGroup dummyWorkGroupStudentGroup = WorkGroupStudentGroup.getEntityByGuid(daoSession,
                    tempDummyWorkGroupStudentGroup, tempDummyWorkGroupStudentGroup.getGuid(), true);
            if (dummyWorkGroupStudentGroup != null) {
                if (dummyWorkGroupStudentGroup.getDeleted() == 0) {
                    List<WorkGroupStudentGroup> workGroupStudentGroupList =
                            daoSession.getWorkGroupStudentGroupDao().queryBuilder()
                            .where(WorkGroupStudentGroupDao.Properties.WorkGroupId.eq(dummyWorkGroupStudentGroup.getWorkGroupId()),
                            WorkGroupStudentGroupDao.Properties.StudentGroupId.eq(dummyWorkGroupStudentGroup.getStudentGroupId()))
                            .list();
                    if (workGroupStudentGroupList.size() > 1) {
                        // Duplicate workGroupStudentGroup with same workGroup and studentGroup found
                        // We keep the entity with the most recent updated at value
                        Collections.sort(workGroupStudentGroupList, new Comparator<WorkGroupStudentGroup>() {
                            // Descending by updatedAt, so index 0 is the newest row. Equal
                            // timestamps keep query order because the sort is stable.
                            @Override
                            public int compare(WorkGroupStudentGroup workGroupStudentGroup1, WorkGroupStudentGroup workGroupStudentGroup2) {
                                return workGroupStudentGroup1.getUpdatedAt().compareTo(workGroupStudentGroup2.getUpdatedAt()) * -1;
                            }
                        });

                        // Deleting all except first
                        for (int i=1; i<workGroupStudentGroupList.size(); i++) {
                            workGroupStudentGroupList.get(i).delete();
                        }
                    }
                }
            }
        }
    }
}
