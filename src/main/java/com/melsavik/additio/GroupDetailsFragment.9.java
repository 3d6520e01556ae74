package com.melsavik.additio;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import com.melsavik.adapter.CalendarEventItems;
import com.melsavik.adapter.CalendarPlannerAdapter;
import com.melsavik.adapter.WeekSectionRecycleViewAdapter;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.dialog.AnnotationDlgFragment;
import com.melsavik.dialog.EventDlgFragment;
import com.melsavik.dialog.PlanningPreviewDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CommandStackManager;
import com.melsavik.helper.Helper;
import com.melsavik.helper.communications.SendEdvoiceEventCaller;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.File;
import com.melsavik.model.Group;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Note;
import com.melsavik.model.Settings;
import com.melsavik.model.StudentGroup;
import com.melsavik.synchronization.EdvoiceSendDocumentBodyData;
import com.melsavik.synchronization.EdvoiceSendEventBodyData;
import com.melsavik.synchronization.EdvoiceSendMarkBodyData;
import com.melsavik.synchronization.EdvoiceSendMessageBodyData;
import com.melsavik.synchronization.EdvoiceSendRubricBodyData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.greenrobot.dao.query.QueryBuilder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Shows a group's events as one section per day of the week, and sends group, student, mark,
 * rubric, document or event items through Edvoice.
 */
public class GroupDetailsFragment extends AdditioFragment {

    /**
     * This alias lets anonymous listeners pass the fragment itself as a target fragment.
     */
    private final GroupDetailsFragment self = this;

    /**
     * This reads optional extras and sends one kind of item: a file, else an event, else a text
     * message. Extras that are absent stay null, and sendTarget stays 0. Extras must exist
     * whenever intent is non-null, because getExtras() is dereferenced directly.
     */
    private void sendMessageToEdvoiceByArguments(Intent intent) {
        if (intent != null) {

            ColumnConfig columnConfig = null;
            StudentGroup studentGroup = null;
            ColumnValue columnValue = null;
            Group group = null;
            Event event = null;
            int sendTarget = 0;
            File file = null;
            Boolean rubric = null;
            Boolean confirmation = null;
            Boolean attachComment = null;
            Boolean attachResult = null;
            String mensaje = null;
            String titulo = null;

            if (intent.getExtras().containsKey("ColumnConfig")) {
                columnConfig = (ColumnConfig) intent.getExtras().getSerializable("ColumnConfig");
            }
            if (intent.getExtras().containsKey("ColumnValue")) {
                columnValue = (ColumnValue) intent.getExtras().getSerializable("ColumnValue");
            }
            if (intent.getExtras().containsKey("StudentGroup")) {
                studentGroup = (StudentGroup) intent.getExtras().getSerializable("StudentGroup");
            }
            if (intent.getExtras().containsKey("Group")) {
                group = (Group) intent.getExtras().getSerializable("Group");
            }
            if (intent.getExtras().containsKey("SendTarget")) {
                sendTarget = intent.getExtras().getInt("SendTarget");
            }
            if (intent.getExtras().containsKey("Title")) {
                titulo = intent.getExtras().getString("Title");
            }
            if (intent.getExtras().containsKey("Message")) {
                mensaje = intent.getExtras().getString("Message");
            }
            if (intent.getExtras().containsKey("Confirmation")) {
                confirmation = intent.getExtras().getBoolean("Confirmation");
            }
            if (intent.getExtras().containsKey("Event")) {
                event = (Event) intent.getExtras().getSerializable("Event");
            }
            if (intent.getExtras().containsKey("File")) {
                file = (File) intent.getExtras().getSerializable("File");
            }
            if (intent.getExtras().containsKey("AttachComment")) {
                attachComment = intent.getExtras().getBoolean("AttachComment");
            }
            // The "AttachRubric" extra feeds attachResult, which is passed only to the mark body.
            if (intent.getExtras().containsKey("AttachRubric")) {
                attachResult = intent.getExtras().getBoolean("AttachRubric");
            }
            if (intent.getExtras().containsKey("Rubric")) {
                rubric = intent.getExtras().getBoolean("Rubric");
            }

            // A file takes precedence over an event and a message. If both group and studentGroup
            // are present, the document is sent twice: once to the group and once to the student.
            if (file != null) {
                EdvoiceSendDocumentBodyData edvoiceSendDocumentBodyData = new EdvoiceSendDocumentBodyData(mensaje, titulo, sendTarget, file, "ANDROID");
                if (group != null) {
                    sendEdvoiceDocumentGroup(edvoiceSendDocumentBodyData, group.getGuid(), sendTarget);
                }
                if (studentGroup != null) {
                    sendEdvoiceDocumentSingle(edvoiceSendDocumentBodyData, studentGroup.getGroup().getGuid(), studentGroup.getGuid(), sendTarget);
                }

            } else if (event != null) {
                // An event without a group id sends nothing. A student id selects the
                // single-recipient caller; otherwise the whole group is targeted.
                if (event.getGroupId() != null) {
                    EdvoiceSendEventBodyData edvoiceSendEventBodyData = new EdvoiceSendEventBodyData(mensaje, titulo, sendTarget, event, confirmation, "ANDROID");
                    if (event.getStudentGroupId() != null) {
                        new SendEdvoiceEventCaller.SendEdvoiceEventSingle(getActivity(), this.self, mContext, edvoiceSendEventBodyData, event.getGroup().getGuid(),
                                event.getStudentGroup().getGuid(), sendTarget).execute();
                    } else {
                        new SendEdvoiceEventCaller.SendEdvoiceEventGroup(getActivity(), this.self, mContext, edvoiceSendEventBodyData, event.getGroup().getGuid(),
                                sendTarget).execute();
                    }
                }
            } else if (mensaje != null && mensaje.length() > 0) {
                // A text send needs a non-empty message. Column config wins over column value,
                // then student, then group. A rubric is sent whenever the "Rubric" extra is
                // present, even when it is false, because only null is tested.
                if (columnConfig != null) {
                    if (rubric != null) {
                        EdvoiceSendRubricBodyData edvoiceSendRubricBodyData = new EdvoiceSendRubricBodyData(mensaje, titulo, sendTarget, columnConfig, null, attachComment, "ANDROID");
                        // The last argument is true for a send built from a whole column and false
                        // for one built from a single value.
                        sendEdvoiceRubric(edvoiceSendRubricBodyData, columnConfig.getTab().getGroup().getGuid(), sendTarget, true);
                    } else {
                        EdvoiceSendMarkBodyData edvoiceSendMarkBodyData = new EdvoiceSendMarkBodyData(mensaje, titulo, sendTarget, columnConfig, null, attachComment, attachResult, "ANDROID");
                        sendEdvoiceMark(edvoiceSendMarkBodyData, columnConfig.getTab().getGroup().getGuid(), sendTarget, true);
                    }
                } else if (columnValue != null) {
                    if (rubric != null) {
                        EdvoiceSendRubricBodyData edvoiceSendRubricBodyData = new EdvoiceSendRubricBodyData(mensaje, titulo, sendTarget, null, columnValue, attachComment, "ANDROID");
                        sendEdvoiceRubric(edvoiceSendRubricBodyData, columnValue.getColumnConfig().getTab().getGroup().getGuid(), sendTarget, false);
                    } else {
                        EdvoiceSendMarkBodyData edvoiceSendMarkBodyData = new EdvoiceSendMarkBodyData(mensaje, titulo, sendTarget, null, columnValue, attachComment, attachResult, "ANDROID");
                        sendEdvoiceMark(edvoiceSendMarkBodyData, columnValue.getColumnConfig().getTab().getGroup().getGuid(), sendTarget, false);
                    }
                } else if (studentGroup != null) {
                    EdvoiceSendMessageBodyData edvoiceSendMessageBodyData = new EdvoiceSendMessageBodyData(mensaje, titulo, sendTarget, "ANDROID");
                    sendEdvoiceMessage(edvoiceSendMessageBodyData, false, studentGroup.getGroup().getGuid(), studentGroup.getGuid(), sendTarget, false);
                } else if (group != null) {
                    EdvoiceSendMessageBodyData edvoiceSendMessageBodyData = new EdvoiceSendMessageBodyData(mensaje, titulo, sendTarget, "ANDROID");
                    // A group send passes a null student guid; the two booleans are true here and
                    // false in the student branch.
                    sendEdvoiceMessage(edvoiceSendMessageBodyData, true, group.getGuid(), null, sendTarget, true);
                }
            }

        }
    }
    private GregorianCalendar weekCalendar;
    private boolean hideWeekends;
    private List<List<Event>> eventsWeek;
    private boolean startOnMonday;
    private boolean hideDaysWithoutEvents;

    private Resources mResources;

    private ArrayList<CalendarEventItems> calendarListItems;
    private RecyclerView calendarListView;

    private Context mContext;

    private DaoSession mDaoSession;

    private Group mGroup;

    /**
     * This shows the activity's fl_alert overlay with the given background and text, then hides it
     * after 5000 ms. Any exception, such as a missing view in the layout, is reported to
     * Crashlytics outside development mode and otherwise swallowed.
     */
    private void showAlert(Activity context, String title, String message, Drawable drawable) {
        try {
            final FrameLayout flAlert = (FrameLayout) context.findViewById(R.id.fl_alert);

            // setBackground only exists from API 16, so older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < 16) {
                flAlert.setBackgroundDrawable(drawable);
            } else {
                flAlert.setBackground(drawable);
            }

            ((TypefaceTextView) flAlert.findViewById(R.id.tv_alert_title)).setText(title);
            ((TypefaceTextView) flAlert.findViewById(R.id.tv_alert_msg)).setText(message);

            flAlert.setVisibility(View.VISIBLE);
            flAlert.bringToFront();

            // Ocultar la alerta tras 5 segundos
            final Handler alertHandler = new Handler();
            alertHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    flAlert.setVisibility(View.GONE);
                    alertHandler.removeCallbacks(this);
                }
            }, 5000);

        } catch (Exception ex) {
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(ex);
            }
        }
    }

    protected void showCustomAlertDialog(String message) {
        CustomAlertDialog CustomAlertDialog = new CustomAlertDialog(this, null);
        CustomAlertDialog.showMessageDialog(message);
    }

    /**
     * Because the target fragment is set, the editor's result comes back to this fragment under
     * requestCode. Retaining the instance keeps the dialog across configuration changes.
     */
    private void showEditorDialog(Note note, Boolean visibleSwitch, Boolean editable, int requestCode) {
        DialogFragment editorDlgFragment = AnnotationDlgFragment.newInstance(note, visibleSwitch, editable);
        editorDlgFragment.setTargetFragment(this, requestCode);
        editorDlgFragment.setRetainInstance(true);
        editorDlgFragment.setShowsDialog(true);
        editorDlgFragment.show(getFragmentManager(), "editorDlgFragment");
    }

    /**
     * This runs undo off the UI thread behind a progress dialog that cannot be cancelled. The
     * runnable and toast run only when undo threw nothing. The busy flag is cleared in every
     * outcome, so the stack is never left occupied.
     */
    private void undoActions(CommandStackManager commandStackManager, Group group, GroupDetailsFragment groupDetailsFragment, Runnable runnableToRun) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(groupDetailsFragment.getContext(), R.style.ProgressDialog);
                progressDialog.setMessage(groupDetailsFragment.getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                // Raising the worker's priority only affects the background thread running this
                // task.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    commandStackManager.undo(group);

                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    // A failure is only recorded. The caller sees no toast and the runnable is
                    // skipped.
                    this.mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    if (runnableToRun != null) {
                        runnableToRun.run();
                    }

                    Toast.makeText(groupDetailsFragment.getContext(), groupDetailsFragment.getString(R.string.undoneAction), Toast.LENGTH_LONG).show();
                }

                // This runs on the failure path too, so a throwing undo does not leave the command
                // stack locked.
                commandStackManager.setOcupated(false);
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Same flow as undoActions, calling redo instead of undo.
     */
    private void redoActions(CommandStackManager commandStackManager, Group group, GroupDetailsFragment groupDetailsFragment, Runnable runnableToRun) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(groupDetailsFragment.getContext(), R.style.ProgressDialog);
                progressDialog.setMessage(groupDetailsFragment.getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    commandStackManager.redo(group);

                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    this.mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (mSavedWithoutErrors) {
                    if (runnableToRun != null) {
                        runnableToRun.run();
                    }

                    Toast.makeText(groupDetailsFragment.getContext(), groupDetailsFragment.getString(R.string.undoneAction), Toast.LENGTH_LONG).show();
                }

                commandStackManager.setOcupated(false);
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * This loads one event list per day, starting at midnight of weekCalendar's date. It covers 7
     * days, or 5 when weekends are hidden, then rebuilds the RecyclerView with one section per
     * day.
     */
    private void loadWeekCalendar(Context context) {
        AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog;
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.show();

                // eventsWeek is replaced on the UI thread before the background work fills it, so
                // onPostExecute sees only this run's days.
                eventsWeek = new ArrayList<>();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {

                    int daysDelta = 7; // Mostramos 7 dias

                    if (hideWeekends) { // Si hay que ocultar los fines de semana
                        daysDelta -= 2;
                    }

                    Calendar calIni = Calendar.getInstance();
                    calIni.setTime(weekCalendar.getTime());

                    // Truncating to midnight makes each query window cover whole calendar days.
                    calIni.set(Calendar.HOUR_OF_DAY, 0);
                    calIni.clear(Calendar.MINUTE);
                    calIni.clear(Calendar.SECOND);
                    calIni.clear(Calendar.MILLISECOND);

                    Date startDate = calIni.getTime();

                    // The first window runs from startDate to exactly one day later.
                    calIni.add(Calendar.DATE, 1);

                    Date endDate = calIni.getTime();


                    for (int i = 0; i < daysDelta; i++) {

                        List<Long> groupLessonsList = new ArrayList<>();

                        for (GroupLessons groupLessons : mGroup.getGroupLessonsList()) {
                            groupLessonsList.add(groupLessons.getId());
                        }

                        List<Event> listEvents = new ArrayList<>();


                        QueryBuilder qb = null;

                        // The setting is stored as text, and only "true" hides lessons. It is
                        // reread for every day.
                        boolean hideLessons = Settings.getHideLessons(((AppCommons) context.getApplicationContext()).getDaoSession()).getValue().equals("true");

                        // When lessons are hidden, only events without a GroupLessonsId are kept.
                        if (hideLessons) {
                            qb = mDaoSession.getEventDao().queryBuilder().where(EventDao.Properties.StartDate.between(startDate, endDate),
                                    EventDao.Properties.GroupLessonsId.isNull()).where(EventDao.Properties.GroupId.eq(mGroup.getId()));
                        } else {
                            qb = mDaoSession.getEventDao().queryBuilder().where(EventDao.Properties.StartDate.between(startDate, endDate)).where(EventDao.Properties.GroupId.eq(mGroup.getId()));
                        }

                        listEvents.addAll(qb.build().list());

                        // Resetting the note list before refresh makes each event reload its notes
                        // and fields from the database rather than reusing cached ones.
                        for (Event event : listEvents) {
                            event.resetNoteList();
                            mDaoSession.getEventDao().refresh(event);
                        }

                        eventsWeek.add(listEvents);

                        // This slides the one-day window forward. For example, Mon 00:00 to Tue
                        // 00:00 becomes Tue 00:00 to Wed 00:00.
                        startDate = calIni.getTime();
                        calIni.add(Calendar.DATE, 1);
                        endDate = calIni.getTime();

                    }

                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    // After a failure, eventsWeek may hold fewer days, but the flag stops
                    // onPostExecute from showing them.
                    this.mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {
                // On failure nothing is rebuilt, and the list keeps whatever adapter it had.
                if (mSavedWithoutErrors) {
                    if (eventsWeek != null && eventsWeek.size() > 0) {

                        WeekSectionRecycleViewAdapter weekSectionAdapter = new WeekSectionRecycleViewAdapter(context, R.layout.list_header_week);
                        Calendar weekCalendarRestore = Calendar.getInstance();
                        weekCalendarRestore.set(Calendar.HOUR_OF_DAY, 0);
                        weekCalendarRestore.clear(Calendar.MINUTE);
                        weekCalendarRestore.clear(Calendar.SECOND);
                        weekCalendarRestore.clear(Calendar.MILLISECOND);
                        weekCalendarRestore.setTime(weekCalendar.getTime());

                        int daysDelta = 1;

                        // Labels start from Monday when startOnMonday or hideWeekends is set, and
                        // from Sunday otherwise. Section i is labelled with that start plus i
                        // days.
                        weekCalendarRestore.set(Calendar.DAY_OF_WEEK, (startOnMonday || hideWeekends) ? Calendar.MONDAY : Calendar.SUNDAY);

                        weekCalendarRestore.set(Calendar.HOUR_OF_DAY, 0);
                        weekCalendarRestore.clear(Calendar.MINUTE);
                        weekCalendarRestore.clear(Calendar.SECOND);
                        weekCalendarRestore.clear(Calendar.MILLISECOND);

                        Date startDate = weekCalendarRestore.getTime();

                        boolean renewList;

                        for (int i = 0; i < eventsWeek.size(); i++) {

                            renewList = false;

                            // The field is replaced for each day, so after the loop it holds only
                            // the last day's items.
                            calendarListItems = new ArrayList<>();

                            List<Event> listEventAux = eventsWeek.get(i);

                            if (listEventAux.size() > 0) {

                                calendarListItems.addAll(CalendarEventItems.convertEventsToCalendarEventList(context, listEventAux));

                                for (CalendarEventItems calendarEventItems : calendarListItems) {
                                    // -1 marks an item with no annotation. In onClickAnnotation,
                                    // loading that id finds no Note, so a new one is built.
                                    if (calendarEventItems.getItemAnnotationId() == null) {
                                        calendarEventItems.setItemAnnotationId((long) -1);
                                    }
                                }
                            } else {
                                // An empty day is either left out entirely or shown with a single
                                // placeholder item.
                                if (hideDaysWithoutEvents) {
                                    renewList = true;
                                } else {
                                    calendarListItems.add(CalendarEventItems.empty());
                                }
                            }

                            if (!renewList) {

                                for (CalendarEventItems calendarEventItems : calendarListItems) {
                                    calendarEventItems.setItemGroupId(null);
                                }

                                CalendarPlannerAdapter calendarPlannerAdapter = new CalendarPlannerAdapter(context, calendarListItems, R.layout.list_item_planner, true, new CalendarPlannerAdapter.ICalendarPlannerOptionsEvents() {
                                    @Override
                                    public void onClickCalendar(View v, CalendarEventItems calendarEventItems) {
                                        DialogFragment eventDlgFragment = EventDlgFragment.newInstance(mDaoSession.getEventDao().load(calendarEventItems.getItemEventId()), true);
                                        // Request code 32 tells this event dialog's result apart
                                        // from annotation (50) and student (43) results.
                                        eventDlgFragment.setTargetFragment(self, 32);
                                        eventDlgFragment.setShowsDialog(true);
                                        eventDlgFragment.show(getFragmentManager(), "addEventDlgFragment");
                                    }

                                    @Override
                                    public void onClickAnnotation(View v, CalendarEventItems calendarEventItems) {

                                        Note itemAnnotation = null;

                                        if (calendarEventItems.getItemAnnotationId() != null) {
                                            itemAnnotation = mDaoSession.getNoteDao().load(calendarEventItems.getItemAnnotationId());
                                        }

                                        // A Note is created when the item has no stored
                                        // annotation. It is linked to the event and that event's
                                        // student when they exist, and always to mGroup.
                                        if (itemAnnotation == null) {
                                            itemAnnotation = new Note();
                                            Event event = mDaoSession.getEventDao().load(calendarEventItems.getItemEventId());

                                            if (event != null) {
                                                itemAnnotation.setEvent(event);
                                                if (event.getStudentGroup() != null) {
                                                    itemAnnotation.setStudentGroup(event.getStudentGroup());
                                                }
                                                itemAnnotation.setEvent(event);
                                            }
                                            itemAnnotation.setGroup(mGroup);
                                        }

                                        showEditorDialog(itemAnnotation, true, true, 50);
                                    }

                                    @Override
                                    public void onClickGroup(View v, CalendarEventItems calendarEventItems) {

                                    }

                                    @Override
                                    public void onClickStudent(View v, CalendarEventItems calendarEventItems) {
                                        showStudentDialog(calendarEventItems.getItemStudentId(), 43);
                                    }

                                    @Override
                                    public void onClickPlanning(View v, CalendarEventItems calendarEventItems) {
                                        DialogFragment editorDlgFragment = PlanningPreviewDlgFragment.newInstance(mDaoSession.getPlanningDao().load(calendarEventItems.getItemPlanningId()));
                                        editorDlgFragment.show(getFragmentManager(), "PlanningPreviewDlgFragment");
                                    }
                                });

                                // The header is the day's date in the app's planner format and the
                                // configured locale, with its first letter upper-cased.
                                weekSectionAdapter.addSection(Helper.setUpperCaseFirstChar(new SimpleDateFormat(getString(R.string.format_planner), mResources.getConfiguration().locale).format(startDate)),
                                        calendarPlannerAdapter);
                                // The same adapter instance is set again after every added
                                // section.
                                calendarListView.setAdapter(weekSectionAdapter);
                                // daysDelta is reused here as a flag. It stays 1 until at least
                                // one day section has been added, and the check after the loop
                                // reads it.
                                daysDelta = 0;
                            }
                            // The date advances even for days that were skipped, so each section
                            // label stays matched to its index in eventsWeek. With hideWeekends,
                            // indexes 0 to 4 are labelled Monday to Friday.
                            weekCalendarRestore.add(Calendar.DATE, 1);
                            startDate = weekCalendarRestore.getTime();
                        }

                        // Ningún día mostrado: se deja la lista vacía
                        if (daysDelta > 0) {
                            weekSectionAdapter = new WeekSectionRecycleViewAdapter(context, R.layout.list_header_week);
                            calendarListView.setAdapter(weekSectionAdapter);
                        }
                    }
                }

                // The dialog is dismissed after the rebuild, whether or not loading succeeded.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }

    }
}
