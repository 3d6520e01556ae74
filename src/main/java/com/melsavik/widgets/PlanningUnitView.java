/*
 * Shows a planning unit whose record is loaded from the database through the id kept in the view
 * tag. A settings popup offers edit, copy, link, delete and paste. Paste reads the app-wide
 * clipboard, which may hold an Event or a Planning. If the copied planning has activities, the
 * user chooses whether to copy them too. If the target unit already has plannings, the user must
 * confirm before the copy runs. After a paste or delete, the inherited planningCallback is asked
 * to reload this view.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.IconPopupMenu;
import com.melsavik.domain.AppCommons;
import com.melsavik.helper.ClipboardManager;
import com.melsavik.model.Event;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningUnit;

public class PlanningUnitView extends PlanningViewBase {

	/**
	 * Always equals this. It lets the anonymous listeners and runnables pass this view to the
	 * callback without writing PlanningUnitView.this.
	 */
	private PlanningUnitView self;

	public PlanningUnitView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.self = this;

		// The date is set INVISIBLE rather than GONE, so it keeps its space in the layout.
		tvPlanningDate.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onShowSettingsPopover(View view) {

		final ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.PlanningPopupMenu);

		// Focus is cleared and the keyboard hidden before the popup opens, so typing in the title
		// stops while the menu is shown.
		etPlanningTitle.clearFocus();
		hideKeyboard();

		IconPopupMenu menu = new IconPopupMenu(ctw, view);
		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_planning_edit_unit:
					actionEditPlanning();
					return true;

				case R.id.action_planning_copy:
					actionCopyPlanning();
					return true;

				case R.id.action_planning_link_unit:
					actionLinkPlanning();
					return true;

				case R.id.action_planning_delete:
					actionDeletePlanning();
					return true;

				case R.id.action_planning_paste:
					boolean isEvent = clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Event>(Event.class));
					boolean isUnity = clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Planning>(Planning.class));

					// Neither clipboard type is present, so the user is told to copy something
					// first and nothing is pasted.
					if (!isEvent && !isUnity) {
						new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.paste_copyBefore));
					} else {

						boolean hasActivities = false;

						if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Event>(Event.class))) {
							// The item is read here only to decide whether to ask about
							// activities. An Event with no planning leaves hasActivities false.
							Event event = (Event) clipboardManager.pasteItem();

							if (event.getPlanning() != null) {

								Planning planning = event.getPlanning();
								planning.resetPlanningSectionList();

								hasActivities = planning.hasActivities();
							}

						} else if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Planning>(Planning.class))) {
							Planning unityPlanning = (Planning) clipboardManager.pasteItem();
							unityPlanning.resetPlanningSectionList();

							hasActivities = unityPlanning.hasActivities();
						}

						// With no activities, the paste runs at once without them. Otherwise the
						// dialog maps positive to copying activities and negative to skipping
						// them. Closing it another way pastes nothing.
						if (!hasActivities) {
							actionPasteClipboard(false);
						} else {

							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										actionPasteClipboard(true);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
										actionPasteClipboard(false);
										break;
									}
								}
							};

							// This dialog is built from fragment and its strings, while the other
							// dialogs use mContext.
							new CustomAlertDialog(fragment, listener).showConfirmDialogWith2Buttons(fragment.getString(R.string.alert), fragment.getString(R.string.pastePlanningWithActivities_alert_message));
						}

					}
					return true;
				}
				// Ids not handled above return false, so the click is not consumed here.
				return false;
			}
		});
		menu.inflate(R.menu.planning_unit_settings_actions);

		AppCommons appCommons = (AppCommons) getContext().getApplicationContext();

		// This local shadows the inherited clipboardManager field, and it is only used to decide
		// whether paste is shown.
		ClipboardManager clipboardManager = appCommons.getClipboardManager();
		boolean hasClipboard = clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Event>(Event.class)) || clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Planning>(Planning.class));

		// Link is offered only when the unit has no project id.
		menu.getMenu().findItem(R.id.action_planning_link_unit).setVisible(getUnit().getProjectId() == null);
		menu.getMenu().findItem(R.id.action_planning_paste).setVisible(hasClipboard);

		menu.show();
	}

	private void actionEditPlanning() {
		if (planningCallback != null) {
			planningCallback.openPlanningEditor(self);
		}
	}

	/**
	 * Event is checked before Planning. If the clipboard holds neither, nothing happens. Both
	 * branches build the same kind of runnable and differ only in the copy method they call.
	 */
	private void actionPasteClipboard(final boolean copyActivities) {

		final PlanningUnit unitTarget = getUnit();

		if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Event>(Event.class))) {
			final Event eventSource = (Event) clipboardManager.pasteItem();

			// The event is refreshed before copying, so the copy works from its stored state.
			eventSource.refresh();

			Runnable pastePlanning = new Runnable() {
				@Override
				public void run() {
					try {
						// Any exception during the copy or the reload shows a save-error warning
						// instead of reaching the menu handler.
						Planning.copySessionToUnit(mContext, eventSource, unitTarget, copyActivities);

						if (planningCallback != null)
							planningCallback.reload(self);

						// Group view tabs are reloaded only when activities were copied.
						if (copyActivities) {
							reloadGroupViewTabs();
						}

					} catch (Exception e) {
						new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_error_msg_OnSavePlanning));
					}
				}
			};

			// If the target already has plannings, only the positive button runs the paste. For
			// example, a unit with 2 plannings asks first, while a unit with 0 pastes at once.
			if (unitTarget.getPlanningList().size() > 0) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							pastePlanning.run();
						}
					}
				};

				new CustomAlertDialog(mContext, listener).showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_paste_removingPlanning_question));
			} else
				pastePlanning.run();

		} else {
			if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<Planning>(Planning.class))) {
				final Planning planningSource = (Planning) clipboardManager.pasteItem();

				Runnable pastePlanning = new Runnable() {
					@Override
					public void run() {
						try {
							Planning.copyUnitToUnit(mContext, planningSource, unitTarget, copyActivities);

							if (planningCallback != null)
								planningCallback.reload(self);

							if (copyActivities) {
								reloadGroupViewTabs();
							}

						} catch (Exception e) {
							new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_error_msg_OnSavePlanning));
						}
					}
				};

				if (unitTarget.getPlanningList().size() > 0) {
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								pastePlanning.run();
							}
						}
					};

					new CustomAlertDialog(mContext, listener).showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_paste_removingPlanning_question));
				} else
					pastePlanning.run();
			}
		}
	}

	/**
	 * Puts this unit's planning on the shared clipboard, where a later paste in any unit view can
	 * read it.
	 */
	private void actionCopyPlanning() {

		PlanningUnit unitPlanning = getUnit();
		Planning planning = unitPlanning.getPlanningSafe(mContext);

		clipboardManager.copyItem(planning);

		Toast.makeText(mContext, mContext.getString(R.string.planning_copied), Toast.LENGTH_SHORT).show();
	}

	private void actionDeletePlanning() {

		final PlanningUnit unit = getUnit();

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:

					// The unit is deleted only on the positive button, and then the callback
					// reloads this view.
					unit.delete();
					if (planningCallback != null)
						planningCallback.reload(self);
					break;

				case DialogInterface.BUTTON_NEGATIVE:
					dialog.dismiss();
					break;
				}
			}
		};

		new CustomAlertDialog(mContext, listener).showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planningUnit_delete_message));
	}

	private void actionLinkPlanning() {
		new CustomAlertDialog(mContext, null).showMessageDialog(getResources().getString(R.string.planningUnit_alert_message));
	}

	public PlanningUnit getUnit() {
		// The tag must be a Long holding the unit id. A null tag fails on unboxing and any other
		// type fails on the cast. Each call loads the unit again through the DAO, and the new
		// PlanningUnit only serves to reach getDao.
		long unitPlanningTag = (long) self.getTag();
		PlanningUnit unitPlanning = new PlanningUnit();
		unitPlanning = unitPlanning.getDao(mContext).load(unitPlanningTag);
		return unitPlanning;
	}
}
