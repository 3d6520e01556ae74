/*
 * Fills the fragment's three @BindView fields by looking each id up in the inflated root view;
 * unbind sets them back to null and a second unbind throws.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.widgets.PlanningListView;

public class PlanningYearListDetailFragment_ViewBinding implements Unbinder {
  private PlanningYearListDetailFragment target;

  public PlanningYearListDetailFragment_ViewBinding(PlanningYearListDetailFragment target,
      View source) {
    this.target = target;

    // Throws when the id is missing from the layout or the view has another type; the field string
    // is used in that message.
    target.planningListDetailViewContainer = Utils.findRequiredViewAsType(source, R.id.planning_list_detail_container, "field 'planningListDetailViewContainer'", LinearLayout.class);
    target.planningListView = Utils.findRequiredViewAsType(source, R.id.planning_list_view, "field 'planningListView'", PlanningListView.class);
    target.rvPlanningDetail = Utils.findRequiredViewAsType(source, R.id.rv_planning_detail, "field 'rvPlanningDetail'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    PlanningYearListDetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target makes any repeated unbind hit the exception above.
    this.target = null;

    target.planningListDetailViewContainer = null;
    target.planningListView = null;
    target.rvPlanningDetail = null;
  }
}
