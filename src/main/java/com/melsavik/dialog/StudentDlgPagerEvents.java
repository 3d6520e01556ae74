/*
 * Shows, inside a student dialog page, the events of one student in one group as a list with one
 * section per calendar day. newInstance packs the student and group into the fragment arguments,
 * and onCreate reads them back. onCreateView fetches the event and note DAOs and the week-start
 * setting. onViewCreated then calls loadList, whose background task splits the student group's
 * events into per-day lists; its post-execute step turns each non-empty day into a labelled
 * section. Taps on an event or its note open edit dialogs whose results come back through
 * onActivityResult and trigger a reload.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.melsavik.adapter.CalendarEventItems;
import com.melsavik.adapter.CalendarPlannerAdapter;
import com.melsavik.adapter.WeekSectionListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioListFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.Settings;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class StudentDlgPagerEvents extends AdditioListFragment {
    public static StudentDlgPagerEvents newInstance(Student student) {
        return newInstance(student, null);
    }

    public static StudentDlgPagerEvents newInstance(Group group) {
        return newInstance(null, group);
    }

    /**
     * A null student is replaced by a new empty Student, so the "Student" argument is always
     * present. A null group leaves the "Group" key out, and loadList then finds nothing to show.
     */
    public static StudentDlgPagerEvents newInstance(Student student, Group group) {
        StudentDlgPagerEvents f = new StudentDlgPagerEvents();

        Bundle args = new Bundle();
        if (student != null) {
            args.putSerializable("Student", student);
        } else {
            args.putSerializable("Student", new Student());
        }
        if (group != null) {
            group.resetTabList();
            args.putSerializable("Group", group);
        }
        f.setArguments(args);

        return f;
    }

    // Fields
    private StudentDlgPagerEvents self = this;
    private Context mContext;
    private View rootView;
    private EventDao eventDao;
    private NoteDao noteDao;
    private FragmentActivity mActivity;
    private Resources mResources;
    private Student student;
    private ArrayList<Event> events;
    private TypefaceTextView noItems;
    /**
     * Only the calendar and annotation taps do anything; group, student and planning taps are
     * ignored.
     */
    private CalendarPlannerAdapter.ICalendarPlannerOptionsEvents calendarEventButtonsCallback = new CalendarPlannerAdapter.ICalendarPlannerOptionsEvents() {
        @Override
        public void onClickGroup(View v, CalendarEventItems item) {
        }

        @Override
        public void onClickStudent(View v, CalendarEventItems item) {
        }

        @Override
        public void onClickCalendar(View v, CalendarEventItems item) {
            // Reloads the event by id and opens it in EventDlgFragment. Request code 32 makes
            // onActivityResult reload the list when the dialog returns RESULT_OK.
            Event event = eventDao.load(item.getItemEventId());
            DialogFragment addEventDlgFragment = EventDlgFragment.newInstance(event, true);
            addEventDlgFragment.setTargetFragment(StudentDlgPagerEvents.this, 32);
            addEventDlgFragment.setShowsDialog(true);
            addEventDlgFragment.show(getFragmentManager(), "addEventDlgFragment");
        }

        @Override
        public void onClickPlanning(View v, CalendarEventItems item) {
        }

        @Override
        public void onClickAnnotation(View v, CalendarEventItems item) {
            Note annotation = null;

            // Items that had no note get -1 in onPostExecute, so for them the lookup runs with
            // that id; when it yields no note, a new one is built below.
            if (item.getItemAnnotationId() != null) {
                annotation = noteDao.load(item.getItemAnnotationId());
            }

            if (annotation == null) {
                annotation = new Note();
                annotation.setGroup(group);
                // The group's and student's cached lists are reset so the student group found next
                // reflects the database.
                group.resetNoteList();
                group.resetEventList();
                group.resetStudentGroupList();
                group.resetGroupLessonsList();
                student.resetStudentGroupList();
                annotation.setStudentGroup(student.getStudentGroupByGroup(group));
                Event event = eventDao.load(item.getItemEventId());
                annotation.setEvent(event);
            }

            // Request code 37 routes the result to onActivityResult, which refreshes both the
            // parent's annotations page and this list.
            DialogFragment annotationDlgFragment = AnnotationDlgFragment.newInstance(annotation, true, true);
            annotationDlgFragment.setTargetFragment(StudentDlgPagerEvents.this, 37);
            annotationDlgFragment.setRetainInstance(false);
            annotationDlgFragment.setShowsDialog(true);
            annotationDlgFragment.show(getFragmentManager(), "annotationsDlgFragment");
        }
    };
    private ArrayList<CalendarEventItems> listItems;
    private CalendarPlannerAdapter listAdapter;
    private Group group;
    /**
     * One list per calendar day, in order, starting at the day of the first event in the student
     * group's event list. Empty days are kept, so an index maps to a date.
     */
    private List<List<Event>> eventsStudent;
    /**
     * Holds the setting's value as a string; only the exact text "true" makes weeks start on
     * Monday.
     */
    private String startOnMonday;

    /*
     * Methods
     */

    public void changeStudent(Student student) {
        // Only swaps the field; the list shows the new student after refresh or loadList runs.
        this.student = student;
    }

    /**
     * Always reports no changes, since this page edits nothing itself.
     */
    public Boolean hasChanges() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("Student")) {
                student = (Student) getArguments().getSerializable("Student");
            }
            if (getArguments().containsKey("Group")) {
                group = (Group) getArguments().getSerializable("Group");
            }
        }
        // Created here so refresh, which checks events for null, can tell that onCreate has run.
        events = new ArrayList<>();
        listItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onAttach normally sets the context; the container's context is used only if it is still
        // null.
        if (mContext == null) {
            mContext = container.getContext();
        }

        mResources = mContext.getResources();
        rootView = inflater.inflate(R.layout.pager_student_events, container, false);

        eventDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getEventDao();
        noteDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getNoteDao();

        noItems = (TypefaceTextView) rootView.findViewById(R.id.txt_no_items);

        startOnMonday = Settings.getMondayFirstWeekDay(((AppCommons) mContext.getApplicationContext()).getDaoSession()).getValue();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context activity) {

        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Loading starts once the view exists, because onPostExecute needs getListView and
        // noItems.
        loadList();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 32:
                if (resultCode == Activity.RESULT_OK) {
                    loadList();
                }
                break;
            case 37:
                // Result code 23 from the annotation dialog is handled like RESULT_OK; the parent
                // fragment is assumed to be a StudentDlgFragment.
                if (resultCode == Activity.RESULT_OK || resultCode == 23) {
                    ((StudentDlgFragment) getParentFragment()).getPagerStudentAnnotations().refresh();
                    loadList();
                }
                break;
            case 135:
                // Code 135 is passed up to the parent fragment, and only when it carries data.
                if (data != null) {
                    getParentFragment().onActivityResult(requestCode, resultCode, data);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Runs in order: onPreExecute clears the shared lists, doInBackground fills eventsStudent, and
     * onPostExecute builds the adapters from it. The calendar math in the last two steps must stay
     * identical so that section labels match the buckets.
     */
    private void loadList() {
        AdditioAsyncTask aSyncHelper = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {

                // eventsStudent gets a new list rather than being cleared, so each run starts with
                // no buckets.
                events.clear();
                listItems.clear();
                eventsStudent = new ArrayList<>();
            }

            @Override
            public void onPostExecute() {
                // If the background step threw, the list and the no-items text are left as they
                // were.
                if (mSavedWithoutErrors) {
                    Boolean hasEvents = false;

                    for (int i = 0; i < eventsStudent.size(); i++) {
                        if (eventsStudent.get(i).size() > 0) {
                            hasEvents = true;
                            break;
                        }
                    }

                    if (hasEvents) {
                        WeekSectionListAdapter mSectionListAdapter = new WeekSectionListAdapter(mContext, R.layout.list_header_week_events);

                        // Section titles use the format_today pattern in the device locale, with
                        // the first letter upper-cased.
                        SimpleDateFormat hourSdf = new SimpleDateFormat(getString(R.string.format_today), mResources.getConfiguration().locale);
                        final Calendar calendar = Calendar.getInstance();
                        if ("true".equals(startOnMonday)) {
                            calendar.setFirstDayOfWeek(Calendar.MONDAY);
                        } else {
                            calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                        }
                        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());

                        // Repeats the start-day computation from doInBackground: the first event's
                        // start at midnight.
                        StudentGroup sg = student.getStudentGroupByGroup(group);

                        if (sg.getEventList().size() > 0) {
                            calendar.setTime(sg.getEventList().get(0).getStartDate());
                        }

                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.clear(Calendar.MINUTE);
                        calendar.clear(Calendar.SECOND);
                        calendar.clear(Calendar.MILLISECOND);
                        Date firstDate = calendar.getTime();

                        // Example: events on day 1 at 10:00 and day 3 at 09:00 give three buckets.
                        // Day 2's bucket is empty and gets no section, but the calendar still
                        // advances, so day 3 is labelled correctly.
                        for (int i = 0; i < eventsStudent.size(); i++) {

                            //vaciamos listItems para que las horas no se acumulen
                            listItems = new ArrayList<>();
                            List<Event> weekList = eventsStudent.get(i);
                            Boolean isEmpty = true;

                            if (weekList.size() > 0) {
                                hasEvents = true;
                                isEmpty = false;
                                listItems.addAll(CalendarEventItems.convertEventsToCalendarEventList(mContext, weekList));
                            }
                            if (!isEmpty) {
                                for (CalendarEventItems item : listItems) {
                                    // Group and student ids are cleared, and a missing note id
                                    // becomes -1. The adapter therefore gets a non-null annotation
                                    // id for every item, and onClickAnnotation treats -1 as
                                    // "create a note".
                                    item.setItemGroupId(null);
                                    item.setItemStudentId(null);
                                    if (item.getItemAnnotationId() == null) {
                                        item.setItemAnnotationId(-1L);
                                    }
                                }

                                // Each day gets its own adapter over its own listItems list. That
                                // is why listItems is replaced for each bucket above.
                                listAdapter = new CalendarPlannerAdapter(mContext, listItems, R.layout.list_item_planner, false, calendarEventButtonsCallback);

                                mSectionListAdapter.addSection(Helper.setUpperCaseFirstChar(hourSdf.format(firstDate)), listAdapter);
                                // The section adapter is set again after each section is added;
                                // setting it once after the loop would show the same sections.
                                getListView().setAdapter(mSectionListAdapter);
                            }
                            calendar.add(Calendar.DAY_OF_WEEK, 1);
                            firstDate = calendar.getTime();
                        }
                        // Only the adapter of the last non-empty day is notified; the others were
                        // just created with their data.
                        listAdapter.notifyDataSetChanged();
                        getListView().setOnItemClickListener(null);
                    } else {
                        // With no events, listItems was emptied in onPreExecute, so this adapter
                        // shows an empty list.
                        listAdapter = new CalendarPlannerAdapter(mContext, listItems, R.layout.list_item_planner, false, calendarEventButtonsCallback);
                        getListView().setAdapter(listAdapter);
                        listAdapter.notifyDataSetChanged();
                        getListView().setOnItemClickListener(null);
                    }

                    noItems.setVisibility(hasEvents ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            public void doInBackground() {
                // Runs off the UI thread; the fields read here are the ones onPreExecute reset.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                // The student and group must both be attached to the DAO session, otherwise no
                // buckets are built and the empty view is shown.
                if (student != null && student.isAttachedInDAO() && group != null && group.isAttachedInDAO()) {

                    student.resetStudentGroupList();
                    StudentGroup sg = student.getStudentGroupByGroup(group);
                    if (sg != null) {
                        sg.resetEventList();
                        try {
                            final Calendar calendar = Calendar.getInstance();
                            if ("true".equals(startOnMonday)) {
                                calendar.setFirstDayOfWeek(Calendar.MONDAY);
                            } else {
                                calendar.setFirstDayOfWeek(Calendar.SUNDAY);
                            }
                            // This week-start position is overwritten by setTime whenever the
                            // student group has events. With no events, it only feeds the empty
                            // range below.
                            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
                            if (sg.getEventList().size() > 0) {
                                calendar.setTime(sg.getEventList().get(0).getStartDate());
                            }
                            calendar.set(Calendar.HOUR_OF_DAY, 0);
                            calendar.clear(Calendar.MINUTE);
                            calendar.clear(Calendar.SECOND);
                            calendar.clear(Calendar.MILLISECOND);
                            Date firstDate = calendar.getTime();
                            // With no events, lastDate is one millisecond before firstDate, so the
                            // loop below never runs and eventsStudent stays empty.
                            Date lastDate = new Date(calendar.getTime().getTime() - 1);
                            if (sg.getEventList().size() > 0) {
                                // The range ends at the start of the last entry in the list, so
                                // days are built from the first entry's day through the last
                                // entry's day.
                                lastDate = new Date(sg.getEventList().get(sg.getEventList().size() - 1).getStartDate().getTime());
                            }
                            // Despite the field name, DAY_OF_WEEK plus one advances a single day,
                            // so each bucket spans one day.
                            calendar.add(Calendar.DAY_OF_WEEK, 1);
                            Date lastWeekDate = calendar.getTime();
                            // Bucket i covers [midnight of day i, midnight of day i+1). Example:
                            // if the last event starts at 09:00 on day 3, day 3's midnight is
                            // still <= lastDate, so day 3 is included and day 4 ends the loop.
                            while (firstDate.compareTo(lastDate) <= 0) {
                                List<Event> eventos = getEventsBetweenDates(sg.getEventList(), firstDate, lastWeekDate);
                                for (Event evento : eventos) {
                                    // Note lists are reset so each event loads its current notes
                                    // before the UI reads annotation ids.
                                    evento.resetNoteList();
                                }
                                eventsStudent.add(eventos);
                                firstDate = calendar.getTime();
                                calendar.add(Calendar.DAY_OF_WEEK, 1);
                                lastWeekDate = calendar.getTime();
                            }
                        } catch (Exception e) {
                            // Any failure marks the run, and onPostExecute then skips every UI
                            // update.
                            mSavedWithoutErrors = false;
                        }
                    }
                }
            }

            private List<Event> getEventsBetweenDates(List<Event> eventList, Date firstDate, Date lastDate) {
                List<Event> result = new ArrayList<Event>();
                for (Event evento : eventList) {
                    // The lower bound is inclusive and the upper bound exclusive. The start must
                    // fall at or after firstDate and strictly before lastDate.
                    if (!evento.getStartDate().before(firstDate) && evento.getStartDate().before(lastDate)) {
                        result.add(evento);
                    }
                }
                return result;
            }
        };

        aSyncHelper.execute();

        // Shutdown is requested right after execute whenever the helper is not already shut down.
        if (!aSyncHelper.isShutdown()) {
            aSyncHelper.shutdown();
        }
    }

    public void refresh() {
        // Reloads only after onCreate has created events and while the fragment is attached.
        if (events != null && !self.isDetached()) {
            loadList();

        }
    }
}
