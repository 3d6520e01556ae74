/*
 * Builds one greenDAO session over an open SQLite database and gives each entity type of the model
 * its own DAO bound to that session. The constructor works in three fixed passes. First it copies
 * each DAO's configuration from the supplied map and gives the copy an identity scope of the
 * requested type. Then it builds each DAO from its copy and this session. Finally it registers
 * each DAO under its entity class with the base session. The per-entity configurations are the
 * state the session shares with its DAOs, because the identity scope in each one is the cache that
 * clear() empties, and callers reach a DAO through its getter or through the base session's
 * entity-class methods.
 */
package com.melsavik.model;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * Holds one config field and one DAO field per entity, all final and set only in the constructor,
 * so the set of DAOs is fixed for the session's whole life. Adding an entity means repeating the
 * same pattern in seven places: a config field, a DAO field, the clone-and-scope pair, the DAO
 * construction, the registerDao call, a line in clear() and a getter.
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * These are per-session copies of the DAO configurations, each carrying the identity scope set
     * up for this session. Each copy is handed to exactly one DAO in the constructor and is
     * cleared again in clear().
     */
    private final DaoConfig schoolDaoConfig;
    private final DaoConfig userDaoConfig;
    private final DaoConfig settingsDaoConfig;
    private final DaoConfig holidayDaoConfig;
    private final DaoConfig folderDaoConfig;
    private final DaoConfig markTypeDaoConfig;
    private final DaoConfig markTypeValueDaoConfig;
    private final DaoConfig rubricDaoConfig;
    private final DaoConfig rubricColumnDaoConfig;
    private final DaoConfig rubricRowDaoConfig;
    private final DaoConfig rubricValueDaoConfig;
    private final DaoConfig conditionalValueDaoConfig;
    private final DaoConfig groupDaoConfig;
    private final DaoConfig groupLessonsDaoConfig;
    private final DaoConfig studentDaoConfig;
    private final DaoConfig studentGroupDaoConfig;
    private final DaoConfig tabDaoConfig;
    private final DaoConfig columnConfigDaoConfig;
    private final DaoConfig columnValueDaoConfig;
    private final DaoConfig rubricMarkDaoConfig;
    private final DaoConfig eventDaoConfig;
    private final DaoConfig noteDaoConfig;
    private final DaoConfig colorRangeDaoConfig;
    private final DaoConfig valueRangeDaoConfig;
    private final DaoConfig fileDaoConfig;
    private final DaoConfig fileRelationDaoConfig;
    private final DaoConfig seatingPlanDaoConfig;
    private final DaoConfig seatDaoConfig;
    private final DaoConfig labelDaoConfig;
    private final DaoConfig syncStatusDaoConfig;
    private final DaoConfig syncCounterDaoConfig;
    private final DaoConfig planningUnitDaoConfig;
    private final DaoConfig planningDaoConfig;
    private final DaoConfig planningSectionDaoConfig;
    private final DaoConfig columnValueExtDaoConfig;
    private final DaoConfig skillGroupDaoConfig;
    private final DaoConfig skillDaoConfig;
    private final DaoConfig standardGroupDaoConfig;
    private final DaoConfig standardDaoConfig;
    private final DaoConfig standardSkillDaoConfig;
    private final DaoConfig groupSkillDaoConfig;
    private final DaoConfig columnConfigSkillDaoConfig;
    private final DaoConfig rubricRowSkillDaoConfig;
    private final DaoConfig groupStandardDaoConfig;
    private final DaoConfig columnConfigStandardDaoConfig;
    private final DaoConfig rubricRowStandardDaoConfig;
    private final DaoConfig planningSectionActivityDaoConfig;
    private final DaoConfig pendingEdvoiceNotificationDaoConfig;
    private final DaoConfig workGroupDaoConfig;
    private final DaoConfig workGroupStudentGroupDaoConfig;
    private final DaoConfig groupExternalDaoConfig;
    private final DaoConfig columnConfigExternalDaoConfig;
    private final DaoConfig studentGroupExternalDaoConfig;

    /**
     * One DAO per entity, each built over the matching config field and this session, and each
     * also registered with the base session under its entity class.
     */
    private final SchoolDao schoolDao;
    private final UserDao userDao;
    private final SettingsDao settingsDao;
    private final HolidayDao holidayDao;
    private final FolderDao folderDao;
    private final MarkTypeDao markTypeDao;
    private final MarkTypeValueDao markTypeValueDao;
    private final RubricDao rubricDao;
    private final RubricColumnDao rubricColumnDao;
    private final RubricRowDao rubricRowDao;
    private final RubricValueDao rubricValueDao;
    private final ConditionalValueDao conditionalValueDao;
    private final GroupDao groupDao;
    private final GroupLessonsDao groupLessonsDao;
    private final StudentDao studentDao;
    private final StudentGroupDao studentGroupDao;
    private final TabDao tabDao;
    private final ColumnConfigDao columnConfigDao;
    private final ColumnValueDao columnValueDao;
    private final RubricMarkDao rubricMarkDao;
    private final EventDao eventDao;
    private final NoteDao noteDao;
    private final ColorRangeDao colorRangeDao;
    private final ValueRangeDao valueRangeDao;
    private final FileDao fileDao;
    private final FileRelationDao fileRelationDao;
    private final SeatingPlanDao seatingPlanDao;
    private final SeatDao seatDao;
    private final LabelDao labelDao;
    private final SyncStatusDao syncStatusDao;
    private final SyncCounterDao syncCounterDao;
    private final PlanningUnitDao planningUnitDao;
    private final PlanningDao planningDao;
    private final PlanningSectionDao planningSectionDao;
    private final ColumnValueExtDao columnValueExtDao;
    private final SkillGroupDao skillGroupDao;
    private final SkillDao skillDao;
    private final StandardGroupDao standardGroupDao;
    private final StandardDao standardDao;
    private final StandardSkillDao standardSkillDao;
    private final GroupSkillDao groupSkillDao;
    private final ColumnConfigSkillDao columnConfigSkillDao;
    private final RubricRowSkillDao rubricRowSkillDao;
    private final GroupStandardDao groupStandardDao;
    private final ColumnConfigStandardDao columnConfigStandardDao;
    private final RubricRowStandardDao rubricRowStandardDao;
    private final PlanningSectionActivityDao planningSectionActivityDao;
    private final PendingEdvoiceNotificationDao pendingEdvoiceNotificationDao;
    private final WorkGroupDao workGroupDao;
    private final WorkGroupStudentGroupDao workGroupStudentGroupDao;
    private final GroupExternalDao groupExternalDao;
    private final ColumnConfigExternalDao columnConfigExternalDao;
    private final StudentGroupExternalDao studentGroupExternalDao;

    /**
     * Expects daoConfigMap to hold an entry for every DAO class used below. If one is absent,
     * Map.get returns null and the chained clone() throws NullPointerException, so no session is
     * returned. The type argument picks the kind of identity scope, and it is applied in the same
     * way to every entity, so entities cannot differ in caching within one session.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        // The base session keeps the database that every DAO in this session reads and writes.
        // Java requires this super call before any of the field assignments that follow.
        super(db);

        // Works on a clone rather than the map's own entry, so initIdentityScope on the next line
        // acts on this session's config object and not on the one stored in the map.
        schoolDaoConfig = daoConfigMap.get(SchoolDao.class).clone();
        // AbstractDao takes its identity scope from the config when it is constructed, so this
        // call has to happen before the DAO construction pass below. The same clone-then-scope
        // pair repeats, unchanged, for each entity that follows.
        schoolDaoConfig.initIdentityScope(type);

        userDaoConfig = daoConfigMap.get(UserDao.class).clone();
        userDaoConfig.initIdentityScope(type);

        settingsDaoConfig = daoConfigMap.get(SettingsDao.class).clone();
        settingsDaoConfig.initIdentityScope(type);

        holidayDaoConfig = daoConfigMap.get(HolidayDao.class).clone();
        holidayDaoConfig.initIdentityScope(type);

        folderDaoConfig = daoConfigMap.get(FolderDao.class).clone();
        folderDaoConfig.initIdentityScope(type);

        markTypeDaoConfig = daoConfigMap.get(MarkTypeDao.class).clone();
        markTypeDaoConfig.initIdentityScope(type);

        markTypeValueDaoConfig = daoConfigMap.get(MarkTypeValueDao.class).clone();
        markTypeValueDaoConfig.initIdentityScope(type);

        rubricDaoConfig = daoConfigMap.get(RubricDao.class).clone();
        rubricDaoConfig.initIdentityScope(type);

        rubricColumnDaoConfig = daoConfigMap.get(RubricColumnDao.class).clone();
        rubricColumnDaoConfig.initIdentityScope(type);

        rubricRowDaoConfig = daoConfigMap.get(RubricRowDao.class).clone();
        rubricRowDaoConfig.initIdentityScope(type);

        rubricValueDaoConfig = daoConfigMap.get(RubricValueDao.class).clone();
        rubricValueDaoConfig.initIdentityScope(type);

        conditionalValueDaoConfig = daoConfigMap.get(ConditionalValueDao.class).clone();
        conditionalValueDaoConfig.initIdentityScope(type);

        groupDaoConfig = daoConfigMap.get(GroupDao.class).clone();
        groupDaoConfig.initIdentityScope(type);

        groupLessonsDaoConfig = daoConfigMap.get(GroupLessonsDao.class).clone();
        groupLessonsDaoConfig.initIdentityScope(type);

        studentDaoConfig = daoConfigMap.get(StudentDao.class).clone();
        studentDaoConfig.initIdentityScope(type);

        studentGroupDaoConfig = daoConfigMap.get(StudentGroupDao.class).clone();
        studentGroupDaoConfig.initIdentityScope(type);

        tabDaoConfig = daoConfigMap.get(TabDao.class).clone();
        tabDaoConfig.initIdentityScope(type);

        columnConfigDaoConfig = daoConfigMap.get(ColumnConfigDao.class).clone();
        columnConfigDaoConfig.initIdentityScope(type);

        columnValueDaoConfig = daoConfigMap.get(ColumnValueDao.class).clone();
        columnValueDaoConfig.initIdentityScope(type);

        rubricMarkDaoConfig = daoConfigMap.get(RubricMarkDao.class).clone();
        rubricMarkDaoConfig.initIdentityScope(type);

        eventDaoConfig = daoConfigMap.get(EventDao.class).clone();
        eventDaoConfig.initIdentityScope(type);

        noteDaoConfig = daoConfigMap.get(NoteDao.class).clone();
        noteDaoConfig.initIdentityScope(type);

        colorRangeDaoConfig = daoConfigMap.get(ColorRangeDao.class).clone();
        colorRangeDaoConfig.initIdentityScope(type);

        valueRangeDaoConfig = daoConfigMap.get(ValueRangeDao.class).clone();
        valueRangeDaoConfig.initIdentityScope(type);

        fileDaoConfig = daoConfigMap.get(FileDao.class).clone();
        fileDaoConfig.initIdentityScope(type);

        fileRelationDaoConfig = daoConfigMap.get(FileRelationDao.class).clone();
        fileRelationDaoConfig.initIdentityScope(type);

        seatingPlanDaoConfig = daoConfigMap.get(SeatingPlanDao.class).clone();
        seatingPlanDaoConfig.initIdentityScope(type);

        seatDaoConfig = daoConfigMap.get(SeatDao.class).clone();
        seatDaoConfig.initIdentityScope(type);

        labelDaoConfig = daoConfigMap.get(LabelDao.class).clone();
        labelDaoConfig.initIdentityScope(type);

        // The sync status and sync counter configs get the same scope type as every other entity;
        // nothing in this session treats them differently.
        syncStatusDaoConfig = daoConfigMap.get(SyncStatusDao.class).clone();
        syncStatusDaoConfig.initIdentityScope(type);

        syncCounterDaoConfig = daoConfigMap.get(SyncCounterDao.class).clone();
        syncCounterDaoConfig.initIdentityScope(type);

        planningUnitDaoConfig = daoConfigMap.get(PlanningUnitDao.class).clone();
        planningUnitDaoConfig.initIdentityScope(type);

        planningDaoConfig = daoConfigMap.get(PlanningDao.class).clone();
        planningDaoConfig.initIdentityScope(type);

        planningSectionDaoConfig = daoConfigMap.get(PlanningSectionDao.class).clone();
        planningSectionDaoConfig.initIdentityScope(type);

        // ColumnValueExt has a config of its own, separate from ColumnValue's, so the two are
        // cached and cleared independently.
        columnValueExtDaoConfig = daoConfigMap.get(ColumnValueExtDao.class).clone();
        columnValueExtDaoConfig.initIdentityScope(type);

        skillGroupDaoConfig = daoConfigMap.get(SkillGroupDao.class).clone();
        skillGroupDaoConfig.initIdentityScope(type);

        skillDaoConfig = daoConfigMap.get(SkillDao.class).clone();
        skillDaoConfig.initIdentityScope(type);

        standardGroupDaoConfig = daoConfigMap.get(StandardGroupDao.class).clone();
        standardGroupDaoConfig.initIdentityScope(type);

        standardDaoConfig = daoConfigMap.get(StandardDao.class).clone();
        standardDaoConfig.initIdentityScope(type);

        standardSkillDaoConfig = daoConfigMap.get(StandardSkillDao.class).clone();
        standardSkillDaoConfig.initIdentityScope(type);

        groupSkillDaoConfig = daoConfigMap.get(GroupSkillDao.class).clone();
        groupSkillDaoConfig.initIdentityScope(type);

        columnConfigSkillDaoConfig = daoConfigMap.get(ColumnConfigSkillDao.class).clone();
        columnConfigSkillDaoConfig.initIdentityScope(type);

        rubricRowSkillDaoConfig = daoConfigMap.get(RubricRowSkillDao.class).clone();
        rubricRowSkillDaoConfig.initIdentityScope(type);

        groupStandardDaoConfig = daoConfigMap.get(GroupStandardDao.class).clone();
        groupStandardDaoConfig.initIdentityScope(type);

        columnConfigStandardDaoConfig = daoConfigMap.get(ColumnConfigStandardDao.class).clone();
        columnConfigStandardDaoConfig.initIdentityScope(type);

        rubricRowStandardDaoConfig = daoConfigMap.get(RubricRowStandardDao.class).clone();
        rubricRowStandardDaoConfig.initIdentityScope(type);

        planningSectionActivityDaoConfig = daoConfigMap.get(PlanningSectionActivityDao.class).clone();
        planningSectionActivityDaoConfig.initIdentityScope(type);

        pendingEdvoiceNotificationDaoConfig = daoConfigMap.get(PendingEdvoiceNotificationDao.class).clone();
        pendingEdvoiceNotificationDaoConfig.initIdentityScope(type);

        workGroupDaoConfig = daoConfigMap.get(WorkGroupDao.class).clone();
        workGroupDaoConfig.initIdentityScope(type);

        workGroupStudentGroupDaoConfig = daoConfigMap.get(WorkGroupStudentGroupDao.class).clone();
        workGroupStudentGroupDaoConfig.initIdentityScope(type);

        groupExternalDaoConfig = daoConfigMap.get(GroupExternalDao.class).clone();
        groupExternalDaoConfig.initIdentityScope(type);

        columnConfigExternalDaoConfig = daoConfigMap.get(ColumnConfigExternalDao.class).clone();
        columnConfigExternalDaoConfig.initIdentityScope(type);

        // This is the last clone. After it every config field is assigned, which the final fields
        // require before the DAO pass reads them.
        studentGroupExternalDaoConfig = daoConfigMap.get(StudentGroupExternalDao.class).clone();
        studentGroupExternalDaoConfig.initIdentityScope(type);

        // Second pass: each DAO gets its own cloned config and this session. The session is still
        // only partly built here, since DAO fields later in this pass are still null and nothing
        // is registered yet. Code run by a DAO constructor therefore cannot rely on other DAOs or
        // on class-based session calls.
        schoolDao = new SchoolDao(schoolDaoConfig, this);
        userDao = new UserDao(userDaoConfig, this);
        settingsDao = new SettingsDao(settingsDaoConfig, this);
        holidayDao = new HolidayDao(holidayDaoConfig, this);
        folderDao = new FolderDao(folderDaoConfig, this);
        markTypeDao = new MarkTypeDao(markTypeDaoConfig, this);
        markTypeValueDao = new MarkTypeValueDao(markTypeValueDaoConfig, this);
        rubricDao = new RubricDao(rubricDaoConfig, this);
        rubricColumnDao = new RubricColumnDao(rubricColumnDaoConfig, this);
        rubricRowDao = new RubricRowDao(rubricRowDaoConfig, this);
        rubricValueDao = new RubricValueDao(rubricValueDaoConfig, this);
        conditionalValueDao = new ConditionalValueDao(conditionalValueDaoConfig, this);
        groupDao = new GroupDao(groupDaoConfig, this);
        groupLessonsDao = new GroupLessonsDao(groupLessonsDaoConfig, this);
        studentDao = new StudentDao(studentDaoConfig, this);
        studentGroupDao = new StudentGroupDao(studentGroupDaoConfig, this);
        tabDao = new TabDao(tabDaoConfig, this);
        columnConfigDao = new ColumnConfigDao(columnConfigDaoConfig, this);
        columnValueDao = new ColumnValueDao(columnValueDaoConfig, this);
        rubricMarkDao = new RubricMarkDao(rubricMarkDaoConfig, this);
        eventDao = new EventDao(eventDaoConfig, this);
        noteDao = new NoteDao(noteDaoConfig, this);
        colorRangeDao = new ColorRangeDao(colorRangeDaoConfig, this);
        valueRangeDao = new ValueRangeDao(valueRangeDaoConfig, this);
        // FileDao serves the model package's own File entity, which is registered under File.class
        // below.
        fileDao = new FileDao(fileDaoConfig, this);
        fileRelationDao = new FileRelationDao(fileRelationDaoConfig, this);
        seatingPlanDao = new SeatingPlanDao(seatingPlanDaoConfig, this);
        seatDao = new SeatDao(seatDaoConfig, this);
        labelDao = new LabelDao(labelDaoConfig, this);
        syncStatusDao = new SyncStatusDao(syncStatusDaoConfig, this);
        syncCounterDao = new SyncCounterDao(syncCounterDaoConfig, this);
        planningUnitDao = new PlanningUnitDao(planningUnitDaoConfig, this);
        planningDao = new PlanningDao(planningDaoConfig, this);
        planningSectionDao = new PlanningSectionDao(planningSectionDaoConfig, this);
        columnValueExtDao = new ColumnValueExtDao(columnValueExtDaoConfig, this);
        skillGroupDao = new SkillGroupDao(skillGroupDaoConfig, this);
        skillDao = new SkillDao(skillDaoConfig, this);
        standardGroupDao = new StandardGroupDao(standardGroupDaoConfig, this);
        standardDao = new StandardDao(standardDaoConfig, this);
        standardSkillDao = new StandardSkillDao(standardSkillDaoConfig, this);
        groupSkillDao = new GroupSkillDao(groupSkillDaoConfig, this);
        columnConfigSkillDao = new ColumnConfigSkillDao(columnConfigSkillDaoConfig, this);
        rubricRowSkillDao = new RubricRowSkillDao(rubricRowSkillDaoConfig, this);
        groupStandardDao = new GroupStandardDao(groupStandardDaoConfig, this);
        columnConfigStandardDao = new ColumnConfigStandardDao(columnConfigStandardDaoConfig, this);
        rubricRowStandardDao = new RubricRowStandardDao(rubricRowStandardDaoConfig, this);
        planningSectionActivityDao = new PlanningSectionActivityDao(planningSectionActivityDaoConfig, this);
        pendingEdvoiceNotificationDao = new PendingEdvoiceNotificationDao(pendingEdvoiceNotificationDaoConfig, this);
        workGroupDao = new WorkGroupDao(workGroupDaoConfig, this);
        workGroupStudentGroupDao = new WorkGroupStudentGroupDao(workGroupStudentGroupDaoConfig, this);
        groupExternalDao = new GroupExternalDao(groupExternalDaoConfig, this);
        columnConfigExternalDao = new ColumnConfigExternalDao(columnConfigExternalDaoConfig, this);
        studentGroupExternalDao = new StudentGroupExternalDao(studentGroupExternalDaoConfig, this);

        // Third pass: registerDao maps each entity class to its DAO in the base session. This
        // mapping is how entity-class calls on the session, such as inserting an entity or loading
        // by class and key, find the right DAO. An entity left out here still works through its
        // getter but not through those calls.
        registerDao(School.class, schoolDao);
        registerDao(User.class, userDao);
        registerDao(Settings.class, settingsDao);
        registerDao(Holiday.class, holidayDao);
        registerDao(Folder.class, folderDao);
        registerDao(MarkType.class, markTypeDao);
        registerDao(MarkTypeValue.class, markTypeValueDao);
        registerDao(Rubric.class, rubricDao);
        registerDao(RubricColumn.class, rubricColumnDao);
        registerDao(RubricRow.class, rubricRowDao);
        registerDao(RubricValue.class, rubricValueDao);
        registerDao(ConditionalValue.class, conditionalValueDao);
        // Group, Student and the join entities that link them are each registered under their own
        // class, so each class-based call reaches the DAO for that exact table.
        registerDao(Group.class, groupDao);
        registerDao(GroupLessons.class, groupLessonsDao);
        registerDao(Student.class, studentDao);
        registerDao(StudentGroup.class, studentGroupDao);
        registerDao(Tab.class, tabDao);
        registerDao(ColumnConfig.class, columnConfigDao);
        registerDao(ColumnValue.class, columnValueDao);
        registerDao(RubricMark.class, rubricMarkDao);
        registerDao(Event.class, eventDao);
        registerDao(Note.class, noteDao);
        registerDao(ColorRange.class, colorRangeDao);
        registerDao(ValueRange.class, valueRangeDao);
        // File.class here names the File entity in this package, not java.io.File. java.io is not
        // imported, so the unqualified name resolves to the same-package class.
        registerDao(File.class, fileDao);
        registerDao(FileRelation.class, fileRelationDao);
        registerDao(SeatingPlan.class, seatingPlanDao);
        registerDao(Seat.class, seatDao);
        registerDao(Label.class, labelDao);
        registerDao(SyncStatus.class, syncStatusDao);
        registerDao(SyncCounter.class, syncCounterDao);
        registerDao(PlanningUnit.class, planningUnitDao);
        registerDao(Planning.class, planningDao);
        registerDao(PlanningSection.class, planningSectionDao);
        registerDao(ColumnValueExt.class, columnValueExtDao);
        registerDao(SkillGroup.class, skillGroupDao);
        registerDao(Skill.class, skillDao);
        registerDao(StandardGroup.class, standardGroupDao);
        registerDao(Standard.class, standardDao);
        registerDao(StandardSkill.class, standardSkillDao);
        registerDao(GroupSkill.class, groupSkillDao);
        registerDao(ColumnConfigSkill.class, columnConfigSkillDao);
        registerDao(RubricRowSkill.class, rubricRowSkillDao);
        registerDao(GroupStandard.class, groupStandardDao);
        registerDao(ColumnConfigStandard.class, columnConfigStandardDao);
        registerDao(RubricRowStandard.class, rubricRowStandardDao);
        registerDao(PlanningSectionActivity.class, planningSectionActivityDao);
        // Pending notifications are registered like any other entity, so class-based session calls
        // on them go through pendingEdvoiceNotificationDao and its scope.
        registerDao(PendingEdvoiceNotification.class, pendingEdvoiceNotificationDao);
        registerDao(WorkGroup.class, workGroupDao);
        registerDao(WorkGroupStudentGroup.class, workGroupStudentGroupDao);
        registerDao(GroupExternal.class, groupExternalDao);
        registerDao(ColumnConfigExternal.class, columnConfigExternalDao);
        registerDao(StudentGroupExternal.class, studentGroupExternalDao);
    }

    /**
     * Empties the identity scope of every config. After that, queries through any of this
     * session's DAOs build fresh entity objects from the database instead of returning instances
     * cached earlier. Stored rows are not deleted or changed. Entities already held by callers
     * stay as they are but are no longer the objects the session hands back for their keys.
     */
    public void clear() {
        // Each config is cleared on its own line because each DAO has its own scope. A new entity
        // needs its own line here, or its cache will survive clear().
        schoolDaoConfig.getIdentityScope().clear();
        userDaoConfig.getIdentityScope().clear();
        settingsDaoConfig.getIdentityScope().clear();
        holidayDaoConfig.getIdentityScope().clear();
        folderDaoConfig.getIdentityScope().clear();
        markTypeDaoConfig.getIdentityScope().clear();
        markTypeValueDaoConfig.getIdentityScope().clear();
        rubricDaoConfig.getIdentityScope().clear();
        rubricColumnDaoConfig.getIdentityScope().clear();
        rubricRowDaoConfig.getIdentityScope().clear();
        rubricValueDaoConfig.getIdentityScope().clear();
        conditionalValueDaoConfig.getIdentityScope().clear();
        groupDaoConfig.getIdentityScope().clear();
        groupLessonsDaoConfig.getIdentityScope().clear();
        studentDaoConfig.getIdentityScope().clear();
        studentGroupDaoConfig.getIdentityScope().clear();
        tabDaoConfig.getIdentityScope().clear();
        columnConfigDaoConfig.getIdentityScope().clear();
        columnValueDaoConfig.getIdentityScope().clear();
        rubricMarkDaoConfig.getIdentityScope().clear();
        eventDaoConfig.getIdentityScope().clear();
        noteDaoConfig.getIdentityScope().clear();
        colorRangeDaoConfig.getIdentityScope().clear();
        valueRangeDaoConfig.getIdentityScope().clear();
        fileDaoConfig.getIdentityScope().clear();
        fileRelationDaoConfig.getIdentityScope().clear();
        seatingPlanDaoConfig.getIdentityScope().clear();
        seatDaoConfig.getIdentityScope().clear();
        labelDaoConfig.getIdentityScope().clear();
        syncStatusDaoConfig.getIdentityScope().clear();
        syncCounterDaoConfig.getIdentityScope().clear();
        planningUnitDaoConfig.getIdentityScope().clear();
        planningDaoConfig.getIdentityScope().clear();
        planningSectionDaoConfig.getIdentityScope().clear();
        // ColumnValue and ColumnValueExt have separate scopes, so clearing one leaves the other's
        // cached objects in place; both lines are needed.
        columnValueExtDaoConfig.getIdentityScope().clear();
        skillGroupDaoConfig.getIdentityScope().clear();
        skillDaoConfig.getIdentityScope().clear();
        standardGroupDaoConfig.getIdentityScope().clear();
        standardDaoConfig.getIdentityScope().clear();
        standardSkillDaoConfig.getIdentityScope().clear();
        groupSkillDaoConfig.getIdentityScope().clear();
        columnConfigSkillDaoConfig.getIdentityScope().clear();
        rubricRowSkillDaoConfig.getIdentityScope().clear();
        groupStandardDaoConfig.getIdentityScope().clear();
        columnConfigStandardDaoConfig.getIdentityScope().clear();
        rubricRowStandardDaoConfig.getIdentityScope().clear();
        planningSectionActivityDaoConfig.getIdentityScope().clear();
        pendingEdvoiceNotificationDaoConfig.getIdentityScope().clear();
        workGroupDaoConfig.getIdentityScope().clear();
        workGroupStudentGroupDaoConfig.getIdentityScope().clear();
        groupExternalDaoConfig.getIdentityScope().clear();
        columnConfigExternalDaoConfig.getIdentityScope().clear();
        studentGroupExternalDaoConfig.getIdentityScope().clear();
    }

    /**
     * Each getter returns the DAO built in the constructor. The same instance comes back on every
     * call for the life of the session, sharing the session's database and that entity's identity
     * scope.
     */
    public SchoolDao getSchoolDao() {
        return schoolDao;
    }

    public UserDao getUserDao() {
        return userDao;
    }

    public SettingsDao getSettingsDao() {
        return settingsDao;
    }

    public HolidayDao getHolidayDao() {
        return holidayDao;
    }

    public FolderDao getFolderDao() {
        return folderDao;
    }

    public MarkTypeDao getMarkTypeDao() {
        return markTypeDao;
    }

    public MarkTypeValueDao getMarkTypeValueDao() {
        return markTypeValueDao;
    }

    public RubricDao getRubricDao() {
        return rubricDao;
    }

    public RubricColumnDao getRubricColumnDao() {
        return rubricColumnDao;
    }

    public RubricRowDao getRubricRowDao() {
        return rubricRowDao;
    }

    public RubricValueDao getRubricValueDao() {
        return rubricValueDao;
    }

    public ConditionalValueDao getConditionalValueDao() {
        return conditionalValueDao;
    }

    public GroupDao getGroupDao() {
        return groupDao;
    }

    public GroupLessonsDao getGroupLessonsDao() {
        return groupLessonsDao;
    }

    /**
     * Students loaded through this DAO are cached in the student identity scope for this session.
     * Two loads of the same key in one session can return the same object until clear() runs.
     */
    public StudentDao getStudentDao() {
        return studentDao;
    }

    public StudentGroupDao getStudentGroupDao() {
        return studentGroupDao;
    }

    public TabDao getTabDao() {
        return tabDao;
    }

    public ColumnConfigDao getColumnConfigDao() {
        return columnConfigDao;
    }

    public ColumnValueDao getColumnValueDao() {
        return columnValueDao;
    }

    public RubricMarkDao getRubricMarkDao() {
        return rubricMarkDao;
    }

    public EventDao getEventDao() {
        return eventDao;
    }

    public NoteDao getNoteDao() {
        return noteDao;
    }

    public ColorRangeDao getColorRangeDao() {
        return colorRangeDao;
    }

    public ValueRangeDao getValueRangeDao() {
        return valueRangeDao;
    }

    /**
     * Returns the DAO for the model's File entity, the same one registered under File.class in the
     * constructor.
     */
    public FileDao getFileDao() {
        return fileDao;
    }

    public FileRelationDao getFileRelationDao() {
        return fileRelationDao;
    }

    public SeatingPlanDao getSeatingPlanDao() {
        return seatingPlanDao;
    }

    public SeatDao getSeatDao() {
        return seatDao;
    }

    public LabelDao getLabelDao() {
        return labelDao;
    }

    /**
     * Like every DAO here, the sync status DAO is bound to this session. Another session built
     * from the same map creates its own instance with its own cache, so objects loaded in one
     * session are not shared with the other.
     */
    public SyncStatusDao getSyncStatusDao() {
        return syncStatusDao;
    }

    public SyncCounterDao getSyncCounterDao() {
        return syncCounterDao;
    }

    public PlanningUnitDao getPlanningUnitDao() {
        return planningUnitDao;
    }

    public PlanningDao getPlanningDao() {
        return planningDao;
    }

    public PlanningSectionDao getPlanningSectionDao() {
        return planningSectionDao;
    }

    public ColumnValueExtDao getColumnValueExtDao() {
        return columnValueExtDao;
    }

    public SkillGroupDao getSkillGroupDao() {
        return skillGroupDao;
    }

    public SkillDao getSkillDao() {
        return skillDao;
    }

    public StandardGroupDao getStandardGroupDao() {
        return standardGroupDao;
    }

    public StandardDao getStandardDao() {
        return standardDao;
    }

    public StandardSkillDao getStandardSkillDao() {
        return standardSkillDao;
    }

    /**
     * Join DAOs such as this one keep their own identity scope, separate from the Group and Skill
     * scopes, even though their rows refer to those entities.
     */
    public GroupSkillDao getGroupSkillDao() {
        return groupSkillDao;
    }

    public ColumnConfigSkillDao getColumnConfigSkillDao() {
        return columnConfigSkillDao;
    }

    public RubricRowSkillDao getRubricRowSkillDao() {
        return rubricRowSkillDao;
    }

    public GroupStandardDao getGroupStandardDao() {
        return groupStandardDao;
    }

    public ColumnConfigStandardDao getColumnConfigStandardDao() {
        return columnConfigStandardDao;
    }

    public RubricRowStandardDao getRubricRowStandardDao() {
        return rubricRowStandardDao;
    }

    public PlanningSectionActivityDao getPlanningSectionActivityDao() {
        return planningSectionActivityDao;
    }

    /**
     * Returns the DAO for pending notifications; it follows the same session and scope rules as
     * the other getters.
     */
    public PendingEdvoiceNotificationDao getPendingEdvoiceNotificationDao() {
        return pendingEdvoiceNotificationDao;
    }

    public WorkGroupDao getWorkGroupDao() {
        return workGroupDao;
    }

    public WorkGroupStudentGroupDao getWorkGroupStudentGroupDao() {
        return workGroupStudentGroupDao;
    }

    public GroupExternalDao getGroupExternalDao() {
        return groupExternalDao;
    }

    public ColumnConfigExternalDao getColumnConfigExternalDao() {
        return columnConfigExternalDao;
    }

    /**
     * This is the last getter. Its DAO, config and registration follow the same one-to-one pattern
     * as every other entity in the session.
     */
    public StudentGroupExternalDao getStudentGroupExternalDao() {
        return studentGroupExternalDao;
    }

}
