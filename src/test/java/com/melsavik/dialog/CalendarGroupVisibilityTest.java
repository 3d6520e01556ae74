/*
 * Checks that leaving a group out in the calendar visibility dialog stores its showInCalendar flag
 * as false and removes its lessons from event queries. The test first counts the sample group's
 * events over its date range. It then opens the dialog over the settings fragment. The dialog's
 * row for the group is found by binding every adapter position into a fresh holder and matching
 * the group title. The test taps that row, saves, and re-reads the group and its events from a
 * cleared DAO session.
 */
package com.melsavik.dialog;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.melsavik.additio.MainActivity;
import com.melsavik.additio.R;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Rubric;
import com.melsavik.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Settings ▸ Calendar ▸ visible groups: a group left out no longer brings its lessons to the
 * calendars and Today.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarGroupVisibilityTest {

	@Test
	public void aGroupTakenOutOfTheCalendarsShowsNoLessons() throws Exception {
		TestSupport.installedFromStore();
		TestSupport.loggedIn(TestSupport.PLAN_PLUS);
		AppCommons app = TestSupport.app();
		Group group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		Date from = group.getStartDate();
		// One day (24 × 3,600,000 ms) is added to the end date so that events on the last day
		// itself fall inside the range.
		Date to = new Date(group.getEndDate().getTime() + 24 * 3600_000L);
		int lessons = Event.getEventListBetweenDates(app.getDaoSession(), from, to).size();
		// The sample group must bring lessons, or the final count of zero would prove nothing.
		assertTrue(lessons > 0);

		MainActivity main = TestSupport.start(MainActivity.class);
		main.displayView(22);
		TestSupport.idle(500);
		androidx.fragment.app.Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.frame_container);
		GroupCalendarVisibilityDlgFragment dialog = GroupCalendarVisibilityDlgFragment.newInstance();
		dialog.setTargetFragment(settings, 127);
		dialog.show(settings.getFragmentManager(), "groupCalendarVisibilityDlgFragment");
		TestSupport.idle(500);
		RecyclerView rows = dialog.getView().findViewById(R.id.rv_folder_list_items);
		TestSupport.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0, 10000);
		TestSupport.idle(300);

		RecyclerView.ViewHolder row = null;
		for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
			// Holders are created and bound by hand, since the list is not laid out here. The last
			// row showing the title wins; if none matches, row stays null and the click below
			// throws.
			RecyclerView.ViewHolder holder = rows.getAdapter().createViewHolder(rows, rows.getAdapter().getItemViewType(i));
			rows.getAdapter().bindViewHolder(holder, i);
			if (TestSupport.viewTexts(holder.itemView).contains(group.getTitle())) {
				row = holder;
			}
		}
		row.itemView.performClick();
		TestSupport.idle(1100);
		dialog.getView().findViewById(R.id.txt_save).performClick();
		TestSupport.idle(300);

		// Clearing the session cache makes both reads below come from the stored rows.
		app.getDaoSession().clear();
		assertFalse(app.getDaoSession().getGroupDao().load(group.getId()).getShowInCalendar());
		assertEquals(0, Event.getEventListBetweenDates(app.getDaoSession(), from, to).size());
		// Saving is expected to close the dialog.
		assertFalse(dialog.isAdded());
	}
}
