package com.melsavik.synchronization;

import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.melsavik.additio.MainActivity;
import com.melsavik.custom.SyncStudentPictureDownload;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.Student;
import com.melsavik.model.SyncStatus;
import com.melsavik.model.SyncStatusDao;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 91: student pictures sync (PicturesSync), after the data sync of a sync task. Pictures the
 * server lists come from its zip or from S3; a picture deleted there is cleared here; changed local
 * pictures are queued for S3 under the group owner's folder; S3 without credentials refuses, which
 * stops the chain with the error (a missing object is skipped).
 */
@RunWith(RobolectricTestRunner.class)
public class SyncPicturesTest {

	private SyncFakeServer server;
	private SyncFakeS3 s3;
	private MainActivity main;
	private DaoSession dao;

	@Before
	public void setUp() throws Exception {
		main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		server = new SyncFakeServer();
		s3 = new SyncFakeS3();
		dao = TestSupport.app().getDaoSession();
	}

	@After
	public void tearDown() {
		server.close();
		s3.close();
	}

	private static byte[] zipOf(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content);
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	public void picturesSyncImportsServerZipClearsDeletedAndQueuesS3() throws Exception {
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Student fromZip = group.getStudentGroupList().get(0).getStudent();
		Student deletedThere = group.getStudentGroupList().get(1).getStudent();
		Student fromS3 = group.getStudentGroupList().get(2).getStudent();
		Student changedHere = group.getStudentGroupList().get(3).getStudent();
		deletedThere.setPicture(new byte[]{1, 2});
		deletedThere.update();
		changedHere.setPicture(new byte[]{7, 7, 7});
		changedHere.setCounterPictureLastupdate(3);
		changedHere.update();
		byte[] picture = "zip-picture".getBytes(StandardCharsets.UTF_8);
		// The sample students' pictures count as local changes: the server's newer ones win.
		String newer = ",\"picture_updated_at\":\"2030-01-01 10:00:00\"}";
		server.answer("GET", "/sync/studentpictures", 200, "[{\"guid\":\"" + fromZip.getGuid() + "\",\"sync_picture\":\"123/a.jpg\"" + newer + ","
						+ "{\"guid\":\"" + deletedThere.getGuid() + "\"" + newer + ","
						+ "{\"guid\":\"" + fromS3.getGuid() + "\",\"sync_picture\":\"owner-7/b.jpg\"" + newer + "]")
				.answer("GET", "/sync/studentpictures/zip", 200, zipOf(fromZip.getGuid() + ".jpg", picture));

		SynchronizationTask task = SyncDataTest.taskPastLicenceCheck(main);
		PicturesSync picturesSync = new PicturesSync(task);
		picturesSync.synchronize();
		dao.clear();

		assertArrayEquals(picture, Student.getByGuid(dao, fromZip.getGuid()).getPicture());
		assertEquals(fromZip.getGuid(), server.requests("GET", "/sync/studentpictures/zip").get(0).query.replaceAll(".*guids=", ""));
		assertNull(Student.getByGuid(dao, deletedThere.getGuid()).getPicture());
		SyncStudentPictureDownload download = picturesSync.getStudentPicturesDownload().get(0);
		assertEquals(1, picturesSync.getStudentPicturesDownload().size());
		assertEquals(fromS3.getGuid(), download.getStudent().getGuid());

		// S3 refuses without credentials: the download chain ends with that error.
		AtomicReference<Object> result = new AtomicReference<>();
		picturesSync.startDownloadSyncStudentPictures(picturesSync.getStudentPicturesDownload(), callback(result));
		TestSupport.waitFor(() -> result.get() != null, 15000);
		assertTrue(String.valueOf(result.get()), result.get() instanceof AmazonS3Exception);
		assertEquals(403, ((AmazonS3Exception) result.get()).getStatusCode());
		assertTrue(s3.requests.contains("GET /additio-student-pictures/owner-7/b.jpg"));

		// The changed local picture goes under the group owner's folder, and is refused too.
		result.set(null);
		picturesSync.startUploadSyncStudentPictures(picturesSync.getStudentPicturesUpload(), callback(result));
		TestSupport.waitFor(() -> result.get() != null, 15000);
		assertTrue(String.valueOf(result.get()), result.get() instanceof AmazonS3Exception);
		assertTrue(s3.requests.toString(), s3.requests.stream().anyMatch(r -> r.startsWith("PUT /additio-student-pictures/user-guid-1/")));
	}

	@Test
	public void picturesSyncSkipsMissingObjectsAndStoresTheServerCounter() throws Exception {
		Group group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		Student fromS3 = group.getStudentGroupList().get(0).getStudent();
		server.answer("GET", "/sync/studentpictures", 200, "[{\"guid\":\"" + fromS3.getGuid() + "\",\"sync_picture\":\"owner-7/gone.jpg\"}]");
		s3.answer("GET", "/additio-student-pictures/owner-7/gone.jpg", 404, SyncFakeS3.error("NoSuchKey"));
		SynchronizationTask task = SyncDataTest.taskPastLicenceCheck(main);
		PicturesSync picturesSync = new PicturesSync(task);
		picturesSync.synchronize();

		AtomicReference<Object> result = new AtomicReference<>();
		picturesSync.startDownloadSyncStudentPictures(picturesSync.getStudentPicturesDownload(), callback(result));
		TestSupport.waitFor(() -> result.get() != null, 15000);
		assertEquals("finished", result.get());

		// Without a counter from the server the status stays; with one it is stored.
		try {
			picturesSync.endSynchronize();
			throw new AssertionError("an empty sync list must fail");
		} catch (Exception expected) {
			assertEquals("Unexpected webservice response", expected.getMessage());
		}
		server.answer("GET", "/sync/list", 200, "[{\"counter\":\"9\",\"pictures_counter\":\"55\"}]");
		picturesSync.endSynchronize();
		assertEquals(2, server.requests("POST", "/sync/studentpictures").size());
		SyncStatus status = dao.getSyncStatusDao().queryBuilder().where(SyncStatusDao.Properties.Type.eq(1)).unique();
		assertEquals("55", status.getServerCounterLastsync());
	}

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
