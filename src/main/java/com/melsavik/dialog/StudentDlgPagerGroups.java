/*
 * Shows, as a list tab of the student dialog, the groups a student belongs to, built from the
 * arguments that newInstance packs into a bundle and onCreate unpacks. onActivityCreated binds one
 * adapter to the shared listItems list and starts loadList only while that list is empty. loadList
 * collects enabled groups in a background task, then in onPostExecute appends them to groups and
 * listItems and notifies the adapter. changeStudent swaps the student and reloads from empty
 * lists, and a generation counter stops an older load from adding its results after a newer one
 * has begun.
 */
package com.melsavik.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavik.adapter.GroupListAdapter;
import com.melsavik.adapter.GroupListItems;
import com.melsavik.additio.R;
import com.melsavik.custom.AdditioListFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.AdditioAsyncTask;
import com.melsavik.model.Group;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;

import java.util.ArrayList;

public class StudentDlgPagerGroups extends AdditioListFragment {

	private GroupListAdapter listAdapter;

	private Context context;

	private View rootView;
	private Student student;
	private Group group;
	private ArrayList<Group> groups;
	private ArrayList<GroupListItems> listItems;
	/**
	 * Raised by each loadList call and compared by that call's task, so only the most recent load
	 * may change the lists.
	 */
	private int loadGeneration;
	
	public static StudentDlgPagerGroups newInstance(Student student) {
		return StudentDlgPagerGroups.newInstance(student, null);
	}

	public static StudentDlgPagerGroups newInstance(Group group) {
		return StudentDlgPagerGroups.newInstance(null, group);
	}

	public static StudentDlgPagerGroups newInstance(Student student, Group group) {
		StudentDlgPagerGroups dlg = new StudentDlgPagerGroups();

		Bundle args = new Bundle();

        // A missing student is replaced by a new Student, so onCreate always finds a "Student" key
        // in bundles built here.
        if(student != null){
            args.putSerializable("Student", student);
        }else{
            args.putSerializable("Student", new Student());
        }

        if(group != null){
            group.resetTabList();
            args.putSerializable("Group", group);
        }
		
		dlg.setArguments(args);
		return dlg;
	}	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments() != null
				&& getArguments().containsKey("Student")) {
			student = (Student) getArguments().getSerializable(
					"Student");
		}

		if (getArguments() != null
				&& getArguments().containsKey("Group")) {
			group = (Group) getArguments().getSerializable(
					"Group");
		}
        
        groups = new ArrayList<Group>();

        listItems = new ArrayList<GroupListItems>();

	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Kept for the adapter and for the DAO session lookup in loadList; a null container would
        // throw here.
        context = container.getContext();
        rootView = inflater.inflate(R.layout.pager_student_groups, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // The adapter is created only once and keeps a reference to listItems, so later loads
        // change that list in place and then call notifyDataSetChanged instead of setting a new
        // adapter.
        if (listAdapter == null) {
            listAdapter = new GroupListAdapter(context, listItems, R.layout.list_item_group, false);
            setListAdapter(listAdapter);

        }
        // Loading is skipped when items are already present, so running this method again does not
        // append the same groups twice.
        if (listItems.size() < 1) {
            loadList();
        }
        super.onActivityCreated(savedInstanceState);
    }

    private void loadList() {

        // Example: changeStudent is called twice in quick succession, giving generations 1 and 2;
        // when the first task finishes, 1 != loadGeneration (2), so its groups are dropped.
        final int generation = ++loadGeneration;
        // Results go into a local list and are copied into groups and listItems only in
        // onPostExecute, and only after the generation check.
        final ArrayList<Group> loaded = new ArrayList<Group>();
        AdditioAsyncTask task = new AdditioAsyncTask() {
            Boolean mSavedWithoutErrors = true;

            @Override
            public void onPreExecute() {

            }

            @Override
            public void doInBackground() {
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);


                try {
                    // Without a saved student (null id or no group list), only the dialog's own
                    // group is shown, whether or not it is enabled.
                    if (student != null
                            && student.getId() != null
                            && student.getStudentGroupList() != null) {

                        // Tracks whether the dialog's own group is among the student's groups
                        Boolean hasMainGroup = false;

                        // The DAO session comes from the application context cast to AppCommons,
                        // so context must already be set by onCreateView.
                        for (StudentGroup sg : student.getOrderedStudentGroups(((AppCommons) context.getApplicationContext()).getDaoSession(), null, false)) {
                            Group gr = sg.getGroup();
                            if (group != null && group.getId() != null && gr != null && gr.getId() != null && group.getId().equals(gr.getId())) {
                                hasMainGroup = true;
                            }
                            if (gr != null && gr.isEnabled()) {
                                loaded.add(gr);
                            }

                        }
                        // The dialog's group is appended last when it is enabled and none of the
                        // student's groups has the same id.
                        if (!hasMainGroup && group != null && group.isEnabled()) {
                            loaded.add(group);
                        }
                    } else if (group != null) {
                        loaded.add(group);
                    }
                } catch (Exception e) {
                    // On any failure nothing is added to listItems, even if part of the result
                    // was already collected.
                    mSavedWithoutErrors = false;
                }

            }

            @Override
            public void onPostExecute() {

                if (mSavedWithoutErrors && generation == loadGeneration) {
                    groups.addAll(loaded);
                    for (Group group : loaded) {
                        GroupListItems item = new GroupListItems();

                        item.setId(group.getId());
                        // A status of 1 marks the item as archived.
                        item.setArchived(group.getStatus() == 1);
                        // The index is the item's position at the time it is appended, for example
                        // 0, 1, 2 for a load into an empty list.
                        item.setItemIndex(listItems.size());
                        item.setItemTitle(group.getTitle());
                        item.setItemColor(group.getRGBColor());

                        listItems.add(item);

                    }

                    listAdapter.notifyDataSetChanged();
                }
            }
        };

        task.execute();
        if (!task.isShutdown()) {
            task.shutdown();
        }
    }


    /**
     * This tab has nothing editable, so it never reports changes.
     */
    public Boolean hasChanges() {

		return false;
	}


	/**
	 * A null student only clears the field; the current list stays as it is and no reload starts.
	 */
	public void changeStudent(Student student) {

		this.student = student;
		if(student != null){
			groups.clear();
			listItems.clear();
			loadList();
		}
	}

}
