/*
 * Edits the start and end dates of an attendance filter stored on a Tab, and saves them through
 * the TabDao. Each date field opens a DatePickerDlgFragment targeted back at this fragment with
 * request code 79 or 80. onActivityResult then writes the picked date into the matching field as
 * formatted text. OK parses both fields into a whole-day range, and remove filter clears the
 * range. Both actions save the tab and send it back to the target fragment's onActivityResult
 * before dismissing. The fields hold text, so every date round-trips through the device's date
 * format.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.model.Tab;
import com.melsavik.model.TabDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class FilterAttendanceDlgFragment extends CustomDialogFragment {

    /**
     * Tab whose filter dates are edited; it is read from the arguments, changed in place and
     * returned to the target fragment.
     */
    private Tab tab;
    private FloatLabeledEditText editStartDate, editEndDate;
    private Context context;
    /**
     * DAO used to save the tab. It is set in onCreateView, so applyFilter and removeFilter depend
     * on the view having been created.
     */
    private TabDao tabDao;

    public static FilterAttendanceDlgFragment newInstance(Tab tab) {

        FilterAttendanceDlgFragment fragment = new FilterAttendanceDlgFragment();

        Bundle args = new Bundle();

        args.putSerializable("Tab", tab);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Tab")) {
            tab = (Tab) getArguments().getSerializable("Tab");
        }

        // Crashlytics breadcrumb, logged only outside development mode.
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("FilterAttendanceDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();
        View rootView = inflater.inflate(R.layout.dlgfragment_filter_attendance, container, false);

        // The application context is the AppCommons instance that owns the DAO session.
        tabDao = ((AppCommons) context).getDaoSession().getTabDao();

        editStartDate = (FloatLabeledEditText) rootView.findViewById(R.id.edit_startdate);
        // Not focusable, so a tap reaches the click listener and opens the date picker instead of
        // bringing up the keyboard.
        editStartDate.getEditText().setFocusable(false);
        if (tab != null) {
            editStartDate.setHintTextColor(tab.getGroup().getRGBColor());
        }
        editStartDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                DialogFragment newFragment;
                Date startDate = null;
                Date endDate = null;
                try {
                    // Empty or unparsable text leaves the date null instead of throwing.
                    startDate = dateFormat.parse(editStartDate.getTextString());
                } catch (Exception e) {
                }
                try {
                    if (!editEndDate.getTextString().isEmpty()) {
                        endDate = dateFormat.parse(editEndDate.getTextString());
                    }
                } catch (Exception e) {
                }

                // Picker start value: today when both fields are empty, or one day before the end
                // date when only the end is set, e.g. end 10 March gives 9 March.
                if (startDate == null && endDate != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(endDate);
                    c.add(Calendar.DATE, -1);
                    startDate = c.getTime();
                } else if (startDate == null) {
                    startDate = new Date();
                }

                newFragment = DatePickerDlgFragment.newInstance(startDate, null, endDate);

                // Request code 79 routes the chosen date back to the start field in
                // onActivityResult.
                newFragment.setTargetFragment(FilterAttendanceDlgFragment.this, 79);
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        editEndDate = (FloatLabeledEditText) rootView.findViewById(R.id.edit_enddate);
        editEndDate.getEditText().setFocusable(false);
        if (tab != null) {
            editEndDate.setHintTextColor(tab.getGroup().getRGBColor());
        }
        editEndDate.getEditText().setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                DialogFragment newFragment;
                Date startDate = null;
                Date endDate = null;
                try {
                    endDate = dateFormat.parse(editEndDate.getTextString());
                } catch (Exception e) {
                }
                try {
                    if (!editStartDate.getTextString().isEmpty()) {
                        startDate = dateFormat.parse(editStartDate.getTextString());
                    }
                } catch (Exception e) {
                }

                // Mirror of the start picker: today when both fields are empty, otherwise one day
                // after the start date, e.g. start 9 March gives 10 March.
                if (endDate == null && startDate != null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(startDate);
                    c.add(Calendar.DATE, 1);
                    endDate = c.getTime();
                } else if (endDate == null) {
                    endDate = new Date();
                }

                newFragment = DatePickerDlgFragment.newInstance(endDate, startDate, null);

                // Request code 80 routes the chosen date to the end field.
                newFragment.setTargetFragment(FilterAttendanceDlgFragment.this, 80);
                newFragment.show(getFragmentManager(), "datePicker");
            }
        });

        // The fields are filled from the tab only on first creation, so a recreated dialog does
        // not overwrite them.
        if (savedInstanceState == null) {

            if (tab != null) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

                // Without a complete saved filter, the fields default to the span of the tab's
                // attendance columns, from the earliest to the latest column date. The times are
                // set, but the date format shows only the day.
                if (tab.getFilterStartDate() == null || tab.getFilterEndDate() == null) {
                    Calendar c = Calendar.getInstance();
                    c.setTime(tab.getAttendanceColumnMinDate());
                    c.set(Calendar.HOUR_OF_DAY, 0);
                    c.set(Calendar.MINUTE, 0);
                    c.set(Calendar.SECOND, 0);
                    editStartDate.setText(dateFormat.format(c.getTime()));

                    c.setTime(tab.getAttendanceColumnMaxDate());
                    c.set(Calendar.HOUR_OF_DAY, 23);
                    c.set(Calendar.MINUTE, 59);
                    c.set(Calendar.SECOND, 59);
                    editEndDate.setText(dateFormat.format(c.getTime()));
                } else {
                    editStartDate.setText(dateFormat.format(tab.getFilterStartDate()));
                    editEndDate.setText(dateFormat.format(tab.getFilterEndDate()));
                }
            }
        }

        TypefaceTextView txtOk = (TypefaceTextView) rootView.findViewById(R.id.txt_ok);
        if (tab != null) {
            txtOk.setTextColor(tab.getGroup().getRGBColor());
        }
        txtOk.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                applyFilter();
            }
        });

        TypefaceTextView txtRemoveFilter = (TypefaceTextView) rootView.findViewById(R.id.txt_remove_filter);
        txtRemoveFilter.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            public void onDebouncedClick(View v) {
                removeFilter();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches picker results by request code. Only an OK result with a Date extra changes a
        // field, so a cancelled picker leaves the text as it was.
        switch (requestCode) {
            case 79:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Date")) {

                            Date date = (Date) data.getExtras().get("Date");
                            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                            editStartDate.setText(dateFormat.format(date));
                        }
                    }
                }
                break;
            case 80:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        if (data.getExtras().containsKey("Date")) {
                            Date date = (Date) data.getExtras().get("Date");

                            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
                            editEndDate.setText(dateFormat.format(date));
                        }
                    }
                }
                break;
            default:
                break;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the dialog size on each resume; phones also reapply it after a configuration
        // change.
        setFilterAttendanceDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!((AppCommons)context.getApplicationContext()).getIsTablet()) {
            setFilterAttendanceDialogDimensions();
        }
    }

    /**
     * Parses both fields, widens the range to cover whole days and stores it on the tab. For
     * example, start and end both 10 March become 10 March 00:00:00 to 10 March 23:59:59.
     */
    private void applyFilter() {
        Calendar calendar = Calendar.getInstance();

        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());

        // If a field fails to parse, the rest of the block is skipped and the tab keeps its
        // earlier value for any date not yet set. The tab is still saved and returned.
        try {
            calendar.setTime(dateFormat.parse(editStartDate.getTextString()));
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            tab.setFilterStartDate(calendar.getTime());

            calendar.setTime(dateFormat.parse(editEndDate.getTextString()));
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            tab.setFilterEndDate(calendar.getTime());
        } catch (Exception e) {
        }

        // The row is stored with position 0, then the in-memory tab is set to 1001 before it is
        // returned, so the stored and returned positions differ.
        tab.setPosition(0);
        tabDao.update(tab);
        tab.setPosition(1001);

        Intent data = new Intent();

        Bundle b = new Bundle();
        b.putSerializable("Tab", tab);
        data.putExtras(b);

        // The updated tab travels back in the Intent under the same "Tab" key used for the
        // arguments.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }

    /**
     * Clears both filter dates, then saves and returns the tab the same way applyFilter does,
     * including the position 0 then 1001 step.
     */
    public void removeFilter() {
        tab.setFilterStartDate(null);
        tab.setFilterEndDate(null);
        tab.setPosition(0);
        tabDao.update(tab);
        tab.setPosition(1001);

        Intent data = new Intent();

        Bundle b = new Bundle();
        b.putSerializable("Tab", tab);
        data.putExtras(b);

        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
        dismiss();
    }
}
