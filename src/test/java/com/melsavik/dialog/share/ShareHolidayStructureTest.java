/*
 * Shares stored holidays from the holidays list as a structure and brings them back by code,
 * against a local AppServer. A plan without the collaborate licence gets the collaborate
 * information dialog instead of the share dialog. Each test calls start with its plan, which
 * starts the server, signs up, launches the activity and attaches the holidays list. tearDown
 * stops that server, so every test must call start.
 */
package com.melsavik.dialog.share;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.melsavik.additio.HolidaysListFragment;
import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Holiday;
import com.melsavik.server.AppServer;
import com.melsavik.testing.FilesUiSteps;
import com.melsavik.testing.ServerSupport;
import com.melsavik.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * Settings ▸ Holidays ▸ share / import, for a school (Collaborate) licence: the holidays go out as
 * a holidays structure and come back in by their code; without that licence sharing is explained.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHolidayStructureTest {

	/**
	 * Plan value 3, which AccountPlanRulesTest counts as a collaborate licence.
	 */
	private static final int PLAN_COLLABORATE = 3;

	private AppServer server;
	private MainActivity main;
	private HolidaysListFragment list;

	private void start(int plan) throws Exception {
		server = ServerSupport.start();
		ServerSupport.signUpTeacher();
		main = ServerSupport.mainBehindLicenceCheck(plan);
		list = new HolidaysListFragment();
		// commitNow attaches the list synchronously so its menu handler can be called directly;
		// the half-second idle lets its setup settle.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, list, "HolidaysListFragment").commitNow();
		TestSupport.idle(500);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void holidaysAreSharedAndComeBackByTheirCode() throws Exception {
		start(PLAN_COLLABORATE);
		DaoSession session = TestSupport.app().getDaoSession();
		Holiday winter = new Holiday();
		winter.setName("Winter break");
		// Fixed instants that are compared exactly after the round trip.
		winter.setStartDate(new Date(1766966400000L));
		winter.setEndDate(new Date(1767571200000L));
		session.getHolidayDao().insert(winter);

		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_holidays_share));
		Fragment share = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureDlgFragment");
		assertNotNull("the share dialog opens", share);
		// The shareable items load asynchronously, so select all is only checked once the list has
		// rows.
		TestSupport.waitFor(() -> ((android.widget.ListView) FilesUiSteps.view(share, R.id.lv_share_structure_items)).getCount() > 0, 10000);
		((CheckBox) FilesUiSteps.view(share, R.id.cb_select_all)).setChecked(true);
		((FloatLabeledEditText) FilesUiSteps.view(share, R.id.edit_name)).setText("School calendar");
		FilesUiSteps.tap(FilesUiSteps.view(share, R.id.txt_ok));
		TestSupport.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("ShareStructureCodeDlgFragment") != null || TestSupport.latestAlert() != null, 10000);

		Fragment code = FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureCodeDlgFragment");
		String key = ((TextView) FilesUiSteps.view(code, R.id.txt_code)).getText().toString();
		// OK closes the code dialog before the import action is used.
		FilesUiSteps.tap(FilesUiSteps.view(code, R.id.txt_ok));

		// Deleting the original makes the import the only source of a holiday, so a single row
		// afterwards proves it came back.
		session.getHolidayDao().delete(winter);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_holidays_import));
		Fragment importer = FilesUiSteps.shown(main.getSupportFragmentManager(), "ImportStructureHolidayDlgFragment");
		((EditText) FilesUiSteps.view(importer, R.id.et_code)).setText(key);
		FilesUiSteps.tap(FilesUiSteps.view(importer, R.id.btn_import_code));
		TestSupport.waitFor(() -> TestSupport.latestAlert() != null, 10000);
		FilesUiSteps.answerAlert(AlertDialog.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> TestSupport.app().getDaoSession().getHolidayDao().queryBuilder().count() > 0, 10000);

		// Clearing the DAO session drops cached entities, so the query returns fresh database rows
		// rather than the deleted object.
		session.clear();
		List<Holiday> holidays = session.getHolidayDao().queryBuilder().list();
		assertEquals(1, holidays.size());
		assertEquals("Winter break", holidays.get(0).getName());
		assertEquals(winter.getStartDate(), holidays.get(0).getStartDate());
		assertEquals(winter.getEndDate(), holidays.get(0).getEndDate());
	}

	@Test
	public void withoutASchoolLicenceSharingExplainsTheLicence() throws Exception {
		start(TestSupport.PLAN_PLUS);
		list.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings_holidays_share));
		// Under Plus the share action opens the collaborate information dialog and never the share
		// dialog.
		assertNotNull(FilesUiSteps.shown(main.getSupportFragmentManager(), "CollaborateInfoDlgFragment"));
		assertNull(FilesUiSteps.shown(main.getSupportFragmentManager(), "ShareStructureDlgFragment"));
	}
}
