/*
 * Keeps one editable copy of a work group's title and student list, and writes it to the database
 * only on save. onCreate reads the arguments and takes a snapshot of the starting title and
 * student ids. onCreateView builds the form, and refreshStudentList fills the list from the
 * students field. The student selector's result comes back through onActivityResult, which appends
 * new students. hasChanges compares against the snapshot to decide whether cancel or the back key
 * asks for confirmation and whether save writes anything. save and delete finish through
 * returnResult, which reports to the target fragment and dismisses.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import com.melsavik.adapter.StudentListAdapter;
import com.melsavik.adapter.StudentListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.helper.DialogHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.WorkGroup;
import com.melsavik.model.WorkGroupDao;
import com.melsavik.model.WorkGroupStudentGroup;
import com.melsavik.model.WorkGroupStudentGroupDao;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates or edits one work group of a group: its title and its students. Students are added with
 * StudentsWorkGroupDlgFragment and removed from the list with their delete button. Saving or
 * deleting sends RESULT_OK to the target fragment, which reloads the work groups.
 */
public class WorkGroupDlgFragment extends CustomDialogFragment {

    /**
     * Passed as the target request code to the student selector and checked in onActivityResult,
     * so only that dialog's result is read as a list of students to add.
     */
    private static final int REQUEST_ADD_STUDENTS = 152;

    private Context context;
    /**
     * Needed because inside the anonymous click listeners `this` is the listener, not the
     * fragment, and the selector needs the fragment as its target.
     */
    private WorkGroupDlgFragment self = this;

    private Group group;
    private WorkGroup workGroup;
    /**
     * True when a new work group is made from the students passed in.
     */
    private boolean createMode;
    /**
     * Students of the work group as edited, in display order.
     */
    private ArrayList<StudentGroup> students = new ArrayList<>();
    /**
     * Ids of the starting students in their starting order, taken once in onCreate; hasChanges
     * compares them position by position, so a reordering alone also counts as a change.
     */
    private ArrayList<Long> studentGroupIdsBefore = new ArrayList<>();
    /**
     * Empty for a new work group, so in edit mode any non-empty title typed there would differ.
     */
    private String titleBefore;

    private FloatLabeledEditText editTitle;
    private ListView lvStudents;
    private TypefaceTextView txtNoStudents;
    /**
     * Backing list of the adapter; refreshStudentList clears and refills this same list object
     * instead of replacing it, so the adapter keeps seeing its data.
     */
    private ArrayList<StudentListItem> studentListItems = new ArrayList<>();
    private StudentListAdapter studentListAdapter;

    public WorkGroupDlgFragment() {
    }

    /**
     * students are the work group's students to start with, workGroup the one to edit (null when
     * creating) and createMode whether a new work group is made on save.
     */
    public static WorkGroupDlgFragment newInstance(ArrayList<StudentGroup> students, Group group, WorkGroup workGroup, boolean createMode) {
        WorkGroupDlgFragment fragment = new WorkGroupDlgFragment();
        Bundle args = new Bundle();
        if (students != null) {
            args.putSerializable("StudentGroups", students);
        }
        if (group != null) {
            group.resetTabList();
            args.putSerializable("Group", group);
        }
        if (workGroup != null) {
            args.putSerializable("WorkGroup", workGroup);
        }
        args.putBoolean("createMode", createMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, 0);

        Bundle args = getArguments();
        if (args != null) {
            group = (Group) args.getSerializable("Group");
            workGroup = (WorkGroup) args.getSerializable("WorkGroup");
            // With no work group to edit the dialog always creates, whatever flag was passed, so
            // save never tries to load a work group without an id.
            createMode = args.getBoolean("createMode", false) || workGroup == null;
            if (args.containsKey("StudentGroups")) {
                ArrayList<StudentGroup> studentGroups = (ArrayList<StudentGroup>) args.getSerializable("StudentGroups");
                if (studentGroups != null) {
                    students.addAll(studentGroups);
                }
            }
        }

        // Because the instance is retained, onCreate runs once and this snapshot survives rotation
        // together with the edited students.
        for (StudentGroup studentGroup : students) {
            studentGroupIdsBefore.add(studentGroup.getId());
        }
        titleBefore = workGroup != null && !createMode ? workGroup.getTitle() : "";

        // The retained instance keeps students, workGroup and createMode across configuration
        // changes; onDestroyView pairs with this by clearing the dismiss message.
        setRetainInstance(true);

        if (!Constants.DEVELOPMENT_MODE) {
            FirebaseCrashlytics.getInstance().log("WorkGroupDlgFragment");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which is why it comes
        // first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        context = getActivity().getApplicationContext();

        View rootView = inflater.inflate(R.layout.dlgfragment_work_group, container, false);

        TypefaceTextView txtTitle = (TypefaceTextView) rootView.findViewById(R.id.txt_title);
        txtTitle.setText(createMode ? R.string.workgroup_new_title : R.string.workgroup_edit_title);

        editTitle = (FloatLabeledEditText) rootView.findViewById(R.id.edit_title);
        editTitle.setHint(getString(R.string.workgroup_name));
        // The title is preset only when there is no saved state; after a recreation the field is
        // left to whatever state the view restores.
        if (savedInstanceState == null) {
            editTitle.setText(titleBefore);
        }

        lvStudents = (ListView) rootView.findViewById(R.id.lv_students);
        txtNoStudents = (TypefaceTextView) rootView.findViewById(R.id.txt_no_students);

        TypefaceTextView txtSave = (TypefaceTextView) rootView.findViewById(R.id.txt_save);
        TypefaceTextView txtCancel = (TypefaceTextView) rootView.findViewById(R.id.txt_cancel);
        TypefaceTextView txtDelete = (TypefaceTextView) rootView.findViewById(R.id.txt_delete);
        TypefaceTextView txtAddStudents = (TypefaceTextView) rootView.findViewById(R.id.txt_add_students);

        // Save, add-students and the title hint take the group's colour; without one they keep the
        // layout's colours.
        if (group != null && group.getRGBColor() != null) {
            txtSave.setTextColor(group.getRGBColor());
            txtAddStudents.setTextColor(group.getRGBColor());
            editTitle.setHintTextColor(group.getRGBColor());
        }

        txtSave.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                save();
            }
        });
        txtCancel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                DialogHelper.hideDialogKeyboard(context, getDialog());
                cancel();
            }
        });

        // Only a stored work group can be deleted.
        if (!createMode && workGroup != null) {
            txtDelete.setVisibility(View.VISIBLE);
            txtDelete.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
                @Override
                public void onDebouncedClick(View v) {
                    DialogHelper.hideDialogKeyboard(context, getDialog());
                    delete();
                }
            });
        } else {
            txtDelete.setVisibility(View.GONE);
        }

        txtAddStudents.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // The students already in the work group are left out of the selector.
                StudentsWorkGroupDlgFragment dialog = StudentsWorkGroupDlgFragment.newInstance(group, new ArrayList<>(students));
                dialog.setShowsDialog(true);
                // Setting the target with the request code is what routes the selector's result
                // into this fragment's onActivityResult.
                dialog.setTargetFragment(self, REQUEST_ADD_STUDENTS);
                dialog.show(getFragmentManager(), "StudentsWorkGroupDlgFragment");
            }
        });

        // The adapter is rebuilt for each view so that it holds the current Activity.
        studentListAdapter = null;
        // refreshStudentList builds the new adapter with the current Activity and attaches it to
        // the newly inflated ListView.
        refreshStudentList();

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                // Handling only ACTION_DOWN keeps one press from calling cancel twice, and
                // returning true stops the dialog from closing by itself without the
                // unsaved-changes check.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    cancel();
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
        // Dimensions are set each time the dialog resumes; on phones they are also recalculated on
        // every configuration change.
        setDialogDimensions();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
            setDialogDimensions();
        }
    }

    @Override
    public void onDestroyView() {
        // For a retained dialog, clearing the dismiss message keeps the destruction of its view
        // from being sent as a dismissal.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request, a cancelled result or a result without a Students extra is ignored
        // and the list stays as it was.
        if (requestCode == REQUEST_ADD_STUDENTS && resultCode == Activity.RESULT_OK
                && data != null && data.getExtras() != null && data.getExtras().containsKey("Students")) {
            ArrayList<StudentGroup> selected = (ArrayList<StudentGroup>) data.getExtras().getSerializable("Students");
            if (selected != null) {
                for (StudentGroup studentGroup : selected) {
                    // Students already present are skipped by id, so with [A, B] in the list and
                    // [B, C] selected the list becomes [A, B, C].
                    if (!containsStudentGroup(studentGroup.getId())) {
                        students.add(studentGroup);
                    }
                }
                refreshStudentList();
            }
        }
    }

    /**
     * Matches on a non-null id equal to the given one; a null id never matches, so a link or
     * student without an id counts as absent.
     */
    private boolean containsStudentGroup(Long studentGroupId) {
        for (StudentGroup studentGroup : students) {
            if (studentGroup.getId() != null && studentGroup.getId().equals(studentGroupId)) {
                return true;
            }
        }
        return false;
    }

    private void refreshStudentList() {
        studentListItems.clear();
        studentListItems.addAll(StudentListItem.convertStudentList(students));

        if (studentListAdapter == null) {
            studentListAdapter = new StudentListAdapter(getActivity(), studentListItems, R.layout.list_item_student, false, new StudentListAdapter.ISwipeActions() {
                @Override
                public void onDeletedItem(int position) {
                    // List positions line up with students because studentListItems is rebuilt
                    // from students in the same order on every refresh.
                    if (position >= 0 && position < students.size()) {
                        students.remove(position);
                        refreshStudentList();
                    }
                }
            }) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // the rows' delete button starts hidden; this list removes students with it
                    View row = super.getView(position, convertView, parent);
                    row.findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
                    return row;
                }
            };
        }
        if (lvStudents != null) {
            if (lvStudents.getAdapter() != studentListAdapter) {
                lvStudents.setAdapter(studentListAdapter);
            }
            studentListAdapter.notifyDataSetChanged();
            txtNoStudents.setVisibility(students.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private boolean hasChanges() {
        // A new work group counts as changed as soon as the title has any non-blank text or any
        // student is in the list.
        if (createMode) {
            return !editTitle.getTextString().trim().isEmpty() || !students.isEmpty();
        }
        // The untrimmed text is compared, so a title that differs only by surrounding spaces
        // counts as a change, although save stores the trimmed title.
        if (!editTitle.getTextString().equals(titleBefore == null ? "" : titleBefore)) {
            return true;
        }
        if (students.size() != studentGroupIdsBefore.size()) {
            return true;
        }
        for (int i = 0; i < students.size(); i++) {
            // Ids are compared in order: the same students in a different order count as a change.
            if (!studentGroupIdsBefore.get(i).equals(students.get(i).getId())) {
                return true;
            }
        }
        return false;
    }

    private void cancel() {
        // Unsaved edits need a confirmation before the dialog closes; otherwise it closes at once
        // without sending a result.
        if (hasChanges()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        dismiss();
                    }
                }
            };
            new CustomAlertDialog(this, listener).showConfirmDialog(getString(R.string.alert), getString(R.string.workgroup_add_student_exit_without_saving));
        } else {
            dismiss();
        }
    }

    /**
     * Writes the work group and its student links in one transaction: links of removed students are
     * deleted, new students are linked and every link takes its list position.
     */
    private void save() {
        final String title = editTitle.getTextString().trim();
        // A blank title stops the save with a warning, before any change check or database work.
        if (title.isEmpty()) {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.workgroup_requiredFields));
            return;
        }
        // With nothing changed, the dialog closes without writing and without notifying the
        // target.
        if (!hasChanges()) {
            dismiss();
            return;
        }

        DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
        SQLiteDatabase db = daoSession.getDatabase();
        WorkGroupDao workGroupDao = daoSession.getWorkGroupDao();
        WorkGroupStudentGroupDao linkDao = daoSession.getWorkGroupStudentGroupDao();

        boolean savedWithoutErrors = true;
        // workGroup and createMode are kept so a failed transaction can restore them; otherwise a
        // retry after a rolled-back insert would try to update a work group that was never stored.
        WorkGroup workGroupBefore = workGroup;
        boolean createModeBefore = createMode;
        db.beginTransaction();
        try {
            if (createMode || workGroup == null) {
                // Starts at -1 so the first work group of a group gets position 0; with stored
                // positions 0 and 2 the new one gets 3.
                int maxPosition = -1;
                for (WorkGroup other : WorkGroup.getAllWorkGroupsFromGroup(daoSession, group)) {
                    if (other.getPosition() != null && other.getPosition() > maxPosition) {
                        maxPosition = other.getPosition();
                    }
                }
                workGroup = new WorkGroup();
                workGroup.setTitle(title);
                workGroup.setGroupId(group.getId());
                workGroup.setPosition(maxPosition + 1);
                workGroupDao.insert(workGroup);
                // Cleared once the row exists, so a later save of this same instance updates
                // instead of inserting a second work group.
                createMode = false;
            } else {
                // The stored entity is reloaded and updated rather than the copy deserialized from
                // the arguments.
                workGroup = workGroupDao.load(workGroup.getId());
                workGroup.setTitle(title);
                workGroupDao.update(workGroup);
            }

            // The links are read once, before any change; the same list serves both to find links
            // to delete and to match students to existing links.
            List<WorkGroupStudentGroup> links = linkDao.queryBuilder()
                    .where(WorkGroupStudentGroupDao.Properties.WorkGroupId.eq(workGroup.getId())).build().list();

            for (WorkGroupStudentGroup link : links) {
                // A link whose student is no longer in the list is deleted; those students cannot
                // match below because matching only walks the students still listed.
                if (!containsStudentGroup(link.getStudentGroupId())) {
                    link.delete();
                }
            }

            for (int position = 0; position < students.size(); position++) {
                StudentGroup studentGroup = students.get(position);
                WorkGroupStudentGroup existing = null;
                for (WorkGroupStudentGroup link : links) {
                    if (link.getStudentGroupId() != null && link.getStudentGroupId().equals(studentGroup.getId())) {
                        existing = link;
                        break;
                    }
                }
                // A student without a link gets a new one at its list index; an existing link is
                // written only when its stored position is missing or differs.
                if (existing == null) {
                    WorkGroupStudentGroup link = new WorkGroupStudentGroup();
                    link.setWorkGroupId(workGroup.getId());
                    link.setStudentGroupId(studentGroup.getId());
                    link.setPosition(position);
                    linkDao.insert(link);
                } else if (existing.getPosition() == null || existing.getPosition() != position) {
                    existing.setPosition(position);
                    linkDao.update(existing);
                }
            }

            // Only marked successful when every step ran; the endTransaction in finally commits in
            // that case and rolls back every insert, update and delete otherwise.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            savedWithoutErrors = false;
            workGroup = workGroupBefore;
            createMode = createModeBefore;
            if (!Constants.DEVELOPMENT_MODE) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } finally {
            db.endTransaction();
        }

        // The result is sent only after a commit; on failure the dialog stays open with the edits,
        // so the user can try again.
        if (savedWithoutErrors) {
            returnResult();
        } else {
            new CustomAlertDialog(this, null).showWarningDialog(getString(R.string.alert), getString(R.string.unknown_error));
        }
    }

    private void delete() {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    DaoSession daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
                    // The work group is reloaded by id; when it is already gone nothing is
                    // deleted, but the target is still told to reload.
                    WorkGroup stored = daoSession.getWorkGroupDao().load(workGroup.getId());
                    if (stored != null) {
                        // Soft delete; the student links go with it.
                        stored.delete();
                    }
                    returnResult();
                }
            }
        };
        new CustomAlertDialog(this, listener).showConfirmDialog(getString(R.string.alert), getString(R.string.workgroup_delete_message));
    }

    private void returnResult() {
        if (group != null) {
            group.resetWorkGroupList();
        }
        // Without a target fragment nothing is reported, but the dialog is still dismissed.
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // After save this holds the inserted or reloaded work group with its id; after delete,
            // the work group the dialog was opened with.
            bundle.putSerializable("WorkGroup", workGroup);
            intent.putExtras(bundle);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
        dismiss();
    }
}
