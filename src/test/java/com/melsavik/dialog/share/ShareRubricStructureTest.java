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
import com.melsavik.testing.AccountServerStandIn;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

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

	private AccountServerStandIn server;
	private MainActivity main;
	private DaoSession session;
	private Rubric rubric;

	@Before
	public void setUp() throws Exception {
		server = new AccountServerStandIn().refuseLicenceAsUnavailable();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		session = TestSupport.app().getDaoSession();
		rubric = Rubric.createSampleRubric(TestSupport.app());
		main = TestSupport.start(MainActivity.class);
		main.displayView(7);
		TestSupport.idle(500);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Fragment rubrics() {
		return main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void chosenRubricsAreSharedAndComeBackByTheirCode() throws Exception {
		server.answer("POST", "/sharedstructures", 200, "{\"key\":\"RB44XY\"}");
		rubrics().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_rubrics_share));
		Fragment share = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureDlgFragment");
		assertNotNull("the share dialog opens", share);
		TestSupport.waitFor(() -> ((android.widget.ListView) FilesUiSteps.view(share, R.id.lv_share_structure_items)).getCount() > 0, 10000);
		((CheckBox) FilesUiSteps.view(share, R.id.cb_select_all)).setChecked(true);
		((FloatLabeledEditText) FilesUiSteps.view(share, R.id.edit_name)).setText("Oral skills");
		FilesUiSteps.tap(FilesUiSteps.view(share, R.id.txt_ok));
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment") != null || TestSupport.latestAlert() != null, 10000);

		AccountServerStandIn.Request sent = server.first("/sharedstructures");
		assertNotNull(sent);
		JsonObject body = JsonParser.parseString(sent.body).getAsJsonObject();
		assertEquals(3, body.get("type").getAsInt());
		JsonArray shared = JsonParser.parseString(body.get("structure").getAsString()).getAsJsonArray();
		assertEquals(1, shared.size());
		assertEquals(rubric.getName(), shared.get(0).getAsJsonObject().get("name").getAsString());
		Fragment code = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureCodeDlgFragment");
		assertEquals("RB44XY", ((TextView) FilesUiSteps.view(code, R.id.txt_code)).getText().toString());
		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.txt_ok));

		JsonObject stored = body.deepCopy();
		stored.addProperty("key", "RB44XY");
		server.answer("GET", "/sharedstructures/RB44XY", 200, stored.toString());
		rubrics().onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_rubrics_import));
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructureRubricDlgFragment");
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText("RB44XY");
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> session.getRubricDao().queryBuilder().count() > 1, 10000);

		session.clear();
		List<Rubric> all = session.getRubricDao().queryBuilder().list();
		assertEquals(2, all.size());
		Rubric copy = all.get(0).getId().equals(rubric.getId()) ? all.get(1) : all.get(0);
		assertEquals(rubric.getName(), copy.getName());
		assertTrue(!copy.getGuid().equals(rubric.getGuid()));
		Rubric original = session.getRubricDao().load(rubric.getId());
		assertEquals(original.getRubricRowList().size(), copy.getRubricRowList().size());
		assertEquals(original.getRubricColumnList().size(), copy.getRubricColumnList().size());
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
