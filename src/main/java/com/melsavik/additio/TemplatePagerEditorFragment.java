/*
 * Sets up the shared note pager editor for editing a template. newInstance packs the note and
 * three lock flags into the arguments. onCreateView inflates the template layout, lets the base
 * class bind and fill the views, then changes the title and hides the group selector.
 * onActivityResult takes the folder picker's answer and writes it into the inherited
 * selectedFolder and its txtFolder label.
 */
package com.melsavik.additio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melsavik.model.Folder;
import com.melsavik.model.Note;

public class TemplatePagerEditorFragment extends AbstractNotePagerEditorFragment {

    /**
     * The Boolean parameters are unboxed by putBoolean, so passing null for any lock flag throws a
     * NullPointerException here.
     */
    public static TemplatePagerEditorFragment newInstance(Note note, Boolean lockedGroup, Boolean lockedEvent, Boolean lockedStudent) {
        TemplatePagerEditorFragment f = new TemplatePagerEditorFragment();
        Bundle args = new Bundle();
        args.putSerializable("Note", note);
        args.putBoolean("lockedEvent", lockedEvent);
        args.putBoolean("lockedGroup", lockedGroup);
        args.putBoolean("lockedStudent", lockedStudent);
        f.setArguments(args);
        return f;
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode ==  Activity.RESULT_OK) {
            // Result of the folder picker
            if (requestCode == 224) {
                if (data!= null && data.getExtras() != null) {
                    // A missing "Folder" extra leaves the current selection alone. A present but
                    // null one clears the selection and shows the "none" label instead.
                    if (data.getExtras().containsKey("Folder")) {
                        selectedFolder = (Folder) data.getExtras().getSerializable("Folder");
                        if (selectedFolder != null) {
                            txtFolder.setText(selectedFolder.getName());
                        }else{
                            txtFolder.setText(getString(R.string.folders_folder_none));
                        }
                    }
                }
            }
        }
	}

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.pager_template_editor,container, false);

		// The views are bound before updateViewFromModel fills them from the model or from
		// savedInstanceState.
		initializeView(rootView);

		updateViewFromModel(savedInstanceState);

        TextView txtTitle = rootView.findViewById(R.id.txt_title);
        txtTitle.setText(getString(R.string.annotation_editTemplate));

        LinearLayout gLayoutSelectGroup = rootView.findViewById(R.id.layout_select_group);
        // GONE rather than INVISIBLE, so the selector also takes no space in the template layout.
        gLayoutSelectGroup.setVisibility(View.GONE);

        return rootView;
    }
}
