package com.melsavik.synchronization;

import com.melsavik.additio.MainActivity;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.AdditioOpenHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 90, the part behind the licence check (the licence stand-in always refuses, so the sync task
 * never gets there by itself): DataSync run for a SynchronizationTask as trySynchronization runs it,
 * against the fake server — downloads land in the local DB, local changes are posted, the sync status
 * takes the server's counter; and PreSyncManager's owner migration.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDataTest {

	private SyncFakeServer server;
	private MainActivity main;
	private DaoSession dao;

	@Before
	public void setUp() throws Exception {
		main = mainStartedOffline(TestSupport.PLAN_PLUS);
		server = new SyncFakeServer();
		dao = TestSupport.app().getDaoSession();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private static String serverGroup(String guid, String title, int deleted, int role) {
		return "{\"guid\":\"" + guid + "\",\"title\":\"" + title + "\",\"deleted\":" + deleted + ",\"role\":" + role
				+ ",\"status\":1,\"color\":\"#3F51B5\",\"position\":0,\"treat_empty_as_zero\":1,"
				+ "\"updated_at\":\"2030-01-01 10:00:00\",\"counter_lastupdate\":5}";
	}

	/**
	 * The main screen of a logged-in teacher, started offline: with the fake server up, the start-up
	 * licence check would be refused and log the teacher out, as it should.
	 */
	public static MainActivity mainStartedOffline(int plan) throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(plan);
		SyncFakeServer.offline();
		MainActivity main = TestSupport.start(MainActivity.class);
		Thread.sleep(1000);
		TestSupport.idle(500);
		return main;
	}

	/**
	 * A sync task of the sync dialog (drawer Sync), in the state its onPreExecute leaves it, for the
	 * steps that run once the licence check has passed.
	 */
	static SynchronizationTask taskPastLicenceCheck(MainActivity main) {
		main.displayView(24);
		TestSupport.idle(500);
		SynchronizationDlgFragment dialog = (SynchronizationDlgFragment) main.getSupportFragmentManager()
				.findFragmentByTag("synchronizationDlgFragment");
		SynchronizationTask task = new SynchronizationTask(dialog);
		task.mSynchronization = new SynchronizationManager().getServiceCrossplatform(main);
		task.mDaoSession = TestSupport.app().getDaoSession();
		task.synchronizationLogList = new ArrayList<>();
		return task;
	}

	/** Runs DataSync as SynchronizationTask.trySynchronization does, after the server's /sync/start. */
	private void runDataSync() throws Exception {
		SynchronizationTask task = taskPastLicenceCheck(main);
		SynchronizationCounters counters = task.mSynchronization
				.startSynchronization(LoginAndLicenseManager.getInstance().getSynchronizationDevice());
		DataSync dataSync = new DataSync(task, 1);
		dataSync.setSynchronizationCounters(counters);
		dataSync.synchronize();
		dao.clear();
	}

	@Test
	public void syncDownloadsServerGroupsAndUploadsLocalChanges() throws Exception {
		Group local = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		server.answer("POST", "/sync/start", 200, SyncFakeServer.counters("\"g-srv\"", "group", 1))
				.answer("GET", "/sync/groups", 200, "[" + serverGroup("g-srv", "Server group", 0, 0) + "]")
				.answer("POST", "/sync/mid", 200, "{\"counter\":\"77\"}");

		runDataSync();

		Group downloaded = Group.getEntityByGuid(dao, new Group(), "g-srv", false);
		assertNotNull(downloaded);
		assertEquals("Server group", downloaded.getTitle());
		String uploaded = server.requests("POST", "/sync/groups").get(0).body;
		assertTrue(uploaded.contains(local.getGuid()));
		// A downloaded row is not sent back.
		assertFalse(uploaded.contains("g-srv"));
		assertTrue(server.requests("POST", "/sync/groups").get(0).query.contains("counter=77"));
		assertEquals("77", DataSync.getSyncStatus(TestSupport.app()).getServerCounterLastsync());

		// The next sync downloads from the stored counter and uploads nothing unchanged.
		server.answer("GET", "/sync/groups", 200, "[]");
		runDataSync();
		assertTrue(server.requests("GET", "/sync/groups").get(1).query.contains("counter=77"));
		assertEquals(1, server.requests("POST", "/sync/groups").size());
	}

	@Test
	public void serverDeletionAndUnsharingRemoveLocalGroups() throws Exception {
		Group owned = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Group shared = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		shared.setRole(1);
		shared.update();
		server.answer("POST", "/sync/start", 200, SyncFakeServer.counters("\"" + owned.getGuid() + "\"", "group", 1))
				.answer("GET", "/sync/groups", 200, "[" + serverGroup(owned.getGuid(), "Gone", 1, 0) + "]")
				.answer("POST", "/sync/mid", 200, "{\"counter\":\"78\"}");

		runDataSync();

		// Deleted on the server: removed here. Shared with me but no longer listed: removed too.
		assertNull(Group.getEntityByGuid(dao, new Group(), owned.getGuid(), false));
		assertNull(Group.getEntityByGuid(dao, new Group(), shared.getGuid(), true));
	}

	@Test
	public void preSyncMigrationFillsOwnersSkipsForbiddenAndRetriesOnFailure() throws Exception {
		Group mine = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Group shared = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Group forbidden = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		shared.setRole(1);
		shared.update();
		forbidden.setRole(1);
		forbidden.update();
		AdditioOpenHelper.updateNeedPreSyncMigration4_6(TestSupport.app(), true);
		server.answer("GET", "/groups/" + shared.getGuid() + "/users", 200,
						"[{\"guid\":\"u-1\",\"owner\":false},{\"guid\":\"owner-9\",\"owner\":true}]")
				.answer("GET", "/groups/" + forbidden.getGuid() + "/users", 403, "{}");

		// A server failure ends the run and keeps the flag for the next sync.
		server.answer("GET", "/groups/" + forbidden.getGuid() + "/users", 500, "{}");
		PreSyncManager preSync = new PreSyncManager(TestSupport.app());
		assertTrue(preSync.checkIfNeedPreSync());
		AtomicReference<Object> result = new AtomicReference<>();
		preSync.checkPreSyncDataForVersion(callback(result));
		assertTrue(result.get() instanceof Exception);
		assertTrue(preSync.checkIfNeedPreSync());

		server.answer("GET", "/groups/" + forbidden.getGuid() + "/users", 403, "{}");
		preSync.checkPreSyncDataForVersion(callback(result));
		assertEquals("ok", result.get());
		assertFalse(preSync.checkIfNeedPreSync());
		dao.clear();
		assertEquals("owner-9", Group.getEntityByGuid(dao, new Group(), shared.getGuid(), false).getOwnerGuid());
		// A group whose users may not be read keeps its owner.
		assertEquals("user-guid-1", Group.getEntityByGuid(dao, new Group(), forbidden.getGuid(), false).getOwnerGuid());
		// Owned groups are not asked about.
		assertTrue(server.requests("GET", "/groups/" + mine.getGuid() + "/users").isEmpty());
	}

	@Test
	public void groupsArchivedToTheCloudLeaveThisDevice() throws Exception {
		Group[] groups = new Group[3];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
			groups[i].setStatus(2);
			groups[i].update();
		}
		server.answer("POST", "/groups/" + groups[1].getGuid() + "/cloudarchive", 400, "{}")
				.answer("POST", "/groups/" + groups[2].getGuid() + "/cloudarchive", 503, "{}");

		new CloudArchivedGroupsSync(taskPastLicenceCheck(main)).synchronize();
		dao.clear();

		// Archived: gone. Refused (400): back to a normal group. Server busy (503): tried next time.
		assertNull(Group.getEntityByGuid(dao, new Group(), groups[0].getGuid(), true));
		assertEquals(Integer.valueOf(0), Group.getEntityByGuid(dao, new Group(), groups[1].getGuid(), false).getStatus());
		assertEquals(Integer.valueOf(2), Group.getEntityByGuid(dao, new Group(), groups[2].getGuid(), false).getStatus());
	}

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
