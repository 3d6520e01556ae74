/*
 * Tests share a server replacement, a signed-up teacher and a MainActivity on the plus plan, all
 * set up in setUp. runDataSync builds a SynchronizationTask by hand with the fields its
 * onPreExecute would set. It gives the device the server counter stored locally, starts a sync on
 * the server for the returned counters, runs DataSync with them and clears the DAO cache.
 * secondDevice deletes the database and runs Application.onCreate again, so a further runDataSync
 * must bring the first device's data down from the server. Tests that switch devices reassign
 * main, so later syncs run on the new one.
 */
package com.melsavik.synchronization;

import com.melsavik.additio.MainActivity;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.AdditioOpenHelper;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.Planning;
import com.melsavik.model.Rubric;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.User;
import com.melsavik.server.AppServer;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The part of the sync behind the licence check (the server refuses every licence, so the sync task
 * never gets there by itself): DataSync run for a SynchronizationTask as trySynchronization runs it,
 * against the server replacement — local changes go up, another device's come down; and
 * PreSyncManager's owner migration and the archiving of groups to the cloud.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {

	private AppServer server;
	private User teacher;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		teacher = ServerSupport.signUpTeacher();
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Read from the application on every call, never kept in a field, so after secondDevice it
	 * returns whatever session the application then holds.
	 */
	private static DaoSession dao() {
		return TestSupport.app().getDaoSession();
	}

	/** The main screen of a logged-in teacher, just behind the start-up licence check (ServerSupport). */
	public static MainActivity mainStartedOffline(int plan) {
		return ServerSupport.mainBehindLicenceCheck(plan);
	}

	/**
	 * A sync task of the sync dialog (drawer Sync), in the state its onPreExecute leaves it, for the
	 * steps that run once the licence check has passed.
	 */
	static SynchronizationTask taskPastLicenceCheck(MainActivity main) {
		// Opens the sync dialog and idles, so the fragment is attached before the tag lookup.
		main.displayView(24);
		TestSupport.idle(500);
		SynchronizationDlgFragment dialog = (SynchronizationDlgFragment) main.getSupportFragmentManager()
				.findFragmentByTag("synchronizationDlgFragment");
		SynchronizationTask task = new SynchronizationTask(dialog);
		// The task's fields are set directly, in place of the state its onPreExecute would set.
		task.mSynchronization = new SynchronizationManager().getServiceCrossplatform(main);
		task.mDaoSession = dao();
		task.synchronizationLogList = new ArrayList<>();
		return task;
	}

	/** Runs DataSync as SynchronizationTask.trySynchronization does, after the server's /sync/start. */
	private void runDataSync() throws Exception {
		runDataSync(main);
	}

	static void runDataSync(MainActivity main) throws Exception {
		SynchronizationTask task = taskPastLicenceCheck(main);
		SynchronizationDevice device = LoginAndLicenseManager.getInstance().getSynchronizationDevice();
		// The device reports the last server counter stored locally, so the server can work out
		// which changes this device already has.
		device.setCounterLastupdate(DataSync.getSyncStatus(TestSupport.app()).getServerCounterLastsync());
		SynchronizationCounters counters = task.mSynchronization.startSynchronization(device);
		DataSync dataSync = new DataSync(task, 1);
		dataSync.setSynchronizationCounters(counters);
		dataSync.synchronize();
		// Clears cached entities, so reads after the sync see what DataSync wrote to the database.
		dao().clear();
	}

	/** The same teacher on a second device: the app started afresh on an empty database. */
	static MainActivity secondDevice(AppServer server) {
		AppCommons app = TestSupport.app();
		// The open database is closed before its file is deleted.
		dao().getDatabase().close();
		app.deleteDatabase(AppCommons.DATABASE_NAME);
		// onCreate is run again on the empty database, as on a fresh start of the app.
		app.onCreate();
		// The custom host is set again before the main screen starts, so the second device talks
		// to the same server.
		BaseURLManager.setCustomBaseURL("127.0.0.1:" + server.getPort());
		return ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
	}

	@Test
	public void twoGroupsSyncedOnOneDeviceComeDownOnAFreshOne() throws Exception {
		Rubric rubric = Rubric.createSampleRubric(TestSupport.app());
		Group first = Group.createSampleGroup(TestSupport.app(), rubric);
		Group second = Group.createSampleGroup(TestSupport.app(), rubric);
		ColumnValue mark = null;
		// The loop keeps only the first column value that has a numeric mark.
		for (ColumnValue value : dao().getColumnValueDao().loadAll()) {
			if (mark == null && value.getNumericValue() != null) {
				mark = value;
			}
		}
		assertNotNull(mark);
		int students = first.getStudentGroupList().size();
		runDataSync();

		main = secondDevice(server);
		// The fresh database does not have the group yet, so finding it after the next sync proves
		// it came from the server.
		assertNull(Group.getEntityByGuid(dao(), new Group(), first.getGuid(), false));
		runDataSync();

		Group firstThere = Group.getEntityByGuid(dao(), new Group(), first.getGuid(), false);
		assertNotNull(firstThere);
		assertEquals(first.getTitle(), firstThere.getTitle());
		assertEquals(students, firstThere.getStudentGroupList().size());
		assertNotNull(Group.getEntityByGuid(dao(), new Group(), second.getGuid(), false));
		ColumnValue markThere = ColumnValue.getEntityByGuid(dao(), new ColumnValue(), mark.getGuid(), false);
		// The numeric mark comes down unchanged.
		assertEquals(mark.getNumericValue(), markThere.getNumericValue());
	}

	@Test
	public void aGroupDeletedByAnotherDeviceAndAnUnlistedSharedGroupLeave() throws Exception {
		Group owned = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		runDataSync();
		Group shared = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// This role value marks the group as shared, and the server is never told about it.
		shared.setRole(1);
		shared.update();
		// Another device of the teacher deletes the group.
		Synchronization otherDevice = new SynchronizationManager().getService(TestSupport.app(), TestSupport.EMAIL, ServerSupport.PASSWORD);
		// The counter from midSynchronization is what updateGroupList sends along with the deleted
		// group.
		String counter = otherDevice.midSynchronization().getCounter();
		Group deleted = Group.getEntityByGuid(dao(), new Group(), owned.getGuid(), false);
		deleted.setDeleted(1);
		otherDevice.updateGroupList(2, "", counter, Collections.singletonList(deleted));

		runDataSync();

		assertNull(Group.getEntityByGuid(dao(), new Group(), owned.getGuid(), true));
		// The shared group goes because the server does not list it.
		assertNull("shared with me but not listed by the server", Group.getEntityByGuid(dao(), new Group(), shared.getGuid(), true));
	}

	@Test
	public void preSyncMigrationAsksTheOwnersOfGroupsNotOwnedAndRetriesOnFailure() throws Exception {
		Group mine = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Group shared = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Group unknown = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		for (Group group : new Group[]{shared, unknown}) {
			group.setRole(1);
			group.update();
		}
		new SynchronizationManager().getService(TestSupport.app(), TestSupport.EMAIL, ServerSupport.PASSWORD)
				.updateGroupList(2, "", "1", Collections.singletonList(shared));
		AdditioOpenHelper.updateNeedPreSyncMigration4_6(TestSupport.app(), true);

		// Without the server the run fails and keeps the flag for the next sync.
		BaseURLManager.setCustomBaseURL("127.0.0.1:9");
		AtomicReference<Object> result = new AtomicReference<>();
		// The callback has already run when this returns, since result is read right after the
		// call.
		new PreSyncManager(TestSupport.app()).checkPreSyncDataForVersion(callback(result));
		assertTrue(result.get() instanceof Exception);
		assertTrue(new PreSyncManager(TestSupport.app()).checkIfNeedPreSync());

		BaseURLManager.setCustomBaseURL("127.0.0.1:" + server.getPort());
		new PreSyncManager(TestSupport.app()).checkPreSyncDataForVersion(callback(result));
		assertEquals("ok", result.get());
		assertFalse(new PreSyncManager(TestSupport.app()).checkIfNeedPreSync());
		dao().clear();
		// shared, listed on the server above, now has the teacher as its owner.
		assertEquals(teacher.getGuid(), Group.getEntityByGuid(dao(), new Group(), shared.getGuid(), false).getOwnerGuid());
		// A group whose users the server does not let this teacher read keeps its owner.
		assertEquals(unknown.getOwnerGuid(), Group.getEntityByGuid(dao(), new Group(), unknown.getGuid(), false).getOwnerGuid());
		assertEquals(mine.getOwnerGuid(), Group.getEntityByGuid(dao(), new Group(), mine.getGuid(), false).getOwnerGuid());
	}

	@Test
	public void groupsArchivedToTheCloudLeaveThisDevice() throws Exception {
		Group synced = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		runDataSync();
		Group notOnServer = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// synced is loaded again, because runDataSync cleared the cache that held the earlier
		// instance. Both groups get the status that CloudArchivedGroupsSync treats as archived.
		for (Group group : new Group[]{Group.getEntityByGuid(dao(), new Group(), synced.getGuid(), false), notOnServer}) {
			group.setStatus(2);
			group.update();
		}

		new CloudArchivedGroupsSync(taskPastLicenceCheck(main)).synchronize();
		dao().clear();

		// Archived: gone. Refused (unknown to the server): back to a normal group.
		assertNull(Group.getEntityByGuid(dao(), new Group(), synced.getGuid(), true));
		// The group the server refused is back to status 0.
		assertEquals(Integer.valueOf(0), Group.getEntityByGuid(dao(), new Group(), notOnServer.getGuid(), false).getStatus());
	}

	@Test
	public void aGroupKeepsItsPlanningTemplateWhenANewerOneWasDeleted() throws Exception {
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Planning template = group.getPlanningTemplatesList(TestSupport.app()).get(0);
		// A second template is created, deleted, set 60000 ms (one minute) later than the kept one
		// and saved with the prevent-increment flag. Both then go up in the sync.
		Planning replaced = Group.createSamplePlanningTemplate(TestSupport.app(), group);
		replaced.delete();
		replaced.setUpdatedAt(new Date(template.getUpdatedAt().getTime() + 60000));
		replaced.setPreventIncrementLocalCounterLastupdate(true);
		replaced.update();
		runDataSync();

		main = secondDevice(server);
		runDataSync();

		// The older, kept template must still reach the fresh device.
		assertNotNull(Planning.getEntityByGuid(dao(), new Planning(), template.getGuid(), false));
	}

	@Test
	public void aSkillLinkedTwiceToAGroupStaysLinkedOnAFreshDevice() throws Exception {
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		// A key-skill framework with one skill in it, to be linked to the group.
		SkillGroup framework = new SkillGroup();
		framework.setType(Constants.TYPE_KEY_SKILL);
		dao().getSkillGroupDao().insert(framework);
		Skill skill = new Skill();
		skill.setSkillGroup(framework);
		dao().getSkillDao().insert(skill);
		group.setSkillsEnabled(true);
		group.update();
		// The same skill linked to the group twice, as two devices each link it.
		for (int i = 0; i < 2; i++) {
			GroupSkill link = new GroupSkill();
			link.setGroupId(group.getId());
			link.setSkillId(skill.getId());
			dao().getGroupSkillDao().insert(link);
		}
		runDataSync();

		main = secondDevice(server);
		runDataSync();

		// The fresh device began empty, so this counts every link that came down: exactly one.
		assertEquals(1, dao().getGroupSkillDao().queryBuilder().list().size());
	}

	/**
	 * Records "ok" on success or the exception on failure into result, for the test to read after
	 * the call.
	 */
	private static PreSyncManager.PreSyncManagerCallback callback(AtomicReference<Object> result) {
		return new PreSyncManager.PreSyncManagerCallback() {
			@Override
			public void onSuccess() {
				result.set("ok");
			}

			@Override
			public void onFailure(Exception e) {
				result.set(e);
			}
		};
	}
}
