/*
 * Edits the calculated-attendance settings of a ColumnConfig in a dialog and hands the edited
 * object back to the target fragment through onActivityResult. The MarkType's type picks one of
 * two forms. One is a numeric form with initial, minimum and maximum values. The other is a
 * checkbox list of attendance values, loaded from the DAO session on a background task and
 * pre-selected from the options saved as JSON on the column. Both forms share a start and end
 * date, whose pickers report back through onActivityResult with their own request codes. The back
 * row validates and then calls save, while the hardware back key goes through cancel; both rely on
 * hasChanges comparing the fields with the column as it was when the dialog opened.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.CalculatedAttendanceListAdapter;
import com.melsavik.adapter.MarkTypeValueListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.Helper;
import com.melsavik.model.AttendanceMarkType;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Must be shown with a target fragment set, because save reports its result through
 * getTargetFragment(). The arguments come from newInstance under the keys ColumnConfig and
 * MarkType.
 */
public class CalculatedAttendanceDlgFragment extends CustomDialogFragment {
    /**
     * Request codes passed to the date pickers through setTargetFragment. onActivityResult
     * switches on them to tell which field a picked date belongs to, so the two values have to
     * stay distinct.
     */
    private static final int REQUEST_START_DATE = 75;
    private static final int REQUEST_END_DATE = 76;

    /**
     * The date fields hold text in the device date format from android.text.format.DateFormat.
     * Every reader parses it back with that same format, so an empty or unparseable text reads as
     * a null date.
     */
    private FloatLabeledEditText editStartDate;
    private FloatLabeledEditText editEndDate;
    /**
     * Used only when the mark type is the plain calculated-attendance type. Their text is turned
     * into doubles by Helper.convertStringToDouble when it is validated and saved.
     */
    private FloatLabeledEditText editInitValue;
    private FloatLabeledEditText editMinValue;
    private FloatLabeledEditText editMaxValue;
    /**
     * The list and the select-all box are kept in step by cbSelectAllListener and
     * lvAttendanceOnItemClickListener.
     */
    private ListView lvAttendanceList;
    private CheckBox cbSelectAll;

    /**
     * Application context set in onCreateView. It is cast to AppCommons for the DAO session and
     * the tablet flag, and it provides the keyboard service.
     */
    private Context context;

    /**
     * Read from the arguments in onCreate and not written until save, so hasChanges can treat it
     * as the state the dialog opened with.
     */
    private ColumnConfig columnConfig;
    private MarkType markType;
    /**
     * The background load fills markTypeValues, and markTypeValueListItems, which backs the
     * adapter, is built from it afterwards. Both are created empty in onCreate, so the listeners
     * and the adapter can reference them before loading.
     */
    private ArrayList<MarkTypeValue> markTypeValues;
    private ArrayList<MarkTypeValueListItem> markTypeValueListItems;

    /**
     * Created once in onActivityCreated, and only for the percent and count types; it stays null
     * in the numeric form.
     */
    private CalculatedAttendanceListAdapter calculatedAttendanceListAdapter;

    /**
     * Select all CheckBox onChecked behavior.
     */
    private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {
        // Pushes the box's state onto every item and redraws the list. Code that sets the box
        // itself detaches this listener first, so a programmatic check doesn't overwrite the
        // individual selections.
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            //Set the checked state to each list option
            for (MarkTypeValueListItem attendanceMarkTypeListItem : markTypeValueListItems) {
                attendanceMarkTypeListItem.setSelected(isChecked);
            }
            calculatedAttendanceListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Static constructor to create the dialog from other fragments.
     *
     * @return a instance dialog with all necessary arguments.
     */
    public static CalculatedAttendanceDlgFragment newInstance() {
        return CalculatedAttendanceDlgFragment.newInstance(new ColumnConfig(), new MarkType());
    }

    /**
     * Static constructor to create the dialog from other fragments.
     *
     * @param columnConfig column configuration.
     * @param markType     markType object.
     * @return a instance dialog with all necessary arguments.
     */
    public static CalculatedAttendanceDlgFragment newInstance(ColumnConfig columnConfig, MarkType markType) {
        CalculatedAttendanceDlgFragment calculatedAttendanceDlgFragment = new CalculatedAttendanceDlgFragment();

        Bundle args = new Bundle();

        // These keys must match the ones read back in onCreate.
        args.putSerializable("ColumnConfig", columnConfig);
        args.putSerializable("MarkType", markType);

        calculatedAttendanceDlgFragment.setArguments(args);

        return calculatedAttendanceDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL with theme 0 keeps the default dialog style; the title bar is removed
        // separately in onCreateView.
        int style = DialogFragment.STYLE_NORMAL;
        int theme = 0;//if 0, the default themes will be applied
        setStyle(style, theme);

        // Each argument is read only when its key is present, so a missing key leaves the field
        // null.
        if (getArguments() != null && getArguments().containsKey("ColumnConfig")) {
            columnConfig = (ColumnConfig) getArguments().getSerializable("ColumnConfig");
        }
        if (getArguments() != null && getArguments().containsKey("MarkType")) {
            markType = (MarkType) getArguments().getSerializable("MarkType");
        }

        markTypeValueListItems = new ArrayList<>();
        markTypeValues = new ArrayList<>();

        // Outside development mode, logs a Crashlytics breadcrumb so crash reports show that this
        // dialog was opened.
        if(!Constants.DEVELOPMENT_MODE){
            FirebaseCrashlytics.getInstance().log("CalculatedAttendanceDlgFragment");
        }
    }

    /**
     * Builds the view and, on first creation only, fills the fields from columnConfig. Attaching
     * the adapter and loading the list are left to onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        TypefaceTextView tvTitle;
        LinearLayout llBack;
        LinearLayout llValues;
        LinearLayout llSelector;
        TypefaceTextView txtSelectAll;
        TypefaceTextView txtSelectAttendance;
        TypefaceTextView tvListIcon;
        TypefaceTextView tvListTitle;
        TypefaceTextView tvListValue;

        // The window has no title, ignores outside touches and has a transparent background, so
        // the inflated layout draws its own frame. The dialog closes only through the back row or
        // the back key.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setWindowAnimations(R.style.DialogNoAnimation);

        context = getActivity().getApplicationContext();

        view = inflater.inflate(R.layout.dlgfragment_calculated_attendance, container, false);

        // The title is replaced with the mark type's name only when the column already has an id;
        // otherwise the layout's own title stays.
        if (this.columnConfig.getId() != null) {
            if (this.markType != null) {
                //Set markType name
                tvTitle = view.findViewById(R.id.txt_title);
                tvTitle.setText(this.markType.getName());
            }
        }

        //Init start date
        editStartDate = view.findViewById(R.id.edit_startdate);
        // Not focusable, so a tap fires the click listener and opens a picker instead of the
        // keyboard. The text is set only from picker results and from columnConfig.
        editStartDate.getEditText().setFocusable(false);
        // Debounced so that rapid taps don't open several pickers on top of each other.
        editStartDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                Date startDate, endDate;
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                // An empty or unreadable start text becomes null here, the same as having no date.
                try {
                    startDate = dateFormat.parse(editStartDate.getTextString());
                } catch (Exception e) {
                    startDate = null;
                }

                // The end text is checked for emptiness before parsing, and an unreadable one also
                // falls back to null.
                try {
                    if (!editEndDate.getTextString().isEmpty()) {
                        endDate = dateFormat.parse(editEndDate.getTextString());
                    } else {
                        endDate = null;
                    }
                } catch (Exception e) {
                    endDate = null;
                }

                //Without a start date, propose the day before the end date
                if (startDate == null && endDate != null) {
                    // Example: an end date of 10 March with no start opens the picker on 9 March.
                    // With neither date set, the picker opens on today.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(endDate);
                    cal.add(Calendar.DATE, -1);
                    startDate = cal.getTime();
                } else if (startDate == null) {
                    startDate = new Date();
                }

                // The start picker gets the proposed day first and the end date in the third slot.
                // The end picker passes the start date in the second slot, so each picker receives
                // the other field's date.
                DialogFragment dialogFragment = DatePickerDlgFragment.newInstance(startDate, null, endDate);

                // The picked date comes back to onActivityResult under REQUEST_START_DATE and
                // fills editStartDate.
                dialogFragment.setTargetFragment(CalculatedAttendanceDlgFragment.this, REQUEST_START_DATE);
                dialogFragment.show(getFragmentManager(), "datePicker");
            }
        });

        //Init end date
        editEndDate = view.findViewById(R.id.edit_enddate);
        editEndDate.getEditText().setFocusable(false);
        editEndDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                Date startDate, endDate;
                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                try {
                    endDate = dateFormat.parse(editEndDate.getTextString());
                } catch (Exception e) {
                    endDate = null;
                }

                try {
                    if (!editStartDate.getTextString().isEmpty()) {
                        startDate = dateFormat.parse(editStartDate.getTextString());
                    } else {
                        startDate = null;
                    }
                } catch (Exception e) {
                    startDate = null;
                }

                //Without an end date, propose the day after the start date
                if (endDate == null && startDate != null) {
                    // Example: a start date of 10 March with no end opens the picker on 11 March.
                    // With neither date set, the picker opens on today.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(startDate);
                    cal.add(Calendar.DATE, 1);
                    endDate = cal.getTime();
                } else if (endDate == null) {
                    endDate = new Date();
                }

                DialogFragment dialogFragment = DatePickerDlgFragment.newInstance(endDate, startDate, null);

                // The picked date comes back under REQUEST_END_DATE and fills editEndDate.
                dialogFragment.setTargetFragment(CalculatedAttendanceDlgFragment.this, REQUEST_END_DATE);
                dialogFragment.show(getFragmentManager(), "datePicker");
            }
        });

        editInitValue = view.findViewById(R.id.edit_init_value);
        editMinValue = view.findViewById(R.id.edit_min_value);
        editMaxValue = view.findViewById(R.id.edit_max_value);
        llValues = view.findViewById(R.id.ll_values);
        llSelector = view.findViewById(R.id.ll_selector);
        lvAttendanceList = view.findViewById(R.id.lv_attendance);
        cbSelectAll = view.findViewById(R.id.cb_select_all);
        cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
        //Init text view selector
        txtSelectAll = view.findViewById(R.id.txt_select_all);
        //Init text view selector
        txtSelectAttendance = view.findViewById(R.id.txt_select_attendance);
        //Init list view selector
        tvListIcon = view.findViewById(R.id.tv_list_icon);
        tvListTitle = view.findViewById(R.id.tv_list_title);
        tvListValue = view.findViewById(R.id.tv_list_value);

        //Init llBackBtn and set onClickListener to validate and save the changes
        llBack = view.findViewById(R.id.ll_back);
        // The order of checks decides which warning appears: missing fields first, then an empty
        // list selection, then out-of-order values. Only when all three pass does save run.
        llBack.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                // Hides the keyboard before any warning dialog or dismissal, so it doesn't stay
                // open over them.
                hideKeyboard();

                if (requiredFieldsAreCompleted()) {
                    if (attendanceListSelectedValues()) {
                        if (checkCalculatedAttendanceValuesAreCorrect()) {
                            save();
                        } else {
                            new CustomAlertDialog(CalculatedAttendanceDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.calculatedAttendance_valuesAreIncorrect));
                        }
                    } else {
                        new CustomAlertDialog(CalculatedAttendanceDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.calculatedAttendance_selectMinOneAttendanceMarkType));
                    }
                } else {
                    new CustomAlertDialog(CalculatedAttendanceDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.all_fields_are_compulsory));
                }
            }
        });

        // Signed decimal input, so values such as -1.5 can be typed; the text is still parsed
        // later by Helper.convertStringToDouble.
        editInitValue.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        editMinValue.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);
        editMaxValue.getEditText().setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_CLASS_NUMBER);

        //Init fields
        if (savedInstanceState == null) {
            // Skipped when a saved state exists, so columnConfig is copied into the fields only on
            // first creation.
            if (this.columnConfig != null) {
                // The plain calculated-attendance type shows the numeric values. Any other type
                // shows the attendance selector, which onActivityCreated fills for the percent and
                // count types.
                if (this.markType != null && this.markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)) {
                    llValues.setVisibility(View.VISIBLE);
                    llSelector.setVisibility(View.GONE);
                } else {
                    llValues.setVisibility(View.GONE);
                    llSelector.setVisibility(View.VISIBLE);

                    // The selector texts take the color of the group that owns the column's tab.
                    txtSelectAll.setTextColor(this.columnConfig.getTab().getGroup().getRGBColor());
                    txtSelectAttendance.setTextColor(this.columnConfig.getTab().getGroup().getRGBColor());
                    tvListIcon.setTextColor(this.columnConfig.getTab().getGroup().getRGBColor());
                    tvListTitle.setTextColor(this.columnConfig.getTab().getGroup().getRGBColor());
                    tvListValue.setTextColor(this.columnConfig.getTab().getGroup().getRGBColor());

                    // mutate() gives this box its own drawable state, so the MULTIPLY tint doesn't
                    // spread to other views that share the same background.
                    Drawable cbDrawable = cbSelectAll.getBackground();
                    if (cbDrawable != null) {
                        cbDrawable.mutate().setColorFilter(this.columnConfig.getTab().getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
                    }
                }

                // The floating hints of all five fields use the group color in both forms.
                editStartDate.setHintTextColor(columnConfig.getTab().getGroup().getRGBColor());
                editEndDate.setHintTextColor(columnConfig.getTab().getGroup().getRGBColor());
                editInitValue.setHintTextColor(columnConfig.getTab().getGroup().getRGBColor());
                editMinValue.setHintTextColor(columnConfig.getTab().getGroup().getRGBColor());
                editMaxValue.setHintTextColor(columnConfig.getTab().getGroup().getRGBColor());

                java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                // A missing saved date leaves its field empty, and requiredFieldsAreCompleted
                // rejects that until a date is picked.
                editStartDate.setText(columnConfig.getCalculatedAttendanceStartDate() != null ? dateFormat.format(columnConfig.getCalculatedAttendanceStartDate()) : null);
                editEndDate.setText(columnConfig.getCalculatedAttendanceEndDate() != null ? dateFormat.format(columnConfig.getCalculatedAttendanceEndDate()) : null);

                // The pattern 0.## drops trailing zeros and keeps at most two decimals. For
                // example, a default of "2.50" shows as 2.5, 3.0 shows as 3 and 1.236 shows as
                // 1.24. Missing values show as 0.
                DecimalFormat df = new DecimalFormat("0.##");
                editInitValue.setText(columnConfig.getDefaultValue() != null ? df.format(Helper.convertStringToDouble(columnConfig.getDefaultValue())) : "0");
                Double minValue = columnConfig.getCalculatedAttendanceMinValue();
                Double maxValue = columnConfig.getCalculatedAttendanceMaxValue();
                editMinValue.setText(minValue != null ? df.format(minValue) : "0");
                editMaxValue.setText(maxValue != null ? df.format(maxValue) : "0");
            }
        }

        return view;
    }

    /**
     * Runs after the view exists, so the adapter can be attached to lvAttendanceList. The list is
     * built only for the percent and count types, and an adapter from an earlier call is reused.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        //If markType is an attendance list, set the adapter and load list data.
        if (markType.getType().intValue() == MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE || markType.getType().intValue() == MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE) {
            //If the adapter is null, create it
            if (calculatedAttendanceListAdapter == null) {
                //Set the adapter
                calculatedAttendanceListAdapter = new CalculatedAttendanceListAdapter(context, markTypeValueListItems, R.layout.list_item_calculated_attendance);
                lvAttendanceList.setAdapter(calculatedAttendanceListAdapter);
            }

            //Load the list data.
            loadMarkTypeValueList();
            //Set the list views onClick behavior
            lvAttendanceList.setOnItemClickListener(lvAttendanceOnItemClickListener);
        }

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Receives the picked date from either picker. A result that isn't RESULT_OK, or that lacks
     * the Date extra, leaves the field unchanged. The date is formatted with the same device
     * format that the readers parse with.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Date selectedDate;
        DateFormat df;

        switch (requestCode) {
            case REQUEST_START_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Date")) {
                            selectedDate = (Date) data.getExtras().get("Date");
                            df = android.text.format.DateFormat.getDateFormat(getActivity());
                            editStartDate.setText(df.format(selectedDate));
                        }
                    }
                }
                break;
            case REQUEST_END_DATE:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Date")) {
                            selectedDate = (Date) data.getExtras().get("Date");
                            df = android.text.format.DateFormat.getDateFormat(getActivity());
                            editEndDate.setText(df.format(selectedDate));
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the base class's dialog only to intercept the back key.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Get the dialog which onCreateView we already filled
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        //Set the onKey behavior
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                //If back key is pressed, cancel all changes.
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    // The back key is consumed on both down and up, but cancel runs only on
                    // ACTION_DOWN, so one press triggers it once. Returning true stops the dialog
                    // from closing on its own and leaves that decision to cancel.
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        cancel();
                    }
                    return true;
                } else {
                    return false; //pass on to be processed as normal
                }
            }
        });

        return dialog; //Return the dialog to be shown
    }

    @Override
    public void onResume() {
        super.onResume();

        // setDialogDimensions comes from the base class and is applied every time the dialog
        // resumes.
        setDialogDimensions();
    }

    /**
     * Set dialog dimensions to the window.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets the size set in onResume is kept; on other devices it is applied again after
        // a configuration change such as rotation.
        if (!((AppCommons) this.context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    /**
     * If calculated attendance has a list of attendance mark type, check if user has selected at least one option.
     *
     * @return True if user has selected at least one attendance mark type option, false in otherwise.
     */
    private Boolean attendanceListSelectedValues() {
        // Only the percent and count types need a selection. For them an empty list gives false,
        // and for every other type the check passes.
        Boolean valuesSelectedAreCorrect = false;

        //If is a list
        if (markType.getType().intValue() == MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_PERCENT_TYPE || markType.getType().intValue() == MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_COUNT_TYPE) {
            //Foreach list item
            for (MarkTypeValueListItem markTypeValueListItem : markTypeValueListItems) {
                //Check if it's selected
                if (markTypeValueListItem.isSelected()) {
                    valuesSelectedAreCorrect = true;
                    break;
                }
            }
        }
        //If is not a list return true
        else {
            valuesSelectedAreCorrect = true;
        }

        return valuesSelectedAreCorrect;
    }

    /**
     * Checks if required fields (start date, end date, init/min/max values) are completed.
     *
     * @return true if required fields are completed, false in otherwise.
     */
    public Boolean requiredFieldsAreCompleted() {
        Boolean requiredsFieldsAreCompleted;

        // The numeric type needs both dates and all three values; every other type needs only the
        // two dates.
        if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)) {
            requiredsFieldsAreCompleted = !(editStartDate.getText().toString().isEmpty()
                    || editEndDate.getText().toString().isEmpty()
                    || editInitValue.getText().toString().isEmpty()
                    || editMinValue.getText().toString().isEmpty()
                    || editMaxValue.getText().toString().isEmpty());
        } else {
            requiredsFieldsAreCompleted = !(editStartDate.getText().toString().isEmpty()
                    || editEndDate.getText().toString().isEmpty());
        }

        return requiredsFieldsAreCompleted;
    }

    /**
     * Check if all markType values are correct (minValue < maxValue, minValue <= init value <= maxValue).
     *
     * @return true if values are correct, false in otherwise.
     */
    public Boolean checkCalculatedAttendanceValuesAreCorrect() {
        // Example: min 0, max 10 and init 5 pass. Min 5 and max 5 fail, because the minimum must
        // be strictly below the maximum. Init 12 with max 10 also fails. Other types skip the
        // comparison and return true.
        Boolean valuesAreCorrects = true; //Default true

        if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)) {
            //Compare values
            valuesAreCorrects = (Helper.convertStringToDouble(editMinValue.getText().toString()) < Helper.convertStringToDouble(editMaxValue.getText().toString()))
                    && (Helper.convertStringToDouble(editMinValue.getText().toString()) <= Helper.convertStringToDouble(editInitValue.getText().toString()))
                    && (Helper.convertStringToDouble(editMaxValue.getText().toString()) >= Helper.convertStringToDouble(editInitValue.getText().toString()));
        }

        return valuesAreCorrects;
    }

    /**
     * Checks if fields are changed from the initial values.
     *
     * @return true if fields have changed, false in otherwise.
     */
    public Boolean hasChanges() {
        // Compares the fields with columnConfig, which save hasn't modified yet, so the reference
        // is the state the dialog opened with. Dates are compared by day through
        // Helper.getZeroTimeDate, and a saved null date counts as unchanged only when its field is
        // empty.
        Boolean hasChanges;
        Date startDate, endDate;
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        // Text that fails to parse gives a null date here.
        try {
            startDate = dateFormat.parse(editStartDate.getTextString());
        } catch (Exception e) {
            startDate = null;
        }

        try {
            endDate = dateFormat.parse(editEndDate.getTextString());
        } catch (Exception e) {
            endDate = null;
        }

        if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)) {
            // The chain checks the dates and the saved default, then the default against the init
            // text, then the minimum. Where a stage fails (a date differs, or a saved value is
            // null or unequal), the result is whether the init, min or max text respectively is
            // non-empty. Only when every stage matches is the maximum compared, giving true if it
            // differs. The default is compared as a string, while the minimum and maximum are
            // compared as doubles. Example: saved default "5", min 0 and max 10, with fields 5, 0
            // and 10 and the same dates, gives false.
            hasChanges = ((columnConfig.getCalculatedAttendanceStartDate() == null ? editStartDate.getTextString().isEmpty() : Helper.getZeroTimeDate(columnConfig.getCalculatedAttendanceStartDate()).compareTo(Helper.getZeroTimeDate(startDate)) == 0)
                    && (columnConfig.getCalculatedAttendanceEndDate() == null ? editEndDate.getTextString().isEmpty() : Helper.getZeroTimeDate(columnConfig.getCalculatedAttendanceEndDate()).compareTo(Helper.getZeroTimeDate(endDate)) == 0)
                    && columnConfig.getDefaultValue() != null)
                    ? (columnConfig.getDefaultValue().equals(editInitValue.getTextString()) && columnConfig.getCalculatedAttendanceMinValue() != null
                        ? (columnConfig.getCalculatedAttendanceMinValue().equals(Helper.convertStringToDouble(editMinValue.getTextString())) && columnConfig.getCalculatedAttendanceMaxValue() != null
                            ? !columnConfig.getCalculatedAttendanceMaxValue().equals(Helper.convertStringToDouble(editMaxValue.getTextString()))
                            : !editMaxValue.getTextString().isEmpty())
                        : !editMinValue.getTextString().isEmpty())
                    : !editInitValue.getTextString().isEmpty();

        } else {
            // The two dates are compared first; the attendance selection is then compared with
            // the saved options, as applied when the list was loaded.
            hasChanges = !((columnConfig.getCalculatedAttendanceStartDate() == null ? editStartDate.getTextString().isEmpty() : Helper.getZeroTimeDate(columnConfig.getCalculatedAttendanceStartDate()).compareTo(Helper.getZeroTimeDate(startDate)) == 0)
                    && (columnConfig.getCalculatedAttendanceEndDate() == null ? editEndDate.getTextString().isEmpty() : Helper.getZeroTimeDate(columnConfig.getCalculatedAttendanceEndDate()).compareTo(Helper.getZeroTimeDate(endDate)) == 0)
            );

            if (!hasChanges) {
                // With no saved options the list was loaded with nothing selected.
                ArrayList<AttendanceMarkType> savedOptions = columnConfig.getCalculatedAttendanceSelectedOptionsFromJson();
                // Each item's current selection is compared with whether its icon appears among
                // the saved options. The first mismatch counts as a change and ends the loop.
                for (MarkTypeValueListItem markTypeValueListItem : markTypeValueListItems) {
                    boolean wasSelected = false;
                    // Null saved options are read as an empty list, so any selected item then
                    // counts as a change.
                    for (AttendanceMarkType attendanceMarkType : savedOptions != null ? savedOptions : new ArrayList<AttendanceMarkType>()) {
                        if (attendanceMarkType.getIconImage().equals(markTypeValueListItem.getIcon())) {
                            wasSelected = true;
                            break;
                        }
                    }
                    if (markTypeValueListItem.isSelected() != wasSelected) {
                        hasChanges = true;
                        break;
                    }
                }
            }
        }
        return hasChanges;
    }

    /**
     * Stores the field values in the column config and returns it to the target fragment.
     */
    private void save() {
        // Even with no changes, the target gets a callback with RESULT_CANCELED and an empty
        // Intent before the dialog closes.
        if (!hasChanges()) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, new Intent());
            dismiss();
            return;
        }

        Date startDate, endDate;
        java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        // Example: a start text for 3 March is stored as 3 March 00:00:00, and an end text for 7
        // March as 7 March 23:59:59, so both end days fall entirely within the range. Text that
        // fails to parse is stored as null.
        try {
            startDate = dateFormat.parse(editStartDate.getTextString());
            //Set date at the beginning of the day (00:00:00)
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            startDate = calendar.getTime();
        } catch (Exception ignored) {
            startDate = null;
        }

        try {
            endDate = dateFormat.parse(editEndDate.getTextString());
            //Set date at the end of the day (23:59:59)
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            endDate = calendar.getTime();
        } catch (Exception ignored) {
            endDate = null;
        }

        columnConfig.setCalculatedAttendanceStartDate(startDate);
        columnConfig.setCalculatedAttendanceEndDate(endDate);

        // Each form clears the other form's data. The numeric type drops the saved selection, and
        // the list types drop the init, min and max values before storing the selection as JSON.
        if (markType.getType().equals(MarkType.MARK_TYPE_CALCULATED_ATTENDANCE_TYPE)) {
            columnConfig.setCalculatedAttendanceSelectedOptions(null);
            columnConfig.setCalculatedAttendanceMinValue(Helper.convertStringToDouble(editMinValue.getText().toString()));
            columnConfig.setCalculatedAttendanceMaxValue(Helper.convertStringToDouble(editMaxValue.getText().toString()));
            columnConfig.setDefaultValue(editInitValue.getText().toString());
            // The default is kept both as the typed text and as its double value.
            columnConfig.setDefaultNumericValue(Helper.convertStringToDouble(editInitValue.getText().toString()));
        } else {
            columnConfig.setCalculatedAttendanceMinValue(null);
            columnConfig.setCalculatedAttendanceMaxValue(null);
            columnConfig.setDefaultValue(null);
            columnConfig.setDefaultNumericValue(null);

            //Get selected attendance mark types from list items
            ArrayList<AttendanceMarkType> attendanceMarkTypesArrayList = new ArrayList<>();
            // Only selected items are kept, and any item that convertFromMarkTypeValueListItem
            // turns into null is skipped.
            for (MarkTypeValueListItem markTypeValueListItem : markTypeValueListItems) {
                if (markTypeValueListItem.isSelected()) {
                    AttendanceMarkType attendanceMarkType = AttendanceMarkType.convertFromMarkTypeValueListItem(markTypeValueListItem);
                    if (attendanceMarkType != null) {
                        attendanceMarkTypesArrayList.add(attendanceMarkType);
                    }
                }
            }

            //Set selected attendance mark types as column config json
            columnConfig.setCalculatedAttendanceSelectedOptions(columnConfig.convertCalculatedAttendanceSelectedOptionsToJson(attendanceMarkTypesArrayList));
        }

        // The edited object goes back under the same ColumnConfig key that the arguments used.
        Bundle bundle = new Bundle();
        bundle.putSerializable("ColumnConfig", columnConfig);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        // The result is delivered by calling the target fragment's onActivityResult directly,
        // before the dialog is dismissed.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();
    }

    /**
     * Cancel all changes.
     */
    public void cancel() {
        // Unsaved edits ask for confirmation, and only the positive button then closes the dialog.
        // Neither path sends a result to the target fragment.
        if (hasChanges()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dismiss();
                    }
                }
            };
            new CustomAlertDialog(this, listener).showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
        } else {
            dismiss();
        }
    }

    /**
     * Hide the soft keyboard.
     */
    private void hideKeyboard() {
        // Guarded for the case where the view hasn't been created. The init field's window token
        // identifies the dialog window whose keyboard is hidden.
        if (editInitValue != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editInitValue.getWindowToken(), 0);
        }
    }

    /**
     * List view onClick behavior.
     */
    private AdapterView.OnItemClickListener lvAttendanceOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The item is looked up by the id stored in the row's ViewHolder tag rather than by
            // its position. The row's checkbox is then updated directly instead of redrawing the
            // whole list.
            CalculatedAttendanceListAdapter.ViewHolder viewHolder = (CalculatedAttendanceListAdapter.ViewHolder) view.getTag();
            MarkTypeValueListItem markTypeValueListItem = MarkTypeValueListItem.getMarkTypeValueListItemByIdFromIterable(markTypeValueListItems, viewHolder.getId());

            //Change selected param from markTypeAssistance holder
            markTypeValueListItem.setSelected(!markTypeValueListItem.isSelected());
            //Check cbSelect from that holder
            viewHolder.getCbSelected().setChecked(markTypeValueListItem.isSelected());
            //If the item is checked, check if all items are selected and if it is check cbSelectAll
            if (markTypeValueListItem.isSelected()) {
                // Checking an item sets select-all only once every item is selected, for example
                // the third of three. Unchecking any item clears select-all while leaving the
                // other items as they are.
                Boolean allAreSelected = true;

                //Foreach list item, check if all are selected
                for (MarkTypeValueListItem markTypeValueListItem2 : markTypeValueListItems) {
                    if (!markTypeValueListItem2.isSelected()) {
                        allAreSelected = false;
                        break;
                    }
                }

                //If all items are checked, set true to cbSelectAll
                if (allAreSelected) {
                    //Remove onCheckedChangeListener, so cbSelectAllListener will not trigger
                    cbSelectAll.setOnCheckedChangeListener(null);
                    cbSelectAll.setChecked(true);
                    //Set back cbSelectAllListener
                    cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
                }
            }
            //If item is not selected, uncheck cbSelectAll
            else {
                //Remove onCheckedChangeListener, so cbSelectAllListener will not trigger
                cbSelectAll.setOnCheckedChangeListener(null);
                cbSelectAll.setChecked(false);
                //Set back cbSelectAllListener
                cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
            }
        }
    };

    /**
     * Load from db the markTypeValueList related with markTypeAssistant.
     */
    private void loadMarkTypeValueList() {
        // The three callbacks share markTypeValues and markTypeValueListItems. onPreExecute
        // empties both, doInBackground fills markTypeValues, and onPostExecute turns it into list
        // items and restores the saved selection.
        final AdditioAsyncTask additioAsyncTask = new AdditioAsyncTask() {

            // Set to false when the load throws, so that onPostExecute skips building the list
            // items.
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                markTypeValues.clear();
                markTypeValueListItems.clear();
            }

            @Override
            public void doInBackground() {
                // This local markType shadows the field: it holds the assistance mark type loaded
                // here, not the one passed in the arguments.
                MarkType markType;

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    //Load markType object from DB
                    markType = MarkType.getAssistanceMarkType(((AppCommons) context).getDaoSession());
                    //Add all items from markType list to markTypeValues list.
                    if (markTypeValues != null) {
                        markTypeValues.addAll(markType.getMarkTypeValueList());
                    }
                } catch (Exception e) {
                    // Outside development mode the exception is reported to Crashlytics; in every
                    // case the load is flagged as failed.
                    if(!Constants.DEVELOPMENT_MODE){
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {
                // Every loaded value becomes a list item colored with the group color, before the
                // saved selection is applied to those items.
                if (mSavedWithoutErrors) {
                    //Foreach markTypeValues list item
                    for (MarkTypeValue markTypeValue : markTypeValues) {
                        //Convert markTypeValue to MarkTypeValueListItem
                        MarkTypeValueListItem markTypeValueListItem = MarkTypeValueListItem.convertMarkTypeValue(markTypeValue);
                        //Set group background color to the item
                        markTypeValueListItem.setColor(columnConfig.getTab().getGroup().getRGBColor());
                        //Add markTypeValueListItem to list
                        markTypeValueListItems.add(markTypeValueListItem);
                    }

                    //If there is a mark type values selection saved on this column
                    if (columnConfig.getCalculatedAttendanceSelectedOptions() != null) {
                        //Get selected options from json
                        ArrayList<AttendanceMarkType> attendanceMarkTypes = columnConfig.getCalculatedAttendanceSelectedOptionsFromJson();
                        //Number of list items matching a saved option
                        Integer itemsSelected = 0;

                        //If there are selected options
                        if (attendanceMarkTypes != null && attendanceMarkTypes.size() > 0) {
                            //Foreach itemList item
                            for (MarkTypeValueListItem markTypeValueListItem : markTypeValueListItems) {
                                //Unselected by default
                                markTypeValueListItem.setSelected(false);

                                //Foreach saved selected option
                                for (AttendanceMarkType attendanceMarkType : attendanceMarkTypes) {
                                    //Get icon from attendanceMarkType
                                    String attendanceImage = attendanceMarkType.getIconImage();
                                    //Get icon from markTypeValueListItem
                                    String markTypeValueListTypeImage = markTypeValueListItem.getIcon();

                                    //If item is the same, set as true, increment itemsSelected and break loop
                                    if (attendanceImage.equals(markTypeValueListTypeImage)) {
                                        // Items are matched to saved options by icon string. An
                                        // item counts once even if several saved options share its
                                        // icon, because the inner loop stops at the first match.
                                        markTypeValueListItem.setSelected(true);
                                        itemsSelected++;
                                        //Stop looking
                                        break;
                                    }
                                }
                            }
                        }

                        //Remove onCheckedChangeListener, so cbSelectAllListener will not trigger
                        cbSelectAll.setOnCheckedChangeListener(null);
                        // Select-all is checked only when every item matched a saved option: 4 of
                        // 4 checks it, while 3 of 4 leaves it unchecked. The listener is detached
                        // around the call so the restored selection isn't overwritten.
                        cbSelectAll.setChecked((markTypeValueListItems.size() != itemsSelected) ? false : true);
                        //Set back cbSelectAllListener
                        cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
                    }

                    // The adapter was created in onActivityCreated before the load began, so here
                    // it only needs to learn that its backing list changed.
                    calculatedAttendanceListAdapter.notifyDataSetChanged();

                    lvAttendanceList.setOnItemClickListener(lvAttendanceOnItemClickListener);
                }
            }
        };
        additioAsyncTask.execute();
        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

}
