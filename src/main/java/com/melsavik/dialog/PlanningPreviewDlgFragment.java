/*
 * Shows a planning in a non-editable planning view, with the planning and a date-label flag passed
 * through the arguments. Sections come from the planning when it is attached to the DAO. The time
 * range and group label come from its event or planning unit, and the event also supplies the
 * title of the latest planning unit of its group. An optional Runnable is kept on the instance and
 * runs whenever the dialog is dismissed, whether by the close label or the back key.
 */
package com.melsavik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.model.Event;
import com.melsavik.model.Group;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningUnit;
import com.melsavik.model.PlanningUnitDao;
import com.melsavik.widgets.PlanningEditView;
import com.melsavik.widgets.PlanningView;
import com.melsavik.widgets.PlanningViewBase;

import java.util.List;

public class PlanningPreviewDlgFragment extends CustomDialogFragment {

	private Context mContext;

	private View rootView;

	@BindView(R.id.txt_close)
	TextView tvClose;

	@BindView(R.id.planningPreview)
	PlanningEditView planningViewPreview;

	private Planning mPlanning;
	private boolean isReadOnly;
	private PlanningPreviewDlgFragment self = this;
	/**
	 * Held only in a field, not in the arguments, so a recreated fragment has no Runnable to run.
	 */
	private Runnable runnable = null;

	/**
	 * Arguments key for the flag that swaps the group name for a start date.
	 */
	private static final String TAG_SHOW_SESSION_DATES = "REPLACE_GROUP_NAME_FOR_DATES";
	private boolean mReplaceGroupNameForDates;

	public static PlanningPreviewDlgFragment newInstance(Planning planning) {

		// By default the group name is kept and nothing runs on dismiss.
		return newInstance(planning, false, null);

	}

	public static PlanningPreviewDlgFragment newInstance(Planning planning, boolean replaceGroupNameForDates,
			Runnable runnable) {

		PlanningPreviewDlgFragment fragment = new PlanningPreviewDlgFragment();
		fragment.setStyle(STYLE_NORMAL, 0);
		Bundle args = new Bundle();
		args.putSerializable("Planning", planning);
		args.putBoolean(TAG_SHOW_SESSION_DATES, replaceGroupNameForDates);

		fragment.runnable = runnable;

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, 0);

		mPlanning = (Planning) getArguments().getSerializable("Planning");
		mReplaceGroupNameForDates = getArguments().getBoolean(TAG_SHOW_SESSION_DATES);

		// Both the group and its role must be non-null before the role is compared with 3.
		isReadOnly = mPlanning.getGroup() != null && mPlanning.getGroup().getRole() != null
				&& mPlanning.getGroup().getRole() == 3;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mContext = getActivity();

		rootView = inflater.inflate(R.layout.dlgfragment_planningpreview, container, false);

		ButterKnife.bind(this, rootView);

		// Initialize view bindings
		initializeViews();

		// Load dialog values from model
		updateViewFromModel();

		return rootView;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Listener on back button
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(final DialogInterface dialog, int keyCode, KeyEvent event) {
				// The back key's down event dismisses the dialog, and returning false leaves the
				// key unconsumed.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					// To dismiss the fragment when the back-button is pressed.
					self.dismiss();
				}
				return false;
			}
		});

		return dialog;
	}

	@Override
	public void onDestroyView() {
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		setDialogDimensions();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setDialogDimensions();
	}

	///////////////////////////////////////////////////////////////////////
	// ////////// Initializations ///////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	private void initializeViews() {
		// Top bar initialization

		tvClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// Uses the parent fragment's manager when nested, so dialogs opened from the view are
		// shown where the parent lives.
		planningViewPreview.bindView(getUsableFragmentManager(), self, self.getActivity());

		// setPlanningSections runs only for a planning attached to the DAO that has at least one
		// section.
		if (mPlanning != null && mPlanning.isAttachedInDAO()) {

			List<PlanningSection> planningSectionList = mPlanning.getPlanningSectionList();

			if (planningSectionList != null && planningSectionList.size() > 0)

				planningViewPreview.setPlanningSections(planningSectionList);
		}

	}

	private void updateViewFromModel() {

		Group group = mPlanning.getGroup();

		if (group != null)
			planningViewPreview.setGroupName(group.getTitle());
		planningViewPreview.setTitle(mPlanning.getTitle());

		Event mEvent = mPlanning.getEvent();
		if (mEvent != null) {
			// The time range reads as start and end times joined by " - ", each formatted with
			// Planning.stringTimeFormat.
			String eventDate = String.format("%s - %s", Planning.stringTimeFormat.format(mEvent.getStartDate()),
					Planning.stringTimeFormat.format(mEvent.getEndDate()));

			planningViewPreview.setEventDate(eventDate);

			// Selects the event group's planning units that start on or before the event, in
			// ascending start order. For example, with units starting on days 1, 5 and 9 and the
			// event on day 6, the list holds days 1 and 5.
			List<PlanningUnit> planningUnitList = new PlanningUnit().getDao(mContext).queryBuilder()
					.where(PlanningUnitDao.Properties.StartDate.le(mEvent.getStartDate()))
					.where(PlanningUnitDao.Properties.GroupId.eq(mEvent.getGroupId())).orderAsc(PlanningUnitDao.Properties.StartDate)
					.build().list();

			if (planningUnitList.size() > 0) {

				// The last entry is the unit that started most recently at or before the event, so
				// day 5 in that example.
				PlanningUnit lastPlanningUnit = planningUnitList.get(planningUnitList.size() - 1);

				String planningUnitTitle = lastPlanningUnit.getPlanningSafe(mContext).getTitle();

				planningViewPreview.setPlanningUnit(planningUnitTitle);
			}

			// With the flag set, the event's start date replaces the group name set above.
			if (mReplaceGroupNameForDates) {
				String groupName = Planning.stringDateFormat.format(mEvent.getStartDate());
				planningViewPreview.setGroupName(groupName);
			}
		}

		// This runs after the event branch, so when both exist, the unit's fixed time range and
		// start date win.
		PlanningUnit mPlanningUnit = mPlanning.getPlanningUnit();
		if (mPlanningUnit != null) {
			String eventDate = "09:00 - 10:00";

			planningViewPreview.setEventDate(eventDate);

			if (mReplaceGroupNameForDates) {
				String groupName = Planning.stringDateFormat.format(mPlanningUnit.getStartDate());
				planningViewPreview.setGroupName(groupName);
			}

		}

		// Every callback method does nothing, since the preview accepts no edits.
		PlanningViewBase.IPlanningCallback<PlanningView> callback = new PlanningViewBase.IPlanningCallback<PlanningView>() {

			@Override
			public void reload(PlanningView view) {
			}

			@Override
			public void openPlanningEditor(PlanningView view) {

			}

			@Override
			public Planning notifySave(PlanningView view, List<PlanningSection> unSavedPlanningSections) {

				return null;
			}

			@Override
			public void notifyChanges(PlanningView view) {
			}
		};

		planningViewPreview.setPlanningCallback(callback);

		// The view is shown as a template without plus features and with editing turned off.
		planningViewPreview.setPlus(false);
		planningViewPreview.setTemplate(true);

		planningViewPreview.setEditable(false);

		// The color is applied only when a group exists; without one the view keeps its own color.
		if (group != null) {
			String groupColorHex = mPlanning.getGroup().getColorHEX();
			planningViewPreview.setGroupColor(Color.parseColor(groupColorHex));
		}

		planningViewPreview.notifyDatasetChanged();
	}

	private FragmentManager getUsableFragmentManager() {
		return (getParentFragment() != null ? getParentFragment().getFragmentManager() : getFragmentManager());
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// The Runnable runs after the base dismissal handling, once per dismiss.
		super.onDismiss(dialog);

		if (runnable != null)
			runnable.run();
	}
}
