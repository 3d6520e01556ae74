/*
 * Selector page that lists the students of the note's group and passes the chosen StudentGroup to
 * psm.OnItemSelected under "StudentGroup". onCreateView reads the note from the arguments and sets
 * up the same selector layout as the group page, with the same parts hidden. onActivityCreated
 * sets a new adapter over listItems, attaches the click listener and calls refresh. refresh fills
 * the list synchronously from the group's student list. Clicks resolve rows against that same
 * student list.
 */
package com.melsavik.additio;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melsavik.adapter.StudentListAdapter;
import com.melsavik.adapter.StudentListItem;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Group;
import com.melsavik.model.Note;
import com.melsavik.model.StudentGroup;

import java.util.ArrayList;
import java.util.List;

public class AnnotationsPagerStudentFragment extends AnnotationSelectorFragment {

	private Context context;
	private StudentListAdapter listAdapter;
	/**
	 * Set only when the "Note" argument exists and is non-null; otherwise refresh catches the
	 * exception from note.getGroup(), leaves the list empty, and so no row can be clicked.
	 */
	private Note note;

	private final ArrayList<StudentListItem> listItems = new ArrayList<>();

	public AnnotationsPagerStudentFragment() {
	}

	public static AnnotationsPagerStudentFragment newInstance(Note note) {
		AnnotationsPagerStudentFragment myFragment = new AnnotationsPagerStudentFragment();

		Bundle args = new Bundle();
		args.putSerializable("Note", note);
		myFragment.setArguments(args);
		return myFragment;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		
		context = container.getContext();
		View v = inflater.inflate(R.layout.pager_annotation_selector, container, false);

		((AppCommons)context.getApplicationContext()).getDaoSession();
		
		if (getArguments() != null && getArguments().containsKey("Note")
			&& getArguments().getSerializable("Note") != null) {
			note = (Note) getArguments().getSerializable("Note");
		}

		ImageView ivAddResource = (ImageView) v.findViewById(R.id.iv_add_resource);
		ivAddResource.setColorFilter(context.getResources().getColor(R.color.additio_new_black), PorterDuff.Mode.MULTIPLY);

		LinearLayout layoutRight = (LinearLayout) v.findViewById(R.id.layout_right);
		layoutRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				psm.OnClickNothing();
			}
		});
		LinearLayout layoutLeft = (LinearLayout) v.findViewById(R.id.layout_left);
		layoutLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				psm.OnClickEditAnnotations();
			}

		});
		TypefaceTextView txtTitle = (TypefaceTextView) v.findViewById(R.id.txt_title);
		txtTitle.setText(context.getResources().getString(R.string.annotation_selectStudent));
		
		if(!((AppCommons)context.getApplicationContext()).getIsTablet())
			txtTitle.setVisibility(View.GONE);
		
		v.findViewById(R.id.txt_nothing).setVisibility(View.VISIBLE);
		
		ivAddResource.setVisibility(View.GONE);
		v.findViewById(R.id.layout_search).setVisibility(View.GONE);
		v.findViewById(R.id.quickscroll).setVisibility(View.GONE);
		
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// A new adapter is made on every call, but it wraps the same final listItems list.
		listAdapter = new StudentListAdapter(context, listItems, R.layout.list_item_student);
		setListAdapter(listAdapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				StudentListAdapter.ViewHolder holder = (StudentListAdapter.ViewHolder) view.getTag();
				// Rows with no holder or no studentGroupId are ignored; the id is looked up in the
				// group's student list, not in listItems.
				if (holder != null && holder.getStudentGroupId() != null) {
					StudentGroup selectedStudentGroup = null;
					selectedStudentGroup = StudentGroup.getEntityFromIterableById(note.getGroup().getStudentGroupList(),
							holder.getStudentGroupId());

					if (selectedStudentGroup != null) {
						Bundle bundle = new Bundle();
						bundle.putSerializable("StudentGroup", selectedStudentGroup);
						psm.OnItemSelected(view, bundle);
					}
				}
			}
		});
		refresh();
		
		super.onActivityCreated(savedInstanceState);
	}

	private void refresh() {
		listItems.clear();

		Group group = null;
		// An exception from getGroup is printed and treated like having no group, which leaves the
		// list empty.
		try {
			group = note.getGroup();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		if (group != null) {
			// The list was cleared at the top, so a repeated refresh replaces the rows instead of
			// adding to them.
			List<StudentGroup> students = note.getGroup().getStudentGroupList();
			StudentListItem.convertStudentList(students);
			listItems.addAll(StudentListItem.convertStudentList(students));
			// Needed because the adapter reads listItems directly and does not see the in-place
			// change otherwise.
			listAdapter.notifyDataSetChanged();
		}
	}

}
