/*
 * Robolectric tests drive the main activity through jobs outside the grade book and check what
 * each one visibly leaves behind. Before every test, setUp marks the install as coming from the
 * store and logs in a plus-plan account. A test then either opens the main screen through
 * startMain, or launches it with an intent that resolved() routes to whichever activity declares a
 * matching filter. Helpers write small files into the cache directory, open settings and look up
 * shown fragments by tag. The assertions read the database, shared preferences, shadowed alerts
 * and the activities the screen started.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import com.haibison.android.lockpattern.LockPatternActivity;
import com.melsavik.adapter.DrawerItem;
import com.melsavik.dialog.ChangeLanguageDlgFragment;
import com.melsavik.dialog.FileNameDlgFragment;
import com.melsavik.dialog.StudentCSVImportDlgFragment;
import com.melsavik.domain.Constants;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.GroupStudentSupport;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's shell jobs: the lock pattern, files, links and student lists shared into the
 * app, server messages, leaving and rating the app, and the language.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellMainScreenTest {

	/**
	 * Set by startMain or by a test that starts the activity itself. openSettings, shown and
	 * drawerHasAcademy all read it, so they only work after one of those has run.
	 */
	private MainActivity main;

	@Before
	public void setUp() {
		// Both calls run before any activity is created, so every screen a test opens sees the
		// store install and the logged-in account from its first lifecycle call.
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
	}

	/** The main screen, just behind the start-up licence check. */
	private void startMain() {
		// Each call replaces the field, so the helpers act on the screen opened most recently.
		main = ServerSupport.mainOpenedOffline();
	}

	private Fragment openSettings() {
		// The settings fragment is found by its tag after the drawer switch. The pause lets the
		// pending fragment transaction run first; otherwise the tag lookup could return null.
		main.displayView(22);
		TestSupport.idle(500);
		return main.getSupportFragmentManager().findFragmentByTag(Constants.TAG_SETTINGS);
	}

	/** The intent as another app sends it, resolved by the system to the activity that takes it. */
	private static Intent resolved(Intent intent) {
		// Asks the package manager which activities declare a filter matching this action, data
		// and type. The assertion demands exactly one, so an ambiguous or missing filter fails
		// here instead of later.
		List<ResolveInfo> takers = TestSupport.app().getPackageManager().queryIntentActivities(intent, 0);
		assertEquals("the app takes " + intent, 1, takers.size());
		// Naming the resolved component makes the test start the activity that the system would
		// pick. This exercises the app's real intent filter rather than a class the test
		// hard-codes.
		intent.setClassName(takers.get(0).activityInfo.packageName, takers.get(0).activityInfo.name);
		return intent;
	}

	private static java.io.File cacheFile(String name, String content) throws Exception {
		// The file goes in the app's cache directory, so Uri.fromFile points at a real file the
		// activity can read. An existing file with the same name is overwritten, not appended to.
		java.io.File file = new java.io.File(TestSupport.app().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Written as UTF-8, the same charset the copy test later uses to decode what was
			// stored.
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		return file;
	}

	/**
	 * The cast is unchecked. A caller that assigns the wrong fragment type gets a
	 * ClassCastException at the assignment, and a missing tag fails the assertion with the tag as
	 * its message.
	 */
	private <T extends Fragment> T shown(String tag) {
		@SuppressWarnings("unchecked")
		T fragment = (T) main.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return fragment;
	}

	@Test
	public void aPatternSetInSettingsLocksTheMainScreenUntilItIsDrawn() throws Exception {
		startMain();
		Fragment settings = openSettings();
		View lockRow = null;
		for (View row : TestSupport.settingsRows(settings)) {
			// Keeps the first row whose active switch is visible. The null check stops any later
			// matching row from replacing it.
			if (lockRow == null && row.findViewById(R.id.sw_active) != null && row.findViewById(R.id.sw_active).getVisibility() == View.VISIBLE) {
				lockRow = row;
			}
		}
		((Switch) lockRow.findViewById(R.id.sw_active)).performClick();
		// Turning the switch on must start pattern creation for a result. The test answers as that
		// activity would, with the drawn pattern as a char array.
		ShadowActivity.IntentForResult create = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LockPatternActivity.ACTION_CREATE_PATTERN, create.intent.getAction());
		shadowOf(main).receiveResult(create.intent, Activity.RESULT_OK,
				new Intent().putExtra(LockPatternActivity.EXTRA_PATTERN, "1478".toCharArray()));
		// The returned pattern is stored as the current user's pin, so "1478" comes back from
		// getPin.
		assertEquals("1478", TestSupport.app().getCurrentUser().getPin());

		// A second activity built through setup() goes through create, start and resume like a
		// reopened app. Because a pin is now stored, it starts a compare request carrying that
		// same pin.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		TestSupport.idle(500);
		MainActivity locked = controller.get();
		ShadowActivity.IntentForResult compare = shadowOf(locked).getNextStartedActivityForResult();
		assertEquals(LockPatternActivity.ACTION_COMPARE_PATTERN, compare.intent.getAction());
		assertEquals("1478", new String(compare.intent.getCharArrayExtra(LockPatternActivity.EXTRA_PATTERN)));

		// Leaving the pattern screen without drawing it asks again on return.
		shadowOf(locked).receiveResult(compare.intent, Activity.RESULT_CANCELED, null);
		// Pausing and resuming replays a return to the screen. Since the last result was a cancel,
		// the lock must be requested again.
		controller.pause().resume();
		TestSupport.idle(300);
		compare = shadowOf(locked).getNextStartedActivityForResult();
		assertNotNull(compare);
		// An OK result needs no extras to unlock. After the next resume, nothing new is queued.
		shadowOf(locked).receiveResult(compare.intent, Activity.RESULT_OK, null);
		controller.pause().resume();
		TestSupport.idle(300);
		assertNull("a drawn pattern opens the screen", shadowOf(locked).getNextStartedActivityForResult());
	}

	@Test
	public void aStudentListOpenedWithTheAppIsImportedIntoAGroup() throws Exception {
		Group group = GroupStudentSupport.newGroup("Maths");
		// The header uses semicolons and lists the columns the import expects. The second row has
		// only a name and surname, so one full row and one minimal row must both become group
		// members.
		java.io.File csv = cacheFile("students.csv", "name;surname;id;address1;address2;phone;email;birthday\n"
				+ "Ada;Lovelace;A1;;;555 0101;ada@school.example;10/12/15\n"
				+ "Alan;Turing\n");
		Intent open = new Intent(Intent.ACTION_VIEW);
		open.setDataAndType(Uri.fromFile(csv), "text/csv");

		// Opening the resolved VIEW intent must bring up the import dialog under its tag.
		main = TestSupport.start(MainActivity.class, resolved(open));
		StudentCSVImportDlgFragment importDialog = shown("StudentImportDlgFragment");
		TestSupport.idle(1100);
		importDialog.getView().findViewById(R.id.txt_import).performClick();
		// Importing needs a second confirmation in an alert. The work then finishes
		// asynchronously, so the test polls for up to 30 s until the dialog removes itself.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> !importDialog.isAdded(), 30000);

		// Clearing the group's cached members makes the next read fetch them again, so the
		// imported students are included.
		group.resetStudentGroupList();
		List<StudentGroup> members = group.getStudentGroupList();
		assertEquals(2, members.size());
		// Member order is not fixed, so the fully filled row is found by its name: if the first
		// member is not that one, the second is.
		StudentGroup ada = members.get(0).getStudent().getName().equals("Ada") ? members.get(0) : members.get(1);
		assertEquals("Lovelace", ada.getStudent().getSurname());
		assertEquals("ada@school.example", ada.getStudent().getEmail());
		assertEquals("555 0101", ada.getStudent().getPhone());
	}

	@Test
	public void aStudentListWithoutTheHeaderOrWithIncompleteRowsIsExplained() throws Exception {
		Intent open = new Intent(Intent.ACTION_VIEW);
		// This file is comma-separated and has different headers. It must fail the format check
		// with an alert, and no import dialog may be added.
		open.setDataAndType(Uri.fromFile(cacheFile("other.csv", "first,last\nAda,Lovelace\n")), "text/csv");
		main = TestSupport.start(MainActivity.class, resolved(open));
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.importStudents_errorFileFormat)));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("StudentImportDlgFragment"));

		open = new Intent(Intent.ACTION_VIEW);
		// The second file uses the alternative CSV MIME type, which must resolve to the same
		// activity. It has one row with an empty name, which triggers the missing-fields warning
		// instead of the format error.
		open.setDataAndType(Uri.fromFile(cacheFile("half.csv", "name;surname\nAda;Lovelace\n;NoName\n")), "text/comma-separated-values");
		main = TestSupport.start(MainActivity.class, resolved(open));
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.importStudents_studentsWithoutRequiredFields)));
		// Dismissing the warning with its neutral button must leave the import dialog in place.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEUTRAL);
		assertNotNull("the complete rows are still offered", main.getSupportFragmentManager().findFragmentByTag("StudentImportDlgFragment"));
	}

	@Test
	public void aSharedLinkIsSavedAsAFileOfTheApp() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// Text in EXTRA_TEXT is treated as a link: the saved file record carries the URL and the
		// name the user types.
		send.putExtra(Intent.EXTRA_TEXT, "https://www.example.org/lesson-plan");
		main = TestSupport.start(MainActivity.class, resolved(send));

		FileNameDlgFragment name = shown("fileNameDlgFragment");
		((EditText) name.getView().findViewById(R.id.et_file_name)).setText("Lesson plan");
		TestSupport.idle(1100);
		name.getView().findViewById(R.id.txt_save).performClick();
		// Saving is asynchronous, so the test polls for up to 30 s until the file table has a row.
		// get(0) below relies on that row being the only one.
		TestSupport.waitFor(() -> !TestSupport.app().getDaoSession().getFileDao().loadAll().isEmpty(), 30000);

		File saved = TestSupport.app().getDaoSession().getFileDao().loadAll().get(0);
		assertEquals("Lesson plan", saved.getName());
		assertEquals("https://www.example.org/lesson-plan", saved.getUrl());
	}

	@Test
	public void aSharedDocumentIsCopiedIntoTheAppsFiles() throws Exception {
		java.io.File shared = cacheFile("minutes.txt", "Staff meeting minutes");
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		// Sharing through EXTRA_STREAM instead of EXTRA_TEXT makes this a document. The name field
		// is left as the dialog fills it.
		send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
		main = TestSupport.start(MainActivity.class, resolved(send));

		FileNameDlgFragment name = shown("fileNameDlgFragment");
		TestSupport.idle(1100);
		name.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.waitFor(() -> !TestSupport.app().getDaoSession().getFileDao().loadAll().isEmpty(), 30000);

		File saved = TestSupport.app().getDaoSession().getFileDao().loadAll().get(0);
		// The record must carry the txt extension and point to a separate file holding the same
		// UTF-8 text. The equals check rules out a path that merely refers to the shared cache
		// file.
		assertEquals("txt", saved.getExtension());
		java.io.File copy = new java.io.File(saved.getPath());
		assertTrue(copy.exists());
		assertFalse(copy.equals(shared));
		assertEquals("Staff meeting minutes", new String(java.nio.file.Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void aServerMessageIsShownWhileTheMainScreenIsOpen() throws Exception {
		startMain();
		// The broadcast carries the message under the app's push-message key. The open main screen
		// must receive it and show the text in an alert after a short idle.
		Intent message = new Intent(com.catalyst.domain.Constants.BROADCAST_ACTION);
		message.putExtra(Constants.GCM_MSG_KEY, "Maintenance tonight at 22:00");
		TestSupport.app().sendBroadcast(message);
		TestSupport.idle(300);

		assertTrue(TestSupport.latestAlertText().contains("Maintenance tonight at 22:00"));
	}

	@Test
	public void backOnTheMainScreenAsksBeforeLeaving() throws Exception {
		startMain();
		// Back is intercepted with a confirmation. The negative button keeps the activity alive,
		// and a second back followed by the positive button finishes it.
		main.onBackPressed();
		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.alert_exit_app)));
		TestSupport.clickAlertButton(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void afterEnoughUseTheAppAsksToBeRatedAndSettingsOpenTheStorePage() throws Exception {
		Context app = TestSupport.app();
		// Seeds the stored counters before the screen opens: 39 launches and a first launch 21
		// days ago (21 × 24 × 3600 × 1000 ms). commit() writes them synchronously, so the rating
		// prompt is due as soon as startMain runs.
		app.getSharedPreferences("appirater", Context.MODE_PRIVATE).edit()
				.putInt("launch_count", 39).putLong("first_launch", System.currentTimeMillis() - 21L * 24 * 3600 * 1000).commit();
		startMain();

		assertTrue(TestSupport.latestAlertText().contains(main.getString(R.string.rate_message)));
		// Accepting must open the store page for this package and set the flag that stops any
		// further prompt.
		TestSupport.clickAlertButton(DialogInterface.BUTTON_POSITIVE);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
		assertTrue(app.getSharedPreferences("appirater", Context.MODE_PRIVATE).getBoolean("dont_show_again", false));

		// Settings row 11 must start the same store page, independently of the prompt.
		TestSupport.clickSettingsRow(openSettings(), 11);
		assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
	}

	private boolean drawerHasAcademy() {
		// Walks every item of the drawer adapter and reports whether any has index 21. The
		// language test uses this to see that the drawer was rebuilt.
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (((DrawerItem) drawer.getAdapter().getItem(i)).getIndex() == 21) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void choosingALanguageInSettingsIsKeptAndReshapesTheDrawer() throws Exception {
		startMain();
		assertFalse("the academy is only offered in ca, es, gl and eu", drawerHasAcademy());

		TestSupport.clickSettingsRow(openSettings(), 3);
		ChangeLanguageDlgFragment languages = shown("ChangeLanguageDlgFragment");
		ListView list = languages.getView().findViewById(R.id.lv_language);
		// Builds the row view for position 1 and clicks it through the list, so the dialog's item
		// listener runs as it would on a real tap.
		View spanish = list.getAdapter().getView(1, null, list);
		list.performItemClick(spanish, 1, list.getAdapter().getItemId(1));
		TestSupport.idle(300);

		// Position 1 is stored as the language preference, and the resulting locale language is
		// es. The drawer now includes the index-21 entry, and the dialog has closed itself.
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt(Constants.LANGUAGE_KEY, -1));
		assertEquals("es", main.getResources().getConfiguration().locale.getLanguage());
		assertTrue(drawerHasAcademy());
		assertFalse(languages.isAdded());
	}
}
