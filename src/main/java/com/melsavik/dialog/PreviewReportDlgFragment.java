/*
 * Previews or exports two kinds of report in a web view dialog: a group's class diary (option 0)
 * and a single student's report (option 1). Each newInstance overload fills the arguments, and
 * onCreate reads back only the keys that belong to the chosen option. onCreateView builds the HTML
 * previewer and a callback that loads the resulting HTML into the web view. For a preview,
 * exportData uses that previewer. Otherwise it builds an RTF report and sends it: the class diary
 * directly in exportData, the student report through an AdditioAsyncTask with a progress dialog.
 * Failures are recorded in Crashlytics outside development mode and shown as an unknown-error
 * message.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.HtmlReportPreview;
import com.melsavik.domain.RtfReportGenerator;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PreviewReportDlgFragment extends WebViewDlgFragment {

    /**
     * Reffers to the current option
     */
    private int mOption;

    /**
     * Reffers to the current group
     */
    private Group mGroup;

    /**
     * This field, the dates and the Boolean flags are filled only for option 1. For option 0 they
     * stay null.
     */
    private StudentGroup mStudentGroup;
    private Date mFrom;
    private Date mTo;
    /**
     * Boxed Booleans stay null when their key is missing or the option is 0.
     */
    private Boolean mPersonalInfo;
    private Boolean mMarks;
    private Boolean mAttendance;
    private Boolean mNotes;
    private Boolean mAllGroups;
    private HtmlReportPreview htmlReportPreview;
    private HtmlReportPreview.IPreviewReportData iPreviewReportData;



    /**
     * Create a report preview dialog for the given group
     *
     * @return dialog
     */
    public static PreviewReportDlgFragment newInstance(Group group, int option) {
        // The class diary overload stores only the group and the option.
        PreviewReportDlgFragment fragment = new PreviewReportDlgFragment();
        Bundle args = new Bundle();
        args.putSerializable("Group", group);
        args.putInt("Option", option);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The student report overload stores the student group, the date range and the section flags.
     * No group is stored, because onCreate takes it from the student group.
     */
    public static PreviewReportDlgFragment newInstance(int option, StudentGroup studentGroup, Date from, Date to, Boolean personalInfo, Boolean marks, Boolean attendance, Boolean notes, Boolean allGroups) {
        PreviewReportDlgFragment fragment = new PreviewReportDlgFragment();
        Bundle args = new Bundle();
        args.putInt("Option", option);
        args.putSerializable("StudentGroup", studentGroup);
        args.putSerializable("From", from);
        args.putSerializable("To", to);
        args.putBoolean("PersonalInfo", personalInfo);
        args.putBoolean("Marks", marks);
        args.putBoolean("Attendance", attendance);
        args.putBoolean("Notes", notes);
        args.putBoolean("AllGroups", allGroups);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, 0);

        // mOption stays 0 when the key is missing, so the class diary branch is taken.
        if (getArguments() != null && getArguments().containsKey("Option")) {
            mOption = getArguments().getInt("Option");
        }

        // 0: class diary of a group, 1: report of a single student
        switch (mOption) {
            case 0:
                if (getArguments() != null && getArguments().containsKey("Group")) {
                    mGroup = (Group) getArguments().getSerializable("Group");
                }
                break;
            case 1:
                if (getArguments() != null && getArguments().containsKey("StudentGroup")) {
                    mStudentGroup = (StudentGroup) getArguments().getSerializable("StudentGroup");
                    // The group is taken from the student group, so mGroup is also set for option
                    // 1.
                    mGroup = mStudentGroup.getGroup();
                }
                if (getArguments() != null && getArguments().containsKey("From")) {
                    mFrom = (Date) getArguments().getSerializable("From");
                }
                if (getArguments() != null && getArguments().containsKey("To")) {
                    mTo = (Date) getArguments().getSerializable("To");
                }
                if (getArguments() != null && getArguments().containsKey("PersonalInfo")) {
                    mPersonalInfo = getArguments().getBoolean("PersonalInfo");
                }
                if (getArguments() != null && getArguments().containsKey("Marks")) {
                    mMarks = getArguments().getBoolean("Marks");
                }
                if (getArguments() != null && getArguments().containsKey("Attendance")) {
                    mAttendance = getArguments().getBoolean("Attendance");
                }
                if (getArguments() != null && getArguments().containsKey("Notes")) {
                    mNotes = getArguments().getBoolean("Notes");
                }
                if (getArguments() != null && getArguments().containsKey("AllGroups")) {
                    mAllGroups = getArguments().getBoolean("AllGroups");
                }
                break;
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("PreviewReportDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The previewer is built here, so exportData can preview only after onCreateView has run.
        htmlReportPreview = new HtmlReportPreview(context, this);
        // Both preview methods report their finished HTML through this callback, which loads it
        // into the web view.
        iPreviewReportData = new HtmlReportPreview.IPreviewReportData() {
            @Override
            public void loadData(StringBuilder sb) {
                setData(sb.toString());
                loadHTMLTable();
            }
        };


        return view;
    }

    /**
     * Produces a report for the current option. A preview is shown as HTML; otherwise an RTF
     * report is built and sent through the activity. Options other than 0 and 1 do nothing.
     */
    @Override
    public void exportData(boolean preview) {

        // Only the class diary branch uses this generator. The student branch builds its own
        // inside the task.
        RtfReportGenerator rtfReportGenerator = new RtfReportGenerator(context);

        switch (mOption) {
            case 1:
                if (preview) {
                    htmlReportPreview.previewStudentReportData(iPreviewReportData, mStudentGroup, mFrom, mTo, mPersonalInfo, mMarks, mAttendance, mNotes, mAllGroups);
                } else {
                    // Without a preview, the student report is created, written and sent by the
                    // task in createStudentReport.
                    createStudentReport(mStudentGroup, mFrom, mTo, mPersonalInfo, mMarks, mAttendance, mNotes, mAllGroups);
                }
                break;
            case 0:
                try {

                    // The name joins title and subtitle with a space. For example, title "3A" and
                    // subtitle "Maths" give "3A Maths".
                    String groupName = String.format("%s %s", mGroup.getTitle(), mGroup.getSubtitle());

                    List<Note> notes = new ArrayList<>();
                    // Fetches only the diary-type notes of this group, ordered by diary date from
                    // oldest to newest, and copies them into a new list.
                    List<Note> teacherDiaryNotes = ((AppCommons) context.getApplicationContext()).getDaoSession().getNoteDao().queryBuilder().where(NoteDao.Properties.Type.eq(Constants.NOTE_TYPE_DIARY), NoteDao.Properties.GroupId.eq(mGroup.getId())).orderAsc(NoteDao.Properties.DiaryDate).build().list();
                    notes.addAll(teacherDiaryNotes);

                    if (preview) {
                        htmlReportPreview.previewClassDiaryData(groupName, notes, iPreviewReportData);
                    } else {
                        // The diary RTF report is built directly in exportData and then sent.
                        rtfReportGenerator.createReport(String.format("%s %s", mGroup.getTitle(), mGroup.getSubtitle()), notes);
                        rtfReportGenerator.sendReport(getActivity());
                    }

                } catch (Exception exc) {
                    // Any failure in the query, the preview or the RTF steps ends here. It is
                    // recorded in Crashlytics, or logged in development mode, and the user sees
                    // the unknown-error message.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    } else {
                        Log.e("PreviewReportDlg", exc.toString());
                    }
                    CustomAlertDialog dlg = new CustomAlertDialog(PreviewReportDlgFragment.this, null);
                    dlg.showMessageDialog(getString(R.string.unknown_error));
                }

                break;
        }
    }

    /**
     * Runs the student RTF report through the task's three hooks. onPreExecute creates the
     * generator and shows the progress dialog. doInBackground builds the report. onPostExecute
     * writes the report and sends it, or shows an error. savedWithoutErrors carries a failure from
     * the build step to the last step.
     */
    private void createStudentReport(final StudentGroup studentGroup, final Date from, final Date to, final Boolean personalInfo, final Boolean marks, final Boolean attendance, final Boolean notes, final Boolean allGroups) {
        AdditioAsyncTask asyncTask = new AdditioAsyncTask() {

            // The progress dialog is created together with the task object, using the activity the
            // fragment is attached to.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // Starts true. It becomes false if createReport or writeReport fails, and it decides
            // between sending the report and showing the error.
            Boolean savedWithoutErrors = true;
            private RtfReportGenerator rtfReportGenerator;

            @Override
            public void onPreExecute() {
                rtfReportGenerator = new RtfReportGenerator(context);
                // Touching outside and the back key cannot close the dialog, so it stays until
                // onPostExecute dismisses it.
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.msg_exporting));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                // Raises the priority of the thread that builds the report.
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    rtfReportGenerator.createReport(studentGroup, personalInfo, marks, attendance, notes, allGroups, from, to);
                } catch (Exception exc) {
                    // A build failure is recorded only outside development mode and is not logged
                    // locally. The failure still shows through the flag.
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(exc);
                    }
                    savedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                // The report is written only if it was built without an exception.
                if (savedWithoutErrors) {
                    try {
                        // A failure while writing is logged, and the error dialog is shown
                        // instead of sending the report.
                        rtfReportGenerator.writeReport(personalInfo, marks, attendance, notes);
                    } catch (Exception exc) {
                        if (!Constants.DEVELOPMENT_MODE) {
                            FirebaseCrashlytics.getInstance().recordException(exc);
                        } else {
                            Log.e("PreviewReportDlg", exc.toString());
                        }
                        savedWithoutErrors = false;
                    }
                }
                if (savedWithoutErrors) {
                    rtfReportGenerator.sendReport(getActivity());
                    // The dialog is dismissed only while it is still showing.
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    // Shown when createReport or writeReport failed, after the progress dialog is gone.
                    CustomAlertDialog dlg = new CustomAlertDialog(PreviewReportDlgFragment.this, null);
                    dlg.showMessageDialog(getString(R.string.unknown_error));
                }
            }
        };

        asyncTask.execute();
        if (!asyncTask.isShutdown()) {
            asyncTask.shutdown();
        }
    }

}
