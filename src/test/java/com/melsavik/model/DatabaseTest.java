/*
 * Checks the database as the app opens it. The sample rubric and group are written and then read
 * back after the session cache is cleared, so the values come from storage. A separate database is
 * also built at schema version 38 with an older SCHOOL table, then opened through
 * AdditioOpenHelper to run the upgrade.
 */
package com.melsavik.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The database as the program opens it (AdditioOpenHelper through AppCommons): the sample data
 * the splash creates, and the upgrade from schema version 38.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	@Test
	public void sampleRubricAndGroupAreStoredAndReadBack() {
		AppCommons app = TestSupport.app();
		Rubric rubric = Rubric.createSampleRubric(app);
		Group group = Group.createSampleGroup(app, rubric);

		DaoSession session = app.getDaoSession();
		// Clearing the session drops the cached entities, so each load below reads the rows from
		// SQLite again.
		session.clear();
		Group stored = session.getGroupDao().load(group.getId());
		assertEquals(app.getString(R.string.samplegroup_title_android), stored.getTitle());
		assertTrue(stored.getIsSample());
		assertTrue(Group.sampleGroupCreated(app));
		// The stored sample group is expected to have exactly four tabs, and the rubric five rows
		// and four columns.
		assertEquals(4, stored.getTabList().size());
		assertTrue(stored.getStudentGroupList().size() > 0);

		Rubric storedRubric = session.getRubricDao().load(rubric.getId());
		assertEquals(app.getString(R.string.samplegroup_rubric), storedRubric.getName());
		assertEquals(5, storedRubric.getRubricRowList().size());
		assertEquals(4, storedRubric.getRubricColumnList().size());
	}

	@Test
	public void theSampleFinalMarkColumnSitsJustBeforeTheLastColumn() {
		AppCommons app = TestSupport.app();
		Group group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));

		// The first tab that is not an assistance tab is the assessment tab, and its column list
		// is reset so it is read fresh.
		Tab assessment = group.getTabListWithoutAssistance().get(0);
		assessment.resetColumnConfigList();
		List<ColumnConfig> columns = assessment.getColumnConfigList();
		// The sample's tenth column title must be the second-to-last entry in the tab's column
		// list.
		assertEquals(app.getString(R.string.samplegroup_tab_col10_title), columns.get(columns.size() - 2).getTitle());
	}

	@Test
	public void upgradeFromVersion38AddsTheSchoolProductTypeAndKeepsABackup() {
		AppCommons app = TestSupport.app();
		String name = "upgrade-test-db";
		SQLiteDatabase old = app.openOrCreateDatabase(name, 0, null);
		// All tables are first created at the current schema. SCHOOL is then replaced by a table
		// without PRODUCT_TYPE, so that only that column is missing from the version 38 layout.
		DaoMaster.createAllTables(old, false);
		old.execSQL("DROP TABLE SCHOOL");
		old.execSQL("CREATE TABLE SCHOOL (_id INTEGER PRIMARY KEY AUTOINCREMENT, CITY TEXT, GUID TEXT, EMAIL TEXT, NAME TEXT, TYPE INTEGER, PARTNER_ID INTEGER)");
		ContentValues row = new ContentValues();
		row.put("NAME", "North School");
		old.insert("SCHOOL", null, row);
		// Setting the version to 38 and closing the database makes the next open through the
		// helper run the upgrade from 38 to SCHEMA_VERSION.
		old.setVersion(38);
		old.close();

		SQLiteDatabase db = new AdditioOpenHelper(app, name, null).getWritableDatabase();
		assertEquals(DaoMaster.SCHEMA_VERSION, db.getVersion());
		try (Cursor cursor = db.rawQuery("SELECT PRODUCT_TYPE FROM SCHOOL WHERE NAME = ?", new String[]{"North School"})) {
			assertTrue(cursor.moveToFirst());
			// The school that existed before the upgrade reads PRODUCT_TYPE as 0.
			assertEquals(0, cursor.getInt(0));
		}
		// Loading through the generated DAO reads every mapped column, so this fails if the
		// upgraded SCHOOL table does not match the current entity.
		List<School> schools = new DaoMaster(db).newSession().getSchoolDao().loadAll();
		assertEquals(1, schools.size());
		File[] backups = app.getExternalFilesDir("migration").listFiles();
		assertNotNull(backups);
		// The upgrade leaves exactly one file in the external migration folder.
		assertEquals(1, backups.length);
	}
}
