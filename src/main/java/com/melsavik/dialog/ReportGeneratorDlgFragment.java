/*
 * Lets the user choose which sections of a student group's report to include and an optional
 * From/To date range, then opens a report preview. The group given to newInstance is read back in
 * onCreate, and its colour tints the checkboxes and the two action labels. Each date field opens a
 * date picker targeted at this fragment with request code 8 or 9, and onActivityResult writes the
 * picked date into the matching field. On Generate, getFrom and getTo parse the fields and
 * previewReport passes everything to a preview dialog.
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
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class ReportGeneratorDlgFragment extends CustomDialogFragment {

    /**
     * Read from the arguments in onCreate; onCreateView dereferences it for the colour on every
     * checkbox and label, so a group must be supplied.
     */
    private StudentGroup studentGroup;

    private View mRootView;
    private CheckBox chkPersonalInfo;
    private CheckBox chkMarks;
    private CheckBox chkAttendance;
    private CheckBox chkNotes;
    private CheckBox chkAllGroups;
    private EditText editFrom;
    private EditText editTo;

    /**
     * Application context captured in onCreateView. onConfigurationChanged and onActivityResult
     * use it, so both depend on the view having been created first.
     */
    private Context mContext;

    public static ReportGeneratorDlgFragment newInstance(StudentGroup studentGroup) {
        ReportGeneratorDlgFragment reportGeneratorDlgFragment = new ReportGeneratorDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("StudentGroup", studentGroup);
        reportGeneratorDlgFragment.setArguments(args);
        return reportGeneratorDlgFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("StudentGroup")) {
            this.studentGroup = (StudentGroup) getArguments().getSerializable("StudentGroup");
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("ReportGeneratorDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {

        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mContext = getActivity().getApplicationContext();

        mRootView = inflater.inflate(R.layout.dlgfragment_report_generator, container, false);

        chkPersonalInfo = (CheckBox) mRootView.findViewById(R.id.chck_personal_info);
        // mutate gives this checkbox its own copy of the background drawable, so the multiply tint
        // does not reach other views that share the same drawable state.
        chkPersonalInfo.getBackground().mutate().setColorFilter(studentGroup.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
        chkMarks = (CheckBox) mRootView.findViewById(R.id.chck_marks);
        chkMarks.getBackground().mutate().setColorFilter(studentGroup.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
        chkAttendance = (CheckBox) mRootView.findViewById(R.id.chck_attendance);
        chkAttendance.getBackground().mutate().setColorFilter(studentGroup.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
        chkNotes = (CheckBox) mRootView.findViewById(R.id.chck_notes);
        chkNotes.getBackground().mutate().setColorFilter(studentGroup.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);
        chkAllGroups = (CheckBox) mRootView.findViewById(R.id.chck_all_groups);
        chkAllGroups.getBackground().mutate().setColorFilter(studentGroup.getGroup().getRGBColor(), PorterDuff.Mode.MULTIPLY);

        editFrom = (EditText) mRootView.findViewById(R.id.edit_from);
        // Not focusable, so a tap opens the picker instead of the keyboard, and the text comes
        // only from the picker result.
        editFrom.setFocusable(false);
        editFrom.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {

                mRootView.requestFocus();

                DateFormat df2 = android.text.format.DateFormat.getDateFormat(getActivity());
                Date selectDate = null;
                Date selectDate2 = null;

                // A blank or unreadable From leaves selectDate null. Parsing uses the device's
                // short date format, the same format onActivityResult writes with.
                try {
                    selectDate = df2.parse(editFrom.getText().toString());
                } catch (Exception e) {
                }

                try {
                    if (!editTo.getText().toString().isEmpty()) {
                        selectDate2 = df2.parse(editTo.getText().toString());
                    }
                } catch (Exception e) {
                }

                // Initial picker date is the current From if it is readable, else one day before a
                // readable To (To on day 10 opens on day 9), else today.
                if (selectDate == null && selectDate2 != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectDate2);
                    cal.add(Calendar.DATE, -1);
                    selectDate = cal.getTime();
                } else if (selectDate == null) {
                    selectDate = new Date();
                }

                // To goes in as the third argument with null as the second; the To picker passes
                // From as the second instead, so each picker receives the opposite end of the
                // range.
                DialogFragment datePickerDlgFragment = DatePickerDlgFragment.newInstance(selectDate, null, selectDate2);
                // Request code 8 routes the picked date to editFrom in onActivityResult.
                datePickerDlgFragment.setTargetFragment(ReportGeneratorDlgFragment.this, 8);
                datePickerDlgFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
        editTo = (EditText) mRootView.findViewById(R.id.edit_to);
        editTo.setFocusable(false);
        editTo.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                mRootView.requestFocus();

                DateFormat df2 = android.text.format.DateFormat.getDateFormat(getActivity());
                Date selectDate = null;
                Date selectDate2 = null;

                try {
                    selectDate = df2.parse(editTo.getText().toString());
                } catch (Exception e) {
                }
                try {
                    if (!editFrom.getText().toString().isEmpty()) {
                        selectDate2 = df2.parse(editFrom.getText().toString());
                    }
                } catch (Exception e) {
                }

                // Mirror of the From case: with To blank and From readable, the picker opens one
                // day after From, so From on day 10 opens on day 11.
                if (selectDate == null && selectDate2 != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(selectDate2);
                    cal.add(Calendar.DATE, 1);
                    selectDate = cal.getTime();
                } else if (selectDate == null) {
                    selectDate = new Date();
                }

                DialogFragment datePickerDlgFragment = DatePickerDlgFragment.newInstance(selectDate, selectDate2, null);
                // Request code 9 routes the picked date to editTo.
                datePickerDlgFragment.setTargetFragment(ReportGeneratorDlgFragment.this, 9);
                datePickerDlgFragment.show(getActivity().getSupportFragmentManager(), "datePicker");

            }
        });

        final TypefaceTextView txtGenerateReport = (TypefaceTextView) mRootView.findViewById(R.id.tv_generate_report);
        txtGenerateReport.setTextColor(studentGroup.getGroup().getRGBColor());
        txtGenerateReport.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                Boolean chkAtt = chkAttendance.isChecked();
                // When isEducamos or isPolp is true and the license manager reports that school
                // integration disables the attendance tab, attendance is dropped whatever the
                // checkbox shows.
                if ((studentGroup.isEducamos() || studentGroup.isPolp()) && LoginAndLicenseManager.getInstance().checkIfSchoolIntegrationDisablesAttendanceTab()) {
                    chkAtt = false;
                }
                // This check reads chkAtt, so a report with only attendance ticked does not open
                // when chkAtt was forced to false.
                if (chkPersonalInfo.isChecked() || chkMarks.isChecked() || chkAtt || chkNotes.isChecked()) {

                    // Report type 1 is passed on along with From and To, either of which may be
                    // null.
                    previewReport(1, studentGroup, getFrom(), getTo(), chkPersonalInfo.isChecked(), chkMarks.isChecked(), chkAtt, chkNotes.isChecked(), chkAllGroups.isChecked());

                } else {

                    // With no section selected, a warning is shown and no preview opens.
                    final CustomAlertDialog customDialog = new CustomAlertDialog(ReportGeneratorDlgFragment.this, null);
                    customDialog.showWarningDialog(getString(R.string.alert),
                            getString(R.string.report_student_anyOptionSelected));
                }
            }
        });

        final TypefaceTextView txtClose = mRootView.findViewById(R.id.txt_close);
        txtClose.setTextColor(studentGroup.getGroup().getRGBColor());
        txtClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        return mRootView;
    }

    @Override
    public void onResume() {

        super.onResume();

        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On tablets the size set at resume is kept through rotation; only phones recompute it
        // here.
        boolean isTablet = ((AppCommons) mContext.getApplicationContext()).getIsTablet();

        if (!isTablet) {
            setDialogDimensions();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        d.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Action 0 is KeyEvent.ACTION_DOWN, so Back dismisses on the press and not again
                // on the release. Returning false leaves the key unconsumed.
                if ((keyCode == android.view.KeyEvent.KEYCODE_BACK) && (event.getAction() == 0)) {
                    dismiss();
                }

                return false;
            }
        });
        return d;

    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a RESULT_OK result with a Date extra changes a field. A cancelled picker leaves
        // both fields as they were, and any other request code, such as the preview's 47, is
        // ignored.
        if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                if (data.getExtras().containsKey("Date")) {

                    Date date = (Date) data.getExtras().get("Date");

                    // This uses the same short date format that the click handlers and
                    // getFrom/getTo parse, so the written text can be read back.
                    DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);

                    editFrom.setText(df.format(date));

                }
            }
        } else if (requestCode == 9) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                if (data.getExtras().containsKey("Date")) {

                    Date date = (Date) data.getExtras().get("Date");

                    DateFormat df = android.text.format.DateFormat.getDateFormat(mContext);

                    editTo.setText(df.format(date));

                }
            }
        }
    }

    /**
     * Returns null for an empty field and also when the text does not parse; otherwise it returns
     * the date exactly as parsed.
     */
    private Date getFrom() {

        Date from = null;

        if (editFrom.getText().toString().isEmpty()) {
            return null;
        }

        DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
        try {
            from = df.parse(editFrom.getText().toString());
        } catch (Exception e) {
        }
        return from;
    }

    /**
     * Follows the same null rules as getFrom, but moves the time to 23:59:59 so a range ending on
     * that day covers the whole day; a To parsed as midnight becomes 23:59:59 of that same day.
     */
    private Date getTo() {

        Date to = null;

        if (editTo.getText().toString().isEmpty()) {
            return null;
        }

        DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
        try {
            Calendar toCal = Calendar.getInstance();
            toCal.setTime(df.parse(editTo.getText().toString()));
            toCal.set(Calendar.HOUR_OF_DAY, 23);
            toCal.set(Calendar.MINUTE, 59);
            toCal.set(Calendar.SECOND, 59);
            to = toCal.getTime();
        } catch (Exception e) {
        }
        return to;
    }

    /**
     * Opens the preview as a dialog targeted at this fragment with request code 47, which
     * onActivityResult does not handle.
     */
    private void previewReport(int typeReportAlumn, StudentGroup studentGroup, Date from, Date to, Boolean chkPersonnalDataChecked, Boolean chkMarksChecked,
            Boolean chkAttendanceChecked, Boolean chkNotesChecked, Boolean chkIncludeAllGroupsChecked) {

        DialogFragment previewReportDlgFragment = PreviewReportDlgFragment.newInstance(typeReportAlumn, studentGroup, from, to, chkPersonnalDataChecked, chkMarksChecked, chkAttendanceChecked, chkNotesChecked, chkIncludeAllGroupsChecked);
        previewReportDlgFragment.setTargetFragment(ReportGeneratorDlgFragment.this, 47);
        previewReportDlgFragment.setShowsDialog(true);
        previewReportDlgFragment.show(getFragmentManager(), "previewReportDlgFragment");
    }

}
