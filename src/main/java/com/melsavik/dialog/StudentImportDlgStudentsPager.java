/*
 * Lists the students of a chosen group as checkable rows under a select-all box and returns the
 * checked rows as Student objects. One list, studentListItems, is created in onCreate and shared
 * by the adapter, both listeners, the loader and getSelectedStudents, so it is only cleared and
 * refilled in place. The adapter is built once in onActivityCreated. update then repaints the
 * group header and reloads the rows, so update has to run after the view and the adapter exist.
 * When the code sets the select-all box itself, it first detaches the box's listener so the change
 * does not rewrite every row.
 */
package com.melsavik.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.melsavik.adapter.StudentListAdapter;
import com.melsavik.adapter.StudentListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.Student;

import java.util.ArrayList;

public class StudentImportDlgStudentsPager extends AdditioFragment {

    private View rootView;
    private TypefaceTextView txtGroupSelectedTitle;
    private RelativeLayout rlArchived;
    private RelativeLayout rlGroupColor;
    private Context context;
    private ArrayList<StudentListItem> studentListItems;
    private CheckBox cbSelectAll;
    private TypefaceTextView txtNoStudents;
    private ListView lvStudent;
    private Group selectedGroup;
    private StudentListAdapter studentAdapter;

    /**
     * Copies the box's state onto every row and then redraws. For example, unchecking the box with
     * three rows clears all three selections; on an empty list it only redraws.
     */
    private CompoundButton.OnCheckedChangeListener cbSelectAllListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            for (StudentListItem item : studentListItems) {

                item.setSelected(isChecked);

            }

            studentAdapter.notifyDataSetChanged();

        }
    };

    private AdapterView.OnItemClickListener lvStudentsOnItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

            // The row is found by the id kept in its ViewHolder, not by position i. Its checkbox
            // is set directly so the row shows the toggle at once.
            StudentListAdapter.ViewHolder holder = (StudentListAdapter.ViewHolder) view.getTag();

            StudentListItem item = StudentListItem.getStudentListItemByIdFromIterable(studentListItems, holder.getId());

            item.setSelected(!item.getSelected());

            holder.getCbSelected().setChecked(item.getSelected());

            // Keep the select-all box in sync without firing its listener
            if (item.getSelected()) {

                // Only a newly selected row can complete the set. With three rows and two
                // selected, selecting the third finds no unselected row and checks the box.
                Boolean allSelected = true;

                for (StudentListItem studentListItem : studentListItems) {

                    if (!studentListItem.getSelected()) {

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
                // Any deselected row makes the set incomplete. If the listener stayed attached,
                // clearing the box would also clear every other row.
                cbSelectAll.setOnCheckedChangeListener(null);
                cbSelectAll.setChecked(false);
                cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
            }
        }
    };

    /**
     * The key "SelectedGroup" is written only for a non-null group and is read back in onCreate.
     */
    public static StudentImportDlgStudentsPager newInstance(Group selectedGroup) {
        StudentImportDlgStudentsPager f = new StudentImportDlgStudentsPager();
        Bundle args = new Bundle();
        if (selectedGroup != null) {
            args.putSerializable("SelectedGroup", selectedGroup);
        }
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null && getArguments().containsKey("SelectedGroup")) {
            selectedGroup = (Group) getArguments().getSerializable("SelectedGroup");
        }

        // The adapter receives this exact instance in onActivityCreated, so replacing the list
        // instead of mutating it would leave the list view showing stale rows.
        studentListItems = new ArrayList<StudentListItem>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.pager_student_import_students, container, false);

        lvStudent = (ListView) rootView.findViewById(R.id.lv_students);
        cbSelectAll = (CheckBox) rootView.findViewById(R.id.cb_select_all);
        cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);
        txtNoStudents = (TypefaceTextView) rootView.findViewById(R.id.txt_no_students);
        txtNoStudents.setVisibility(View.GONE);
        txtGroupSelectedTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_group_selected_title);
        rlGroupColor = (RelativeLayout) rootView.findViewById(R.id.rl_group_color);
        rlArchived = (RelativeLayout) rootView.findViewById(R.id.rl_archived);

        // The archived banner is only ever made visible, here and in update; nothing here hides it
        // again.
        if (selectedGroup != null) {
            rlGroupColor.setBackgroundColor(selectedGroup.getRGBColor());
            txtGroupSelectedTitle.setText(selectedGroup.getTitle());
            txtGroupSelectedTitle.setTextColor(selectedGroup.getRGBColor());
            if (selectedGroup.isArchived()) {
                rlArchived.setVisibility(View.VISIBLE);
            }
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // On a recreated view the existing adapter and its selections are reused. Only on the
        // first pass is the box checked, which runs cbSelectAllListener over the still-empty list.
        if (studentAdapter == null) {
            studentAdapter = new StudentListAdapter(context, studentListItems, R.layout.list_item_student, true);
            cbSelectAll.setChecked(true);

        }

        lvStudent.setAdapter(studentAdapter);
        lvStudent.setOnItemClickListener(lvStudentsOnItemClickListener);

        super.onActivityCreated(savedInstanceState);
    }

    /**
     * A null group is stored but leaves the views and rows untouched. A non-null group repaints
     * the header, resets the box to checked without touching the rows, tints the box and starts a
     * reload.
     */
    public void update(Group selectedGroup) {
        this.selectedGroup = selectedGroup;

        if (selectedGroup != null) {
            rlGroupColor.setBackgroundColor(selectedGroup.getRGBColor());
            txtGroupSelectedTitle.setText(this.selectedGroup.getTitle());
            txtGroupSelectedTitle.setTextColor(selectedGroup.getRGBColor());
            if (selectedGroup.isArchived()) {
                rlArchived.setVisibility(View.VISIBLE);
            }
            cbSelectAll.setOnCheckedChangeListener(null);
            cbSelectAll.setChecked(true);
            cbSelectAll.setOnCheckedChangeListener(cbSelectAllListener);

            Drawable buttonDrawable = cbSelectAll.getBackground();
            if (buttonDrawable != null) {

                // mutate gives this checkbox its own drawable state, so the color filter does not
                // spread to other views that share the same background drawable.
                buttonDrawable = buttonDrawable.mutate();

                buttonDrawable.setColorFilter(this.selectedGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY);
            }

            loadStudentList();
        }
    }

    /**
     * Maps each selected row's id back to a Student in selectedGroup.getStudents(), keeping list
     * order. Ids with no matching student are skipped, and with no selected rows the result is
     * empty.
     */
    public ArrayList<Student> getSelectedStudents() {
        ArrayList<Student> selectedStudents = new ArrayList<Student>();

        for (StudentListItem item : studentListItems) {
            if (item.getSelected()) {

                Student student = null;

                student = Student.getEntityFromIterableById(selectedGroup.getStudents(), item.getId());

                if (student != null) {
                    selectedStudents.add(student);
                }
            }
        }

        return selectedStudents;
    }

    /**
     * The list is cleared on the UI thread, loaded in the background and filled on the UI thread.
     * If an exception occurs,
     * the rows and the empty message are left as they are; the progress dialog is dismissed only
     * if it is showing.
     */
    private void loadStudentList() {
        AdditioAsyncTask task = new AdditioAsyncTask() {

            private Boolean mSavedWithoutErrors = true;
            private ProgressDialog progressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
            // Rows are collected here on the background thread and merged into the shared list
            // only in onPostExecute, so the adapter's data changes on the UI thread alone.
            private final ArrayList<StudentListItem> loadedItems = new ArrayList<StudentListItem>();

            @Override
            public void onPreExecute() {

                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.show();

                studentListItems.clear();
                studentAdapter.notifyDataSetChanged();
            }

            @Override
            public void doInBackground() {

                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

                try {
                    loadedItems.addAll(StudentListItem.convertStudentList(selectedGroup.getStudentGroupList()));

                } catch (Exception e) {

                    mSavedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {

                if (mSavedWithoutErrors) {

                    studentListItems.addAll(loadedItems);

                    // A successful but empty load shows the no-students message; the list itself
                    // was already cleared in onPreExecute.
                    if (studentListItems.size() > 0) {
                        txtNoStudents.setVisibility(View.GONE);
                        studentAdapter.notifyDataSetChanged();
                        lvStudent.setOnItemClickListener(lvStudentsOnItemClickListener);
                    } else {
                        txtNoStudents.setVisibility(View.VISIBLE);
                    }
                }
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }
}
