/*
 * Edits, creates or deletes one holiday date range in a dialog, and then updates the lesson events
 * of the groups the range touches. The caller passes a Holiday in the arguments, and onCreateView
 * fills the name and two date fields from it. The date fields are set only through a date-picker
 * child dialog, whose result returns through onActivityResult. Saving checks the fields, confirms
 * ranges of three weeks or more and writes through HolidayDao. It then collects the owner groups
 * whose lesson spans overlap the new or old range and hands them one at a time to
 * manageGroupsWithPlanning, which may ask the user about each group before moving to the next.
 * Results go back to the target fragment as an Intent with the holiday under the "Holiday" extra.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.ColoredAlertDialog;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.helper.DateHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.Holiday;
import com.melsavik.model.HolidayDao;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class HolidaysDlgFragment extends CustomDialogFragment {

    /**
     * Both date editors show dates in the device's short date format. Every parse in this class
     * uses that same format, so the text must stay in it.
     */
    private FloatLabeledEditText editName, editStartDate, editEndDate;
    /**
     * A holiday with a null id puts the dialog in add mode: the default title stays and the delete
     * button stays hidden. A holiday with an id is edited in place and later updated instead of
     * inserted.
     */
    private Holiday holiday;
    private HolidayDao holidayDao;
    /**
     * Holds the application context, not the activity, because the code casts it to AppCommons to
     * reach the DAO session and the tablet flag.
     */
    private Context context;
    /**
     * These are the holiday's dates as they were when the form was first filled from it on a fresh
     * creation.
     */
    private Date originalStartDate, originalEndDate;
    /**
     * The anonymous dialog listeners call manageGroupsWithPlanning through this reference so that
     * it runs on the fragment itself.
     */
    private HolidaysDlgFragment self = this;

    /**
     * Starts with an empty Holiday whose id is null, so the dialog opens in add mode.
     */
    public static HolidaysDlgFragment newInstance() {
        return newInstance(new Holiday());
    }

    /**
     * The holiday is stored as a Serializable in the arguments, so onCreate can read it back when
     * the fragment is recreated. The same "Holiday" key is used for the result extras.
     */
    public static HolidaysDlgFragment newInstance(Holiday holiday) {
        HolidaysDlgFragment f = new HolidaysDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Holiday", holiday);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing 0 as the theme keeps the default dialog theme for the normal style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        Bundle args = getArguments();
        if (args != null && args.containsKey("Holiday")) {
            holiday = (Holiday) args.getSerializable("Holiday");
        }

        // Leaves a Crashlytics breadcrumb naming this dialog, except in development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("HolidaysDlgFragment");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Removes the window title and makes the background transparent, so only the layout's own
        // frame is drawn. Touching outside the dialog does not close it, so every exit goes
        // through the buttons or the back key.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        View view = inflater.inflate(R.layout.dlgfragment_addholiday, container, false);

        holidayDao = ((AppCommons) context).getDaoSession().getHolidayDao();

        // Only an existing holiday, one with an id, replaces the layout's title with
        // title_holidays.
        if (holiday.getId() != null) {
            TypefaceTextView textView = (TypefaceTextView) view.findViewById(R.id.txt_title);
            textView.setText(getActivity().getResources().getString(R.string.title_holidays));
        }

        editName = (FloatLabeledEditText) view.findViewById(R.id.edit_title);
        editStartDate = (FloatLabeledEditText) view.findViewById(R.id.edit_startdate);
        // Making the field non-focusable means a tap fires the click listener and opens the picker
        // instead of the keyboard.
        editStartDate.getEditText().setFocusable(false);
        // Picks the date the picker opens on. It tries the current start text first, and an empty
        // or unparseable text just leaves it null. If the start is empty but an end date exists,
        // it uses the day before the end, so an end of 10 May opens the picker on 9 May. Otherwise
        // it uses today. The end date is passed along as the picker's third argument.
        editStartDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                Date initialDate = null;
                Date endDate = null;

                try {
                    initialDate = dateFormat.parse(editStartDate.getTextString());
                } catch (Exception ex) {
                }

                try {
                    if (!editEndDate.getTextString().isEmpty()) endDate = dateFormat.parse(editEndDate.getTextString());
                } catch (Exception ex) {
                }

                if (initialDate == null && endDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endDate);
                    cal.add(Calendar.DATE, -1);
                    initialDate = cal.getTime();
                } else if (initialDate == null) {
                    initialDate = new Date();
                }

                DialogFragment dlgFragment = DatePickerDlgFragment.newInstance(initialDate, null, endDate);
                // Request code 13 marks the result as the start date in onActivityResult, and 14
                // below marks the end date.
                dlgFragment.setTargetFragment(HolidaysDlgFragment.this, 13);
                dlgFragment.show(getFragmentManager(), "datePicker");
            }
        });
        editEndDate = (FloatLabeledEditText) view.findViewById(R.id.edit_enddate);
        editEndDate.getEditText().setFocusable(false);
        // Mirrors the start-date picker. It opens on the current end date, or on the day after the
        // start date (a start of 9 May gives 10 May), or on today. The start date is passed as the
        // picker's second argument.
        editEndDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                Date initialDate = null;
                Date startDate = null;

                try {
                    initialDate = dateFormat.parse(editEndDate.getTextString());
                } catch (Exception ex) {
                }

                try {
                    if (!editStartDate.getTextString().isEmpty()) startDate = dateFormat.parse(editStartDate.getTextString());
                } catch (Exception ex) {
                }

                if (initialDate == null && startDate != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    cal.add(Calendar.DATE, 1);
                    initialDate = cal.getTime();
                } else if (initialDate == null) {
                    initialDate = new Date();
                }

                DialogFragment dlgFragment = DatePickerDlgFragment.newInstance(initialDate, startDate, null);
                dlgFragment.setTargetFragment(HolidaysDlgFragment.this, 14);
                dlgFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // The fields are filled from the holiday only on first creation, so a recreated dialog
        // does not overwrite what the user typed.
        if (savedInstanceState == null && holiday != null) {
            editName.setText(holiday.getName());

            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
            editStartDate.setText(holiday.getStartDate() != null ? dateFormat.format(holiday.getStartDate()) : null);
            editEndDate.setText(holiday.getEndDate() != null ? dateFormat.format(holiday.getEndDate()) : null);

            originalStartDate = holiday.getStartDate();
            originalEndDate = holiday.getEndDate();
        }

        final TypefaceTextView saveButton = (TypefaceTextView) view.findViewById(R.id.txt_save);
        // Hides the keyboard, then requires all three fields to be filled. If a field is empty, it
        // shows a warning and nothing is saved. A span of 21 days or more needs confirmation
        // before save runs. For example, 1 Jul to 22 Jul gives 21 and asks first, while 1 Jul to
        // 21 Jul gives 20 and saves at once. If either date fails to parse, the stack trace is
        // printed and nothing is saved.
        saveButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                if (requiredFileds()) {
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                    //Validamos si las fechas sobrepasan las tres semanas
                    try {
                        int days = daysBetween(dateFormat.parse(editStartDate.getTextString()), dateFormat.parse(editEndDate.getTextString()));
                        if (days >= 21) {
                            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            save();
                                            break;

                                        case DialogInterface.BUTTON_NEGATIVE:
                                            break;
                                    }
                                }
                            };
                            CustomAlertDialog confirmDialog = new CustomAlertDialog(HolidaysDlgFragment.this, dialogClickListener);
                            confirmDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.holidays_three_weeks_alert, editStartDate.getTextString(), editEndDate.getTextString()));
                        } else {
                            save();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    CustomAlertDialog dlg = new CustomAlertDialog(HolidaysDlgFragment.this, null);
                    dlg.showWarningDialog(getString(R.string.alert), getString(R.string.holidays_requiredFields));
                }
            }
        });

        final TypefaceTextView cancelButton = (TypefaceTextView) view.findViewById(R.id.txt_cancel);
        // Goes through cancel, so unsaved edits still trigger the discard confirmation.
        cancelButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                cancel();
            }
        });

        final TypefaceTextView deleteButton = (TypefaceTextView) view.findViewById(R.id.txt_delete);
        // The delete button is shown and wired only for a holiday that already has an id.
        if (holiday.getId() != null) {
            deleteButton.setVisibility(View.VISIBLE);
            deleteButton.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    hideKeyboard();
                    delete();
                }
            });
        }

        return view;
    }

    /**
     * Divides the millisecond difference by 86,400,000 and truncates toward zero. Three days apart
     * gives 259,200,000 / 86,400,000 = 3. The result is negative when d2 is before d1.
     */
    private int daysBetween(Date d1, Date d2) {
        return (int) ((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 13:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Date")) {
                            Date date = (Date) data.getExtras().get("Date");
                            final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                            editStartDate.setText(dateFormat.format(date));
                        }
                    }
                }
                break;
            case 14:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Date")) {
                            Date date = (Date) data.getExtras().get("Date");
                            final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                            editEndDate.setText(dateFormat.format(date));
                        }
                    }
                }
                break;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Catches the back key so it runs cancel, with its unsaved-changes check, instead of
        // closing the dialog at once. cancel runs only on ACTION_DOWN, but both down and up return
        // true, so the default back handling never runs.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        cancel();
                    }
                    return true;
                }
                return false;
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog size is recomputed every time the dialog resumes.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Prevent changes of orientation to affect to this dialog, just for tablet
        Boolean isTablet = ((AppCommons) context.getApplicationContext()).getIsTablet();
        if (isTablet) return;

        setDialogDimensions(); // Recalculate dialog dimensions
    }

    /**
     * Returns true only when all three texts are non-empty. The check does not trim, so a name
     * made only of spaces still passes.
     */
    public Boolean requiredFileds() {
        return !editName.getText().toString().isEmpty() &&
                !editStartDate.getText().toString().isEmpty() &&
                !editEndDate.getText().toString().isEmpty();
    }

    /**
     * Compares each field with the stored holiday. When the holiday has no value for a field, any
     * text in that field counts as a change. Dates are compared after Helper.getZeroTimeDate, so
     * only the day matters. A stored end of 23:59:59 on 7 Jan matches a field showing 7 Jan.
     */
    public Boolean hasChanges() {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        Date startDate = null;
        Date endDate = null;

        try {
            startDate = dateFormat.parse(editStartDate.getTextString());
        } catch (Exception ex) {
        }

        try {
            endDate = dateFormat.parse(editEndDate.getTextString());
        } catch (Exception ex) {
        }

        return (holiday.getName() == null ? !editName.getTextString().isEmpty() : !holiday.getName().equals(editName.getTextString())) ||
                (holiday.getStartDate() == null ? !editStartDate.getTextString().isEmpty() :
                        Helper.getZeroTimeDate(holiday.getStartDate()).compareTo(Helper.getZeroTimeDate(startDate)) != 0) ||
                (holiday.getEndDate() == null ? !editEndDate.getTextString().isEmpty() :
                        Helper.getZeroTimeDate(holiday.getEndDate()).compareTo(Helper.getZeroTimeDate(endDate)) != 0);
    }

    private void save() {
        // With nothing changed, the holiday goes back to the target as is and the dialog closes
        // without a database write.
        if (!hasChanges()) {
            Intent intent = new Intent();
            Bundle b = new Bundle();
            b.putSerializable("Holiday", holiday);
            intent.putExtras(b);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            dismiss();
            return;
        }

        // The previous range is kept so that groups the holiday used to cover can have their
        // events rebuilt even after the range moves away.
        Date oldStartDate = holiday.getStartDate();
        Date oldEndDate = holiday.getEndDate();

        holiday.setName(editName.getText().toString());

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
        // The start is set to 00:00:00 and the end to 23:59:59, so the range covers both edge days
        // completely. Milliseconds are not reset. The one Calendar is reused, and each block sets
        // its time fresh before changing fields.
        Calendar cal = Calendar.getInstance();
        try {
            cal.setTime(dateFormat.parse(editStartDate.getTextString()));
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            holiday.setStartDate(cal.getTime());
        } catch (Exception ex) {
        }

        try {
            cal.setTime(dateFormat.parse(editEndDate.getTextString()));
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            holiday.setEndDate(cal.getTime());
        } catch (Exception ex) {
        }

        // An existing id means the holiday is updated; otherwise it is inserted as a new row.
        if (holiday.getId() != null) {
            holidayDao.update(holiday);
        } else {
            holidayDao.insert(holiday);
        }

        ArrayList<Group> groups = Group.getAllGroupsWithRoleOwner(((AppCommons) context).getDaoSession(), true);

        // Keeps the owner groups where any lesson block overlaps the new range, or the old range
        // when both old dates exist. A block without its own dates uses the group's dates. Overlap
        // means an endpoint of either span falls inside the other span. For example, a group
        // running 1 Sep to 30 Jun with a holiday of 23 Dec to 7 Jan is kept, because the holiday
        // start lies inside the group span. The result is copied into an ArrayList, which
        // manageGroupsWithPlanning uses up by removing elements.
        groups = new ArrayList<>(Collections2.filter(groups, new Predicate<Group>() {
            @Override
            public boolean apply(Group group) {
                Boolean removeElement = false;

                for (GroupLessons groupLessons : group.getGroupLessonsList()) {
                    Date beginGroupDate = groupLessons.getStartDate() != null ? groupLessons.getStartDate() : group.getStartDate();
                    Date finishGroupDate = groupLessons.getEndDate() != null ? groupLessons.getEndDate() : group.getEndDate();

                    if (DateHelper.isDateBetweenDates(beginGroupDate, holiday.getStartDate(), holiday.getEndDate()) ||
                            DateHelper.isDateBetweenDates(finishGroupDate, holiday.getStartDate(), holiday.getEndDate()) ||
                            DateHelper.isDateBetweenDates(holiday.getStartDate(), beginGroupDate, finishGroupDate) ||
                            DateHelper.isDateBetweenDates(holiday.getEndDate(), beginGroupDate, finishGroupDate)
                            ) {
                        removeElement = true;
                        break;
                    } else if (!removeElement) {
                        // The old range takes part only when the holiday had both dates before
                        // this save, which a newly added holiday does not.
                        if (oldStartDate != null && oldEndDate != null) {
                            if (DateHelper.isDateBetweenDates(beginGroupDate, oldStartDate, oldEndDate) ||
                                    DateHelper.isDateBetweenDates(finishGroupDate, oldStartDate, oldEndDate) ||
                                    DateHelper.isDateBetweenDates(oldStartDate, beginGroupDate, finishGroupDate) ||
                                    DateHelper.isDateBetweenDates(oldEndDate, beginGroupDate, finishGroupDate)
                                    ) {
                                removeElement = true;
                                break;
                            }
                        }
                    }
                }
                return removeElement;
            }
        }));

        // Starts the per-group chain. The target is notified right after this call returns, which
        // can happen while a group's question is still on screen.
        manageGroupsWithPlanning(groups);

        Intent intent = new Intent();
        Bundle b = new Bundle();
        b.putSerializable("Holiday", holiday);
        intent.putExtras(b);
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
    }

    /**
     * Takes the first group off the list and gathers the events of all its lesson blocks, sorted
     * by start date. If checkPlannings returns true, it asks whether to preserve the events and
     * passes true or false to updateGroupLessonsEvents. Otherwise it passes true without asking.
     * After the update it calls itself on the remaining groups, so the groups are handled strictly
     * one after another, each waiting for its answer. An empty list dismisses the dialog.
     */
    private void manageGroupsWithPlanning(ArrayList<Group> groups ) {
        if (groups.size() > 0) {
            final Group group = groups.get(0);
            groups.remove(group);
            if (group.getGroupLessonsList().size() > 0) {
                final ArrayList<Event> sortedEvents = new ArrayList<Event>();

                for (GroupLessons groupLessons : group.getGroupLessonsList()) {
                    sortedEvents.addAll(groupLessons.getEventList());
                }

                Collections.sort(sortedEvents, new Comparator<Event>() {
                    @Override
                    public int compare(Event event, Event event2) {
                        return event.getStartDate().compareTo(event2.getStartDate());
                    }
                });

                // A new calendar service is created for each group and passed into that group's
                // event update.
                final CalendarServiceExtended calendarService = new CalendarServiceExtended(context);

                if (group.checkPlannings(group.getGroupLessonsList(), sortedEvents)) {
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    group.updateGroupLessonsEvents(context, getActivity(), new ArrayList<GroupLessons>(group.getGroupLessonsList()), sortedEvents, true, calendarService);
                                    self.manageGroupsWithPlanning(groups);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                    group.updateGroupLessonsEvents(context, getActivity(), new ArrayList<GroupLessons>(group.getGroupLessonsList()), sortedEvents, false, calendarService);
                                    self.manageGroupsWithPlanning(groups);
                                    break;
                            }
                        }
                    };

                    // The question cannot be cancelled, so only the two buttons can continue the
                    // chain to the next group.
                    ColoredAlertDialog.newInstance(self, (ContextCompat.getColor(context, R.color.additio_red)))
                            .setTitle(getString(R.string.alert))
                            .setMessage(getString(R.string.group_edit_events_askToPreserve, group.getTitle()))
                            .setPositiveButton(getString(R.string.holidays_preserveEvents), dialogClickListener)
                            .setNegativeButton(getString(R.string.holidays_dialog_alert_eliminate), dialogClickListener)
                            .setCancelable(false)
                            .create().show();
                } else {
                    group.updateGroupLessonsEvents(context, getActivity(), new ArrayList<GroupLessons>(group.getGroupLessonsList()), sortedEvents, true, calendarService);
                    this.manageGroupsWithPlanning(groups);
                }
            }
        } else {
            dismiss();
        }
    }


    /**
     * If there are unsaved changes, it asks before closing, and the negative button keeps the
     * dialog open with the edits. With no changes it closes at once.
     */
    public void cancel() {
        if (hasChanges()) {
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dismiss();
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                    }
                }
            };

            CustomAlertDialog confirmDialog = new CustomAlertDialog(this, dialogClickListener);
            confirmDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            dismiss();
        }
    }

    /**
     * Does nothing for a holiday that was never saved. After the user confirms, it deletes the
     * holiday and then rebuilds the events of every group returned by getOrderedGroups, not only
     * the groups that overlapped. Each rebuild passes true. Only after that does it report the
     * deleted holiday to the target and close.
     */
    public void delete() {
        if (holiday.getId() == null) return;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        holidayDao.delete(holiday);

                        CalendarServiceExtended calendarService = new CalendarServiceExtended(context);
                        ArrayList<Group> groupList = Group.getOrderedGroups(((AppCommons)context).getDaoSession(), null, null, false);

                        for (Group group: groupList) {
                            // The group's own event list is cast and sorted in place by start date
                            // before it is handed to updateGroupLessonsEvents.
                            ArrayList<Event> sortedEvents = (ArrayList<Event>) group.getEventList();
                            Collections.sort(sortedEvents, new Comparator<Event>() {
                                @Override
                                public int compare(Event event, Event event2) {
                                    return event.getStartDate().compareTo(event2.getStartDate());
                                }
                            });

                            group.updateGroupLessonsEvents(context, getActivity(), new ArrayList<GroupLessons>(group.getGroupLessonsList()), sortedEvents, true, calendarService);
                        }

                        Intent intent = new Intent();
                        Bundle b = new Bundle();
                        b.putSerializable("Holiday", holiday);
                        intent.putExtras(b);
                        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                        dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        CustomAlertDialog confirmDialog = new CustomAlertDialog(this, dialogClickListener);
        confirmDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.holidays_delete_message));
    }

    /**
     * Uses the name field's window token to identify the window whose soft keyboard should be
     * hidden.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editName.getWindowToken(), 0);
    }

}
