/*
 * Shows a week of events in a WeekView and keeps a title with the month and week number in step
 * with it. mCalendar holds the shown week: the previous and next buttons move it by one week and
 * call searchDateWeek, which snaps it to the first day of the week, hands it to the WeekView and
 * rebuilds the title. The WeekView asks onMonthChange for events; that method merges database
 * events with device calendar events when the matching setting is on. onStart has to call
 * initWeekView before the first searchDateWeek, because the first day of the week set there
 * decides where a date snaps to. Clicks on stored events open the edit dialog through the parent
 * TimetableFragment.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.custom.WeekView;
import com.melsavik.custom.WeekViewEvent;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.CalendarService.CalendarEvent;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.ViewHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Fragment showing the calendar events of a week.
 *
 */

public class CalendarWeekPager extends AdditioFragment implements WeekView.WeekChangeListener,
        WeekView.EventClickListener, WeekView.MonthChangeListener {

    /**
     * Used in onEventClick to reach the parent fragment from inside the listener method.
     */
    private final CalendarWeekPager self = this;
    /**
     * Anchor date of the shown week; created in onCreate, moved by the buttons and searchDateWeek,
     * and its first day of week is set by initWeekView.
     */
    private Calendar mCalendar;

    private EventDao eventDao;
    private DaoSession daoSession;

    /**
     * Taken from the container in onCreateView and used later for resources and for reaching the
     * AppCommons application.
     */
    private Context context;


    @BindView(R.id.weekView)
    WeekView mWeekView;
    @BindView(R.id.layout_previous)
    RelativeLayout previous;
    @BindView(R.id.layout_next)
    RelativeLayout next;
    @BindView(R.id.title)
    TypefaceTextView txtTitle;

    public static CalendarWeekPager newInstance() {
        return new CalendarWeekPager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts at the current moment, so the first week shown by onStart is the current one.
        mCalendar = Calendar.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = container.getContext();

        View rootView = inflater.inflate(R.layout.pager_calendar_week, container, false);

        // The application object must be an AppCommons; both DAO fields come from its DaoSession.
        AppCommons application = (AppCommons) this.context.getApplicationContext();
        eventDao = application.getDaoSession().getEventDao();
        daoSession = application.getDaoSession();

        ButterKnife.bind(this, rootView);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calendar.add on WEEK_OF_YEAR carries over year ends, so going back from the
                // first week of a year lands in the last week of the previous year.
                mCalendar.add(Calendar.WEEK_OF_YEAR, -1);
                searchDateWeek(mCalendar.getTime());
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCalendar.add(Calendar.WEEK_OF_YEAR, 1);
                searchDateWeek(mCalendar.getTime());
            }
        });


        return rootView;
    }

    /**
     * Only a successful result for request code 32 that carries an "Event" extra triggers a
     * reload; every other result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 32: event dialog result
        if (requestCode == 32) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("Event")) {

                    refreshWeek();

                }
            }
        }
    }

    /**
     * newMonth is 1-based, since it is stored as newMonth - 1. Only hour and minute are reset, so
     * the range runs from the current day of month, second and millisecond in the requested month
     * to the same point one month later; with newMonth 12, endTime's MONTH becomes 12, which the
     * lenient Calendar rolls into January of the next year.
     */
    @Override
    public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {

        // Populate the week view with some events.
        List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

        List<Event> eventsInWeek = new ArrayList<Event>();


        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.MONTH, newMonth - 1);
        startTime.set(Calendar.YEAR, newYear);
        Calendar endTime = (Calendar) startTime.clone();
        endTime.set(Calendar.MONTH, newMonth);


        Date startDate = startTime.getTime();
        Date endDate = endTime.getTime();

        eventsInWeek.addAll(Event.getEventListBetweenDates(daoSession, startDate, endDate));

        for (Event event : eventsInWeek) {
            // Clearing the cached note list and refreshing the entity makes getNoteList below read
            // the current notes rather than a stale list.
            event.resetNoteList();
            eventDao.refresh(event);
            Calendar startEvent = Calendar.getInstance();
            // Set date
            startEvent.setTime(event.getStartDate());

            Calendar endEvent = (Calendar) startEvent.clone();
            endEvent.setTime(event.getEndDate());

            // The classroom comes from the event's group lessons first and falls back to the
            // group's classroom only when that is missing or empty.
            String classroom = "";
            Boolean share = false;
            if (event.getGroupLessons() != null && event.getGroupLessons().getClassroom() != null) {
                classroom = event.getGroupLessons().getClassroom();
            }
            // The share flag is true when the event has at least one note.
            share = event.getNoteList().size() > 0 ? true : false;
            if (classroom == null || classroom.isEmpty()) {
                if (event.getGroup() != null && event.getGroup().getClassroom() != null) {
                    classroom = event.getGroup().getClassroom();
                }
            }
            int color = ContextCompat.getColor(context, R.color.textcolor_medium_gray);
            boolean isArchived = false;
            String title = "";
            if (event.getGroup() != null) {
                isArchived = event.getGroup().isArchived();
                title = event.getTitle();
                // Group colours are stored without the leading '#', which is added for
                // Color.parseColor; a value it cannot parse throws IllegalArgumentException.
                if (event.getGroup().getColor() != null && !event.getGroup().getColor().isEmpty()) {
                    color = Color.parseColor('#' + event.getGroup().getColor());
                }
            } else {
                title = event.getTitle();
            }

            WeekViewEvent weekViewEvent = new WeekViewEvent(event.getId(), title, startEvent, endEvent, classroom, share);
            weekViewEvent.setColor(color);
            weekViewEvent.setId(event.getId());
            // Events of archived groups are left out, while events with no group are always added.
            if (!isArchived)
                events.add(weekViewEvent);
        }

        // add calendar events
        // Read settings of the application:
        if ("true".equals(Settings.getShowPersonalCalendarEvents(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue())) {
            // Get the events of all the enabled calendars of the device
            HashMap<String, List<CalendarEvent>> calendarsList = CalendarService.readCalendar(context, getActivity(), startDate, endDate);
            // Add the events of every calendar of the device
            for (String calendarName : calendarsList.keySet()) {
                for (CalendarEvent calendarEvent : calendarsList.get(calendarName)) {

                    Calendar startEvent = Calendar.getInstance();
                    // Set date
                    startEvent.setTime(calendarEvent.getBegin());

                    Calendar endEvent = (Calendar) startEvent.clone();
                    endEvent.setTime(calendarEvent.getEnd());

                    // Device events end up with id 0, which onEventClick treats as not clickable
                    // because it only opens ids above zero.
                    WeekViewEvent weekViewEvent = new WeekViewEvent(-1L, calendarEvent.getTitle(), startEvent, endEvent, "", Boolean.valueOf(false));
                    weekViewEvent.setColor(context.getResources().getColor(R.color.textcolor_medium_gray));
                    weekViewEvent.setId(0L);
                    weekViewEvent.setClassroom("");
                    // Add event.
                    events.add(weekViewEvent);
                }
            }
        }
        return events;
    }

    @Override
    public void onWeekChange(Calendar start) {
        // Set title.
        Calendar end = (Calendar) start.clone();
        // Adding 6 days gives the last day of a 7-day week, even when weekends are hidden.
        end.add(Calendar.DAY_OF_MONTH, 6);


        final SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy", getResources().getConfiguration().locale);

        // One month is shown when the week stays in the start month and year; a week from December
        // into January has end month 0, below 11, but a larger end year, so both months are shown,
        // as is a week running past the end of any month.
        String date = end.get(Calendar.MONTH) <= start.get(Calendar.MONTH) && end.get(Calendar.YEAR) <= start.get(Calendar.YEAR)
                ? sdf.format(start.getTime()).toUpperCase(getResources().getConfiguration().locale)
                : String.format("%s - %s", sdf.format(start.getTime()).toUpperCase(getResources().getConfiguration().locale),
                sdf.format(end.getTime()).toUpperCase(getResources().getConfiguration().locale));

        // The week number comes from the start date and depends on the calendar's first day of
        // week and locale rules.
        txtTitle.setText(String.format("%s - %s %d", date, context.getString(R.string.group_week), start.get(Calendar.WEEK_OF_YEAR)));
        ViewHelper.textViewFadingAnimation(txtTitle, 600L);
    }

    @Override
    public void onEventClick(WeekViewEvent event, RectF eventRect) {
        if (event != null) {
            // Only positive ids belong to stored events; device calendar events carry 0 and are
            // ignored.
            if (event.getId() > 0) {
                Event eventSelected = null;
                AppCommons application = (AppCommons) context.getApplicationContext();
                eventDao = application.getDaoSession().getEventDao();
                eventSelected = eventDao.load(event.getId());
                if (eventSelected != null) {
                    // When the event belongs to group lessons, their group id is copied onto the
                    // event before the edit dialog opens.
                    if (eventSelected.getGroupLessons() != null && eventSelected.getGroupLessons().getGroupId() != null)
                        eventSelected.setGroupId(eventSelected.getGroupLessons().getGroupId());
                    // Open the custom dialog with that built event to edit
                    ((TimetableFragment) self.getParentFragment()).openEventDlg(eventSelected);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Listeners, visible days and first day of week must be in place before searchDateWeek
        // snaps the date, or the week would start on the wrong day.
        initWeekView();

        searchDateWeek(mCalendar.getTime());
        mWeekView.goToCurrentTime();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Show the selected week again after the configuration change

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                searchDateWeek(mCalendar.getTime());
            }
        }, 100);
    }


    protected void searchDateWeek(Date d) {
        if (mCalendar != null) {
            mCalendar.setTime(d);
            // Setting DAY_OF_WEEK to the first day moves the date back to the start of its week;
            // with Monday first, a Thursday becomes the Monday three days before.
            mCalendar.set(Calendar.DAY_OF_WEEK, mCalendar.getFirstDayOfWeek());
            mWeekView.setStartDate(mCalendar);
            onWeekChange(mCalendar);
        }
    }

    /**
     * When the week view is not bound yet, initWeekView runs first and the null check is repeated
     * before reloading.
     */
    public void refreshWeek() {
        if (mWeekView != null) {
            mWeekView.refreshEvents();
        } else {
            initWeekView();
            if (mWeekView != null)
                mWeekView.refreshEvents();
        }
    }

    private void initWeekView() {
        if (mWeekView != null) {
            mWeekView.setOnEventClickListener(this);
            mWeekView.setMonthChangeListener(this);
            mWeekView.setWeekChangeListener(this);
        }

        int numberOfVisibleDays = 7;

        //determine the first day depending on the settings
        String hideWeekends = Settings.getHideWeekends(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue();
        // Hiding weekends always shows 5 days with Monday first; otherwise 7 days are shown,
        // starting Monday or Sunday according to the second setting.
        if ("true".equals(hideWeekends)) {
            numberOfVisibleDays = 5;
            mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
        } else {
            String mondayFirstWeekDay = Settings.getMondayFirstWeekDay(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue();
            if ("true".equals(mondayFirstWeekDay)) {
                mCalendar.setFirstDayOfWeek(Calendar.MONDAY);
            } else {
                mCalendar.setFirstDayOfWeek(Calendar.SUNDAY);
            }
        }
        if (mWeekView != null) {
            mWeekView.setNumberOfVisibleDays(numberOfVisibleDays);
        }
    }
}
