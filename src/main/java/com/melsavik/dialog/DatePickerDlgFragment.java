/*
 * Wraps the platform date picker in a dialog fragment that opens at a given date, can be limited
 * by a minimum and a maximum, and can offer a clear button. The factories store the dates in the
 * argument bundle, and onCreateDialog reads them back and builds the picker. Results go straight
 * to the target fragment's onActivityResult with the target request code. A picked date is sent as
 * a Date under the key "Date", and the clear button sends null under the same key.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.CalendarView;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.melsavik.additio.R;

import java.util.Calendar;
import java.util.Date;

public class DatePickerDlgFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener, DialogInterface.OnClickListener {

    /**
     * The shorter factories pass null bounds and no clear button.
     */
    public static DatePickerDlgFragment newInstance(Date currentDate) {
        return newInstance(currentDate, null, null);
    }

    public static DatePickerDlgFragment newInstance(Date currentDate, Date minDate, Date maxDate) {
        return newInstance(currentDate, minDate, maxDate, false);
    }

    public static DatePickerDlgFragment newInstance(Date currentDate, Date minDate, Date maxDate, boolean showClearButton) {
        DatePickerDlgFragment frag = new DatePickerDlgFragment();
        Bundle args = new Bundle();

        // A null current date becomes the present moment, so a "Date" argument is always stored.
        if (currentDate != null) {
            args.putSerializable("Date", currentDate);
        } else {
            args.putSerializable("Date", new Date());
        }

        if (minDate != null) {
            args.putSerializable("minDate", minDate);
        }

        if (maxDate != null) {
            args.putSerializable("maxDate", maxDate);
        }


        args.putBoolean("showClearButton", showClearButton);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the current date as the default date in the picker
        final Calendar calendar = Calendar.getInstance();

        // Calendar.getInstance starts at now, so without a Date argument the picker opens on
        // today.
        if(getArguments() != null && getArguments().containsKey("Date")){
            calendar.setTime((Date) getArguments().getSerializable("Date"));
        }

        Date minDate = null;
        if(getArguments() != null && getArguments().containsKey("minDate")){
            minDate = (Date) getArguments().getSerializable("minDate");
        }

        Date maxDate = null;
        if(getArguments() != null && getArguments().containsKey("maxDate")){
            maxDate = (Date) getArguments().getSerializable("maxDate");
        }

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Create a new instance of DatePickerDialog and
        // return it.
        DatePickerDialog datePickerDialog = null;
        try {
            datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            DatePicker datePicker = datePickerDialog.getDatePicker();
            // Each bound is set in milliseconds on the DatePicker, then the matching fix-up nudges
            // the calendar view using the shared start calendar.
            if (maxDate != null) {
                final Calendar c = Calendar.getInstance();
                c.setTime(maxDate);
                datePicker.setMaxDate(c.getTimeInMillis());

                fixUpDatePickerCalendarViewMax(datePicker, calendar);
            }

            if (minDate != null) {
                final Calendar c = Calendar.getInstance();
                c.setTime(minDate);
                datePicker.setMinDate(c.getTimeInMillis());

                fixUpDatePickerCalendarViewMin(datePicker, calendar);
            }


        } catch (Exception e) {
            Log.d("TAG", e.getMessage());
        }

        // The neutral button uses this fragment as its listener, so a press on it arrives in
        // onClick.
        boolean showClearButton = false;
        if(getArguments() != null && getArguments().containsKey("showClearButton")){
            showClearButton = getArguments().getBoolean("showClearButton");
        }
        if (showClearButton) {
            datePickerDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getActivity().getText(R.string.nothing), this);
        }
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Only year, month and day are set, so the returned Date keeps the current time of day in
        // the default time zone.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);

        Intent resultIntent = new Intent();
        Bundle bundle = new Bundle();

        bundle.putSerializable("Date", c.getTime());
        resultIntent.putExtras(bundle);

        // Requires a target fragment, and the result carries the request code the caller set with
        // it.
        final Fragment fragment = getTargetFragment();

        fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);

        dismiss();
    }

    /**
     * When the DatePicker has a CalendarView, this moves the view 24 months past the start date
     * and back without animation. Adding 24 months keeps the month, so Jan 31 comes back as Jan
     * 31, but Calendar.add clamps Feb 29 to Feb 28, and that changed value is what the view then
     * shows.
     */
    private void fixUpDatePickerCalendarViewMin(DatePicker datePicker, Calendar calendar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            CalendarView calendarView = datePicker.getCalendarView();
            if (calendarView != null) {
                calendar.add(Calendar.MONTH, 24);
                calendarView.setDate(calendar.getTimeInMillis(), false, true);
                calendar.add(Calendar.MONTH, -24);
                calendarView.setDate(calendar.getTimeInMillis(), false, true);
            }
        }
    }

    /**
     * Mirror of the min fix-up: the view first moves 24 months before the start date, then forward
     * again.
     */
    private void fixUpDatePickerCalendarViewMax(DatePicker datePicker, Calendar calendar) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            CalendarView calendarView = datePicker.getCalendarView();
            if (calendarView != null) {
                calendar.add(Calendar.MONTH, -24);
                calendarView.setDate(calendar.getTimeInMillis(), false, true);
                calendar.add(Calendar.MONTH, 24);
                calendarView.setDate(calendar.getTimeInMillis(), false, true);
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the neutral clear button is handled here; the picker's positive button reports
        // through onDateSet.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:

                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();

                // Storing null under "Date" lets the receiver tell a cleared date from a picked
                // one, using the same key and request code.
                bundle.putSerializable("Date", null);

                resultIntent.putExtras(bundle);

                final Fragment fragment = getTargetFragment();

                fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, resultIntent);

                dismiss();
                break;
        }
    }
}
