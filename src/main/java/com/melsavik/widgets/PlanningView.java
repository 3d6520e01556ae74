/*
 * Drives the settings popup of a planning card for one event, turning each menu choice into a
 * move, copy, paste, delete or edit of that event's planning. The event comes from the view's tag
 * through getSession, and each action loads it from the database before acting. Copy and paste go
 * through the shared clipboardManager, and wherever both are checked, a copied Event is tried
 * before a copied Planning. After a change succeeds, planningCallback, when set, is asked to
 * reload this view, and a paste that brings activities along also refreshes the group tabs.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.melsavik.additio.R;
import com.melsavik.custom.CustomAlertDialog;
import com.melsavik.custom.IconPopupMenu;
import com.melsavik.custom.PlanningAlertDialog;
import com.melsavik.domain.AppCommons;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.helper.ClipboardManager;
import com.melsavik.helper.StarterLimitationsHelper;
import com.melsavik.model.DaoSession;
import com.melsavik.model.Event;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningDao;

import de.greenrobot.dao.DaoException;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;

public class PlanningView extends PlanningViewBase {

    /**
     * Lets the anonymous listeners below pass this view to planningCallback without writing
     * PlanningView.this.
     */
    protected PlanningView self = this;

    public PlanningView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    /**
     * Muestra el menu de acciones del evento.
     *
     * @param targetView Vista donde se muestra el menú.
     */
    @Override
    protected void onShowSettingsPopover(View targetView) {
        // Wraps the context in the PlanningPopupMenu style so the popup takes that theme rather
        // than the host's.
        Context wrapper = new ContextThemeWrapper(getContext(), R.style.PlanningPopupMenu);
        final IconPopupMenu popup = new IconPopupMenu(wrapper, targetView);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // Runs for any item chosen: the title field loses focus and the keyboard closes
                // before the action opens a dialog or reloads the view.
                etPlanningTitle.clearFocus();
                hideKeyboard();

                switch (item.getItemId()) {
                    case R.id.action_planning_move_right:
                        // Starter users get the limitation warning instead of the move dialog.
                        if (isStarter()) {
                            StarterLimitationsHelper.showStarterWarning(fragment, mContext);
                        } else {
                            actionPlanningMoveRight();
                        }
                        break;
                    case R.id.action_planning_copy:
                        actionCopyPlanning();
                        break;
                    case R.id.action_planning_paste: {
                        // Paste goes ahead only when the clipboard holds an Event or a Planning;
                        // with neither, this flag stays true and the copy-first warning is shown.
                        boolean showWarningViewContent = true;
                        if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<>(Event.class)) || clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<>(Planning.class))) {
                            showWarningViewContent = false;
                        }

                        // The starter check comes before the clipboard check, so a starter user
                        // sees the starter warning even when the clipboard is empty.
                        if (LoginAndLicenseManager.getInstance().userIsStarter()) {
                            StarterLimitationsHelper.showStarterWarning(fragment, mContext);
                        } else if (showWarningViewContent) {
                            new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.paste_copyBefore));
                        } else {
                            // Stays false when the copied event has no planning, so the paste then
                            // runs without activities and without asking.
                            boolean hasActivities = false;
                            if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<>(Event.class))) {
                                Event eventSource = (Event) clipboardManager.pasteItem();
                                if (eventSource.getPlanning() != null) {
                                    Planning planningSource = eventSource.getPlanning();
                                    // Clears the cached section list so hasActivities works from a
                                    // fresh load of the sections rather than what was cached when
                                    // the item was copied.
                                    planningSource.resetPlanningSectionList();
                                    hasActivities = planningSource.hasActivities();
                                }
                            } else if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<>(Planning.class))) {
                                Planning planningSource = (Planning) clipboardManager.pasteItem();
                                planningSource.resetPlanningSectionList();
                                hasActivities = planningSource.hasActivities();
                            }

                            // With activities, the positive button pastes them along and the
                            // negative pastes the planning alone; any other button value does
                            // nothing.
                            if (hasActivities) {

                                DialogInterface.OnClickListener callback = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int option) {
                                        switch (option) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                actionPasteClipboard(true);
                                                break;
                                            case DialogInterface.BUTTON_NEGATIVE:
                                                actionPasteClipboard(false);
                                                break;
                                        }
                                    }
                                };
                                new CustomAlertDialog(fragment, callback).showConfirmDialogWith2Buttons(fragment.getString(R.string.alert), fragment.getString(R.string.pastePlanningWithActivities_alert_message));
                            } else {
                                actionPasteClipboard(false);
                            }
                        }
                        break;
                    }
                    case R.id.action_planning_delete:
                        actionDeletePlanning();
                        break;
                    case R.id.action_planning_edit_event:
                        actionEditPlanning();
                        break;
                }
                // Reports every click as handled, including ids the switch does not match.
                return true;
            }
        });

        // The menu must be inflated before findItem can reach the items below.
        popup.inflate(R.menu.planning_settings_actions);

        // Copy, paste and move are hidden only for users who are neither plus nor starter; starter
        // users still see them and are stopped by the warnings in the click handler.
        if (!isPlus() && !isStarter()) {
            popup.getMenu().findItem(R.id.action_planning_copy).setVisible(false);
            popup.getMenu().findItem(R.id.action_planning_paste).setVisible(false);
            popup.getMenu().findItem(R.id.action_planning_move_right).setVisible(false);
        }
        popup.show();
    }

    /**
     * Shows a two-choice dialog and shifts plannings from this view's event with
     * Event.shiftPlanningsFromEvents. The positive choice calls it once with 1; the negative calls
     * it with 1 and then with 0, in that order. Either choice then asks planningCallback to reload
     * this view.
     */
    private void actionPlanningMoveRight() {
        // Loaded once and captured as final, so both buttons act on the same event object whatever
        // happens to the tag while the dialog is open.
        final Event session = getSession();

        PlanningAlertDialog customAlertDialog = new PlanningAlertDialog(activity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                switch (option) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Event.shiftPlanningsFromEvents(mContext, session, 1);

                        if (planningCallback != null) {
                            planningCallback.reload(self);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Event.shiftPlanningsFromEvents(mContext, session, 1);
                        Event.shiftPlanningsFromEvents(mContext, session, 0);

                        if (planningCallback != null) {
                            planningCallback.reload(self);
                        }
                        break;
                }
            }
        });

        customAlertDialog.setTitle(mContext.getString(R.string.planning_move_alert));
        customAlertDialog.setPositiveText(mContext.getString(R.string.planning_move_keep));
        customAlertDialog.setPositiveImage(R.drawable.planning_move_keeping);
        customAlertDialog.setNegativeText(mContext.getString(R.string.planning_move_remove));
        customAlertDialog.setNegativeImage(R.drawable.planning_move_removing);
        customAlertDialog.show();
    }

    /**
     * Same dialog shape as moving: the positive choice calls shiftPlanningsFromEvents with -1, the
     * negative calls it with 0, and either choice reloads the view through planningCallback.
     */
    private void actionDeletePlanning() {
        final Event session = getSession();

        PlanningAlertDialog customAlertDialog = new PlanningAlertDialog(activity, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int option) {
                switch (option) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Event.shiftPlanningsFromEvents(mContext, session, -1);
                        if (planningCallback != null) {
                            planningCallback.reload(self);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        Event.shiftPlanningsFromEvents(mContext, session, 0);

                        if (planningCallback != null) {
                            planningCallback.reload(self);
                        }
                        break;
                }
            }
        });

        customAlertDialog.setTitle(mContext.getString(R.string.planning_remove_message));
        customAlertDialog.setPositiveText(mContext.getString(R.string.planning_bump_button));
        customAlertDialog.setPositiveImage(R.drawable.planning_jump);
        customAlertDialog.setNegativeText(mContext.getString(R.string.planning_remove_button));
        customAlertDialog.setNegativeImage(R.drawable.planning_remove);
        customAlertDialog.show();
    }

    /**
     * Hands editing to planningCallback; with no callback set, choosing edit does nothing.
     */
    private void actionEditPlanning() {
        if (planningCallback != null) {
            planningCallback.openPlanningEditor(self);
        }
    }

    /**
     * Copies the clipboard content onto this view's event, with copyActivities deciding whether
     * activities come along. An Event on the clipboard is copied with copySessionToSession and a
     * Planning with copyUnitToSession. When the target event already has a planning, the user must
     * confirm first; otherwise the copy runs at once.
     */
    private void actionPasteClipboard(final boolean copyActivities) {

        final Event eventTarget = getSession();

        if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<>(Event.class))) {
            final Event eventSource = (Event) clipboardManager.pasteItem();
            // Reloads the source event from the database so the copy works from its stored state,
            // not the instance held since it was copied.
            eventSource.refresh();

            // Wrapped in a Runnable so the same work can run right away or from the confirmation
            // dialog's positive button.
            final Runnable transaction = new Runnable() {
                @Override
                public void run() {
                    // Copy Planning to session
                    try {
                        Planning.copySessionToSession(mContext, eventSource, eventTarget, copyActivities);

                        // Reached only if the copy did not throw, so a failed copy reloads neither
                        // the view nor the tabs.
                        if (planningCallback != null) {
                            planningCallback.reload(self);
                        }

                        // Group tabs are reloaded only when activities were copied along.
                        if (copyActivities) {
                            reloadGroupViewTabs();
                        }
                    } catch (Exception e) {
                        new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_error_msg_OnSavePlanning));
                    }
                }
            };

            // A negative answer keeps the existing planning and does nothing else.
            if (eventTarget.getPlanning() != null) {
                DialogInterface.OnClickListener pegarPlanning = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // si
                                transaction.run();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // no
                                break;
                        }
                    }
                };

                new CustomAlertDialog(mContext, pegarPlanning).showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_paste_removingPlanning_question));
            } else {
                // Execute run
                transaction.run();
            }
        } else if (clipboardManager.hasClipboard(new ClipboardManager.TypeValidator<>(Planning.class))) {
            final Planning planningSource = (Planning) clipboardManager.pasteItem();

            // Same flow as the event branch, but copies a unit planning into the event with
            // copyUnitToSession.
            final Runnable transaction = new Runnable() {
                @Override
                public void run() {
                    // Copy unit Planning to session
                    try {
                        Planning.copyUnitToSession(mContext, planningSource, eventTarget, copyActivities);

                        if (planningCallback != null) {
                            planningCallback.reload(self);
                        }

                        if (copyActivities) {
                            reloadGroupViewTabs();
                        }
                    } catch (Exception e) {
                        new CustomAlertDialog(mContext, null).showWarningDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_error_msg_OnSavePlanning));
                    }
                }
            };

            if (eventTarget.getPlanning() != null) {
                DialogInterface.OnClickListener pegarPlanning = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // si
                                transaction.run();
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // no
                                break;
                        }
                    }
                };

                new CustomAlertDialog(mContext, pegarPlanning).showConfirmDialog(mContext.getString(R.string.alert), mContext.getString(R.string.planning_paste_removingPlanning_question));
            } else {
                // Execute run
                transaction.run();
            }
        }

    }

    /**
     * Puts the event itself, not its planning, on the clipboard, so a later paste takes the event
     * branch; a short toast confirms the copy.
     */
    private void actionCopyPlanning() {
        Event session = getSession();
        clipboardManager.copyItem(session);
        Toast.makeText(mContext, mContext.getString(R.string.planning_copied), Toast.LENGTH_SHORT).show();
    }

    /**
     * Reads the event id from the view's tag, which must hold a Long: a missing tag fails on
     * unboxing and any other type fails on the cast. The DAO load returns null when no event has
     * that id.
     */
    public Event getSession() {
        long eventId = (Long) self.getTag();
        return new Event().getDao(mContext).load(eventId);
    }

    /**
     * Counts plannings that are not templates and whose Deleted value is 0, by listing them all
     * and taking the size of the list.
     */
    private int getPlanningCount(Context context) {
        DaoSession daoSession = ((AppCommons) getContext().getApplicationContext()).getDaoSession();

        // Check whether the entity is attached to a persistence context or not!
        if (daoSession == null) {
            // A null DAO session from the application is reported as a DaoException rather than
            // failing later on getPlanningDao.
            throw new DaoException("Entity is detached from DAO context");
        }

        // Only non-template, non-deleted plannings
        QueryBuilder<Planning> queryBuilder = daoSession.getPlanningDao().queryBuilder()
                .where(PlanningDao.Properties.IsTemplate.eq(false))
                .where(PlanningDao.Properties.Deleted.eq(0));

        // Convert results to an ArrayList
        return new ArrayList<>(queryBuilder.list()).size();
    }
}
