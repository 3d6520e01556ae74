/*
 * Drives the group share and import dialogs end to end against a local AppServer. A sample group's
 * structure is named and posted, and the returned code is copied and mailed. Typing that code into
 * another group's import dialog recreates the tabs there. setUp starts the server, signs up a
 * teacher and launches the activity behind a Plus licence check, and tearDown stops the server.
 * The helpers share and importCode walk the dialogs by fragment tag, so tests read outcomes from
 * the fragment manager or the latest alert. sharedByADevice posts a structure without the UI to
 * get codes of other types and sizes.
 */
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
import com.melsavik.server.AppServer;
import com.melsavik.synchronization.SharedStructure;
import com.melsavik.synchronization.SynchronizationManager;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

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
 * Group menu ▸ share structure / import structure, against the server replacement: the structure is
 * posted, its code is shown, and a code is fetched and imported into another group.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareGroupStructureTest {

	private AppServer server;
	private MainActivity main;
	private Group group;

	@Before
	public void setUp() throws Exception {
		// Order matters: the server is started first, then the teacher is signed up, then the
		// sample group and rubric are stored, so they exist before the activity launches under a
		// Plus licence check.
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		group = Group.createSampleGroup(TestSupport.app(), Rubric.createSampleRubric(TestSupport.app()));
		main = ServerSupport.mainBehindLicenceCheck(TestSupport.PLAN_PLUS);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Puts the group details screen for the given group in the main frame and returns it; the
	 * helpers then call its options menu handler directly.
	 */
	private GroupDetailsFragment open(Group shown) {
		return FilesUiSteps.openGroupDetails(main, R.id.frame_container, new GroupDetailsFragment(), shown);
	}

	/** Group menu ▸ share structure, past the school information notice, named and sent. */
	private Fragment share(String name) throws Exception {
		GroupDetailsFragment details = open(group);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_share_structure));
		Fragment notice = FilesUiSteps.shown(main.getSupportFragmentManager(), "SchoolInfoDlgFragment");
		// Tapping cancel on the school information notice is the step that leads on to the share
		// dialog.
		FilesUiSteps.tap(FilesUiSteps.view(notice, R.id.txt_cancel));
		Fragment share = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureGroupDlgFragment");
		assertNotNull("the share dialog opens", share);
		// The dialog's tab list fills in asynchronously, so OK is only pressed once at least one
		// tab is listed.
		TestSupport.waitFor(() -> ((ShareStructureGroupDlgFragment) share).getTabListItems().size() > 0, 10000);
		((FloatLabeledEditText) FilesUiSteps.view(share, R.id.edit_name)).setText(name);
		FilesUiSteps.tap(FilesUiSteps.view(share, R.id.txt_ok));
		// Waits up to 10 seconds for either the code dialog or an alert. The same helper therefore
		// serves both the success path and the stopped-server test, which checks that the returned
		// share dialog is still added.
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment") != null || TestSupport.latestAlert() != null, 10000);
		return share;
	}

	@Test
	public void aGroupStructureSharedByItsCodeIsImportedIntoAnotherGroup() throws Exception {
		share("Year 7 maths");
		Fragment code = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureCodeDlgFragment");
		assertNotNull("the code is shown", code);
		// The code is the server's key and must be exactly six characters.
		String key = ((TextView) FilesUiSteps.view(code, R.id.txt_code)).getText().toString();
		assertEquals(6, key.length());
		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.btn_copy_code));
		android.content.ClipboardManager clipboard = (android.content.ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		// Copy must place the key itself as the text of the clipboard's first item.
		assertEquals(key, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.btn_send));
		// Send starts an activity whose EXTRA_INTENT is the mail intent; it must use a mailto URI
		// that contains the key.
		android.content.Intent mail = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity().getParcelableExtra(android.content.Intent.EXTRA_INTENT);
		assertEquals("mailto", mail.getData().getScheme());
		assertTrue(mail.getDataString(), mail.getData().toString().contains(key));
		((androidx.fragment.app.DialogFragment) code).dismissAllowingStateLoss();

		Group target = com.melsavik.testing.GroupStudentSupport.newGroup("7B");
		importCode(target, key);
		// The confirmation alert must name the shared structure, and its positive button starts
		// the import.
		assertTrue(TestSupport.latestAlertText().contains("Year 7 maths"));
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> TestSupport.latestAlertText().contains(main.getString(R.string.group_import_structure_confirmation)), 10000);

		// Reloads the target's tab list from storage so the lookups below see the imported tabs.
		target.resetTabList();
		for (Tab tab : group.getTabList()) {
			// Assistance tabs are skipped; every other tab of the source must exist in the target
			// under the same title.
			if (!tab.isAssistance()) {
				assertNotNull(tab.getTitle(), target.findTabByTitle(tab.getTitle()));
			}
		}
	}

	@Test
	public void withoutAServerTheShareReportsTheFailure() throws Exception {
		// With the server stopped before sharing, no code dialog appears, the share dialog stays
		// added, and the latest dialog carries the alert title.
		server.stop();
		Fragment share = share("Year 7 maths");
		assertNull(main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment"));
		assertTrue(share.isAdded());
		assertTrue(TestSupport.latestDialogText().contains(main.getString(R.string.alert)));
	}

	/** A structure of the type shared by a device, as it posts it; its code. */
	private static String sharedByADevice(int type, String name, String structure) {
		// Posts a SharedStructure of the given type through the synchronization service, with no
		// dialog involved, and returns the key the server assigns.
		return new SynchronizationManager().getSharedStructureConnectorService(TestSupport.app())
				.sendSharedStructure(new SharedStructure(name, "", 2, type, 0, structure)).getKey();
	}

	/** Group menu ▸ import structure on the group, the code typed and sent. */
	private Fragment importCode(Group target, String code) throws InterruptedException {
		GroupDetailsFragment details = open(target);
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_import_structure));
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructureGroupDlgFragment");
		assertNotNull("the import dialog opens", importer);
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText(code);
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		// Any alert ends the wait; callers read the result from its text.
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		return importer;
	}

	@Test
	public void anUnknownCodeOrAnotherKindOfStructureIsNotFound() throws Exception {
		Group target = com.melsavik.testing.GroupStudentSupport.newGroup("7B");
		// The tab count is taken first so the end can show that neither failed import added a tab.
		int tabs = target.getTabList().size();
		String notFound = main.getString(R.string.group_structure_import_error_structureNotFound_message);
		// NOPE00 has the shape of a code but was never posted, so the server finds no structure
		// for it.
		importCode(target, "NOPE00");
		assertTrue(TestSupport.latestAlertText().contains(notFound));

		String rubric = sharedByADevice(SharedStructure.Type.RUBRICS.getValue(), "Essay", "{\"rubrics\":[]}");
		// The neutral button closes the not-found alert and leaves the import dialog open for a
		// second code.
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_NEUTRAL);
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructureGroupDlgFragment");
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText(rubric);
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		assertTrue("a rubric code is no group structure", TestSupport.latestAlertText().contains(notFound));
		target.resetTabList();
		assertEquals("nothing is imported", tabs, target.getTabList().size());
	}

	@Test
	public void aStarterCannotImportMoreColumnsThanThePlanHolds() throws Exception {
		// Switches the logged account to Starter after setUp launched under Plus.
		TestSupport.loggedIn(TestSupport.PLAN_STARTER);
		StringBuilder columns = new StringBuilder();
		// Builds 151 column configs titled C0 to C150, comma-joined with no comma before the
		// first, each with empty colour and value ranges.
		for (int i = 0; i < 151; i++) {
			columns.append(i == 0 ? "" : ",").append("{\"title\":\"C").append(i).append("\",\"colorRanges\":[],\"valueRanges\":[]}");
		}
		String big = sharedByADevice(SharedStructure.Type.GROUP.getValue(), "Huge",
				"{\"tabs\":[{\"title\":\"Big\",\"columnConfigs\":[" + columns + "]}]}");
		Group target = com.melsavik.testing.GroupStudentSupport.newGroup("7B");

		importCode(target, big);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		// Confirming must bring the plan-limit alert within 5 seconds, and no tab named Big may
		// exist afterwards.
		TestSupport.waitFor(() -> TestSupport.latestAlertText().contains(main.getString(R.string.catalyst_limitation)), 5000);
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.catalyst_limitation)));
		target.resetTabList();
		assertNull(target.findTabByTitle("Big"));
	}
}
