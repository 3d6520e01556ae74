/*
 * Shows a dialog for creating or editing a calendar event: the Event passed in the fragment
 * arguments fills the date, time, alarm and repeat fields, and on save the fields are written back
 * into it. Each picker field opens a child dialog fragment that targets this one with its own
 * request code, and onActivityResult applies the value that comes back. That handling waits in
 * pendingActions until onResume when the fragment is not started. Saving and deleting run in an
 * AdditioAsyncTask that parses the fields into the event, writes through EventDao, syncs the
 * device calendar and notification alarms, and creates or shifts repeated occurrences that share a
 * repetition ident. Results reach the target fragment through its onActivityResult before the
 * dialog dismisses.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.domain.PremiumManager;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.CalendarService.CalendarService;
import com.melsavik.helper.CalendarService.CalendarServiceExtended;
import com.melsavik.helper.DialogHelper;
import com.melsavik.helper.Helper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.EventDao;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.Settings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Holds one Event in mEvent for the dialog's whole life. mMode, fixed in onCreate, decides whether
 * repeat options exist (insert) or whether occurrences can be edited or deleted as a block (edit).
 */
public class EventDlgFragment extends CustomDialogFragment {

    /**
     * Set to the hosting activity in onCreateView and used for resources, system services and the
     * application object, so it is null before the view is created.
     */
    private Context mContext;

    @BindView(R.id.txt_title)
    TextView tvTitle;

    /**
     * Tinted together in updateViewFromModel: with the group's colour when the event has a
     * coloured group, otherwise black.
     */
    @BindViews({R.id.ic_annotation, R.id.ic_resource, R.id.ic_group})
    List<ImageView> icons;

    /**
     * Recoloured with the group's colour in updateViewFromModel. Every label gets the same colour,
     * so the order of the ids has no effect.
     */
    @BindViews({R.id.txt_save, R.id.title_start_date, R.id.title_start_time, R.id.title_end_time, R.id.txt_alarm, R.id.txt_repeat, R.id.txt_repeat_end_date})
    List<TextView> labels;

    @BindView(R.id.txt_cancel)
    TypefaceTextView txtCancel;

    @BindView(R.id.edit_title)
    FloatLabeledEditText editTitle;

    @BindView(R.id.txt_save)
    TypefaceTextView txtSave;

    @BindView(R.id.txt_actions)
    TypefaceTextView txtActions;

    @BindView(R.id.title_start_date)
    TypefaceTextView txtTitleStartDate;

    @BindView(R.id.edit_startdate)
    EditText editDate;

    @BindView(R.id.title_start_time)
    TypefaceTextView txtTitleStartTime;

    @BindView(R.id.edit_starttime)
    EditText editStartTime;

    @BindView(R.id.title_end_time)
    TypefaceTextView txtTitleEndTime;

    @BindView(R.id.edit_endtime)
    EditText editEndTime;

    @BindView(R.id.layout_open_group)
    LinearLayout layoutGroup;

    /**
     * Found in initializePages rather than bound, and hidden there. updateViewFromModel shows it
     * only for saved events and for users with plus or starter access. Its tag holds the event's
     * first Note, or null.
     */
    LinearLayout layoutAnnotation;

    LinearLayout layoutResource;

    @BindView(R.id.et_alarm)
    EditText etAlarm;

    @BindView(R.id.et_repeat)
    EditText etRepeat;

    @BindView(R.id.et_repeat_end_date)
    EditText etRepeatEnd;

    @BindView(R.id.txt_repeat_end_date)
    TypefaceTextView tvRepeatEnd;

    @BindView(R.id.ll_repeat)
    LinearLayout llRepeat;

    /**
     * Looked up inside layoutAnnotation, so it can only be found after initializePages has
     * assigned that layout.
     */
    private TypefaceTextView etAnnotation;

    private TypefaceTextView etResource;

    private TypefaceTextView txtGroup;

    private LoginAndLicenseManager loginManager;

    /**
     * Result handlers that arrived while the fragment was not started. onResume drains them in
     * arrival order onto the main looper.
     */
    private Queue<Runnable> pendingActions = new LinkedList<>();

    private DaoSession mDaoSession;

    /**
     * A 24-hour pattern shared by both time fields and the time pickers, so text written in
     * onActivityResult parses back with the same format.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    /**
     * Alarm labels in AlarmOffset order. A label's position is the shared key between the spinner
     * result, getAlarmFromEventOffset and getAlarmOffset.
     */
    private List<String> mAlarmList;

    /**
     * Repeat labels in Repeat order. They are loaded only in insert mode, so this stays null while
     * an event is being edited.
     */
    private List<String> mRepeatList;

    private EventDao eventDao;

    /**
     * When true, updateViewFromModel never shows the group shortcut row.
     */
    private Boolean isFromGroup = false;

    /**
     * Set in updateViewFromModel when the event's group has role 3. onCreateView then hides the
     * save and actions buttons.
     */
    private boolean isReadOnly;

    /**
     * Alarm choices in the same order as mAlarmList; code is the offset in minutes before the
     * event. NEVER and AT_MOMENT both carry 0, so the event's haveAlarm flag, not the code, tells
     * them apart.
     */
    public enum AlarmOffset {
        NEVER(0),
        AT_MOMENT(0),
        MINUTE_1(1),
        MINUTES_5(5),
        MINUTES_15(15),
        MINUTES_30(30),
        HOUR_1(60),
        HOUR_2(120),
        HOUR_3(180),
        HOUR_6(360),
        DAY_1(1440),
        DAY_2(2880),
        DAY_3(4320);

        private int code;

        AlarmOffset(int i) {
            code = i;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Ordinals match the positions in mRepeatList, which getRepeat and setDefaultRepeatEndDate
     * rely on.
     */
    public enum Repeat {
        NEVER,
        EVERY_DAY,
        EVERY_WEEK,
        EVERY_2_WEEKS,
        EVERY_MONTH
    }

    /**
     * mMode takes one of these two values, chosen from whether the passed event already has an id.
     */
    private static int MODE_EDIT = 1;
    private static int MODE_INSERT = 0;

    private int mMode = 0;

    private long INTERVAL_ALERT = 5000;

    /**
     * True from onStart or onResume until onPause or onStop. onActivityResult runs a handler at
     * once only while this is true.
     */
    private boolean isStarted = false;

    /**
     * The event being edited. Saving writes the fields into this same object and returns it to the
     * target fragment.
     */
    private Event mEvent;

    /**
     * Lets the anonymous listeners and tasks refer to the fragment, where this would mean the
     * anonymous object.
     */
    private EventDlgFragment self = this;

    /**
     * Opens the dialog on a new, empty Event; with no id, the fragment starts in insert mode.
     */
    public static EventDlgFragment newInstance() {
        return newInstance(new Event(), false);
    }

    public static EventDlgFragment newInstance(Event event) {
        return newInstance(event, false);
    }

    /**
     * Stores the event and the flag in the arguments so onCreate can read them back, including
     * when the fragment is recreated.
     */
    public static EventDlgFragment newInstance(Event event, Boolean isFromGroup) {
        EventDlgFragment framentDialog = new EventDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Event", event);
        args.putBoolean("isFromGroup", isFromGroup);
        framentDialog.setArguments(args);
        return framentDialog;
    }

    @Override
    public void onStart() {
        // Marks the fragment started, so results arriving from now on run immediately instead of
        // being queued.
        super.onStart();
        this.isStarted = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // From onPause on, results are queued until the next onResume.
        this.isStarted = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        this.isStarted = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Theme 0 leaves the theme choice to the normal dialog style.
        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (getArguments() != null) {

            if (getArguments().containsKey("Event")) {
                mEvent = (Event) getArguments().getSerializable("Event");
            }

            if (getArguments().containsKey("isFromGroup")) {
                this.isFromGroup = getArguments().getBoolean("isFromGroup");
            }
        }

        // An event with an id is edited; a missing event or a null id means insert. Example:
        // newInstance() passes new Event() with a null id, giving MODE_INSERT.
        mMode = mEvent != null && mEvent.getId() != null ? MODE_EDIT : MODE_INSERT;

        if (!Constants.DEVELOPMENT_MODE) {
            // Leaves a breadcrumb in crash reports whenever development mode is off.
            FirebaseCrashlytics.getInstance().log("EventDlgFragment");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before the content is installed. Because outside
        // touches no longer cancel, unsaved edits are dropped only through cancel(), the back key
        // or a handler that dismisses.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mContext = this.getActivity();

        View rootView = inflater.inflate(R.layout.dlgfragment_addevent, container, false);
        mDaoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();
        eventDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getEventDao();

        // Binding has to come before initializeViews and initializePages, which use the bound
        // views.
        ButterKnife.bind(this, rootView);

        // initializeViews runs before updateViewFromModel, so the isReadOnly value it reads is
        // still false. The read-only hiding of save and actions is therefore applied at the end of
        // this method.
        initializeViews();
        initializePages(rootView);
        // These lookups need layoutAnnotation and layoutResource, which initializePages has just
        // assigned.
        etAnnotation = layoutAnnotation.findViewById(R.id.et_annotation);
        etResource = layoutResource.findViewById(R.id.et_resource);
        txtGroup = layoutGroup.findViewById(R.id.txt_group);
        // loginManager has to be set before updateViewFromModel checks access levels.
        loginManager = LoginAndLicenseManager.getInstance();

        updateViewFromModel();

        if (isReadOnly) {
            txtSave.setVisibility(View.GONE);
            txtActions.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Each branch reads a picker's result and writes formatted text into a field; the model
        // itself changes only on save.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                switch (requestCode) {

                    case 33:// DatePickerDlgFragment -> EventDlgFragment
                        // The date arrives in the Date extra and is shown in the device's short
                        // date format, the same format that hasChanges and the save task parse
                        // later.
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("Date")) {
                                Date mDate = (Date) data.getExtras().get("Date");
                                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                                editDate.setText(dateFormat.format(mDate));

                                // Modificar fecha por defecto fin de repetición cuando cambia la fecha del evento.
                                if (mMode == MODE_INSERT) {
                                    // Finds the current repeat choice by its label. If no label
                                    // matches, position ends at the list size, and
                                    // setDefaultRepeatEndDate falls into its one-day default.
                                    int position = 0;

                                    for (String repeatText : mRepeatList) {
                                        if (repeatText.equals(etRepeat.getText().toString())) {
                                            break;
                                        }
                                        position++;
                                    }

                                    // Recomputes the repeat end date from the new start date so
                                    // the distance between them stays the same; position 0 clears
                                    // the end date.
                                    setDefaultRepeatEndDate(position);
                                }
                            }
                        }
                        break;

                    case 34:// TimePickerDlgFragment START HOUR -> EventDlgFragment
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("Date")) {
                                Date mDate = (Date) data.getExtras().get("Date");
                                editStartTime.setText(timeFormat.format(mDate));

                                // Proposes an end one hour after the start. Example: a start of
                                // 14:30 gives an end of 15:30, while 23:10 gives 23:59, so the end
                                // never passes midnight on the single date field.
                                Calendar cal = Calendar.getInstance();
                                cal.setTime(mDate);

                                // Si la hora de inicio del evento es mayor o igual a las 23 no añadimos el día a la hora.
                                if (cal.get(Calendar.HOUR_OF_DAY) >= 23) {
                                    cal.set(Calendar.HOUR_OF_DAY, 23);
                                    cal.set(Calendar.MINUTE, 59);
                                } else {
                                    cal.add(Calendar.HOUR, 1);
                                }

                                Date mDateH2 = cal.getTime();
                                editEndTime.setText(timeFormat.format(mDateH2));
                            }
                        }
                        break;

                    case 35:// TimePickerDlgFragment END HOUR -> EventDlgFragment
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("Date")) {
                                Date mDate = (Date) data.getExtras().get("Date");
                                editEndTime.setText(timeFormat.format(mDate));
                            }
                        }
                        break;

                    // Result code 23 is accepted as well as RESULT_OK. The note list is reset and
                    // read again so the row's tag and label reflect notes added or removed in the
                    // annotation dialog.
                    case 37: // AnnotationDlgFragment -> EventDlgFragment
                        if (resultCode == Activity.RESULT_OK || resultCode == 23) {
                            mEvent.resetNoteList();
                            if (mEvent.getNoteList().size() > 0) {
                                // Keeps the first note as the row's tag, so the next tap reopens
                                // that note.
                                layoutAnnotation.setTag(mEvent.getNoteList().get(0));
                                etAnnotation.setText(getString(R.string.annotation_editNote));
                            } else {
                                layoutAnnotation.setTag(null);
                                etAnnotation.setText(getString(R.string.txtAddAttachment));
                            }
                        }
                        break;

                    case 65:// SpinnerDlgFragment -> EventDlgFragment
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("itemPosition")) {
                                // itemPosition indexes mAlarmList directly, so the spinner has to
                                // return positions from the list it was given.
                                Integer itemPosition = (Integer) data.getExtras().get("itemPosition");
                                if (mAlarmList != null && mAlarmList.size() > 0) {
                                    etAlarm.setText(mAlarmList.get(itemPosition));
                                }
                            }
                        }
                        break;

                    case 66:// SpinnerDlgFragment -> EventDlgFragment
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("itemPosition")) {
                                Integer itemPosition = (Integer) data.getExtras().get("itemPosition");
                                if (mRepeatList != null && mRepeatList.size() > 0) {
                                    etRepeat.setText(mRepeatList.get(itemPosition));

                                    // Position 0 is the never choice, which leaves the end date
                                    // field disabled, unclickable and hidden. Any other position
                                    // enables the field, attaches its picker and sets a default
                                    // end date.
                                    etRepeatEnd.setEnabled(itemPosition > 0);
                                    etRepeatEnd.setClickable(itemPosition > 0);
                                    etRepeatEnd.setOnClickListener(itemPosition > 0 ? reapeatEndDateOnClickListner : null);

                                    // NEVER's code is 0, so this is the same test as itemPosition
                                    // > 0.
                                    if (itemPosition > AlarmOffset.NEVER.getCode()) {
                                        tvRepeatEnd.setVisibility(View.VISIBLE);
                                        etRepeatEnd.setVisibility(View.VISIBLE);
                                    } else {
                                        tvRepeatEnd.setVisibility(View.INVISIBLE);
                                        etRepeatEnd.setVisibility(View.INVISIBLE);
                                    }

                                    setDefaultRepeatEndDate(itemPosition);
                                }
                            }
                        }
                        break;

                    // Result of the repeat end date picker. It is formatted like the event date so
                    // updateModelFromView can parse it with the same short format.
                    case 67:
                        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                            if (data.getExtras().containsKey("Date")) {
                                Date mDate = (Date) data.getExtras().get("Date");
                                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                                etRepeatEnd.setText(dateFormat.format(mDate));
                            }
                        }
                        break;

                    // Forwards the data unchanged to this dialog's own target with the same
                    // request code. It then closes through cancel(), which asks for confirmation
                    // when the fields differ from the event.
                    case 135:
                        if (data != null) {
                            getTargetFragment().onActivityResult(requestCode, resultCode, data);
                            self.cancel();
                        }
                        break;
                }
            }
        };

        // A result that arrives while the fragment is paused or stopped is queued, and onResume
        // posts it later.
        if (!this.isStarted) {
            pendingActions.add(runnable);
        } else {
            runnable.run();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Keeps the base dialog and only adds key handling.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Back on key-down goes through cancel(), so the unsaved-changes confirmation covers it.
        // Returning true consumes that event, while key-up and all other keys fall through.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        self.cancel();
                        return true;
                    }
                }
                return false; // pass on to be processed as normal
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.isStarted = true;
        setDialogDimensions();

        // Each handler is posted rather than run here, so onResume finishes first. Handlers keep
        // their arrival order because the queue is FIFO and the main looper runs posts in order.
        while (pendingActions.size() > 0) {
            Runnable runnable = pendingActions.poll();
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Tablets keep their dimensions on a configuration change; phones recompute them.
        if (!((AppCommons)mContext.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {

        // For retained instances, clearing the dismiss message stops the dialog from being
        // dismissed when its view is torn down during recreation.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * Checks only that the title, date, start and end texts are non-empty, without parsing them.
     * Unparseable text still passes, and the save task then keeps the event's previous dates.
     */
    public Boolean requiredFields() {

        return !editTitle.getText().toString().isEmpty()
                && !editDate.getText().toString().isEmpty()
                && !editStartTime.getText().toString().isEmpty()
                && !editEndTime.getText().toString().isEmpty();
    }

    /**
     * Returns true when the fields differ from mEvent. The inner expression is true only when the
     * title, the alarm label and both dates all match the event, and the method returns its
     * negation.
     */
    public Boolean hasChanges() {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
        // Builds a pattern from the locale's short date pattern followed by HH:mm, so the date
        // text and a time text joined by a space parse into one Date.
        String formatDateHour = String.format("%s HH:mm", ((SimpleDateFormat) dateFormat).toLocalizedPattern());
        SimpleDateFormat datePickerHourFormat = new SimpleDateFormat(formatDateHour, getResources().getConfiguration().locale);

        Date startDate = null;
        try {
            // Both times are parsed against the same date field, since the dialog has a single
            // date. A failed parse leaves the value null.
            startDate = datePickerHourFormat.parse(String.format("%s %s", editDate.getText().toString(), editStartTime.getText().toString()));
        } catch (Exception ignored) {
        }

        Date endDate = null;
        try {
            endDate = datePickerHourFormat.parse(String.format("%s %s", editDate.getText().toString(), editEndTime.getText().toString()));
        } catch (Exception ignored) {
        }

        // The alarm label the event would show, worked out the same way as in updateViewFromModel,
        // so an untouched alarm field compares equal.
        String alarmFromEventOffset = getAlarmFromEventOffset(mEvent);

        Boolean startDateChanged = false;
        if (mEvent.getStartDate() != null) {
            // Both sides pass through Helper.getZeroTimeDate before they are compared.
            startDateChanged = Helper.getZeroTimeDate(mEvent.getStartDate()).compareTo(Helper.getZeroTimeDate(startDate)) != 0;
        }

        Boolean endDateChanged = false;
        if (mEvent.getEndDate() != null) {
            endDateChanged = Helper.getZeroTimeDate(mEvent.getEndDate()).compareTo(Helper.getZeroTimeDate(endDate)) != 0;
        }

        return (
                    (mEvent.getTitle() == null || mEvent.getTitle().equals(editTitle.getTextString())) &&
                    (mEvent.getTitle() != null || editTitle.getTextString().isEmpty()) &&
                    (alarmFromEventOffset == null || alarmFromEventOffset.equals(etAlarm.getText().toString())) &&
                    (alarmFromEventOffset != null || etAlarm.getText().toString() == null) &&
                    !startDateChanged &&
                    (mEvent.getStartDate() != null || startDate == null) &&
                    !endDateChanged &&
                    (mEvent.getEndDate() != null || endDate == null)
               ) == false;
    }

    /**
     * Dismisses at once when nothing has changed. Otherwise it asks first, and only the positive
     * button dismisses, so any other button leaves the dialog open with its edits.
     */
    public void cancel() {

        if (hasChanges()) {

            DialogInterface.OnClickListener confirmDialogListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {

                    switch (id) {

                        case DialogInterface.BUTTON_POSITIVE:
                            self.dismiss();

                            break;
                    }
                }
            };

            CustomAlertDialog customAlertDialog = new CustomAlertDialog(this, confirmDialogListener);

            customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));

        } else {
            dismiss();
        }
    }

    /**
     * Sets the repeat end field to one repeat period after the start date and time. itemPosition
     * is the index in mRepeatList, and 0 clears the field.
     */
    private void setDefaultRepeatEndDate(int itemPosition) {

        if (itemPosition > 0) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
            String formatDateHour = String.format("%s HH:mm", ((SimpleDateFormat) dateFormat).toLocalizedPattern());
            SimpleDateFormat datePickerHourFormat = new SimpleDateFormat(formatDateHour, getResources().getConfiguration().locale);

            Date auxDate = null;
            try {
                // When the date or time is empty or can't be parsed, auxDate stays null and the
                // field is left unchanged.
                auxDate = datePickerHourFormat.parse(String.format("%s %s", editDate.getText().toString(), editStartTime.getText().toString()));
            } catch (Exception ex) {
            }

            if (auxDate != null) {
                // Example: a start on the 10th gives the 11th for daily, the 17th for weekly, the
                // 24th for every two weeks and the 10th of the next month for monthly. Calendar
                // clamps a month add to the last day of a shorter month.
                Calendar c= Calendar.getInstance();
                c.setTime(auxDate);

                // Sumar un día.
                switch (itemPosition) {
                    case 1:
                        c.add(Calendar.DATE, 1);
                        break;
                    // Sumar una semana.
                    case 2:
                        c.add(Calendar.DATE, 7);
                        break;
                    // Sumar dos semanas.
                    case 3:
                        c.add(Calendar.DATE, 14);
                        break;
                    // Sumar un mes.
                    case 4:
                        c.add(Calendar.MONTH, 1);
                        break;
                    // Out-of-range positions, such as the list size when no label matched, fall
                    // back to one day.
                    default:
                        c.add(Calendar.DATE, 1);
                }

                Date mDate = c.getTime();

                // Only the date part is shown; updateModelFromView later moves this date to
                // 23:59:59.
                DateFormat dateEndFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                etRepeatEnd.setText(dateEndFormat.format((mDate)));
            }
        } else {
            etRepeatEnd.setText("");
        }
    }

    private void hideKeyboard() {
        // Uses the title field's window token, which belongs to this dialog's window.
        InputMethodManager imm = (InputMethodManager) mContext.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0);
    }

    /**
     * Maps the event's stored minutes offset to a label in mAlarmList. The codes list mirrors
     * mAlarmList positions, with -1 at position 0 for never. Example: 15 sits at index 4, the
     * fifteen-minute label; 0 sits at index 1, the at-moment label; an unknown value such as 45
     * gives -1 and keeps the never label. Without haveAlarm set, never is returned whatever the
     * offset. A null offset is written back as 0 on the event itself.
     */
    private String getAlarmFromEventOffset(Event event) {
        String alarmFromEventOffset = mAlarmList.get(0);

        if (event.getHaveAlarm() != null && event.getHaveAlarm()) {
            if (event.getAlarmMinutesOffest() == null) {
                event.setAlarmMinutesOffest(0);
            }

            List<Integer> alarmOffsetCodes = Arrays.asList(-1, 0, 1, 5, 15, 30, 60, 120, 180, 360, 1440, 2880, 4320);
            int indexOffsetCode = alarmOffsetCodes.indexOf(event.getAlarmMinutesOffest());

            // The bound check stops a shorter alarm list from being indexed past its end.
            if (indexOffsetCode >= 0 && indexOffsetCode < mAlarmList.size()) {
                alarmFromEventOffset = mAlarmList.get(indexOffsetCode);
            }
        }

        return alarmFromEventOffset;
    }

    /**
     * Copies mEvent into the fields and styles the dialog from its group. isReadOnly is reset
     * first and set again only from a group that has a colour.
     */
    private void updateViewFromModel() {
        isReadOnly = false;

        if (mEvent != null && mEvent.getId() != null) {

            // The annotation and resource rows appear only for saved events, and only for users
            // with plus or starter access.
            if (loginManager.hasPlusAccess() || loginManager.userIsStarter()) {

                layoutAnnotation.setVisibility(View.VISIBLE);
                layoutResource.setVisibility(View.VISIBLE);

                if (mEvent.getNoteList().size() > 0) {
                    // Tags the first note so that tapping the row edits it.
                    layoutAnnotation.setTag(mEvent.getNoteList().get(0));
                    etAnnotation.setText(getString(R.string.annotation_editNote));
                }
            }
        }

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        // Missing dates leave the fields empty, and requiredFields then rejects the save.
        editDate.setText((mEvent != null && mEvent.getStartDate() != null) ? dateFormat.format(mEvent.getStartDate()) : null);
        editStartTime.setText((mEvent != null && mEvent.getStartDate() != null) ? timeFormat.format(mEvent.getStartDate()) : null);
        editEndTime.setText((mEvent != null && mEvent.getEndDate() != null) ? timeFormat.format(mEvent.getEndDate()) : null);

        editTitle.setText(mEvent.getTitle());

        // Replaces the default set in initializeViews with the label that matches the stored
        // alarm.
        String alarmFromEventOffset = getAlarmFromEventOffset(mEvent);
        etAlarm.setText(alarmFromEventOffset);

        if (mEvent != null && mEvent.getGroupId() != null) {
            // Read-only status, tinting and the group row all depend on the group loading and
            // having a colour. A group without a colour keeps the default look.
            Group group = new Group().getDao(mContext.getApplicationContext()).load(mEvent.getGroupId());
            if (group != null && group.getRGBColor() != null) {

                // Rol 3: sólo lectura.
                isReadOnly = group.getRole() != null && group.getRole() == 3;

                for (ImageView icon : icons) {
                    icon.setColorFilter(new PorterDuffColorFilter(group.getRGBColor(), PorterDuff.Mode.MULTIPLY));
                }

                editTitle.setHintTextColor(group.getRGBColor());

                for (TextView label : labels) {
                    label.setTextColor(group.getRGBColor());
                }

                // The group row's tag carries the Group, so the row's click handler can return it
                // to the target.
                if (!isFromGroup) {
                    layoutGroup.setTag(group);
                    layoutGroup.setVisibility(View.VISIBLE);
                }
                etAnnotation.setTextColor(group.getRGBColor());
                etResource.setTextColor(group.getRGBColor());
                txtGroup.setTextColor(group.getRGBColor());
            }
        } else {

            // With no group id, the icons are tinted black and the labels keep their layout
            // colours.
            for (ImageView icon : icons) {
                icon.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.MULTIPLY));
            }
        }
    }

    /**
     * Opens the date picker for the repeat end field, starting from the field's current value, or
     * from now when the text is empty or can't be parsed. The result returns with request code 67.
     * This listener is attached only while a repeat choice other than never is selected.
     */
    private View.OnClickListener reapeatEndDateOnClickListner = new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
        @Override
        public void onDebouncedClick(View v) {
            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

            Date mLastDate = new Date();

            try {
                mLastDate = dateFormat.parse(etRepeatEnd.getText().toString());
            } catch (Exception e) {
            }

            DialogFragment newFragment = DatePickerDlgFragment.newInstance(mLastDate);
            newFragment.setTargetFragment(self, 67);
            newFragment.show(self.getFragmentManager(), "DatePickerDlgFragment");
        }
    };

    private void initializeViews() {
        tvTitle.setText(getString(R.string.txtEvent));

        editTitle.clearFocus();

        // Not focusable, so a tap opens the picker instead of the keyboard; the same applies to
        // the two time fields below.
        editDate.setFocusable(false);
        editDate.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                // Starts the picker on the shown date, or on today when the field is empty or
                // can't be parsed.
                Date mLastDate = new Date();

                try {
                    mLastDate = dateFormat.parse(editDate.getText().toString());
                } catch (Exception e) {
                }

                DialogFragment newFragment = DatePickerDlgFragment.newInstance(mLastDate);
                newFragment.setTargetFragment(self, 33);
                newFragment.show(self.getFragmentManager(), "DatePickerDlgFragment");
            }
        });

        editStartTime.setFocusable(false);
        editStartTime.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // A null value lets the time picker choose its own initial time.
                Date mLastDate = null;
                try {
                    mLastDate = timeFormat.parse(editStartTime.getText().toString());
                } catch (Exception e) {

                }
                DialogFragment newFragment = TimePickerDlgFragment.newInstance(mLastDate, null, null, null);
                newFragment.setTargetFragment(self, 34);
                newFragment.show(self.getFragmentManager(), "TimePickerDlgFragment");
            }
        });

        editEndTime.setFocusable(false);
        editEndTime.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                Date mLastDate = null;
                Date startDate = null;
                try {
                    // If the start parses but the end fails, startDate is set and mLastDate stays
                    // null. If the start fails, neither is set.
                    startDate = timeFormat.parse(editStartTime.getText().toString());
                    mLastDate = timeFormat.parse(editEndTime.getText().toString());
                } catch (Exception e) {

                }
                // Builds a 23:59:59 bound on today. It is passed with the start time as the
                // picker's second and third arguments, which fits the single date of the event.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                Date maxDate = calendar.getTime();
                DialogFragment newFragment = TimePickerDlgFragment.newInstance(mLastDate, startDate, maxDate, null);
                newFragment.setTargetFragment(self, 35);
                newFragment.show(self.getFragmentManager(), "TimePickerDlgFragment");
            }
        });

        // The alarm list has to exist before hasChanges or getAlarmFromEventOffset run, since both
        // index it. Never is shown as the default until updateViewFromModel applies the stored
        // value.
        mAlarmList = loadAlarmItems();
        etAlarm.setText(mAlarmList.get(0));
        etAlarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bundle options = new Bundle();
                options.putInt("width", Math.round((mContext.getApplicationContext()).getResources().getDimension(R.dimen.spinner_medium_width)));

                // The spinner gets a copy of the labels and the tapped view's screen position. Its
                // choice returns as itemPosition under request code 65.
                DialogFragment newFragment = SpinnerDlgFragment.newInstance(new ArrayList<>(mAlarmList), Helper.getViewPositionOnScreen(v), options);
                newFragment.setTargetFragment(self, 65);
                newFragment.show(self.getFragmentManager(), "spinnerDlg");
            }
        });

        // Repeating is offered only when inserting. Editing hides the whole repeat block and
        // leaves mRepeatList null.
        if (mMode == MODE_INSERT) {
            mRepeatList = loadRepeatItems();
            etRepeat.setText(mRepeatList.get(0));
            etRepeat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Bundle options = new Bundle();
                    options.putInt("width", Math.round((mContext.getApplicationContext()).getResources().getDimension(R.dimen.spinner_medium_width)));

                    DialogFragment newFragment = SpinnerDlgFragment.newInstance(new ArrayList<>(mRepeatList), Helper.getViewPositionOnScreen(v), options);
                    newFragment.setTargetFragment(self, 66);
                    newFragment.show(self.getFragmentManager(), "spinnerDlg");
                }
            });

            // The end date field gets its click listener only once a repeat is chosen, in the
            // code-66 handler.
            etRepeatEnd.setFocusable(false);
        } else {
            llRepeat.setVisibility(View.GONE);
        }

        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // When required fields are missing, a warning is shown and nothing is saved.
                if (requiredFields()) {

                    if (mEvent.getId() != null) {
                        //Editando un evento existente verificar si forma parte de una repetición
                        final List<Event> blockEventsList = mEvent.getEventsByRepetitionGroupIdent();

                        if (blockEventsList != null && blockEventsList.size() > 0) {

                            DialogInterface.OnClickListener confirmationEdtionDialogListener = new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            //Todos los evntos
                                            createEvents(blockEventsList);
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            //Sólo el evento actual
                                            createEvents(null);
                                            break;
                                    }
                                }
                            };

                            CustomAlertDialog confirmationEdtion = new CustomAlertDialog(self, confirmationEdtionDialogListener);
                            confirmationEdtion.showConfirmDialogCustom(getString(R.string.alert), getString(R.string.event_editBlockEvents), getString(R.string.event_all), getString(R.string.event_current), getString(R.string.cancel));

                        } else {
                            createEvents(null);
                        }

                    } else {
                        createEvents(null);
                    }

                } else {
                    // A null listener means the warning only informs.
                    CustomAlertDialog alertDialog = new CustomAlertDialog(self, null);

                    alertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.event_required_fields));
                }
            }
        });

        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                hideKeyboard();
                // Hides the keyboard, then goes through the same unsaved-changes check as the back
                // key.
                cancel();
            }
        });

        // Actions are offered only for saved events, so an insert dialog never shows them.
        if (isReadOnly || mEvent.getId() == null) {
            txtActions.setVisibility(View.GONE);
        } else {
            txtActions.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    DialogHelper.hideDialogKeyboard(mContext, getDialog());

                    PopupMenu popup = new PopupMenu(getActivity(), v);

                    // The listener returns true for every item, marking each click as handled.
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {

                                case R.id.action_event_delete:
                                    deleteEvent();
                                    break;

                                case R.id.action_event_send:
                                    DialogHelper.hideDialogKeyboard(mContext, getDialog());
                                    sendEdvoiceEvent();
                                    break;
                            }

                            return true;
                        }
                    });

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.event_actions, popup.getMenu());

                    // The send flag comes from the event's group; an event without a group keeps
                    // send hidden.
                    boolean isCommunicationEnable = false;

                    // Switcheamos dependiendo de si el evento existe.
                    if(mEvent.getId() != null) {

                        // Switcheamos dependiendo de si es un evento de clase o de alumno.
                        if(mEvent.getGroup() != null) {

                            Group currentGroup = mEvent.getGroup();

                            if (mEvent.getStudentGroupId() != null)
                                isCommunicationEnable = currentGroup.isCommunicationsEnabled();
                            else
                                isCommunicationEnable = currentGroup.isCommunicationsEnabled();
                        }
                    }

                    // Delete is shown for any saved event, and this menu is only built when the id
                    // is set.
                    popup.getMenu().findItem(R.id.action_event_delete).setVisible(mEvent.getId() != null);
                    popup.getMenu().findItem(R.id.action_event_send).setVisible(isCommunicationEnable);

                    popup.show();

                }
            });
        }

        // On phones, the date column gets a fixed width and the two time columns share the rest by
        // equal weight.
        if (!((AppCommons)mContext.getApplicationContext()).getIsTablet()) {
            TableRow.LayoutParams lp = new TableRow.LayoutParams(Math.round((mContext.getApplicationContext()).getResources().getDimension(R.dimen.event_date_width)), ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            txtTitleStartDate.setLayoutParams(lp);
            editDate.setLayoutParams(lp);

            lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            txtTitleStartTime.setLayoutParams(lp);
            editStartTime.setLayoutParams(lp);

            lp = new TableRow.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
            txtTitleEndTime.setLayoutParams(lp);
            editEndTime.setLayoutParams(lp);

        }
    }

    /**
     * Opens the send dialog with request code 134 for events linked to a group; events without a
     * group id do nothing here.
     */
    private void sendEdvoiceEvent() {

        if(mEvent.getGroupId() != null) {
            // Ver si el evento pertenece a un alumno.
            Long studentId = mEvent.getStudentGroupId();

            DialogFragment edvoiceSendDlgFragment = EdVoiceSendDlgFragment.newInstance(mEvent);
            edvoiceSendDlgFragment.setShowsDialog(true);
            edvoiceSendDlgFragment.setTargetFragment(self, 134);
            edvoiceSendDlgFragment.show(getFragmentManager(), "EdVoiceSendMessageDlgFragment");
        }
    }

    /**
     * Asks before deleting. For a repetition, the user chooses all occurrences (positive) or only
     * this one (neutral); a single event gets a plain confirmation. Nothing happens for an unsaved
     * event.
     */
    private void deleteEvent() {

        if (mEvent.getId() != null) {
            final List<Event> blockEventsList = mEvent.getEventsByRepetitionGroupIdent();

            if (blockEventsList != null && blockEventsList.size() > 0) {

                DialogInterface.OnClickListener confirmationEdtionDialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Todos los evntos
                                deleteEvent(blockEventsList);
                                break;
                            case DialogInterface.BUTTON_NEUTRAL:
                                //Sólo el evento actual
                                deleteEvent(null);
                                break;
                        }
                    }
                };

                CustomAlertDialog confirmationEdtion = new CustomAlertDialog(self, confirmationEdtionDialogListener);
                confirmationEdtion.showConfirmDialogCustom(getString(R.string.alert), getString(R.string.event_deleteBlockEvents), getString(R.string.event_all), getString(R.string.event_current), getString(R.string.cancel));

            } else {

                DialogInterface.OnClickListener confirmDialogDeleteListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {

                            case DialogInterface.BUTTON_POSITIVE:
                                deleteEvent(null);

                                break;
                        }
                    }
                };

                CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, confirmDialogDeleteListener);

                customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.event_delete_message));
            }
        }
    }

    /**
     * Wires the annotation, resource and group rows and hides all three; updateViewFromModel
     * decides which of them to show.
     */
    private void initializePages(View rootView) {
        layoutAnnotation = rootView.findViewById(R.id.layout_edit_annotation);
        layoutAnnotation.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The row's tag holds the existing note. Without one, a new Note is built for the
                // event, its group and its student group and handed to the annotation dialog,
                // whose result returns as code 37.
                Note note = (Note) v.getTag();
                if (note == null) {
                    note = new Note();
                    note.setGroup(mEvent.getGroup());
                    note.setStudentGroup(mEvent.getStudentGroup());
                    note.setEvent(mEvent);
                }
                // Unlike the resource list below, the annotation dialog is not retained.
                DialogFragment annotationDlgFragment = AnnotationDlgFragment.newInstance(note, true, true);
                annotationDlgFragment.setTargetFragment(self, 37);
                annotationDlgFragment.setRetainInstance(false);
                annotationDlgFragment.setShowsDialog(true);
                annotationDlgFragment.show(self.getFragmentManager(), "annotationsDlgFragment");
            }
        });
        layoutAnnotation.setVisibility(View.GONE);

        layoutResource = rootView.findViewById(R.id.layout_edit_resource);
        layoutResource.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                PremiumManager premiumManager = ((AppCommons) mContext.getApplicationContext()).getPremiumManager();

                // Users who are not logged in get the premium resources alert instead of the file
                // list.
                if (!loginManager.userIsLogged()) {
                    premiumManager.showResourcesAlert(self);
                } else {
                    DialogFragment fileRelationsListDlgFragment = FileRelationsListDlgFragment.newInstance(mEvent ,mEvent.getGroup());
                    fileRelationsListDlgFragment.setTargetFragment(self, 85);
                    fileRelationsListDlgFragment.setShowsDialog(true);
                    fileRelationsListDlgFragment.setRetainInstance(true);
                    fileRelationsListDlgFragment.show(getFragmentManager(), "FileRelationsListDlgFragment");
                }
            }
        });
        layoutResource.setVisibility(View.GONE);

        layoutGroup.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // Returns the group from the row's tag to this dialog's target, using the request
                // code this dialog was started with. It then dismisses without the unsaved-changes
                // check.
                Intent returnIntent = new Intent();
                Bundle args = new Bundle();
                args.putSerializable("Group", (Group) layoutGroup.getTag());
                returnIntent.putExtras(args);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                dismiss();
            }
        });
        layoutGroup.setVisibility(View.GONE);
    }

    /**
     * Saves the dialog in three steps: onPreExecute reads the fields into mEvent, doInBackground
     * writes to the database, device calendar and alarms, and onPostExecute reports back.
     * blockEventsList, when not null, holds the other occurrences of the same repetition, which
     * are shifted along with the edited event.
     */
    private void createEvents(final List<Event> blockEventsList) {

        AdditioAsyncTask aTask = new AdditioAsyncTask() {

            // Filled from the fields in updateModelFromView and read in doInBackground.
            private Date mRepeatEndDate;
            private Repeat mRepeat;
            // The start date before the edit, used to move the occurrences by the same amount as
            // the edited event.
            private Date mOriginalStartDate;
            // Created with the activity when the task object is built, before onPreExecute shows
            // it.
            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private CalendarServiceExtended mCalendarServiceExtended;

            @Override
            public void onPreExecute() {
                // The progress dialog stays up until onPostExecute dismisses it, after this
                // fragment.
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();

                mCalendarServiceExtended = new CalendarServiceExtended(mContext.getApplicationContext());
                // Field texts are copied into the model here, before doInBackground runs.
                updateModelFromView();
            }

            private void updateModelFromView() {

                mEvent.setTitle(editTitle.getText().toString());

                try {
                    // The old start must be read before setStartDate below replaces it. It stays
                    // null for inserts, which never get a block list.
                    if(mEvent.getId() != null)
                        mOriginalStartDate = mEvent.getStartDate();
                    DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mContext);
                    String patternDate = ((SimpleDateFormat) dateFormat).toLocalizedPattern();
                    String formatDateHour = String.format("%s HH:mm", patternDate);
                    SimpleDateFormat datePickerHourFormat = new SimpleDateFormat(formatDateHour, getResources().getConfiguration().locale);
                    // Both dates use the single date field. If either parse fails, neither setter
                    // runs, the exception is logged outside development mode, and mEvent keeps its
                    // previous dates.
                    Date startDate = datePickerHourFormat.parse(String.format("%s %s", editDate.getText().toString(), editStartTime.getText().toString()));
                    Date endDate = datePickerHourFormat.parse(String.format("%s %s", editDate.getText().toString(), editEndTime.getText().toString()));

                    mEvent.setStartDate(startDate);
                    mEvent.setEndDate(endDate);
                } catch (Exception ex) {
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                }

                // NEVER stores no alarm with offset 0. AT_MOMENT also stores 0, but with haveAlarm
                // true, which getAlarmFromEventOffset later maps back to the at-moment label.
                AlarmOffset offset = getAlarmOffset();

                switch (offset) {
                    case NEVER:
                        mEvent.setHaveAlarm(false);
                        mEvent.setAlarmMinutesOffest(0);
                        break;

                    default:
                        mEvent.setHaveAlarm(true);
                        mEvent.setAlarmMinutesOffest(offset.getCode());
                }

                mRepeat = getRepeat();
                DateFormat dateEndFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                // An end date is read only when inserting. It is moved to 23:59:59 so that an
                // occurrence starting at any time on that day is still before it.
                if (MODE_INSERT == mMode && etRepeatEnd.getText() != null && !etRepeatEnd.getText().toString().isEmpty()) {
                    try {
                        mRepeatEndDate = dateEndFormat.parse(etRepeatEnd.getText().toString());

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(mRepeatEndDate);
                        calendar.set(Calendar.HOUR_OF_DAY, 23);
                        calendar.set(Calendar.MINUTE, 59);
                        calendar.set(Calendar.SECOND, 59);
                        mRepeatEndDate = calendar.getTime();

                    } catch (Exception ex) {
                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }
                    }
                }
            }

            @Override
            public void doInBackground() {

                // Device calendar sync depends on the stored setting equalling the string true.
                Boolean isAdditioCalendar = Settings.getCreateAdditioCalendar(((AppCommons) mContext.getApplicationContext()).getDaoSession()).getValue().equals("true");


                Boolean notNotificationAlarm = false;

                // No id means insert: the event and any repetitions are collected into one list
                // and inserted together.
                if (mEvent.getId() == null) {
                    ArrayList<Event> events = new ArrayList<>();

                    events.add(mEvent);

                    // Repetitions need both a repeat choice and an end date; when the end date has
                    // been cleared, a single event is saved.
                    if (mRepeat != Repeat.NEVER && mRepeatEndDate != null) {
                        //Definir Grupo repeticion
                        mEvent.setRepetitionGroupIdent(UUID.randomUUID().toString());

                        //Crear repeticiones
                        Calendar startCal = Calendar.getInstance();
                        // The repetition ident is set on mEvent before the loop clones it, so
                        // every clone is made from an event that already carries the ident.
                        startCal.setTime(mEvent.getStartDate());
                        // Every occurrence keeps this start-to-end duration.
                        long duration = mEvent.getEndDate().getTime() - mEvent.getStartDate().getTime();

                        // Incrementing before the loop skips the original's own slot. Example:
                        // weekly from the 3rd at 09:00 with an end of the 17th at 23:59:59 adds
                        // the 10th and the 17th, three events in all.
                        incrementRepeatCalendar(startCal);
                        while (startCal.getTime().before(mRepeatEndDate)) {
                            // Each occurrence is a clone of mEvent with its own start and end.
                            Event repEvent = mEvent.clone();
                            repEvent.setStartDate(startCal.getTime());
                            Date endDate = new Date();
                            endDate.setTime(startCal.getTime().getTime() + duration);
                            repEvent.setEndDate(endDate);

                            // Occurrences inside a holiday range are skipped, but the calendar
                            // still advances, so later occurrences keep their slots. The original
                            // event is inserted even if it falls in such a range.
                            if (!repEvent.isInHolidaysRange(((AppCommons)mContext.getApplicationContext()).getDaoSession())) {
                                events.add(repEvent);
                            }

                            incrementRepeatCalendar(startCal);
                        }
                    }

                    // calendarId stays null unless the setting is on. The condition below tests
                    // the setting first, so a null id from that path is never unboxed.
                    Long calendarId = null;
                    if(isAdditioCalendar){
                        calendarId = CalendarService.getCalendarIdByCalendarName(getString(R.string.device_calendar_title), mContext.getApplicationContext(),getActivity());
                    }

                    for (Event current : events) {
                        // For each event, the database insert happens before the calendar and
                        // alarm work.
                        eventDao.insert(current);

                        if (isAdditioCalendar && calendarId > 0) {
                            mCalendarServiceExtended.addEvent(calendarId, current);
                            current.createInDeviceCalendar(mContext.getApplicationContext(), getActivity(), mCalendarServiceExtended);
                        }

                        // After the first failed createNotificationAlarm the flag stays true, and
                        // the remaining events get no alarm call.
                        if (!notNotificationAlarm) {
                            notNotificationAlarm = !current.createNotificationAlarm(mContext.getApplicationContext());
                        }
                    }

                } else {
                    //UPDATE evento
                    mEvent.update();
                    // The edited event is updated first; its calendar entry and alarm then follow
                    // its new values.
                    if (isAdditioCalendar){
                        mEvent.updateInDeviceCalendar(mCalendarServiceExtended);
                    }
                    notNotificationAlarm = !mEvent.updateNotificationAlarm(mContext.getApplicationContext());

                    if (blockEventsList != null) {
                        // Each occurrence gets the new title and is shifted by the same amount as
                        // the edited start; its other fields stay as stored.
                        for (Event blockOccurence : blockEventsList) {

                            blockOccurence.setTitle(mEvent.getTitle());

                            Calendar blockOcurrenceCal = Calendar.getInstance();
                            Calendar eventCal = Calendar.getInstance();
                            Calendar calendar = Calendar.getInstance();

                            blockOcurrenceCal.setTime(mOriginalStartDate);
                            eventCal.setTime(mEvent.getStartDate());

                            long startDateHoursMillisOriginal = blockOcurrenceCal.getTimeInMillis();
                            long startDateHoursMillisNew = eventCal.getTimeInMillis();

                            // Hours and days come from the same absolute difference: the days move
                            // the date, and the hours move the hour of day.
                            long hourDifference = TimeUnit.MILLISECONDS.toHours(Math.abs(startDateHoursMillisOriginal - startDateHoursMillisNew));
                            long dayDifference = TimeUnit.MILLISECONDS.toDays(Math.abs(startDateHoursMillisOriginal - startDateHoursMillisNew));

                            //Modificar fecha
                            eventCal.setTime(blockOccurence.getStartDate());
                            int dayToAdd = (int) dayDifference;

                            // When the new start is earlier than the original, the shifts are
                            // negated; a later start keeps them positive.
                            if (startDateHoursMillisOriginal > startDateHoursMillisNew) {
                                dayToAdd = dayToAdd * -1;
                            }
                            eventCal.add(Calendar.DATE, dayToAdd);
                            //Modificar hora
                            calendar.setTime(blockOccurence.getStartDate());

                            int hToAdd = (int) hourDifference;

                            if (startDateHoursMillisOriginal > startDateHoursMillisNew) {
                                hToAdd = hToAdd * -1;
                            }

                            calendar.add(Calendar.HOUR_OF_DAY, hToAdd);

                            // Only the hour of day is replaced, so minutes and seconds stay as
                            // they are in the occurrence. Example: moving the start from the 10th
                            // at 09:00 to the 12th at 11:00 is 50 hours and 2 days. An occurrence
                            // on the 17th at 09:00 moves 2 days to the 19th, and 09:00 plus 50
                            // hours has hour 11, giving the 19th at 11:00.
                            eventCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));

                            //Modificar inicio
                            blockOccurence.setStartDate(eventCal.getTime());

                            // The end is moved by the same day and hour shift as the start, not
                            // read from the end field.
                            eventCal.setTime(blockOccurence.getEndDate());

                            dayToAdd = (int) dayDifference;

                            if (startDateHoursMillisOriginal > startDateHoursMillisNew) {
                                dayToAdd = dayToAdd * -1;
                            }

                            eventCal.add(Calendar.DATE, dayToAdd);
                            //Modificar hora
                            calendar.setTime(blockOccurence.getEndDate());

                            int hhToAdd = (int) hourDifference;

                            if (startDateHoursMillisOriginal > startDateHoursMillisNew) {
                                hhToAdd = hhToAdd * -1;
                            }

                            calendar.add(Calendar.HOUR_OF_DAY, hhToAdd);

                            eventCal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));

                            blockOccurence.setEndDate(eventCal.getTime());

                            // Database update, calendar update and alarm refresh run per
                            // occurrence. As on insert, alarm refreshes stop after the first
                            // failure.
                            blockOccurence.update();
                            if (isAdditioCalendar){
                                blockOccurence.updateInDeviceCalendar(mCalendarServiceExtended);
                            }
                            if (!notNotificationAlarm) {
                                notNotificationAlarm = !blockOccurence.updateNotificationAlarm(mContext.getApplicationContext());
                            }
                        }
                    }

                }
            }

            // Advances the calendar by one period of mRepeat; EVERY_DAY and any other value add
            // one day.
            private void incrementRepeatCalendar(Calendar calendar) {
                switch (mRepeat) {
                    case EVERY_WEEK:
                        calendar.add(Calendar.DATE, 7);
                        break;
                    case EVERY_2_WEEKS:
                        calendar.add(Calendar.DATE, 14);
                        break;
                    case EVERY_MONTH:
                        calendar.add(Calendar.MONTH, 1);
                        break;
                    default:    //EVERY_DAY
                        calendar.add(Calendar.DATE, 1);
                }
            }

            @Override
            public void onPostExecute() {

                // The target receives the saved event before this dialog dismisses.
                hideKeyboard();
                Intent returnIntent = new Intent();
                Bundle args = new Bundle();
                args.putSerializable("Event", mEvent);
                returnIntent.putExtras(args);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                dismiss();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On Chromium, any alarm choice other than the first label shows a warning after
                // saving. indexOf returns -1 for a label that isn't in the list, which also
                // triggers it.
                if (Helper.getIsChromium(mContext) && mAlarmList != null) {
                    int indexOf = mAlarmList.indexOf(etAlarm.getText().toString());
                    if (indexOf != 0) {
                        CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, null);
                        customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.chromium_event_alarm));
                    }
                }
            }

            // Maps the alarm label's position in mAlarmList to an AlarmOffset. Position 0 and a
            // label not in the list (-1) give NEVER. Example: position 4 gives MINUTES_15, with
            // code 15.
            private AlarmOffset getAlarmOffset() {

                AlarmOffset res;

                int position = mAlarmList.indexOf(etAlarm.getText().toString());

                switch (position) {
                    case 1:
                        res = AlarmOffset.AT_MOMENT;
                        break;
                    case 2:
                        res = AlarmOffset.MINUTE_1;
                        break;
                    case 3:
                        res = AlarmOffset.MINUTES_5;
                        break;
                    case 4:
                        res = AlarmOffset.MINUTES_15;
                        break;
                    case 5:
                        res = AlarmOffset.MINUTES_30;
                        break;
                    case 6:
                        res = AlarmOffset.HOUR_1;
                        break;
                    case 7:
                        res = AlarmOffset.HOUR_2;
                        break;
                    case 8:
                        res = AlarmOffset.HOUR_3;
                        break;
                    case 9:
                        res = AlarmOffset.HOUR_6;
                        break;
                    case 10:
                        res = AlarmOffset.DAY_1;
                        break;
                    case 11:
                        res = AlarmOffset.DAY_2;
                        break;
                    case 12:
                        res = AlarmOffset.DAY_3;
                        break;
                    default:
                        res = AlarmOffset.NEVER;
                }

                return res;
            }

            private Repeat getRepeat() {
                Repeat res;
                int position;

                // While editing, repeat is always NEVER, since mRepeatList is not loaded.
                // Otherwise the label's position picks the value, and unknown labels give NEVER.
                if (mMode != MODE_INSERT) {
                    position = Repeat.NEVER.ordinal();
                } else {
                    position = mRepeatList.indexOf(etRepeat.getText().toString());
                }

                switch (position) {
                    case 1:
                        res = Repeat.EVERY_DAY;
                        break;
                    case 2:
                        res = Repeat.EVERY_WEEK;
                        break;
                    case 3:
                        res = Repeat.EVERY_2_WEEKS;
                        break;
                    case 4:
                        res = Repeat.EVERY_MONTH;
                        break;
                    default:
                        res = Repeat.NEVER;
                }

                return res;
            }
        };

        aTask.execute();
        if (!aTask.isShutdown()) {
            aTask.shutdown();
        }
    }

    /**
     * Deletes mEvent and, when given, every other occurrence of its repetition. For each event,
     * the device calendar entry goes first when the setting is on, then its notification alarm if
     * it had one, and the database row last.
     */
    private void deleteEvent(final List<Event> blockEventsList) {

        AdditioAsyncTask aTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(self.getActivity(), R.style.ProgressDialog);
            private CalendarServiceExtended mCalendarServiceExtended;

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();

                mCalendarServiceExtended = new CalendarServiceExtended(mContext.getApplicationContext());
            }

            @Override
            public void doInBackground() {

                boolean isAdditioCalendar = Settings.getCreateAdditioCalendar(((AppCommons) mContext.getApplicationContext()).getDaoSession()).getValue().equals("true");

                //Borrar del calendario del dispositivo
                if (isAdditioCalendar){
                    mEvent.deleteInDeviceCalendar(mCalendarServiceExtended);
                }

                if (mEvent.getHaveAlarm() != null && mEvent.getHaveAlarm()) {
                    mEvent.deleteNotificationAlarm(mContext.getApplicationContext());
                }

                eventDao.delete(mEvent);


                if (blockEventsList != null) {
                    for (Event blockOccurence : blockEventsList) {
                        if (isAdditioCalendar){
                            blockOccurence.deleteInDeviceCalendar(mCalendarServiceExtended);
                        }

                        if (blockOccurence.getHaveAlarm() != null && blockOccurence.getHaveAlarm()) {
                            blockOccurence.deleteNotificationAlarm(mContext.getApplicationContext());
                        }

                        eventDao.delete(blockOccurence);
                    }
                }
            }

            @Override
            public void onPostExecute() {
                Intent returnIntent = new Intent();
                Bundle args = new Bundle();
                args.putSerializable("Event", mEvent);
                returnIntent.putExtras(args);
                hideKeyboard();
                // The deleted event is returned to the target under this dialog's request code,
                // and then the dialog closes.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, returnIntent);
                dismiss();
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        aTask.execute();
        if (!aTask.isShutdown()) {
            aTask.shutdown();
        }
    }

    /**
     * The order must match AlarmOffset, the codes list in getAlarmFromEventOffset and the switch
     * in getAlarmOffset: 13 labels, with never first.
     */
    private ArrayList<String> loadAlarmItems() {
        ArrayList<String> alarms = new ArrayList<String>();

        alarms.add(getString(R.string.event_alarm_never));
        alarms.add(getString(R.string.event_alarm_atMoment));
        alarms.add(getString(R.string.event_alarm_one));
        alarms.add(getString(R.string.event_alarm_five));
        alarms.add(getString(R.string.event_alarm_fifteen));
        alarms.add(getString(R.string.event_alarm_thirty));
        alarms.add(getString(R.string.event_alarm_hour));
        alarms.add(getString(R.string.event_alarm_twoHours));
        alarms.add(getString(R.string.event_alarm_threeHours));
        alarms.add(getString(R.string.event_alarm_sixHours));
        alarms.add(getString(R.string.event_alarm_oneDay));
        alarms.add(getString(R.string.event_alarm_twoDays));
        alarms.add(getString(R.string.event_alarm_threeDays));

        return alarms;
    }

    /**
     * The order must match Repeat and the switches in getRepeat and setDefaultRepeatEndDate:
     * never, daily, weekly, every two weeks, monthly.
     */
    private ArrayList<String> loadRepeatItems() {
        ArrayList<String> repeatItems = new ArrayList<String>();

        repeatItems.add(getString(R.string.event_repeatition_never));
        repeatItems.add(getString(R.string.event_repeatition_everyDay));
        repeatItems.add(getString(R.string.event_repeatition_everyWeek));
        repeatItems.add(getString(R.string.event_repeatition_everyTwoWeeks));
        repeatItems.add(getString(R.string.event_repeatition_everyMonth));

        return repeatItems;
    }
}
