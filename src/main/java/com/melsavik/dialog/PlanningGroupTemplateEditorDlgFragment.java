/*
 * Edits the first planning template of a group passed in serialized through the fragment
 * arguments. When the view is created, the template's sections are sorted by position and handed
 * to a planning edit view. That view's callback sets a shared change flag, and both cancel and
 * save read it. Cancel asks for confirmation only when there are changes. Save copies the view
 * back into the template, persists it through the application's DAO session and reports RESULT_OK
 * to the target fragment. Binding, initializeViews and updateViewFromModel all run after the
 * template is picked in onCreateView, because each of them reads it.
 */
package com.melsavik.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.CustomDialogFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.DialogHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.widgets.PlanningEditView;
import com.melsavik.widgets.PlanningView;
import com.melsavik.widgets.PlanningViewBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PlanningGroupTemplateEditorDlgFragment extends CustomDialogFragment {

	private Context mContext;

	private View rootView;

	@BindView(R.id.txt_title)
	TextView tvTitle;
	@BindView(R.id.txt_delete)
	TextView tvDelete;
	@BindView(R.id.txt_cancel)
	TextView tvCancel;
	@BindView(R.id.txt_save)
	TextView tvSave;
	@BindView(R.id.planningGroupTemplate)
	PlanningEditView planningViewGroupTemplate;

	/**
	 * Group whose template is edited, read back from the arguments in onCreate.
	 */
	private Group mGroup;
	/**
	 * First entry of the group's template list, chosen in onCreateView; every later method reads
	 * and changes this same instance.
	 */
	private Planning mTemplate;
	/**
	 * Lets the anonymous listeners refer to the fragment, where this would name the listener
	 * itself.
	 */
	private PlanningGroupTemplateEditorDlgFragment self = this;
	/**
	 * Only the edit view's callbacks set this to true; it decides whether cancel asks for
	 * confirmation and whether save writes anything.
	 */
	private Boolean hasChanges = false;
	private LoginAndLicenseManager licenseManager;

	/**
	 * The group travels in the arguments bundle, so a recreated fragment can read it again in
	 * onCreate.
	 */
	public static PlanningGroupTemplateEditorDlgFragment newInstance(Group group) {
		PlanningGroupTemplateEditorDlgFragment fragment = new PlanningGroupTemplateEditorDlgFragment();
		fragment.setStyle(STYLE_NORMAL, 0);
		Bundle args = new Bundle();
		args.putSerializable("Group", group);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(STYLE_NORMAL, 0);

		mGroup = (Group) getArguments().getSerializable("Group");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A window feature must be requested before content is added, so this comes first.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mContext = getActivity();

		rootView = inflater.inflate(R.layout.dlgfragment_editplanningtemplate, container, false);

		licenseManager = LoginAndLicenseManager.getInstance();

		List<Planning> planningTemplatesList = new ArrayList<Planning>();

		// A failed lookup is only logged, so the list stays empty and no template is picked.
		try {
			planningTemplatesList = mGroup.getPlanningTemplatesList(mContext);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only the first template is edited; any other templates of the group are left as they
		// are.
		if (planningTemplatesList.size() > 0)
			mTemplate = planningTemplatesList.get(0);

		// Fields must be bound before initializeViews and updateViewFromModel, which both use
		// them.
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
				// Reacting only to ACTION_DOWN runs cancel once per press instead of again on
				// ACTION_UP. Returning true consumes the key, so the dialog's own back handling does not run.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
					// To dismiss the fragment when the back-button is pressed.
					self.cancel();
					return true;
				}
				return false;
			}
		});

		return dialog;
	}

	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message stops the dialog's dismissal from
		// being reported as the view is destroyed and rebuilt.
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

	public Boolean hasChanges() {
		return hasChanges;
	}

	///////////////////////////////////////////////////////////////////////
	// ////////// Initializations ///////////////////////////////////////
	///////////////////////////////////////////////////////////////////////

	private void initializeViews() {
		// Top bar initialization
		tvTitle.setText(getString(R.string.planning_settings_editTemplate));

		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				cancel();
			}
		});

		String groupColorHex = mGroup.getColorHEX();
		// Color.parseColor throws IllegalArgumentException if the group's hex string is not a
		// valid color.
		tvSave.setTextColor(Color.parseColor(groupColorHex));

		tvSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				save();
			}
		});

		planningViewGroupTemplate.bindView(self.getFragmentManager(), self, self.getActivity());

		// The template's section list is sorted in place by ascending position. For example,
		// positions 4 and 1 compare to 3, so the section at position 1 comes first.
		List<PlanningSection> planningSectionList = mTemplate.getPlanningSectionList();
		Collections.sort(planningSectionList, new Comparator<PlanningSection>() {
			@Override
			public int compare(PlanningSection planningSection, PlanningSection planningSection2) {
				return planningSection.getPosition() - planningSection2.getPosition();
			}
		});
		planningViewGroupTemplate.setPlanningSections(planningSectionList);
	}

	private void updateViewFromModel() {

		// A template carries no event, so the event-date slot gets a fixed time range.
		planningViewGroupTemplate.setEventDate("09:00 - 10:00");

		planningViewGroupTemplate.setGroupName(mGroup.getTitle());
		planningViewGroupTemplate.setTitle(mTemplate.getTitle());
		planningViewGroupTemplate.setPlus(licenseManager.hasPlusAccess());
		planningViewGroupTemplate.setStarter(licenseManager.userIsStarter());

		PlanningViewBase.IPlanningCallback<PlanningView> callback = new PlanningViewBase.IPlanningCallback<PlanningView>() {

			@Override
			public void reload(PlanningView view) {
			}

			@Override
			public void openPlanningEditor(PlanningView view) {

			}

			@Override
			public Planning notifySave(PlanningView view, List<PlanningSection> unSavedPlanningSections) {
				// Both save and change notifications only mark the dialog dirty; notifySave hands
				// no planning back.
				hasChanges = true;

				return null;
			}

			@Override
			public void notifyChanges(PlanningView view) {
				hasChanges = true;
			}
		};

		planningViewGroupTemplate.setPlanningCallback(callback);

		String groupColorHex = mGroup.getColorHEX();
		planningViewGroupTemplate.setGroupColor(Color.parseColor(groupColorHex));

		planningViewGroupTemplate.notifyDatasetChanged();
	}

	/**
	 * Hides the keyboard and then either closes at once or, if there are changes, asks for
	 * confirmation first.
	 */
	private void cancel() {

		DialogHelper.hideDialogKeyboard(mContext, getDialog());

		if (hasChanges()) {
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// On confirmation the DAO session is cleared and the template's section list
					// is reset before dismissing. Any other button leaves the editor open with its
					// edits.
					if (which == Dialog.BUTTON_POSITIVE) {

						((AppCommons) mContext.getApplicationContext()).getDaoSession().clear();

						mTemplate.resetPlanningSectionList();

						self.dismiss();
					}
				}
			};

			CustomAlertDialog dialog = new CustomAlertDialog(self, onClickListener);
			dialog.showConfirmDialog(getString(R.string.alert), getString(R.string.closeWithoutSave_message));
		} else {
			self.dismiss();
		}
	}

	/**
	 * The order of steps matters: section edits are pulled from the views, then the template is
	 * cloned, then the session is cleared, then the title is copied in. The clone therefore holds
	 * the old title, and the equals check below notices title, template-flag or event changes.
	 */
	private void save() {

		DialogHelper.hideDialogKeyboard(mContext, getDialog());

		if (hasChanges()) {

			planningViewGroupTemplate.updatePlanningSectionsFromViews();

			Planning backupTemplate = mTemplate.clone();

			DaoSession daoSession = ((AppCommons) mContext.getApplicationContext()).getDaoSession();

			daoSession.clear();

			updateModelFromView();

			mTemplate.setIsTemplate(true);
			mTemplate.setEventId(null);

			// Persist only if the template differs from its copy
			if (!mTemplate.equals(backupTemplate)) {
				// The template row is written only when it differs from the copy taken before the
				// title update.
				daoSession.getPlanningDao().insertOrReplace(mTemplate);
			}

			// Sections are persisted separately from the template row, from the edit view's
			// current list, so section edits are still handed over even when the row is skipped.
			mTemplate.managePlanningSections(mContext, planningViewGroupTemplate.getPlanningSections(), false);

			// Both cached lists are reset after persisting, so later reads of the template's
			// sections or the group's templates do not reuse the lists loaded before the edit.
			mTemplate.resetPlanningSectionList();
			mGroup.resetPlanningTemplatesList();

			// The caller must have set a target fragment; its request code is passed back with
			// RESULT_OK.
			getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, null);

			self.dismiss();
		} else {
			// With no changes, the dialog closes without notifying the target.
			dismiss();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Only the title comes from the view here; sections are handled by managePlanningSections in
	 * save.
	 */
	private void updateModelFromView() {
		mTemplate.setTitle(planningViewGroupTemplate.getTitle());
	}

}
