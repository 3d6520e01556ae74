/*
 * Checks the events that GroupLessons.createEvents stores for a lesson that runs from 7 January to
 * 4 February 2030, with holidays stored beforehand. Each test creates lessons with a day and a
 * repeat step, then collects the sorted event starts. The first test also compares them with the
 * dates that getEventDates computes.
 */
package com.melsavik.model;

import com.melsavik.domain.AppCommons;
import com.melsavik.helper.EventDate;
import com.melsavik.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The events a group's lesson creates: one per lesson day and step between its dates, none inside
 * a holiday (a holiday counts only when the lesson starts strictly inside it).
 */
@RunWith(RobolectricTestRunner.class)
public class HolidayLessonEventsTest {

	private DaoSession session;
	private Group group;

	@Before
	public void setUp() {
		AppCommons app = TestSupport.app();
		group = Group.createSampleGroup(app, Rubric.createSampleRubric(app));
		session = app.getDaoSession();
	}

	/**
	 * Builds a local time from a 1-based month. Calendar months count from 0, and clear() resets
	 * the milliseconds so the dates compare exactly.
	 */
	static Date at(int year, int month, int day, int hour, int minute, int second) {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, day, hour, minute, second);
		return calendar.getTime();
	}

	private GroupLessons lesson(int day, int repeat) {
		GroupLessons lesson = new GroupLessons();
		lesson.setDay(day);
		lesson.setRepeat(repeat);
		// Only the time of day from these dates is used in the expected starts: events start at
		// 9:00 and end at 10:00.
		lesson.setStartTime(at(2000, 1, 1, 9, 0, 0));
		lesson.setEndTime(at(2000, 1, 1, 10, 0, 0));
		// From Monday 7 January 2030 up to Monday 4 February 2030
		lesson.setStartDate(at(2030, 1, 7, 0, 0, 0));
		// The end date is Monday 4 February at midnight, so a lesson at 9:00 that day falls after
		// it.
		lesson.setEndDate(at(2030, 2, 4, 0, 0, 0));
		lesson.setGroup(group);
		lesson.setPosition(9);
		session.getGroupLessonsDao().insert(lesson);
		return lesson;
	}

	private void holiday(Date start, Date end) {
		Holiday holiday = new Holiday();
		holiday.setName("Break");
		holiday.setStartDate(start);
		holiday.setEndDate(end);
		session.getHolidayDao().insert(holiday);
	}

	/**
	 * Events are returned sorted by start time, so the order in which they were stored does not
	 * matter.
	 */
	private static List<Date> starts(GroupLessons lesson) {
		lesson.resetEventList();
		List<Date> starts = new ArrayList<>();
		for (Event event : lesson.getEventList()) {
			starts.add(event.getStartDate());
		}
		Collections.sort(starts);
		return starts;
	}

	@Test
	public void weeklyLessonSkipsAHolidayDayButNotAHolidayThatBeginsAtTheLesson() {
		// The lesson on the 16th starts inside the first holiday and is skipped. On the 23rd the
		// lesson starts exactly when the second holiday begins, so it is kept.
		holiday(at(2030, 1, 16, 0, 0, 0), at(2030, 1, 16, 23, 59, 59));
		holiday(at(2030, 1, 23, 9, 0, 0), at(2030, 1, 23, 12, 0, 0));
		GroupLessons wednesday = lesson(2, GroupLessons.REPEAT_EVERY_WEEK);

		wednesday.createEvents();

		// The Wednesdays are the 9th, 16th, 23rd and 30th. Removing the 16th leaves three, and 6
		// February is after the end date.
		assertEquals(Arrays.asList(at(2030, 1, 9, 9, 0, 0), at(2030, 1, 23, 9, 0, 0), at(2030, 1, 30, 9, 0, 0)), starts(wednesday));
		for (Event event : wednesday.getEventList()) {
			// Each event lasts one hour, from the lesson's 9:00 to its 10:00, and belongs to the
			// lesson's group.
			assertEquals(event.getStartDate().getTime() + 3600_000L, event.getEndDate().getTime());
			assertEquals(group.getId(), event.getGroupId());
		}
		// The dates a holiday change recomputes follow the same rule
		List<Date> recomputed = new ArrayList<>();
		for (EventDate date : wednesday.getEventDates()) {
			recomputed.add(date.getStartDate());
		}
		assertEquals(starts(wednesday), recomputed);
	}

	@Test
	public void dailyAndAlternateWeekLessonsFollowTheirStep() {
		holiday(at(2030, 1, 16, 0, 0, 0), at(2030, 1, 16, 23, 59, 59));
		// Day 0 is the Monday the range starts on, and the A and B lessons fall in alternate weeks
		// starting from it.
		GroupLessons daily = lesson(0, GroupLessons.REPEAT_EVERY_DAY);
		GroupLessons weekA = lesson(0, GroupLessons.REPEAT_EVERY_2_WEEKS_A);
		GroupLessons weekB = lesson(0, GroupLessons.REPEAT_EVERY_2_WEEKS_B);

		daily.createEvents();
		weekA.createEvents();
		weekB.createEvents();

		// 28 days from the 7th to the 3rd of February, less the holiday
		assertEquals(27, starts(daily).size());
		// Week A takes the 7th and the 21st, and week B the 14th and the 28th. 4 February is after
		// the end date in both cases.
		assertEquals(Arrays.asList(at(2030, 1, 7, 9, 0, 0), at(2030, 1, 21, 9, 0, 0)), starts(weekA));
		assertEquals(Arrays.asList(at(2030, 1, 14, 9, 0, 0), at(2030, 1, 28, 9, 0, 0)), starts(weekB));
	}
}
