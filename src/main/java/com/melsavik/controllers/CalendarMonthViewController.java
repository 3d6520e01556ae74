/*
 * Shows one month as a grid of day cells. Each cell is filled with the app's stored events and,
 * when that setting is on, with events read from the device calendar. Construction reads the week
 * settings, sets up the month cursor and the adapter, then wires the headers and arrows. Every
 * navigation path (the arrows, refresh, or a date returned to handleResult) changes the shared
 * month and calls loadEventsWithDate. That method retitles the view, refreshes the adapter's days
 * and starts a background load that refills the items list the adapter was given at setup. Cell
 * clicks open event dialogs or a day list fragment, and dialog results return through
 * handleResult.
 */
package com.melsavik.controllers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.CalendarEventItems;
import com.melsavik.adapter.CalendarMonthAdapter;
import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.additio.TodayListFragment;
import com.melsavik.custom.CustomGridView;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CalendarService.CalendarEvent;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Implements the IAdditioCalendar navigation calls and relies on mFragment and mActivity from its
 * superclass for dialogs, fragment transactions and screen metrics.
 */
public class CalendarMonthViewController extends AdditioViewController implements IAdditioCalendar {

    /**
     * Alias of this, so the anonymous listeners and the task can reach the superclass's mFragment
     * and mActivity.
     */
    private final CalendarMonthViewController self = this;

    private final int DAYS_PER_WEEK = 7;
    private final View rootView;

    private final Context mContext;

    @BindView(R.id.gridview_month)
    CustomGridView gridView;
    @BindView(butterknife.R.id.title)
    TypefaceTextView txtTitle;
    @BindView(R.id.layout_previous)
    RelativeLayout previous;
    @BindView(R.id.layout_next)
    RelativeLayout next;
    @BindView(R.id.layout_week_days)
    LinearLayout weekDays;

    private boolean startOnMonday;
    private boolean hideWeekends;
    /**
     * Seven columns, or five once init finds weekends hidden; it sets the grid's column count.
     */
    private int numWeekDays = DAYS_PER_WEEK;

    private boolean showPersonalCalendarEvents;

    /**
     * Shared month cursor: navigation changes it in place, and the title, the long-press date and
     * the grid math in prepareTask all read it.
     */
    private GregorianCalendar month;
    private CalendarMonthAdapter adapter;

    private EventDao eventDao;//Entities DAO

    /**
     * Holds one list per loaded day range, in range order; items is the list handed to the
     * adapter. events and eventsCalendar carry raw query results from the background phase to
     * onPostExecute, and eventsCalendar is filled only when personal calendar events are shown.
     */
    private final List<List<CalendarEventItems>> items = new ArrayList<>();
    private final List<List<Event>> events = new ArrayList<>();
    private final List<List<Event>> eventsCalendar = new ArrayList<>();

    public CalendarMonthViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);
        this.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflating with this as the root attaches the layout to the controller, so the bound
        // views are its children.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.controller_calendar_month, this);

        this.mContext = getContext();

        //Bind views
        ButterKnife.bind(this, rootView);

        eventDao = ((AppCommons) this.mContext.getApplicationContext()).getDaoSession().getEventDao();//Entities DAO

        // init needs the bound gridView, so it comes after binding; it must also run before
        // initializeViews, which reads hideWeekends, startOnMonday and the month that init sets.
        init();

        initializeViews();

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The screen size is read once the view is attached, through the activity's window
        // manager, and then passed to the adapter.
        getScreenDimensions();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Sizes are taken before the relayout so the listener below can tell when the new
        // configuration's layout has been applied.
        final int oldHeight = rootView.getHeight();
        final int oldWidth = rootView.getWidth();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int newHeight = rootView.getHeight();
                        int newWidth = rootView.getWidth();

                        // Recomputes once either height or width differs from its value before
                        // the change. Until then the listener stays registered and runs on every
                        // layout pass.
                        if (newHeight != oldHeight || newWidth != oldWidth) {
                            // The listener is removed first, so the recompute runs once per
                            // configuration change.
                            removeLayoutListener(rootView.getViewTreeObserver(), this);
                            getScreenDimensions();
                        }
                    }
                });
    }

    @Override
    public void movePrev() {
        // January wraps to December of the previous year, with the day set to 1. Other months
        // step back one month, with the day kept within that month's length.
        if (month.get(GregorianCalendar.MONTH) == month.getActualMinimum(GregorianCalendar.MONTH)) {
            this.month.set(month.get(GregorianCalendar.YEAR) - 1, month.getActualMaximum(GregorianCalendar.MONTH), 1);
        } else {
            this.month.add(GregorianCalendar.MONTH, -1);
        }
        loadEventsWithDate();
    }

    @Override
    public void moveNext() {
        // December wraps to January of the next year with the day set to 1. Other months use add,
        // which clamps the day, so stepping forward from the 31st of January lands on the last day
        // of February.
        if (month.get(GregorianCalendar.MONTH) == month.getActualMaximum(GregorianCalendar.MONTH)) {
            this.month.set(month.get(GregorianCalendar.YEAR) + 1, month.getActualMinimum(GregorianCalendar.MONTH), 1);
        } else {
            this.month.add(GregorianCalendar.MONTH, 1);
        }
        loadEventsWithDate();
    }

    @Override
    public void refresh() throws ViewAttachedToFragment.ViewNotAttachedToFragmentException, ViewAttachedToActivity.ViewNotAttachedToActivityException {
        super.refresh();
        // Resets the cursor to the current date, with the first-day-of-week setting reapplied,
        // before reloading.
        initializeMonthDate();
        loadEventsWithDate();
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        // Both handled codes return true whatever the result code or extras; only other codes
        // return false.
        switch (requestCode) {
            // 32 is the request code the event dialogs are opened with. An "Event" extra reloads
            // the month, and a "Group" extra opens that group's details on the back stack.
            case 32:

                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Event")) {
                            loadEventsWithDate();
                        }

                        if (data.getExtras().containsKey("Group")) {
                            Group group = (Group) data.getExtras().get("Group");

                            if (group != null) {
                                Fragment fragment = new GroupDetailsFragment();

                                Bundle bundle = new Bundle();
                                bundle.putSerializable("Group", group);
                                fragment.setArguments(bundle);

                                //add fragment to stack
                                self.mFragment.getFragmentManager().beginTransaction()
                                        .add(R.id.frame_container, fragment, Constants.TAG_GROUP_DETAILS)
                                        .addToBackStack(Constants.TAG_GROUP_DETAILS).commit();
                            }
                        }
                    }
                }
                break;

            // A "Date" extra moves the view to the month that contains that date and reloads it.
            case 38:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {

                        if (data.getExtras().containsKey("Date")) {
                            Date newDate = (Date) data.getExtras().get("Date");

                            searchDateMonth(newDate);
                        }
                        return true;
                    }
                    return true;
                }
                break;
            default:
                return false;
        }
        return true;
    }

    private void init() {

        // Any stored value other than exactly "true" leaves the option off. Hiding weekends
        // removes two columns, leaving five.
        hideWeekends = "true".equals(Settings.getHideWeekends(((AppCommons) this.mContext.getApplicationContext()).getDaoSession()).getValue());
        if (hideWeekends) {
            numWeekDays -= 2;
        }
        gridView.setNumColumns(numWeekDays);

        showPersonalCalendarEvents = "true".equals(Settings.getShowPersonalCalendarEvents(((AppCommons) this.mContext.getApplicationContext()).getDaoSession()).getValue());

        // Must be read before initializeMonthDate, which applies it as the calendar's first day of
        // the week.
        startOnMonday = "true".equals(Settings.getMondayFirstWeekDay(((AppCommons) this.mContext.getApplicationContext()).getDaoSession()).getValue());

        initializeMonthDate();
        // The adapter gets the month, the click callbacks and the shared items list, which is
        // still empty at this point.
        adapter = new CalendarMonthAdapter(mContext, month, getCalendarMonthOptionsEvents());
        adapter.setItems(items);
        gridView.setAdapter(adapter);

    }

    private void initializeMonthDate() {
        //Initialize Calendar DATE
        this.month = (GregorianCalendar) GregorianCalendar.getInstance();
        if (startOnMonday) {
            this.month.setFirstDayOfWeek(GregorianCalendar.MONDAY);
        } else {
            this.month.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
        }
    }

    private void initializeViews() {

        // The header row is treated as starting with Sunday and ending with Saturday. Hiding
        // weekends hides both ends; a Monday start rotates the labels left by one, so the first
        // label moves to the end.
        if (hideWeekends) {

            // Hide weekend headers
            weekDays.getChildAt(0).setVisibility(View.GONE);//Remove Sunday header
            weekDays.getChildAt(weekDays.getChildCount() - 1).setVisibility(View.GONE);//Remove Saturday header
        } else {
            if (startOnMonday) {// Rotate week day headers so the first one moves to the end
                String stringFirstItem = ((TypefaceTextView) weekDays.getChildAt(0)).getText().toString();
                for (int i = 0; i < weekDays.getChildCount() - 1; i++) {
                    ((TypefaceTextView) weekDays.getChildAt(i)).setText(((TypefaceTextView) weekDays.getChildAt(i + 1)).getText().toString());
                }
                ((TypefaceTextView) weekDays.getChildAt(weekDays.getChildCount() - 1)).setText(stringFirstItem);
            }
        }

        setMonthTitle();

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
    }

    private void removeLayoutListener(final ViewTreeObserver viewTreeObserver, final ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener) {
        viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    private void searchDateMonth(Date newDate) {
        // setTime replaces the whole date, day included, but keeps the cursor's first-day-of-week
        // setting.
        this.month.setTime(newDate);
        loadEventsWithDate();
    }

    /**
     * Order matters: the title and the adapter days show the new month at once, while the event
     * lists arrive later from the background task.
     */
    private void loadEventsWithDate() {


        //Update month header
        setMonthTitle();

        //Add days in month
        adapter.refreshDays(this.month);
        adapter.notifyDataSetChanged();

        //Add events in calendar
        loadMonthCalendar();

    }

    private CalendarMonthAdapter.ICalendarMonthOptionsEvents getCalendarMonthOptionsEvents() {
        CalendarMonthAdapter.ICalendarMonthOptionsEvents calendarMonthOptionsEvents = new CalendarMonthAdapter.ICalendarMonthOptionsEvents() {

            @Override
            public boolean onLongClickCell(View cell) {
                // The month cell tag holds the day number as text. A cell without it ignores the
                // long press but still consumes it.
                if (cell.getTag(R.string.events_month_cell_tag) != null) {
                    try {
                        Locale current = getResources().getConfiguration().locale;
                        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm", current);
                        SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm", current);
                        Calendar calendar = Calendar.getInstance();
                        // The new event starts one hour from now, rounded down to the hour; if
                        // that lands in the midnight hour, the minute is set to 1 instead. For
                        // example, at 13:20 the start becomes 14:00, and at 23:40 it becomes
                        // 00:01.
                        calendar.add(Calendar.HOUR, 1);
                        if (calendar.get(Calendar.HOUR_OF_DAY) > 0) {
                            calendar.set(Calendar.MINUTE, 0);
                        } else {
                            calendar.set(Calendar.MINUTE, 1);
                        }
                        Date startDate = calendar.getTime();

                        //Year and month of the displayed month
                        String invertedDate = DateFormat.format("yyyy-MM", month).toString();

                        // Builds "yyyy-MM-day HH:mm" from the shown month, the tagged day and the
                        // start time. With day tag 5 and a 14:00 start, it parses to the 5th of
                        // the shown month at 14:00, and the end becomes 15:00. If parsing fails,
                        // the error is printed and no dialog opens.
                        String date = String.format("%s %s", String.format("%s-%s", invertedDate, cell.getTag(R.string.events_month_cell_tag).toString()), hourFormat.format(startDate));

                        Date newDate = dateformat.parse(date);
                        calendar.setTime(newDate);
                        calendar.add(Calendar.HOUR, 1);

                        Event event = new Event();
                        event.setStartDate(newDate);
                        event.setEndDate(calendar.getTime());

                        //Show EventDlgFragment
                        DialogFragment eventDlgFragment = EventDlgFragment.newInstance(event);
                        // Request code 32 routes the dialog's result to the case 32 branch of
                        // handleResult.
                        eventDlgFragment.setTargetFragment(self.mFragment, 32);
                        eventDlgFragment.setShowsDialog(true);
                        eventDlgFragment.show(self.mFragment.getFragmentManager(), "addEventDlgFragment");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                //Consume the long click
                return true;
            }

            @Override
            public void onClickEvent(View cell) {

                // The tag holds the event's id as a Long, which is used to load the event from the
                // DAO.
                if (cell.getTag() != null) {
                    eventDao = ((AppCommons) CalendarMonthViewController.this.mContext.getApplicationContext()).getDaoSession().getEventDao();//Entities DAO
                    //Load the selected Event by its id
                    Event event = eventDao.load((Long) cell.getTag());

                    // Events linked to group lessons take their group id from those lessons before
                    // the dialog opens.
                    if (event.getGroupLessons() != null && event.getGroupLessons().getGroupId() != null) {
                        event.setGroupId(event.getGroupLessons().getGroupId());
                    }

                    //OPEN EVENT
                    openEventDlg(event, false);
                }

            }

            @Override
            public void onClickDay(View cell) {
                if (cell.getTag(R.string.events_day_cell_tag) != null) {

                    // The day key is passed unchanged to TodayListFragment under TAG_TODAY.
                    String dayKey = (String) cell.getTag(R.string.events_day_cell_tag);

                    TodayListFragment fragment = new TodayListFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString(Constants.TAG_TODAY, dayKey);
                    fragment.setArguments(bundle);

                    //add fragment to stack
                    self.mFragment.getFragmentManager().beginTransaction()
                            .add(R.id.frame_container, fragment, Constants.TAG_TODAY)
                            .addToBackStack(Constants.TAG_TODAY).commit();
                }

            }
        };
        return calendarMonthOptionsEvents;
    }

    private void loadMonthCalendar() {

        AdditioAsyncTask verifyAsynctask = new AdditioAsyncTask() {

            // Each pair is a shown day's midnight and the next day's midnight, in grid order;
            // doInBackground runs one query per pair.
            private final List<Pair<Date, Date>> eventDates = new ArrayList<>();
            private DaoSession mDaoSession;
            private ProgressDialog progressDialog;
            private boolean hideLessons;

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(self.mActivity, R.style.ProgressDialog);
                progressDialog.setMessage(self.mActivity.getString(com.melsavik.additio.R.string.loading));
                progressDialog.setCancelable(false);

                //only show dialog over current visible fragment
                if (self.mFragment.isVisible()) {
                    progressDialog.show();
                }

                // prepareTask runs inside onPreExecute, before doInBackground, so the ranges are
                // computed from the cursor as it is when loading starts.
                prepareTask();
            }

            private void prepareTask() {
                mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();//Get global session
                hideLessons = Settings.getHideLessons(mDaoSession).getValue().equals("true");

                // Clearing the list here empties what the adapter shows until onPostExecute
                // refills it.
                items.clear();

                GregorianCalendar firstDate = (GregorianCalendar) month.clone();
                firstDate.set(GregorianCalendar.DAY_OF_MONTH, firstDate.getActualMinimum(GregorianCalendar.DAY_OF_MONTH));

                int firstDayOfMonthOfWeek = firstDate.get(GregorianCalendar.DAY_OF_WEEK); // first day of the month

                GregorianCalendar firstDayOfWeek = (GregorianCalendar) firstDate.clone();
                // Moves to the configured first day of the week that holds the 1st. If that lands
                // after the 1st, it steps back one week, so the grid starts on or before day one.
                firstDayOfWeek.set(GregorianCalendar.DAY_OF_WEEK, firstDayOfWeek.getFirstDayOfWeek());
                if (firstDayOfWeek.getTime().after(firstDate.getTime())) {
                    firstDayOfWeek.add(GregorianCalendar.WEEK_OF_YEAR, -1);
                }
                int firstDayOfWeekOfWeek = firstDayOfWeek.get(GregorianCalendar.DAY_OF_WEEK); // first day of the full week

                GregorianCalendar lastDate = (GregorianCalendar) month.clone();
                lastDate.set(GregorianCalendar.DAY_OF_MONTH, lastDate.getActualMaximum(GregorianCalendar.DAY_OF_MONTH));

                int lastDayOfMonthOfWeek = lastDate.get(GregorianCalendar.DAY_OF_WEEK); // last day of the month

                GregorianCalendar lastDayOfWeek = (GregorianCalendar) lastDate.clone();
                lastDayOfWeek.set(GregorianCalendar.DAY_OF_WEEK, lastDayOfWeek.getFirstDayOfWeek());
                // Six days after a week's first day is its last day: Saturday for a Sunday start,
                // Sunday for a Monday start.
                lastDayOfWeek.add(GregorianCalendar.DAY_OF_YEAR, 6);
                int lastDayOfWeekOfWeek = lastDayOfWeek.get(GregorianCalendar.DAY_OF_WEEK); // last day of the full week

                // Leading and trailing days pad the month to whole weeks, and a negative gap wraps
                // by seven. With a Sunday start, a 30-day month that begins on Wednesday gets 3
                // leading days and, since it ends on Thursday, 2 trailing days, so size is 3 + 30
                // + 2 = 35, or five rows. With a Monday start, a month that begins on Sunday gives
                // 1 - 2 = -1, which wraps to 6.
                int space = firstDayOfMonthOfWeek - firstDayOfWeekOfWeek;
                if (space < 0) {
                    space += DAYS_PER_WEEK;
                }

                int size = space + month.getActualMaximum(GregorianCalendar.DAY_OF_MONTH);

                space = lastDayOfWeekOfWeek - lastDayOfMonthOfWeek;
                if (space < 0) {
                    space += DAYS_PER_WEEK;
                }

                size += space;

                GregorianCalendar loopFirstDate = (GregorianCalendar) firstDayOfWeek.clone();
                events.clear();
                eventsCalendar.clear();
                eventDates.clear();
                for (int i = 0; i < size; i++) {
                    // getCurrentDay changes the calendar it is given, so it gets a clone and
                    // loopFirstDate keeps its own time of day.
                    Date date = getCurrentDay((GregorianCalendar) loopFirstDate.clone());

                    Date loopCurrentDate;

                    // detect Saturdays and Sundays
                    Calendar currentCal = Calendar.getInstance();
                    currentCal.setTime(date);
                    int dayWeek = currentCal.get(Calendar.DAY_OF_WEEK);
                    boolean addWeek = true;

                    // A weekend start day is skipped without adding a range, and after a Friday
                    // the cursor jumps two extra days. With weekends hidden, Saturday and Sunday
                    // never get ranges.
                    if (hideWeekends && (dayWeek == Calendar.SATURDAY || dayWeek == Calendar.SUNDAY)) {
                        loopFirstDate.add(GregorianCalendar.DAY_OF_MONTH, 1);

                        addWeek = false;
                    }

                    if (addWeek) {
                        loopFirstDate.add(GregorianCalendar.DATE, 1);

                        loopCurrentDate = getCurrentDay((GregorianCalendar) loopFirstDate.clone());

                        eventDates.add(new Pair<>(date, loopCurrentDate));

                        if (hideWeekends && dayWeek == Calendar.FRIDAY) {
                            loopFirstDate.add(GregorianCalendar.DAY_OF_MONTH, 2);
                        }
                    }
                }
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                sleep(100);

                // Exactly one list is added to events per range, and it stays empty if the query
                // throws, so events keeps the order of the ranges.
                for (Pair<Date, Date> pair : eventDates) {
                    Date date = pair.first, loopCurrentDate = pair.second;

                    List<Event> eventList = new ArrayList<>();
                    try {

                        if (hideLessons) {
                            //EVENTS
                            eventList.addAll(Event.getEventListBetweenDatesWithoutGroupLessonEvents(mDaoSession, date, loopCurrentDate));
                        } else {
                            //EVENTS
                            eventList.addAll(Event.getEventListBetweenDates(mDaoSession, date, loopCurrentDate));
                        }

                        //for group archived
                        List<Event> eventListFiltered = new ArrayList<>();
                        // Events whose group is archived are dropped; events with no group are
                        // kept.
                        for (Event e : eventList) {
                            if (e.getGroup() != null) {
                                if (!e.getGroup().isArchived()) {
                                    eventListFiltered.add(e);
                                }
                            } else {
                                eventListFiltered.add(e);
                            }
                        }
                        eventList = eventListFiltered;

                        if (showPersonalCalendarEvents) {
                            //CALENDAR DEVICE
                            HashMap<String, List<CalendarEvent>> calendarDeviceEvents = CalendarService.readCalendar(mContext, self.mActivity == null ? (Activity) mContext : self.mActivity, date, loopCurrentDate);
                            List<Event> evts = new ArrayList<>();
                            for (String key : calendarDeviceEvents.keySet()) {
                                List<CalendarEvent> listEventsDrive = calendarDeviceEvents.get(key);
                                for (CalendarEvent calendarEvent : listEventsDrive) {
                                    Event event = new Event();
                                    event.setTitle(calendarEvent.getTitle());
                                    event.setStartDate(calendarEvent.getBegin());
                                    event.setEndDate(calendarEvent.getEnd());
                                    evts.add(event);
                                }
                            }
                            eventsCalendar.add(evts);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    events.add(eventList);

                }
            }

            @Override
            public void onPostExecute() {
                items.clear();
                // Builds one items entry per loaded range. Device events are appended after the
                // app's events, and the count of items already in the list is passed along.
                for (int i = 0; i < events.size(); i++) {
                    List<Event> eventList = events.get(i);
                    List<CalendarEventItems> eventItems = new ArrayList<>(CalendarEventItems.convertEventsToCalendarEventList(mContext, eventList));
                    if (showPersonalCalendarEvents && eventsCalendar.size() > i) {
                        List<Event> evts = eventsCalendar.get(i);
                        if (evts.size() > 0) {
                            eventItems.addAll(CalendarEventItems.convertEventsCalendarDeviceToCalendarEventList(mContext, evts, eventItems.size()));
                        }
                    }
                    items.add(eventItems);
                }

                adapter.setItems(items);
                adapter.notifyDataSetChanged();
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            private void sleep(long time) {
                try {
                    Thread.sleep(time);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        };

        verifyAsynctask.execute();
        if (!verifyAsynctask.isShutdown()) {
            verifyAsynctask.shutdown();
        }

    }


    /**
     * Last screen size in pixels set by getScreenDimensions; it stays zero until that runs.
     */
    public int widthScreen = 0;
    public int heightScreen = 0;

    private void getScreenDimensions() {
        DisplayMetrics dm = new DisplayMetrics();
        self.mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        heightScreen = dm.heightPixels;
        widthScreen = dm.widthPixels;
        adapter.setScreenWidth(widthScreen);
        adapter.setScreenHeight(heightScreen);
        adapter.notifyDataSetChanged();
    }

    private void setMonthTitle() {
        CharSequence dateMonth = DateFormat.format("MMMM yyyy", month);
        // The title is the full month name and the year, upper-cased with the current
        // configuration's locale.
        txtTitle.setText(dateMonth.toString().toUpperCase(getResources().getConfiguration().locale));
    }

    /**
     * Truncates to midnight by setting HOUR_OF_DAY to 0 and clearing the smaller fields. It
     * changes the given calendar and returns its time.
     */
    private Date getCurrentDay(GregorianCalendar currentData) {
        currentData.set(Calendar.HOUR_OF_DAY, 0);
        currentData.clear(Calendar.MINUTE);
        currentData.clear(Calendar.SECOND);
        currentData.clear(Calendar.MILLISECOND);
        return currentData.getTime();
    }

    /**
     * retainInstance is set only when true; the event click path passes false.
     */
    private void openEventDlg(Event event, Boolean retainInstance) {

        final DialogFragment eventDlgFragment = EventDlgFragment.newInstance(event);

        eventDlgFragment.setTargetFragment(self.mFragment, 32);

        eventDlgFragment.setShowsDialog(true);
        if (retainInstance)
            eventDlgFragment.setRetainInstance(true);

        eventDlgFragment.show(self.mFragment.getFragmentManager(), "addEventDlgFragment");

    }
}
