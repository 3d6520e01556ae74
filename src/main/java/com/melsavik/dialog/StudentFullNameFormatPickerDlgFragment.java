/*
 * Shows a two-entry list of student full-name formats (last-first, then first-last) and marks the
 * one matching the stored settings value. The settings entity comes from the fragment arguments,
 * or, when the no-argument factory was used, is read from the DAO session at tap time. A tap
 * writes "2" for first-name-last-name or "1" for the other format into that entity and persists
 * it. It then reports RESULT_OK with no intent to the target fragment and dismisses the dialog.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.melsavik.adapter.StudentFullNameFormatListAdapter;
import com.melsavik.adapter.StudentFullNameFormatListAdapter.ViewHolder;
import com.melsavik.adapter.StudentFullNameFormatListItem;
import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.model.Settings;

import java.util.ArrayList;

/**
 * Dialog to pick the student full name format.
 */
public class StudentFullNameFormatPickerDlgFragment extends CustomDialogFragment {

	/**
	 * Application context set in onCreateView, so onConfigurationChanged and the click handler
	 * rely on the view having been created first.
	 */
	private Context context;

	private StudentFullNameFormatListAdapter studentFullNameFormatAdapter;
	/**
	 * One item per string from loadFullNameFormats, in that order, built together with the
	 * adapter.
	 */
	private ArrayList<StudentFullNameFormatListItem> studentFullNameFormatListItems;
	private ListView lvStudentFullNameFormat;

	/**
	 * Null after the no-argument factory until the first tap loads the stored entity.
	 */
	private Settings settings;

	public static StudentFullNameFormatPickerDlgFragment newInstance() {
		return new StudentFullNameFormatPickerDlgFragment();
	}

	/**
	 * Stores the entity under the "Settings" key that onCreate reads back.
	 */
	public static StudentFullNameFormatPickerDlgFragment newInstance(Settings settings) {
		StudentFullNameFormatPickerDlgFragment dialogFragment = new StudentFullNameFormatPickerDlgFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("Settings", settings);
		dialogFragment.setArguments(bundle);
		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A theme of 0 lets DialogFragment pick its default theme for STYLE_NORMAL.
		setStyle(STYLE_NORMAL, 0);

		if (getArguments() != null) {
			if (getArguments().containsKey("Settings")) {
				this.settings = (Settings) getArguments().getSerializable("Settings");
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The feature must be requested before content is set, which happens only after this view
		// is returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(true);
		// A transparent window background leaves only the inflated layout's own background
		// visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		context = getActivity().getApplicationContext();
		View root = inflater.inflate(R.layout.dlgfragment_student_fullname_format_picker, container, false);
		lvStudentFullNameFormat = (ListView) root.findViewById(R.id.lv_student_fullname_format);
		lvStudentFullNameFormat.setDividerHeight(1);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Dimensions are re-applied on every resume.
		setSmallDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Only phones get their dimensions recomputed on configuration changes; tablets keep the
		// size set at resume.
		if (!((AppCommons) context.getApplicationContext()).getIsTablet()) {
			setSmallDialogDimensions();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// When the adapter already exists, its items and their selected flags are reused instead
		// of being rebuilt.
		if (studentFullNameFormatAdapter == null) {

			String[] fullNameStudents = loadFullNameFormats();

			studentFullNameFormatListItems = new ArrayList<>();

			for (int i = 0; i < fullNameStudents.length; i++) {
				StudentFullNameFormatListItem universalID = new StudentFullNameFormatListItem();
				universalID.setName(fullNameStudents[i]);
				if (settings != null) {
					// Value "2" maps to the first-name-last-name string and any other value to
					// last-name-first-name. An item is selected when its text equals that string,
					// so value "1" selects item 0 and "2" selects item 1.
					universalID
							.setSelected(getResources()
									.getString(settings.getValue().equals("2") ? R.string.settings_students_firstNameLastName
											: R.string.settings_students_lastNameFirstName).equals(
											fullNameStudents[i]));
				} else {
					// Without settings, no format is preselected.
					universalID.setSelected(false);
				}

				studentFullNameFormatListItems.add(universalID);
			}

			studentFullNameFormatAdapter = new StudentFullNameFormatListAdapter(context,
					studentFullNameFormatListItems, R.layout.list_item_student_fullname_format, true);
		}
		lvStudentFullNameFormat.setAdapter(studentFullNameFormatAdapter);

		lvStudentFullNameFormat.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int pos, long id) {

				ViewHolder holder = (ViewHolder) view.getTag();
				// The holder's value is the displayed localized string, so it is compared against
				// the resource string rather than the position.
				String selectedItemSelected = holder.getValue();
				String firstNameLastNameFormat = getResources().getString(R.string.settings_students_firstNameLastName);

				// The no-argument factory passes no settings entity: the stored one is read here.
				if (settings == null) {
					settings = Settings.getStudentFullNameFormatSetting(((AppCommons) context.getApplicationContext()).getDaoSession());
				}

				if (selectedItemSelected.equals(firstNameLastNameFormat)) {
					// Example: tapping "first name last name" stores "2"; tapping the other entry
					// stores "1".
					settings.setValue("2");
				} else {
					settings.setValue("1");
				}

				((AppCommons) context.getApplicationContext()).getDaoSession().getSettingsDao().update(settings);

				// Requires a target fragment set by the caller; no intent is sent, so the target
				// has to read the updated setting itself.
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);
				dismiss();
			}
		});

		super.onActivityCreated(savedInstanceState);
	}

	private String[] loadFullNameFormats() {
		// This order fixes list positions: last-name-first-name at 0, first-name-last-name at 1.
		return new String[] { getString(R.string.settings_students_lastNameFirstName),
				getString(R.string.settings_students_firstNameLastName) };
	}
}
