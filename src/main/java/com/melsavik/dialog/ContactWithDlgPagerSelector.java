/*
 * Second pager page, shown after a group is picked: it offers to contact that group's students or
 * their responsibles. Both buttons pass the file to the parent ContactWithDlgFragment and open
 * PAGE_STUDENTS; they differ only in the boolean they pass. The group and file come from the
 * arguments or the setters. setGroup colours both buttons with the group's colour, so it needs the
 * views made in onCreateView.
 */
package com.melsavik.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.model.File;
import com.melsavik.model.Group;

public class ContactWithDlgPagerSelector extends AdditioFragment {

    private File file;
    private Group group;
    private TypefaceTextView btnContactStudents;
    private TypefaceTextView btnContactResponsibles;

    /**
     * Null values are left out of the bundle, so the matching fields stay null after onCreate.
     */
    public static ContactWithDlgPagerSelector newInstance(Group group, File file) {
        ContactWithDlgPagerSelector f = new ContactWithDlgPagerSelector();

        Bundle args = new Bundle();
        if (group != null)
            args.putSerializable("Group", group);
        if (file != null)
            args.putSerializable("File", file);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null && getArguments().containsKey("Group")){
            group = (Group) getArguments().getSerializable("Group");
        }
        if (getArguments() != null && getArguments().containsKey("File")) {
            file = (File) getArguments().getSerializable("File");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R
                .layout.pager_contact_selector, container, false);

        btnContactStudents = view.findViewById(R.id.btn_contact_students);
        btnContactStudents.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                ContactWithDlgFragment parent = (ContactWithDlgFragment)getParentFragment();
                parent.setFile(file);
                // Same target page as the responsibles button, which passes true instead of false.
                parent.changePagerPage(parent.PAGE_STUDENTS,false);
            }
        });
        btnContactResponsibles = view.findViewById(R.id.btn_contact_responsibles);
        btnContactResponsibles.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                ContactWithDlgFragment parent = (ContactWithDlgFragment)getParentFragment();
                parent.setFile(file);
                parent.changePagerPage(parent.PAGE_STUDENTS,true);
            }
        });
        
        // The group from the arguments is applied only after both buttons exist, because setGroup
        // writes their text colour.
        if(group!=null)
            setGroup(group);
            
        return view;
    }

    /**
     * Call only after onCreateView with a non-null group; it dereferences both buttons and the
     * group.
     */
    public void setGroup (Group group) {
        this.group = group;
        btnContactStudents.setTextColor(group.getRGBColor());
        btnContactResponsibles.setTextColor(group.getRGBColor());
    }

    /**
     * Only stores the file; it is read when a button is next clicked.
     */
    public void setFile (File file) {
        this.file = file;
    }
}
