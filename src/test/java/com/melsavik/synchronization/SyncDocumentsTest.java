package com.melsavik.synchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.model.File;
import com.melsavik.server.AppServer;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Documents sync (FileSyncListDlgFragment → SyncFilesToS3Manager), opened as a sync with
 * "documents" opens it, against the buckets of the server replacement: a document goes up, and once
 * this device has lost its copy, comes back down (one of 6 MB goes up in parts, as a multipart upload);
 * without the server the failure is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDocumentsTest {

	private AppServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
		// A plan with 100 MB of documents space, on Wi-Fi: the transfers start by themselves.
		AccountManager.get(TestSupport.app()).setUserData(new Account(TestSupport.EMAIL, TestSupport.ACCOUNT_TYPE), "LicenseS3MaxSpace", "100");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String syncDocuments() throws InterruptedException {
		for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof DialogFragment) {
				((DialogFragment) fragment).dismissAllowingStateLoss();
			}
		}
		main.displayView(24);
		TestSupport.idle(500);
		((SynchronizationDlgFragment) main.getSupportFragmentManager().findFragmentByTag("synchronizationDlgFragment"))
				.synchronizeFiles();
		String done = main.getString(R.string.syncFiles_syncFinished);
		String failed = main.getString(R.string.sync_finish_fail, "").trim();
		TestSupport.waitFor(() -> TestSupport.latestDialogText().contains(done) || TestSupport.latestDialogText().contains(failed), 15000);
		return TestSupport.latestDialogText();
	}

	@Test
	public void aDocumentGoesUpAndComesBackToADeviceThatLostIt() throws Exception {
		assertEquals("Lesson notes", new String(upAndBackDown("Lesson notes".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8));
	}

	@Test
	public void aDocumentOf6MbGoesUpInPartsAndComesBack() throws Exception {
		byte[] content = new byte[6 * 1024 * 1024];
		new Random(92).nextBytes(content);
		assertArrayEquals(content, upAndBackDown(content));
	}

	/** Syncs a document of the content up, deletes this device's copy, syncs it back down and answers its content. */
	private byte[] upAndBackDown(byte[] content) throws Exception {
		java.io.File source = new java.io.File(TestSupport.app().getCacheDir(), "notes.txt");
		Files.write(source.toPath(), content);
		File document = File.createFile(TestSupport.app(), "Notes", "txt", Uri.fromFile(source));
		document.insertOrUpdate(TestSupport.app().getDaoSession());

		assertTrue(syncDocuments().contains(main.getString(R.string.syncFiles_syncFinished)));
		java.io.File copy = new java.io.File(document.getPath());
		assertTrue(copy.delete());

		assertTrue(syncDocuments().contains(main.getString(R.string.syncFiles_syncFinished)));
		TestSupport.app().getDaoSession().clear();
		File downloaded = File.getEntityByGuid(TestSupport.app().getDaoSession(), new File(), document.getGuid(), false);
		return Files.readAllBytes(new java.io.File(downloaded.getPath()).toPath());
	}

	@Test
	public void withoutTheServerTheDocumentsSyncReportsTheFailure() throws Exception {
		BaseURLManager.setCustomBaseURL("127.0.0.1:9");

		String shown = syncDocuments();

		assertTrue(shown, shown.contains(main.getString(R.string.sync_finish_fail, "").trim()));
		assertFalse(shown.contains(main.getString(R.string.syncFiles_syncFinished)));
	}
}
