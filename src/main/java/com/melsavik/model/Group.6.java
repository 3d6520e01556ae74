package com.melsavik.model;

import android.app.Activity;
import android.content.Context;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.helper.EventDate;
import com.melsavik.helper.ICallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Group extends AdditioSuperClass<Group> implements Serializable {

	/**
	 * Not serialized, so a deserialized group is detached; the methods below either throw or fall
	 * back to raw values when it is null.
	 */
	private transient DaoSession daoSession;

	/**
	 * Lets the anonymous Predicate in importStudentsFromGroup refer to this group.
	 */
	private Group self = this;

	private List<StudentGroup> studentGroupList;

	/**
	 * Both ends are inclusive, e.g. 1 and 6 give 1 to 6. max below min throws.
	 */
	public static int randInt(int min, int max) {

		Random rand = new Random();

		// nextInt is normally exclusive of the top value,
		// so add 1 to make it inclusive
		int randomNum = rand.nextInt((max - min) + 1) + min;

		return randomNum;
	}

	private static String randomString(int length) {
		char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		String output = sb.toString();
		return output;
	}

	/**
	 * Digits only, so the result may start with 0.
	 */
	private static String randomIdentifier(int length) {
		final char[] chars = "0123456789".toCharArray();
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < length; i++) {
			char c = chars[random.nextInt(chars.length)];
			sb.append(c);
		}
		String output = sb.toString();
		return output;
	}

	/**
	 * Orders by position, breaking ties by guid; equal positions with a null guid compare as 0. A
	 * null position throws.
	 */
	public class StudentGroupsComparator implements Comparator<StudentGroup> {

		@Override
		public int compare(StudentGroup o1, StudentGroup o2) {
			int res = o1.getPosition().compareTo(o2.getPosition());
			if (res == 0 && o1.getGuid() != null && o2.getGuid() != null) {
				res = o1.getGuid().compareTo(o2.getGuid());
			}
			return res;
		}

	}

	private Double rowWidth;

	private Double rowHeight;

	/**
	 * An empty mark list clears both values to null; the value is saved in both cases. An unknown
	 * result type saves 0.0 and "".
	 */
	private static void calculateRubricMarkResult(ArrayList<RubricMark> rubricMarks, Rubric rubric, ColumnValue cv) {
		String textResult = "";
		Double numericResult = 0.0;

		if (rubricMarks.size() > 0) {
			Double rubricColumnResult = rubric.getResult(rubricMarks);

			// At most two decimals and no trailing zeros: 7.0 becomes "7", 7.456 becomes "7.46".
			DecimalFormat df = new DecimalFormat("0.##");

			// result type: 0 = number, 1 = percent, 2 = range
			switch (rubric.getResultType()) {
				case 0:
					// E.g. result 6 of column max 8 with max numeric 10 gives 7.5, shown as "7.5".
					// A column max of 0 gives 0.
					numericResult = rubric.getRubricColumnsMaxValue() > 0 ? rubricColumnResult
							* rubric.getMaxNumericValue() / rubric.getRubricColumnsMaxValue() : 0;
					textResult = df.format(numericResult);
					break;

				case 1:
					// E.g. 6 of 8 gives text "75 %" and numeric 0.75.
					Double percent = rubric.getRubricColumnsMaxValue() > 0 ? rubricColumnResult * 100
							/ rubric.getRubricColumnsMaxValue() : 0;
					textResult = String.format("%s %s", df.format(percent), "%");
					numericResult = percent / 100;
					break;

				case 2:
					// Scaled only when the max value is enabled and set; otherwise the raw rubric
					// result is kept.
					if (rubric.useMaxValue() && rubric.getMaxValue() != null) {
						rubricColumnResult = rubric.getRubricColumnsMaxValue() > 0 ? rubricColumnResult
								* rubric.getMaxValue() / rubric.getRubricColumnsMaxValue() : 0;
					}
					textResult = df.format(rubricColumnResult);
					numericResult = rubricColumnResult;
					break;
			}

			cv.setNumericValue(numericResult);
			cv.setTextValue(textResult);
		} else {
			cv.setNumericValue(null);
			cv.setTextValue(null);
		}
		cv.update();
	}

	/**
	 * Falls back to the name itself when no string resource has that name.
	 */
	private static String getStringResourceByName(Context context, String aString) {
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(aString, "string", packageName);
		if (resId == 0) {
			return aString;
		} else {
			return context.getString(resId);
		}
	}

	/**
	 * Returns 0 when no drawable has that name.
	 */
	private static int getResourceIdByName(Context context, String aString) {
		String packageName = context.getPackageName();
		int resId = context.getResources().getIdentifier(aString, "drawable", packageName);
		return resId;
	}

	/**
	 * Rounds half up, e.g. 12.5 gives 13 and 12.49 gives 12; a null width throws on unboxing.
	 */
	public int getRowWidthInt() {
		return (int) Math.floor(rowWidth + 0.5d);
	}

	public int getRowHeightInt() {
		return (int) Math.floor(rowHeight + 0.5d);
	}

	/**
	 * Relative position skips hidden tabs that come before t in getTabList. E.g. position 4 with
	 * two hidden tabs before it gives 2. A detached group returns the stored position.
	 */
	public Integer getTabPosition(Tab t, Boolean absolutePosition) {
		Integer currentPosition = 0;
		Integer decreasePosition = 0;

		if (absolutePosition)
			return t.getPosition();

		if (daoSession == null)
			return t.getPosition();

		for (Tab tl : getTabList()) {

			if (tl.getId().equals(t.getId()))
				break;

			if (tl.isHidden()) {
				decreasePosition += 1;
			}
		}

		currentPosition = t.getPosition() - decreasePosition;

		return currentPosition;
	}

	/**
	 * Drops assistance tabs and tabs with type above 1; a null type is kept and hidden tabs are
	 * included.
	 */
	public ArrayList<Tab> getTabListWithoutAssistance() {
		ArrayList<Tab> _tabList;
		_tabList = new ArrayList<Tab>();
		for (Tab t : getTabList()) {
			if (t.getIsAssistance() == null || !t.getIsAssistance()) {
				if (t.getType() == null || t.getType() != null && t.getType() <= 1)
					_tabList.add(t);
			}
		}
		return _tabList;
	}

	/**
	 * Same filter as getTabListWithoutAssistance(), returning titles in tab order.
	 */
	public ArrayList<String> getTabStringListWithoutAssitance() {
		ArrayList<String> _tabList;
		_tabList = new ArrayList<String>();
		for (Tab t : getTabList()) {
			if (t.getIsAssistance() == null || !t.getIsAssistance()) {
				if (t.getType() == null || t.getType() != null && t.getType() <= 1)
					_tabList.add(t.getTitle());
			}
		}
		return _tabList;
	}

	/**
	 * Filters by hidden state instead of type; null entries are skipped.
	 */
	public ArrayList<Tab> getTabListWithoutAssistance(boolean getAlsoHiddenTabs) {
		ArrayList<Tab> _tabList;
		_tabList = new ArrayList<Tab>();
		for (Tab t : getTabList()) {
			if (t != null && !t.isAssistance()) {
				if ((!t.isHidden() || (t.isHidden() && getAlsoHiddenTabs))) {
					_tabList.add(t);
				}
			}
		}
		return _tabList;
	}

	/**
	 * Same order as StudentGroupsComparator: position, then guid. Throws if detached.
	 */
	public ArrayList<SeatingPlan> getOrderedSeatingPlanList() {
		ArrayList<SeatingPlan> orderedSeatingPlanList;

		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		QueryBuilder<SeatingPlan> queryBuilder = daoSession.getSeatingPlanDao().queryBuilder();
		queryBuilder.where(SeatingPlanDao.Properties.GroupId.eq(getId()));
		queryBuilder.orderAsc(SeatingPlanDao.Properties.Position);
		queryBuilder.orderAsc(SeatingPlanDao.Properties.Guid);
		queryBuilder.build();
		orderedSeatingPlanList = new ArrayList<SeatingPlan>(queryBuilder.list());

		return orderedSeatingPlanList;
	}

	/**
	 * Returns -1 for a null or empty list, so max + 1 starts positions at 0. Null positions are
	 * skipped.
	 */
	public static Integer getSeatingPlanMaxPosition(List<SeatingPlan> seatingPlanList) {
		Integer maxPosition = -1;
		if (seatingPlanList != null) {
			for (SeatingPlan t : seatingPlanList) {
				if (t.getPosition() != null && t.getPosition() > maxPosition) {
					maxPosition = t.getPosition();
				}
			}
		}
		return maxPosition;
	}

	/**
	 * Returns true when the lessons yield fewer dates than eventList has events and any event past
	 * that count has a planning or notes. Each GroupLessons is assigned this group as a side
	 * effect. A null eventList throws.
	 */
	public Boolean checkPlannings(List<GroupLessons> groupLessonsList, List<Event> eventList) {

		if (groupLessonsList == null)
			return false;

		ArrayList<EventDate> arrayList = new ArrayList<EventDate>();

		for (GroupLessons groupLessons : groupLessonsList) {
			groupLessons.setGroup(this);
			arrayList.addAll(groupLessons.getEventDates());
		}

		Collections.sort(arrayList, new Comparator<EventDate>() {
			@Override
			public int compare(EventDate lhs, EventDate rhs) {
				return lhs.getStartDate().compareTo(rhs.getStartDate());
			}
		});

		if (arrayList.size() < eventList.size()) {
			for (int i = arrayList.size(); i < eventList.size(); i++) {
				Event event = eventList.get(i);
				if ((event.getPlanning() != null) || (!event.getNoteList().isEmpty()))
					return true;
			}
		}

		return false;
	}

	/**
	 * Returns -1 when there are no tabs; a null tab position throws on unboxing.
	 */
	public int getTabsMaxPosition() {
		int maxPosition = -1;
		for (Tab tab : getTabList()) {
			if (tab.getPosition() > maxPosition) {
				maxPosition = tab.getPosition();
			}
		}
		return maxPosition;
	}

	public Boolean importStudentsFromGroup(Context context, Group g, List<Student> students) {

		Boolean alreadiesStudentInsideTheGroup = false;
		// Uses the application's session, not this entity's own daoSession, so it also works on a
		// detached group.
		AppCommons commons = ((AppCommons) context.getApplicationContext());
		DaoSession daoSession = commons.getDaoSession();
		StudentGroupDao studentGroupDao = daoSession.getStudentGroupDao();
		Boolean groupIsFromOwner = false;
		Boolean thisGroupIsFromOwner = false;
		if (g.getRole() != null && g.getRole() == 0)
			groupIsFromOwner = true;

		if (getRole() != null && getRole() == 0)
			thisGroupIsFromOwner = true;

		StudentGroup studentGroup;
		for (Student s : students) {
			if (s.getStudentGroupByGroup(this) == null) {
				// Students are shared only when both groups have role 0; otherwise a copy is
				// inserted and linked, leaving the source student untouched.
				if (!groupIsFromOwner || !thisGroupIsFromOwner) {
					Student newStudent = Student.copyStudent(s);
					newStudent.getDao(context).insert(newStudent);
					s = newStudent;
				}

				studentGroup = new StudentGroup();
				studentGroup.setStudent(s);
				studentGroup.setGroup(this);
				// Reset before each insert so the size counts students added earlier in this loop
				// and each new link is appended at the end.
				resetStudentGroupList();
				studentGroup.setPosition(getStudentGroupList().size());
				studentGroupDao.insert(studentGroup);
				studentGroup.createRelatedColumnValues();
			} else
				alreadiesStudentInsideTheGroup = true;
		}

		// The base id is adopted only when this group has none, both groups have the same student
		// count and every student of g is already here.
		if (getGroupBaseId() == null && g.getGroupBaseId() != null) {
			resetStudentGroupList();
			if (g.getStudents().size() == this.getStudents().size()) {
				Collection<Student> possibleGroup = Collections2.filter(g.getStudents(), new Predicate<Student>() {
					public boolean apply(Student student) {
						return !self.getStudents().contains(student);
					}
				});
				Boolean sameStudents = possibleGroup.size() == 0 ? true : false;

				if (sameStudents) {
					setGroupBaseId(g.getGroupBaseId());
					update();
				}
			}
		}

		return alreadiesStudentInsideTheGroup;
	}

	public ArrayList<StudentGroup> getSortedStudentsWithoutSeat(SeatingPlan seatingPlan) {

		ArrayList<StudentGroup> studentGroups = new ArrayList<StudentGroup>();

		resetStudentGroupList();
		List<StudentGroup> arrayList = getStudentGroupList();

		// Sorts the list returned by getStudentGroupList itself, not a copy.
		Collections.sort(arrayList, new StudentGroupsComparator());

		for (StudentGroup studentGroup : arrayList) {
			if (studentGroup.getSeatForSeatingPlan(seatingPlan) == null)
				studentGroups.add(studentGroup);

		}
		return studentGroups;

	}

	/**
	 * Dates from all lessons are sorted by start and matched to eventList by index, so eventList
	 * must be in the same start order. Matched events are updated in place and keep their planning
	 * and notes; extra dates get new events.
	 */
	public void updateGroupLessonsEvents(Context context, Activity activity, ArrayList<GroupLessons> glList,
			ArrayList<Event> eventList, Boolean keepLinked, CalendarServiceExtended mCalendarService) {

		ArrayList<EventDate> arrayList = new ArrayList<EventDate>();

		for (GroupLessons groupLessons : glList) {
			arrayList.addAll(groupLessons.getEventDates());
		}

		Collections.sort(arrayList, new Comparator<EventDate>() {
			@Override
			public int compare(EventDate lhs, EventDate rhs) {
				return lhs.getStartDate().compareTo(rhs.getStartDate());
			}
		});

		Event event;
		GroupLessons groupLessonsBackup;
		int index = 0;
		for (EventDate eventDate : arrayList) {
			event = null;
			if (index < eventList.size())
				event = eventList.get(index);

			if (event != null) {
				// Loaded before the event is relinked, so the old lessons' cached event list can
				// be reset if the event moved to other lessons.
				groupLessonsBackup = daoSession.getGroupLessonsDao().loadDeep(event.getGroupLessonsId());

				event.setTitle(eventDate.getGroupLesson().getGroup().getTitle());
				event.setGroupLessons(eventDate.getGroupLesson());
				event.setGroup(eventDate.getGroupLesson().getGroup());
				event.setStartDate(eventDate.getStartDate());
				event.setEndDate(eventDate.getEndDate());

				event.update();
				event.updateInDeviceCalendar(mCalendarService);
				if (groupLessonsBackup != null && !groupLessonsBackup.equals(event.getGroupLessons())) {
					groupLessonsBackup.resetEventList();
				}
			} else {
				event = new Event();
				event.setTitle(eventDate.getGroupLesson().getGroup().getTitle());
				event.setGroupLessons(eventDate.getGroupLesson());
				event.setGroup(eventDate.getGroupLesson().getGroup());
				event.setStartDate(eventDate.getStartDate());
				event.setEndDate(eventDate.getEndDate());
				event.setAlarmMinutesOffest(0);
				event.setHaveAlarm(false);
				event.setSummary("");
				event.insertOrUpdate(daoSession);
				event.getGroupLessons().resetEventList();
				event.createInDeviceCalendar(context, activity, mCalendarService);
			}

			index++;
		}

		if (index < eventList.size()) {
			for (int i = index; i < eventList.size(); i++) {
				event = eventList.get(i);
				// && binds tighter than ||, so when keepLinked is false every surplus event is
				// deleted; when true, only events with no planning and no notes are deleted.
				if ((event.getPlanning() == null) && (event.getNoteList().isEmpty()) || !keepLinked) {
					event.deleteInDeviceCalendar(mCalendarService);
					event.delete();
				} else {
					// Surplus events that are kept are detached from their lessons rather than
					// deleted, and the old lessons' cached list is reset.
					groupLessonsBackup = event.getGroupLessons();
					event.setGroupLessons(null);
					event.update();
					if (groupLessonsBackup != null)
						groupLessonsBackup.resetEventList();
					event.updateInDeviceCalendar(mCalendarService);
				}
			}
		}
	}

	/**
	 * Unchecked cast; the caller's S must accept GroupDao.
	 */
	@Override
	public <S extends AdditioBaseDao<Group, Long>> S getEntityDao(DaoSession session) {
		return (S) session.getGroupDao();
	}

	@Override
	public void hardDeleteRelationships() {

		// Queries the tables directly instead of using the cached relation lists; throws if
		// detached.
		for (Event r : daoSession.getEventDao().syncQueryBuilder().where(EventDao.Properties.GroupId.eq(getId()))
				.build().list()) {
			r.hardDelete();
		}

		for (GroupLessons r : daoSession.getGroupLessonsDao().syncQueryBuilder()
				.where(GroupLessonsDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (Note r : daoSession.getNoteDao().syncQueryBuilder().where(NoteDao.Properties.GroupId.eq(getId())).build()
				.list()) {
			r.hardDelete();
		}

		for (StudentGroup r : daoSession.getStudentGroupDao().syncQueryBuilder()
				.where(StudentGroupDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (Tab r : daoSession.getTabDao().syncQueryBuilder().where(TabDao.Properties.GroupId.eq(getId())).build()
				.list()) {
			r.hardDelete();
		}

		// File relations are matched by type and group guid, not by group id.
		for (FileRelation r : daoSession
				.getFileRelationDao()
				.syncQueryBuilder()
				.where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_GROUP),
						FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid())).build().list()) {
			r.hardDelete();
		}

		for (SeatingPlan r : daoSession.getSeatingPlanDao().syncQueryBuilder()
				.where(SeatingPlanDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (PlanningUnit r : daoSession.getPlanningUnitDao().syncQueryBuilder()
				.where(PlanningUnitDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (Planning r : daoSession.getPlanningDao().syncQueryBuilder()
				.where(PlanningDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (GroupSkill r : daoSession.getGroupSkillDao().syncQueryBuilder()
				.where(GroupSkillDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (GroupStandard r : daoSession.getGroupStandardDao().syncQueryBuilder()
				.where(GroupStandardDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (WorkGroup r : daoSession.getWorkGroupDao().syncQueryBuilder()
				.where(WorkGroupDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

		for (GroupExternal r : daoSession.getGroupExternalDao().syncQueryBuilder()
				.where(GroupExternalDao.Properties.GroupId.eq(getId())).build().list()) {
			r.hardDelete();
		}

	}

	@Override
	public void deleteRelationships() {

		resetEventList();
		// Each cached list is reset first so deletion covers the current rows, not a stale cache.
		for (Event r : getEventList()) {
			r.delete();
		}

		resetGroupLessonsList();
		for (GroupLessons r : getGroupLessonsList()) {
			r.delete();
		}

		resetNoteList();
		for (Note r : getNoteList()) {
			r.delete();
		}

		resetStudentGroupList();
		for (StudentGroup r : getStudentGroupList()) {
			r.delete();
		}

		this.resetTabList();
		for (Tab r : getTabList()) {
			r.delete();
		}

		for (FileRelation r : daoSession
				.getFileRelationDao()
				.queryBuilder()
				.where(FileRelationDao.Properties.Type.eq(FileRelation.TYPE_GROUP),
						FileRelationDao.Properties.RelatedObjectGuid.eq(getGuid())).build().list()) {
			r.delete();
		}

		resetSeatingPlanList();
		for (SeatingPlan r : getSeatingPlanList()) {
			r.delete();
		}

		resetPlanningList();
		for (Planning r : getPlanningList()) {
			r.delete();
		}

		resetGroupSkillList();
		for (GroupSkill r : getGroupSkillList()) {
			r.delete();
		}

		resetGroupStandardList();
		for (GroupStandard r : getGroupStandardList()) {
			r.delete();
		}

		resetWorkGroupList();
		for (WorkGroup r : getWorkGroupList()) {
			r.delete();
		}

		resetGroupExternalList();
		for (GroupExternal r : getGroupExternalList()) {
			r.delete();
		}
	}

	/**
	 * A method that loads all groups.
	 * 
	 * @param daoSession
	 *            DAO Session.
	 * @return ArrayList of Group objects.
	 */
	public static ArrayList<Group> getAllGroups(DaoSession daoSession) {

		ArrayList<Group> groups;
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		GroupDao groupDao = daoSession.getGroupDao();
		groups = new ArrayList<Group>(groupDao.queryBuilder().list());

		return groups;
	}

	public static ArrayList<Group> getAllGroupsWithRoleOwner(DaoSession daoSession, boolean withRoleOwner) {

		ArrayList<Group> groups;
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		if (withRoleOwner) {
			GroupDao groupDao = daoSession.getGroupDao();
			groups = new ArrayList<Group>(groupDao.queryBuilder().where(GroupDao.Properties.Role.eq(0)).list());
		} else {
			groups = getAllGroups(daoSession);
		}

		return groups;
	}

	public static Integer getMaxPosition(Context c) {
		Integer maxPosition = -1;

		// The context itself is cast to AppCommons, so callers must pass the application instance,
		// not an activity.
		for (Group g : getAllGroups(((AppCommons) c).getDaoSession())) {
			if (g.getPosition() != null && g.getPosition() > maxPosition) {
				maxPosition = g.getPosition();
			}
		}
		return maxPosition;
	}

	/**
	 * Sample groups are marked with IsSample equal to 1.
	 */
	public static Boolean sampleGroupCreated(Context c) {
		DaoSession daoSession = ((AppCommons) c).getDaoSession();
		GroupDao groupDao = daoSession.getGroupDao();
		ArrayList<Group> groups = new ArrayList<Group>(groupDao.queryBuilder()
				.where(GroupDao.Properties.IsSample.eq(1)).list());

		return groups.size() > 0;
	}

	public static ArrayList<Group> getSampleGroups(Context c) {
		DaoSession daoSession = ((AppCommons) c).getDaoSession();
		GroupDao groupDao = daoSession.getGroupDao();
		ArrayList<Group> groups = new ArrayList<Group>(groupDao.queryBuilder()
				.where(GroupDao.Properties.IsSample.eq(1)).list());
		return groups;
	}

	/**
	 * Loads all groups in the background and hands them to the callback.
	 * 
	 * @param daoSession
	 *            DAO Session.
	 * @param callback
	 *            Receives the ArrayList of Group objects.
	 */
	public static void getAllGroups(final DaoSession daoSession, final ICallback<ArrayList<Group>> callback) {

		AdditioAsyncTask task = new AdditioAsyncTask() {

			ArrayList<Group> result;

			@Override
			public void onPreExecute() {
			}

			@Override
			public void doInBackground() {
				result = getAllGroups(daoSession);
			}

			@Override
			public void onPostExecute() {
				callback.onSuccess(result);
			}

		};
		task.execute();
		if (!task.isShutdown())
			task.shutdown();
	}

	public static ArrayList<Group> getOrderedGroups(DaoSession daoSession, Boolean sortByLastOpened,
			Long forceDisplacement, Boolean includeStatusOneGroups) {
		return getOrderedGroups(daoSession, sortByLastOpened, forceDisplacement, includeStatusOneGroups, false);
	}

	/**
	 * A null sortByLastOpened reads the stored setting; includeStatusOneGroups and withoutFolder
	 * must not be null. forceDisplacement leaves out the group with that id.
	 */
	public static ArrayList<Group> getOrderedGroups(DaoSession daoSession, Boolean sortByLastOpened,
			Long forceDisplacement, Boolean includeStatusOneGroups, Boolean withoutFolder) {

		ArrayList<Group> groups;
		if (daoSession == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		GroupDao groupDao = daoSession.getGroupDao();

		if (sortByLastOpened == null) {
			// Only the exact string "true" enables sorting by last opened.
			sortByLastOpened = "true".equals(Settings.getSortGroupsByLastOpened(daoSession).getValue()) ? true : false;
		}

		QueryBuilder<Group> queryBuilder = groupDao.queryBuilder();

		if (forceDisplacement != null) {
			queryBuilder.where(AdditioSuperClass.Properties.Id.notEq(forceDisplacement));
		}
		if (includeStatusOneGroups) {
			queryBuilder.whereOr(GroupDao.Properties.Status.eq(0), GroupDao.Properties.Status.eq(1));
		} else {
			queryBuilder.where(GroupDao.Properties.Status.eq(0));
		}
		if (withoutFolder) {
			queryBuilder.where(GroupDao.Properties.FolderId.isNull());
		}
		// Highlighted groups first, then status 0 before 1, then most recently opened.
		if (sortByLastOpened && includeStatusOneGroups) {
			queryBuilder.orderDesc(GroupDao.Properties.Highlight);
			queryBuilder.orderAsc(GroupDao.Properties.Status);
			queryBuilder.orderDesc(GroupDao.Properties.LastOpened);
		} else if (sortByLastOpened && !includeStatusOneGroups) {
			queryBuilder.orderDesc(GroupDao.Properties.Highlight);
			queryBuilder.orderDesc(GroupDao.Properties.LastOpened);
		} else {
			// Without last-opened sorting, groups follow their manual position.
			queryBuilder.orderAsc(GroupDao.Properties.Position);
		}
		queryBuilder.build();
		groups = new ArrayList<Group>(queryBuilder.list());

		return groups;
	}

}
