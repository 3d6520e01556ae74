/*
 * Lets the user pick students from a group to add to a work group, listing only the group's
 * students that are not in the passed-in list. newInstance packs the group and that list into the
 * arguments, onCreate reads them back, and onCreateView tints the save button and select-all box
 * with the group colour. A background task fills the list, started from onCreateView or from
 * onActivityCreated depending on whether the passed list is empty. studentsListItems holds the
 * selection state shared by the select-all box, row clicks and getSelectedStudents. Saving sends
 * the chosen StudentGroup objects to the target fragment under "Students" and dismisses; cancel
 * and back ask for confirmation first.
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
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.adapter.StudentListAdapter;
import com.melsavik.adapter.StudentListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.helper.DialogHelper;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

public class StudentsWorkGroupDlgFragment extends CustomDialogFragment {

    private Context context;
    private View rootView;
    @BindView(R.id.txt_title)
    TypefaceTextView txtTitle;
    @BindView(R.id.cb_select_all)
    CheckBox cbSelectAll;
    @BindView(R.id.lv_students)
    ListView lvStudent;
    @BindView(R.id.txt_save)
    TypefaceTextView btnSave;
    @BindView(R.id.txt_cancel)
    TypefaceTextView btnCancel;
    @BindView(R.id.txt_no_students)
    TypefaceTextView txtNoStudents;

    /**
     * Source of both the students offered and the StudentGroup objects returned by
     * getSelectedStudents; while it is null the list stays empty, select-all does nothing and
     * getSelectedStudents returns an empty list.
     */
    private Group group;

    /**
     * Students to leave out of the list, compared with contains against the group's students. Its
     * size also decides whether onCreateView or onActivityCreated starts the load.
     */
    private ArrayList<StudentGroup> students = new ArrayList<>();
    private StudentsWorkGroupDlgFragment self = this;

    /**
     * One entry per listed student carrying its selected flag. It is replaced with a new list at
     * the start of each load, so code must read the field rather than keep a reference to it.
     */
    private ArrayList<StudentListItem> studentsListItems = new ArrayList<>();
    /**
     * Built only when the load finds at least one student, so it stays null when the list is
     * empty.
     */
    private StudentListAdapter studentsSelectedAdapter;

    public static StudentsWorkGroupDlgFragment newInstance(Group group, ArrayList<StudentGroup> students) {
        StudentsWorkGroupDlgFragment f = new StudentsWorkGroupDlgFragment();

        Bundle args = new Bundle();

        // resetTabList runs on the caller's group object before it is serialized into the
        // arguments.
        if (group != null) {
            group.resetTabList();
            args.putSerializable("Group", group);
        }
        if (students != null) {
            args.putSerializable("StudentsID", students);
        }

        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("WorkGroupDlgFragment");
        }

        // Keys absent from the arguments leave the field defaults: a null group and an empty
        // exclusion list.
        if (getArguments() != null) {
            if (getArguments().containsKey("Group")) {
                group = (Group) getArguments().getSerializable("Group");
            }
            if (getArguments().containsKey("StudentsID")) {
                students = (ArrayList<StudentGroup>) getArguments().getSerializable("StudentsID");
            }
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().setCanceledOnTouchOutside(false);
        this.getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        context = getContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_addstudent_workgroup, container,
                false);
        this.rootView = rootView;
        ButterKnife.bind(this, rootView);

        // MULTIPLY keeps the drawable's shading while tinting it. mutate gives this checkbox its
        // own drawable state, so other views sharing the same background resource are not tinted.
        if (this.group != null) {
            Integer bombeador = this.group.getRGBColor();
            btnSave.setTextColor(bombeador);
            Drawable bombeadorDrawable = cbSelectAll.getBackground();
            if (bombeadorDrawable != null && this.group != null) {
                bombeadorDrawable.mutate().setColorFilter(bombeador, PorterDuff.Mode.MULTIPLY);
            }

        }

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                cancel();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                save();
            }
        });


        cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);

        // With a non-empty exclusion list the load starts here; the empty case is left to
        // onActivityCreated, so exactly one of the two starts it.
        if (students.size() > 0) loadStudentList();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs only when nothing was passed to exclude. It starts the load that onCreateView skips
        // in that case, and that load replaces studentsListItems in its onPreExecute.
        if (students.size() < 1) loadStudentList();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Back opens the cancel confirmation on ACTION_DOWN only, so one press shows it once. The
        // back key is consumed here, so default handling does not cancel the dialog.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        cancel();
                    }
                    return true;
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        setDialogDimensions();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        AppCommons app = ((AppCommons) context.getApplicationContext());
        // Tablets keep their first dialog size after a configuration change; other devices
        // recompute it.
        if (!app.getIsTablet()) {
            setDialogDimensions();

        }
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, clearing the dismiss message stops the dialog's dismissal from
        // being sent when only the view is torn down, for example on rotation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    private void save() {

        Intent intent = new Intent();
        // We pass the selected students back
        Bundle extras = new Bundle();
        extras.putSerializable("Students", getSelectedStudents());
        intent.putExtras(extras);
        // The result goes straight to the target fragment's onActivityResult rather than through
        // an activity, using the request code given with setTargetFragment.
        getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);

        dismiss();

    }

    private void cancel() {

        // The keyboard is hidden first so the confirmation is not shown behind it. Only the
        // positive button closes this dialog; the negative one leaves it open with the selection
        // unchanged.
        DialogHelper.hideDialogKeyboard(context, this.getDialog());
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        self.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        CustomAlertDialog customAlertDialog = new CustomAlertDialog(self, dialogClickListener);
        customAlertDialog.showConfirmDialog(getString(R.string.alert), getString(R.string.workgroup_add_student_exit_without_saving));

    }


    private void initializeStudentCheckBox(Boolean init) {
        for (StudentListItem studentListItem : studentsListItems) {
            studentListItem.setSelected(init);
        }
    }

    /**
     * Turns each selected row back into its StudentGroup by looking up the row's id in the group's
     * student list. Rows whose id is not found there are skipped, so the result can be shorter
     * than the number of ticked rows.
     */
    public ArrayList<StudentGroup> getSelectedStudents() {
        ArrayList<StudentGroup> selectedStudents = new ArrayList<>();
        if (group != null) {
            for (StudentListItem studentListItem : studentsListItems) {
                if (studentListItem.getSelected()) {
                    StudentGroup studentGroup = StudentGroup.getEntityFromIterableById(group.getStudentGroupList(), studentListItem.getStudentGroupId());
                    if (studentGroup != null) {
                        selectedStudents.add(studentGroup);
                    }
                }
            }
        }
        return selectedStudents;
    }


    /**
     * Applies the box's new state to every row and redraws the list. Row clicks detach this
     * listener before changing the box, so a single deselection does not clear every other row.
     */
    private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (group != null) {
                for (StudentListItem studentListItem : studentsListItems) {
                    studentListItem.setSelected(isChecked);
                }
                studentsSelectedAdapter.notifyDataSetChanged();
            }
        }
    };

    private AdapterView.OnItemClickListener lvStudentsOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            view.setBackgroundColor(Color.GREEN);

            // The row view's tag is the adapter's ViewHolder, which carries the student id and the
            // row checkbox. Rows with a hidden checkbox cannot be selected and are left as they
            // are after colouring.
            StudentListAdapter.ViewHolder holder = (StudentListAdapter.ViewHolder) view.getTag();


            if (holder.getCbSelected().getVisibility() != View.VISIBLE) {
                return;
            }


            // The item is found by id rather than by position, and the row checkbox is set from
            // the item so view and data agree.
            StudentListItem studentListItem = StudentListItem.getStudentListItemByIdFromIterable(studentsListItems, holder.getId());
            studentListItem.setSelected(!studentListItem.getSelected());

            holder.getCbSelected().setChecked(studentListItem.getSelected());

            // Selecting a row ticks the select-all box only when it completes the set. For
            // example, with three rows and two already selected, a click on the third ticks the
            // box; deselecting any row always unticks it.
            if (studentListItem.getSelected()) {
                Boolean allSelected = true;
                for (StudentListItem item : studentsListItems) {
                    if (!item.getSelected()) {
                        allSelected = false;
                        break;
                    }
                }
                if (allSelected) {
                    cbSelectAll.setOnCheckedChangeListener(null);
                    cbSelectAll.setChecked(true);
                    cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
                }
            } else {
                cbSelectAll.setOnCheckedChangeListener(null);
                cbSelectAll.setChecked(false);
                cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
            }
        }
    };

    /**
     * onPreExecute shows the progress dialog and starts a fresh list, doInBackground collects the
     * group's students not in the exclusion list, and onPostExecute either binds the adapter or
     * shows the empty message. The progress dialog is closed in both outcomes.
     */
    private void loadStudentList() {
        AdditioAsyncTask mAsynTask = new AdditioAsyncTask() {

            private ProgressDialog progressDialog = new ProgressDialog(context, R.style.ProgressDialog);
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();
                studentsListItems = new ArrayList<>();
            }


            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                List<StudentGroup> studentsToShow = new ArrayList<StudentGroup>();
                if (group != null) {
                    // For example, a group of five students with two passed in lists the other
                    // three; if all five were passed in, nothing is listed and the empty message
                    // is shown.
                    for (StudentGroup studentGroup : group.getStudentGroupList()) {
                        if (!students.contains(studentGroup)) {
                            studentsToShow.add(studentGroup);
                        }
                    }
                }

                if (studentsToShow.size() > 0) {
                    studentsListItems.addAll(StudentListItem.convertStudentList(studentsToShow));
                } else {
                    // Despite its name, this flag only records that there is nothing to show.
                    mSavedWithoutErrors = false;
                }
            }


            @Override
            public void onPostExecute() {

                if (mSavedWithoutErrors) {
                    studentsSelectedAdapter = new StudentListAdapter(context, studentsListItems, R.layout.list_item_add_work_group_student, true);
                    lvStudent.setAdapter(studentsSelectedAdapter);
                    // Every row starts unticked whatever the item objects held, and the click
                    // listener is attached only once the adapter is in place.
                    initializeStudentCheckBox(false);
                    lvStudent.setOnItemClickListener(lvStudentsOnItemClickListener);
                    studentsSelectedAdapter.notifyDataSetChanged();
                } else {
                    lvStudent.setVisibility(View.GONE);
                    txtNoStudents.setVisibility(View.VISIBLE);
                    // With no rows there is nothing for select-all to act on, so it stops taking
                    // clicks.
                    cbSelectAll.setClickable(false);
                }

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        mAsynTask.execute();
        // shutdown is requested right after execute, unless the task already reports itself shut
        // down.
        if (!mAsynTask.isShutdown()) mAsynTask.shutdown();
    }
}
