/*
 * Editable planning form that adds to PlanningView a section callback and a bulk copy from section
 * views into the section models. Both paths match a PlanningSectionView to its PlanningSection by
 * the position in its PlanningSectionViewHolder tag, and skip positions past the end of
 * mPlanningSections. Edits set hasChanges and are reported upward; a save reaches planningCallback
 * only when hasChanges is set, and the list is then refreshed.
 */
package com.melsavik.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;

/**
 * Form widget for entering/editing a planning.
 *
 * @see PlanningViewBase
 */
public class PlanningEditView extends PlanningView {

    public PlanningEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the callback that the section views use to report edits, saves and actions.
     */
    @Override
    public PlanningSectionView.IPlanningSectionCallback getPlanningSectionCallback() {
        // A new callback is built on each call; every instance acts on this view's shared
        // hasChanges, mPlanningSections and planningCallback.
        return new PlanningSectionView.IPlanningSectionCallback() {

            @Override
            public void notifyChanges(PlanningSectionView psv) {
                // The flag is set before notifying, so a later notifySave from any section sees
                // it; nothing here clears it.
                hasChanges = true;
                if (planningCallback != null) {
                    planningCallback.notifyChanges(self);
                }
            }

            @Override
            public Planning notifySave(PlanningSectionView planningSectionView) {
                //if not null, get section and set its title and content

                if (planningSectionView != null) {
                    // The tag must be a PlanningSectionViewHolder; with three sections, position 2
                    // updates the third one, while position 3 is ignored.
                    PlanningSectionViewHolder holder = (PlanningSectionViewHolder) planningSectionView.getTag();
                    if (holder.position < mPlanningSections.size()) {
                        PlanningSection section = mPlanningSections.get(holder.position);
                        section.setTitle(planningSectionView.getTitle());
                        section.setContent(planningSectionView.getContent());
                    }

                }
                // Only the section passed in is copied before saving, and a null view saves
                // without copying; with no changes or no planningCallback nothing is saved and
                // null is returned.
                if (hasChanges && planningCallback != null) {

                    Planning newPlanning = planningCallback.notifySave(self, mPlanningSections);
                    // Runs only on the save path, after planningCallback has returned the new
                    // Planning.
                    notifyDatasetChanged();
                    return newPlanning;
                }
                return null;
            }

            @Override
            public void showPlanningSectionOptions(PlanningSectionView planningSectionView, Integer t) {
                // The options menu is suppressed for a read-only planning.
                if (!self.isReadOnly()) {
                    planningSectionView.showPlanningSectionOptionsMenu(self, t);
                }
            }

            @Override
            public void addPlanningSectionActivity(PlanningSectionView planningSectionView, Integer t) {
                planningSectionView.addActivity(self, t);
            }
        };


    }

    /**
     * Update all PlanningSection objects in self.mPlanningSections (from the PlanningSectionView
     * objects that are displayed in the View)
     */
    public void updatePlanningSectionsFromViews() {
        // Every child of llPlanningSections must be a PlanningSectionView tagged with a
        // PlanningSectionViewHolder, or a cast throws; unlike notifySave this copies all sections
        // and neither sets hasChanges nor calls planningCallback.
        for (int i = 0; i < llPlanningSections.getChildCount(); i++) {
            PlanningSectionView planningSectionView = (PlanningSectionView) llPlanningSections.getChildAt(i);

            PlanningSectionViewHolder holder = (PlanningSectionViewHolder) planningSectionView.getTag();
            if (holder.position < mPlanningSections.size()) {
                PlanningSection section = mPlanningSections.get(holder.position);
                section.setTitle(planningSectionView.getTitle());
                section.setContent(planningSectionView.getContent());
            }
        }
    }


}
