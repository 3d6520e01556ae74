package com.melsavik.dialog.share;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.model.Tab;
import com.melsavik.testing.AccountServerStandIn;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.TestSupport;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Group menu ▸ share structure / import structure: the structure is posted to /sharedstructures,
 * its code is shown, and a code is fetched from /sharedstructures/{code} and imported into a group.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareGroupStructureTest {

	private AccountServerStandIn server;
	private MainActivity main;
	private Group group;

	@Before
	public void setUp() throws Exception {
		server = new AccountServerStandIn().refuseLicenceAsUnavailable();
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = TestSupport.start(MainActivity.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	private GroupDetailsFragment open(Group shown) {
		return FilesUiSteps.openGroupDetails(main, R.id.frame_container, new GroupDetailsFragment(), shown);
	}

	/** Group menu ▸ share structure, past the school information notice, named and sent. */
	private Fragment share(String name) throws Exception {
		GroupDetailsFragment details = open(group);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_structure));
		Fragment notice = FilesUiSteps.shown(main.getSupportFragmentManager(), "SchoolInfoDlgFragment");
		FilesUiSteps.tap(FilesUiSteps.view(notice, R.id.txt_cancel));
		Fragment share = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureGroupDlgFragment");
		assertNotNull("the share dialog opens", share);
		TestSupport.waitFor(() -> ((ShareStructureGroupDlgFragment) share).getTabListItems().size() > 0, 10000);
		((FloatLabeledEditText) FilesUiSteps.view(share, R.id.edit_name)).setText(name);
		FilesUiSteps.tap(FilesUiSteps.view(share, R.id.txt_ok));
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment") != null || TestSupport.latestAlert() != null, 10000);
		return share;
	}

	@Test
	public void theGroupStructureIsPostedAndItsCodeShown() throws Exception {
		server.answer("POST", "/sharedstructures", 200, "{\"key\":\"K7Q2ZP\"}");
		share("Year 7 maths");

		AccountServerStandIn.Request sent = server.first("/sharedstructures");
		assertNotNull("the structure is posted", sent);
		assertEquals("POST", sent.method);
		JsonObject body = JsonParser.parseString(sent.body).getAsJsonObject();
		assertEquals("Year 7 maths", body.get("name").getAsString());
		assertEquals(1, body.get("type").getAsInt());
		JsonObject structure = JsonParser.parseString(body.get("structure").getAsString()).getAsJsonObject();
		String tabs = structure.get("tabs").toString();
		for (Tab tab : group.getTabList()) {
			if (!tab.isAssistance()) {
				assertTrue(tab.getTitle(), tabs.contains("\"" + tab.getTitle() + "\""));
			}
		}
		Fragment code = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureCodeDlgFragment");
		assertNotNull("the code is shown", code);
		assertEquals("K7Q2ZP", ((TextView) FilesUiSteps.view(code, R.id.txt_code)).getText().toString());

		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.btn_copy_code));
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("K7Q2ZP", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.btn_send));
		android.content.Intent mail = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getDataString(), mail.getData().toString().contains("K7Q2ZP"));
	}

	@Test
	public void withoutAServerTheShareReportsTheFailure() throws Exception {
		server.close();
		Fragment share = share("Year 7 maths");
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment"));
		assertTrue(share.isAdded());
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.alert)));
	}

	/** What the server stores for a shared group structure: the sample group's tabs. */
	private String sharedStructureAnswer(int type) {
		java.util.ArrayList<com.melsavik.adapter.TabListItem> items = new java.util.ArrayList<>();
		for (Tab tab : group.getTabList()) {
			if (!tab.isAssistance()) {
				items.add(com.melsavik.adapter.TabListItem.convertTab(tab));
			}
		}
		for (com.melsavik.adapter.TabListItem item : items) {
			item.setSelected(true);
			item.selectAllColumnConfigListItems(TestSupport.app().getDaoSession(), items);
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("key", "K7Q2ZP");
		answer.addProperty("name", "Year 7 maths");
		answer.addProperty("type", type);
		answer.addProperty("structure", com.melsavik.helper.ShareStructureHelper.parseGroupForShare(TestSupport.app().getDaoSession(), items));
		return answer.toString();
	}

	/** Group menu ▸ import structure on the group, the code typed and sent. */
	private Fragment importCode(Group target, String code) throws InterruptedException {
		GroupDetailsFragment details = open(target);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_structure));
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructureGroupDlgFragment");
		assertNotNull("the import dialog opens", importer);
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText(code);
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		return importer;
	}

	@Test
	public void aStructureFetchedByItsCodeIsImportedIntoTheGroup() throws Exception {
		server.answer("GET", "/sharedstructures/K7Q2ZP", 200, sharedStructureAnswer(1));
		Group target = com.melsavik.testing.GroupStudentSupport.newGroup("7B");
		importCode(target, "K7Q2ZP");

		assertEquals("GET", server.first("/sharedstructures/K7Q2ZP").method);
		assertTrue(TestSupport.latestAlertText().contains("Year 7 maths"));
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> TestSupport.latestAlertText().contains(main.getString(R.string.group_import_structure_confirmation)), 10000);
		target.resetTabList();
		for (Tab tab : group.getTabList()) {
			if (!tab.isAssistance()) {
				assertNotNull(tab.getTitle(), target.findTabByTitle(tab.getTitle()));
			}
		}
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.group_import_structure_confirmation)));
	}

	@Test
	public void anUnknownCodeOrAnotherKindOfStructureIsNotFound() throws Exception {
		Group target = com.melsavik.testing.GroupStudentSupport.newGroup("7B");
		int tabs = target.getTabList().size();
		String notFound = main.getString(R.string.group_structure_import_error_structureNotFound_message);
		importCode(target, "NOPE00");
		assertTrue(TestSupport.latestAlertText().contains(notFound));

		server.answer("GET", "/sharedstructures/RUB123", 200, sharedStructureAnswer(3));
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_NEUTRAL);
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructureGroupDlgFragment");
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText("RUB123");
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		assertNotNull(server.first("/sharedstructures/RUB123"));
		assertTrue("a rubric code is no group structure", TestSupport.latestAlertText().contains(notFound));
		target.resetTabList();
		assertEquals("nothing is imported", tabs, target.getTabList().size());
	}

	@Test
	public void aStarterCannotImportMoreColumnsThanThePlanHolds() throws Exception {
		TestSupport.loggedIn(TestSupport.PLAN_STARTER);
		StringBuilder columns = new StringBuilder();
		for (int i = 0; i < 151; i++) {
			columns.append(i == 0 ? "" : ",").append("{\"title\":\"C").append(i).append("\",\"colorRanges\":[],\"valueRanges\":[]}");
		}
		JsonObject answer = new JsonObject();
		answer.addProperty("key", "BIG151");
		answer.addProperty("name", "Huge");
		answer.addProperty("type", 1);
		answer.addProperty("structure", "{\"tabs\":[{\"title\":\"Big\",\"columnConfigs\":[" + columns + "]}]}");
		server.answer("GET", "/sharedstructures/BIG151", 200, answer.toString());
		Group target = com.melsavik.testing.GroupStudentSupport.newGroup("7B");

		importCode(target, "BIG151");
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> TestSupport.latestAlertText().contains(main.getString(R.string.catalyst_limitation)), 5000);
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.catalyst_limitation)));
		target.resetTabList();
		assertNull(target.findTabByTitle("Big"));
	}
}
