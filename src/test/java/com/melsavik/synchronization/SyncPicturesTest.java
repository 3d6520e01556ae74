/*
 * Tests that student pictures travel between devices through the pictures part of a sync. Each
 * test starts a local AppServer, signs up the teacher and opens the main screen just past the
 * licence check. syncPictures runs that part in the order a sync task chains it: synchronize,
 * downloads, then uploads and endSynchronize only if the downloads finished. It answers "finished"
 * or the exception that ended it. Checks read students back by guid after the session is cleared.
 */
package com.melsavik.synchronization;

import com.melsavik.additio.MainActivity;
import com.melsavik.custom.SyncStudentPictureUpload;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.Student;
import com.melsavik.server.AppServer;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Student pictures sync (PicturesSync), after the data sync of a sync task, as the task
 * chains it (list, S3 downloads, S3 uploads, the server told of the uploads), against the server
 * replacement and its buckets.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPicturesTest {

	private AppServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static DaoSession dao() {
		return TestSupport.app().getDaoSession();
	}

	/** The pictures part of a sync, as SynchronizationTask chains it; the error that ended it, or "finished". */
	private Object syncPictures() throws Exception {
		// The task comes from SyncDataTest. synchronize() runs before the download and upload
		// lists are read.
		PicturesSync picturesSync = new PicturesSync(SyncDataTest.taskPastLicenceCheck(main));
		picturesSync.synchronize();
		AtomicReference<Object> result = new AtomicReference<>();
		picturesSync.startDownloadSyncStudentPictures(picturesSync.getStudentPicturesDownload(), callback(result));
		// If no callback comes within 15 s, the wait ends without failing and the next line throws
		// NullPointerException.
		TestSupport.waitFor(() -> result.get() != null, 15000);
		// On a download failure its exception is the answer, and neither the uploads nor
		// endSynchronize run.
		if (result.get().equals("finished")) {
			// Reset so that the next wait sees only the upload callback.
			result.set(null);
			picturesSync.startUploadSyncStudentPictures(picturesSync.getStudentPicturesUpload(), callback(result));
			TestSupport.waitFor(() -> result.get() != null, 15000);
			picturesSync.endSynchronize();
		}
		// Drops the session's cached entities, so later getByGuid reads return what the sync
		// stored.
		dao().clear();
		return result.get();
	}

	@Test
	public void studentPicturesGoUpAndComeDownOnAFreshDevice() throws Exception {
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Student student = group.getStudentGroupList().get(0).getStudent();
		assertNotNull("the sample students have pictures", student.getPicture());
		SyncDataTest.runDataSync(main);
		assertEquals("finished", syncPictures());

		// From here on, main is the screen of a second device of the same teacher on the same
		// server.
		main = SyncDataTest.secondDevice(server);
		SyncDataTest.runDataSync(main);
		// The data sync alone brings no picture; only the pictures part below fills it.
		assertNull(Student.getByGuid(dao(), student.getGuid()).getPicture());
		assertEquals("finished", syncPictures());

		assertArrayEquals(student.getPicture(), Student.getByGuid(dao(), student.getGuid()).getPicture());
	}

	@Test
	public void aPictureRemovedElsewhereIsClearedAndOneMissingFromTheBucketSkipped() throws Exception {
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Student removed = group.getStudentGroupList().get(0).getStudent();
		Student missing = group.getStudentGroupList().get(1).getStudent();
		byte[] missingPicture = missing.getPicture();
		SyncDataTest.runDataSync(main);
		assertEquals("finished", syncPictures());
		// Another device of the teacher removes one picture, and tells of one its upload never sent.
		Student removedThere = Student.getByGuid(dao(), removed.getGuid());
		removedThere.setPicture(null);
		// Acts as the other device by calling the server directly: one student now has no picture,
		// and the other is reported at key "owner-7/gone.jpg".
		new SynchronizationManager().getService(TestSupport.app(), TestSupport.EMAIL, ServerSupport.PASSWORD).updateStudentPictureInfo(Arrays.asList(
				new SyncStudentPictureUpload.SyncStudentPictureUploadData(new SyncStudentPictureUpload(removedThere, "additio-student-pictures", "x", "x")),
				new SyncStudentPictureUpload.SyncStudentPictureUploadData(new SyncStudentPictureUpload(missing, "additio-student-pictures", "owner-7/gone.jpg", "x"))));

		assertEquals("finished", syncPictures());

		assertNull(Student.getByGuid(dao(), removed.getGuid()).getPicture());
		// That download is skipped rather than failing the sync, so the local bytes stay.
		assertArrayEquals("the picture here stays", missingPicture, Student.getByGuid(dao(), missing.getGuid()).getPicture());
	}

	/**
	 * Both outcomes set a non-null value, so a non-null result marks either end.
	 */
	private static SyncStudentPicturesCallback callback(AtomicReference<Object> result) {
		return new SyncStudentPicturesCallback() {
			@Override
			public void didFinishSyncStudentPicture() {
				result.set("finished");
			}

			@Override
			public void didFailSyncStudentPicture(Exception ex) {
				result.set(ex);
			}
		};
	}
}
