/*
 * Binds the four views of a planning list row to the fields of its view holder by resource id, and
 * clears them again on unbind. The constructor looks each view up under the row's root view using
 * Butter Knife's required-view lookups. Those lookups fail when an id is absent or, for the text
 * fields, has the wrong type. Unbind works only once, because it drops the stored target and
 * throws on any later call.
 */
package com.melsavik.widgets;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningListView$RVAdapter$PlanningItemViewHolder_ViewBinding implements Unbinder {
    private PlanningListView.RVAdapter.PlanningItemViewHolder target;

    public PlanningListView$RVAdapter$PlanningItemViewHolder_ViewBinding(PlanningListView.RVAdapter.PlanningItemViewHolder target, View source) {
        this.target = target;

        target.nestedViewSpace = Utils.findRequiredView(source, R.id.planning_list_unit_session_space, "field 'nestedViewSpace'");
        target.planningType = Utils.findRequiredViewAsType(source, R.id.planning_list_title, "field 'planningType'", TypefaceTextView.class);
        target.planningTitle = Utils.findRequiredViewAsType(source, R.id.planning_list_description, "field 'planningTitle'", TypefaceTextView.class);
        target.planningDate = Utils.findRequiredViewAsType(source, R.id.planning_list_date, "field 'planningDate'", TypefaceTextView.class);
    }

    @Override
    public void unbind() {
        PlanningListView.RVAdapter.PlanningItemViewHolder target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.nestedViewSpace = null;
        target.planningType = null;
        target.planningTitle = null;
        target.planningDate = null;
    }
}
