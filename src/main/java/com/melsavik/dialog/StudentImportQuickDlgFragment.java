/*
 * Shows a quick-entry list where the user types the names and surnames of new students, then
 * imports them into one group. addNewStudentToList appends a blank StudentListItem to
 * studentQuickListItems, the list the adapter shows, when the view is first set up and each time
 * the user moves past the last row. Tapping import copies the rows with both fields filled into
 * studentListItems, checks the group's capacity and asks for confirmation. importQuickStudents
 * then inserts the students and their group links in one database transaction. On success the
 * result goes to the target fragment through onActivityResult and the dialog closes.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;

import com.melsavik.adapter.StudentListItem;
import com.melsavik.adapter.StudentQuickListAdapter;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DialogHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentDao;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;

public class StudentImportQuickDlgFragment extends CustomDialogFragment {

    /**
     * Application context taken in onCreateView; it is cast to AppCommons for the tablet flag and
     * the DAO session, so it has to stay the application context.
     */
    private Context context;
    private View rootView;

    private ListView lvStudent;
    private StudentQuickListAdapter studentQuickAdapter;
    /**
     * studentQuickListItems holds every row shown, blank ones included; studentListItems holds
     * only the rows chosen for import, is rebuilt by importStudents and is reset by
     * addNewStudentToList.
     */
    private ArrayList<StudentListItem> studentQuickListItems, studentListItems;
    private TypefaceTextView tvImport;
    /**
     * Target group read from the arguments; while it is null, the import step returns without
     * doing anything.
     */
    private Group group;

    public StudentImportQuickDlgFragment() {
    }

    /**
     * The group travels in the arguments bundle as a Serializable, so it is restored when the
     * fragment is recreated; a null group simply leaves the key out.
     */
    public static StudentImportQuickDlgFragment newInstance(Group group) {

        StudentImportQuickDlgFragment f = new StudentImportQuickDlgFragment();
        Bundle args = new Bundle();
        if (group != null) {
            args.putSerializable("Group", group);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = this.getArguments();
        if (b != null) {
            if (b.containsKey("Group"))
                group = (Group) b.getSerializable("Group");
        }

        // Set Theme
        setStyle(0, 0);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
            firebaseCrashlytics.log("StudentImportQuickDlgFragment");
        }

        // Created here, before onActivityCreated builds the adapter around this same list
        // instance, so rows added later show up after notifyDataSetChanged.
        studentQuickListItems = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The window feature is requested before the dialog's content is set, since it cannot be
        // requested afterwards; the transparent background lets the layout's own rounded shape
        // show.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE); // remove title
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // round corners

        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.dlgfragment_student_import_quick, container, false);

        lvStudent = rootView.findViewById(R.id.lv_students);

        tvImport = rootView.findViewById(R.id.txt_import);
        // The import label takes the group's colour only when the group has one; otherwise the
        // colour from the layout stays.
        if (group != null && group.getRGBColor() != null) {
            tvImport.setTextColor(group.getRGBColor());
        }
        tvImport.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                importStudents();
            }
        });

        TypefaceTextView tvCancel = rootView.findViewById(R.id.txt_cancel);
        tvCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View view) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter is built only once per fragment instance and reused if the view is
        // recreated; its callback decides what "next" on a row does.
        if (studentQuickAdapter == null) {
            studentQuickAdapter = new StudentQuickListAdapter(context, studentQuickListItems, R.layout.list_item_import_quick,
                    new StudentQuickListAdapter.INextStudent() {
                        @Override
                        public void onNextStudent(final int position) {
                            // On the last row, "next" appends a fresh blank row: with 3 rows,
                            // position 2 adds a fourth. Otherwise focus is cleared and selecting
                            // the following row is posted, so it runs after the list has handled
                            // the focus change.
                            if (position == studentQuickAdapter.getCount() - 1) {
                                addNewStudentToList();
                            } else {
                                lvStudent.clearFocus();
                                lvStudent.post(new Runnable() {
                                    public void run() {
                                        studentQuickAdapter.setSelectedPosition(position + 1);
                                    }
                                });
                            }
                        }
                    }
            );
        }
        lvStudent.setAdapter(studentQuickAdapter);
        // Each call appends one blank row, so a newly opened dialog starts with a single empty
        // entry.
        addNewStudentToList();

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dimensions are re-applied on every resume, once the dialog's window is showing.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Redimensiono el tamaño del Dialog SOLO si no es una tablet
        AppCommons appCommons = ((AppCommons) context.getApplicationContext());
        if (!appCommons.getIsTablet()) {
            setDialogDimensions();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
    }

    /**
     * The keyboard is hidden and focus cleared first, and the rest is posted to the list, so the
     * row being edited loses focus before the rows are read.
     */
    private void importStudents() {
        hideKeyboard();
        lvStudent.clearFocus();
        lvStudent.post(new Runnable() {
            public void run() {
                if (group == null) {
                    return;
                }
                studentListItems = new ArrayList<>();
                // Only rows with a non-empty name and a non-empty surname count: rows (Ana, Ruiz),
                // (Luis, empty) and a blank row give one student to import.
                for (StudentListItem item : studentQuickListItems) {
                    if (item.getName() != null && !item.getName().isEmpty()
                            && item.getSurname() != null && !item.getSurname().isEmpty()) {
                        studentListItems.add(item);
                    }
                }

                // A result of 0 from canAddStudents leads to the confirmation, and only its
                // positive button starts importQuickStudents; any other result shows the
                // maximum-reached warning with the fixed value 150 formatted into it.
                if (group.canAddStudents(studentListItems, 0) == 0) {
                    final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    importQuickStudents();
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    break;
                            }
                        }
                    };

                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(StudentImportQuickDlgFragment.this, dialogClickListener);
                    customAlertDialog.showConfirmDialog(getString(R.string.alert), String.format(getString(R.string.importStudents_confirmMessage), studentListItems.size(), group.getTitle()));

                } else {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(StudentImportQuickDlgFragment.this, null);
                    customAlertDialog.showWarningDialog(context.getResources().getString(R.string.alert), String.format(context.getString(R.string.groupbase_view_students_max_reached), 150));
                }
            }
        });
    }

    /**
     * Appends a blank row after a background step that only resets studentListItems; if that step
     * throws, no row is added.
     */
    private void addNewStudentToList() {
        AdditioAsyncTask additioAsyncTask;

        additioAsyncTask = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    studentListItems = new ArrayList<>();

                } catch (Exception e) {
                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                if (mSavedWithoutErrors) {
                    StudentListItem studentListItem = new StudentListItem();
                    // Ids follow the row count: with 2 rows the new one gets id 3.
                    studentListItem.setId(studentQuickListItems.size() + 1L);
                    studentQuickListItems.add(studentListItem);
                    if (studentQuickListItems.size() > 0) {
                        studentQuickAdapter.notifyDataSetChanged();
                        // Posted so it runs after the list has laid out the new row; both the
                        // adapter's selected position and the list's scroll move to the last row.
                        lvStudent.post(new Runnable() {
                            public void run() {
                                studentQuickAdapter.setSelectedPosition(studentQuickAdapter.getCount() - 1);
                                lvStudent.setSelection(studentQuickAdapter.getCount() - 1);
                            }
                        });
                    }
                }
            }
        };

        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }

    /**
     * Inserts every student in studentListItems and links each one to the group, behind a progress
     * dialog that cannot be cancelled.
     */
    private void importQuickStudents() {

        AdditioAsyncTask additioAsyncTask;

        additioAsyncTask = new AdditioAsyncTask() {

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

                // All inserts share one transaction: an exception skips setTransactionSuccessful,
                // so endTransaction rolls back every student and link from this import.
                database.beginTransaction();
                try {
                    // New links continue after the group's existing ones: a group with 5 links
                    // gives positions 5 and 6 to two imported students. position advances only
                    // when a link is actually created.
                    int position = group.getStudentGroupList().size();

                    for (StudentListItem studentListItem : studentListItems) {

                        Student student = new Student();
                        student.setName(studentListItem.getName());
                        student.setSurname(studentListItem.getSurname());
                        studentDao.insert(student);

                        if (!student.belongsToGroup(group)) {
                            StudentGroup studentGroup = new StudentGroup();
                            studentGroup.setGroup(group);
                            studentGroup.setStudent(student);
                            studentGroup.setPosition(position);
                            studentGroupDao.insert(studentGroup);
                            studentGroup.createRelatedColumnValues();

                            position++;
                        }
                    }

                    database.setTransactionSuccessful();

                } catch (Exception e) {
                    mCreatedWithoutErrors = false;
                    if (!Constants.DEVELOPMENT_MODE) {
                        FirebaseCrashlytics firebaseCrashlytics = FirebaseCrashlytics.getInstance();
                        firebaseCrashlytics.recordException(e);
                    }
                } finally {
                    database.endTransaction();
                }
            }

            @Override
            public void onPostExecute() {
                if (mCreatedWithoutErrors) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    // refreshStudents tells the target fragment whether any student was imported.
                    bundle.putBoolean("refreshStudents", (studentListItems != null && studentListItems.size() > 0));
                    intent.putExtras(bundle);
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

                    DialogHelper.hideDialogKeyboard(context, getDialog());
                    dismiss();
                } else {
                    CustomAlertDialog customAlertDialog = new CustomAlertDialog(StudentImportQuickDlgFragment.this, null);
                    customAlertDialog.showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
                }
                // The progress dialog is closed on both outcomes, after the result is sent or the
                // warning is shown.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        additioAsyncTask.execute();

        if (!additioAsyncTask.isShutdown()) {
            additioAsyncTask.shutdown();
        }
    }
}
