/*
 * Binds the views of a PlanningListView layout to its fields and clears them again. The
 * two-argument constructor looks up each view by id in source and assigns it to the matching field
 * of target, and the one-argument form uses target itself as the source. unbind nulls the same six
 * fields; a second call throws IllegalStateException because target is already null.
 */
package com.melsavik.widgets;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningListView_ViewBinding implements Unbinder {
  private PlanningListView target;

  @UiThread
  public PlanningListView_ViewBinding(PlanningListView target) {
    this(target, target);
  }

  @UiThread
  public PlanningListView_ViewBinding(PlanningListView target, View source) {
    this.target = target;

    // Each lookup is required: a missing id or a view of the wrong type makes the constructor
    // throw, with the quoted field name in the message.
    target.tvPlanningListDate = Utils.findRequiredViewAsType(source, R.id.tv_planning_list_date, "field 'tvPlanningListDate'", TypefaceTextView.class);
    target.tvPlanningListGroup = Utils.findRequiredViewAsType(source, R.id.tv_planning_list_group, "field 'tvPlanningListGroup'", TypefaceTextView.class);
    // The header is bound as a plain View, so no type is checked for it.
    target.planningListHeader = Utils.findRequiredView(source, R.id.planning_list_header, "field 'planningListHeader'");
    target.llAddUnit = Utils.findRequiredViewAsType(source, R.id.ll_add_unit, "field 'llAddUnit'", LinearLayout.class);
    target.llAddSession = Utils.findRequiredViewAsType(source, R.id.ll_add_session, "field 'llAddSession'", LinearLayout.class);
    target.rvItems = Utils.findRequiredViewAsType(source, R.id.rvItems, "field 'rvItems'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlanningListView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the view fields are cleared, which is what makes a repeated
    // unbind fail at the check above.
    this.target = null;

    target.tvPlanningListDate = null;
    target.tvPlanningListGroup = null;
    target.planningListHeader = null;
    target.llAddUnit = null;
    target.llAddSession = null;
    target.rvItems = null;
  }
}
