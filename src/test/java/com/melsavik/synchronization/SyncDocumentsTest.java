package com.melsavik.synchronization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melsavik.additio.MainActivity;
import com.melsavik.dialog.SynchronizationDlgFragment;
import com.melsavik.model.File;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.UUID;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 92: documents sync (FileSyncListDlgFragment → SyncFilesToS3Manager), opened as a sync with
 * "documents" opens it. The bucket has no credentials here, so S3 refuses; the refusal of the listing
 * and of a transfer are shown to the user.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncDocumentsTest {

	private SyncFakeServer server;
	private SyncFakeS3 s3;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		main = SyncDataTest.mainStartedOffline(TestSupport.PLAN_PLUS);
		server = new SyncFakeServer();
		s3 = new SyncFakeS3();
	}

	@After
	public void tearDown() {
		server.close();
		s3.close();
	}

	private void openDocumentsSync() throws InterruptedException {
		main.displayView(24);
		TestSupport.idle(500);
		((SynchronizationDlgFragment) main.getSupportFragmentManager().findFragmentByTag("synchronizationDlgFragment"))
				.synchronizeFiles();
		TestSupport.waitFor(() -> TestSupport.latestDialogText().contains("synchronization failed"), 15000);
	}

	@Test
	public void documentsSyncShowsTheBucketsRefusal() throws Exception {
		openDocumentsSync();

		assertTrue(s3.requests.toString(), s3.requests.stream().anyMatch(r -> r.startsWith("GET /additio-files")));
		assertTrue(TestSupport.latestDialogText(), TestSupport.latestDialogText().contains("AccessDenied"));
	}

	@Test
	public void aDocumentMissingHereIsFetchedFromTheBucketAndItsRefusalShown() throws Exception {
		File file = new File();
		file.setGuid(UUID.randomUUID().toString());
		file.setName("Notes");
		file.setExtension("pdf");
		file.setType(File.TYPE_DOCUMENT);
		file.setAmazonS3BasePath("user-guid-1/");
		file.setSize(10L);
		file.insertOrUpdate(TestSupport.app().getDaoSession());
		String key = "user-guid-1/" + file.getGuid() + ".pdf";
		String listing = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
				+ "<Name>additio-files</Name><Prefix>user-guid-1/</Prefix><Marker></Marker><MaxKeys>1000</MaxKeys><IsTruncated>false</IsTruncated>"
				+ "<Contents><Key>" + key + "</Key><LastModified>2030-01-01T00:00:00.000Z</LastModified><ETag>\"e\"</ETag><Size>10</Size>"
				+ "<StorageClass>STANDARD</StorageClass></Contents></ListBucketResult>";
		s3.answer("GET", "/additio-files", 200, listing).answer("GET", "/additio-files/", 200, listing);
		// A plan with 100 MB of documents space, on Wi-Fi: the transfers start by themselves.
		AccountManager accounts = AccountManager.get(TestSupport.app());
		accounts.setUserData(new Account(TestSupport.EMAIL, TestSupport.ACCOUNT_TYPE), "LicenseS3MaxSpace", "100");
		ConnectivityManager connectivity = (ConnectivityManager) TestSupport.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

		openDocumentsSync();

		assertTrue(s3.requests.toString(), s3.requests.contains("GET /additio-files/" + key));
		assertTrue(TestSupport.latestDialogText(), TestSupport.latestDialogText().contains("AccessDenied"));
	}
}
