/*
 * Shows a read-only dialog summarising one student's attendance between two dates. newInstance
 * packs the StudentGroup and dates into arguments, and onCreate unpacks them. onCreateView wires
 * the close button, tinted with the group colour, and fills in the student's name.
 * onActivityCreated attaches the adapter and starts loadMarkTypeValueList. That method builds the
 * summary rows on a background step and appends them to the adapter's list afterwards. When the
 * dialog is dismissed, an optional OnDismissListener is told.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.melsavik.adapter.AttendanceSummaryListAdapter;
import com.melsavik.adapter.AttendanceSummaryListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;

public class AttendanceSummaryDlgFragment extends CustomDialogFragment{

    /**
     * Lets the host react when this dialog closes; the callback receives this fragment instance.
     */
    public interface OnDismissListener{
        public void onDismiss(AttendanceSummaryDlgFragment dialog);
    }

	
	/**
	 * These keys are shared by newInstance and onCreate and must match exactly.
	 */
	private static final String PARAM_STUDENT_GROUP = "StudentGroup";
	private static final String PARAM_START_DATE = "StartDate";
	private static final String PARAM_END_DATE = "EndDate";

	private StudentGroup studentGroup;
	private AttendanceSummaryListAdapter attendanceSummaryListAdapter;
	private ArrayList<AttendanceSummaryListItem> attendanceSummaryListItems;
	private Context context;
	private ListView attendanceList;
	private View rootView;
	private Date startDate;
	private Date endDate;
	private OnDismissListener onDismissListener;


	/**
	 * The listener lives only in a field, not in the arguments Bundle, so a fragment recreated by
	 * the system has none until this is called again.
	 */
	public void setDissmissListener(OnDismissListener onDismissListener) {
	    this.onDismissListener = onDismissListener;
    }

	public static AttendanceSummaryDlgFragment newInstance(StudentGroup studentGroup, Date startDate, Date endDate) {

		AttendanceSummaryDlgFragment attendanceSummaryDlgFragment = new AttendanceSummaryDlgFragment();
		Bundle args = new Bundle();
		args.putSerializable(PARAM_START_DATE, startDate);
		args.putSerializable(PARAM_END_DATE, endDate);
		args.putSerializable(PARAM_STUDENT_GROUP, studentGroup);
		attendanceSummaryDlgFragment.setArguments(args);
		return attendanceSummaryDlgFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.GridDefaultDialog);

		// Each argument is read on its own; a missing key leaves that field null, and the summary
		// is still generated from whatever was set.
		if (getArguments() != null && getArguments().containsKey(PARAM_STUDENT_GROUP)) {
			studentGroup = (StudentGroup) getArguments().getSerializable(PARAM_STUDENT_GROUP);
		}
		if (getArguments() != null && getArguments().containsKey(PARAM_START_DATE)) {
			startDate = (Date) getArguments().getSerializable(PARAM_START_DATE);
		}
		if (getArguments() != null && getArguments().containsKey(PARAM_END_DATE)) {
			endDate = (Date) getArguments().getSerializable(PARAM_END_DATE);
		}

		attendanceSummaryListItems = new ArrayList<>();

		if (!Constants.DEVELOPMENT_MODE)
			FirebaseCrashlytics.getInstance().log("AttendanceSummaryDlgFragment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));

		context = getActivity().getApplicationContext();

		rootView = inflater.inflate(R.layout.dlgfragment_attendance_summary,
				container, false);

		attendanceList = (ListView) rootView.findViewById(R.id.lv_attendance);

        TypefaceTextView btnClose = (TypefaceTextView) rootView.findViewById(R.id.txt_close);
        // The close text keeps its default colour when the group has no RGB colour.
        if (studentGroup != null) {
            Integer groupColor = studentGroup.getGroup().getRGBColor();
            if (groupColor != null)
                btnClose.setTextColor(groupColor);
        }
        btnClose.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {

            @Override
            public void onDebouncedClick(View v) {
                dismiss();

            }
        });

		TypefaceTextView txtStudent = (TypefaceTextView) rootView.findViewById(R.id.txt_student);
		// The student's full name is built using the application's DAO session, so the context
		// must be the AppCommons application.
		if (studentGroup != null && studentGroup.getStudent() != null)
			txtStudent.setText(studentGroup.getStudent().getFullName(((AppCommons) context.getApplicationContext()).getDaoSession()));

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The adapter is created once over attendanceSummaryListItems, the same list that
		// onPostExecute appends to.
		if (attendanceSummaryListAdapter == null) {
			attendanceSummaryListAdapter = new AttendanceSummaryListAdapter(context, attendanceSummaryListItems, R.layout.list_item_attendance_summary);
			attendanceList.setAdapter(attendanceSummaryListAdapter);
		}

		loadMarkTypeValueList();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		setPickerMarkTypeDialogDimensions();
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // super.onDismiss runs first so the dialog is already closed when the listener is
        // notified.
        if (onDismissListener != null)
            onDismissListener.onDismiss(this);
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		AppCommons appCommons = (AppCommons) context.getApplicationContext();

		// Only non-tablet devices have their dialog size recomputed after a configuration change.
		if (!appCommons.getIsTablet()) {
			setPickerMarkTypeDialogDimensions();
		}
	}

	/**
	 *Carga el resumen de asistencia del alumno entre las fechas indicadas
	 */
	private void loadMarkTypeValueList() {

		// Rows are collected in a separate list off the main thread, and only onPostExecute
		// touches the adapter's list, so the adapter never sees a half-built summary.
		final ArrayList<AttendanceSummaryListItem> loadedItems = new ArrayList<>();

		AdditioAsyncTask loadAttendanceSummaryListTask = new AdditioAsyncTask() {

			@Override
			public void onPreExecute() {
			    // The list is emptied on the calling thread before the new summary is loaded.
			    attendanceSummaryListItems.clear();

			}

			@Override
			public void doInBackground() {

				// Raises the priority of the thread running the summary generation.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

				try {

                    loadedItems.addAll(AttendanceSummaryListItem.generateAttendanceSummaryForStudentGroup(studentGroup,
                                                                                                                        startDate,
                                                                                                                        endDate));


				} catch (Exception ex) {
					// Outside development mode, the error is reported to Crashlytics; loadedItems
					// then stays empty and the dialog shows no rows.
					if (!Constants.DEVELOPMENT_MODE)
						FirebaseCrashlytics.getInstance().recordException(ex);
				}

			}

			@Override
			public void onPostExecute() {
                // Rows are appended to the list cleared in onPreExecute, then the adapter is told
                // to redraw.
                attendanceSummaryListItems.addAll(loadedItems);
                attendanceSummaryListAdapter.notifyDataSetChanged();
            }

		};

		// Each load creates its own task, runs it, and then shuts it down unless it is already
		// shut down.
		loadAttendanceSummaryListTask.execute();
		if (!loadAttendanceSummaryListTask.isShutdown()) {
			loadAttendanceSummaryListTask.shutdown();
		}

	}

}
