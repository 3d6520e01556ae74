/*
 * Offers four ways to import students inside a parent StudentImportDlgFragment, each shown as a
 * button tinted with the group's color. The first button only moves the parent's pager to page 1.
 * Each of the other three builds an Intent with a single true boolean extra (excelImport,
 * quickImport or groupPicture). It passes that Intent, with RESULT_OK and the parent's target
 * request code, straight to the parent's target fragment through onActivityResult, then dismisses
 * the parent. The group travels in the arguments bundle written by newInstance and is read back in
 * onCreate, before onCreateView uses it.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melsavik.additio.R;
import com.melsavik.custom.AdditioFragment;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.custom.TypefaceTextView;
import com.melsavik.domain.Constants;
import com.melsavik.model.Group;

public class StudentImportDlgSelectorPager extends AdditioFragment {

    private Group group;
    private View rootView;

    /**
     * The group is stored under the key "Group" only when it is non-null, and onCreate reads the
     * same key. onCreateView calls getRGBColor on the result without a check, so the fragment
     * needs a non-null group.
     */
    public static StudentImportDlgSelectorPager newInstance(Group group) {
        StudentImportDlgSelectorPager f = new StudentImportDlgSelectorPager();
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

        if (getArguments() != null && getArguments().containsKey("Group")) {
            group = (Group) getArguments().getSerializable("Group");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().getApplicationContext();

        rootView = inflater.inflate(R.layout.pager_student_import_selector, container, false);

        TypefaceTextView btnImportStudents = (TypefaceTextView) rootView.findViewById(R.id.btn_import_students);

        btnImportStudents.setTextColor(group.getRGBColor());

        // Every button casts getParentFragment to StudentImportDlgFragment, so this page has to be
        // hosted as a child of that dialog. All four buttons share the
        // GROUP_DETAILS_TIME_BETWEEN_CLICKS interval.
        btnImportStudents.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                ((StudentImportDlgFragment) getParentFragment()).changePagerPage(1, null);
            }
		});

        TypefaceTextView btnImportStudentsExcel = (TypefaceTextView) rootView.findViewById(R.id.btn_import_students_excel);

        btnImportStudentsExcel.setTextColor(group.getRGBColor());

        btnImportStudentsExcel.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
            @Override
            public void onDebouncedClick(View v) {
                // onActivityResult is called directly and synchronously, so the target has handled
                // the excelImport result before dismiss closes the dialog.
                Intent mIntent = new Intent();
                Bundle mBundle = new Bundle();
                mBundle.putBoolean("excelImport", true);
                mIntent.putExtras(mBundle);
                ((StudentImportDlgFragment) getParentFragment()).getTargetFragment().onActivityResult(((StudentImportDlgFragment) getParentFragment()).getTargetRequestCode(), Activity.RESULT_OK, mIntent);
                ((StudentImportDlgFragment) getParentFragment()).dismiss();
            }
		});

		TypefaceTextView btnQuickEntry = (TypefaceTextView) rootView.findViewById(R.id.btn_quick_entry);

		btnQuickEntry.setTextColor(group.getRGBColor());

		btnQuickEntry.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// This button uses the same result path as the Excel button; only the extra key
				// differs, here quickImport.
				Intent mIntent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putBoolean("quickImport", true);
				mIntent.putExtras(mBundle);
				((StudentImportDlgFragment) getParentFragment()).getTargetFragment().onActivityResult(((StudentImportDlgFragment) getParentFragment()).getTargetRequestCode(), Activity.RESULT_OK, mIntent);
				((StudentImportDlgFragment) getParentFragment()).dismiss();
			}
		});

		TypefaceTextView btnImportGroupPicture = (TypefaceTextView) rootView.findViewById(R.id.btn_import_group_picture);

		btnImportGroupPicture.setTextColor(group.getRGBColor());

		btnImportGroupPicture.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// This button uses the same result path again, with groupPicture as the only
				// extra, followed by the same dismiss.
				Intent mIntent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putBoolean("groupPicture", true);
				mIntent.putExtras(mBundle);
				((StudentImportDlgFragment) getParentFragment()).getTargetFragment().onActivityResult(((StudentImportDlgFragment) getParentFragment()).getTargetRequestCode(), Activity.RESULT_OK, mIntent);
				((StudentImportDlgFragment) getParentFragment()).dismiss();
			}
		});
        
        return rootView;
    }
}
