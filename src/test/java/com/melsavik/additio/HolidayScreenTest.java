/*
 * Robolectric tests of the holidays list screen and its add and edit dialog. setUp signs in on
 * Plus, creates a sample group with a sample rubric, starts MainActivity and puts a new
 * HolidaysListFragment into frame_container. The first test relies on that sample group having
 * lessons and one planned session. Tests open HolidaysDlgFragment from the add button and pass
 * dates through onActivityResult as a date picker would. They save, answer alerts with press, and
 * read the store back through lessons and holidays. Both helpers clear the DAO session first, so
 * each query loads stored rows instead of returning cached entities.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.dialog.HolidaysDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.Holiday;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Settings ▸ Holidays: adding a holiday (whole days, long breaks confirmed, every field required)
 * moves the group's lessons out of it, and deleting it brings them back.
 */
@RunWith(RobolectricTestRunner.class)
public class HolidayScreenTest {

	/**
	 * Set in setUp and shared by every test: the application, its sample group and the list
	 * fragment on screen.
	 */
	private AppCommons app;
	private Group group;
	private HolidaysListFragment list;

	@Before
	public void setUp() {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		app = TestSupport.app();
		group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		MainActivity main = TestSupport.start(MainActivity.class);
		list = new HolidaysListFragment();
		// commitNow adds the fragment at once, so list.getView is ready when the tests start.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, list, "HolidaysListFragment").commitNow();
		TestSupport.idle(500);
	}

	private List<Event> lessons() {
		// Only events with a GroupLessonsId, meaning the group's lessons, are returned, earliest
		// first, so index 1 is the second lesson.
		app.getDaoSession().clear();
		return app.getDaoSession().getEventDao().queryBuilder()
				.where(EventDao.Properties.GroupId.eq(group.getId()), EventDao.Properties.GroupLessonsId.isNotNull())
				.orderAsc(EventDao.Properties.StartDate).list();
	}

	private List<Holiday> holidays() {
		app.getDaoSession().clear();
		return app.getDaoSession().getHolidayDao().queryBuilder().list();
	}

	/**
	 * Moves the date to local midnight, then adds whole days. For example, 14:30 on some day with
	 * addDays 1 gives midnight at the start of the next day.
	 */
	private static Date day(Date date, int addDays) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DATE, addDays);
		return c.getTime();
	}

	private HolidaysDlgFragment addDialog() {
		list.getView().findViewById(R.id.floating_add_button).findViewById(R.id.rl_fab).performClick();
		TestSupport.idle(500);
		// The add dialog uses the tag "addHolidayDlgFragment", while the edit dialog opened from a
		// row uses "addHolidaysDlgFragment". Each lookup must use its own tag.
		HolidaysDlgFragment dialog = (HolidaysDlgFragment) list.getFragmentManager().findFragmentByTag("addHolidayDlgFragment");
		assertNotNull(dialog);
		return dialog;
	}

	/**
	 * Request code 13 carries the start date and 14 the end date, each as a Date extra named
	 * "Date" with RESULT_OK, so both fields are filled without opening a picker.
	 */
	private static void dates(Fragment dialog, Date start, Date end) {
		Intent data = new Intent();
		data.putExtra("Date", start);
		dialog.onActivityResult(13, Activity.RESULT_OK, data);
		data = new Intent();
		data.putExtra("Date", end);
		dialog.onActivityResult(14, Activity.RESULT_OK, data);
	}

	private static void click(android.view.View view) {
		TestSupport.idle(1100);
		view.performClick();
		TestSupport.idle(300);
	}

	/**
	 * Taps the button of the latest AlertDialog chosen by which, a DialogInterface button
	 * constant, then waits 300 ms for the result.
	 */
	private static void press(int which) {
		AlertDialog dialog = TestSupport.latestAlert();
		dialog.getButton(which).performClick();
		TestSupport.idle(300);
	}

	@Test
	public void aHolidayMovesTheLessonsOutOfItsDaysAndDeletingItBringsThemBack() throws Exception {
		List<Event> before = lessons();
		// The holiday will cover exactly the day of the second lesson.
		Date secondLesson = before.get(1).getStartDate();
		// The group's single planning that is not a template gives the event id of the planned
		// session tracked below.
		Long plannedSession = app.getDaoSession().getPlanningDao().queryBuilder()
				.where(PlanningDao.Properties.GroupId.eq(group.getId()), PlanningDao.Properties.IsTemplate.eq(false)).unique().getEventId();

		HolidaysDlgFragment dialog = addDialog();
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Winter break");
		// The same day is passed as start and end, so the holiday covers one whole day.
		dates(dialog, day(secondLesson, 0), day(secondLesson, 0));
		click(dialog.getView().findViewById(R.id.txt_save));
		// the list reloads the stored holiday in the background
		RecyclerView rows = list.getView().findViewById(R.id.rv_holidays_list);
		// The test waits for both the stored holiday and the reloaded row, since the save and the
		// list reload both finish in the background.
		TestSupport.waitFor(() -> !holidays().isEmpty() && rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1, 10000);

		Holiday holiday = holidays().get(0);
		assertEquals("Winter break", holiday.getName());
		assertEquals(day(secondLesson, 0), holiday.getStartDate());
		// The end is stored as one second before the next midnight, so a one-day holiday ends
		// 86,400,000 − 1000 ms after its start on a day with no clock change.
		assertEquals(day(secondLesson, 1).getTime() - 1000, holiday.getEndDate().getTime());
		// The dialog closes after a successful save.
		assertFalse(dialog.isAdded());

		List<Event> after = lessons();
		// The group has one lesson fewer after the holiday, and no remaining lesson starts
		// strictly inside the holiday.
		assertEquals(before.size() - 1, after.size());
		for (Event event : after) {
			assertFalse(event.getStartDate().after(holiday.getStartDate()) && event.getStartDate().before(holiday.getEndDate()));
		}
		// The planned session is kept, moved on with the others, with its planning
		assertNotNull(app.getDaoSession().getEventDao().load(plannedSession));
		assertEquals(1, app.getDaoSession().getPlanningDao().queryBuilder().where(PlanningDao.Properties.EventId.eq(plannedSession)).count());
		assertEquals(1, rows.getAdapter().getItemCount());

		// A tap on the row opens it for editing, where it can be deleted
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 1000);
		rows.findViewHolderForAdapterPosition(0).itemView.performClick();
		TestSupport.idle(500);
		HolidaysDlgFragment edit = (HolidaysDlgFragment) list.getFragmentManager().findFragmentByTag("addHolidaysDlgFragment");
		click(edit.getView().findViewById(R.id.txt_delete));
		// The positive button confirms the deletion.
		press(DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> holidays().isEmpty(), 10000);
		TestSupport.idle(500);

		assertTrue(holidays().isEmpty());
		assertEquals(before.size(), lessons().size());
		// After the holiday is deleted, the second lesson starts again at its original time.
		assertEquals(secondLesson, lessons().get(1).getStartDate());
	}

	@Test
	public void aHolidayNeedsEveryFieldAndABreakOfThreeWeeksIsConfirmed() throws Exception {
		HolidaysDlgFragment dialog = addDialog();
		Date start = day(new Date(), 30);
		// The start is 30 days ahead and the end 21 days after it, long enough to raise the
		// three-weeks alert. The first save has no title, so it fails on required fields.
		dates(dialog, start, day(start, 21));
		click(dialog.getView().findViewById(R.id.txt_save));
		assertTrue(TestSupport.latestDialogText().contains(app.getString(R.string.holidays_requiredFields)));
		press(DialogInterface.BUTTON_POSITIVE);

		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Summer");
		click(dialog.getView().findViewById(R.id.txt_save));
		String text = TestSupport.latestDialogText();
		// The alert names both dates in the device's short date format.
		assertTrue(text, text.contains(app.getString(R.string.holidays_three_weeks_alert,
				android.text.format.DateFormat.getDateFormat(app).format(start),
				android.text.format.DateFormat.getDateFormat(app).format(day(start, 21)))));
		// The negative button cancels, so nothing is stored.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(holidays().isEmpty());

		// Saving again and confirming with the positive button stores the long holiday.
		click(dialog.getView().findViewById(R.id.txt_save));
		press(DialogInterface.BUTTON_POSITIVE);
		TestSupport.waitFor(() -> !holidays().isEmpty(), 10000);
		assertEquals("Summer", holidays().get(0).getName());
	}

	@Test
	public void theHolidaysAreStillListedWhenTheScreenIsShownAgain() throws Exception {
		// The holiday is stored directly, not deleted (flag 0), before a second list fragment is
		// shown.
		Holiday holiday = new Holiday();
		holiday.setName("Spring break");
		holiday.setStartDate(day(new Date(), 10));
		holiday.setEndDate(day(new Date(), 12));
		holiday.setDeleted(0);
		app.getDaoSession().getHolidayDao().insert(holiday);
		HolidaysListFragment shown = new HolidaysListFragment();
		FragmentManager fragments = list.getFragmentManager();
		fragments.beginTransaction().replace(R.id.frame_container, shown, "HolidaysListFragment").commitNow();
		TestSupport.waitFor(() -> {
			RecyclerView rows = shown.getView().findViewById(R.id.rv_holidays_list);
			return rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1;
		}, 10000);

		// Detaching and reattaching the same fragment recreates its view. The second wait shows
		// that the list loads its holidays again for the new view.
		fragments.beginTransaction().detach(shown).commitNow();
		fragments.beginTransaction().attach(shown).commitNow();
		TestSupport.waitFor(() -> {
			RecyclerView rows = shown.getView().findViewById(R.id.rv_holidays_list);
			return rows.getAdapter() != null && rows.getAdapter().getItemCount() == 1;
		}, 10000);

		RecyclerView rows = shown.getView().findViewById(R.id.rv_holidays_list);
		assertNotNull(rows.getAdapter());
		assertEquals(1, rows.getAdapter().getItemCount());
	}

	@Test
	public void backOnAHolidayWithUnsavedEditsAsksBeforeClosing() throws Exception {
		HolidaysDlgFragment dialog = addDialog();
		((FloatLabeledEditText) dialog.getView().findViewById(R.id.edit_title)).setText("Winter break");
		// Both a key-down and a key-up event are sent, as a real back press would send them.
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idle(300);

		// The dialog stays open while it asks whether to close without saving. Answering with the
		// negative button keeps it open.
		assertTrue(dialog.isAdded());
		assertTrue(TestSupport.latestDialogText().contains(app.getString(R.string.closeWithoutSave_message)));
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dialog.isAdded());
	}
}
