/*
 * Gives one sample group, with a rubric, plannings titled A, B and C on its first three sessions,
 * then checks Event.shiftPlanningsFromEvents and Planning.copySessionToSession against the
 * database. titles() turns the first five sessions into a five-character string, with a title or a
 * dash for each, so one assertion shows the whole layout. Every test starts from "ABC--". The
 * sample group must have at least five sessions, or sessions.get throws.
 */
package com.melsavik.model;

import com.melsavik.domain.AppCommons;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

/**
 * Moving the plannings of a group's sessions one session forward or back, and copying a session's
 * planning onto another session.
 */
@RunWith(RobolectricTestRunner.class)
public class PlanningMoveCopyTest {

	private AppCommons app;
	private DaoSession session;
	/**
	 * The group's sessions as Event rows. The order by start date, then guid, keeps each index on
	 * the same session across runs.
	 */
	private List<Event> sessions;

	@Before
	public void setUp() {
		app = TestSupport.app();
		Group group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		session = app.getDaoSession();
		sessions = session.getEventDao().queryBuilder()
				.where(EventDao.Properties.GroupId.eq(group.getId()))
				.orderAsc(EventDao.Properties.StartDate, EventDao.Properties.Guid).list();
		// The sample planning, with its sections, is put on the first session
		Planning sample = session.getPlanningDao().queryBuilder()
				.where(PlanningDao.Properties.GroupId.eq(group.getId()), PlanningDao.Properties.IsTemplate.eq(false)).unique();
		sample.setTitle("A");
		sample.setEventId(sessions.get(0).getId());
		sample.update();
		// Plain plannings without sections. Only A carries the sample's sections.
		plan(1, "B");
		plan(2, "C");
	}

	private void plan(int index, String title) {
		Planning planning = new Planning();
		planning.setTitle(title);
		planning.setIsTemplate(false);
		planning.setGroupId(sessions.get(index).getGroupId());
		planning.setEventId(sessions.get(index).getId());
		session.getPlanningDao().insert(planning);
	}

	/**
	 * The first planning stored on that session, or null when there is none.
	 */
	private Planning planningOf(int index) {
		List<Planning> plannings = session.getPlanningDao().queryBuilder()
				.where(PlanningDao.Properties.EventId.eq(sessions.get(index).getId())).list();
		return plannings.isEmpty() ? null : plannings.get(0);
	}

	private String titles() {
		StringBuilder titles = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			Planning planning = planningOf(i);
			titles.append(planning == null ? "-" : planning.getTitle());
		}
		return titles.toString();
	}

	@Test
	public void movingForwardLeavesTheSessionEmptyAndMovingBackDropsItsPlanning() {
		assertEquals("ABC--", titles());

		// Shifting by +1 from session 0 moves each planning one session later, so "ABC--" becomes
		// "-ABC-".
		Event.shiftPlanningsFromEvents(app, sessions.get(0), 1);
		assertEquals("-ABC-", titles());

		Event.shiftPlanningsFromEvents(app, sessions.get(0), -1);
		assertEquals("ABC--", titles());

		// Session 0 has no earlier session, so shifting back again drops A: "ABC--" becomes
		// "BC---".
		Event.shiftPlanningsFromEvents(app, sessions.get(0), -1);
		assertEquals("BC---", titles());
	}

	@Test
	public void copyingASessionReplacesTheTargetPlanningWithACopyOfItsSections() {
		Planning source = planningOf(0);
		Planning replaced = planningOf(1);
		int sections = source.getPlanningSectionList().size();

		Planning copy = Planning.copySessionToSession(app, sessions.get(0), sessions.get(1), true);

		// Clearing the DAO cache makes the loads below read the database rather than cached
		// entities.
		session.clear();
		// The planning B that was on the target session is deleted.
		assertNull(session.getPlanningDao().load(replaced.getId()));
		Planning stored = planningOf(1);
		assertEquals(copy.getId(), stored.getId());
		assertEquals("A", stored.getTitle());
		assertEquals(sections, stored.getPlanningSectionList().size());
		// The copied sections are new rows, so their ids differ from the source's.
		assertNotEquals(source.getPlanningSectionList().get(0).getId(), stored.getPlanningSectionList().get(0).getId());
		// The source keeps all its sections.
		assertEquals(sections, session.getPlanningDao().load(source.getId()).getPlanningSectionList().size());
		// Only session 1 changes: B becomes a copy titled A.
		assertEquals("AAC--", titles());
	}
}
