/*
 * Runs one two-way synchronization between the local greenDAO database and the server, then brings
 * the local data back into a consistent state. synchronize() first removes unshared groups and
 * catalogs. It then downloads each entity type page by page, merging every row into its local
 * copy. Next it removes duplicates, creates missing rows and recalculates the affected marks.
 * Finally it uploads every row changed since the last sync, stores the new counters, updates
 * device calendar events and alarms, and purges soft-deleted rows. The mDownloaded lists filled by
 * the download are the state that the integrity and recalculation steps read, and
 * setSynchronizationCounters must be called before synchronize().
 */
package com.melsavik.synchronization;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.helper.ObjectHelper;
import com.melsavik.helper.logs.PersistentLogger;
import com.melsavik.model.AdditioEntity;
import com.melsavik.model.AdditioSuperClass;
import com.melsavik.model.ColorRange;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigDao;
import com.melsavik.model.ColumnConfigExternal;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueDao;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.ColumnValueExtDao;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.GroupExternal;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupSkillDao;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.GroupStandardDao;
import com.melsavik.model.Holiday;
import com.melsavik.model.Label;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeDao;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.Note;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.PlanningUnit;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.RubricRowStandard;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Seat;
import com.melsavik.model.SeatingPlan;
import com.melsavik.model.Settings;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardGroup;
import com.melsavik.model.StandardSkill;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupDao;
import com.melsavik.model.StudentGroupExternal;
import com.melsavik.model.SyncCounter;
import com.melsavik.model.SyncStatus;
import com.melsavik.model.Tab;
import com.melsavik.model.ValueRange;
import com.melsavik.model.WorkGroup;
import com.melsavik.model.WorkGroupStudentGroup;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import de.greenrobot.dao.query.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * One instance serves one synchronization run. The constructor copies the context, DAO session and
 * synchronization client from the task. Every downloaded-entity list starts empty and is only ever
 * appended to, so a second synchronize() on the same instance would still carry the rows from the
 * first run.
 */
public class DataSync {

	public static final int INITIAL_SYNC_PAGE_SIZE = 2000;
	public static final int MIN_SYNC_PAGE_SIZE = 500;
    /**
     * Also the stop rule for both paging loops: the first page shorter than this value ends the
     * loop for that entity type.
     */
    private final int syncPageSize; //Divided by the number of simultaneous threads
	/**
	 * Running percentage shown in the progress text. Each processed page adds mProgressPerPage,
	 * and the text rounds the total up and caps it at 100.
	 */
	private Double mCurrentProgress = 0.0;
	/**
	 * Progress share of one page, set by calculatePagePercent at the start of synchronize(). It is
	 * null until then, and adding it to mCurrentProgress would fail, so the paging methods can
	 * only run after that call.
	 */
	private Double mProgressPerPage;
	private Context mContext;
	private DaoSession mDaoSession;
	/**
	 * The mDownloaded lists collect, per entity type, the rows the download merged. That is the
	 * stored local instance when one existed, otherwise the server instance that was inserted. The
	 * integrity and recalculation steps walk these lists only after every type has been
	 * downloaded.
	 */
	private List<MarkType> mDownloadedMarkTypeList;
	private List<Rubric> mDownloadedRubricList;
	/**
	 * Groups whose server copy arrived with the cloud-archived flag, in any merge branch.
	 * manageDownloadedCloudArchivedGroups hard-deletes each of them right after the download.
	 */
	private List<Group> mDownloadedCloudArchivedGroupList;
    private List<StudentGroup> mDownloadedStudentGroupList;
	private List<ColumnConfig> mDownloadedColumnConfigList;
	private List<ValueRange> mDownloadedValueRangesList;
	/**
	 * Rubric column values changed on both sides. recalculateRubricColumnValues recomputes them
	 * from their rubric marks once RubricMark rows, which download after ColumnValue, are stored.
	 */
	private List<ColumnValue> mDownloadedRubricColumnValueToRecalculateList;
	private List<Event> mDownloadedEventList;
	private List<RubricMark> mDownloadedRubricMarkList;
	private List<FileRelation> mDownloadedFileRelationList;
	private List<Seat> mDownloadedSeatList;
	private List<Planning> mDownloadedPlanningList;
	private List<ColumnValueExt> mDownloadedColumnValueExtList;
	/**
	 * Locally modified groups whose treatEmptyAsZero flag differed from the server copy.
	 * recalculateGroups calls recalculate() on each of them as the last step of reviewIntegrity.
	 */
	private List<Group> mDownloadedGroupsToRecalculateList;
    /**
     * Distinct groups that own a downloaded skills, specific-skills or standards tab. The list
     * goes to ReviewIntegrityManager during reviewIntegrity.
     */
    private List<Group> mDownloadedStandardSkillTabGroups;
    private List<GroupSkill> mDownloadedGroupSkillList;
    private List<GroupStandard> mDownloadedGroupStandardList;
    private List<ColumnConfigSkill> mDownloadedColumnConfigSkillList;
    private List<ColumnConfigStandard> mDownloadedColumnConfigStandardList;
    private List<RubricRowSkill> mDownloadedRubricRowSkillList;
    private List<RubricRowStandard> mDownloadedRubricRowStandardList;
    private List<WorkGroupStudentGroup> mDownloadedWorkGroupStudentGroup;
    private List<GroupExternal> mDownladedGroupExternalList;
    private List<StudentGroupExternal> mDownladedStudentGroupExternalList;
    private List<ColumnConfigExternal> mDownladedColumnConfigExternalList;

	/**
	 * Local rows found deleted on either side during the download. reviewIntegrity deletes them,
	 * and the upload skips calling delete() again on any row that is in this list.
	 */
	private List<AdditioEntity> mDeletedEntityList;
	private Synchronization mSynchronization;
	private SynchronizationCounters mSynchronizationCounters;
	private SyncStatus mSyncStatus;
	/**
	 * Column values that must recompute themselves. The LinkedHashSet drops repeats while keeping
	 * insertion order, and that order is what smartSortForRecalculate receives.
	 */
	private LinkedHashSet<ColumnValue> mColumnValueToRecalculateSelf;
	/**
	 * Column values whose dependents must be recomputed. Each one contributes its
	 * getDependentColumnValueListWithSmartSort() result to the recalculation list, rather than
	 * itself.
	 */
	private LinkedHashSet<ColumnValue> mColumnValueToRecalculateDependents;
	private SynchronizationTask mSynchronizationTask;
	/**
	 * Application versionName, or an empty string when it can't be read. It is passed with every
	 * download and upload request.
	 */
	private String mVersion;

	/**
	 * simultaneousOperations divides the page size, so it must be positive; zero throws
	 * ArithmeticException. The task must already hold its context, DAO session and synchronization
	 * client, because they are copied here.
	 */
	public DataSync(SynchronizationTask synchronizationTask, int simultaneousOperations) {

		// Integer division: 2000 / 2 gives 1000-row pages, and 2000 / 3 gives 666, so three
		// operations together handle 1998 rows per round.
		syncPageSize = INITIAL_SYNC_PAGE_SIZE / simultaneousOperations;

		mSynchronizationTask = synchronizationTask;
		mContext = mSynchronizationTask.mContext;
		mDaoSession = mSynchronizationTask.mDaoSession;
		mSynchronization = mSynchronizationTask.mSynchronization;
		mDownloadedMarkTypeList = new ArrayList<>();
		mDownloadedRubricList = new ArrayList<>();
		mDownloadedCloudArchivedGroupList = new ArrayList<>();
		mDownloadedStudentGroupList = new ArrayList<>();
		mDownloadedColumnConfigList = new ArrayList<>();
		mDownloadedValueRangesList = new ArrayList<>();
		mDownloadedRubricColumnValueToRecalculateList = new ArrayList<>();
		mDownloadedEventList = new ArrayList<>();
		mDownloadedRubricMarkList = new ArrayList<>();
		mDownloadedFileRelationList = new ArrayList<>();
		mDownloadedSeatList = new ArrayList<>();
		mDownloadedPlanningList = new ArrayList<>();
		mDownloadedColumnValueExtList = new ArrayList<>();
		mDownloadedGroupsToRecalculateList = new ArrayList<>();
        mDownloadedStandardSkillTabGroups = new ArrayList<>();
        mDownloadedGroupSkillList = new ArrayList<>();
        mDownloadedGroupStandardList = new ArrayList<>();
        mDownloadedColumnConfigSkillList = new ArrayList<>();
        mDownloadedColumnConfigStandardList = new ArrayList<>();
        mDownloadedRubricRowSkillList = new ArrayList<>();
        mDownloadedRubricRowStandardList = new ArrayList<>();
        mDownloadedWorkGroupStudentGroup = new ArrayList<>();
        mDownladedGroupExternalList = new ArrayList<>();
        mDownladedStudentGroupExternalList = new ArrayList<>();
        mDownladedColumnConfigExternalList = new ArrayList<>();

		mDeletedEntityList = new ArrayList<>();
		mColumnValueToRecalculateSelf = new LinkedHashSet<>();
		mColumnValueToRecalculateDependents = new LinkedHashSet<>();
		// Both lookups run in the constructor. getSyncStatus inserts a default status row when no
		// row of type 0 exists yet, so constructing an instance can write to the database.
		mVersion = getApplicationVersion();
		mSyncStatus = getSyncStatus();
	}

	/**
	 * The steps run in a fixed order. Unshared data is cleared before anything is downloaded. The
	 * download, archived-group removal and integrity review form one block that is skipped when
	 * only uploads are requested. The upload needs the server counter returned by
	 * midSynchronization. manageSyncStatus follows the upload, so if an earlier step throws, the
	 * stored counters keep their old values and the next run selects the same changes again.
	 */
	public void synchronize() throws Exception {

		mSynchronizationTask.synchronizationLogList.add("SYNCHRO");
		// Reads mSynchronizationCounters, so setSynchronizationCounters must already have been
		// called. Both page counts are taken before any row is changed.
		mProgressPerPage = calculatePagePercent();

		unshareController();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        // When the migrateToExternal preference is true, every local external row is cleared
        // before anything else is synchronized.
        if (pref.getBoolean("migrateToExternal", false)) {
            manageExternalModules();
        }

        // When only uploads are requested, mDownloadedEventList stays empty. manageDeviceEvents
        // and manageNotificationAlarmEvents then do nothing, and no integrity review or
        // recalculation runs.
        if (!BaseURLManager.getOnlySyncUploads()) {
            onFirstSynchronization();
            syncEntitiesFromServer();
            manageDownloadedCloudArchivedGroups();
            reviewIntegrity();
        }
        // The server counter from this call is sent with every upload page and then stored as
        // serverCounterLastsync. The next download starts from that position.
        SynchronizationServerCounter mSynchronizationServerCounter = mSynchronization.midSynchronization();
		syncEntitiesToServer(mSynchronizationServerCounter.getCounter());
		manageSyncStatus(mSynchronizationServerCounter.getCounter());
		manageDeviceEvents();
		manageNotificationAlarmEvents();
        // Runs last, so soft-deleted rows are purged only after the upload pass and the device
        // event steps.
        collectGarbage();
	}

    /**
     * Walks every GroupExternal, StudentGroupExternal and ColumnConfigExternal row. Each row gets
     * delete(), then its counterLastupdate is set to -9999 and it is stored again through
     * update(). The increment-prevention flag is set before each of the two calls.
     */
    private void manageExternalModules() {
        //Remove all external elements
        List<GroupExternal> groupExternalList = mDaoSession.getGroupExternalDao().queryBuilder().list();
        for (GroupExternal groupExternal: groupExternalList) {
            groupExternal.setPreventIncrementLocalCounterLastupdate(true);
            groupExternal.delete();
            groupExternal.setCounterLastupdate(-9999);
            groupExternal.setPreventIncrementLocalCounterLastupdate(true);
            groupExternal.update();
        }
        List<StudentGroupExternal> studentGroupExternalList = mDaoSession.getStudentGroupExternalDao().queryBuilder().list();
        for (StudentGroupExternal studentGroupExternal: studentGroupExternalList) {
            studentGroupExternal.setPreventIncrementLocalCounterLastupdate(true);
            studentGroupExternal.delete();
            studentGroupExternal.setCounterLastupdate(-9999);
            studentGroupExternal.setPreventIncrementLocalCounterLastupdate(true);
            studentGroupExternal.update();
        }
        List<ColumnConfigExternal> columnConfigExternalList = mDaoSession.getColumnConfigExternalDao().queryBuilder().list();
        for (ColumnConfigExternal columnConfigExternal : columnConfigExternalList) {
            columnConfigExternal.setPreventIncrementLocalCounterLastupdate(true);
            columnConfigExternal.delete();
            columnConfigExternal.setCounterLastupdate(-9999);
            columnConfigExternal.setPreventIncrementLocalCounterLastupdate(true);
            columnConfigExternal.update();
        }
    }

    /**
     * Types are fetched one after another in this fixed order, and a type is skipped when its
     * server count is zero. ColumnValue comes after ColumnConfig, whose getColumnConfig() the
     * ColumnValue merge reads. RubricMark comes after ColumnValue, which is why rubric column
     * values are only queued during the merge and recomputed later. Reordering types changes what
     * the merge finds already stored locally.
     */
    private void syncEntitiesFromServer() {
		mSynchronizationTask.synchronizationLogList.add(" ");
		mSynchronizationTask.synchronizationLogList.add("DOWNLOADED FROM SERVER");

		if (mSynchronizationCounters.getHolidayCount() > 0)
			syncEntityFromServer(new Holiday());

		if (mSynchronizationCounters.getFolderCount() > 0)
			syncEntityFromServer(new Folder());

		if (mSynchronizationCounters.getSkillGroupCount() > 0)
			syncEntityFromServer(new SkillGroup());

		if (mSynchronizationCounters.getStandardGroupCount() > 0)
			syncEntityFromServer(new StandardGroup());

		if (mSynchronizationCounters.getSkillCount() > 0)
			syncEntityFromServer(new Skill());

		if (mSynchronizationCounters.getStandardCount() > 0)
			syncEntityFromServer(new Standard());

		if (mSynchronizationCounters.getStandardSkillCount() > 0)
			syncEntityFromServer(new StandardSkill());

		if (mSynchronizationCounters.getMarkTypeCount() > 0)
			syncEntityFromServer(new MarkType());

		if (mSynchronizationCounters.getMarkTypeValueCount() > 0)
			syncEntityFromServer(new MarkTypeValue());

		if (mSynchronizationCounters.getConditionalValueCount() > 0)
			syncEntityFromServer(new ConditionalValue());

		if (mSynchronizationCounters.getRubricCount() > 0)
			syncEntityFromServer(new Rubric());

		if (mSynchronizationCounters.getRubricColumnCount() > 0)
			syncEntityFromServer(new RubricColumn());

		if (mSynchronizationCounters.getRubricRowCount() > 0)
			syncEntityFromServer(new RubricRow());

		if (mSynchronizationCounters.getRubricValueCount() > 0)
			syncEntityFromServer(new RubricValue());

		if (mSynchronizationCounters.getGroupCount() > 0)
			syncEntityFromServer(new Group());

		if (mSynchronizationCounters.getGroupLessonsCount() > 0)
			syncEntityFromServer(new GroupLessons());

		if (mSynchronizationCounters.getTabCount() > 0)
			syncEntityFromServer(new Tab());

		if (mSynchronizationCounters.getStudentCount() > 0)
			syncEntityFromServer(new Student());

		if (mSynchronizationCounters.getStudentGroupCount() > 0)
			syncEntityFromServer(new StudentGroup());

		if (mSynchronizationCounters.getColumnConfigCount() > 0)
			syncEntityFromServer(new ColumnConfig());

		if (mSynchronizationCounters.getColumnValueCount() > 0)
			syncEntityFromServer(new ColumnValue());

        if (mSynchronizationCounters.getColumnValueExtCount() > 0)
            syncEntityFromServer(new ColumnValueExt());

		if (mSynchronizationCounters.getRubricMarkCount() > 0)
			syncEntityFromServer(new RubricMark());

		if (mSynchronizationCounters.getColorRangeCount() > 0)
			syncEntityFromServer(new ColorRange());

		if (mSynchronizationCounters.getValueRangeCount() > 0)
			syncEntityFromServer(new ValueRange());

		if (mSynchronizationCounters.getEventCount() > 0)
			syncEntityFromServer(new Event());

		if (mSynchronizationCounters.getNoteCount() > 0)
			syncEntityFromServer(new Note());

		if (mSynchronizationCounters.getFileCount() > 0)
			syncEntityFromServer(new File());

		if (mSynchronizationCounters.getSeatingPlanCount() > 0)
			syncEntityFromServer(new SeatingPlan());

		if (mSynchronizationCounters.getSeatCount() > 0)
			syncEntityFromServer(new Seat());

		if (mSynchronizationCounters.getLabelCount() > 0)
			syncEntityFromServer(new Label());

		if (mSynchronizationCounters.getPlanningUnitCount() > 0)
			syncEntityFromServer(new PlanningUnit());

		if (mSynchronizationCounters.getPlanningCount() > 0)
			syncEntityFromServer(new Planning());

		if (mSynchronizationCounters.getPlanningSectionCount() > 0)
			syncEntityFromServer(new PlanningSection());

		if (mSynchronizationCounters.getPlanningSectionActivityCount() > 0)
			syncEntityFromServer(new PlanningSectionActivity());

		if (mSynchronizationCounters.getFileRelationCount() > 0)
			syncEntityFromServer(new FileRelation());

        if (mSynchronizationCounters.getGroupSkillCount() > 0)
            syncEntityFromServer(new GroupSkill());

        if (mSynchronizationCounters.getColumnConfigSkillCount() > 0)
            syncEntityFromServer(new ColumnConfigSkill());

        if (mSynchronizationCounters.getRubricRowSkillCount() > 0)
            syncEntityFromServer(new RubricRowSkill());

        if (mSynchronizationCounters.getGroupStandardCount() > 0)
            syncEntityFromServer(new GroupStandard());

        if (mSynchronizationCounters.getColumnConfigStandardCount() > 0)
            syncEntityFromServer(new ColumnConfigStandard());

        if (mSynchronizationCounters.getRubricRowStandardCount() > 0)
            syncEntityFromServer(new RubricRowStandard());

        if (mSynchronizationCounters.getWorkGroupCount() > 0)
            syncEntityFromServer(new WorkGroup());

        if (mSynchronizationCounters.getWorkGroupStudentGroupCount() > 0)
            syncEntityFromServer(new WorkGroupStudentGroup());

        if (mSynchronizationCounters.getGroupExternalCount() > 0)
            syncEntityFromServer(new GroupExternal());

        if (mSynchronizationCounters.getStudentGroupExternalCount() > 0)
            syncEntityFromServer(new StudentGroupExternal());

        if (mSynchronizationCounters.getColumnConfigExternalCount() > 0)
            syncEntityFromServer(new ColumnConfigExternal());

	}

	/**
	 * Pages through one type until a short page arrives. With syncPageSize 1000 and 2300 changed
	 * rows, the pages return 1000, 1000 and 300; after the third page the total of 2300 differs
	 * from 3000, so the loop stops. With exactly 2000 rows, a third request returns 0 and ends the
	 * loop. Every request, including that empty one, adds one page share to the progress.
	 */
	private <T extends AdditioSuperClass<T>> void syncEntityFromServer(T entity) {
		int entityCount = 0, page = 0;
		Date start = new Date();
		do {
			entityCount += syncEntityFromServer(entity, page);
			page++;
			mCurrentProgress = mCurrentProgress + mProgressPerPage;
			// The shown percentage is rounded up and capped at 100, so extra requests such as a
			// final empty page can't push the text past 100.
			mSynchronizationTask.doProgress(mContext.getResources().getString(R.string.sync) + String.format(" %.0f", (Math.ceil(mCurrentProgress) <= 100 ? Math.ceil(mCurrentProgress) : 100)) + "%");
		}while(entityCount == syncPageSize * page);
		Date finish = new Date();
		// Holds seconds: the millisecond difference divided by 1000.0, so 2500 ms gives 2.5.
		double miliseconds = (finish.getTime()- start.getTime())/1000.0;
		mSynchronizationTask.synchronizationLogList.add(entity.getClass().getSimpleName() + ": " + entityCount + " in " + miliseconds + "s");
	}

	/**
	 * Downloads one page of rows changed on the server since serverCounterLastsync and merges each
	 * one with the local row of the same guid. Deletion on either side wins. A local row unchanged
	 * since the last sync is overwritten, a row changed on both sides goes through the
	 * type-specific branches, and a row with no local match is inserted. The merged rows are
	 * appended to the matching mDownloaded list, and the server page size is returned for the
	 * paging loop.
	 */
	private <T extends AdditioSuperClass<T>> int syncEntityFromServer(T entity, int page) {
		T entityFromServer;
		T entityFromLocal;

		// page and syncPageSize select the slice; the literal 2 and mVersion are passed through to
		// the request as given.
		List<T> serverList = entity.getSynchronizationList(mSynchronization, mSyncStatus.getServerCounterLastsync(), 2, mVersion, page, syncPageSize);
		// Asks the JVM to collect garbage before the page is processed; System.gc() is only a
		// hint.
		System.gc();
		List<T> entitySyncList = new ArrayList<T>();
		for(int i = 0; i < serverList.size(); i++) {
			entityFromServer = serverList.get(i);
			// The deletion branch below tests getDeleted() on the result, so this lookup can
			// return soft-deleted rows. A row already deleted locally is therefore still matched
			// instead of being inserted again.
			entityFromLocal = entityFromServer.getEntityByGuid(mDaoSession, entityFromServer, entityFromServer.getGuid(), true);
			if (entityFromLocal != null) {
                // The local row is flagged deleted, takes the server fields and is queued in
                // mDeletedEntityList for reviewIntegrity. A group that the server marks cloud
                // archived is also queued for hard deletion.
                if (entityFromLocal.getDeleted() == 1 || entityFromServer.getDeleted() == 1) {
                    entityFromLocal.setDeleted(1);
                    updateLocalEntity(entityFromLocal, entityFromServer);
                    mDeletedEntityList.add(entityFromLocal);
                    entitySyncList.add(entityFromLocal);
                    if (entityFromLocal.getClass().equals(Group.class)){
                       if(((Group) entityFromServer).isCloudArchived()){
                           mDownloadedCloudArchivedGroupList.add((Group)entityFromLocal);
                       }
                   }
                } else if (entityFromLocal.getCounterLastupdate() > mSyncStatus.getCounterLastsync()) {
                    boolean markToDeleteDownloadedRelation = false;
					if (entityFromLocal.getClass().equals(Group.class)) {//CASO ESPECIAL DE GRUPOS
						Group groupFromLocal = (Group) entityFromLocal;
                        Group groupFromServer = (Group) entityFromServer;
						// A newer server updatedAt replaces the local group fields. Otherwise
						// local edits stay, but role and groupBaseId are still taken from the
						// server and saved without bumping the local counter.
						if (groupFromLocal.getUpdatedAt().before(groupFromServer.getUpdatedAt())) {
							updateLocalEntity(groupFromLocal, groupFromServer);
						}else{
                            groupFromLocal.setRole(groupFromServer.getRole());
                            groupFromLocal.setGroupBaseId(groupFromServer.getGroupBaseId());
                            groupFromLocal.setPreventIncrementLocalCounterLastupdate(true);
                            groupFromLocal.update();
						}
                        // The condition reduces to groupFromServer.isCloudArchived(): it holds
                        // whenever the server flag is set, whatever the local flag is.
                        if((groupFromServer.isCloudArchived() && groupFromLocal.isCloudArchived()) || (groupFromServer.isCloudArchived() && !groupFromLocal.isCloudArchived())){
                           markToDeleteDownloadedRelation = true;
                        }
                        if(markToDeleteDownloadedRelation){
                            mDownloadedCloudArchivedGroupList.add(groupFromLocal);
                        }
                        entitySyncList.add((T) groupFromLocal);

                        // A differing treatEmptyAsZero value queues the group for recalculate() at
                        // the end of reviewIntegrity.
                        if (groupFromServer.getTreatEmptyAsZero() != groupFromLocal.getTreatEmptyAsZero())
                            mDownloadedGroupsToRecalculateList.add(groupFromLocal);

					} else if (entityFromLocal.getClass().equals(ColumnValue.class)) {//CASO ESPECIAL DE COLUMNVALUES
						ColumnValue columnValueFromLocal = (ColumnValue) entityFromLocal;
						ColumnValue columnValueFromServer = (ColumnValue) entityFromServer;

                        // Both versions go to the persistent log before any change, so the log
                        // shows the state of the conflict before the merge.
                        PersistentLogger.log("UPDATED element on LOCAL and SERVER case");
                        PersistentLogger.logColumnValue("LOCAL", columnValueFromLocal);
                        PersistentLogger.logColumnValue("SERVER", columnValueFromServer);

                        // For calculated group skill or group standard columns, the value is
                        // always queued for both self and dependent recalculation. merge() then
                        // folds the server fields into the local row instead of replacing it.
                        if (columnValueFromLocal.getColumnConfig()
                                .isCalculatedGroupSkillColumn()
                                || columnValueFromLocal.getColumnConfig()
                                .isCalculatedGroupStandardColumn()) {
                            mColumnValueToRecalculateSelf.add(columnValueFromLocal);
                            mColumnValueToRecalculateDependents.add(columnValueFromLocal);

                            //Merge the server values without replacing the whole element
                            columnValueFromLocal.merge(columnValueFromServer);
                            columnValueFromLocal.insertOrUpdate(mDaoSession);
                            entitySyncList.add((T) columnValueFromLocal);
                        } else if (columnValueFromLocal.isCalculated()) {

                            //Recalculate if changed on server
                            if (!ObjectHelper.equals(columnValueFromLocal.getNumericValue(), columnValueFromServer.getNumericValue())
                                    || !ObjectHelper.equals(columnValueFromLocal.getNumericOldValue(), columnValueFromServer.getNumericOldValue())
                                    || !ObjectHelper.equals(columnValueFromLocal.getTextValue(), columnValueFromServer.getTextValue())
                                    || !ObjectHelper.equals(columnValueFromLocal.getTextOldValue(), columnValueFromServer.getTextOldValue())) {
                                // For other calculated values, the value is queued only when the
                                // current or old numeric or text value differs between the two
                                // sides. For example, local 7.5 against server 8 queues it, while
                                // identical values are just merged.
                                mColumnValueToRecalculateSelf.add(columnValueFromLocal);
                                mColumnValueToRecalculateDependents.add(columnValueFromLocal);
                            }
                            columnValueFromLocal.merge(columnValueFromServer);
                            columnValueFromLocal.insertOrUpdate(mDaoSession);
                            entitySyncList.add((T) columnValueFromLocal);
                        } else {
                            // For plain values, rubric columns are queued for recomputation from
                            // marks, and a differing numeric value queues the dependents. The
                            // server copy replaces the local one only when its updatedAt is later.
                            if (columnValueFromLocal.isRubricColumn()) {
                                //Recalculated later, once the rubric marks have been downloaded
                                mDownloadedRubricColumnValueToRecalculateList.add(columnValueFromLocal);
                            }
                            if (!ObjectHelper.equals(columnValueFromLocal.getNumericValue(), columnValueFromServer.getNumericValue())) {
                                mColumnValueToRecalculateDependents.add(columnValueFromLocal);
                            }
                            if (columnValueFromLocal.getUpdatedAt().before(columnValueFromServer.getUpdatedAt())) {
                                // -1 does not pass a gt(counterLastsync) filter while
                                // counterLastsync is -1 or higher, as it is when getSyncStatus
                                // creates it. The overwritten row is therefore left out of queries
                                // for rows changed since the last sync.
                                columnValueFromLocal.setCounterLastupdate(-1);
                                updateLocalEntity(columnValueFromLocal, columnValueFromServer);
                            }
                            entitySyncList.add((T) columnValueFromLocal);
                        }
					} else if (entityFromLocal.getClass().equals(StudentGroup.class)){
                        StudentGroup studentGroupFromLocal = (StudentGroup) entityFromLocal;
                        StudentGroup studentGroupFromServer = (StudentGroup) entityFromServer;
                        // A newer server StudentGroup replaces the local one. Otherwise local
                        // edits stay, and only studentGroupBaseId is copied from the server.
                        if (studentGroupFromLocal.getUpdatedAt().before(studentGroupFromServer.getUpdatedAt())) {
                            updateLocalEntity(studentGroupFromLocal, studentGroupFromServer);
                        } else {
                            studentGroupFromLocal.setStudentGroupBaseId(studentGroupFromServer.getStudentGroupBaseId());
                            studentGroupFromLocal.setPreventIncrementLocalCounterLastupdate(true);
                            studentGroupFromLocal.update();
                        }
                        entitySyncList.add(entityFromLocal);
                    } else {
                        // Any other type: the later updatedAt wins. When the local row is newer,
                        // nothing is written and the row keeps its counter above counterLastsync.
                        if (entityFromLocal.getUpdatedAt().before(entityFromServer.getUpdatedAt())){
                            entityFromLocal.setCounterLastupdate(-1);
                            updateLocalEntity(entityFromLocal, entityFromServer);
                        }
                        entitySyncList.add(entityFromLocal);
                    }
				} else{
                    // The local row is unchanged since the last sync, so the server copy replaces
                    // its fields and relations.
                    updateLocalEntity(entityFromLocal,entityFromServer);
                    entitySyncList.add(entityFromLocal);
                    if (entityFromLocal.getClass().equals(Group.class) && ((Group) entityFromServer).isCloudArchived()){
                        mDownloadedCloudArchivedGroupList.add((Group)entityFromLocal);
                    }
                }
            } else {
				// No local row exists: the server instance itself is stored, with counter -1 so it
				// isn't counted as a local change.
				entityFromServer.setCounterLastupdate(-1);
                updateLocalEntity(entityFromServer, entityFromServer);
                entitySyncList.add(entityFromServer);
                if (entityFromServer.getClass().equals(Group.class)){
                    Group group = (Group)entityFromServer;
                    if(group.isCloudArchived()){
                        mDownloadedCloudArchivedGroupList.add(group);
                    }
                }
			}
		}

		// Distributes this page's merged rows into the per-type lists. Types without a branch here
		// are merged but not reviewed again afterwards.
		if (entity.getClass().equals(MarkType.class))
			for (T entitySync:entitySyncList)
				mDownloadedMarkTypeList.add((MarkType)entitySync);
        else if (entity.getClass().equals(StudentGroup.class))
            for (T entitySync:entitySyncList)
                mDownloadedStudentGroupList.add((StudentGroup)entitySync);
		else if (entity.getClass().equals(Event.class))
			for (T entitySync:entitySyncList)
				mDownloadedEventList.add((Event)entitySync);
		else if (entity.getClass().equals(ColumnConfig.class))
			for (T entitySync:entitySyncList)
				mDownloadedColumnConfigList.add((ColumnConfig)entitySync);
		else if (entity.getClass().equals(Rubric.class))
			for (T entitySync:entitySyncList)
				mDownloadedRubricList.add((Rubric)entitySync);
		else if (entity.getClass().equals(RubricMark.class))
			for (T entitySync:entitySyncList)
				mDownloadedRubricMarkList.add((RubricMark)entitySync);
		else if (entity.getClass().equals(FileRelation.class))
			for (T entitySync:entitySyncList)
				mDownloadedFileRelationList.add((FileRelation)entitySync);
		else if (entity.getClass().equals(Seat.class))
			for (T entitySync:entitySyncList)
				mDownloadedSeatList.add((Seat)entitySync);
		else if (entity.getClass().equals(Planning.class))
			for (T entitySync:entitySyncList)
				mDownloadedPlanningList.add((Planning)entitySync);
		else if (entity.getClass().equals(ColumnValueExt.class))
			for (T entitySync:entitySyncList)
				mDownloadedColumnValueExtList.add((ColumnValueExt)entitySync);
        else if (entity.getClass().equals(Tab.class)) {
            Tab tab;
            for (T entitySync:entitySyncList){
                tab = (Tab) entitySync;
                // Keeps only skill and standard tabs that have a group, and adds each group at
                // most once. contains() relies on the entity's equals().
                if ((tab.isSkillsTab() || tab.isSpecificSkillsTab() || tab.isStandardsTab()) && tab.getGroup() != null
                    && (!mDownloadedStandardSkillTabGroups.contains(tab.getGroup()))) {
                    mDownloadedStandardSkillTabGroups.add(tab.getGroup());
                }
            }
        }
        else if (entity.getClass().equals(GroupSkill.class))
            for (T entitySync:entitySyncList)
                mDownloadedGroupSkillList.add((GroupSkill)entitySync);
        else if (entity.getClass().equals(GroupStandard.class))
            for (T entitySync:entitySyncList)
                mDownloadedGroupStandardList.add((GroupStandard)entitySync);
        else if (entity.getClass().equals(ColumnConfigSkill.class))
            for (T entitySync:entitySyncList)
                mDownloadedColumnConfigSkillList.add((ColumnConfigSkill)entitySync);
        else if (entity.getClass().equals(ColumnConfigStandard.class))
            for (T entitySync:entitySyncList)
                mDownloadedColumnConfigStandardList.add((ColumnConfigStandard)entitySync);
        else if (entity.getClass().equals(RubricRowSkill.class))
            for (T entitySync:entitySyncList)
                mDownloadedRubricRowSkillList.add((RubricRowSkill)entitySync);
        else if (entity.getClass().equals(RubricRowStandard.class))
            for (T entitySync:entitySyncList)
                mDownloadedRubricRowStandardList.add((RubricRowStandard)entitySync);
		else if (entity.getClass().equals(ValueRange.class))
			for (T entitySync:entitySyncList)
				mDownloadedValueRangesList.add((ValueRange)entitySync);
        else if (entity.getClass().equals(WorkGroupStudentGroup.class))
            for (T entitySync:entitySyncList)
                mDownloadedWorkGroupStudentGroup.add((WorkGroupStudentGroup)entitySync);
        else if (entity.getClass().equals(GroupExternal.class))
            for (T entitySync:entitySyncList)
                mDownladedGroupExternalList.add((GroupExternal)entitySync);
        else if (entity.getClass().equals(StudentGroupExternal.class))
            for (T entitySync:entitySyncList)
                mDownladedStudentGroupExternalList.add((StudentGroupExternal)entitySync);
        else if (entity.getClass().equals(ColumnConfigExternal.class))
            for (T entitySync:entitySyncList)
                mDownladedColumnConfigExternalList.add((ColumnConfigExternal)entitySync);

		// Equals the number of merged rows, since each server row adds exactly one entry to
		// entitySyncList. The paging loop compares this value with syncPageSize.
		return serverList.size();
	}

	/**
	 * Copies fields and relations from entity into currentEntity and saves it, setting the
	 * increment-prevention flag just before the save. For new server rows, the same object is
	 * passed as both arguments.
	 */
	private <T extends AdditioEntity<T>> void updateLocalEntity(T currentEntity, T entity){
		currentEntity.updateFieldsFromEntity(entity);
		currentEntity.updateRelationsFromEntity(mDaoSession, entity);
        currentEntity.setPreventIncrementLocalCounterLastupdate(true);
		currentEntity.insertOrUpdate(mDaoSession);
	}

	/**
	 * Hard-deletes every group collected as cloud archived during the download and skips null
	 * entries. This runs before reviewIntegrity, so the integrity steps work on the data left
	 * after these deletions.
	 */
	private void manageDownloadedCloudArchivedGroups(){
		if (mDownloadedCloudArchivedGroupList.size() < 1)
			return;
		for(Group groupToDelete: mDownloadedCloudArchivedGroupList){
			if (groupToDelete != null){
				groupToDelete.hardDelete();
			}
		}
	}

	/**
	 * Order matters here. Missing column values are created before server deletions are applied,
	 * and deletions run before the per-type duplicate checks. The ReviewIntegrityManager results
	 * join the recalculation set before recalculateColumnValues reads it, and group recalculation
	 * comes last.
	 */
	private void reviewIntegrity() {
		mSynchronizationTask.synchronizationLogList.add(" ");
		mSynchronizationTask.synchronizationLogList.add("REVIEW INTEGRITY");
		Date start = new Date();

        reviewMarkTypeIntegrity();
        reviewColumnValuesIntegrity();

		//Check SG local integrity
		for (StudentGroup sgFromServer: mDownloadedStudentGroupList) {
            // Re-reads the downloaded student group by guid. Its studentId and groupId then drive
            // the duplicate query; a result of one row means there is nothing to remove.
            StudentGroup sgFromServerInLocal = StudentGroup.getEntityByGuid(mDaoSession, sgFromServer, sgFromServer.getGuid(), true);
            if(sgFromServerInLocal != null){
                List<StudentGroup> studentGroupListDuplicateds = StudentGroup.getEntityListByStudentAndGroupNotDeleted(mDaoSession, sgFromServerInLocal.getStudentId(), sgFromServerInLocal.getGroupId());
                if (studentGroupListDuplicateds.size() > 1){
                    //Keep only the downloaded studentGroup for the same student-group combination
                    for(StudentGroup studentGroup: studentGroupListDuplicateds){
                        if (!studentGroup.getGuid().equals(sgFromServerInLocal.getGuid())){
                            studentGroup.delete();
                        }
                    }
                }
            }
        }

		//Review all deleted Models from server
		for(int i = mDeletedEntityList.size() - 1; i >= 0; i--){
			mDeletedEntityList.get(i).delete();
		}

		reviewColumnConfigsIntegrity();
		reviewStudentGroupsIntegrity();
		reviewRubricsIntegrity();
		reviewRubricMarksIntegrity();
		reviewFileRelationsIntegrity();
		reviewSeatsIntegrity();
		reviewPlanningsIntegrity();
		reviewColumnValuesExtIntegrity();

        mColumnValueToRecalculateSelf.addAll(ReviewIntegrityManager
                .reviewSkillsAndStandardsTabsIntegrity(mDaoSession,mSyncStatus,mDownloadedStandardSkillTabGroups));
        mColumnValueToRecalculateSelf.addAll(ReviewIntegrityManager
                .reviewGroupSkillsIntegrity(mDaoSession, mSyncStatus, mDownloadedGroupSkillList));
        mColumnValueToRecalculateSelf.addAll(ReviewIntegrityManager.
                reviewGroupStandardsIntegrity(mDaoSession, mSyncStatus, mDownloadedGroupStandardList));
        mColumnValueToRecalculateSelf.addAll(ReviewIntegrityManager.
                reviewColumnConfigSkillsIntegrity(mDaoSession, mSyncStatus, mDownloadedColumnConfigSkillList));
        mColumnValueToRecalculateSelf.addAll(ReviewIntegrityManager.
                reviewColumnConfigStandardsIntegrity(mDaoSession, mSyncStatus, mDownloadedColumnConfigStandardList));
        mColumnValueToRecalculateSelf.addAll(ReviewIntegrityManager.
                reviewRubricRowSkillsIntegrity(mDaoSession, mSyncStatus, mDownloadedRubricRowSkillList));
        mColumnValueToRecalculateSelf.addAll(ReviewIntegrityManager.
                reviewRubricRowStandardsIntegrity(mDaoSession, mSyncStatus, mDownloadedRubricRowStandardList));
        ReviewIntegrityManager.reviewWorkGroupStudentGroupsIntegrity(mDaoSession, mDownloadedWorkGroupStudentGroup);

		// Runs only after every source above has added to the two recalculation sets.
		recalculateColumnValues();
		recalculateGroups();
		Date finish = new Date();
		double miliseconds = (finish.getTime()- start.getTime())/1000.0;
		mSynchronizationTask.synchronizationLogList.add("Duration: " + miliseconds + "s");
	}

	/**
	 * Rubric column values are refreshed first, so the calculated pass that follows runs over
	 * rubric results that are already updated.
	 */
	private void recalculateColumnValues() {
		recalculateRubricColumnValues();
		recalculateCalculatedAndValueRangeChangedColumnValues();
	}

	private void recalculateRubricColumnValues() {

		//Recalculate all RUBRIC columnValues marked for recalculation

        for (ColumnValue rubricColumnValueToRecalculate:mDownloadedRubricColumnValueToRecalculateList) {
            // Each queued value takes its result from the rubric marks now stored, then is saved.
            rubricColumnValueToRecalculate.updateWithRubricResult();
            rubricColumnValueToRecalculate.update();
        }
	}

	/**
	 * Builds one list from the self set plus the dependents of each value in the dependent set.
	 * smartSortForRecalculate orders that list, and each value is then recomputed. The value-range
	 * preparation runs first because it adds to both sets.
	 */
	private void recalculateCalculatedAndValueRangeChangedColumnValues() {
		prepareColumnValuesFromValueRangeChangesToRecalculate();

		PersistentLogger.log("DataSync:recalculateCalculatedAndValueRangeChangedColumnValues");
		ArrayList<ColumnValue> dependentColumnValueListSmartSorted = new ArrayList<>();
		dependentColumnValueListSmartSorted.addAll(mColumnValueToRecalculateSelf);
		for (ColumnValue columnValue:mColumnValueToRecalculateDependents){
			dependentColumnValueListSmartSorted.addAll(columnValue.getDependentColumnValueListWithSmartSort());
		}
		for (ColumnValue columnValue: ColumnValue.smartSortForRecalculate(mDaoSession, dependentColumnValueListSmartSorted)){
			PersistentLogger.logColumnValue("BEFORE", columnValue);
			// Values without a column config are logged but not recomputed.
			if (columnValue.getColumnConfig() != null)
				columnValue.updateForcingRecalculation();
			PersistentLogger.logColumnValue("AFTER", columnValue);
		}
	}

	private void recalculateGroups() {
		for (Group groupToRecalculate:mDownloadedGroupsToRecalculateList) {
			groupToRecalculate.recalculate();
		}
	}

	/**
	 * Collects column configs whose value ranges changed, in two passes. The first pass uses
	 * ranges merged by the download and queues only the column values changed since the last sync.
	 * The second uses local ranges changed since the last sync and queues every column value of
	 * each config. A config with getUseConditionalValueInFormula() true also queues those values
	 * for dependent recalculation; null counts as false.
	 */
	private void prepareColumnValuesFromValueRangeChangesToRecalculate() {
		List<ColumnValue> columnValueList;
		LinkedHashSet<ColumnConfig> columnConfigListAllWithChanges = new LinkedHashSet<>();
		for (ValueRange valueRangesToRefresh : mDownloadedValueRangesList) {
			if (valueRangesToRefresh.getColumnConfig() != null) {
				columnConfigListAllWithChanges.add(valueRangesToRefresh.getColumnConfig());
			}
		}
		for(ColumnConfig columnConfigWithValueRangeChanges: columnConfigListAllWithChanges){

			columnValueList = new ColumnValue().getEntityDao(mDaoSession).queryBuilder()
					.where(ColumnValueDao.Properties.CounterLastupdate.gt(mSyncStatus.getCounterLastsync()),
							ColumnValueDao.Properties.ColumnConfigId.eq(columnConfigWithValueRangeChanges.getId()))
					.build().list();
			mColumnValueToRecalculateSelf.addAll(columnValueList);
			if (columnConfigWithValueRangeChanges.getUseConditionalValueInFormula() != null && columnConfigWithValueRangeChanges.getUseConditionalValueInFormula())
				mColumnValueToRecalculateDependents.addAll(columnValueList);
		}
		// Cleared so that the second pass sees only configs of locally changed ranges.
		columnConfigListAllWithChanges.clear();

		List<ValueRange> valueRangeListSync = new ValueRange().getEntityListByCounterLastupdate(mDaoSession, new ValueRange(), mSyncStatus.getCounterLastsync(), true);
		for (ValueRange valueRangesToRefresh : valueRangeListSync) {
			if (valueRangesToRefresh.getColumnConfig() != null) {
				columnConfigListAllWithChanges.add(valueRangesToRefresh.getColumnConfig());
			}
		}
		for(ColumnConfig columnConfigWithValueRangeChanges: columnConfigListAllWithChanges){
			mColumnValueToRecalculateSelf.addAll(columnConfigWithValueRangeChanges.getColumnValueList());
			if (columnConfigWithValueRangeChanges.getUseConditionalValueInFormula() != null && columnConfigWithValueRangeChanges.getUseConditionalValueInFormula())
				mColumnValueToRecalculateDependents.addAll(columnConfigWithValueRangeChanges.getColumnValueList());
		}
	}

    /**
     * Merges duplicate default mark types. For each downloaded owned mark type whose default
     * identifier isn't NON_DEFAULT, every role-0 mark type sharing that identifier is loaded. The
     * row with the downloaded guid is kept. Each other row has its column configs, and for
     * attendance types the groups using it as attendance type, repointed to the kept row before it
     * is hard-deleted.
     */
    private void reviewMarkTypeIntegrity() {
        for (MarkType markTypeFromServer : mDownloadedMarkTypeList) {
            if (markTypeFromServer.isOwner() && markTypeFromServer.getDefaultTypeIdentifier() != null && !markTypeFromServer.getDefaultTypeIdentifier().equals(MarkType.DEFAULT_TYPE_ID_NON_DEFAULT)) {
                Query<MarkType> query = mDaoSession.getMarkTypeDao().queryBuilder()
                        .where(MarkTypeDao.Properties.DefaultTypeIdentifier.eq(markTypeFromServer.getDefaultTypeIdentifier()),
                                MarkTypeDao.Properties.Role.eq(0)).build();
                List<MarkType> markTypeToCorruptList = new ArrayList<>(query.list());
                MarkType markTypeFromLocal;
                try {
                    // Iterables.find throws NoSuchElementException when the downloaded guid isn't
                    // among the role-0 rows. The catch then skips this mark type, and it also ends
                    // processing for this mark type on any error during the repointing.
                    markTypeFromLocal = Iterables.find(markTypeToCorruptList, new GuidPredicate(markTypeFromServer.getGuid()));
                    // Lists.newArrayList copies the lazy filtered view before anything is deleted.
                    // Example: role-0 types A and B share an identifier and B was downloaded, so
                    // A's columns and attendance groups move to B and A is removed.
                    for (final MarkType markTypeToCorrupt : Lists.newArrayList(Iterables.filter(markTypeToCorruptList, Predicates.not(new GuidPredicate(markTypeFromServer.getGuid()))))) {
                        //Corregir integridades donde aparezca el TypeId
                        //Buscar todas las COlumnConfig con MarkType -> ponerle el que hay en RBD
                        for (ColumnConfig columnConfig : markTypeToCorrupt.getColumnConfigList()) {
                            columnConfig.setMarkType(markTypeFromLocal);
                            columnConfig.update();
                        }
                        //Corregir las que sean de presencia que cuelguen de Group
                        if (markTypeToCorrupt.isAttendance()) {
                            Query<Group> queryGroup = mDaoSession.getGroupDao().syncQueryBuilder()
                                    .where(GroupDao.Properties.AttendanceMarkTypeId.eq(markTypeToCorrupt.getId())).build();
                            List<Group> groupToCorruptList = new ArrayList<>(queryGroup.list());
                            for (Group groupToCorrupt : groupToCorruptList) {
                                groupToCorrupt.setAttendanceMarkType(markTypeFromLocal);
                                groupToCorrupt.update();
                            }
                        }
                        markTypeToCorrupt.hardDelete();
                    }
                } catch (Exception e) {
                  //NINGUNO CON ESE DEFAULTTYPEIDENTIFIER Y CON ROL = 0
                }
            }
        }

    }

    /**
     * Creates missing default column values in two directions. Each downloaded live student group
     * gets a value in every column of its group changed since the last sync. Each downloaded live
     * column config gets a value for every live student group of its tab's group changed since the
     * last sync.
     */
    private void reviewColumnValuesIntegrity(){
        ColumnConfigDao columnConfigDao = mDaoSession.getColumnConfigDao();
        for (StudentGroup studentGroup : mDownloadedStudentGroupList) {
            if (studentGroup.getDeleted() == 1){
                continue;
            }

            // Raw clause appended to the ColumnConfig query, where T is the ColumnConfig table. It
            // joins TAB to filter by the student group's group and leaves out deleted configs and
            // deleted tabs.
            String sql = String.format(Locale.getDefault(),
                    "INNER JOIN %s tb ON tb._id = T.tab_id " +
                            "WHERE T.counter_lastupdate > %d AND tb.group_id = %d AND T.deleted = 0 AND tb.deleted = 0",
                    "TAB",
                    mSyncStatus.getCounterLastsync(),
                    studentGroup.getGroupId());

            Query<ColumnConfig> columnConfigQuery = columnConfigDao.queryRawCreate(sql);
            List<ColumnConfig> columnConfigList = new ArrayList<>(columnConfigQuery.list());

            for (final ColumnConfig columnConfig : columnConfigList) {
                ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup);
                if (columnValue == null) {
                    // A default value is built and inserted directly through the DAO, only when
                    // none exists for that student and column.
                    columnValue = ColumnValue.generateDefault(mDaoSession, columnConfig, studentGroup, false);
                    mDaoSession.getColumnValueDao().insert(columnValue);
                }
            }
        }

        StudentGroupDao studentGroupDao = mDaoSession.getStudentGroupDao();
        for (ColumnConfig columnConfig : mDownloadedColumnConfigList) {
            if (columnConfig.getDeleted() == 1){
                continue;
            }

            // A config whose tab is missing or deleted is deleted itself. A tab without a group is
            // deleted, and its config is not processed further in this loop.
            if (columnConfig.getTab() == null || columnConfig.getTab().getDeleted() == 1){
                columnConfig.delete();
                continue;
            }
            if (columnConfig.getTab().getGroupId() == null) {
                columnConfig.getTab().delete();
                continue;
            }
            List<StudentGroup> list = studentGroupDao.queryBuilder().where(StudentGroupDao.Properties.CounterLastupdate.gt(mSyncStatus.getCounterLastsync()),
                    StudentGroupDao.Properties.GroupId.eq(columnConfig.getTab().getGroupId()), StudentGroupDao.Properties.Deleted.eq(0)).list();
            for (final StudentGroup studentGroup : list) {
                ColumnValue columnValue = columnConfig.getColumnValueByStudentGroup(studentGroup);
                if (columnValue == null) {
                    columnValue = ColumnValue.generateDefault(mDaoSession, columnConfig, studentGroup, false);
                    mDaoSession.getColumnValueDao().insert(columnValue);
                }
            }
        }
    }

	/**
	 * First, every local column config changed since the last sync gets a position if it lacks
	 * one, then runs reviewIntegrity. After that, each downloaded config that isn't deleted runs
	 * reviewIntegrity as well.
	 */
	private void reviewColumnConfigsIntegrity() {
		ColumnConfig entityReaded = new ColumnConfig();
		List<ColumnConfig> columnConfigList = entityReaded.getEntityListByCounterLastupdate(mDaoSession, entityReaded, mSyncStatus.getCounterLastsync(), false);

		for (ColumnConfig columnConfig: columnConfigList
				) {
			//Columns without position are placed after the last column of their tab
			if (columnConfig.getPosition() == null && columnConfig.getTab() != null) {
				// Puts the column one past getMaxPosition of its tab's columns; a maximum of 4
				// gives position 5.
				columnConfig.setPosition(ColumnConfig.getMaxPosition(columnConfig.getTab().getColumnConfigList()) + 1);
				columnConfig.insertOrUpdate(mDaoSession);
			}
			columnConfig.reviewIntegrity();
		}

	    for (ColumnConfig columnConfig :
				mDownloadedColumnConfigList) {
			if (columnConfig.getDeleted() != 1) {
				columnConfig.reviewIntegrity();
			}
		}
	}

	/**
	 * First, each student group changed locally since the last sync is reviewed and recalculated
	 * against the downloaded ColumnConfigSkill and ColumnConfigStandard rows of its group. Then
	 * each downloaded live student group is recalculated against every local skill and standard
	 * column link changed since the last sync. Groups are matched by guid through columnConfig,
	 * tab and group.
	 */
	private void reviewStudentGroupsIntegrity() {
	    StudentGroup newEntity = new StudentGroup();
        List<StudentGroup> studentGroupList = newEntity.getEntityListByCounterLastupdate(mDaoSession, newEntity, mSyncStatus.getCounterLastsync(), false);
        for (StudentGroup newStudentGroup: studentGroupList
             ) {
            newStudentGroup.reviewIntegrity();
            //Comprobar si para el SG y su grupo, es necesario crear nuevos CV de las nuevas ColumnConfigSkill o ColumnConfigStandard
            ArrayList<ColumnConfigSkill> columnConfigSkillListToCalculateStudentGroup = new ArrayList<>();
            ArrayList<ColumnConfigStandard> columnConfigStandardListToCalculateStudentGroup = new ArrayList<>();
            for(ColumnConfigSkill columnConfigSkillFromServer: mDownloadedColumnConfigSkillList){
                // Each downloaded link is re-read by guid, and links with no stored row are
                // skipped.
                columnConfigSkillFromServer = ColumnConfigSkill.getEntityByGuid(mDaoSession, columnConfigSkillFromServer, columnConfigSkillFromServer.getGuid(), false);
                if (columnConfigSkillFromServer != null && columnConfigSkillFromServer.getColumnConfig().getTab().getGroup().getGuid().equals(newStudentGroup.getGroup().getGuid())) {
                    columnConfigSkillListToCalculateStudentGroup.add(columnConfigSkillFromServer);
                }
            }
            for(ColumnConfigStandard columnConfigStandardFromServer: mDownloadedColumnConfigStandardList){
                columnConfigStandardFromServer = ColumnConfigStandard.getEntityByGuid(mDaoSession, columnConfigStandardFromServer, columnConfigStandardFromServer.getGuid(), false);
                if (columnConfigStandardFromServer != null && columnConfigStandardFromServer.getColumnConfig().getTab().getGroup().getGuid().equals(newStudentGroup.getGroup().getGuid())) {
                    columnConfigStandardListToCalculateStudentGroup.add(columnConfigStandardFromServer);
                }
            }
            calculateColumnValueFromStudentGroup(newStudentGroup, columnConfigSkillListToCalculateStudentGroup, columnConfigStandardListToCalculateStudentGroup);
        }

        //Si hay nuevas ColumnConfigSkill o ColumnConfigStandard tambien hay que comprobar los existentes para estudiantes de cada grupo a si se han de calcular nuevos CV
        List<ColumnConfigSkill> columnConfigSkillList = new ColumnConfigSkill().getEntityListByCounterLastupdate(mDaoSession, new ColumnConfigSkill(), mSyncStatus.getCounterLastsync(), false);
        List<ColumnConfigStandard> columnConfigStandardList = new ColumnConfigStandard().getEntityListByCounterLastupdate(mDaoSession, new ColumnConfigStandard(), mSyncStatus.getCounterLastsync(), false);
        for (StudentGroup studentGroupFromServer: mDownloadedStudentGroupList) {
            // The downloaded student group is re-read with deleted rows included, and only a live
            // row is reviewed and recalculated.
            studentGroupFromServer = StudentGroup.getEntityByGuid(mDaoSession, studentGroupFromServer, studentGroupFromServer.getGuid(), true);
            if (studentGroupFromServer != null && studentGroupFromServer.getDeleted() == 0) {
                studentGroupFromServer.reviewIntegrity();
                ArrayList<ColumnConfigSkill> columnConfigSkillListToCalculateStudentGroup = new ArrayList<>();
                ArrayList<ColumnConfigStandard> columnConfigStandardListToCalculateStudentGroup = new ArrayList<>();
                for (ColumnConfigSkill columnConfigSkill : columnConfigSkillList) {
                    if (columnConfigSkill.getColumnConfig().getTab().getGroup().getGuid().equals(studentGroupFromServer.getGroup().getGuid())) {
                        columnConfigSkillListToCalculateStudentGroup.add(columnConfigSkill);
                    }
                }
                for (ColumnConfigStandard columnConfigStandard : columnConfigStandardList) {
                    if (columnConfigStandard.getColumnConfig().getTab().getGroup().getGuid().equals(studentGroupFromServer.getGroup().getGuid())) {
                        columnConfigStandardListToCalculateStudentGroup.add(columnConfigStandard);
                    }
                }
                calculateColumnValueFromStudentGroup(studentGroupFromServer, columnConfigSkillListToCalculateStudentGroup, columnConfigStandardListToCalculateStudentGroup);
            }
        }
    }

    /**
     * Collects the column configs to recompute for one student. These are the group-level standard
     * column and skill column matching each link, followed by the dependents of each standard
     * column; the LinkedHashSet removes repeats and keeps that order. Only the first matching
     * GroupStandard or GroupSkill of the group is used. Each collected config then recomputes this
     * student's value.
     */
    private void calculateColumnValueFromStudentGroup(StudentGroup studentGroup, ArrayList<ColumnConfigSkill> columnConfigSkillListToCalculateStudentGroup, ArrayList<ColumnConfigStandard> columnConfigStandardListToCalculateStudentGroup) {
        LinkedHashSet<ColumnConfig> dependentColumnConfigList = new LinkedHashSet<>();
        for (ColumnConfigStandard columnConfigStandardToCalculateStudentGroup : columnConfigStandardListToCalculateStudentGroup) {
            List<GroupStandard> groupStandardList = mDaoSession.getGroupStandardDao().queryBuilder()
                    .where(GroupStandardDao.Properties.GroupId.eq(studentGroup.getGroupId()), GroupStandardDao.Properties.StandardId.eq(columnConfigStandardToCalculateStudentGroup.getStandardId())).build().list();
            if (groupStandardList.size() > 0) {
                GroupStandard groupStandard = groupStandardList.get(0);
                if (groupStandard.getColumnConfig() != null) {
                    dependentColumnConfigList.add(groupStandard.getColumnConfig());
                }
            }
        }
        for (ColumnConfigSkill columnConfigSkillToCalculateStudentGroup : columnConfigSkillListToCalculateStudentGroup) {
            List<GroupSkill> groupSkillList = mDaoSession.getGroupSkillDao().queryBuilder()
                    .where(GroupSkillDao.Properties.GroupId.eq(studentGroup.getGroupId()), GroupSkillDao.Properties.SkillId.eq(columnConfigSkillToCalculateStudentGroup.getSkillId())).build().list();
            if (groupSkillList.size() > 0) {
                GroupSkill groupSkill = groupSkillList.get(0);
                if (groupSkill.getColumnConfig() != null) {
                    dependentColumnConfigList.add(groupSkill.getColumnConfig());
                }
            }
        }
        //Aquí se aseguran los dependientes de GroupStandards
        for (ColumnConfigStandard columnConfigStandardToCalculateStudentGroup : columnConfigStandardListToCalculateStudentGroup) {
            List<GroupStandard> groupStandardList = mDaoSession.getGroupStandardDao().queryBuilder()
                    .where(GroupStandardDao.Properties.GroupId.eq(studentGroup.getGroupId()), GroupStandardDao.Properties.StandardId.eq(columnConfigStandardToCalculateStudentGroup.getStandardId())).build().list();
            if (groupStandardList.size() > 0) {
                GroupStandard groupStandard = groupStandardList.get(0);
                if (groupStandard.getColumnConfig() != null) {
                    dependentColumnConfigList.addAll(groupStandard.getColumnConfig().getDependentColumnConfigListWithSmartSort());
                }
            }
        }

        for (ColumnConfig dependentColumConfig : dependentColumnConfigList) {
            // Expects every collected config to hold a value for this student, since the result is
            // used directly.
            dependentColumConfig.getColumnValueByStudentGroup(studentGroup).updateForcingRecalculation();
        }
    }

	/**
	 * Matches a mark type by exact guid. reviewMarkTypeIntegrity uses it both to find the row to
	 * keep and, negated, to select the others.
	 */
	private class GuidPredicate implements Predicate<MarkType>{

        String mGuid;
        public GuidPredicate(String guid) {
            mGuid = guid;
        }

        @Override
        public boolean apply(MarkType markType) {
            // Check if the markType's GUID equals the one supplied in the constructor
            return markType.getGuid().equals(mGuid);
        }
    }

    /**
     * Reviews each downloaded rubric that isn't flagged deleted.
     */
    private void reviewRubricsIntegrity() {
		for (final Rubric rubricFromServer:mDownloadedRubricList) {
			if (rubricFromServer.getDeleted() != 1) {
				rubricFromServer.reviewIntegrity();
			}
		}
	}

	/**
	 * For each downloaded live file relation that has both a file and a related object, loads
	 * every relation linking that same file and object. When there are several, the one with the
	 * latest updatedAt is kept and the others are deleted. With updates at t1 < t2 < t3, the t3
	 * relation survives.
	 */
	private void reviewFileRelationsIntegrity() {
		List<FileRelation> fileRelationList;
		FileRelation fileRelationFromLocalAnyDeleted;
		for (FileRelation fileRelationFromServer:mDownloadedFileRelationList
				) {
			fileRelationFromLocalAnyDeleted = FileRelation.getEntityByGuid(mDaoSession, new FileRelation(), fileRelationFromServer.getGuid(), true);
			if (fileRelationFromLocalAnyDeleted != null && fileRelationFromLocalAnyDeleted.getDeleted() != 1 &&
					fileRelationFromLocalAnyDeleted.getFileId() != null && fileRelationFromLocalAnyDeleted.getRelatedObjectGuid() != null){
				fileRelationList = FileRelation.getFileRelationList(mContext, fileRelationFromLocalAnyDeleted.getFileId(), fileRelationFromLocalAnyDeleted.getRelatedObjectGuid());
				if (fileRelationList.size() > 1) {
                    Collections.sort(fileRelationList, new Comparator<FileRelation>() {
                        @Override
                        public int compare(FileRelation o1, FileRelation o2) {
                            // Multiplying by -1 reverses the order, so the newest updatedAt lands
                            // at index 0 and the loop below starts deleting at index 1.
                            return o1.getUpdatedAt().compareTo(o2.getUpdatedAt())*(-1);
                        }
                    });
                    for (int i = 1; i < fileRelationList.size(); i++) {
                        fileRelationList.get(i).delete();
                    }
				}
			}
		}
	}

	/**
	 * Within the seating plan of each downloaded live seat, keeps one seat per student group, the
	 * one updated last, and deletes the rest.
	 */
	private void reviewSeatsIntegrity() {
		Seat seatFromLocal;
		List<Seat> seatList;
		List<Seat> relatedObjectSeatList;
		for (Seat seatFromServer:mDownloadedSeatList
				) {
			seatFromLocal = Seat.getEntityByGuid(mDaoSession, new Seat(), seatFromServer.getGuid(), true);
			if (seatFromLocal.getDeleted() != 1 &&
					seatFromLocal.getSeatingPlan() != null && seatFromLocal.getStudentGroup() != null){
				//Filter the seats of the same student group
				seatList = seatFromLocal.getSeatingPlan().getSortedSeats();
				relatedObjectSeatList = new ArrayList<>();
				for (Seat seat : seatList){
					if (seatFromLocal.getStudentGroup() != null && seat.getStudentGroup() != null &&
							seat.getStudentGroup().getGuid().equals(seatFromLocal.getStudentGroup().getGuid())){
						relatedObjectSeatList.add(seat);
					}
				}
				if (relatedObjectSeatList.size() > 1) {
					Collections.sort(relatedObjectSeatList, new Comparator<Seat>() {
						@Override
						public int compare(Seat o1, Seat o2) {
							return o1.getUpdatedAt().compareTo(o2.getUpdatedAt())*(-1);
						}
					});
					for (int i = 1; i < relatedObjectSeatList.size(); i++) {
						relatedObjectSeatList.get(i).delete();
					}
				}
			}
		}
	}

	/**
	 * For each downloaded planning: one without a group is deleted. A live template becomes the
	 * only live template of its group. A live non-template becomes the only live non-template of
	 * its event and of its planning unit. Whenever there are several, the latest updatedAt wins.
	 */
	private void reviewPlanningsIntegrity() {
		Planning planningFromLocal;
		for (Planning planningFromServer:mDownloadedPlanningList) {
			planningFromLocal = Planning.getEntityByGuid(mDaoSession, new Planning(), planningFromServer.getGuid(), true);
			if (planningFromLocal != null){
				if (planningFromLocal.getGroupId() == null){
					planningFromLocal.delete();
					continue;
				}
				if (planningFromLocal.getDeleted() != 1 && planningFromLocal.isTemplate()){
					List<Planning> planningList = mDaoSession.getPlanningDao().syncQueryBuilder()
						.where(PlanningDao.Properties.GroupId.eq(planningFromLocal.getGroupId()),
								PlanningDao.Properties.IsTemplate.eq(true),
								PlanningDao.Properties.Deleted.eq(0)).list();
					if (planningList.size() > 1) {
						Collections.sort(planningList, new Comparator<Planning>() {
							@Override
							public int compare(Planning o1, Planning o2) {
								return o1.getUpdatedAt().compareTo(o2.getUpdatedAt())*(-1);
							}
						});
						for (int i = 1; i < planningList.size(); i++) {
							planningList.get(i).delete();
						}
					}
				}else if (planningFromLocal.getDeleted() != 1 && !planningFromLocal.isTemplate()) {
					Event event = planningFromLocal.getEvent();
					if (event != null) {
						List<Planning> planningList = mDaoSession.getPlanningDao().syncQueryBuilder()
								.where(PlanningDao.Properties.EventId.eq(event.getId()),
										PlanningDao.Properties.IsTemplate.eq(false),
										PlanningDao.Properties.Deleted.eq(0)).list();
						if (planningList.size() > 1) {
							Collections.sort(planningList, new Comparator<Planning>() {
								@Override
								public int compare(Planning o1, Planning o2) {
									return o1.getUpdatedAt().compareTo(o2.getUpdatedAt())*(-1);
								}
							});
							for (int i = 1; i < planningList.size(); i++) {
								planningList.get(i).delete();
							}
						}
					}
					PlanningUnit planningUnit = planningFromLocal.getPlanningUnit();
					if (planningUnit != null) {
						List<Planning> planningList = mDaoSession.getPlanningDao().syncQueryBuilder()
								.where(PlanningDao.Properties.PlanningUnitId.eq(planningUnit.getId()),
										PlanningDao.Properties.IsTemplate.eq(false),
										PlanningDao.Properties.Deleted.eq(0)).list();
						if (planningList.size() > 1) {
							Collections.sort(planningList, new Comparator<Planning>() {
								@Override
								public int compare(Planning o1, Planning o2) {
									return o1.getUpdatedAt().compareTo(o2.getUpdatedAt())*(-1);
								}
							});
							for (int i = 1; i < planningList.size(); i++) {
								planningList.get(i).delete();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Keeps one ColumnValueExt per column value, the latest updated. It then walks the kept rows
	 * plus every local row changed since the last sync. For each row with a formula, every column
	 * config the formula names, deleted ones included, is resurrected if deleted or reviewed
	 * otherwise.
	 */
	private void reviewColumnValuesExtIntegrity() {

		ColumnValueExt columnValueExtFromLocal;
        ArrayList<ColumnValueExt> columnValueExtListDependent = new ArrayList<>();
		for (ColumnValueExt columnValueExtFromServer:mDownloadedColumnValueExtList) {
			columnValueExtFromLocal = ColumnValueExt.getEntityByGuid(mDaoSession, new ColumnValueExt(), columnValueExtFromServer.getGuid(), true);
			if (columnValueExtFromLocal != null && columnValueExtFromLocal.getDeleted() != 1 &&
					columnValueExtFromLocal.getColumnValueId() != null){
                List<ColumnValueExt> relatedObjectColumnValueExtList = mDaoSession.getColumnValueExtDao().syncQueryBuilder()
                        .where(ColumnValueExtDao.Properties.ColumnValueId.eq(columnValueExtFromLocal.getColumnValueId())).list();
                // Sorted newest first before the size checks, so index 0 is the survivor added to
                // columnValueExtListDependent, even when the list holds a single row.
                Collections.sort(relatedObjectColumnValueExtList, new Comparator<ColumnValueExt>() {
                    @Override
                    public int compare(ColumnValueExt o1, ColumnValueExt o2) {
                        return o1.getUpdatedAt().compareTo(o2.getUpdatedAt())*(-1);
                    }
                });
                if (relatedObjectColumnValueExtList.size() > 1){
                    for (int i = 1; i < relatedObjectColumnValueExtList.size(); i++) {
                        relatedObjectColumnValueExtList.get(i).delete();
                    }
                }
                if (relatedObjectColumnValueExtList.size() > 0){
                    columnValueExtListDependent.add(relatedObjectColumnValueExtList.get(0));
                }

			}
		}
        // Local rows changed since the last sync are added as well, so formulas edited on this
        // device are checked too.
        columnValueExtListDependent.addAll(new ColumnValueExt().getEntityListByCounterLastupdate(mDaoSession, new ColumnValueExt(), mSyncStatus.getCounterLastsync(), false));
        for (ColumnValueExt columnValueExt : columnValueExtListDependent) {
            if (columnValueExt.getFormula() != null && columnValueExt.getFormula().length() > 0) {
                for (ColumnConfig columnConfig : ColumnConfig.getColumnConfigsFromFormulaWithDeletes(mDaoSession, columnValueExt.getFormula(), true)) {
                    if (columnConfig.getDeleted() == 1) {
                        columnConfig.resurrect();
                    } else {
                        //Comprobar su integridad
                        columnConfig.reviewIntegrity();
                    }
                }
            }
        }
	}

	/**
	 * For each downloaded live rubric mark that has a rubric value, a row and a column value,
	 * loads every mark of that row for the same column value. When there are several, the latest
	 * updated is kept and the column value's rubric result is recomputed from what remains.
	 */
	private void reviewRubricMarksIntegrity(){
		RubricMark rubricMarkFromLocalAllDeleted;//LOCAL
		List<RubricMark> rubricMarkList;
		for (RubricMark rubricMarkFromServer:mDownloadedRubricMarkList) {
			rubricMarkFromLocalAllDeleted = RubricMark.getEntityByGuid(mDaoSession, new RubricMark(), rubricMarkFromServer.getGuid(), true);
			if (rubricMarkFromLocalAllDeleted != null && rubricMarkFromLocalAllDeleted.getDeleted() != 1 &&
					rubricMarkFromLocalAllDeleted.getRubricValue() != null &&
					rubricMarkFromLocalAllDeleted.getRubricValue().getRubricRow() != null &&
					rubricMarkFromLocalAllDeleted.getColumnValue() != null) {
				rubricMarkList = rubricMarkFromLocalAllDeleted.getRubricValue()
						.getRubricRow().getRubricMarkListByColumnValue(rubricMarkFromLocalAllDeleted.getColumnValue());
				if (rubricMarkList.size() > 1) {
					Collections.sort(rubricMarkList, new Comparator<RubricMark>() {
						@Override
						public int compare(RubricMark o1, RubricMark o2) {
							return o1.getUpdatedAt().compareTo(o2.getUpdatedAt())*(-1);
						}
					});
					for (int i = 1; i < rubricMarkList.size(); i++) {
						rubricMarkList.get(i).delete();
					}
					//Get columnValue and recalculate
					ColumnValue columnValue = rubricMarkFromLocalAllDeleted.getColumnValue();
					columnValue.updateWithRubricResult();
					columnValue.update();
				}
			}
		}

	}

	/**
	 * Total pages for the run: download pages from the server counters plus upload pages counted
	 * locally. For example, 3 + 2 gives 5 pages, so each page moves the bar by 20%. With no pages
	 * at all, 100.0 / 0 yields Infinity and the progress text shows 100.
	 */
	private Double calculatePagePercent(){
		int pageCount = mSynchronizationCounters.getNumberOfPages(syncPageSize) + getNumberOfPagesToSent(syncPageSize);
		Log.i("SYNC", mSynchronizationCounters.getNumberOfPages(syncPageSize) + " " + getNumberOfPagesToSent(syncPageSize));
		return 100.0 / pageCount;
	}

	/**
	 * Counts upload pages across the synced types as ceil(count / pageSize) for each type with
	 * changes. With pageSize 1000, 2500 ColumnValues give 3 pages, 40 Groups give 1, and types
	 * with 0 or null give none.
	 */
	private <T extends AdditioSuperClass<T>> int getNumberOfPagesToSent(Integer syncPageSize) {

		List<T> entityListList = new ArrayList<T>();
		// The unchecked casts only satisfy the generic signature; with erasure, the list holds
		// instances of all these different types at run time.
		entityListList.add((T)new ColorRange());
		entityListList.add((T)new ColumnValue());
		entityListList.add((T)new ColumnConfig());
		entityListList.add((T)new ConditionalValue());
		entityListList.add((T)new Event());
		entityListList.add((T)new File());
		entityListList.add((T)new FileRelation());
		entityListList.add((T)new Group());
        entityListList.add((T)new GroupLessons());
		entityListList.add((T)new Holiday());
		entityListList.add((T)new Label());
		entityListList.add((T)new MarkType());
		entityListList.add((T)new MarkTypeValue());
		entityListList.add((T)new Note());
		entityListList.add((T)new Planning());
		entityListList.add((T)new PlanningSection());
		entityListList.add((T)new PlanningSectionActivity());
		entityListList.add((T)new PlanningUnit());
		entityListList.add((T)new Rubric());
		entityListList.add((T)new RubricColumn());
		entityListList.add((T)new RubricMark());
		entityListList.add((T)new RubricRow());
		entityListList.add((T)new RubricValue());
		entityListList.add((T)new Seat());
		entityListList.add((T)new SeatingPlan());
		entityListList.add((T)new SkillGroup());
		entityListList.add((T)new Skill());
		entityListList.add((T)new StandardGroup());
		entityListList.add((T)new Standard());
        entityListList.add((T)new StandardSkill());
        entityListList.add((T)new GroupSkill());
        entityListList.add((T)new GroupStandard());
        entityListList.add((T)new ColumnConfigSkill());
        entityListList.add((T)new ColumnConfigStandard());
        entityListList.add((T)new RubricRowSkill());
        entityListList.add((T)new RubricRowStandard());
        entityListList.add((T)new Student());
        entityListList.add((T)new StudentGroup());
        entityListList.add((T)new Tab());
        entityListList.add((T)new ValueRange());
        entityListList.add((T)new ColumnValueExt());
        entityListList.add((T)new WorkGroup());
        entityListList.add((T)new WorkGroupStudentGroup());
        entityListList.add((T)new GroupExternal());
        entityListList.add((T)new StudentGroupExternal());
        entityListList.add((T)new ColumnConfigExternal());
        entityListList.add((T)new Folder());

		int pagesToSend = 0;

		Long elementNumber;

        for (T entity:entityListList) {
            elementNumber = entity.getEntityListCountByCounterLastupdate(mDaoSession, entity, mSyncStatus.getCounterLastsync(), true);
            if (elementNumber != null && elementNumber > 0) {
                pagesToSend += (int) Math.ceil((double) elementNumber / (double) syncPageSize);
            }
        }

		return pagesToSend;

	}

	/**
	 * Uploads every type in a fixed order, with no count check. Because of the do-while, each type
	 * makes at least one page query even when nothing changed.
	 */
	private void syncEntitiesToServer(String serverCounter) {
		mSynchronizationTask.synchronizationLogList.add(" ");
		mSynchronizationTask.synchronizationLogList.add("UPLOADED TO SERVER");

		syncEntityToServer(new Holiday(), serverCounter);
		syncEntityToServer(new Folder(), serverCounter);
		syncEntityToServer(new SkillGroup(), serverCounter);
		syncEntityToServer(new Skill(), serverCounter);
		syncEntityToServer(new StandardGroup(), serverCounter);
		syncEntityToServer(new Standard(), serverCounter);
		syncEntityToServer(new StandardSkill(), serverCounter);
		syncEntityToServer(new MarkType(), serverCounter);
		syncEntityToServer(new MarkTypeValue(), serverCounter);
		syncEntityToServer(new ConditionalValue(), serverCounter);
		syncEntityToServer(new Rubric(), serverCounter);
		syncEntityToServer(new RubricColumn(), serverCounter);
		syncEntityToServer(new RubricRow(), serverCounter);
		syncEntityToServer(new RubricValue(), serverCounter);
		syncEntityToServer(new Group(), serverCounter);
        syncEntityToServer(new GroupLessons(), serverCounter);
		syncEntityToServer(new Tab(), serverCounter);
		syncEntityToServer(new Student(), serverCounter);
		syncEntityToServer(new StudentGroup(), serverCounter);
		syncEntityToServer(new ColumnConfig(), serverCounter);
		syncEntityToServer(new ColumnValue(), serverCounter);
        syncEntityToServer(new ColumnValueExt(), serverCounter);
		syncEntityToServer(new RubricMark(), serverCounter);
		syncEntityToServer(new ColorRange(), serverCounter);
		syncEntityToServer(new ValueRange(), serverCounter);
		syncEntityToServer(new Event(), serverCounter);
		syncEntityToServer(new Note(), serverCounter);
		syncEntityToServer(new File(), serverCounter);
		syncEntityToServer(new SeatingPlan(), serverCounter);
		syncEntityToServer(new Seat(), serverCounter);
		syncEntityToServer(new Label(), serverCounter);
		syncEntityToServer(new PlanningUnit(), serverCounter);
		syncEntityToServer(new Planning(), serverCounter);
		syncEntityToServer(new PlanningSection(), serverCounter);
		syncEntityToServer(new PlanningSectionActivity(), serverCounter);
		syncEntityToServer(new FileRelation(), serverCounter);
        syncEntityToServer(new GroupSkill(), serverCounter);
        syncEntityToServer(new ColumnConfigSkill(), serverCounter);
        syncEntityToServer(new RubricRowSkill(), serverCounter);
        syncEntityToServer(new GroupStandard(), serverCounter);
        syncEntityToServer(new ColumnConfigStandard(), serverCounter);
        syncEntityToServer(new RubricRowStandard(), serverCounter);
        syncEntityToServer(new WorkGroup(), serverCounter);
        syncEntityToServer(new WorkGroupStudentGroup(), serverCounter);
        syncEntityToServer(new GroupExternal(), serverCounter);
        syncEntityToServer(new StudentGroupExternal(), serverCounter);
        syncEntityToServer(new ColumnConfigExternal(), serverCounter);
	}

	/**
	 * Uses the same paging rule as the download loop. The log line is written only when at least
	 * one row was sent.
	 */
	private <T extends AdditioSuperClass<T>> void syncEntityToServer(T entity, String serverCounter) {
		int syncEntities = 0;
		int page = 0;
		Date start = new Date();
		do{
			syncEntities += syncEntityToServer(entity, page, serverCounter);
			page++;
		}while(syncEntities == syncPageSize * page);
		if (syncEntities > 0) {
			Date finish = new Date();
			double miliseconds = (finish.getTime() - start.getTime()) / 1000.0;
			mSynchronizationTask.synchronizationLogList.add(entity.getClass().getSimpleName() + ": " + syncEntities + " in " + miliseconds + "s");
		}
	}

	/**
	 * Loads one page of local rows changed since the last sync, sends it and returns the page size
	 * for the paging loop. ColumnConfig pages are reordered by getSortedColumnsByChildrenCount
	 * before sending. Deleted rows not already handled by the download get delete() here, and
	 * every row refreshes its relation guids before the page is sent.
	 */
	private <T extends AdditioSuperClass<T>> int syncEntityToServer(T entity, int page, String serverCounter) {
		System.gc();

		List<T> entityListLocal = entity.getEntityListByCounterLastupdate(mDaoSession, entity, mSyncStatus.getCounterLastsync(), page, syncPageSize, true);

		if (entity.getClass().equals(ColumnConfig.class)){
			entityListLocal = (List<T>) ColumnConfig.getSortedColumnsByChildrenCount((List<ColumnConfig>) entityListLocal);
		}

		// An empty page sends nothing and leaves the progress unchanged.
		if (entityListLocal.size() > 0) {
			mCurrentProgress = mCurrentProgress + mProgressPerPage;
			mSynchronizationTask.doProgress(mContext.getResources().getString(R.string.sync) + String.format(" %.0f", (Math.ceil(mCurrentProgress) <= 100 ? Math.ceil(mCurrentProgress) : 100)) + "%");

	        for (T entityFromLocal:entityListLocal) {
	            // Rows in mDeletedEntityList were already deleted in reviewIntegrity, so delete()
	            // isn't called on them a second time.
	            if (entityFromLocal.getDeleted() == 1 && !mDeletedEntityList.contains(entityFromLocal))
	                entityFromLocal.delete();
	            entityFromLocal.updateRelationsGuid(mDaoSession);
	        }

			// The whole page goes to the server in one call, together with the server counter from
			// midSynchronization.
			entity.updateSyncronizationList(mDaoSession, mSynchronization, 2, mVersion, serverCounter, entityListLocal);
		}

        // The size is read before clear() empties the list.
        int respuesta = entityListLocal.size();
        entityListLocal.clear();

		return respuesta;
	}

	/**
	 * Removes local data the user no longer shares, by comparing it with the guid lists in
	 * mSynchronizationCounters. A group is hard-deleted when it isn't owned and isn't listed. A
	 * mark type, rubric, file, skill group or standard group is hard-deleted when it isn't listed
	 * and its counterLastupdate isn't above counterLastsync, so rows changed locally since the
	 * last sync survive.
	 */
	private void unshareController(){

		Integer counterLastsync = getSyncStatus().getCounterLastsync();
		//GROUPS
		ArrayList<String> groupGuidList = mSynchronizationCounters.getGroupsData();
		for (Group mGroup: Group.getLocalEntityList(mDaoSession, new Group())) {
			if (!mGroup.isOwner() && !groupGuidList.contains(mGroup.getGuid())) {
				mGroup.hardDelete();
			}
		}

		//MARK TYPES
		ArrayList<String> markTypesData = mSynchronizationCounters.getMarkTypesData();
		for (MarkType mMarkType: MarkType.getLocalEntityList(mDaoSession, new MarkType())) {
			// A null counter is treated as -1, which is never above counterLastsync once that is
			// -1 or higher, so the mark type counts as unchanged.
			if (mMarkType.getCounterLastupdate() == null){
				mMarkType.setCounterLastupdate(-1);
			}
			if (mMarkType.getCounterLastupdate() <= counterLastsync) {
				if (!markTypesData.contains(mMarkType.getGuid())) {
					mMarkType.hardDelete();
				}
			}
		}

		//RUBRICS
		ArrayList<String> rubricsData = mSynchronizationCounters.getRubricsData();
		for (Rubric mRubric: Rubric.getLocalEntityList(mDaoSession, new Rubric())) {
			if (mRubric.getCounterLastupdate() <= counterLastsync) {
				if (!rubricsData.contains(mRubric.getGuid())) {
					mRubric.hardDelete();
				}
			}
		}

		//FILES
		ArrayList<String> filesData = mSynchronizationCounters.getFilesData();
		for (File mFile: File.getLocalEntityList(mDaoSession, new File())) {
			if (mFile.getCounterLastupdate() <= counterLastsync) {
				if (!filesData.contains(mFile.getGuid())) {
					mFile.hardDelete();
				}
			}
		}

		//SKILLGROUPS
		ArrayList<String> skillGroupsData = mSynchronizationCounters.getSkillGroupsData();
		for (SkillGroup mSkillGroup: SkillGroup.getLocalEntityList(mDaoSession, new SkillGroup())) {
			if (mSkillGroup.getCounterLastupdate() <= counterLastsync) {
				if (!skillGroupsData.contains(mSkillGroup.getGuid())) {
					mSkillGroup.hardDelete();
				}
			}
		}

		//STANDARDGROUPS
		ArrayList<String> standardGroupsData = mSynchronizationCounters.getStandardGroupsData();
		for (StandardGroup mStandardGroup: StandardGroup.getLocalEntityList(mDaoSession, new StandardGroup())) {
			if (mStandardGroup.getCounterLastupdate() <= counterLastsync) {
				if (!standardGroupsData.contains(mStandardGroup.getGuid())) {
					mStandardGroup.hardDelete();
				}
			}
		}
	}

	/**
	 * Moves the sync baseline: counterLastsync becomes the current local counter, and
	 * serverCounterLastsync the value from midSynchronization. Both are written through the
	 * application's DAO session.
	 */
	private void manageSyncStatus(String syncServerCounter) throws Exception {
		mSyncStatus.setCounterLastsync(getSyncCounter().getCounter());
		mSyncStatus.setServerCounterLastsync(syncServerCounter);
		((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncStatusDao().update(mSyncStatus);
	}

	/**
	 * Returns the status row of type 0, or creates one with counterLastsync -1 and server counter
	 * "0". That "0" is what onFirstSynchronization treats as a first sync.
	 */
	private SyncStatus getSyncStatus(){
		SyncStatus syncStatus = null;
		List<SyncStatus> syncStatusList = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncStatusDao()
			.queryBuilder().where(MarkTypeDao.Properties.Type.eq(0)).list();
		if (syncStatusList.size() > 0){
			syncStatus = syncStatusList.get(0);
		}else{
			syncStatus = new SyncStatus();
			syncStatus.setType(0);
			syncStatus.setCounterLastsync(-1);
			syncStatus.setServerCounterLastsync("0");
			((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncStatusDao().insert(syncStatus);
		}
		return syncStatus;
	}

    /**
     * Static form of the lookup above, for callers that only have a Context; it also inserts the
     * default row when missing.
     */
    public static SyncStatus getSyncStatus(Context context){
        SyncStatus syncStatus = null;
        List<SyncStatus> syncStatusList = ((AppCommons) context.getApplicationContext()).getDaoSession().getSyncStatusDao()
                .queryBuilder().where(MarkTypeDao.Properties.Type.eq(0)).list();
        if (syncStatusList.size() > 0){
            syncStatus = syncStatusList.get(0);
        }else{
            syncStatus = new SyncStatus();
            syncStatus.setType(0);
            syncStatus.setCounterLastsync(-1);
            syncStatus.setServerCounterLastsync("0");
            ((AppCommons) context.getApplicationContext()).getDaoSession().getSyncStatusDao().insert(syncStatus);
        }
        return syncStatus;
    }

	/**
	 * Returns the local counter row of type 0, inserting one that starts at 1 when missing. Only
	 * its current value is read here.
	 */
	private SyncCounter getSyncCounter(){
		SyncCounter syncCounter = null;
		List<SyncCounter> syncCounterList = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncCounterDao()
			.queryBuilder().where(MarkTypeDao.Properties.Type.eq(0)).list();
		if (syncCounterList.size() > 0){
			syncCounter = syncCounterList.get(0);
		}else{
			syncCounter = new SyncCounter();
			syncCounter.setType(0);
			syncCounter.setCounter(1);
			((AppCommons) mContext.getApplicationContext()).getDaoSession().getSyncCounterDao().insert(syncCounter);
		}
		return syncCounter;
	}

	/**
	 * Mirrors downloaded events into the device calendar, only when events were downloaded and the
	 * calendar-creation setting equals "true". Each event is re-read by guid. A deleted event with
	 * a device id is removed, a live one without an id is created, and a live one with an id is
	 * updated. A deleted event without an id is left alone.
	 */
	private void manageDeviceEvents(){
		if (mDownloadedEventList.size() == 0)
			return;

		Settings createAdditioCalendarSettings = Settings.getCreateAdditioCalendar(((AppCommons) mContext.getApplicationContext()).getDaoSession());
		if (createAdditioCalendarSettings.getValue().equals("true")){
			//Create or Delete CalendarEvent only if the Additio Calendar setting is enabled
			CalendarServiceExtended mCalendarServiceExtended = new CalendarServiceExtended(mContext);

			Event eventFromLocal;
			for(Event eventFromServer: mDownloadedEventList){
				eventFromLocal = Event.getEntityByGuid(mDaoSession, eventFromServer, eventFromServer.getGuid(), true);
				if (eventFromLocal != null) {
					if (eventFromLocal.getDeleted() == 1 && eventFromLocal.getDeviceEventIdent() != null) {
						eventFromLocal.deleteInDeviceCalendar(mCalendarServiceExtended);
					} else if (eventFromLocal.getDeleted() == 0 && eventFromLocal.getDeviceEventIdent() == null){
						// The cast requires mContext to be an Activity whenever a calendar event
						// has to be created.
						eventFromLocal.createInDeviceCalendar(mContext, (Activity) mContext, mCalendarServiceExtended);
					}else if (eventFromLocal.getDeleted() == 0 && eventFromLocal.getDeviceEventIdent() != null){
						eventFromLocal.updateInDeviceCalendar(mCalendarServiceExtended);
					}
				}
			}
		}
	}

	/**
	 * Runs whatever the calendar setting is. For each downloaded event whose haveAlarm is true, a
	 * deleted event has its notification alarm removed and a live one has it updated. Events with
	 * haveAlarm null or false are skipped.
	 */
	private void manageNotificationAlarmEvents(){
		Event eventFromLocal;
		for(Event eventFromServer: mDownloadedEventList){
			eventFromLocal = Event.getEntityByGuid(mDaoSession, eventFromServer, eventFromServer.getGuid(), true);
			if (eventFromLocal != null) {
				if (eventFromLocal.getDeleted() == 1 && eventFromLocal.getHaveAlarm() != null && eventFromLocal.getHaveAlarm()) {
					eventFromLocal.deleteNotificationAlarm(mContext);
				} else if (eventFromLocal.getDeleted() == 0 && eventFromLocal.getHaveAlarm() != null && eventFromLocal.getHaveAlarm()) {
					eventFromLocal.updateNotificationAlarm(mContext);
				}
			}
		}
	}

	/**
	 * A null or "0" server counter marks the first sync. On that sync, local mark types without a
	 * default identifier get one.
	 */
	private void onFirstSynchronization(){
		if (mSyncStatus.getServerCounterLastsync() == null || mSyncStatus.getServerCounterLastsync().equals("0")){
			updateMarkTypeDefaultTypeIdentifier();//Assign default type identifiers to existing mark types
		}
	}

	/**
	 * Gives each mark type lacking a default identifier the first identifier whose check passes.
	 * The order is attendance, open text, open number, numeric 0-10, numeric 0-100, the two
	 * five-value pickers, the four-value picker, then face icons, falling back to NON_DEFAULT.
	 * Rows are saved through the DAO directly.
	 */
	private void updateMarkTypeDefaultTypeIdentifier() {
		Query<MarkType> query = mDaoSession.getMarkTypeDao().queryBuilder()
				.where(MarkTypeDao.Properties.DefaultTypeIdentifier.isNull()).build();
		List<MarkType> markTypeList = new ArrayList<>(query.list());
		for(MarkType markType: markTypeList){
			if (markType.isAttendance()){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_ATTENDANCE);
			} else if (markTypeIsLikeDefaultOpenText(markType)){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_OPEN_TEXT);
			}else if (markTypeIsLikeDefaultOpenNumber(markType)){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_OPEN_NUMERIC);
			}else if (markTypeIsLikeDefaultNumeric0_10(markType)){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_NUMERIC_0_10);
			}else if (markTypeIsLikeDefaultNumeric0_100(markType)){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_NUMERIC_0_100);
			}else if (markTypeIsLikeDefaultPicker_ENBSI(markType)){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_PICKER_ENBSI);
			}else if (markTypeIsLikeDefaultPicker_ABCDE(markType)){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_PICKER_ABCDE);
            }else if (markTypeIsLikeDefaultPicker_assolimentsCAT(markType)){
                markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_PICKER_ASSOLIMENT_CAT);
			}else if (markTypeIsLikeDefaultFaceIcons(markType)){
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_FACE_ICONS);
			}else{
				markType.setDefaultTypeIdentifier(MarkType.DEFAULT_TYPE_ID_NON_DEFAULT);
			}
			mDaoSession.getMarkTypeDao().update(markType);
		}

	}

	/**
	 * Open-text type with no color ranges and no default text; null and empty text both count as
	 * none.
	 */
	private static Boolean markTypeIsLikeDefaultOpenText(MarkType markType) {
		return (markType.getType().equals(MarkType.MARK_TYPE_OPEN_TEXT_TYPE) &&
				markType.getColorRangeList().size() == 0 &&
				(markType.getDefaultValue() == null || markType.getDefaultValue().isEmpty()));
	}

	/**
	 * Open-number type with no color ranges, no default text and a default numeric value of
	 * exactly 0.
	 */
	private static Boolean markTypeIsLikeDefaultOpenNumber(MarkType markType) {
		return (markType.getType().equals(MarkType.MARK_TYPE_OPEN_NUMBER_TYPE) &&
				markType.getColorRangeList().size() == 0 &&
				(markType.getDefaultValue() == null || markType.getDefaultValue().isEmpty()) &&
				markType.getDefaultNumericValue() != null &&
				markType.getDefaultNumericValue() == 0
		);
	}

	/**
	 * Numeric type with no color ranges, default 0 and range 0 to 10 in steps of 0.1. The
	 * comparisons are exact, so an interval stored as 0.10000001 doesn't match.
	 */
	private static Boolean markTypeIsLikeDefaultNumeric0_10(MarkType markType) {
		return (markType.getType().equals(MarkType.MARK_TYPE_NUMERIC_TYPE) &&
				markType.getColorRangeList().size() == 0 &&
				markType.getDefaultNumericValue() != null &&
				markType.getDefaultNumericValue() == 0 &&
				markType.getNumericMinValue() == 0 &&
				markType.getNumericMaxValue() == 10 &&
				markType.getNumericInterval() == 0.1
		);
	}

	/**
	 * Numeric type with no color ranges, default 0 and range 0 to 100 in steps of 1.
	 */
	private static Boolean markTypeIsLikeDefaultNumeric0_100(MarkType markType) {
		return (markType.getType().equals(MarkType.MARK_TYPE_NUMERIC_TYPE) &&
				markType.getColorRangeList().size() == 0 &&
				markType.getDefaultNumericValue() != null &&
				markType.getDefaultNumericValue() == 0 &&
				markType.getNumericMinValue() == 0 &&
				markType.getNumericMaxValue() == 100 &&
				markType.getNumericInterval() == 1
		);
	}

	/**
	 * Picker with exactly five values and no color ranges or default text. 9, 7.5, 6 and 5 must
	 * each occur once, and exactly one value must be 4 or 3.5. {9, 7.5, 6, 5, 3.5} matches; {9, 9,
	 * 6, 5, 4} fails because 9 occurs twice.
	 */
	private static Boolean markTypeIsLikeDefaultPicker_ENBSI(MarkType markType) {
		if (markType.getMarkTypeValueList().size() != 5){
			return false;
		}
		Predicate<MarkTypeValue> predicate9 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 9;
			}
		};
		Predicate<MarkTypeValue> predicate7_5 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 7.5;
			}
		};
		Predicate<MarkTypeValue> predicate6 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 6;
			}
		};
		Predicate<MarkTypeValue> predicate5 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 5;
			}
		};
		Predicate<MarkTypeValue> predicate4_3_5 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 4 || markTypeValue.getNumericValue() == 3.5;
			}
		};

		return (
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate9)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate7_5)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate6)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate5)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate4_3_5)) == 1 &&

				markType.getType().equals(MarkType.MARK_TYPE_PICKER_TYPE) &&
				markType.getColorRangeList().size() == 0 &&
				(markType.getDefaultValue() == null || markType.getDefaultValue().isEmpty())
		);
	}

	/**
	 * Picker with exactly five values 4, 3, 2, 1 and 0, each occurring once, and no color ranges
	 * or default text. Filtering counts each value, so the order of the values doesn't matter.
	 */
	private static Boolean markTypeIsLikeDefaultPicker_ABCDE(MarkType markType) {
		if (markType.getMarkTypeValueList().size() != 5){
			return false;
		}
		Predicate<MarkTypeValue> predicate4 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 4;
			}
		};
		Predicate<MarkTypeValue> predicate3 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 3;
			}
		};
		Predicate<MarkTypeValue> predicate2 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 2;
			}
		};
		Predicate<MarkTypeValue> predicate1 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 1;
			}
		};
		Predicate<MarkTypeValue> predicate0 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 0;
			}
		};

		return (
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate4)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate3)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate2)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate1)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate0)) == 1 &&

				markType.getType().equals(MarkType.MARK_TYPE_PICKER_TYPE) &&
				markType.getColorRangeList().size() == 0 &&
				(markType.getDefaultValue() == null || markType.getDefaultValue().isEmpty())
		);
	}

    /**
     * Four-value picker matched on value names: each of the four fixed names must occur exactly
     * once, with no color ranges or default text. Despite their numeric-looking variable names,
     * these predicates compare getName().
     */
    private static Boolean markTypeIsLikeDefaultPicker_assolimentsCAT(MarkType markType) {
        if (markType.getMarkTypeValueList().size() != 4){
            return false;
        }
        Predicate<MarkTypeValue> predicate9 = new Predicate<MarkTypeValue>() {
            @Override
            public boolean apply(MarkTypeValue markTypeValue) {
                return "Assoliment excel\u00b7lent".equals(markTypeValue.getName());
            }
        };
        Predicate<MarkTypeValue> predicate7_5 = new Predicate<MarkTypeValue>() {
            @Override
            public boolean apply(MarkTypeValue markTypeValue) {
                return "Assoliment notable".equals(markTypeValue.getName());
            }
        };
        Predicate<MarkTypeValue> predicate6 = new Predicate<MarkTypeValue>() {
            @Override
            public boolean apply(MarkTypeValue markTypeValue) {
                return "Assoliment satisfactori".equals(markTypeValue.getName());
            }
        };
        Predicate<MarkTypeValue> predicate5 = new Predicate<MarkTypeValue>() {
            @Override
            public boolean apply(MarkTypeValue markTypeValue) {
                return "No assoliment".equals(markTypeValue.getName());
            }
        };

        return (
                Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate9)) == 1 &&
                        Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate7_5)) == 1 &&
                        Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate6)) == 1 &&
                        Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate5)) == 1 &&
                        markType.getType().equals(MarkType.MARK_TYPE_PICKER_TYPE) &&
                        markType.getColorRangeList().size() == 0 &&
                        (markType.getDefaultValue() == null || markType.getDefaultValue().isEmpty())
        );
    }

	/**
	 * Icon type with exactly three values 1, 0 and -1, each tied to one fixed icon name and
	 * occurring once, with no color ranges or default text.
	 */
	private static Boolean markTypeIsLikeDefaultFaceIcons(MarkType markType) {
		if (markType.getMarkTypeValueList().size() != 3){
			return false;
		}
		Predicate<MarkTypeValue> predicate1 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 1 &&
                        markTypeValue.getIconImage() != null &&
						markTypeValue.getIconImage().equals("ic_grid_03");
			}
		};
		Predicate<MarkTypeValue> predicate0 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == 0 &&
                        markTypeValue.getIconImage() != null &&
						markTypeValue.getIconImage().equals("ic_grid_02");
			}
		};
		Predicate<MarkTypeValue> predicateMinus1 = new Predicate<MarkTypeValue>() {
			@Override
			public boolean apply(MarkTypeValue markTypeValue) {
				return markTypeValue.getNumericValue() == -1 &&
                        markTypeValue.getIconImage() != null &&
						markTypeValue.getIconImage().equals("ic_grid_04");
			}
		};

		return (
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate1)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicate0)) == 1 &&
				Iterables.size(Iterables.filter(markType.getMarkTypeValueList(), predicateMinus1)) == 1 &&

				markType.getType().equals(MarkType.MARK_TYPE_ICON_TYPE) &&
				markType.getColorRangeList().size() == 0 &&
				(markType.getDefaultValue() == null || markType.getDefaultValue().isEmpty())
		);
	}

	/**
	 * Must be called before synchronize(). calculatePagePercent, unshareController and
	 * syncEntitiesFromServer all read these counters.
	 */
	public void setSynchronizationCounters(SynchronizationCounters mSynchronizationCounters) {
		this.mSynchronizationCounters = mSynchronizationCounters;
	}

	/**
	 * Hard-deletes, type by type, every local row still flagged deleted, as the final step of
	 * synchronize().
	 */
	private void collectGarbage() {

		Holiday.hardDeleteList(Holiday.getLocalDeletedEntityList(mDaoSession, new Holiday()));
		Folder.hardDeleteList(Folder.getLocalDeletedEntityList(mDaoSession, new Folder()));
		MarkType.hardDeleteList(MarkType.getLocalDeletedEntityList(mDaoSession, new MarkType()));
		MarkTypeValue.hardDeleteList(MarkTypeValue.getLocalDeletedEntityList(mDaoSession, new MarkTypeValue()));
		Rubric.hardDeleteList(Rubric.getLocalDeletedEntityList(mDaoSession, new Rubric()));
		RubricColumn.hardDeleteList(RubricColumn.getLocalDeletedEntityList(mDaoSession, new RubricColumn()));
		RubricRow.hardDeleteList(RubricRow.getLocalDeletedEntityList(mDaoSession, new RubricRow()));
		RubricValue.hardDeleteList(RubricValue.getLocalDeletedEntityList(mDaoSession, new RubricValue()));
		SkillGroup.hardDeleteList(SkillGroup.getLocalDeletedEntityList(mDaoSession, new SkillGroup()));
		Skill.hardDeleteList(Skill.getLocalDeletedEntityList(mDaoSession, new Skill()));
		StandardGroup.hardDeleteList(StandardGroup.getLocalDeletedEntityList(mDaoSession, new StandardGroup()));
        Standard.hardDeleteList(Standard.getLocalDeletedEntityList(mDaoSession, new Standard()));
        StandardSkill.hardDeleteList(StandardSkill.getLocalDeletedEntityList(mDaoSession, new StandardSkill()));
		ConditionalValue.hardDeleteList(ConditionalValue.getLocalDeletedEntityList(mDaoSession, new ConditionalValue()));
		Group.hardDeleteList(Group.getLocalDeletedEntityList(mDaoSession, new Group()));
        GroupLessons.hardDeleteList(GroupLessons.getLocalDeletedEntityList(mDaoSession, new GroupLessons()));
		Student.hardDeleteList(Student.getLocalDeletedEntityList(mDaoSession, new Student()));
        StudentGroup.hardDeleteList(StudentGroup.getLocalDeletedEntityList(mDaoSession, new StudentGroup()));
		Tab.hardDeleteList(Tab.getLocalDeletedEntityList(mDaoSession, new Tab()));
		ColumnConfig.hardDeleteList(ColumnConfig.getLocalDeletedEntityList(mDaoSession, new ColumnConfig()));
		ColumnValue.hardDeleteList(ColumnValue.getLocalDeletedEntityList(mDaoSession, new ColumnValue()));
		ColumnValueExt.hardDeleteList(ColumnValueExt.getLocalDeletedEntityList(mDaoSession, new ColumnValueExt()));
		RubricMark.hardDeleteList(RubricMark.getLocalDeletedEntityList(mDaoSession, new RubricMark()));
		ColorRange.hardDeleteList(ColorRange.getLocalDeletedEntityList(mDaoSession, new ColorRange()));
		ValueRange.hardDeleteList(ValueRange.getLocalDeletedEntityList(mDaoSession, new ValueRange()));
		Note.hardDeleteList(Note.getLocalDeletedEntityList(mDaoSession, new Note()));
		Event.hardDeleteList(Event.getLocalDeletedEntityList(mDaoSession, new Event()));
		File.hardDeleteList(File.getLocalDeletedEntityList(mDaoSession, new File()));
		SeatingPlan.hardDeleteList(SeatingPlan.getLocalDeletedEntityList(mDaoSession, new SeatingPlan()));
		Seat.hardDeleteList(Seat.getLocalDeletedEntityList(mDaoSession, new Seat()));
		Label.hardDeleteList(Label.getLocalDeletedEntityList(mDaoSession, new Label()));
		Planning.hardDeleteList(Planning.getLocalDeletedEntityList(mDaoSession, new Planning()));
		PlanningSection.hardDeleteList(PlanningSection.getLocalDeletedEntityList(mDaoSession, new PlanningSection()));
		PlanningSectionActivity.hardDeleteList(PlanningSectionActivity.getLocalDeletedEntityList(mDaoSession, new PlanningSectionActivity()));
		PlanningUnit.hardDeleteList(PlanningUnit.getLocalDeletedEntityList(mDaoSession, new PlanningUnit()));
		FileRelation.hardDeleteList(FileRelation.getLocalDeletedEntityList(mDaoSession, new FileRelation()));
        GroupSkill.hardDeleteList(GroupSkill.getLocalDeletedEntityList(mDaoSession, new GroupSkill()));
        GroupStandard.hardDeleteList(GroupStandard.getLocalDeletedEntityList(mDaoSession, new GroupStandard()));
        ColumnConfigSkill.hardDeleteList(ColumnConfigSkill.getLocalDeletedEntityList(mDaoSession, new ColumnConfigSkill()));
        ColumnConfigStandard.hardDeleteList(ColumnConfigStandard.getLocalDeletedEntityList(mDaoSession, new ColumnConfigStandard()));
        RubricRowSkill.hardDeleteList(RubricRowSkill.getLocalDeletedEntityList(mDaoSession, new RubricRowSkill()));
        RubricRowStandard.hardDeleteList(RubricRowStandard.getLocalDeletedEntityList(mDaoSession, new RubricRowStandard()));
        WorkGroup.hardDeleteList(WorkGroup.getLocalDeletedEntityList(mDaoSession, new WorkGroup()));
        WorkGroupStudentGroup.hardDeleteList(WorkGroupStudentGroup.getLocalDeletedEntityList(mDaoSession, new WorkGroupStudentGroup()));
        GroupExternal.hardDeleteList(GroupExternal.getLocalDeletedEntityList(mDaoSession, new GroupExternal()));
        StudentGroupExternal.hardDeleteList(StudentGroupExternal.getLocalDeletedEntityList(mDaoSession, new StudentGroupExternal()));
        ColumnConfigExternal.hardDeleteList(ColumnConfigExternal.getLocalDeletedEntityList(mDaoSession, new ColumnConfigExternal()));
    }

	/**
	 * Reads the package's versionName. Any exception yields an empty string instead of stopping
	 * the sync.
	 */
	private String getApplicationVersion(){
		String version = "";
		try{
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e){
			//In case it fails
			version = "";
		}
		return version;
	}
}
