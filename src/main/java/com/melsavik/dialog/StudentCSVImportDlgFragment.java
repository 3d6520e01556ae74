/*
 * Lets the user choose which students read from a CSV file to import and which group receives
 * them, then stores them in the local database. onCreate copies the students from the arguments,
 * and onCreateView fills a multiple-choice list with every row checked plus a spinner of eligible
 * groups. The import button runs importStudents, which validates the choice, drops students the
 * group already has, checks the group's capacity and asks for confirmation. Only the positive
 * button reaches insertStudents, which writes everything in one transaction on a background task
 * and reports the outcome. The students list and the ListView rows share one order, and
 * getCheckedStudents relies on that.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.melsavik.adapter.DropdownAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Imports the students read from a shared CSV file into one of the user's groups. All students
 * start checked; the chosen ones are inserted as new students of the chosen group, except those the
 * group already has with the same name and surname. Groups linked to a school's class list are not
 * offered, as for the other student imports.
 */
public class StudentCSVImportDlgFragment extends CustomDialogFragment {

    private Context context;
    /**
     * Kept in the same order as the ListView rows, so index i of this list is row i.
     */
    private ArrayList<Student> students = new ArrayList<>();
    /**
     * Holds only the groups that pass the filter in onCreateView, in the spinner's order, so a
     * spinner position indexes this list directly.
     */
    private ArrayList<Group> groups = new ArrayList<>();
    /**
     * Starts as the first eligible group and then follows the spinner; it is null when no group is
     * eligible or nothing is selected.
     */
    private Group selectedGroup;

    private ListView lvStudents;
    private Spinner spGroups;
    private TypefaceTextView txtImport;

    public StudentCSVImportDlgFragment() {
    }

    /**
     * students are unsaved Student objects built from the file rows.
     */
    public static StudentCSVImportDlgFragment newInstance(ArrayList<Student> students) {
        StudentCSVImportDlgFragment fragment = new StudentCSVImportDlgFragment();
        Bundle args = new Bundle();
        // A null list is stored as an empty one, so the dialog opens showing zero students.
        args.putSerializable("Students", students != null ? students : new ArrayList<Student>());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        if (getArguments() != null && getArguments().containsKey("Students")) {
            ArrayList<Student> fileStudents = (ArrayList<Student>) getArguments().getSerializable("Students");
            if (fileStudents != null) {
                // The entries are copied with addAll into this fragment's own list, so the list
                // from the arguments is not kept as the field.
                students.addAll(fileStudents);
            }
        }

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("StudentCSVImportDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();
        // The application object is cast to AppCommons to reach the DaoSession; insertStudents
        // repeats the same cast.
        DaoSession daoSession = ((AppCommons) context).getDaoSession();

        View rootView = inflater.inflate(R.layout.dlgfragment_student_csv_import, container, false);

        TypefaceTextView txtInfo = (TypefaceTextView) rootView.findViewById(R.id.txt_csv_students_info);
        // The count covers every student read from the file, before the user unchecks any.
        txtInfo.setText(getString(R.string.studentCsvImport_students_found, students.size()));

        lvStudents = (ListView) rootView.findViewById(R.id.lv_students);
        List<String> names = new ArrayList<>();
        for (Student student : students) {
            // Row text comes from Student.getFullName with the DaoSession, so that helper decides
            // how name and surname are combined.
            names.add(Student.getFullName(daoSession, student.getName(), student.getSurname()));
        }
        lvStudents.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        lvStudents.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, names));
        // Every row starts checked; in CHOICE_MODE_MULTIPLE the ListView keeps the checked state
        // by position.
        for (int i = 0; i < names.size(); i++) {
            lvStudents.setItemChecked(i, true);
        }

        // Groups whose students come from a school's class list cannot receive imported students.
        for (Group group : Group.getOrderedGroups(daoSession, null, null, false)) {
            // A group is eligible only when it is enabled, its group base id is null and none of
            // its memberships has a student group base id; the order from getOrderedGroups is
            // kept.
            if (group.isEnabled() && group.getGroupBaseId() == null && !group.hasAnyStudentGroupBaseId()) {
                groups.add(group);
            }
        }

        txtImport = (TypefaceTextView) rootView.findViewById(R.id.txt_import);
        spGroups = (Spinner) rootView.findViewById(R.id.sp_groups);
        TypefaceTextView txtNoGroups = (TypefaceTextView) rootView.findViewById(R.id.txt_no_groups);
        List<String> groupTitles = new ArrayList<>();
        for (Group group : groups) {
            groupTitles.add(group.getTitle());
        }
        DropdownAdapter groupsAdapter = new DropdownAdapter(getActivity(), R.layout.spinner_item_default, groupTitles);
        groupsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGroups.setAdapter(groupsAdapter);
        spGroups.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner adapter was built from groups in the same order, so position always
                // indexes a valid entry.
                selectedGroup = groups.get(position);
                // The import button takes the group's colour when it has one; a group without a
                // colour leaves the previous colour in place.
                if (selectedGroup.getRGBColor() != null) {
                    txtImport.setTextColor(selectedGroup.getRGBColor());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectedGroup = null;
            }
        });
        // With no eligible group the spinner is hidden and the no-groups text is shown;
        // selectedGroup then stays null, and importStudents warns.
        txtNoGroups.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
        spGroups.setVisibility(groups.isEmpty() ? View.GONE : View.VISIBLE);

        txtImport.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                importStudents();
            }
        });

        TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                dismiss();
            }
        });

        // Set here because the spinner delivers its first onItemSelected only later, after layout;
        // without this, an early import tap would find selectedGroup still null.
        if (!groups.isEmpty()) {
            selectedGroup = groups.get(0);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Phones are resized after a configuration change, while on tablets the size is left as it
        // is.
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    private ArrayList<Student> getCheckedStudents() {
        ArrayList<Student> checked = new ArrayList<>();
        // Missing positions count as unchecked; for example, with 3 students and row 1 unchecked,
        // the result holds students 0 and 2.
        SparseBooleanArray positions = lvStudents.getCheckedItemPositions();
        for (int i = 0; i < students.size(); i++) {
            if (positions != null && positions.get(i)) {
                checked.add(students.get(i));
            }
        }
        return checked;
    }

    /**
     * True when the group already has a student with this name and surname.
     */
    private boolean isInGroup(Group group, Student student) {
        // Reads the group's cached memberships; importStudents resets that cache just before, so
        // the check sees the current members.
        for (StudentGroup studentGroup : group.getStudentGroupList()) {
            Student member = studentGroup.getStudent();
            if (member != null && equal(member.getName(), student.getName()) && equal(member.getSurname(), student.getSurname())) {
                return true;
            }
        }
        return false;
    }

    private static boolean equal(String a, String b) {
        // Both sides are trimmed and case is ignored, so ' Ana ' equals 'ana'; a null on the left
        // matches only null, while a null on the right counts as empty, so '' against null is true
        // but null against '' is false.
        return a == null ? b == null : a.trim().equalsIgnoreCase(b == null ? "" : b.trim());
    }

    private void importStudents() {
        if (selectedGroup == null) {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.studentCsvImport_selectGroup));
            return;
        }

        ArrayList<Student> checked = getCheckedStudents();
        if (checked.isEmpty()) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.importStudents_noSelectedAnyStudent));
            return;
        }

        final Group group = selectedGroup;
        // Resetting the cached membership list makes the isInGroup calls below read the members
        // from the database again.
        group.resetStudentGroupList();
        final ArrayList<Student> toImport = new ArrayList<>();
        // Duplicates are checked against the group only, not within the file: two identical rows
        // both pass when the group has neither.
        for (Student student : checked) {
            if (!isInGroup(group, student)) {
                toImport.add(student);
            }
        }
        // For example, 5 checked students of whom 2 are already in the group give 3 to import and
        // true here, which later adds the repeats notice to the final message.
        final boolean repeatsSkipped = toImport.size() != checked.size();

        // When every checked student is already in the group, only the repeats message is shown
        // and nothing is written.
        if (toImport.isEmpty()) {
            new CustomAlertDialog(this, null).showMessageDialog(getString(R.string.importStudents_repeatsStudent0s));
            return;
        }

        // The group limit applies to the students that would really be added.
        if (group.canAddStudents(toImport, 0) != 0) {
            // Any non-zero result from canAddStudents stops the import with the limit warning; the
            // number in the message is passed as it stands.
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), String.format(getString(R.string.groupbase_view_students_max_reached), 150));
            return;
        }

        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button starts the insert; any other button writes nothing.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    insertStudents(group, toImport, repeatsSkipped);
                }
            }
        };
        // The confirmation text is formatted with the number of students to import and the group
        // title.
        new CustomAlertDialog(this, confirmListener).showConfirmDialog(getString(R.string.alert),
                String.format(getString(R.string.importStudents_confirmMessage), toImport.size(), group.getTitle()));
    }

    /**
     * Inserts the students and their memberships after the group's last student, all in one
     * transaction.
     */
    private void insertStudents(final Group group, final ArrayList<Student> toImport, final boolean repeatsSkipped) {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // The progress dialog is built with the activity when the task object is created, and
            // it is shown as non-cancelable so it cannot be dismissed while the inserts run.
            private final ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            Boolean mCreatedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                DaoSession daoSession = ((AppCommons) context).getDaoSession();
                SQLiteDatabase database = daoSession.getDatabase();
                StudentDao studentDao = daoSession.getStudentDao();
                StudentGroupDao studentGroupDao = daoSession.getStudentGroupDao();

                // All inserts share one transaction: endTransaction commits only when
                // setTransactionSuccessful was reached, so an exception on any student rolls back
                // every student and membership.
                database.beginTransaction();
                try {
                    // New memberships continue after the highest existing position; for example, a
                    // maximum of 11 gives the three new students positions 12, 13 and 14.
                    int position = StudentGroup.getMaxPosition(group.getStudentGroupList()) + 1;
                    for (Student fileStudent : toImport) {
                        // The row that is inserted is the object returned by Student.copyStudent,
                        // not the entry held in toImport.
                        Student student = Student.copyStudent(fileStudent);
                        studentDao.insert(student);

                        StudentGroup studentGroup = new StudentGroup();
                        studentGroup.setGroup(group);
                        studentGroup.setStudent(student);
                        studentGroup.setPosition(position);
                        studentGroupDao.insert(studentGroup);
                        // createRelatedColumnValues is called only after the membership has been
                        // inserted, while the transaction is still open.
                        studentGroup.createRelatedColumnValues();
                        position++;
                    }
                    database.setTransactionSuccessful();
                } catch (Exception e) {
                    // A failure only clears the flag; the transaction then ends without being
                    // committed.
                    mCreatedWithoutErrors = false;
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                } finally {
                    // endTransaction sits in finally so that it runs on both paths, committing or
                    // rolling back.
                    database.endTransaction();
                }
                // The group's cached memberships are reset after either outcome, so the next read
                // reloads them.
                group.resetStudentGroupList();
            }

            @Override
            public void onPostExecute() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // On success the message is shown on the activity, since this fragment is
                // dismissed right after; on failure the warning is shown on this fragment, which
                // stays open for another try.
                if (mCreatedWithoutErrors) {
                    String message = getString(R.string.importStudents_finishedMessage);
                    if (repeatsSkipped) {
                        message = message + " " + getString(R.string.importStudents_repeatsStudent0s);
                    }
                    new CustomAlertDialog(getActivity(), null).showMessageDialog(message);
                    dismiss();
                } else {
                    new CustomAlertDialog(StudentCSVImportDlgFragment.this, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
