/*
 * Shows one week of the planner as a list of day sections. Each section lists the app's events for
 * that day and, when the setting is on, entries read from the device calendar. The anchor date in
 * week is moved by the previous and next buttons, by refresh and by a date picked in a dialog.
 * Each move snaps the anchor to the first day of its week and reloads. Loading runs as an async
 * task: a background step fills per-day event lists, and then one adapter per day is built inside
 * a sectioned adapter. Taps on items open event, annotation, group, student or planning screens,
 * and dialog results come back through handleResult to trigger a reload.
 */
package com.melsavik.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.CalendarEventItems;
import com.melsavik.adapter.CalendarPlannerAdapter;
import com.melsavik.adapter.WeekSectionRecycleViewAdapter;
import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.AnnotationDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.dialog.PlanningPreviewDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CalendarService.CalendarEvent;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Controller class to handle calendar planner view.
 */
public class CalendarPlannerViewController extends AdditioViewController implements IAdditioCalendar {

    /**
     * The title view id comes from the butterknife R class rather than the app's R class, and the
     * binding class looks it up the same way.
     */
    @BindView(butterknife.R.id.title)
    TypefaceTextView txtTitle;

    @BindView(R.id.layout_previous)
    RelativeLayout previous;

    @BindView(R.id.layout_next)
    RelativeLayout next;

    @BindView(R.id.lv_calendar_planner)
    RecyclerView listViewCalendarPlanner;

    @BindView(R.id.layout_main)
    RelativeLayout layoutMain;

    private CalendarPlannerAdapter listAdapter;
    private Resources resources;
    private NoteDao noteDao;
    private EventDao eventDao;
    private GroupDao groupDao;
    private StudentDao studentDao;
    private PlanningDao planningDao;
    private DaoSession daoSession;

    /**
     * Lets the anonymous listeners and the async task below reach this controller's inherited
     * mActivity and mFragment fields.
     */
    private final CalendarPlannerViewController self = this;

    /**
     * Replaced for each day in onPostExecute, so after a load it holds only the items of the last
     * day processed.
     */
    private ArrayList<CalendarEventItems> listItems = new ArrayList<>();

    /**
     * Anchor date of the shown week. initializeWeekDate moves it to the week's first day, and
     * loading, the title and the section headers all count days from it.
     */
    private GregorianCalendar week;

    private Locale locale;

    /**
     * One list of app events per loaded day, with index 0 as the first day of the week. It is
     * replaced in onPreExecute and filled by doInBackground.
     */
    private List<List<Event>> eventsWeek = new ArrayList<>();
    /**
     * Device calendar entries per day, indexed like eventsWeek. It is only filled while
     * showPersonalCalendarEvents is true, so it may be empty.
     */
    private List<List<Event>> eventsWeekCalendar = new ArrayList<>();


    private final View rootView;
    private final Context mContext;
    private boolean hideWeekends;
    /**
     * Layout params of layoutMain, captured in onAttachedToWindow. The field is null before the
     * view is attached, which onConfigurationChanged checks.
     */
    private LinearLayout.LayoutParams params;
    private boolean startOnMonday;
    private boolean showPersonalCalendarEvents;
    private boolean hideDaysWithoutEvents;

    private boolean hideLessons;

    /**
     * Parameterized constructor
     * @param context
     * @param attrs
     */
    public CalendarPlannerViewController(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout to the controller, so ButterKnife can
        // bind the fields from rootView. init must run before initializeViews because setWeekTitle
        // reads week, locale and resources.
        super(context, attrs);

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootView =   LayoutInflater.from(context).
                inflate(R.layout.controller_calendar_planner, this);
        mContext = getContext();

        ButterKnife.bind(this, rootView);

        init();

        initializeViews();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The main layout's width is scaled from the smallest screen width. With a value of 400, a
        // tablet gets 380, a phone in landscape gets 480 and a phone in portrait gets 400. Each
        // attach also reloads the current week.
        int smallestScreenSize = Helper.getSmallestScreenWidth(mContext);

        params = (LinearLayout.LayoutParams) layoutMain.getLayoutParams();

        if (((AppCommons) mActivity.getApplicationContext()).getIsTablet()) {
            params.width = (int)(smallestScreenSize * 0.95f);
        } else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) (smallestScreenSize * 1.20f);
            }  else {
                params.width = smallestScreenSize;
            }

        }

        layoutMain.setLayoutParams(params);

        loadEventWithDate();

    }

    @Override
    public boolean handleResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns true for the three request codes used by this view, even when the result is not
        // OK or carries no extras. Returns false for any other code.
        switch (requestCode) {
            // Event dialog
            case 32:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {

                    if (data.getExtras().containsKey("Event")) {
                        loadEventWithDate();
                    }

                    if (data.getExtras().containsKey("Group")) {
                        Group selectedGroup = (Group) data.getExtras().get("Group");

                        if (selectedGroup != null) {
                            Fragment frag = new GroupDetailsFragment();
                            Bundle args = new Bundle();
                            args.putSerializable("Group", selectedGroup);

                            frag.setArguments(args);
                            self.mFragment.getFragmentManager().beginTransaction()
                                    .add(R.id.frame_container, frag, Constants.TAG_GROUP_DETAILS)
                                    .addToBackStack(Constants.TAG_GROUP_DETAILS).commit();

                        }
                    }
                }
                break;

            // Annotation dialog
            case 37:
                if ((resultCode == Activity.RESULT_OK || resultCode == 23)
                        && data != null && data.getExtras() != null) {

                    if (data.getExtras().containsKey("Note")) {
                        loadEventWithDate();
                    }
                }
                break;
            // Date chooser
            case 38:
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    if (data.getExtras().containsKey("Date")) {
                        Date selectedDate = (Date) data.getExtras().get("Date");
                        searchDateWeek(selectedDate);
                    }
                }
                break;
            default:
                return false;
        }

        return true;
    }




    /**
     * Previous week
     */
    @Override
    public void movePrev() {
        // Shifts the anchor by exactly one week. Because the anchor already sits on the week's
        // first day, it stays aligned.
        week.add(Calendar.WEEK_OF_YEAR, -1);
        loadEventWithDate();
    }

    /**
     * Next week
     */
    @Override
    public void moveNext() {
        week.add(Calendar.WEEK_OF_YEAR, 1);
        loadEventWithDate();
    }

    /**
     * Update view.
     *
     * @throws ViewAttachedToActivity.ViewNotAttachedToActivityException
     * @throws ViewAttachedToFragment.ViewNotAttachedToFragmentException
     */
    @Override
    public void refresh() throws ViewAttachedToFragment.ViewNotAttachedToFragmentException,
            ViewAttachedToActivity.ViewNotAttachedToActivityException {

        super.refresh();

        // Resets the anchor to the current date, so a refresh jumps back to this week whichever
        // week was shown.
        week = (GregorianCalendar) GregorianCalendar.getInstance();
        initializeWeekDate();

        loadEventWithDate();
    }

    /*
    Handles configuration changes
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only phones are resized here, and landscape uses a factor of 1.5 instead of the 1.2 used
        // on attach: a smallest width of 400 gives 600. Any other orientation value leaves the
        // width as it was.
        int smallestScreenSize = Helper.getSmallestScreenWidth(mContext);


        if (!(((AppCommons) mContext.getApplicationContext()).getIsTablet()) && params != null) {

            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) (smallestScreenSize * 1.5f);
            } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                params.width = smallestScreenSize;
            }
        }

    }

    private void init() {
        // Every DAO comes from the application's shared DaoSession. The settings are read only
        // here, so a change to them is seen only by a newly built controller.
        daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        noteDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getNoteDao();
        eventDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getEventDao();
        groupDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getGroupDao();
        studentDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getStudentDao();
        planningDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getPlanningDao();
        resources = mContext.getApplicationContext().getResources();
        locale = resources.getConfiguration().locale;

        // These settings count as enabled only when the stored value is exactly the string true.
        // Anything else, including null, reads as false.
        startOnMonday = "true".equals(Settings.getMondayFirstWeekDay(((AppCommons) mContext.getApplicationContext())
                .getDaoSession()).getValue());

        showPersonalCalendarEvents = "true".equals(Settings.getShowPersonalCalendarEvents(((AppCommons) mContext.getApplicationContext())
                .getDaoSession()).getValue());

        hideDaysWithoutEvents = "true".equals(Settings.getHidePlannerDaysWithoutEvents(((AppCommons) mContext.getApplicationContext())
                .getDaoSession()).getValue());

        hideWeekends = "true".equals(Settings.getHideWeekends(((AppCommons) mContext.getApplicationContext())
                .getDaoSession()).getValue());

        hideLessons = Settings.getHideLessons(((AppCommons) mContext.getApplicationContext())
                .getDaoSession()).getValue().equals("true");

        // Starts on the current date, snapped to the start of its week.
        week = (GregorianCalendar) GregorianCalendar.getInstance();
        initializeWeekDate();
    }

    private void setBackground() {
        Drawable backgroundDrawable = Helper.getBackgroundRepeat(resources, R.drawable.background_gray);
        rootView.setBackground(backgroundDrawable);
    }

    private void initializeViews() {
        setWeekTitle();

        ((SimpleItemAnimator) listViewCalendarPlanner.getItemAnimator()).setSupportsChangeAnimations(false);

        // Vertical scrolling is turned off in the layout manager, so the list does not scroll by
        // itself.
        listViewCalendarPlanner.setLayoutManager(new LinearLayoutManager(mContext) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });

        listViewCalendarPlanner.setHasFixedSize(false);

        previous.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                movePrev();
            }
        });

        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                moveNext();
            }
        });

        setBackground();
    }

    /**
     * Searches for planning entries for a week containing the date.
     *
     * @param selectedDate begining date.
     */
    private void searchDateWeek(Date selectedDate) {
        // Snapping after setTime is needed because the selected date can be any day of the week.
        week.setTime(selectedDate);
        initializeWeekDate();
        loadEventWithDate();
    }

    private void loadEventWithDate() {
        loadWeekCalendar();
    }

    /**
     * Initialize week parameters.
     */
    private void initializeWeekDate() {
        // When weekends are hidden, Monday is forced as the first day so the five loaded days run
        // Monday to Friday. Otherwise the setting picks Monday or Sunday.
        if(!hideWeekends) {
            if (startOnMonday) {
                week.setFirstDayOfWeek(Calendar.MONDAY);
            } else {
                week.setFirstDayOfWeek(Calendar.SUNDAY);
            }
        } else {
            week.setFirstDayOfWeek(Calendar.MONDAY);
        }


        // Setting DAY_OF_WEEK to the first day moves the date back within its week: with Monday
        // first, a Wednesday becomes the Monday two days earlier. Calendar also uses the first day
        // when it computes WEEK_OF_YEAR for the title.
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
    }

    /**
     * Sets week title.
     */
    private void setWeekTitle() {
        try {
            // The end day is six days after the anchor even when weekends are hidden, so the month
            // range covers all seven days.
            Calendar endDay = (Calendar) week.clone();
            endDay.add(Calendar.DAY_OF_MONTH, 6);

            String date;


            // Two months are shown when the week crosses into another month or year. From December
            // into January the month number drops but the year rises, which the second test
            // catches. Otherwise a single month and year is shown.
            if (endDay.get(Calendar.MONTH) > week.get(Calendar.MONTH) || endDay.get(Calendar.YEAR) > week.get(Calendar.YEAR)) {
                date = String.format("%s - %s", DateFormat.format("MMMM", week).toString().toUpperCase(locale),
                        DateFormat.format("MMMM yyyy", endDay).toString().toUpperCase(locale));
            } else {
                date = DateFormat.format("MMMM yyyy", week).toString().toUpperCase(locale);
            }

            // The final title joins the month text, the localized week word and the week number.
            txtTitle.setText(String.format("%s - %s %d", date, resources.getString(R.string.group_week),
                    week.get(GregorianCalendar.WEEK_OF_YEAR)));
        } catch (Exception e) {
            // A formatting failure is reported but not rethrown, which leaves the previous title
            // in place.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            } else {
                e.printStackTrace();
            }
        }

    }

    /**
     * Loads a week.
     */
    private void loadWeekCalendar() {
        // The task resets the shared per-day lists before work starts, fills them off the UI
        // thread and rebuilds the whole list afterwards. showEditorDialog lives inside the task
        // because the item listeners created there call it.
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;

            // Cleared if the background step throws. onPostExecute then keeps the old list and
            // only updates the title and dismisses the dialog.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                eventsWeek = new ArrayList<>();
                eventsWeekCalendar = new ArrayList<>();

                progressDialog = new ProgressDialog(self.mActivity, R.style.ProgressDialog);
                progressDialog.setMessage(self.mActivity.getString(R.string.loading));
                progressDialog.setCancelable(false);

                // The loading dialog is shown only while the hosting fragment is visible, but it
                // is built either way so the later dismissal check can test it.
                if (self.mFragment.isVisible()) {
                    progressDialog.show();
                }


            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    int daysToLoad;

                    // Five days are loaded when weekends are hidden. The anchor is then a Monday,
                    // so days 0 to 4 are Monday to Friday.
                    if(hideWeekends) {
                        daysToLoad = 5;
                    } else  {
                        daysToLoad = 7;
                    }

                    // Day bounds start at midnight of the anchor. firstDay is midnight of day i
                    // and lastDay is midnight of day i+1, so each query covers one calendar day.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(week.getTime());
                    cal.set(Calendar.HOUR_OF_DAY, 0);
                    cal.clear(Calendar.MINUTE);
                    cal.clear(Calendar.SECOND);
                    cal.clear(Calendar.MILLISECOND);

                    Date firstDay;
                    Date lastDay;

                    firstDay = cal.getTime();
                    cal.add(Calendar.DAY_OF_WEEK, 1);
                    lastDay = cal.getTime();

                    for(int i = 0; i < daysToLoad; i++){
                        List<Event> eventListDay = new ArrayList<>();
                        // With hideLessons set, the query itself leaves out group lesson events.
                        if(hideLessons) {
                            eventListDay.addAll(Event.getEventListBetweenDatesWithoutGroupLessonEvents(daoSession, firstDay, lastDay));
                        } else {
                            eventListDay.addAll(Event.getEventListBetweenDates(daoSession, firstDay, lastDay));

                        }

                        List<Event> eventListDayAux = new ArrayList<>();

                        // Events of archived groups are dropped, and events with no group are
                        // kept.
                        for(Event e : eventListDay) {
                            if(e.getGroup() != null) {
                                if(!e.getGroup().isArchived()) {
                                    eventListDayAux.add(e);
                                }
                            } else {
                                eventListDayAux.add(e);
                            }
                        }

                        eventListDay = new ArrayList<>(eventListDayAux);

                        // Each kept event's cached note list is cleared and its columns are
                        // reloaded from the database, so notes edited since the last load are
                        // picked up by the later conversion.
                        for (Event event : eventListDay) {
                            event.resetNoteList();
                            eventDao.refresh(event);
                        }

                        eventsWeek.add(eventListDay);

                        if(showPersonalCalendarEvents) {

                            // When mActivity is null, the context itself is cast to Activity for
                            // the calendar read.
                            HashMap<String, List<CalendarEvent>> calendarEvents = CalendarService.readCalendar(mContext,
                                    self.mActivity == null ? (Activity) mContext : self.mActivity,
                                    firstDay,
                                    lastDay);

                            List<Event> eventListDayCalendar = new ArrayList<>();

                            // Entries from all device calendars are merged into one list of
                            // unsaved Event objects that carry only a title, a start and an end.
                            for (String calendarName : calendarEvents.keySet()) {
                                List<CalendarEvent> listEventCalendar = calendarEvents.get(calendarName);

                                for (CalendarEvent calendarEvent : listEventCalendar) {
                                    Event event = new Event();
                                    event.setTitle(calendarEvent.getTitle());
                                    event.setStartDate(calendarEvent.getBegin());
                                    event.setEndDate(calendarEvent.getEnd());

                                    eventListDayCalendar.add(event);
                                }
                            }

                            eventsWeekCalendar.add(eventListDayCalendar);
                        }


                        // Slides the one-day window forward: the old lastDay becomes the new
                        // firstDay.
                        firstDay = cal.getTime();
                        cal.add(Calendar.DAY_OF_WEEK, 1);
                        lastDay = cal.getTime();
                    }

                } catch (Exception e) {
                    // Any failure stops loading for the remaining days. The lists filled so far
                    // are not shown because the flag is cleared.
                    e.printStackTrace();
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                setWeekTitle();

                if(mSavedWithoutErrors) {

                    if(eventsWeek != null && eventsWeek.size() > 0) {
                        // A fresh sectioned adapter is built for each load, with one section per
                        // shown day.
                        WeekSectionRecycleViewAdapter mSectionedWeekAdapter = new WeekSectionRecycleViewAdapter(mContext, R.layout.list_header_week);

                        // A second calendar walks the days in step with index i to produce each
                        // section's header date. It advances even for omitted days, so each header
                        // stays matched to its events.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(week.getTime());
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.clear(Calendar.MINUTE);
                        cal.clear(Calendar.SECOND);
                        cal.clear(Calendar.MILLISECOND);

                        Date event;
                        event = cal.getTime();

                        for (int i = 0; i < eventsWeek.size(); i++) {
                            List<Event> eventListDay = new ArrayList<>();
                            listItems = new ArrayList<>();
                            eventListDay = eventsWeek.get(i);

                            List<Event> eventListDayCalendar;

                            // Device entries are looked up only when that day's list exists, since
                            // eventsWeekCalendar may be shorter or empty.
                            if(showPersonalCalendarEvents && eventsWeekCalendar.size() > i) {
                                eventListDayCalendar = eventsWeekCalendar.get(i);
                            } else {
                                eventListDayCalendar = new ArrayList<>();
                            }

                            boolean omitDay = false;

                            if(eventListDay.size() > 0 || eventListDayCalendar.size() > 0) {

                                List<CalendarEventItems> calendarEventsList = CalendarEventItems.convertEventsToCalendarEventList(mContext, eventListDay);
                                listItems.addAll(calendarEventsList);

                                if(showPersonalCalendarEvents) {
                                    // The converter is given the number of app events already in
                                    // the list for that day.
                                    List<CalendarEventItems> calendarEventsListFromCalendar = CalendarEventItems.convertEventsCalendarDeviceToCalendarEventList(mContext, eventListDayCalendar, eventListDay.size());

                                    listItems.addAll(calendarEventsListFromCalendar);
                                }


                                // Items tied to a student get the student's full name appended: a
                                // title Exam becomes Exam followed by a dash and the name.
                                for (CalendarEventItems item : listItems) {
                                    if (item.getItemStudentId() != null) {
                                        Student st = studentDao.load(item.getItemStudentId());

                                        item.setItemTitle(String.format("%s - %s", item.getItemTitle(),
                                                st.getFullName(((AppCommons) mContext.getApplicationContext()).getDaoSession())));
                                    }
                                }
                            } else {
                                // An empty day either disappears or shows a single placeholder
                                // item, depending on hideDaysWithoutEvents.
                                if(hideDaysWithoutEvents) {
                                    omitDay = true;
                                } else {
                                    listItems.add(CalendarEventItems.empty());
                                }
                            }

                            if(!omitDay) {
                                // Each shown day gets its own CalendarPlannerAdapter, whose
                                // callbacks route item taps to dialogs and fragments.
                                listAdapter = new CalendarPlannerAdapter(mContext,
                                        listItems,
                                        R.layout.list_item_planner,
                                        false,
                                        new CalendarPlannerAdapter.ICalendarPlannerOptionsEvents() {
                                            @Override
                                            public void onClickCalendar(View view, CalendarEventItems calendarEventItems) {
                                                // Opens the event dialog in edit mode, and its
                                                // result returns through request code 32.
                                                Event tmp = eventDao.load(calendarEventItems.getItemEventId());
                                                openEventDlg(tmp, true);
                                            }

                                            @Override
                                            public void onClickAnnotation(View view, CalendarEventItems calendarEventItems) {
                                                // An existing annotation is edited when the item
                                                // carries its id and it still loads. Otherwise a new
                                                // note is linked to the item's event and group
                                                // before the editor opens.
                                                Note note = null;
                                                if (calendarEventItems.getItemAnnotationId() != null) {
                                                    note = noteDao.load(calendarEventItems.getItemAnnotationId());
                                                }

                                                if (note == null) {
                                                    note = new Note();
                                                    Event event = eventDao.load(calendarEventItems.getItemEventId());
                                                    if (event != null) {
                                                        note.setEvent(event);
                                                    }
                                                    Group group = groupDao.load(calendarEventItems.getItemGroupId());
                                                    if (group != null) {
                                                        note.setGroup(group);
                                                    }
                                                    note.setEvent(event);
                                                }

                                                showEditorDialog(note);
                                            }

                                            @Override
                                            public void onClickGroup(View view, CalendarEventItems calendarEventItems) {
                                                GroupDetailsFragment groupFragment = new GroupDetailsFragment();
                                                Group groupSelected = null;

                                                // The group is picked from all loaded groups by the
                                                // item's group id.
                                                List<Group> groupList = groupDao.loadAll();
                                                groupSelected = Group.getEntityFromIterableById(groupList, calendarEventItems.getItemGroupId());

                                                Bundle args = new Bundle();
                                                args.putSerializable("Group", groupSelected);

                                                groupFragment.setArguments(args);
                                                self.mFragment.getFragmentManager().beginTransaction()
                                                        .add(R.id.frame_container, groupFragment, "Group")
                                                        .addToBackStack("Group").commit();
                                            }

                                            @Override
                                            public void onClickPlanning(View view, CalendarEventItems calendarEventItems) {
                                                // Shows the planning preview dialog for the item's
                                                // planning.
                                                Planning plan = planningDao.load(calendarEventItems.getItemPlanningId());
                                                PlanningPreviewDlgFragment.newInstance(plan).show(self.mFragment.getFragmentManager(), "PlanningPreviewDlgFragment");
                                            }

                                            @Override
                                            public void onClickStudent(View view, CalendarEventItems calendarEventItems) {
                                                // Opens group details with both the group and the
                                                // student passed as arguments.
                                                GroupDetailsFragment studentFragment = new GroupDetailsFragment();
                                                Group grp = groupDao.load(calendarEventItems.getItemGroupId());
                                                Student stu = studentDao.load(calendarEventItems.getItemStudentId());

                                                Bundle args = new Bundle();
                                                args.putSerializable("Group", grp);
                                                args.putSerializable("Student", stu);

                                                studentFragment.setArguments(args);
                                                self.mFragment.getFragmentManager().beginTransaction()
                                                        .add(R.id.frame_container, studentFragment, "Group")
                                                        .addToBackStack("Group").commit();
                                            }
                                        });
                                // The section header is the day's date formatted with the
                                // localized format_planner pattern, with its first letter
                                // upper-cased.
                                mSectionedWeekAdapter.addSection(Helper.setUpperCaseFirstChar(new SimpleDateFormat(self.mActivity.getString(R.string.format_planner),
                                        locale).format(event)), listAdapter);
                                // The sectioned adapter is set again after each section is added.
                                listViewCalendarPlanner.setAdapter(mSectionedWeekAdapter);
                                listAdapter.notifyDataSetChanged();
                            }

                            cal.add(Calendar.DAY_OF_WEEK, 1);
                            event = cal.getTime();
                        }
                    }
                }




                // Dismissal is posted to the list's message queue, so it runs after the work
                // queued during this pass, and only if the dialog is showing.
                listViewCalendarPlanner.post(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }


            private void showEditorDialog(Note note) {
                // The annotation editor is retained and targets request code 37, which
                // handleResult reloads on.
                DialogFragment fragment = AnnotationDlgFragment.newInstance(note, true, true);
                fragment.setTargetFragment(self.mFragment, 37);
                fragment.setRetainInstance(true);
                fragment.setShowsDialog(true);
                fragment.show(self.mFragment.getFragmentManager(), "annotationsDlgFragment");
            }
        };

        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Opens the event dialog for the given event.
     */
    private void openEventDlg(Event event, Boolean editMode) {
        // Request code 32 routes the dialog result to handleResult. Only edit mode retains the
        // dialog fragment across configuration changes.
        DialogFragment fragment = EventDlgFragment.newInstance(event);
        fragment.setTargetFragment(self.mFragment, 32);
        fragment.setShowsDialog(true);
        if (editMode) {
            fragment.setRetainInstance(true);
        }
        fragment.show(self.mFragment.getFragmentManager(), "addEventDlgFragment");
    }
}
