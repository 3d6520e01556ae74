/*
 * Fills a list page with the notes attached to one student's membership in one group.
 * onViewCreated installs the adapter over the shared listItems and calls loadList, which reads the
 * notes on a background task and swaps them into listItems when it finishes. Tapping a row loads
 * that note by id and opens it with this page as the target. onActivityResult, changeStudent and
 * refresh each load the list again, and listItems is refilled in place so the adapter keeps
 * working on the same list object.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.melsavik.adapter.AnnotationListAdapter;
import com.melsavik.adapter.AnnotationListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioListFragment;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.NoteDao;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Annotations page of the student dialog. It lists the notes written about the student in the
 * dialog's group; tapping one opens it in AnnotationDlgFragment, and a change reported back
 * reloads the list.
 */
public class StudentDlgPagerAnnotations extends AdditioListFragment {

    /**
     * Request code passed with setTargetFragment and checked in onActivityResult to recognise
     * replies from the annotation dialog.
     */
    private static final int REQUEST_ANNOTATION = 37;

    private StudentDlgPagerAnnotations self = this;
    private Context mContext;
    private View rootView;
    private Student student;
    private Group group;
    private NoteDao noteDao;
    private TypefaceTextView noItems;

    /**
     * Created once in onCreate and refilled by loadList, so the adapter built on it in
     * onViewCreated sees each reload.
     */
    private ArrayList<AnnotationListItem> listItems;
    private AnnotationListAdapter listAdapter;

    public static StudentDlgPagerAnnotations newInstance(Student student, Group group) {
        StudentDlgPagerAnnotations fragment = new StudentDlgPagerAnnotations();

        Bundle args = new Bundle();
        // A blank Student is stored when none is given, as in the other student pages.
        if (student != null) {
            args.putSerializable("Student", student);
        } else {
            args.putSerializable("Student", new Student());
        }
        if (group != null) {
            group.resetTabList();
            args.putSerializable("Group", group);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            if (getArguments().containsKey("Student")) {
                student = (Student) getArguments().getSerializable("Student");
            }
            if (getArguments().containsKey("Group")) {
                group = (Group) getArguments().getSerializable("Group");
            }
        }
        listItems = new ArrayList<>();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context normally comes from onAttach; the container's context is used only when it
        // has not been set.
        if (mContext == null) {
            mContext = container.getContext();
        }

        rootView = inflater.inflate(R.layout.pager_student_annotations, container, false);
        noItems = (TypefaceTextView) rootView.findViewById(R.id.txt_no_items);
        noteDao = ((AppCommons) mContext.getApplicationContext()).getDaoSession().getNoteDao();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        listAdapter = new AnnotationListAdapter(mContext, listItems, R.layout.list_item_annotation, false);
        setListAdapter(listAdapter);

        // The first load runs only once the adapter exists, because the result step of loadList
        // does nothing without it.
        loadList();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Any position outside listItems is ignored before the list is indexed.
        if (position < 0 || position >= listItems.size()) {
            return;
        }

        // The note is loaded again by the item's id, so the dialog receives the stored note; a
        // note that is no longer stored opens nothing.
        Note note = noteDao.load(listItems.get(position).getItemId());
        if (note != null) {
            DialogFragment annotationDlgFragment = AnnotationDlgFragment.newInstance(note, true, true);
            annotationDlgFragment.setTargetFragment(StudentDlgPagerAnnotations.this, REQUEST_ANNOTATION);
            annotationDlgFragment.setRetainInstance(false);
            annotationDlgFragment.setShowsDialog(true);
            annotationDlgFragment.show(getFragmentManager(), "annotationsDlgFragment");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The annotation dialog reports a change with RESULT_OK, or 23 after a deletion.
        if (requestCode == REQUEST_ANNOTATION && (resultCode == Activity.RESULT_OK || resultCode == 23)) {
            loadList();
        }
    }

    /**
     * Reads the notes of the student's membership in the group off the UI thread. A student that
     * is not stored yet, or is not in the group, has none.
     */
    private void loadList() {
        AdditioAsyncTask task = new AdditioAsyncTask() {
            // Starts empty, so a student without a membership in the group ends with an empty list
            // and the no-items text.
            private List<Note> notes = new ArrayList<>();
            Boolean mLoadedWithoutErrors = true;

            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                try {
                    // Notes are looked up only for a student attached to the DAO and only when a
                    // group is set; otherwise notes stays empty.
                    if (student != null && student.isAttachedInDAO() && group != null) {
                        // Both resets drop cached lists, so notes added or deleted since the last
                        // load are read again from the database.
                        student.resetStudentGroupList();
                        StudentGroup studentGroup = student.getStudentGroupByGroup(group);
                        if (studentGroup != null) {
                            studentGroup.resetNoteList();
                            // The notes are copied into a new list, kept apart from the
                            // membership's cached list.
                            notes = new ArrayList<>(studentGroup.getNoteList());
                        }
                    }
                } catch (Exception e) {
                    // After an exception the previous items stay on screen, because onPostExecute
                    // replaces them only after a successful load.
                    mLoadedWithoutErrors = false;
                }
            }

            @Override
            public void onPostExecute() {
                // listItems is changed only here, on the UI thread, and notifyDataSetChanged
                // follows at once as the adapter requires.
                if (mLoadedWithoutErrors && listAdapter != null) {
                    listItems.clear();
                    listItems.addAll(AnnotationListItem.convertNoteToAnnotationItemList(mContext, notes));
                    listAdapter.notifyDataSetChanged();
                    noItems.setVisibility(listItems.isEmpty() ? View.VISIBLE : View.GONE);
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }

    /**
     * Replaces the student and reloads through refresh; before the view exists only the field
     * changes, and onViewCreated loads the list later.
     */
    public void changeStudent(Student student) {
        this.student = student;
        refresh();
    }

    /**
     * Reloads the list; does nothing before the page has a view or after it was detached.
     */
    public void refresh() {
        if (listAdapter != null && !self.isDetached()) {
            loadList();
        }
    }
}
