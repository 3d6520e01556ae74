/*
 * Shows one week of group planning as seven side-by-side columns, each a RecyclerView that lists
 * that day's diary notes followed by its events in start-time order. The shown week lives in
 * currentWeek, anchored at midnight on its first day. Navigation, dialog results and refresh
 * change it or reload it through reloadWeek, which sets the titles and starts a background load.
 * The load fills per-day lists and a has-data flag for each day. drawColumnDaysWithEvents then
 * sizes the columns from the width measured by a global-layout listener and attaches a new adapter
 * to every column. While a load or draw is running, the loadingData flag makes week navigation do
 * nothing.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.adapter.PlanningListItem;
import com.melsavik.additio.GroupDetailsFragment;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.AnnotationDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.helper.ScrollManager;
import com.melsavik.helper.ScrollNotifier;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.Settings;
import com.melsavik.widgets.DiaryNoteDeprecatedView;
import com.melsavik.widgets.PlanningView;
import com.melsavik.widgets.PlanningViewBase;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.annotation.Nullable;

public class PlanningWeekViewController extends AdditioViewController {

    /**
     * Holds this controller so the anonymous listeners and callbacks below can reach the inherited
     * mFragment and mActivity fields.
     */
    private final PlanningWeekViewController self;
    /**
     * Number of day columns. Every per-day list, label list and loop in this class is indexed from
     * 0 to 6, starting at the week's first day.
     */
    private final int DaysOfWeek = 7;
    /**
     * One event list per day, filled in day order by the load task. Its size is used as the "data
     * has been loaded" test before any drawing.
     */
    private final List<List<Event>> dataDayEvents = new ArrayList<>();
    private final List<List<Note>> dataDayDiaryNotes = new ArrayList<>();
    /**
     * Starts as seven false entries so each day index already exists before the first load. Every
     * load clears it and appends exactly seven new flags.
     */
    private final List<Boolean> dataDayWithData = new ArrayList<>(Arrays.asList(false, false, false, false, false, false, false));
    private final Context mContext;
    private final View rootView;
    @BindView(R.id.arrow_previous)
    ViewGroup previous;
    @BindView(R.id.arrow_next)
    ViewGroup next;
    @BindViews({R.id.tv_weekday1, R.id.tv_weekday2, R.id.tv_weekday3, R.id.tv_weekday4, R.id.tv_weekday5, R.id.tv_weekday6, R.id.tv_weekday7})
    List<TextView> planningLabelWeekdays;
    @BindViews({R.id.tv_day1, R.id.tv_day2, R.id.tv_day3, R.id.tv_day4, R.id.tv_day5, R.id.tv_day6, R.id.tv_day7})
    List<TextView> planningLabelDates;
    @BindView(R.id.layout_week_content_view)
    View layoutWeekContentView;
    @BindViews({R.id.ll_weekday1, R.id.ll_weekday2, R.id.ll_weekday3, R.id.ll_weekday4, R.id.ll_weekday5, R.id.ll_weekday6, R.id.ll_weekday7})
    List<RecyclerView> weekdayColumns;
    @BindViews({R.id.planning_weekday_header1, R.id.planning_weekday_header2, R.id.planning_weekday_header3,
            R.id.planning_weekday_header4, R.id.planning_weekday_header5, R.id.planning_weekday_header6, R.id.planning_weekday_header7})
    List<LinearLayout> planningWeekdayHeaders;
    /**
     * The last two columns and their headers. Hiding weekends also forces the week to start on
     * Monday, so these two are always Saturday and Sunday when they get hidden.
     */
    @BindViews({R.id.ll_weekday6, R.id.ll_weekday7, R.id.planning_weekday_header6, R.id.planning_weekday_header7})
    List<View> weekendViews;
    @BindViews({R.id.btn_planning_add_event1, R.id.btn_planning_add_event2, R.id.btn_planning_add_event3, R.id.btn_planning_add_event4,
            R.id.btn_planning_add_event5, R.id.btn_planning_add_event6, R.id.btn_planning_add_event7,})
    List<ImageView> planningAddEventButtons;
    /**
     * Looked up by id rather than bound, and checked for null in setupScrolling, so the layout may
     * leave out either scroll view.
     */
    ScrollNotifier horizScrollView;
    ScrollNotifier horizScrollViewHeader;
    @BindView(R.id.layout_header)
    View navigationHeader;
    /**
     * First day of the shown week at 00:00. Navigation shifts it by whole weeks, which keeps it on
     * the same weekday.
     */
    private GregorianCalendar currentWeek;
    private boolean isReadOnly;
    private DaoSession daoSession;
    @BindView(R.id.title)
    TypefaceTextView tvTitle;
    private boolean hideWeekends;
    private boolean startOnMonday;
    private Group mGroup = null;
    /**
     * Stays -1 until the first matching layout pass records the real width. Drawing is skipped
     * while it is negative.
     */
    private int viewWidth = -1;
    /**
     * True while a load or draw is in progress. Week navigation and moveToDate return early while
     * it is set.
     */
    private boolean loadingData = false;
    private boolean isTablet = false;

    public PlanningWeekViewController(Context context, AttributeSet attrs) {
        super(context, attrs);

        self = this;

        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Inflating with this as the parent attaches the layout to the controller, so rootView is
        // this view and the bindings below resolve against it.
        rootView = LayoutInflater.from(context).inflate(R.layout.controller_planning_week, this);

        mContext = getContext();
        // Must run after the inflate, because the bound ids exist only in the inflated layout.
        ButterKnife.bind(this, rootView);

        horizScrollView = rootView.findViewById(R.id.horiz_scrollview_planning_week);
        horizScrollViewHeader = rootView.findViewById(R.id.horiz_scrollview_planning_week_header);

        // init reads the settings, sets the calendar, prepares the views and arms the width
        // listener, but it loads no data. The first load comes from refresh or from a dialog
        // result.
        init();
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        // The size is captured before the new layout is applied. The listener then waits for a
        // pass where both dimensions differ from these values.
        int oldHeight = rootView.getHeight();
        int oldWidth = rootView.getWidth();

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener stays registered on passes where only one dimension changed, or
                // none did, so it keeps waiting until width and height both differ from the
                // captured values.
                if (rootView.getHeight() != oldHeight && rootView.getWidth() != oldWidth) {
                    // Removing the listener here means each call to onConfigurationChanged records
                    // the width only once.
                    removeLayoutListener(rootView.getViewTreeObserver(), this);
                    viewWidth = rootView.getWidth();

                    // Columns are redrawn with the new width only if a load has already filled
                    // dataDayEvents. Otherwise the next load will draw them itself.
                    if (viewWidth >= 0 && dataDayEvents.size() > 0) {
                        drawColumnDaysWithEvents();
                    }
                }
            }
        });

        super.onConfigurationChanged(configuration);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    /**
     * Ignored while loading, so a quick second tap cannot move the week while the previous week's
     * results are still being applied.
     */
    protected void setNextWeek() {
        if (loadingData) {
            return;
        }

        currentWeek.add(Calendar.WEEK_OF_YEAR, 1);
        reloadWeek();
    }

    protected void setPreviousWeek() {
        if (loadingData) {
            return;
        }

        currentWeek.add(Calendar.WEEK_OF_YEAR, -1);
        reloadWeek();
    }

    /**
     * A role value of 3 makes the view read-only, and a null role does not. The views are rebuilt
     * because the add buttons and the header depend on the group and on that flag. No reload is
     * started here.
     */
    public void setGroup(Group group) {
        mGroup = group;
        isReadOnly = mGroup.getRole() != null && mGroup.getRole() == 3;
        initializeViews();
    }

    public void init() {
        isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();
        tvTitle = rootView.findViewById(R.id.title);
        daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        // Each setting counts as enabled only when its stored value is exactly the string "true".
        hideWeekends = "true".equals(Settings.getHideWeekends(daoSession).getValue());
        startOnMonday = "true".equals(Settings.getMondayFirstWeekDay(daoSession).getValue());

        initCalendar();
        initializeViews();
        // A null configuration just arms the layout listener, so the first real layout pass
        // records viewWidth.
        onConfigurationChanged(null);
    }

    @Override
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 32:
            case 112:
                if (resultCode == Activity.RESULT_OK) {
                    // With a "Group" extra, the result opens the group's details screen instead of
                    // reloading this week.
                    if (data.hasExtra("Group")) {
                        Group group;
                        // Without a group of its own, the controller reloads the serialized group
                        // by id through its DAO, rather than using the deserialized copy as it is.
                        if (mGroup == null) {
                            group = (Group) data.getSerializableExtra("Group");
                            group = new Group().getDao(mContext).load(group.getId());
                        } else {
                            group = mGroup;
                        }
                        GroupDetailsFragment groupDetailsFragment = new GroupDetailsFragment();

                        Bundle bundle = new Bundle();
                        bundle.putSerializable("Group", group);
                        groupDetailsFragment.setArguments(bundle);

                        // Adds the details fragment on top of the current content and puts it on
                        // the back stack, so pressing back returns here.
                        mFragment.getFragmentManager()
                                .beginTransaction()
                                .add(R.id.frame_container, groupDetailsFragment, "Group")
                                .addToBackStack("Group")
                                .commit();
                    } else {
                        reloadWeek();
                    }
                }

                return true;
            case 37:
            case 114:
            case 120:
                if (resultCode == Activity.RESULT_OK) {
                    reloadWeek();
                }

                return true;
            // The chosen date is moved to 10:00:00 on the same day before moveToDate walks the
            // week to it.
            case 72:
                if (resultCode == Activity.RESULT_OK) {
                    Date date = (Date) data.getSerializableExtra("Date");

                    date.setHours(10);
                    date.setMinutes(0);
                    date.setSeconds(0);

                    moveToDate(date);
                }

                return true;
            case 142:
                // Reloads for a normal OK and also for result code 23.
                if (resultCode == Activity.RESULT_OK || resultCode == 23) {
                    reloadWeek();
                }

                return true;
            // Reloads the data only. The titles stay as they are, because the week itself has not
            // changed.
            case 113:
                if (resultCode == Activity.RESULT_OK) {
                    loadWeekEvents();
                }

                return true;
            // Redraws from the data already loaded, without querying again.
            case 121:
                if (resultCode == Activity.RESULT_OK) {
                    drawColumnDaysWithEvents();
                }

                return true;
            case 122:
                if (resultCode == Activity.RESULT_OK) {
                    setPreviousWeek();
                }

                return true;
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    setNextWeek();
                }

                return true;
            // Unknown request codes are left for other handlers.
            default:
                return false;
        }
    }

    @Override
    public void refresh() throws ViewAttachedToActivity.ViewNotAttachedToActivityException, ViewAttachedToFragment.ViewNotAttachedToFragmentException {
        super.refresh();
        initCalendar();
        reloadWeek();
    }

    /**
     * Titles are set before the load starts, so the labels and the add-button date tags already
     * belong to the new week when the columns are filled.
     */
    public void reloadWeek() {
        setWeekTitles();
        loadWeekEvents();
    }

    /**
     * Builds "<months> - <week label> <week number>". The month part is one month when the week
     * ends in its start month and year. Otherwise it is a range such as "DECEMBER - JANUARY <end
     * year>", where the end month index 0 is not above 11 but its year is, so the else branch is
     * taken.
     */
    public String getWeekTitle(Context context) {
        Calendar toDate = (Calendar) currentWeek.clone();
        toDate.add(Calendar.DAY_OF_MONTH, 6);

        String dateRangeStr;
        // The year test matters at year end: for a week that starts in December and ends in
        // January, the month test alone would pass, because 0 <= 11.
        if (toDate.get(Calendar.MONTH) <= currentWeek.get(Calendar.MONTH) && toDate.get(Calendar.YEAR) <= currentWeek.get(Calendar.YEAR)) {
            dateRangeStr = DateFormat.format("MMMM yyyy", currentWeek).toString().toUpperCase(context.getResources().getConfiguration().locale);
        } else {
            dateRangeStr = String.format("%s - %s",
                    DateFormat.format("MMMM", currentWeek).toString().toUpperCase(context.getResources().getConfiguration().locale),
                    DateFormat.format("MMMM yyyy", toDate).toString().toUpperCase(context.getResources().getConfiguration().locale));
        }

        // The week number comes from currentWeek's own calendar fields, so it follows that
        // calendar's week-numbering rules.
        return String.format("%s - %s %d",
                dateRangeStr,
                context.getString(R.string.group_week),
                currentWeek.get(Calendar.WEEK_OF_YEAR));
    }

    /**
     * Moves the week one step at a time toward the date, calling itself after each step, until the
     * date falls in [currentWeek, currentWeek + 1 week). Then it reloads once. A date three weeks
     * ahead gives three forward steps and a single reload.
     */
    private void moveToDate(Date date) {
        if (loadingData) {
            return;
        }

        Calendar toDate = (GregorianCalendar) currentWeek.clone();
        toDate.add(Calendar.WEEK_OF_YEAR, 1);

        Date fromDateDate = currentWeek.getTime();
        Date toDateDate = toDate.getTime();

        // The start of the week is included and the end is excluded, so midnight that begins the
        // next week belongs to the next week.
        if (date.compareTo(fromDateDate) >= 0 && date.before(toDateDate)) {
            reloadWeek();
        } else if (currentWeek.getTime().after(date)) {
            currentWeek.add(Calendar.WEEK_OF_YEAR, -1);
            moveToDate(date);
        } else {
            currentWeek.add(Calendar.WEEK_OF_YEAR, 1);
            moveToDate(date);
        }
    }

    private void updateNavigationHeader() {
        if (mGroup != null) {
            navigationHeader.setVisibility(View.GONE);
        } else {
            navigationHeader.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Can run more than once, from init and from setGroup. Each run sets the layout managers, the
     * weekend visibility and the button listeners again.
     */
    private void initializeViews() {
        updateNavigationHeader();
        layoutWeekContentView.setVisibility(View.GONE);
        for (RecyclerView planningListView : weekdayColumns) {
            LinearLayoutManager horizontalLayoutManager =
                    new LinearLayoutManager(mContext);
            horizontalLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            planningListView.setLayoutManager(horizontalLayoutManager);
            // Fixed size lets the RecyclerView skip re-measuring itself when its adapter contents
            // change.
            planningListView.setHasFixedSize(true);
        }

        // Clears the background of the last visible column and its header, which is index 4 when
        // weekends are hidden and index 6 otherwise.
        if (hideWeekends) {
            for (View weekendView : weekendViews) {
                weekendView.setVisibility(View.GONE);
            }
            weekdayColumns.get(4).setBackgroundResource(0);
            planningWeekdayHeaders.get(4).setBackgroundResource(0);
        } else {
            for (View weekendView : weekendViews) {
                weekendView.setVisibility(View.VISIBLE);
            }
            weekdayColumns.get(6).setBackgroundResource(0);
            planningWeekdayHeaders.get(6).setBackgroundResource(0);
        }

        // Add buttons are offered only for an editable group. In this branch the previous and next
        // arrows get no listeners.
        if (!isReadOnly && mGroup != null) {
            for (View addEventView : planningAddEventButtons) {
                addEventView.setVisibility(View.VISIBLE);
                addEventView.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                    @Override
                    public void onDebouncedClick(View v) {
                        // The tag is the day's midnight Date, set by setWeekTitles, so the buttons
                        // must be tagged before the first click.
                        Date tag = (Date) v.getTag();
                        Calendar startDate = GregorianCalendar.getInstance();
                        startDate.setTime(tag);

                        Calendar now = GregorianCalendar.getInstance();
                        now.setTime(new Date());

                        // The new event starts at the current hour on the chosen day. For example,
                        // a tap at 14:37 gives 14:00:00 to 15:00:00 on that day.
                        startDate.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
                        startDate.set(Calendar.MINUTE, 0);
                        startDate.set(Calendar.SECOND, 0);

                        Date startDateDate = startDate.getTime();
                        // The end is taken after adding one hour to the same calendar, which gives
                        // a one-hour event.
                        startDate.add(Calendar.HOUR, 1);

                        Date endDateDate = startDate.getTime();

                        Event event = new Event();
                        event.setTitle(mGroup.getTitle());
                        event.setStartDate(startDateDate);
                        event.setEndDate(endDateDate);
                        event.setGroupId(mGroup.getId());

                        // The second argument is always true here, because this branch only runs
                        // when mGroup is non-null.
                        DialogFragment editEventDialogFragment = EventDlgFragment.newInstance(event, mGroup != null);
                        // Request code 32 brings the result back to handleResult. There it either
                        // opens the group details or reloads the week.
                        editEventDialogFragment.setTargetFragment(self.mFragment, 32);
                        editEventDialogFragment.setShowsDialog(true);
                        editEventDialogFragment.show(self.mFragment.getFragmentManager(), "EventDlgFragment");
                    }
                });
            }
        } else {
            // Read-only groups, and the no-group overview, hide all add buttons. This branch alone
            // wires the week arrows.
            for (View addEventView : planningAddEventButtons) {
                addEventView.setVisibility(View.GONE);
            }


            previous.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setPreviousWeek();
                }
            });

            next.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    setNextWeek();
                }
            });
        }

        setupScrolling();
    }

    /**
     * Registers the header and content scroll notifiers with one ScrollManager. Either one may be
     * missing from the layout.
     */
    private void setupScrolling() {
        ScrollManager horiz = new ScrollManager();
        if (horizScrollView != null) {
            horiz.addScrollClient(horizScrollView);
        }
        if (horizScrollViewHeader != null) {
            horiz.addScrollClient(horizScrollViewHeader);
        }
    }

    /**
     * Labels all seven columns from the week's first day, even the hidden weekend ones. It also
     * stores each day's midnight Date as the tag of its add button and its header.
     */
    private void setWeekTitles() {
        try {
            tvTitle.setText(getWeekTitle(mContext));
            Calendar calendarIndex = Calendar.getInstance();
            calendarIndex.setTime(currentWeek.getTime());
            // Calendar value 2 is Monday and 1 is Sunday. Hiding weekends forces a Monday start,
            // so the five visible columns are Monday to Friday.
            calendarIndex.set(Calendar.DAY_OF_WEEK, hideWeekends || startOnMonday ? 2 : 1);
            calendarIndex.set(Calendar.HOUR_OF_DAY, 0);
            calendarIndex.clear(Calendar.MINUTE);
            calendarIndex.clear(Calendar.SECOND);
            calendarIndex.clear(Calendar.MILLISECOND);

            SimpleDateFormat weekdayFormatter = new SimpleDateFormat("EEEE");
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM");
            // Adding one DAY_OF_WEEK per pass moves the calendar forward a day, rolling into the
            // next month when needed.
            for (int i = 0; i < this.DaysOfWeek; i++) {
                String pd = String.format("%s", dateFormatter.format(calendarIndex.getTime()));
                String wd = Helper.setUpperCaseFirstChar(String.format("%s", weekdayFormatter.format(calendarIndex.getTime())));

                planningLabelWeekdays.get(i).setText(wd);
                planningLabelDates.get(i).setText(pd);

                // Each call to getTime returns a new Date, so every button keeps its own day even
                // though calendarIndex keeps moving.
                planningAddEventButtons.get(i).setTag(calendarIndex.getTime());
                planningWeekdayHeaders.get(i).setTag(calendarIndex.getTime());

                calendarIndex.add(Calendar.DAY_OF_WEEK, 1);
            }
        } catch (Exception e) {
            // Failures are sent to Crashlytics only outside development mode. Either way they are
            // swallowed, and the labels keep their old text.
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.recordException(e);
            }
        }
    }

    /**
     * Anchors currentWeek to 00:00:00.000 on the first day of today's week. Monday or Sunday is
     * chosen by the same rule as setWeekTitles and loadWeekEvents, so all three agree on where a
     * week starts.
     */
    private void initCalendar() {
        currentWeek = (GregorianCalendar) GregorianCalendar.getInstance();
        currentWeek.set(Calendar.DAY_OF_WEEK, hideWeekends || startOnMonday ? 2 : 1);
        currentWeek.set(Calendar.HOUR_OF_DAY, 0);
        currentWeek.clear(Calendar.MINUTE);
        currentWeek.clear(Calendar.SECOND);
        currentWeek.clear(Calendar.MILLISECOND);
    }

    // <editor-fold defaultstate="collapsed" desc="Planning data loader">
    private void loadWeekEvents() {
        // Set before the task starts and cleared in onPostExecute. Until then, navigation is
        // blocked.
        loadingData = true;

        Date fromDateDate;
        Date toDateDate;

        Calendar toDate = (Calendar) currentWeek.clone();
        toDate.add(Calendar.DAY_OF_MONTH, 6);

        // The query starts at 00:00 on the week's first day, found again from currentWeek with the
        // same Monday/Sunday rule.
        Calendar fromDate = Calendar.getInstance();
        fromDate.setTime(currentWeek.getTime());
        fromDate.set(Calendar.DAY_OF_WEEK, hideWeekends || startOnMonday ? 2 : 1);
        fromDate.set(Calendar.HOUR_OF_DAY, 0);
        fromDate.clear(Calendar.MINUTE);
        fromDate.clear(Calendar.SECOND);
        fromDate.clear(Calendar.MILLISECOND);
        fromDateDate = fromDate.getTime();

        // The query end is 23:59:59 on the first day plus one week, which reaches into the day
        // after the seventh column. The per-day filter below keeps only the seven shown days.
        fromDate.set(Calendar.DAY_OF_WEEK, hideWeekends || startOnMonday ? 2 : 1);
        fromDate.set(Calendar.HOUR_OF_DAY, 23);
        fromDate.set(Calendar.MINUTE, 59);
        fromDate.set(Calendar.SECOND, 59);
        fromDate.set(Calendar.MILLISECOND, 59);
        fromDate.add(Calendar.WEEK_OF_MONTH, 1);
        toDateDate = fromDate.getTime();

        final Date finalFromDate = fromDateDate;
        final Date finalToDate = toDateDate;

        AdditioAsyncTask task = new AdditioAsyncTask() {
            // Shown before the query and dismissed by the runnable passed to the draw step. The
            // draw step runs it whether or not it actually draws.
            private ProgressDialog progressDialog = new ProgressDialog(mActivity, R.style.ProgressDialog);
            Pair<List<Event>, List<Note>> data;

            @Override
            public void onPreExecute() {
                if (progressDialog != null) {
                    progressDialog.setMessage(mContext.getString(R.string.loading));
                    progressDialog.show();
                }
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                List<Event> listEvent;
                List<Note> listNote = new ArrayList<>();

                QueryBuilder<Event> qlbEvents;
                QueryBuilder<Note> qlbNotes;
                // With a group, both events and diary notes are limited to that group. Without
                // one, only events that have a group are loaded.
                if (mGroup != null) {
                    qlbEvents = Event.queryEventListBetweenDates(daoSession, finalFromDate, finalToDate)
                            .where(EventDao.Properties.GroupId.eq(mGroup.getId()));

                    qlbNotes = Note.queryDiaryNotesListBetweenDates(daoSession, finalFromDate, finalToDate);
                    qlbNotes.where(EventDao.Properties.GroupId.isNotNull())
                            .where(NoteDao.Properties.GroupId.eq(mGroup.getId()));

                    listNote = qlbNotes.build().list();
                } else {
                    qlbEvents = Event.queryEventListBetweenDatesFilteringGroups(daoSession, finalFromDate, finalToDate)
                            .where(EventDao.Properties.GroupId.isNotNull());
                }

                listEvent = qlbEvents.build().list();

                // Holds the query results until onPostExecute splits them by day.
                data = new Pair<>(listEvent, listNote);
            }

            @Override
            public void onPostExecute() {
                // Dismisses the progress dialog once the columns are drawn or drawing is skipped
                Runnable drawColumns = new Runnable() {
                    @Override
                    public void run() {
                        // Nulling the dialog after dismissing it makes a second run of this
                        // runnable a no-op.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        if (progressDialog != null) {
                            progressDialog = null;
                        }
                    }
                };

                // Cleared before being refilled, so each list ends with exactly seven entries in
                // day order.
                dataDayEvents.clear();
                dataDayDiaryNotes.clear();
                dataDayWithData.clear();

                Calendar dayCalendar = GregorianCalendar.getInstance();
                dayCalendar.setTime(finalFromDate);

                // Each pass covers [cursorDate, nextDayDate). Day i is therefore the half-open day
                // that starts i days after the query start.
                for (int i = 0; i < DaysOfWeek; i++) {
                    final Date cursorDate = dayCalendar.getTime();
                    dayCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    final Date nextDayDate = dayCalendar.getTime();

                    // Drops events that have no group or whose group is archived. It keeps those
                    // starting inside the day, from its midnight up to but not including the next
                    // midnight.
                    List<Event> dayEvents = new ArrayList<>(Collections2.filter(data.first, new Predicate<Event>() {
                        @Override
                        public boolean apply(@Nullable Event input) {
                            return input.getGroup() != null && !input.getGroup().isArchived() && input.getStartDate().compareTo(cursorDate) >= 0 && input.getStartDate().before(nextDayDate);
                        }
                    }));

                    // Notes use the same group and archive checks, compared on their diary date.
                    // They keep the order the query returned them in.
                    List<Note> dayDiaryNotes = new ArrayList<>(Collections2.filter(data.second, new Predicate<Note>() {
                        @Override
                        public boolean apply(@Nullable Note input) {
                            return input.getGroup() != null && !input.getGroup().isArchived() && input.getDiaryDate().compareTo(cursorDate) >= 0 && input.getDiaryDate().before(nextDayDate);
                        }
                    }));

                    // Events within a day are ordered by start date, earliest first. Ties keep no
                    // guaranteed order.
                    Collections.sort(dayEvents, new Comparator<Event>() {
                        @Override
                        public int compare(Event event1, Event event2) {
                            return event1.getStartDate().compareTo(event2.getStartDate());
                        }
                    });

                    dataDayEvents.add(dayEvents);
                    dataDayDiaryNotes.add(dayDiaryNotes);
                    // A day counts as having data if it has at least one event or one note. This
                    // flag decides the day's column width.
                    dataDayWithData.add(dayEvents.size() > 0 || dayDiaryNotes.size() > 0);
                }

                // Cleared before drawing, because the draw step sets and clears the flag itself.
                loadingData = false;
                drawColumnDaysWithEvents(drawColumns);
            }
        };

        task.execute();

        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Draw work columns">
    @SuppressWarnings("ConstantConditions")
    private void updateColumnWidth(int dayIndex, int emptyColumnWidth, int withDataColumnWidth) {
        LinearLayout llWeekDayListHeader = planningWeekdayHeaders.get(dayIndex);
        RecyclerView lvPlanningListView = weekdayColumns.get(dayIndex);

        boolean hasData = dataDayWithData.get(dayIndex);

        // Width is changed only when the parent gives LinearLayout parameters. Any other parameter
        // type leaves that view's size unchanged.
        if (LinearLayout.LayoutParams.class.isAssignableFrom(llWeekDayListHeader.getLayoutParams().getClass())) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) llWeekDayListHeader.getLayoutParams();

            lp.weight = 0;
            if (hasData) {
                lp.width = withDataColumnWidth;
            } else {
                lp.width = emptyColumnWidth;
            }

            llWeekDayListHeader.setLayoutParams(lp);
            llWeekDayListHeader.invalidate();
        }

        if (LinearLayout.LayoutParams.class.isAssignableFrom(lvPlanningListView.getLayoutParams().getClass())) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) lvPlanningListView.getLayoutParams();

            lp.weight = 0;
            if (hasData) {
                lp.width = withDataColumnWidth;
            } else {
                lp.width = emptyColumnWidth;
            }

            lvPlanningListView.setLayoutParams(lp);
            lvPlanningListView.invalidate();
        }
    }

    private void drawColumnDaysWithEvents() {
        drawColumnDaysWithEvents(null);
    }

    @SuppressWarnings("unchecked")
    private void drawColumnDaysWithEvents(final Runnable onFinishCallback) {
        // Drawing needs both a measured width and loaded data. Skipping still runs the callback,
        // so the progress dialog is never left open.
        if (viewWidth < 0 || dataDayEvents.size() <= 0) {
            if (onFinishCallback != null) {
                onFinishCallback.run();
            }
            return;
        }

        loadingData = true;

        updateColumnsWidth();

        layoutWeekContentView.setVisibility(View.VISIBLE);

        for (int i = 0; i < DaysOfWeek; i++) {
            List<Note> diaryNotes = dataDayDiaryNotes.get(i);
            List<Event> events = dataDayEvents.get(i);

            // A new adapter per day replaces the previous week's items completely. The day's
            // events and notes are first converted to list items.
            PlanningListAdapter planningListAdapter = new PlanningListAdapter<>(mContext, mFragment,
                    PlanningListItem.convertEventsToPlanningItemList(mContext, events),
                    AnnotationListItem.convertNoteToAnnotationItemList(mContext, diaryNotes),
                    mGroup, new PlanningViewBase.IPlanningCallback<PlanningView>() {
                @Override
                public Planning notifySave(com.melsavik.widgets.PlanningView planningView, List<PlanningSection> planningSections) {
                    Planning planning = null;
                    // Clears the application's shared DaoSession first, so the event and planning
                    // are read from the database and not from objects the session has already
                    // cached.
                    try {
                        ((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

                        Event session = planningView.getSession();
                        Planning planningSafe = session.getPlanningSafe(mContext);
                        planning = Planning.savePlanningFromEvent(mContext, session, planningSafe, planningView, mFragment.getFragmentManager());
                        // Null when a limit refused the save; that limit has already said so.
                        if (planning != null) {
                            planningView.setVirtual(planning.isTemplate());
                            planningView.setPlanningSections(planning.getPlanningSectionsSafe());
                        }
                    } catch (Exception e) {
                        CustomAlertDialog alertDialog = new CustomAlertDialog(self.mFragment, null);
                        alertDialog.showWarningDialog(self.mActivity.getString(R.string.alert), self.mActivity.getString(R.string.planning_error_msg_OnSavePlanning));
                    }

                    return planning;
                }

                @Override
                public void notifyChanges(com.melsavik.widgets.PlanningView planningView) {}

                // Resets the group's cached event list before reloading, so the reload does not
                // reuse the old list.
                @Override
                public void reload(com.melsavik.widgets.PlanningView planningView) {
                    if (mGroup != null) {
                        mGroup.resetEventList();
                    }
                    reloadWeek();
                }

                @Override
                public void openPlanningEditor(com.melsavik.widgets.PlanningView planningView) {
                    // Request code 112 brings the result to handleResult, where OK either opens
                    // the group details or reloads the week.
                    DialogFragment editEventDialogFragment = EventDlgFragment.newInstance(planningView.getSession(), mGroup != null);
                    editEventDialogFragment.setTargetFragment(self.mFragment, 112);
                    editEventDialogFragment.setShowsDialog(true);
                    editEventDialogFragment.show(self.mFragment.getFragmentManager(), "EventDlgFragment");
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag is the note id, set when the note view is bound. The note is loaded
                    // fresh from its DAO before the editor opens.
                    Long id = (Long) view.getTag();
                    Note note = new Note().getDao(mContext).load(id);
                    showEditorDialog(note);
                }
            });

            weekdayColumns.get(i).setAdapter(planningListAdapter);
        }

        loadingData = false;
        // Posting defers the callback until after the current UI work. So the progress dialog is
        // dismissed only after the new adapters have been set.
        layoutWeekContentView.post(new Runnable() {
            @Override
            public void run() {
                if (onFinishCallback != null) {
                    onFinishCallback.run();
                }
            }
        });
    }

    /**
     * Splits viewWidth among the visible columns. Empty days get 65% of an equal share when some
     * day has data, and days with data share the rest. For example, width 1000 over 5 columns with
     * 2 data days gives empty 130 and data (1000 - 3*130) / 2 = 305.
     */
    private void updateColumnsWidth() {
        int columnCount;
        int widthWithData;
        int widthEmpty;
        int dayCountWithData = 0;

        if (hideWeekends) {
            columnCount = this.DaysOfWeek - 2;
        } else {
            columnCount = this.DaysOfWeek;
        }

        // Only the visible columns are counted, which are the first five when weekends are hidden.
        for (int i = 0; i < columnCount; i++) {
            dayCountWithData += (dataDayWithData.get(i)) ? 1 : 0;
        }

        // viewWidth / columnCount is integer division before the cast, so a width of 1003 over 5
        // columns gives 200, not 200.6.
        float columnEmpty = (float) (viewWidth / columnCount);
        float columnWithData;

        if (dayCountWithData > 0) {
            columnEmpty = columnEmpty * 0.65f;
        }

        // When no day has data, the empty columns keep the full equal share.
        columnWithData = (((float) viewWidth - (columnCount - dayCountWithData) * columnEmpty) / (float) dayCountWithData);

        // Away from tablets, a day with data takes three quarters of the whole width, e.g. 750 of
        // 1000. Columns then add up to more than viewWidth, and the horizontal scroll view holds
        // the excess.
        if (!isTablet) {
            columnWithData = ((float) viewWidth * 3 / 4);
        }

        widthEmpty = (int) columnEmpty;
        widthWithData = (int) columnWithData;

        // Only visible columns are resized. When weekends are hidden, the two weekend columns keep
        // their old parameters while staying gone.
        for (int i = 0; i < columnCount; i++) {
            updateColumnWidth(i, widthEmpty, widthWithData);
        }
    }

    // </editor-fold>

    private void showEditorDialog(Note note) {
        // Request code 37 makes handleResult reload the week after an OK result.
        DialogFragment fragment = AnnotationDlgFragment.newInstance(note, false, false);
        fragment.setTargetFragment(self.mFragment, 37);
        fragment.setRetainInstance(true);
        fragment.setShowsDialog(true);
        fragment.show(self.mFragment.getFragmentManager(), "annotationsDlgFragment");
    }

    /**
     * Used to detach the global-layout listener once it has recorded the new width.
     */
    private void removeLayoutListener(ViewTreeObserver vto, ViewTreeObserver.OnGlobalLayoutListener listener) {
        vto.removeOnGlobalLayoutListener(listener);
    }

    // <editor-fold defaultstate="collapsed" desc="The adapter">
    @SuppressWarnings("unchecked")
    public static class PlanningListAdapter<T extends PlanningListItem, K extends AnnotationListItem> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Notes always come before events in each day's list.
         */
        private static final int TYPE_NOTE = 0;
        private static final int TYPE_EVENT = 1;
        /**
         * Own copies of the item lists. Clearing or changing the caller's lists later does not
         * affect the adapter.
         */
        private final List<T> mEventPreviews = new ArrayList<>();
        private final List<K> mNotePreviews = new ArrayList<>();
        private final Context context;
        private final Fragment fragment;
        private final PlanningViewBase.IPlanningCallback callback;
        private final boolean showFollowingUp;
        private final Group mGroup;
        private final LoginAndLicenseManager licenseManager;
        private final View.OnClickListener diaryNoteOnClickListener;
        private final int paddingBottom;

        public PlanningListAdapter(
                Context context,
                Fragment fragment,
                List<T> eventPreviews,
                List<K> notePreviews,
                Group group,
                PlanningViewBase.IPlanningCallback callback,
                View.OnClickListener diaryNoteOnClickListener) {

            this.context = context;
            this.fragment = fragment;
            this.mEventPreviews.addAll(eventPreviews);
            this.mNotePreviews.addAll(notePreviews);
            this.mGroup = group;
            this.callback = callback;
            this.diaryNoteOnClickListener = diaryNoteOnClickListener;

            licenseManager = LoginAndLicenseManager.getInstance();
            // Read once per adapter from settings, and given to every planning view this adapter
            // creates.
            showFollowingUp = "true".equals(Settings.getShowFollowUpPlanningSections(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue());

            paddingBottom = (int) context.getResources().getDimension(com.melsavik.additio.R.dimen.material_component_cards_supporting_text_bottom_padding);
        }

        @Override
        public int getItemViewType(int position) {
            // The view type follows the position alone: notes fill the first positions and events
            // the rest.
            return isPositionNote(position) ? TYPE_NOTE : TYPE_EVENT;
        }

        private boolean isPositionNote(int position) {
            return position < mNotePreviews.size();
        }

        @Override
        public int getItemCount() {
            // For example, with 2 notes and 3 events the count is 5. Positions 0 and 1 are notes,
            // and 2 to 4 are events.
            return mNotePreviews.size() + mEventPreviews.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            // Views are created in code, not inflated, and set up once here. The per-item values
            // are applied later, when the holder is bound.
            switch (viewType) {
                case TYPE_NOTE:
                    DiaryNoteDeprecatedView itemView = createDiaryNoteView();
                    viewHolder = new DiaryNoteViewHolder(itemView);
                    break;
                case TYPE_EVENT:
                    PlanningView planningView = createPlanningView();
                    viewHolder = new PlanningViewHolder(planningView);
                    break;

                default:
                    // Only the two view types returned by getItemViewType exist here.
                    throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
            }

            return viewHolder;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            // Event positions subtract the note count. With 2 notes, position 3 binds event index
            // 1.
            if (isPositionNote(i)) {
                onBindDiaryNoteViewHolder(viewHolder, mNotePreviews.get(i));
            } else {
                onBindEventViewHolder(viewHolder, mEventPreviews.get(i - mNotePreviews.size()));
            }
        }

        private void onBindDiaryNoteViewHolder(RecyclerView.ViewHolder viewHolder, AnnotationListItem item) {
            DiaryNoteDeprecatedView diaryNoteView = (DiaryNoteDeprecatedView) viewHolder.itemView;
            diaryNoteView.setTitle(item.getItemTitle());
            diaryNoteView.setDiary(item.getItemDiary());
            diaryNoteView.setDescription(item.getItemDescription());
            diaryNoteView.setHasEvent(item.getItemDiary());
            diaryNoteView.setTag(item.getItemId());
        }

        private void onBindEventViewHolder(RecyclerView.ViewHolder viewHolder, PlanningListItem item) {
            // Planning views are recycled between events, so every field the view shows is set on
            // each bind.
            PlanningViewBase planningView = (PlanningViewBase) viewHolder.itemView;

            planningView.setVirtual(item.getItemIsTemplate());
            planningView.setEventDate(item.getItemEventDate());
            planningView.setPlanningUnit(item.getItemPlanningUnit());
            planningView.setGroupName(item.getItemGroupName());
            planningView.setTitle(item.getItemTitle());
            planningView.setGroupColor(item.getItemGroupColor());
            planningView.setPlanningSections(item.getItemPlanningSections());
            // Open state depends only on whether a group is set, not on the item.
            planningView.setOpen(mGroup != null);

            // Tells the view its sections changed before read-only and editable are set below.
            planningView.notifyDatasetChanged(false);

            // Read-only and editable are always set as opposites of each other from the item's
            // flag.
            planningView.setReadOnly(item.getItemIsReadOnly());
            planningView.setEditable(!item.getItemIsReadOnly());
            planningView.setTag(item.getItemId());

        }

        private PlanningView createPlanningView() {
            PlanningView planningView = new PlanningView(context, null);
            // Each view is tied to the fragment's fragment manager, fragment and activity, and
            // gets the callback supplied by the controller.
            planningView.bindView(fragment.getFragmentManager(), fragment, fragment.getActivity());
            planningView.setPlus(licenseManager.hasPlusAccess());
            planningView.setStarter(licenseManager.userIsStarter());
            planningView.setShowFollowings(showFollowingUp);
            planningView.setPlanningCallback(callback);
            planningView.setPadding(0, 0, 0, paddingBottom);
            return planningView;
        }

        private DiaryNoteDeprecatedView createDiaryNoteView() {
            DiaryNoteDeprecatedView diaryNoteView = new DiaryNoteDeprecatedView(context, null);
            // Uses the group's color directly. Note views exist only when notes were loaded, which
            // happens only when a group is set.
            diaryNoteView.setGroupColor(mGroup.getRGBColor());
            diaryNoteView.setOnClickListener(diaryNoteOnClickListener);
            diaryNoteView.setHasGroup(false);
            diaryNoteView.setPadding(0, 0, 0, paddingBottom);
            return diaryNoteView;
        }

        /**
         * Plain holders. The bind methods cast itemView to the needed view class, so these add no
         * fields.
         */
        public static class DiaryNoteViewHolder extends RecyclerView.ViewHolder {

            DiaryNoteViewHolder(View view) {
                super(view);
            }
        }

        public static class PlanningViewHolder extends RecyclerView.ViewHolder {

            PlanningViewHolder(View view) {
                super(view);
            }
        }

    }
    // </editor-fold>


}
