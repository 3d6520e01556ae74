/*
 * Models one recurring lesson slot of a group (weekday, start and end time, repeat mode and an
 * optional date range) as a greenDAO entity, and turns it into dated occurrences. Both occurrence
 * builders, createEvents and getEventDates, start at the first date on or after the range start
 * whose weekday matches day. They then step 1, 7 or 14 days until the range end and drop
 * occurrences that fall in holidays. Stored Event rows are reached through the lazily cached
 * eventList, and every loop over it in this class resets it first so it reads fresh database rows.
 * The entity must be attached through __setDaoSession before relation, persistence or event
 * methods run, and the sync hooks convert the group link between local id and guid.
 */
package com.melsavik.model;

import android.app.Activity;
import android.content.Context;

import com.melsavik.domain.AppCommons;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.helper.EventDate;
import com.melsavik.synchronization.Synchronization;
import com.google.common.base.Function;
import com.google.gson.annotations.SerializedName;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.Query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class GroupLessons extends AdditioSuperClass<GroupLessons> implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Repeat modes stored in repeat. Both two-week modes step 14 days; the B variant starts one
	 * week after the first matching weekday, so A and B lessons alternate weeks.
	 */
	public static final int REPEAT_EVERY_DAY     = 0;
	public static final int REPEAT_EVERY_WEEK    = 1;
	public static final int REPEAT_EVERY_2_WEEKS_A = 2;
	public static final int REPEAT_EVERY_2_WEEKS_B = 3;

    private Long id;
    /**
     * Weekday index, turned into a Calendar DAY_OF_WEEK as day + 2, with results above 7 becoming
     * 1: day 0 gives 2 (MONDAY), day 5 gives 7 (SATURDAY) and day 6 gives 1 (SUNDAY).
     */
    private Integer day;
    /**
     * The four time and date fields hold NonUTCDate values. The Date-taking constructor and
     * setters wrap incoming values, and the getters hand them out as plain Date.
     */
    private NonUTCDate endTime;
    private Integer position;

    /**
     * Gson reads and writes this field under the JSON key "repeating".
     */
    @SerializedName("repeating")
    private Integer repeat;
    private NonUTCDate startTime;
    private Long groupId;
    private String guid;
    private Integer counterLastupdate;
    private Integer deleted;
    private Date updatedAt;
    private NonUTCDate startDate;
    private NonUTCDate endDate;
    private String classroom;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient GroupLessonsDao myDao;

    private Group group;
    /**
     * Guid of the linked group, used only during sync: updateRelationsGuid fills it from groupId,
     * and updateRelationsFromEntity reads it from an incoming entity to find the local groupId.
     */
    private String groupGuid;
    /**
     * The groupId value that group was loaded for; getGroup reloads whenever groupId no longer
     * equals it.
     */
    private Long group__resolvedKey;

    /**
     * Null means not loaded yet; getEventList fills it on demand and resetEventList clears it.
     */
    private List<Event> eventList;

    public GroupLessons() {
    }

    public GroupLessons(Long id) {
        this.id = id;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session leaves myDao null, so update, refresh, delete, resurrect, hardDelete and
        // remove then throw DaoException.
        myDao = daoSession != null ? daoSession.getGroupLessonsDao() : null;
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    public Integer getDay() {
        return day;
    }

    public void setDay(Integer day) {
        this.day = day;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Integer getPosition() {
        return position;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getRepeat() {
        return repeat;
    }

    public void setRepeat(Integer repeat) {
        this.repeat = repeat;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public void setGuid(String guid) {
        this.guid = guid;
    }

    @Override
    public Integer getCounterLastupdate() {
        return counterLastupdate;
    }

    @Override
    public void setCounterLastupdate(Integer counterLastupdate) {
        this.counterLastupdate = counterLastupdate;
    }

    @Override
    public Integer getDeleted() {
        return deleted;
    }

    @Override
    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    @Override
    public Date getUpdatedAt() {
        return updatedAt;
    }

    @Override
    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getStartDate() {
        return startDate;
    }


    public Date getEndDate() {
        return endDate;
    }

    public String getClassroom() {
        return classroom;
    }

    public void setClassroom(String classroom) {
        this.classroom = classroom;
    }

    /** To-one relationship, resolved on first access. */
    public Group getGroup() {
        Long __key = this.groupId;
        // Reloads when nothing is cached yet or when groupId changed after the last load, so a
        // plain setGroupId call is picked up on the next access.
        if (group__resolvedKey == null || !group__resolvedKey.equals(__key)) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            GroupDao targetDao = daoSession.getGroupDao();
            Group groupNew = targetDao.load(__key);
            // The load runs outside the lock; only the pair of assignments is guarded, so group
            // and group__resolvedKey always change together.
            synchronized (this) {
                group = groupNew;
            	group__resolvedKey = __key;
            }
        }
        return group;
    }

    public void setGroup(Group group) {
        synchronized (this) {
            this.group = group;
            // Keeps groupId consistent with the object and marks it as resolved, so getGroup
            // returns this object without a database load.
            groupId = group == null ? null : group.getId();
            group__resolvedKey = groupId;
        }
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Event> getEventList() {
        if (eventList == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            EventDao targetDao = daoSession.getEventDao();
            List<Event> eventListNew = targetDao._queryGroupLessons_EventList(id);
            synchronized (this) {
                // Checked again under the lock because another thread may have filled the list
                // meanwhile; the first stored list wins.
                if(eventList == null) {
                    eventList = eventListNew;
                }
            }
        }
        return eventList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetEventList() {
        eventList = null;
    }

    /** Convenient call for {@link AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

    /** Convenient call for {@link AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    @Override
	public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
        // The row is deleted first and its events after, the reverse of the order used by
        // resurrect and hardDelete.
        deleteRelationships();
    }

	@Override
	public void resurrect() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        resurrectRelationships();
        myDao.resurrect(this);
	}

	@Override
	public void hardDelete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        hardDeleteRelationships();
        myDao.hardDelete(this);
	}


	public GroupLessons(Long id, Integer day, Date endTime, Integer position, Integer repeat, Date startTime, Long groupId,
			String guid, Integer counterLastupdate, Integer deleted, Date updatedAt, Date startDate, Date endDate, String classroom) {
		this.id = id;
		this.day = day;
		// Null inputs stay null; any other Date is wrapped in a new NonUTCDate.
		this.endTime = (endTime != null)? new NonUTCDate(endTime):null;
		this.position = position;
		this.repeat = repeat;
		this.startTime = (startTime != null)? new NonUTCDate(startTime):null;
		this.groupId = groupId;
		this.guid = guid;
		this.counterLastupdate = counterLastupdate;
		this.deleted = deleted;
		this.updatedAt = updatedAt;
		this.startDate = (startDate != null)? new NonUTCDate(startDate):null;
		this.endDate = (endDate != null)? new NonUTCDate(endDate):null;
		this.classroom = classroom;
	}

	public void setEndTime(Date endTime) {
		this.endTime = (endTime != null)? new NonUTCDate(endTime):null;
	}

	public void setStartTime(Date startTime) {
		this.startTime = (startTime != null)? new NonUTCDate(startTime):null;
	}

	public void setEndDate(Date endDate) {
		this.endDate = (endDate != null)? new NonUTCDate(endDate):null;
	}

	public void setStartDate(Date startDate) {
		this.startDate = (startDate != null)? new NonUTCDate(startDate):null;
	}

	/**
	 * Copies the field values and shares the same date object references. myDao is not copied, so
	 * update, refresh and delete throw on the copy until __setDaoSession is called. The group and
	 * eventList caches are left empty and reload on first access.
	 */
	public GroupLessons(GroupLessons groupLessons) {
		this.daoSession 		= groupLessons.daoSession;

		this.id 				= groupLessons.id;
		this.day 				= groupLessons.day;
		this.endTime 			= groupLessons.endTime;
		this.position 			= groupLessons.position;
		this.repeat 			= groupLessons.repeat;
		this.startTime 			= groupLessons.startTime;
		this.groupId 			= groupLessons.groupId;
		this.guid 				= groupLessons.guid;
		this.counterLastupdate 	= groupLessons.counterLastupdate;
		this.deleted 			= groupLessons.deleted;
		this.updatedAt 			= groupLessons.updatedAt;
		this.startDate 			= groupLessons.startDate;
		this.endDate			= groupLessons.endDate;
		this.classroom 			= groupLessons.classroom;
	}

	public void createEvents() {
		// getGroup throws first if the entity is detached; this check only covers a groupId with
		// no matching group row.
		if (getGroup()==null) throw new DaoException("This GroupLesson has no group.");

		Date groupStartDate = getGroup().getStartDate();
		Date groupEndDate   = getGroup().getEndDate();

		// The lesson's own startDate and endDate, when set, override the group's range.
		if (getStartDate()!=null) groupStartDate = getStartDate();
		if (getEndDate()!=null)   groupEndDate   = getEndDate();

		int repeatInterval = 0;
		// Comparing with == unboxes repeat, so repeat must be non-null here. A value matching no
		// constant leaves the interval at 0.
		if (getRepeat()==REPEAT_EVERY_DAY) 		repeatInterval = 1;
		if (getRepeat()==REPEAT_EVERY_WEEK) 	repeatInterval = 7;
		if (getRepeat()==REPEAT_EVERY_2_WEEKS_A || getRepeat()==REPEAT_EVERY_2_WEEKS_B) 	repeatInterval = 14;


		Date firstAvailableDay = getFirstAvailableDay(groupStartDate);

    // Create startEvent
		Calendar startTimeCal = Calendar.getInstance();
		// Only the hour and minute of startTime and endTime are used; seconds are zeroed and the
		// calendar date comes from firstAvailableDay.
		startTimeCal.setTime(startTime);

		Calendar startEvent = Calendar.getInstance();
		startEvent.setTime(firstAvailableDay);
		startEvent.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
		startEvent.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
		startEvent.set(Calendar.SECOND, 0);

    // Create endEvent
		Calendar endTimeCal = Calendar.getInstance();
		endTimeCal.setTime(endTime);

		Calendar endEvent = Calendar.getInstance();
		endEvent.setTime(firstAvailableDay);
		endEvent.set(Calendar.HOUR_OF_DAY, endTimeCal.get(Calendar.HOUR_OF_DAY));
		endEvent.set(Calendar.MINUTE, endTimeCal.get(Calendar.MINUTE));
		endEvent.set(Calendar.SECOND, 0);

		// Example: the first Monday on or after the range start is 6 March; a B lesson then starts
		// on 13 March and steps 14 days from there.
		if (getRepeat()==REPEAT_EVERY_2_WEEKS_B) {
			startEvent.add(Calendar.WEEK_OF_YEAR, 1);
			endEvent.add(Calendar.WEEK_OF_YEAR, 1);
		}

		// The range end is exclusive. Occurrences are generated even when they are not stored, so
		// the step sequence stays aligned.
		while (startEvent.getTime().before(groupEndDate)) {
			Event nEvent = new Event();
			nEvent.setGroupLessons(this);
			nEvent.setGroup(getGroup());
			// Reads the group field directly; the getGroup calls above have already loaded it.
			nEvent.setTitle(group.getTitle());
			nEvent.setStartDate(startEvent.getTime());
			nEvent.setEndDate(endEvent.getTime());
			// The occurrence is stored only when it starts strictly after the range start, so an
			// occurrence at exactly the range start instant is skipped, and only when it is
			// outside the holidays.
			if (startEvent.getTime().after(groupStartDate) && !nEvent.isInHolidaysRange(daoSession)) daoSession.getEventDao().insert(nEvent);


			startEvent.add(Calendar.DAY_OF_MONTH, repeatInterval);
			endEvent.add(Calendar.DAY_OF_MONTH, repeatInterval);

		}

	}


	/**
	 * Rebuilds or refreshes occurrences inside the given window. The check reads the group field,
	 * not getGroup, so the group must already be loaded by getGroup or setGroup before this is
	 * called.
	 */
	public void createEvents(Date startDate, Date endDate, int weeksToMove) {
		if (group==null) throw new DaoException("This GroupLesson has no group.");

		int repeatInterval = 0;
		if (getRepeat()==REPEAT_EVERY_DAY) 		repeatInterval = 1;
		if (getRepeat()==REPEAT_EVERY_WEEK) 	repeatInterval = 7;
		if (getRepeat()==REPEAT_EVERY_2_WEEKS_A || getRepeat()==REPEAT_EVERY_2_WEEKS_B) 	repeatInterval = 14;

		int day = 0;
		// Same mapping as getFirstAvailableDay: day 6 gives 1 (SUNDAY), otherwise day + 2.
		if (getDay()+2>7) day = 1;
		else day = getDay()+2;

    // Create startEvent
		Calendar startTimeCal = Calendar.getInstance();
		startTimeCal.setTime(startTime);

		Calendar startEvent = Calendar.getInstance();
		startEvent.setTime(startDate);
		// Setting DAY_OF_WEEK moves within the week that contains startDate, as defined by the
		// calendar's first day of week, so the result can fall before startDate. The strict
		// after(startDate) check below skips such an occurrence.
		startEvent.set(Calendar.DAY_OF_WEEK, day);
		startEvent.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
		startEvent.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
		startEvent.set(Calendar.SECOND, 0);

    // Create endEvent
		Calendar endTimeCal = Calendar.getInstance();
		endTimeCal.setTime(endTime);


		Calendar endEvent = Calendar.getInstance();
		endEvent.setTime(startDate);
		endEvent.set(Calendar.DAY_OF_WEEK, day);
		endEvent.set(Calendar.HOUR_OF_DAY, endTimeCal.get(Calendar.HOUR_OF_DAY));
		endEvent.set(Calendar.MINUTE, endTimeCal.get(Calendar.MINUTE));
		endEvent.set(Calendar.SECOND, 0);


		// weeksToMove normally comes from getWeeksToMove: 1 shifts a biweekly lesson onto its
		// other week, and 0 keeps it.
		startEvent.add(Calendar.WEEK_OF_YEAR, weeksToMove);
		endEvent.add(Calendar.WEEK_OF_YEAR, weeksToMove);

		while (startEvent.getTime().before(endDate)) {
			long startTimeStamp = startEvent.getTime().getTime();
			long endTimeStamp =  endEvent.getTime().getTime();

			// Looks for an existing non-deleted event with exactly these start and end timestamps
			// in milliseconds, which keep the milliseconds of startDate. greenDAO unique returns
			// null when nothing matches and throws when more than one row matches.
			Event event = daoSession.getEventDao().queryBuilder()
					.where(EventDao.Properties.StartDate.eq(startTimeStamp),
							EventDao.Properties.EndDate.eq(endTimeStamp),
							EventDao.Properties.GroupId.eq(getGroupId()),
							EventDao.Properties.GroupLessonsId.eq(getId()),
							EventDao.Properties.Deleted.eq(0))
					.build().unique();

			// Missing occurrences are created with insertOrReplace. Existing ones are only
			// retitled when the group title has changed, so the loop can be rerun over the same
			// window without duplicates.
			if (event==null) {
				Event nEvent = new Event();
				nEvent.setGroupLessons(this);
				nEvent.setGroup(getGroup());
				nEvent.setTitle(group.getTitle());
				nEvent.setStartDate(startEvent.getTime());
				nEvent.setEndDate(endEvent.getTime());

				if (startEvent.getTime().after(startDate) && !nEvent.isInHolidaysRange(daoSession))
					daoSession.getEventDao().insertOrReplace(nEvent);
			} else if (!event.getTitle().equals(group.getTitle())) {
				event.setTitle(group.getTitle());
				daoSession.getEventDao().insertOrReplace(event);
			}

			startEvent.add(Calendar.DAY_OF_MONTH, repeatInterval);
			endEvent.add(Calendar.DAY_OF_MONTH, repeatInterval);
		}
	}

	/**
	 * Computes the same occurrence sequence as createEvents but returns in-memory EventDate values
	 * and stores nothing. Unlike createEvents, it has no strict after-start filter, so an
	 * occurrence exactly at the range start is included.
	 */
	public ArrayList<EventDate> getEventDates() {
		ArrayList<EventDate> eventDates = new ArrayList<>();

		// getGroup is called twice and its result is not null-checked here.
		Date groupStartDate = getGroup().getStartDate();
		Date groupEndDate   = getGroup().getEndDate();

		if (getStartDate()!=null) groupStartDate = getStartDate();
		if (getEndDate()!=null)   groupEndDate   = getEndDate();


		int repeatInterval = 0;
		if (getRepeat()==REPEAT_EVERY_DAY)           repeatInterval = 1;
		if (getRepeat()==REPEAT_EVERY_WEEK)          repeatInterval = 7;
		if (getRepeat()==REPEAT_EVERY_2_WEEKS_A || getRepeat()==REPEAT_EVERY_2_WEEKS_B) 	repeatInterval = 14;

		Date firstAvailableDay = getFirstAvailableDay(groupStartDate);

		// Create startEvent
		Calendar startTimeCal = Calendar.getInstance();
		startTimeCal.setTime(startTime);

		Calendar startEvent = Calendar.getInstance();
		startEvent.setTime(firstAvailableDay);
		startEvent.set(Calendar.HOUR_OF_DAY, startTimeCal.get(Calendar.HOUR_OF_DAY));
		startEvent.set(Calendar.MINUTE, startTimeCal.get(Calendar.MINUTE));
		startEvent.set(Calendar.SECOND, 0);

		// Create endEvent
		Calendar endTimeCal = Calendar.getInstance();
		endTimeCal.setTime(endTime);

		Calendar endEvent = Calendar.getInstance();
		endEvent.setTime(firstAvailableDay);
		endEvent.set(Calendar.HOUR_OF_DAY, endTimeCal.get(Calendar.HOUR_OF_DAY));
		endEvent.set(Calendar.MINUTE, endTimeCal.get(Calendar.MINUTE));
		endEvent.set(Calendar.SECOND, 0);

		if (getRepeat()==REPEAT_EVERY_2_WEEKS_B) {
			startEvent.add(Calendar.WEEK_OF_YEAR, 1);
			endEvent.add(Calendar.WEEK_OF_YEAR, 1);
		}

		while (startEvent.getTime().before(groupEndDate)) {
			EventDate eventDate = new EventDate(startEvent.getTime(), endEvent.getTime(), this);

			if (!eventDate.isInHolidaysRange(daoSession))
				eventDates.add(eventDate);

			startEvent.add(Calendar.DAY_OF_MONTH, repeatInterval);
			endEvent.add(Calendar.DAY_OF_MONTH, repeatInterval);

		}

		return eventDates;
	}

	/**
	 * Both bounds are exclusive. An event, or its start date, that is null never matches and is
	 * kept.
	 */
	public void deleteEvents(final Date startDate, final Date endDate, Boolean keepNoteGroup, Boolean removeEvent) {
		deleteEvents(keepNoteGroup,
			removeEvent,
			new Function<Event, Boolean>() {
				@Override
				public Boolean apply(Event event) {
					boolean res = false;

					if (event != null && event.getStartDate() != null)
						res = event.getStartDate().after(startDate) && event.getStartDate().before(endDate);

					return res;
				}
			}
		);
	}

	/**
	 * A null predicate selects every event of this lesson. Both Boolean flags are unboxed, so they
	 * must be non-null.
	 */
	private void deleteEvents(Boolean keepNoteGroup, Boolean removeEvent, Function<Event, Boolean> dateInInterval) {
		resetEventList();
		for(Event event : getEventList()) {
			if (dateInInterval==null || dateInInterval.apply(event)) {
				// Clears the cached notes and planning so the checks below read current database
				// rows.
				event.resetNoteList();
				event.resetPlanningList();

				// If the event is linked to a planning, do not remove it. Remove the link
				// between them instead.
				boolean planningExists = event.getPlanning() != null;
				// When removeEvent is false, an event with a planning is not spared and goes on to
				// be deleted like the others.
				if (planningExists && removeEvent) {
					event.setGroupLessonsId(null);
					event.update();

					continue;
				}

				// Unlink notes from the event
				for (Note note : event.getNoteList()) {
					// With keepNoteGroup, a note stays attached to the event's group after it
					// loses its event.
					if(keepNoteGroup) note.setGroup(event.getGroup());
					note.setEvent(null);
					note.update();
				}

				// Remove the event
				event.delete();
			}
		}
	}

	/**
	 * Acts on every stored event of the lesson; the list is reset first to include rows created
	 * since the last load.
	 */
	public void createDeviceCalendarEvents(Context context, Activity activity, CalendarServiceExtended calendarService) {
		resetEventList();
		for(Event event : getEventList()) {
			event.createInDeviceCalendar(context, activity, calendarService);
		}
	}

	public void createDeviceCalendarEvents(Context context, Activity activity, CalendarServiceExtended calendarService, Date startDate, Date endDate) {
		resetEventList();
		for(Event event : getEventList()) {
			// Exclusive bounds; each event must have a non-null start date here.
			if(event.getStartDate().after(startDate) && event.getStartDate().before(endDate))
				event.createInDeviceCalendar(context, activity, calendarService);
		}
	}

	public void deleteDeviceCalendarEvents(CalendarServiceExtended calendarService) {
		resetEventList();
		for(Event event : getEventList()) {
			// Only events that already have a device calendar ident are removed from the device
			// calendar.
			if(event.getDeviceEventIdent()!=null) {
				event.deleteInDeviceCalendar(calendarService);
			}
		}
	}

	public void deleteDeviceCalendarEvents(CalendarServiceExtended calendarService, Date startDate, Date endDate) {
		resetEventList();
		for(Event event : getEventList()) {
			if(event.getStartDate().after(startDate) && event.getStartDate().before(endDate) && event.getDeviceEventIdent()!=null)
				event.deleteInDeviceCalendar(calendarService);
		}
	}
	@Override
	public boolean equals(Object otherObj) {
	    if (!(otherObj instanceof GroupLessons)) return false;
	    if (otherObj == this) return true;

	    GroupLessons other = (GroupLessons) otherObj;

	    return  (getId()!=null 				? getId().equals(other.getId()) 				: other.getId()==null) &&
	    		(getDay()!=null 			? getDay().equals(other.getDay()) 				: other.getDay()==null) &&
                (getEndTime()!=null 		? getEndTime().equals(other.getEndTime()) 		: other.getEndTime()==null) &&
                (getPosition()!=null 		? getPosition().equals(other.getPosition()) 	: other.getPosition()==null) &&
                (getRepeat()!=null 			? getRepeat().equals(other.getRepeat()) 		: other.getRepeat()==null) &&
                (getStartTime()!=null 		? getStartTime().equals(other.getStartTime()) 	: other.getStartTime()==null) &&
                (getGroupId()!=null 		? getGroupId().equals(other.getGroupId()) 		: other.getGroupId()==null) &&
                (getGuid()!=null 			? getGuid().equals(other.getGuid()) 			: other.getGuid()==null) &&
                (getStartDate()!=null 		? getStartDate().equals(other.getStartDate()) 	: other.getStartDate()==null) &&
                (getEndDate()!=null 		? getEndDate().equals(other.getEndDate()) 		: other.getEndDate()==null) &&
                (getClassroom()!=null 		? getClassroom().equals(other.getClassroom()) 	: other.getClassroom()==null);

	}
	/**
	 * Returns true when day, repeat, startDate and endDate all match, so the occurrence dates are
	 * unchanged. Start and end time, classroom and position are not compared.
	 */
	public boolean hasChangesOnlyInStartTimeOrEndTime(Object otherObj) {
		if (!(otherObj instanceof GroupLessons)) return false;
		if (otherObj == this) return true;

		GroupLessons other = (GroupLessons) otherObj;

		Boolean sameDay = (getDay()!=null 			? getDay().equals(other.getDay()) 				: other.getDay()==null);
		Boolean sameRepeat = (getRepeat()!=null 	? getRepeat().equals(other.getRepeat()) 		: other.getRepeat()==null);
		Boolean sameStartDate = (getStartDate()!=null ? getStartDate().equals(other.getStartDate()) : other.getStartDate()==null);
		Boolean sameEndDate = (getEndDate()!=null 	? getEndDate().equals(other.getEndDate()) 		: other.getEndDate()==null);

		return sameDay && sameRepeat && sameStartDate && sameEndDate;
	}

	public static Integer getMaxPosition(List<GroupLessons> groupLessonsList) {
		// Returns -1 for an empty list or when every position is null, so max + 1 yields 0 for a
		// first item.
		Integer maxPosition = -1;

    for(GroupLessons gl : groupLessonsList)
      if (gl.getPosition()!=null && gl.getPosition() > maxPosition) maxPosition=gl.getPosition();

		return maxPosition;
	}

	@SuppressWarnings("unchecked")
    @Override
    public <S extends AdditioBaseDao<GroupLessons, Long>> S getEntityDao(DaoSession daoSession) {
        return (S) daoSession.getGroupLessonsDao();
    }

	@Override
	public void hardDeleteRelationships() {
		// Queries by lesson id instead of the cached eventList and applies no deleted filter, so
		// soft-deleted events are hard-deleted as well. The query needs the daoSession field, so
		// the entity must be attached.
		List<Event> eventList = daoSession.getEventDao().syncQueryBuilder().where(EventDao.Properties.GroupLessonsId.eq(getId())).build().list();

		for (Event e : eventList)
			e.hardDelete();
	}

	@Override
	public void deleteRelationships() {
		resetEventList();
		// Soft-deletes each event of a freshly loaded list.
		for (Event event : getEventList()) event.delete();
	}

	/******************* Synchronization functions ***************************/

	@Override
	public List<GroupLessons> getSynchronizationList(Synchronization synchronizationService, String authToken,	int offsetCounter, String locations, int index, int size) {
		return synchronizationService.getGroupLessonList(
				authToken,
				offsetCounter,
				locations,
				index,
				size);
	}

	@Override public void insertOrUpdate(DaoSession session) {
		// A non-null id counts as an existing row; otherwise the row is inserted.
		if (this.id != null) session.getGroupLessonsDao().update(this);
		else session.getGroupLessonsDao().insert(this);
	}

	@Override
	public void updateFieldsFromEntity(GroupLessons entity) {
		// Copies the schedule and deleted fields only; id, guid, groupId, counterLastupdate and
		// updatedAt keep their local values, and the group link is set by
		// updateRelationsFromEntity.
		this.classroom = entity.classroom;
		this.day = entity.day;
		this.deleted = entity.deleted;
		this.endDate = entity.endDate;
		this.endTime = entity.endTime;
		this.position = entity.position;
		this.repeat = entity.repeat;
		this.startDate = entity.startDate;
		this.startTime = entity.startTime;
	}

	@Override
	public void updateRelationsFromEntity(DaoSession session, GroupLessons entity) {
		if (entity.groupGuid!=null){
			List<Group> refGroup = session.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Guid.eq(entity.groupGuid)).list();
			// Uses the first group with that guid; with no match, or a null incoming guid, groupId
			// stays as it was.
			if(refGroup.size()>0) this.groupId = refGroup.get(0).getId();
		}
	}

	@Override
	public void updateRelationsGuid(DaoSession session) {
		if (this.groupId!=null){
			List<Group> groups = session.getGroupDao().syncQueryBuilder().where(GroupDao.Properties.Id.eq(this.groupId)).list();
			// Reverse of updateRelationsFromEntity: sets groupGuid from the local groupId before
			// upload.
			if (groups.size()>0) this.groupGuid = groups.get(0).getGuid();
		}
	}

	@Override
	public void updateSyncronizationList(DaoSession data, Synchronization synchronizationService, int offsetCounter, String locations, String modifiedSinceISO8601,
			List<GroupLessons> apiGroupLessonList) {
		for (GroupLessons gl: apiGroupLessonList) {
			// Null positions from the API default to 0 before the list is handed on.
			int position = (gl.getPosition()!=null)? gl.getPosition() : 0;
			gl.setPosition(position);
		}

		synchronizationService.updateGroupLessonsList(offsetCounter, locations, modifiedSinceISO8601, apiGroupLessonList);
	}

	public static List<String> getNotSerializableFields() {
		List<String> notSerializableFields = new ArrayList<>();
		// These names match the relation fields group and eventList.
		notSerializableFields.add("group");
		notSerializableFields.add("eventList");

		return notSerializableFields;
	}

	/******************* Breadcrumb functions ******************************/

	@Override
	public List<String> getBreadcrumbs() {
		List<String> breadcrumbs = new ArrayList<>();

		// getGroup throws when the entity is detached, so breadcrumbs need an attached entity;
		// without a group the list is empty.
		Group group = getGroup();

		if (group!=null) breadcrumbs.addAll(group.getBreadcrumbs());

		return breadcrumbs;
	}

	@Override
	public Integer getBreadcrumbColor() {
		Group group = getGroup();

		if (group!=null) return group.getBreadcrumbColor();

		// Fallback colour when no group is linked.
		return 0;
	}

	/******************* Dao ******************************/

	@Override
	public GroupLessonsDao getDao(Context context) {
		// The application context must be an AppCommons, or the cast throws.
		AppCommons app = (AppCommons) context.getApplicationContext();
		DaoSession s = app.getDaoSession();

		return s.getGroupLessonsDao();
	}


	/******************* Helper functions ******************************/

    public static int getGroupLessonsCount(DaoSession data, Boolean all, Boolean onlySamples) {
        String sql = "";

        // Builds the clause that queryRawCreate appends after its SELECT on the table aliased T.
        // Without onlySamples, lessons are joined to their group and only groups with IsSample = 0
        // count. With onlySamples, no join or sample filter is added.
        if (!onlySamples) sql = " INNER JOIN Groups G ON G." + GroupDao.Properties.Id.columnName + " = T. " + GroupLessonsDao.Properties.GroupId.columnName +
                " WHERE G." + GroupDao.Properties.IsSample.columnName + " = 0";

        // Example: all = false and onlySamples = false gives "... WHERE G.IsSample = 0 AND
        // T.Deleted = 0"; all = true and onlySamples = true gives an empty clause that counts
        // every row.
        if (!all) sql += ((onlySamples)?" WHERE ":" AND ")+ "T." + GroupLessonsDao.Properties.Deleted.columnName + " = 0";

        Query sqlQuery = data.getGroupLessonsDao().queryRawCreate(sql);

		// Counting loads every matching entity into a list and takes its size.
		List<GroupLessons> gls = new ArrayList<>(sqlQuery.list());

		return gls.size();
	}

	/**
	 * Depending on the week selected in the calendar, the associated GroupLesson should show the
	 * corresponding event. For lessons repeated every two weeks, returns the weeks to move the item.
	 *
	 * @param groupLesson
	 * @param week
	 * @param startGroupDate
	 * @return 1 if a biweekly lesson falls on the other week, 0 otherwise.
	 */
	public static int getWeeksToMove(GroupLessons groupLesson, int week, Date startGroupDate) {
		int startWeek = getDateWeek(startGroupDate);
		int weeksToMove = 0;

		// repeat is unboxed by the switch, so it must be non-null. Example with startWeek 10: an A
		// lesson gets 0 in week 12 and 1 in week 13, while a B lesson gets 1 in week 12 and 0 in
		// week 13.
		switch (groupLesson.getRepeat()) {
			case REPEAT_EVERY_2_WEEKS_A:
				weeksToMove = (week % 2 == startWeek % 2)? 0 : 1;
				break;
			case REPEAT_EVERY_2_WEEKS_B:
				weeksToMove = ((week + 1) % 2 == startWeek % 2)? 0 : 1;
				break;
			default:
				weeksToMove = 0;
				break;
		}

		return weeksToMove;
	}

	public static int getDateWeek(Date date) {
		int resp = 0;

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Week numbers follow the default Calendar's locale rules for the first day of the week
		// and the first week of the year.
		resp = cal.get(Calendar.WEEK_OF_YEAR);

		return resp;
	}

	public Date getFirstAvailableDay(Date startDate) {
		// Example: day 0 maps to 2 (MONDAY); from a Thursday start date the loop below steps four
		// days to the next Monday. A start date already on that weekday is returned unchanged,
		// time of day included.
		int day = (getDay()+2 > 7)? 1 : getDay()+2;
		Calendar calGroupStartDate = Calendar.getInstance();

		calGroupStartDate.setTime(startDate);

		// Ends within six steps, because one of any seven consecutive days matches.
		while (calGroupStartDate.get(Calendar.DAY_OF_WEEK) != day) {
			calGroupStartDate.add(Calendar.DAY_OF_MONTH, 1);
		}

		return calGroupStartDate.getTime();
	}

	public void remove(Boolean saveItem) {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}

		// Like delete, but events are soft-deleted only when saveItem is false; with true they
		// remain. saveItem is unboxed, so it must be non-null.
		myDao.delete(this);

		if (!saveItem) deleteRelationships();
	}

	@Override
	public void resurrectRelationships() {
	}
}
