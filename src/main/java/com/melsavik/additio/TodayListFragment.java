/*
 * Shows a one-day agenda of stored events for yesterday, today or tomorrow, or for a fixed date
 * passed in the arguments, with device calendar events added when that setting is on, split into
 * morning, afternoon and night sections. onCreateView binds the views, reads the settings and
 * sizes the frame for tablet or phone. onActivityCreated, the day buttons and onResume after a
 * pause all go through changeDate, which sets currentDate and the header and then calls loadList.
 * loadList reads events on a worker and then either installs a sectioned adapter or shows an empty
 * screen with a random quote. Taps on items are handled by calendarOptionsEvents, and the
 * annotation editor's result comes back through onActivityResult, which reloads the list and may
 * send an event message.
 */
package com.melsavik.additio;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.CalendarEventItems;
import com.melsavik.adapter.CalendarPlannerAdapter;
import com.melsavik.adapter.TodayListAdapter;
import com.melsavik.adapter.TodaySectionListAdapter;
import com.melsavik.controllers.VideoTutorialController;
import com.melsavik.custom.AdditioListFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.AnnotationDlgFragment;
import com.melsavik.dialog.PlanningPreviewDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CalendarService.CalendarEvent;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.Helper;
import com.melsavik.helper.communications.SendEdvoiceEventCaller;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.GroupDao;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.PlanningDao;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.melsavik.synchronization.EdvoiceSendEventBodyData;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The list adapter inherited from AdditioListFragment is replaced by a new TodaySectionListAdapter
 * on every successful load, and set to null when a load fails.
 */
public class TodayListFragment extends AdditioListFragment {
    /**
     * ButterKnife binds these views in onCreateView. After each successful load only one of
     * layoutList and layoutEmpty is visible.
     */
    @BindView(R.id.layout_list)
    RelativeLayout layoutList;
    @BindView(R.id.layout_buttons)
    RelativeLayout layoutButtons;
    @BindView(R.id.layout_empty)
    LinearLayout layoutEmpty;
    /**
     * txtQuote and txtAuthor hold a quote picked at random when the day has no items. Their
     * visibility follows quoteVisibility, except on phones in landscape, where they are always
     * hidden.
     */
    @BindView(R.id.txt_quote)
    TypefaceTextView txtQuote;
    @BindView(R.id.txt_date)
    TypefaceTextView txtDate;
    @BindView(R.id.txt_enjoy)
    TypefaceTextView txtEnjoy;
    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;
    @BindView(R.id.txt_author)
    TypefaceTextView txtAuthor;
    @BindView(R.id.rl_container)
    RelativeLayout rlContainer;
    /**
     * Set to tutorial type 0 and shown each time the view is created. The options menu can show it
     * again through the overload that takes a force flag.
     */
    @BindView(R.id.video_tutorial_view)
    VideoTutorialController videoTutorialController;
    private View rootView;
    /**
     * The three day constants are indexes into titles and also, minus one, the day offset used by
     * changeDate: 0 gives -1 day, 1 gives 0 and 2 gives +1.
     */
    private static final int YESTERDAY = 0;
    private static final int TODAY = 1;
    private static final int TOMORROW = 2;
    /**
     * Localized titles in the order yesterday, today, tomorrow. changeDate reads
     * titles[daySelected] directly, so this order must match the day constants.
     */
    private String[] titles;
    /**
     * The chosen day, always one of the three constants. It starts at TODAY in onCreateView, and
     * loadList reads it to decide whether time-left values are kept and which empty-day message is
     * shown.
     */
    private int daySelected;
    private Context context;
    private DaoSession daoSession;
    /**
     * The day whose events are shown. changeDate writes it, the worker in loadList reads it to
     * build the query range, and completion reads it again to build the section windows.
     */
    private Date currentDate;
    private StudentDao studentDao;
    private GroupDao groupDao;
    private EventDao eventDao;
    private NoteDao noteDao;
    private PlanningDao planningDao;
    /**
     * True only when the stored setting is exactly the string true. When it is false the device
     * calendar is not read at all.
     */
    private Boolean showPersonalCalendarEvents;
    // GONE when the quote of the day is switched off in Settings, VISIBLE otherwise.
    private int quoteVisibility;
    /**
     * Set in onPause so the next onResume reloads the selected day. It is false on the first
     * resume, because onActivityCreated has already loaded the list.
     */
    private boolean wentBackground = false;
    /**
     * Outer instance handed to the event message callers created inside onActivityResult.
     */
    private final TodayListFragment self = this;
    /**
     * Items from the last load, used only for the empty or non-empty check. Each load clears it at
     * the start, so it reads empty until completion copies the new items in.
     */
    private ArrayList<CalendarEventItems> listItems;
    /**
     * A date in yyyy-MM-dd form taken from the arguments. When set, it fixes the shown day no
     * matter which day is selected, and the day buttons and title are hidden.
     */
    private String todayFromCalendar = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu and onPrepareOptionsMenu are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_today, container, false);
        // The context is taken from the parent container, so this fragment must be inflated into a
        // non-null container.
        context = container.getContext();
        if (getArguments() != null) {
            if (getArguments().containsKey(Constants.TAG_TODAY))
                todayFromCalendar = getArguments().getString(Constants.TAG_TODAY);
        }

        ButterKnife.bind(this, rootView);

        listItems = new ArrayList<>();

        // Every newly created view starts on today, even if another day was selected before the
        // view was recreated.
        daySelected = TODAY;

        // The titles need context, so they are loaded only after context is set above.
        titles = loadTitles();

        // If we provide a todayFromCalendar to this fragment, we don't show Hoy, Ayer, Mañana
        if (todayFromCalendar == null || todayFromCalendar.isEmpty()) {
            txtTitle.setVisibility(View.VISIBLE);
            layoutButtons.setVisibility(View.VISIBLE);
        } else {
            txtTitle.setVisibility(View.INVISIBLE);
            layoutButtons.setVisibility(View.INVISIBLE);
        }

        // All DAOs come from the single DaoSession held by the application object, so the
        // application class must be AppCommons.
        daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        noteDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getNoteDao();
        eventDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getEventDao();
        groupDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getGroupDao();
        studentDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getStudentDao();
        planningDao = ((AppCommons) context.getApplicationContext()).getDaoSession().getPlanningDao();
        // The two settings are read in different ways. Personal calendar events are on only when
        // the value is exactly true, while quotes are hidden only when it is exactly false. Any
        // other value, including null, therefore shows quotes but leaves calendar events off.
        showPersonalCalendarEvents = "true".equals(Settings.getShowPersonalCalendarEvents(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue());
        quoteVisibility = "false".equals(Settings.getShowQuotesAtStartup(daoSession).getValue()) ? View.GONE : View.VISIBLE;

        final int widthScreen = Helper.getSmallestScreenWidth(context);
        RelativeLayout frameMain = (RelativeLayout) rootView.findViewById(R.id.layout_main);
        ViewGroup.LayoutParams params = frameMain.getLayoutParams();
        // On tablets the frame is 95% of the smallest screen width, for example 400 gives 380, and
        // the quote is shown unless it is switched off.
        if (((AppCommons) getActivity().getApplicationContext()).getIsTablet()) {
            params.width = (int) (widthScreen * 0.95F);
            txtQuote.setVisibility(quoteVisibility);
            txtAuthor.setVisibility(quoteVisibility);
        } else {
            // On phones the container margins are zeroed and the rest depends on the current
            // orientation. onConfigurationChanged applies the same rules when the orientation
            // changes later.
            RelativeLayout.LayoutParams baseLayoutParams = (RelativeLayout.LayoutParams) rlContainer.getLayoutParams();
            baseLayoutParams.setMargins(0, 0, 0, 0);
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                txtQuote.setVisibility(View.GONE);
                txtAuthor.setVisibility(View.GONE);
                // In landscape a phone frame is 1.2 times the smallest screen width, for example
                // 360 gives 432, with the modal background and no quote. Portrait uses the full
                // width on a white background.
                params.width = (int) (widthScreen * 1.2F);
                rlContainer.setBackground(getResources().getDrawable(R.drawable.modal_background));
            } else {
                txtQuote.setVisibility(quoteVisibility);
                txtAuthor.setVisibility(quoteVisibility);
                params.width = widthScreen;
                rlContainer.setBackground(null);
                rlContainer.setBackgroundColor(getResources().getColor(R.color.background_white));
            }
        }
        frameMain.setLayoutParams(params);

        // Assign titles to each button
        ((TypefaceTextView) rootView.findViewById(R.id.txt_yesterday)).setText(context.getResources().getString(R.string.today_titleYesterday));
        ((TypefaceTextView) rootView.findViewById(R.id.txt_today)).setText(context.getResources().getString(R.string.today_titleToday));
        ((TypefaceTextView) rootView.findViewById(R.id.txt_tomorrow)).setText(context.getResources().getString(R.string.today_titleTomorrow));

        ((LinearLayout) rootView.findViewById(R.id.layout_yesterday)).setOnClickListener(changeDayOnClickListener);
        ((LinearLayout) rootView.findViewById(R.id.layout_today)).setOnClickListener(changeDayOnClickListener);
        ((LinearLayout) rootView.findViewById(R.id.layout_tomorrow)).setOnClickListener(changeDayOnClickListener);

        videoTutorialController.setType(0);
        videoTutorialController.show();

        return rootView;
    }

    @Override
    public  void onPrepareOptionsMenu(Menu menu) {
        // The search action is hidden each time the menu is prepared while this fragment
        // contributes options.
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.today_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_enable_video_tutorial:
                // Handled here and reported as consumed. Every other item goes to the superclass.
                Boolean forceShow = true;
                videoTutorialController.show(forceShow);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only phones are resized, matching the phone branch of onCreateView, and tablets keep
        // their 95 percent width. This callback runs only when the hosting activity handles
        // configuration changes itself. Otherwise a new view is built through onCreateView.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            // These guards cover a configuration change that arrives before the view has been
            // inflated.
            if (rootView != null) {
                RelativeLayout frameMain = (RelativeLayout) rootView.findViewById(R.id.layout_main);
                if (frameMain != null) {
                    final int widthScreen = Helper.getSmallestScreenWidth(context);
                    ViewGroup.LayoutParams params = frameMain.getLayoutParams();
                    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        txtQuote.setVisibility(View.GONE);
                        txtAuthor.setVisibility(View.GONE);
                        params.width = (int) (widthScreen * 1.2F);
                        rlContainer.setBackground(getResources().getDrawable(R.drawable.modal_background));
                    } else {
                        txtQuote.setVisibility(quoteVisibility);
                        txtAuthor.setVisibility(quoteVisibility);
                        params.width = widthScreen;
                        rlContainer.setBackgroundColor(getResources().getColor(R.color.background_white));
                    }
                    frameMain.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads after a pause so the list reflects data changed elsewhere and the time-left
        // values reflect the current time. The day offset is recomputed from now, so after
        // midnight the meaning of today moves forward.
        if (wentBackground) {
            changeDate(daySelected);
            wentBackground = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        wentBackground = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // First load of the selected day. It runs after onCreateView, so the bound views and the
        // context already exist.
        changeDate(daySelected);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Callbacks handed to each TodayListAdapter for taps on an item. onClickCalendar does nothing,
     * and the other callbacks open a dialog or a fragment for the tapped item.
     */
    public CalendarPlannerAdapter.ICalendarPlannerOptionsEvents calendarOptionsEvents = new CalendarPlannerAdapter.ICalendarPlannerOptionsEvents() {
        @Override
        public void onClickCalendar(View view, CalendarEventItems calendarOption) {

        }

        @Override
        public void onClickPlanning(View view, CalendarEventItems calendarOption) {
            // Opens a preview dialog for the planning whose id the tapped item carries.
            PlanningPreviewDlgFragment planningPreview = PlanningPreviewDlgFragment.newInstance(planningDao.load(calendarOption.getItemPlanningId()));
            planningPreview.show(getFragmentManager(), "PlanningPreviewDlgFragment");        }

        @Override
        public void onClickStudent(View view, CalendarEventItems calendarOption) {
            // Opens group details for the item's group and student, each loaded by id and passed
            // under the keys Group and Student.
            GroupDetailsFragment gdf = new GroupDetailsFragment();



            Group group = groupDao.load(calendarOption.getItemGroupId());
            Student student = studentDao.load(calendarOption.getItemStudentId());
            Bundle args = new Bundle();
            args.putSerializable("Group", group);
            args.putSerializable("Student", student);
            gdf.setArguments(args);

            // The details fragment is added on top of this one instead of replacing it. The back
            // stack entry named Group lets back return to this list.
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_container, gdf, "Group")
                    .addToBackStack("Group")
                    .commit();
        }

        @Override
        public void onClickGroup(View view, CalendarEventItems calendarOption) {
            GroupDetailsFragment gdf = new GroupDetailsFragment();

            // Here the group is found by scanning every row of the group table for the matching
            // id, and only the Group argument is passed.
            Group group = Group.getEntityFromIterableById(groupDao.loadAll(), calendarOption.getItemGroupId());

            Bundle args = new Bundle();
            args.putSerializable("Group", group);
            gdf.setArguments(args);

            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_container, gdf, "Group")
                    .addToBackStack("Group")
                    .commit();
        }

        @Override
        public void onClickAnnotation(View view, CalendarEventItems calendarOption) {
                Note note = null;
                // An existing annotation is opened when its id is set and still loads. Otherwise a
                // new note is built from the item's event, group and student.
                if (calendarOption.getItemAnnotationId() != null) {
                    note = noteDao.load(calendarOption.getItemAnnotationId());
                }
                if (note == null) {
                    note = new Note();

                    Event event = eventDao.load(calendarOption.getItemEventId());
                    if (event != null) {
                        note.setEvent(event);
                    }
                    final Group group = groupDao.load(calendarOption.getItemGroupId());
                    if (group != null) {
                        note.setGroup(group);
                    }
                    final Student student = studentDao.load(calendarOption.getItemStudentId());
                    // The student link is set only when both the student and the group load,
                    // because the student's membership is looked up through the group.
                    if (student != null && group != null) {
                        note.setStudentGroup(student.getStudentGroupByGroup(group));
                    }
                    note.setEvent(event);
                }
                // The editor reports back through onActivityResult with request code 37.
                showEditorDialog(note);
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 37 is the one showEditorDialog assigns to the annotation editor.
        switch (requestCode) {
            case 37:
                // -1 is the value of Activity.RESULT_OK. Either it or 23 reloads the list before
                // the message handling below.
                if (resultCode == -1 || resultCode == 23) {
                    loadList();
                }
                // falls through to handle a pending event message
            case 135:
                // Every extra is optional. The send target defaults to 0, and the title, message,
                // event and confirmation stay null when absent.
                if (data != null) {
                    int sendTarget = 0;
                    if (data.getExtras().containsKey("SendTarget"))
                        sendTarget = data.getExtras().getInt("SendTarget");
                    String title = null;
                    if (data.getExtras().containsKey("Title"))
                        title = data.getExtras().getString("Title");
                    String message = null;
                    if (data.getExtras().containsKey("Message"))
                        message = data.getExtras().getString("Message");
                    Serializable tmpSerializable;
                    Event event = null;
                    if (data.getExtras().containsKey("Event")) {
                        tmpSerializable = data.getExtras().getSerializable("Event");
                        event = (Event) tmpSerializable;
                    }
                    Boolean confirmation = null;
                    if (data.getExtras().containsKey("Confirmation")) {
                        confirmation = data.getExtras().getBoolean("Confirmation");
                    }
                    // A message is sent only for an event tied to a group. If the event has a
                    // student group, it goes to that student group alone. Otherwise it goes to the
                    // whole group. Both targets are identified by guid, and a missing confirmation
                    // is passed on as null.
                    if (event != null && event.getGroupId() != null) {
                        EdvoiceSendEventBodyData edvoiceEventData = new EdvoiceSendEventBodyData(message, title, sendTarget, event, confirmation, "ANDROID");
                        if (event.getStudentGroupId() != null) {
                            SendEdvoiceEventCaller sendEdvoiceEventCaller = new SendEdvoiceEventCaller.SendEdvoiceEventSingle(getActivity(), self, context, edvoiceEventData, event.getGroup().getGuid(), event.getStudentGroup().getGuid(), sendTarget);
                            sendEdvoiceEventCaller.execute();
                        } else {
                            SendEdvoiceEventCaller sendEdvoiceEventCaller = new SendEdvoiceEventCaller.SendEdvoiceEventGroup(getActivity(), self, context, edvoiceEventData, event.getGroup().getGuid(), sendTarget);
                            sendEdvoiceEventCaller.execute();
                        }
                    }
                }
                break;
        }
    }

    /**
     * The day is now plus daySelected minus one days, so yesterday is -1, today 0 and tomorrow +1.
     * When todayFromCalendar is set, the parsed date replaces it and the offset is ignored. The
     * header shows the date in the localized format_today pattern with its first letter
     * upper-cased, plus the title from titles, and then the list reloads.
     */
    private void changeDate(int daySelected) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, daySelected - 1);
        if (todayFromCalendar == null || todayFromCalendar.isEmpty()) {
            currentDate = cal.getTime();
        } else {
            currentDate = Helper.convertStringToDate(todayFromCalendar, "yyyy-MM-dd");
            // cal moves to the parsed date so the header shows that date instead of the offset
            // day.
            cal.setTime(currentDate);
        }

        SimpleDateFormat format = new SimpleDateFormat(context.getResources().getString(R.string.format_today), context.getResources().getConfiguration().locale);
        String date = format.format(cal.getTime());
        txtDate.setText(Helper.setUpperCaseFirstChar(date));
        txtTitle.setText(titles[daySelected]);

        loadList();
    }

    /**
     * Tapping the day that is already selected returns early, so the indicators do not change and
     * the list is not reloaded.
     */
    private final View.OnClickListener changeDayOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_yesterday:
                    if (daySelected != YESTERDAY)
                        daySelected = YESTERDAY;
                    else
                        return;
                    break;
                case R.id.layout_today:
                    if (daySelected != TODAY)
                        daySelected = TODAY;
                    else
                        return;
                    break;
                case R.id.layout_tomorrow:
                    if (daySelected != TOMORROW)
                        daySelected = TOMORROW;
                    else
                        return;
                    break;
            }

            View viewToday = rootView.findViewById(R.id.view_today);
            View viewYesterday = rootView.findViewById(R.id.view_yesterday);
            View viewTomorrow = rootView.findViewById(R.id.view_tomorrow);

            // All three indicators are hidden first, so exactly one, the one for the new day, is
            // left visible.
            viewToday.setVisibility(View.INVISIBLE);
            viewYesterday.setVisibility(View.INVISIBLE);
            viewTomorrow.setVisibility(View.INVISIBLE);
            if (daySelected == YESTERDAY) {
                viewYesterday.setVisibility(View.VISIBLE);
            } else if (daySelected == TODAY) {
                viewToday.setVisibility(View.VISIBLE);
            } else if (daySelected == TOMORROW) {
                viewTomorrow.setVisibility(View.VISIBLE);
            }
            changeDate(daySelected);
        }
    };

    /**
     * Starts an asynchronous load of currentDate. The worker reads stored events and, when
     * enabled, device calendar events. Completion then splits them into morning, afternoon and
     * night sections and installs a new adapter or shows the empty screen.
     */
    private void loadList() {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            // Any exception in the worker clears this flag. Completion then removes the adapter
            // instead of building sections.
            Boolean mSavedWithoutErrors = true;
            private ArrayList<Event> tmpEvents;
            private List<Event> eventsCalendar;
            private ArrayList<CalendarEventItems> loadedItems;

            @Override
            public void onPreExecute() {
                listItems.clear();
                tmpEvents = new ArrayList<>();
                eventsCalendar = new ArrayList<>();
                loadedItems = new ArrayList<>();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // The query range runs from midnight of currentDate to the next midnight. For
                    // 14:30 on a Wednesday, dateFrom is Wednesday 00:00 and dateTo is Thursday
                    // 00:00.
                    Calendar initWeekCal = Calendar.getInstance();
                    initWeekCal.setFirstDayOfWeek(Calendar.MONDAY);

                    initWeekCal.set(Calendar.DAY_OF_WEEK, initWeekCal.getFirstDayOfWeek());
                    initWeekCal.setTime(currentDate);
                    initWeekCal.set(Calendar.HOUR_OF_DAY, 0);
                    initWeekCal.clear(Calendar.MINUTE);
                    initWeekCal.clear(Calendar.SECOND);
                    initWeekCal.clear(Calendar.MILLISECOND);
                    Date dateFrom = initWeekCal.getTime();

                    initWeekCal.add(Calendar.DAY_OF_WEEK, 1);
                    Date dateTo = initWeekCal.getTime();

                    tmpEvents.addAll(Event.getEventListBetweenDates(daoSession, dateFrom, dateTo));

                    // Device calendar entries are copied into unsaved Event objects that hold only
                    // title, start and end, so they carry no group, student or note.
                    if (showPersonalCalendarEvents) {
                        HashMap<String, List<CalendarEvent>> calendarMap = CalendarService.readCalendar(context, getActivity(), dateFrom, dateTo);
                        // Entries under every key of the returned map are collected into one flat
                        // list.
                        for (String s: calendarMap.keySet()) {
                            for (CalendarEvent calendarEvent: calendarMap.get(s)) {
                                Event eventCalendar = new Event();
                                eventCalendar.setTitle(calendarEvent.getTitle());
                                eventCalendar.setStartDate(calendarEvent.getBegin());
                                eventCalendar.setEndDate(calendarEvent.getEnd());
                                eventsCalendar.add(eventCalendar);
                            }
                        }
                    }

                    // Built in a list owned by this task and copied into the shared list on
                    // completion.
                    loadedItems.addAll(CalendarEventItems.convertEventsToCalendarEventList(context, tmpEvents));
                    // Device items are appended after the stored ones, and their converter also
                    // receives the stored-event count.
                    loadedItems.addAll(CalendarEventItems.convertEventsCalendarDeviceToCalendarEventList(context, eventsCalendar, tmpEvents.size()));

                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    listItems.clear();
                    listItems.addAll(loadedItems);
                    // The sections are rebuilt from the event lists the worker kept, and listItems
                    // is used here only for its size.
                    if (listItems != null && listItems.size() > 0) {
                        ArrayList<Event> morningEvents = new ArrayList<>();
                        ArrayList<Event> afternoonEvents = new ArrayList<>();
                        ArrayList<Event> nightEvents = new ArrayList<>();
                        ArrayList<Event> morningEventsCalendarDevice = new ArrayList<>();
                        ArrayList<Event> afternoonEventsCalendarDevice = new ArrayList<>();
                        ArrayList<Event> nightEventsCalendarDevice = new ArrayList<>();

                        ArrayList<CalendarEventItems> calendarEventsMorning = new ArrayList<>();
                        ArrayList<CalendarEventItems> calendarEventsAfternoon = new ArrayList<>();
                        ArrayList<CalendarEventItems> calendarEventsNight = new ArrayList<>();

                        // Midnight of currentDate is rebuilt, and the window bounds are found by
                        // adding offsets. Morning runs from 00:00 and afternoon from 13:15. Night
                        // starts at 19:15, which is 13:15 plus 6 hours, and ends at 01:15 of the
                        // next day, which is 19:15 plus 6 hours.
                        Calendar initWeekCal = Calendar.getInstance();
                        initWeekCal.setFirstDayOfWeek(Calendar.MONDAY);

                        initWeekCal.set(Calendar.DAY_OF_WEEK, initWeekCal.getFirstDayOfWeek());
                        initWeekCal.setTime(currentDate);
                        initWeekCal.set(Calendar.HOUR_OF_DAY, 0);
                        initWeekCal.clear(Calendar.MINUTE);
                        initWeekCal.clear(Calendar.SECOND);
                        initWeekCal.clear(Calendar.MILLISECOND);
                        Date morningFrom = initWeekCal.getTime();

                        // Afternoon starts at 13:15
                        initWeekCal.add(Calendar.HOUR_OF_DAY, 13);
                        initWeekCal.add(Calendar.MINUTE, 15);
                        Date afternoonFrom = initWeekCal.getTime();

                        initWeekCal.add(Calendar.HOUR_OF_DAY, 6);
                        Date nightFrom = initWeekCal.getTime();

                        initWeekCal.add(Calendar.HOUR_OF_DAY, 6);
                        Date nightTo = initWeekCal.getTime();

                        // An event whose start lies outside all three windows still counts in
                        // listItems but appears in no section.
                        for (Event event : tmpEvents) {
                            event.resetNoteList();
                            // Each section includes its own start instant. An event starting from
                            // midnight up to before 13:15 goes to morning, and one at exactly
                            // 19:15 goes to night.
                            if (!event.getStartDate().before(morningFrom) && event.getStartDate().before(afternoonFrom)) {
                                morningEvents.add(event);
                            } else if ((event.getStartDate().after(afternoonFrom) || event.getStartDate().equals(afternoonFrom)) && event.getStartDate().before(nightFrom)) {
                                afternoonEvents.add(event);
                            } else if ((event.getStartDate().after(nightFrom) || event.getStartDate().equals(nightFrom)) && event.getStartDate().before(nightTo)) {
                                nightEvents.add(event);
                            }
                        }

                        // Device events are sorted with the same windows, so the same boundary
                        // rules apply to them.
                        for (Event event : eventsCalendar) {
                            if (!event.getStartDate().before(morningFrom) && event.getStartDate().before(afternoonFrom)) {
                                morningEventsCalendarDevice.add(event);
                            } else if ((event.getStartDate().after(afternoonFrom) || event.getStartDate().equals(afternoonFrom)) && event.getStartDate().before(nightFrom)) {
                                afternoonEventsCalendarDevice.add(event);
                            } else if ((event.getStartDate().after(nightFrom) || event.getStartDate().equals(nightFrom)) && event.getStartDate().before(nightTo)) {
                                nightEventsCalendarDevice.add(event);
                            }
                        }

                        // Within each section, stored events come first and device events follow.
                        // The device items are converted with that section's stored-event count.
                        calendarEventsMorning.addAll(CalendarEventItems.convertEventsToCalendarEventList(context, morningEvents));
                        calendarEventsMorning.addAll(CalendarEventItems.convertEventsCalendarDeviceToCalendarEventList(context, morningEventsCalendarDevice, morningEvents.size()));

                        calendarEventsAfternoon.addAll(CalendarEventItems.convertEventsToCalendarEventList(context, afternoonEvents));
                        calendarEventsAfternoon.addAll(CalendarEventItems.convertEventsCalendarDeviceToCalendarEventList(context, afternoonEventsCalendarDevice, afternoonEvents.size()));

                        calendarEventsNight.addAll(CalendarEventItems.convertEventsToCalendarEventList(context, nightEvents));
                        calendarEventsNight.addAll(CalendarEventItems.convertEventsCalendarDeviceToCalendarEventList(context, nightEventsCalendarDevice, nightEvents.size()));

                        // Items linked to a student get the student's full name appended, so a
                        // title Exam becomes Exam - followed by the name. Device items have no
                        // student id and keep their titles.
                        for (CalendarEventItems calendarEvents : calendarEventsMorning) {
                            if (calendarEvents.getItemStudentId() != null) {
                                Student student = studentDao.load(calendarEvents.getItemStudentId());
                                calendarEvents.setItemTitle(String.format("%s - %s", calendarEvents.getItemTitle(), student.getFullName(((AppCommons) context.getApplicationContext()).getDaoSession())));
                            }
                        }

                        for (CalendarEventItems calendarEvents : calendarEventsAfternoon) {
                            if (calendarEvents.getItemStudentId() != null) {
                                Student student = studentDao.load(calendarEvents.getItemStudentId());
                                calendarEvents.setItemTitle(String.format("%s - %s", calendarEvents.getItemTitle(), student.getFullName(((AppCommons) context.getApplicationContext()).getDaoSession())));
                            }
                        }

                        for (CalendarEventItems calendarEvents : calendarEventsNight) {
                            if (calendarEvents.getItemStudentId() != null) {
                                Student student = studentDao.load(calendarEvents.getItemStudentId());
                                calendarEvents.setItemTitle(String.format("%s - %s", calendarEvents.getItemTitle(), student.getFullName(((AppCommons) context.getApplicationContext()).getDaoSession())));
                            }
                        }

                        // Time-left values are cleared for yesterday and tomorrow. Today keeps
                        // them, and so does a fixed date from todayFromCalendar, because
                        // daySelected stays TODAY in that case.
                        if (daySelected != TODAY) {
                            for (CalendarEventItems calendarEvents : calendarEventsMorning) {
                                calendarEvents.setItemTimeLeft(null);
                            }

                            for (CalendarEventItems calendarEvents : calendarEventsAfternoon) {
                                calendarEvents.setItemTimeLeft(null);
                            }

                            for (CalendarEventItems calendarEvents : calendarEventsNight) {
                                calendarEvents.setItemTimeLeft(null);
                            }
                        }

                        // Sections are added only when they are non-empty, always in the order
                        // morning, afternoon, night. If every event fell outside the windows, the
                        // adapter has no sections while the list layout stays visible.
                        TodaySectionListAdapter todaySectionListAdapter = new TodaySectionListAdapter(context);
                        TodayListAdapter morningListAdapter = new TodayListAdapter(context, calendarEventsMorning, R.layout.list_item_today, calendarOptionsEvents);
                        TodayListAdapter afternoonListAdapter = new TodayListAdapter(context, calendarEventsAfternoon, R.layout.list_item_today, calendarOptionsEvents);
                        TodayListAdapter nightListAdapter = new TodayListAdapter(context, calendarEventsNight, R.layout.list_item_today, calendarOptionsEvents);

                        if (calendarEventsMorning.size() > 0) {
                            todaySectionListAdapter.addSection(context.getResources().getString(R.string.today_morning), morningListAdapter);
                        }
                        if (calendarEventsAfternoon.size() > 0) {
                            todaySectionListAdapter.addSection(context.getResources().getString(R.string.today_afternoon), afternoonListAdapter);
                        }
                        if (calendarEventsNight.size() > 0) {
                            todaySectionListAdapter.addSection(context.getResources().getString(R.string.today_night), nightListAdapter);
                        }
                        setListAdapter(todaySectionListAdapter);
                    }

                    // The yesterday wording is used only for YESTERDAY. Today and tomorrow share
                    // the other message.
                    if (listItems != null && listItems.size() == 0) {
                        if (daySelected == YESTERDAY) {
                            txtEnjoy.setText(context.getResources().getString(R.string.today_enjoyYourDay_yesterday));
                        } else {
                            txtEnjoy.setText(context.getResources().getString(R.string.today_enjoyYourDay));
                        }
                        // A number from 1 to 5 picks a pair of string resources by name, for
                        // example quote_enjoy_text3 with quote_enjoy_author3. getIdentifier
                        // returns 0 for a missing name, and then the quote already on screen
                        // stays.
                        Random rand = new Random();
                        final int randomNum = rand.nextInt(5) + 1;
                        int quoteResourceId = context.getResources().getIdentifier(String.format("quote_enjoy_text%d", randomNum), "string", context.getPackageName());
                        int authorResourceId = context.getResources().getIdentifier(String.format("quote_enjoy_author%d", randomNum), "string", context.getPackageName());
                        if (quoteResourceId > 0 && authorResourceId > 0) {
                            txtQuote.setText(context.getResources().getString(quoteResourceId));
                            txtAuthor.setText(context.getResources().getString(authorResourceId));
                        }
                        layoutList.setVisibility(View.GONE);
                        layoutEmpty.setVisibility(View.VISIBLE);
                    }
                    else {
                        layoutEmpty.setVisibility(View.GONE);
                        layoutList.setVisibility(View.VISIBLE);
                    }
                } else {
                    // On failure only the adapter is removed. The empty and list layouts keep the
                    // visibility they had before.
                    setListAdapter(null);
                }
            }
        };
        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    private void showEditorDialog(Note note) {
        // Both disable flags are true for every note opened from this screen.
        Boolean disablePersonalNotes = true, disableEventNotes = true;
        DialogFragment newFragment = AnnotationDlgFragment.newInstance(note, disablePersonalNotes, disableEventNotes);
        // The target fragment and request code 37 send the editor's result to onActivityResult
        // here, which can then reload the list.
        newFragment.setTargetFragment(this, 37);
        // Retained so the dialog fragment instance is kept across a configuration change of the
        // host.
        newFragment.setRetainInstance(true);
        newFragment.setShowsDialog(true);
        FragmentManager fm = getFragmentManager();
        newFragment.show(fm, "AnnotationDialogFragment");
    }

    /**
     * Reads the same three strings that onCreateView puts on the day buttons.
     */
    private String[] loadTitles() {
        return new String[]{context.getResources().getString(R.string.today_titleYesterday), context.getResources().getString(R.string.today_titleToday), context.getResources().getString(R.string.today_titleTomorrow)};
    }
}
