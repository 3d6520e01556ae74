/*
 * Shares every rubric from the rubrics screen as a structure and imports it back by code against a
 * local AppServer, then compares the copy with the original. setUp starts the server, signs up,
 * stores one sample rubric and shows the rubrics screen under a Plus plan. The rubrics helper
 * returns whatever fragment is in the main frame, and the test calls its options menu handler
 * directly. The comparison covers name, guid, row and column counts, and the values under all
 * columns.
 */
package com.melsavik.dialog.share;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Rubric;
import com.melsavik.server.AppServer;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Rubrics ▸ share / import: chosen rubrics are posted as a rubrics structure, and a code brings a
 * shared rubric back in as a new rubric with its rows, columns and descriptors.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareRubricStructureTest {

	private AppServer server;
	private MainActivity main;
	private DaoSession session;
	private Rubric rubric;

	@Before
	public void setUp() throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		session = TestSupport.app().getDaoSession();
		rubric = Rubric.createSampleRubric(TestSupport.app());
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
		// Position 7 shows the fragment whose menu holds the rubric share and import actions; the
		// idle lets it attach.
		main.displayView(7);
		TestSupport.idle(500);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Fragment rubrics() {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void chosenRubricsAreSharedAndComeBackByTheirCode() throws Exception {
		rubrics().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_rubrics_share));
		Fragment share = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureDlgFragment");
		assertNotNull("the share dialog opens", share);
		// The item list fills in asynchronously, so select all is only checked once it has rows.
		TestSupport.waitFor(() -> ((android.widget.ListView) FilesUiSteps.view(share, R.id.lv_share_structure_items)).getCount() > 0, 10000);
		((CheckBox) FilesUiSteps.view(share, R.id.cb_select_all)).setChecked(true);
		((FloatLabeledEditText) FilesUiSteps.view(share, R.id.edit_name)).setText("Oral skills");
		FilesUiSteps.tap(FilesUiSteps.view(share, R.id.txt_ok));
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment") != null || TestSupport.latestAlert() != null, 10000);

		Fragment code = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureCodeDlgFragment");
		String key = ((TextView) FilesUiSteps.view(code, R.id.txt_code)).getText().toString();
		// OK closes the code dialog before the import action is used.
		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.txt_ok));

		rubrics().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_rubrics_import));
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructureRubricDlgFragment");
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText(key);
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		// A count above one means the copy has been written next to the original.
		TestSupport.waitFor(() -> session.getRubricDao().queryBuilder().count() > 1, 10000);

		// Clearing the session makes the reads below come from the database, not from cached
		// entities.
		session.clear();
		List<Rubric> all = session.getRubricDao().queryBuilder().list();
		assertEquals(2, all.size());
		// The copy is whichever of the two rubrics does not have the original's id.
		Rubric copy = all.get(0).getId().equals(rubric.getId()) ? all.get(1) : all.get(0);
		assertEquals(rubric.getName(), copy.getName());
		// Same name but a different guid: the import adds a separate rubric instead of reusing the
		// original's identity.
		assertTrue(!copy.getGuid().equals(rubric.getGuid()));
		Rubric original = session.getRubricDao().load(rubric.getId());
		assertEquals(original.getRubricRowList().size(), copy.getRubricRowList().size());
		assertEquals(original.getRubricColumnList().size(), copy.getRubricColumnList().size());
		// Values are summed over all columns on both sides. Requiring the original's total to be
		// above zero keeps the equality from passing for two empty rubrics.
		int originalValues = 0;
		int copiedValues = 0;
		for (com.melsavik.model.RubricColumn column : original.getRubricColumnList()) {
			originalValues += column.getRubricValueList().size();
		}
		for (com.melsavik.model.RubricColumn column : copy.getRubricColumnList()) {
			copiedValues += column.getRubricValueList().size();
		}
		assertTrue(originalValues > 0);
		assertEquals(originalValues, copiedValues);
	}
}
