/*
 * Turns Event records into flat display rows for a calendar list and orders those rows by start
 * time. Each Event is copied field by field: the date and the start and end times become text, a
 * countdown is filled in only when the start is less than an hour away, and a duration string is
 * built from hour and minute differences. Colour, group id and classroom come from the event's
 * group lessons first and fall back to the event's own group. The duration helpers move an end
 * that lies before the start forward by one day and write it back into the Event, so the caller's
 * Event keeps that adjusted end.
 */
package com.melsavik.adapter;

import android.content.Context;

import com.melsavik.additio.R;
import com.melsavik.model.Event;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class CalendarEventItems implements Comparable<CalendarEventItems> {

	private int itemIndex;
	private Long itemId;
	private String itemDate;
	private String itemEndTime;
	private String itemStartTime;
	private String itemTimeLeft;
	private String itemDuration;
	private String itemTitle;
	private String itemDescription;
	private Long itemGroupId;
	private Long itemStudentId;
	private Long itemEventId;
	private Long itemAnnotationId;
	private String itemAnnotationTitle;
	private String itemClassroom;
	private Long itemPlanningId;
	
	private int itemColor; // <-- Group color
	
	@Override
	public int compareTo(CalendarEventItems e) {
		
		// Only the HH:mm text is compared and the item date is ignored, so 09:30 sorts before
		// 14:00 even when the 14:00 item is on an earlier day. If parsing fails, the trace is
		// printed and any side not yet parsed stays at 0 millis.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		
		long ep = 0, rp = 0;
		Calendar cal = Calendar.getInstance();
		
		try {
			cal.setTime(sdf.parse(e.getItemStartTime()));
			ep = cal.getTimeInMillis();
			cal.setTime(sdf.parse(this.itemStartTime));
			rp = cal.getTimeInMillis();
		} catch (ParseException ex) {
			ex.printStackTrace();
		}

		// Comparing instead of subtracting keeps the result within int range.
		return rp>ep ? 1 : rp<ep ? -1 : 0;
	}

	public int getItemIndex() {
		return itemIndex;
	}

	public void setItemIndex(int itemNumber) {
		this.itemIndex = itemNumber;
	}

	public Long getItemId() {
		return itemId;
	}

	public void setItemId(Long itemId) {
		this.itemId = itemId;
	}

	public String getItemDate() {
		return itemDate;
	}

	public void setItemDate(String itemDate) {
		this.itemDate = itemDate;
	}

	public String getItemEndTime() {
		return itemEndTime;
	}

	public void setItemEndTime(String itemTime) {
		this.itemEndTime = itemTime;
	}

	public String getItemStartTime() {
		return itemStartTime;
	}

	public void setItemStartTime(String itemTime) {
		this.itemStartTime = itemTime;
	}

	public String getItemTimeLeft() {
		return itemTimeLeft;
	}

	public void setItemTimeLeft(String itemTimeLeft) {
		this.itemTimeLeft = itemTimeLeft;
	}
	
	public String getItemDuration() {
		return itemDuration;
	}

	public void setItemDuration(String itemDuration) {
		this.itemDuration = itemDuration;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public void setItemTitle(String itemTitle) {
		this.itemTitle = itemTitle;
	}

	public String getItemDescription() {
		return itemDescription;
	}

	public void setItemDescription(String itemDescription) {
		this.itemDescription = itemDescription;
	}

	public Long getItemGroupId() {
		return itemGroupId;
	}

	public void setItemGroupId(Long itemGroupId) {
		this.itemGroupId = itemGroupId;
	}

	public Long getItemStudentId() {
		return itemStudentId;
	}

	public void setItemStudentId(Long itemStudentId) {
		this.itemStudentId = itemStudentId;
	}

	public Long getItemEventId() {
		return itemEventId;
	}

	public void setItemEventId(Long itemEventId) {
		this.itemEventId = itemEventId;
	}
	
	public Long getItemAnnotationId() {
		return itemAnnotationId;
	}

	public void setItemAnnotationId(Long itemAnnotationId) {
		this.itemAnnotationId = itemAnnotationId;
	}
	
	public String getItemAnnotationTitle() {
		return itemAnnotationTitle;
	}

	public void setItemAnnotationTitle(String itemAnnotationTitle) {
		this.itemAnnotationTitle = itemAnnotationTitle;
	}
	
	public String getItemClassroom() {
		return itemClassroom;
	}

	public void setItemClassroom(String itemClassroom) {
		this.itemClassroom = itemClassroom;
	}

	public int getItemColor() {
		return itemColor;
	}

	public void setItemColor(int itemColor) {
		this.itemColor = itemColor;
	}
	
	
	
	public Long getItemPlanningId() {
		return itemPlanningId;
	}

	public void setItemPlanningId(Long lessonPlanId) {
		this.itemPlanningId = lessonPlanId;
	}

	public static List<CalendarEventItems> convertEventsToCalendarEventList(Context context, List<Event> listEvents) {
		List<CalendarEventItems> eventItems = new ArrayList<CalendarEventItems>();

		// counter advances only for events that are added, so indices run 0, 1, 2 with no gaps
		// where events of archived groups were skipped.
		int counter = 0;
		for(Event evTemp : listEvents) {
				if(evTemp.getGroup() != null){
					if(evTemp.getGroup().isArchived()){
						// events of archived groups are skipped
					}else{
						eventItems.add(convertEventToCalendarEvent(context, counter++, evTemp));
					}
				}else{
					// Events with no group are always kept.
					eventItems.add(convertEventToCalendarEvent(context, counter++, evTemp));
				}
		}       
		
		return eventItems;
	}
	
	/**
	 * A placeholder row with index 0, no times, title or description, and colour 0; the id and
	 * other text fields keep their null defaults.
	 */
	public static CalendarEventItems empty() {
		CalendarEventItems calendarEventItems = new CalendarEventItems();
		calendarEventItems.setItemIndex(0);
		calendarEventItems.setItemStartTime(null);
		calendarEventItems.setItemEndTime(null);
		calendarEventItems.setItemTitle(null);
		calendarEventItems.setItemDescription(null);
		calendarEventItems.setItemColor(0);
		
		return calendarEventItems;
	}	
	
	private static CalendarEventItems convertEventToCalendarEvent(Context context, int index, Event event) {
		
		SimpleDateFormat sdtime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdDate = new SimpleDateFormat("yyyy-MM-dd");
		CalendarEventItems calendarEventItems = new CalendarEventItems();
		
		calendarEventItems.setItemIndex(index);
		calendarEventItems.setItemId(event.getId());
		// The formatters use the default time zone and locale. The end time is formatted before
		// any one-day shift, which does not change the HH:mm text anyway.
		calendarEventItems.setItemDate(sdDate.format(event.getStartDate()));
		calendarEventItems.setItemStartTime(sdtime.format(event.getStartDate()));
		calendarEventItems.setItemEndTime(sdtime.format(event.getEndDate()));
		// Minutes until the start, with seconds truncated, so a start 30.5 minutes away gives 30
		// and a start already past gives 0 or less; the countdown text is therefore set only for 1
		// to 59 minutes.
		int minutes = CalculateDiffMinutesBetweenStartAndNow(event);
		if(minutes > 0 && minutes < 60)
			calendarEventItems.setItemTimeLeft(String.format(context.getResources().getString(R.string.format_time_left), minutes));
		
		int hours = CalculateDiffHoursBetweenDates(event);
		minutes = CalculateDiffMinutesBetweenDates(event) % 60;
		// Hours are whole hours and minutes are the remainder: 22:30 to 00:15 on the same date is
		// first shifted to the next day, giving 105 minutes, so 1 and 45 and "1h:45m"; 120 minutes
		// gives "2h" because the remainder is 0.
		String hourMin = minutes != 0 ? String.format("%sh:%sm", hours, minutes) : String.format("%sh", hours);
		calendarEventItems.setItemDuration(hourMin);
			calendarEventItems.setItemTitle(event.getTitle());
			calendarEventItems.setItemEventId(event.getId());
			// The student id is taken only through the student group's student.
			if(event.getStudentGroup() != null){
				calendarEventItems.setItemStudentId(event.getStudentGroup().getStudent().getId());
			}
			
			if(event.getPlanning() != null){
				calendarEventItems.setItemPlanningId(event.getPlanning().getId());
			}
			
			// With group lessons, the colour and group id come from the lesson's group if it has a
			// colour, else from the event's group if that has one; if neither has a colour, the
			// colour stays 0 and the group id stays null.
			if(event.getGroupLessons() != null) {
				if (event.getGroupLessons().getGroup() != null && event.getGroupLessons().getGroup().getRGBColor() !=null) {
					int color = event.getGroupLessons().getGroup() != null ? event.getGroupLessons().getGroup().getRGBColor() : 0;
					calendarEventItems.setItemColor(color);
					calendarEventItems.setItemGroupId(event.getGroupLessons().getGroup().getId());
				} 
				else if (event.getGroup() != null && event.getGroup().getRGBColor() !=null) {
					calendarEventItems.setItemColor(event.getGroup().getRGBColor());
					calendarEventItems.setItemGroupId(event.getGroup().getId());
				}
				// The lesson's classroom wins over the group's classroom; if neither is set, the
				// classroom stays null.
				if(event.getGroupLessons().getClassroom() != null){
					calendarEventItems.setItemClassroom(event.getGroupLessons().getClassroom());
				}else if (event.getGroup() != null && event.getGroup().getClassroom() != null){
					calendarEventItems.setItemClassroom(event.getGroup().getClassroom());
				}
			}
			else {
				// With no group lessons, the event's own group sets the group id and classroom,
				// and a group without a colour gives colour 0.
				if (event.getGroup() != null) {
					if (event.getGroup().getRGBColor() != null) {
						calendarEventItems.setItemColor(event.getGroup().getRGBColor());
					}
					else
						calendarEventItems.setItemColor(0);
					calendarEventItems.setItemGroupId(event.getGroup().getId());
					if(event.getGroup().getClassroom() != null)
						calendarEventItems.setItemClassroom(event.getGroup().getClassroom());
				}
				else
					calendarEventItems.setItemColor(0);
			}

			// Only the first note is shown; its id, title and text fill the annotation fields.
			if (event.getNoteList() != null && event.getNoteList().size() > 0 ) {
				calendarEventItems.setItemAnnotationId(event.getNoteList().get(0).getId());
				calendarEventItems.setItemAnnotationTitle(event.getNoteList().get(0).getTitle());
				calendarEventItems.setItemDescription(event.getNoteList().get(0).getText());
			}
		
		return calendarEventItems;
	}

	/**
	 * Negative when the start is already past. The end shift here does not affect this result,
	 * which uses only the start.
	 */
	private static int CalculateDiffMinutesBetweenStartAndNow(Event event) {
		if (event.getEndDate().getTime() < event.getStartDate().getTime()){
			Calendar c = Calendar.getInstance();
	        c.setTime(event.getEndDate());
	        // Adding 1 to DAY_OF_WEEK moves the date on by one day, so an event from 23:00 to
	        // 01:00 becomes 2 hours long instead of negative.
	        c.add(Calendar.DAY_OF_WEEK, 1);
	        event.setEndDate(c.getTime());
		}
		
        long diff = event.getStartDate().getTime() - new Date().getTime();

        // Integer division drops leftover seconds, so 119 seconds gives 1 minute.
        long diffMinutes = diff / (1000) / 60;
		return (int) diffMinutes;
	}
	
	private static int CalculateDiffMinutesBetweenDates(Event event) {
		
		if (event.getEndDate().getTime() < event.getStartDate().getTime()){
			Calendar c = Calendar.getInstance();
	        c.setTime(event.getEndDate());
	        c.add(Calendar.DAY_OF_WEEK, 1);
	        event.setEndDate(c.getTime());
		}
		
        long diff = event.getEndDate().getTime() - event.getStartDate().getTime();

        long diffMinutes = diff / (1000) / 60;
		return (int) diffMinutes;
	}
	
	private static int CalculateDiffHoursBetweenDates(Event event) {
		if (event.getEndDate().getTime() < event.getStartDate().getTime()){
			Calendar c = Calendar.getInstance();
	        c.setTime(event.getEndDate());
	        c.add(Calendar.DAY_OF_WEEK, 1);
	        event.setEndDate(c.getTime());
		}
		
        long diff = event.getEndDate().getTime() - event.getStartDate().getTime();

        // 3,600,000 ms per hour, truncated, so 105 minutes gives 1.
        long diffHours = diff / (1000) / 3600;
		return (int) diffHours;
	}

	/**
	 * Numbering starts at the given counter, so these rows can follow on from earlier rows; no
	 * archived-group filter is applied here.
	 */
	public static List<CalendarEventItems> convertEventsCalendarDeviceToCalendarEventList(
			Context context, List<Event> listEvents, int counter) {
		List<CalendarEventItems> eventItems = new ArrayList<CalendarEventItems>();
		
		for(Event evTemp : listEvents) {
			eventItems.add(convertEventCalendarToCalendarEvent(context, counter++, evTemp));
		}       
		
		return eventItems;

	}
	
	/**
	 * Fills the same index, date, time, countdown, duration and title fields as
	 * convertEventToCalendarEvent, but no colour, group, classroom, student, planning or note
	 * data, so the colour stays 0.
	 */
	private static CalendarEventItems convertEventCalendarToCalendarEvent(Context context, int index, Event event) {
		
		SimpleDateFormat sdtime = new SimpleDateFormat("HH:mm");
		SimpleDateFormat sdDate = new SimpleDateFormat("yyyy-MM-dd");
		CalendarEventItems calendarEventItems = new CalendarEventItems();
		
		calendarEventItems.setItemIndex(index);
		calendarEventItems.setItemId(event.getId());
		calendarEventItems.setItemDate(sdDate.format(event.getStartDate()));
		calendarEventItems.setItemStartTime(sdtime.format(event.getStartDate()));
		calendarEventItems.setItemEndTime(sdtime.format(event.getEndDate()));
		int minutes = CalculateDiffMinutesBetweenStartAndNow(event);
		if(minutes > 0 && minutes < 60)
			calendarEventItems.setItemTimeLeft(String.format(context.getResources().getString(R.string.format_time_left), minutes));
		
		int hours = CalculateDiffHoursBetweenDates(event);
		minutes = CalculateDiffMinutesBetweenDates(event) % 60;
		String hourMin = minutes != 0 ? String.format("%sh:%sm", hours, minutes) : String.format("%sh", hours);
		calendarEventItems.setItemDuration(hourMin);
		calendarEventItems.setItemTitle(event.getTitle());
		calendarEventItems.setItemEventId(event.getId());
		
		return calendarEventItems;
	}
}
