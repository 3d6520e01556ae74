/*
 * Moves the documents folder from internal storage to the external resources folder and back,
 * using the storage dialog on the settings screen. Each way it checks the stored setting, the path
 * FileManager resolves and the copied document.
 */
package com.melsavik.additio;

import android.app.AlertDialog;
import android.os.Environment;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.melsavik.domain.Constants;
import com.melsavik.domain.FileManager;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Settings;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings ▸ file storage: moving the documents folder to a directory on external storage, with
 * the old documents copied over, and back to internal storage.
 */
@RunWith(RobolectricTestRunner.class)
public class FileStorageLocationTest {

	private MainActivity main;

	/**
	 * Expects SettingsFragment to be shown already under TAG_SETTINGS. Row 1 of the storage list
	 * leads to the external choice and row 0 back to internal, as the assertions after each call
	 * check.
	 */
	private void pickStorage(int row) {
		SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);
		settings.showFileStorageSettings();
		Fragment storage = FilesUiSteps.shown(main.getSupportFragmentManager(), "fileStorageDlgFragment");
		ListView choices = FilesUiSteps.view(storage, R.id.lv_storage);
		choices.performItemClick(choices.getChildAt(row), row, row);
		TestSupport.idle(700);
	}

	@Test
	public void documentsMoveToAChosenExternalDirectoryAndBack() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		DaoSession session = TestSupport.app().getDaoSession();
		String internal = FileManager.getFileDestinationDir(TestSupport.app(), Constants.ADDITIO_RESOURCES_FOLDER);
		// A two-byte document is written to the internal folder before the activity starts, so the
		// move has something to copy.
		try (FileOutputStream out = new FileOutputStream(new File(internal, "doc-guid.pdf"))) {
			out.write(new byte[]{7, 7});
		}
		main = TestSupport.start(MainActivity.class);
		main.displayView(22);
		TestSupport.idle(500);

		pickStorage(1);
		AlertDialog chooser = TestSupport.latestAlert();
		assertNotNull("the directory chooser opens", chooser);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(700);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);

		File external = new File(Environment.getExternalStorageDirectory(), Constants.ADDITIO_RESOURCES_FOLDER);
		assertEquals(Settings.SETTINGS_FILE_EXTERNAL_STORAGE_KEY, Settings.getFileStorageSetting(session).getValue());
		assertEquals(external.getAbsolutePath(), FileManager.getFileDestinationDir(TestSupport.app(), Constants.ADDITIO_RESOURCES_FOLDER));
		// The two bytes written at the start must arrive in the external folder, so 2 is the
		// expected length.
		assertEquals(2L, new File(external, "doc-guid.pdf").length());

		// Deleting the internal copy first means the later exists check proves the file was copied
		// back, not just left behind.
		new File(internal, "doc-guid.pdf").delete();
		pickStorage(0);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Settings.SETTINGS_FILE_INTERNAL_STORAGE_KEY, Settings.getFileStorageSetting(session).getValue());
		// Going back to internal storage also empties the stored external directory.
		assertEquals("", Settings.getFileStorageExternalDirectorySettings(session).getValue());
		assertTrue("the documents are copied back", new File(internal, "doc-guid.pdf").exists());
	}
}
