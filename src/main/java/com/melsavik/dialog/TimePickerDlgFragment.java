/*
 * Shows a time picker and reports the chosen hour and minute to a target fragment as a Date in an
 * Intent. The newInstance overloads put the start time under "Date" or "Calendar", plus optional
 * "minDate" and "maxDate" bounds, into the arguments. onCreateDialog reads them, preferring "Date"
 * over "Calendar", and builds a CustomTimePickerDialog that snaps back any change outside the
 * bounds. onTimeSet writes the result into the same arguments Bundle, so extra keys passed in come
 * back to the caller unchanged.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;
import java.util.Date;

public class TimePickerDlgFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    private Date minDate;
    private Date maxDate;
    private Bundle args;

    public static TimePickerDlgFragment newInstance(Date defaultDate) {
        return newInstance(defaultDate, null, null, null);
    }

    public static TimePickerDlgFragment newInstance(Date defaultDate, Bundle extraArgs) {
        return newInstance(defaultDate, null, null, extraArgs);
    }

    public static TimePickerDlgFragment newInstance(Date defaultDate, Date minDate, Date maxDate) {
        return newInstance(defaultDate, minDate, maxDate, null);
    }

    public static TimePickerDlgFragment newInstance(Date defaultDate, Date minDate, Date maxDate, Bundle extraArgs) {
        TimePickerDlgFragment fragment = new TimePickerDlgFragment();

        // Extra arguments passed by the caller become the fragment's arguments, so their keys
        // travel through to the result Intent.
        if (extraArgs == null) {
            extraArgs = new Bundle();
        }


        if (defaultDate != null) {
            extraArgs.putSerializable("Date", defaultDate);
        } else {
            // With no default, the picker opens on the current time.
            extraArgs.putSerializable("Date", new Date());
        }

        if (minDate != null) {
            extraArgs.putSerializable("minDate", minDate);
        }

        if (maxDate != null) {
            extraArgs.putSerializable("maxDate", maxDate);
        }
        fragment.setArguments(extraArgs);

        return fragment;
    }

    public static TimePickerDlgFragment newInstance(Calendar calendar) {
        final TimePickerDlgFragment fragment = new TimePickerDlgFragment();

        final Bundle args = new Bundle();

        if (calendar != null) {
            // This overload stores no bounds, so the picker accepts any time.
            args.putSerializable("Calendar", calendar);
        } else {
            args.putSerializable("Calendar", Calendar.getInstance());
        }

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Calendar c = Calendar.getInstance();

        if (getArguments() != null && getArguments().containsKey("Date")) {
            Date date = (Date) getArguments().getSerializable("Date");
            c.setTime(date);
        } else if (getArguments() != null && getArguments().containsKey("Calendar")) {
            c.setTime(((Calendar) getArguments().getSerializable("Calendar")).getTime());
        }

        if (getArguments() != null && getArguments().containsKey("minDate")) {
            minDate = (Date) getArguments().getSerializable("minDate");
        }

        if (getArguments() != null && getArguments().containsKey("maxDate")) {
            maxDate = (Date) getArguments().getSerializable("maxDate");
        }

        // Kept for onTimeSet, which adds the result to this Bundle, so onTimeSet relies on this
        // method having run first.
        args = (getArguments() != null) ? getArguments() : new Bundle();

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(), this, hour, minute,
                DateFormat.is24HourFormat(getActivity()));
        timePickerDialog.setMaxDate(maxDate);
        timePickerDialog.setMinDate(minDate);

        return timePickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

        // Only hour and minute come from the picker; the day, seconds and milliseconds are those
        // of the current moment, not of the starting Date. For example, choosing 14:05 gives today
        // at 14:05 with the current seconds.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);


        Intent intent = new Intent();
        args.putSerializable("Date", c.getTime());
        intent.putExtras(args);
        // Needs a target fragment set by the caller. The result is always RESULT_OK, since
        // dismissing the dialog without choosing a time does not reach onTimeSet.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

    }

    private static class CustomTimePickerDialog extends TimePickerDialog implements TimePicker.OnTimeChangedListener {

        /**
         * The last time that passed the bound checks; a change out of range is undone by resetting
         * the picker to it.
         */
        private int currentHour;
        private int currentMinute;
        private Date maxDate;
        private Date minDate;

        public CustomTimePickerDialog(Context context, OnTimeSetListener callBack,
                                      int hourOfDay, int minute, boolean is24HourView) {

            super(context, callBack, hourOfDay, minute, is24HourView);
            currentHour = hourOfDay;
            currentMinute = minute;
        }


        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {

            boolean isValidTime = true;

            // The bounds compare only the hour and minute of minDate and maxDate, ignoring their
            // dates. With minDate 09:30 and maxDate 17:00, moving to 09:15 fails the minute test
            // and 17:01 fails the max test, and in both cases the picker jumps back to the last
            // accepted time.
            if (minDate != null && hourOfDay < minDate.getHours()) {

                isValidTime = false;
            } else if (minDate != null && hourOfDay == minDate.getHours()) {

                if (minute < minDate.getMinutes()) {
                    isValidTime = false;
                }
            }
            if ((maxDate != null && hourOfDay > maxDate.getHours()) ||
                    (maxDate != null && hourOfDay == maxDate.getHours() && minute > maxDate.getMinutes())) {

                isValidTime = false;
            }


            // midnight is rejected when the range ends at 23:59:59 and doesn't start at 00:00
            if (hourOfDay == 0 && minute == 0 && maxDate != null && maxDate.getHours() == 23 && maxDate.getMinutes() == 59 && maxDate.getSeconds() == 59 && minDate != null && (minDate.getHours() != 00 || minDate.getMinutes() != 00)) {

                isValidTime = false;
            }

            if (isValidTime) {
                currentHour = hourOfDay;
                currentMinute = minute;
            } else {
                updateTime(currentHour, currentMinute);
            }
        }

        /**
         * Set after construction in onCreateDialog; null means no bound on that side.
         */
        public void setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
        }

        public void setMinDate(Date minDate) {
            this.minDate = minDate;
        }
    }
}
