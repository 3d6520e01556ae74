/*
 * Hosts one group's planning panel under a header with a title, a subtitle, previous and next
 * arrows and a settings button. Activity and fragment attachment, the group, refreshes and results
 * are all forwarded to the nested PlanningViewController. That nested controller reports week or
 * year mode through a listener, which sets arrow and subtitle visibility, records the mode in
 * mIsPlanningWeek and then runs the optional onChangeModeListener. The settings popup shows items
 * according to the read-only flag, the mode and the login manager, and its actions open dialogs
 * aimed at the attached fragment or write a stored setting. setGroup must come before refresh,
 * since recoloring reads the group.
 */
package com.melsavik.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.DebouncedOnClickListener;
import com.melsavik.dialog.CollaborateInfoDlgFragment;
import com.melsavik.dialog.DatePickerDlgFragment;
import com.melsavik.dialog.PlanningGroupTemplateEditorDlgFragment;
import com.melsavik.dialog.share.ImportStructurePlanificationDlgFragment;
import com.melsavik.dialog.share.SharePlanningStructureDlgFragment;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ViewAttachedToActivity;
import com.melsavik.helper.ViewAttachedToFragment;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Group;
import com.melsavik.model.Settings;

import java.util.Calendar;

@SuppressWarnings("ConstantConditions")
public class GroupTabPlanningViewController extends LinearLayout implements ViewAttachedToActivity, ViewAttachedToFragment {
	/**
	 * Lets the anonymous listeners below reach this instance's fields without an outer-class
	 * qualifier.
	 */
	private final GroupTabPlanningViewController self = this;
	private final View rootView;
	private final Context mContext;
	private final DaoSession daoSession;
	private final LoginAndLicenseManager loginManager;
	/**
	 * Null while detached; every dialog from the settings menu uses it as target and takes its
	 * fragment manager, so a fragment must be attached before those items are picked.
	 */
	private Fragment mFragment;
	private Activity mActivity;

	private Group mGroup;
	/**
	 * Starts true to match the WEEK mode selected in the constructor; it decides whether the
	 * go-to-date item is shown.
	 */
	private Boolean mIsPlanningWeek = true;

	/**
	 * The bound fields are package-private so ButterKnife's binding class can assign them during
	 * ButterKnife.bind in the constructor.
	 */
	@BindView(R.id.arrow_previous)
	ViewGroup previous;
	@BindView(R.id.arrow_next)
	ViewGroup next;
	@BindView(R.id.toolbar_group_title)
	TextView tvPlanningTitle;
	@BindView(R.id.toolbar_group_subtitle)
	TextView tvPlanningSubtitle;
	@BindView(R.id.v_header_divider)
	View vHeaderDivider;
	@BindView(R.id.btn_settings)
	ImageView btnSettings;
	@BindView(R.id.planning_view_controller)
	PlanningViewController planningViewController;

	/**
	 * Reloaded from the stored setting each time the popup opens, before it is shown, so it is not
	 * null when the follow-up item flips it.
	 */
	private Boolean tmpToggle;

	/**
	 * Optional; run after every week or year mode change, and skipped when null.
	 */
	private Runnable onChangeModeListener;

	// true to block user edits
	private boolean isReadOnly = false;

	public GroupTabPlanningViewController(Context context, AttributeSet attrs) {
		super(context, attrs);

		setOrientation(LinearLayout.VERTICAL);
		setLayoutParams(new MarginLayoutParams(MarginLayoutParams.MATCH_PARENT, MarginLayoutParams.MATCH_PARENT));
		// Inflating with this as root attaches the layout's views directly to this LinearLayout.
		rootView = LayoutInflater.from(context).inflate(R.layout.view_group_tab_planning, this);
		mContext = getContext();
		// The application object must be an AppCommons, or this cast throws.
		daoSession = ((AppCommons) context.getApplicationContext()).getDaoSession();
		loginManager = LoginAndLicenseManager.getInstance();

		// Binding must come before initializeViews, which uses the bound views at once.
		ButterKnife.bind(this, rootView);
		initializeViews();
		planningViewController.selectOption(PlanningViewController.WEEK);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * Activity and fragment attach and detach are mirrored to the nested controller, so both
	 * always hold the same host.
	 */
	@Override
	public void attachActivity(Activity activity) {
		mActivity = activity;
		planningViewController.attachActivity(activity);
	}

	@Override
	public void detachActivity() {
		mActivity = null;
		planningViewController.detachActivity();
	}

	@Override
	public void attachFragment(Fragment fragment) {
		mFragment = fragment;
		planningViewController.attachFragment(fragment);
	}

	@Override
	public void detachFragment() {
		mFragment = null;
		planningViewController.detachFragment();
	}

	public Group getGroup() {
		return mGroup;
	}

	/**
	 * The group must not be null. A role equal to 3 makes the tab read-only, while a null role
	 * does not, and read-only hides the edit-template and import items.
	 */
	public void setGroup(Group group) {
		this.mGroup = group;
		isReadOnly = this.mGroup.getRole() != null && this.mGroup.getRole() == 3;

		planningViewController.setGroup(this.mGroup);
		updateGroupColor();
	}

	/**
	 * The declared exceptions come from the nested refresh, and then the group colors are
	 * reapplied.
	 */
	public void refresh() throws ViewAttachedToActivity.ViewNotAttachedToActivityException, ViewAttachedToFragment.ViewNotAttachedToFragmentException {
		planningViewController.refresh();
		updateGroupColor();
	}

	public void setOnChangeModeListener(Runnable r) {
		onChangeModeListener = r;
	}

	/**
	 * The subtitle is refreshed whether or not the nested controller handled the result.
	 */
	public boolean handleResult(int requestCode, int resultCode, Intent data) {
		boolean handled = planningViewController.handleResult(requestCode, resultCode, data);
		updatePlanningGroupSubtitle();
		return handled;
	}

	private void initializeViews() {
		tvPlanningTitle.setText(mContext.getResources().getString(R.string.menu_planning));

		planningViewController.setListener(new PlanningViewController.PlanningModeChangeListener() {
			@Override
			public void onChangeMode(int mode) {
				// Modes other than WEEK and YEAR change nothing and do not run the callback.
				switch (mode) {
					// week mode
					case PlanningViewController.WEEK:
						mIsPlanningWeek = true;
						previous.setVisibility(VISIBLE);
						next.setVisibility(VISIBLE);
						btnSettings.setVisibility(VISIBLE);
						tvPlanningSubtitle.setVisibility(VISIBLE);
						updatePlanningGroupSubtitle();
						if (self.onChangeModeListener != null) {
							self.onChangeModeListener.run();
						}
						break;

					case PlanningViewController.YEAR:
						mIsPlanningWeek = false;
						// INVISIBLE keeps the arrows' space in the layout, while the subtitle
						// below uses GONE and gives its space up.
						previous.setVisibility(INVISIBLE);
						next.setVisibility(INVISIBLE);
						btnSettings.setVisibility(VISIBLE);
						tvPlanningSubtitle.setVisibility(GONE);
						updatePlanningGroupSubtitle();
						if (self.onChangeModeListener != null) {
							self.onChangeModeListener.run();
						}
						break;
				}
			}
		});

		initializeNavbar();
	}

	private void updateGroupColor(){
		tvPlanningTitle.setTextColor(mGroup.getRGBColor());
		tvPlanningSubtitle.setTextColor(mGroup.getRGBColor());
		vHeaderDivider.setBackgroundColor(mGroup.getRGBColor());
		// MULTIPLY tints the icon by multiplying its pixels with the group color.
		btnSettings.setColorFilter(new PorterDuffColorFilter(mGroup.getRGBColor(), PorterDuff.Mode.MULTIPLY));

	}

	private void initializeNavbar() {
		// Clicks closer together than the configured interval are dropped, so a double tap opens a
		// single popup.
		btnSettings.setOnClickListener(new DebouncedOnClickListener(Constants.GROUP_DETAILS_TIME_BETWEEN_CLICKS) {
			@Override
			public void onDebouncedClick(View v) {
				// A new popup is built on each click, so its item visibility always reflects the
				// current state.
				PopupMenu popupMenu = new PopupMenu(mContext, v);
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						switch (menuItem.getItemId()) {
							case R.id.action_planning_group_editTemplate:
								DialogFragment dialog = PlanningGroupTemplateEditorDlgFragment.newInstance(mGroup);
								// The dialog's result goes back to the attached fragment with
								// request code 120.
								dialog.setTargetFragment(self.mFragment, 120);
								dialog.show(self.mFragment.getFragmentManager(), "PlanningGroupTemplateEditorDlgFragment");
								break;

							case R.id.action_planning_group_goToDate:
								// The date picker opens at the current time.
								dialog = DatePickerDlgFragment.newInstance(Calendar.getInstance().getTime());
								dialog.setTargetFragment(self.mFragment, 72);
								dialog.show(self.mFragment.getFragmentManager(), "DatePickerDlgFragment");
								break;

							case R.id.action_planning_group_showFollowUp:
								// Flips the cached flag and saves it as the text "true" or
								// "false". The fragment's onActivityResult is then called directly
								// with code 121, as if a dialog had returned.
								tmpToggle = !tmpToggle;
								Settings showFollowUpPlanningSections = Settings.getShowFollowUpPlanningSections(daoSession);
								showFollowUpPlanningSections.setValue(tmpToggle ? "true" : "false");
								showFollowUpPlanningSections.getDao(mContext).update(showFollowUpPlanningSections);
								self.mFragment.onActivityResult(121, Activity.RESULT_OK, null);

								break;

							// The share item is shown to any logged-in user, so a user without
							// collaborate, starter or plus access can still pick it and gets the
							// info dialog instead.
							case R.id.action_settings_planning_share:
								// Share planning structure, only available for collaborators, starters and PLUS+ licenses.
								if (loginManager != null && (loginManager.userHasCollaborateLicense()
										|| loginManager.userIsStarter()
										|| loginManager.hasPlusAccess())) {

									// Both group dates must be set before sharing; otherwise a
									// warning dialog appears and no share dialog opens.
									if (mGroup != null && mGroup.getStartDate() != null && mGroup.getEndDate() != null) {
										DialogFragment f = SharePlanningStructureDlgFragment.newInstance(mGroup);
										f.setTargetFragment(self.mFragment, 128);
										f.show(self.mFragment.getFragmentManager(), "SharePlanningStructureDlgFragment");
									} else {
										new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert),
												mContext.getString(R.string.group_planning_export_groupDatesError));
									}
								} else {
									DialogFragment collaborateInfoDlgFragment = CollaborateInfoDlgFragment.newInstance();
									collaborateInfoDlgFragment.setShowsDialog(true);
									collaborateInfoDlgFragment.setTargetFragment(self.mFragment, 131);
									collaborateInfoDlgFragment.show(self.mFragment.getFragmentManager(), "CollaborateInfoDlgFragment");
								}
								break;

							case R.id.action_settings_planning_import:
								// Import has the same date requirement as share and shows the same
								// warning text.
								if (mGroup != null && mGroup.getStartDate() != null && mGroup.getEndDate() != null) {
									DialogFragment f = ImportStructurePlanificationDlgFragment.newInstance(mGroup);
									f.setTargetFragment(self.mFragment, 129);
									f.show(mFragment.getFragmentManager(), "ImportStructurePlanificationDlgFragment");
								} else {
									new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert),
											mContext.getString(R.string.group_planning_export_groupDatesError));
								}
								break;

							default:
								break;
						}
						// Returns true for every item, unknown ones included, so the popup treats
						// each click as consumed.
						return true;
					}
				});
				tmpToggle = "true".equals(Settings.getShowFollowUpPlanningSections(daoSession).getValue());

				MenuInflater inflater = popupMenu.getMenuInflater();
				inflater.inflate(R.menu.planning_settings_actions_group, popupMenu.getMenu());
				Menu menu = popupMenu.getMenu();
				MenuItem modify_planning_template = menu.findItem(R.id.action_planning_group_editTemplate);
				// Example: for a group with role 3 the edit-template item is hidden, and so is
				// import further down.
				modify_planning_template.setVisible(!isReadOnly);
				MenuItem action_planning_group_showFollowUp = menu.findItem(R.id.action_planning_group_showFollowUp);
				action_planning_group_showFollowUp.setCheckable(true);
				action_planning_group_showFollowUp.setChecked(tmpToggle);
				MenuItem action_planning_group_goToDate = menu.findItem(R.id.action_planning_group_goToDate);
				// Go-to-date is hidden in year mode, where mIsPlanningWeek is false.
				action_planning_group_goToDate.setVisible(mIsPlanningWeek);
				// The same access test as in the share case; here it only limits the import item.
				boolean hasSharingAccess = loginManager != null && (loginManager.userHasCollaborateLicense() || loginManager.userIsStarter() || loginManager.hasPlusAccess());
				MenuItem action_settings_planning_share = menu.findItem(R.id.action_settings_planning_share);
				action_settings_planning_share.setVisible(loginManager != null && loginManager.userIsLogged());
				MenuItem action_settings_planning_import = menu.findItem(R.id.action_settings_planning_import);
				action_settings_planning_import.setVisible(!isReadOnly && hasSharingAccess);

				popupMenu.show();
			}
		});

		previous.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The previous arrow sends request code 122 through the nested controller's result
				// path and then refreshes the subtitle; the next arrow does the same with 123.
				planningViewController.handleResult(122, Activity.RESULT_OK, null);
				updatePlanningGroupSubtitle();
			}
		});

		next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				planningViewController.handleResult(123, Activity.RESULT_OK, null);
				updatePlanningGroupSubtitle();
			}
		});
	}

	/**
	 * The subtitle text always comes from the nested controller, so it follows that controller's
	 * current period and mode.
	 */
	private void updatePlanningGroupSubtitle() {
		String subtitle = planningViewController.getSubtitle();
		tvPlanningSubtitle.setText(subtitle);
	}
}
