/*
 * Assigns the planning tab's bound view fields by resource id and sets them back to null on
 * unbind.
 */
package com.melsavik.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

/**
 * Holds the target until unbind, which is also what lets unbind detect a second call.
 */
public class GroupTabPlanningViewController_ViewBinding implements Unbinder {
  private GroupTabPlanningViewController target;

  /**
   * The single-argument form uses the target itself as the view to search.
   */
  @UiThread
  public GroupTabPlanningViewController_ViewBinding(GroupTabPlanningViewController target) {
    this(target, target);
  }

  @UiThread
  public GroupTabPlanningViewController_ViewBinding(GroupTabPlanningViewController target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws, naming the field, when the id is missing or the view has
    // another type.
    target.previous = Utils.findRequiredViewAsType(source, R.id.arrow_previous, "field 'previous'", ViewGroup.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.arrow_next, "field 'next'", ViewGroup.class);
    target.tvPlanningTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_group_title, "field 'tvPlanningTitle'", TextView.class);
    target.tvPlanningSubtitle = Utils.findRequiredViewAsType(source, R.id.toolbar_group_subtitle, "field 'tvPlanningSubtitle'", TextView.class);
    // The divider is kept as a plain View, so only its presence is checked.
    target.vHeaderDivider = Utils.findRequiredView(source, R.id.v_header_divider, "field 'vHeaderDivider'");
    target.btnSettings = Utils.findRequiredViewAsType(source, R.id.btn_settings, "field 'btnSettings'", ImageView.class);
    target.planningViewController = Utils.findRequiredViewAsType(source, R.id.planning_view_controller, "field 'planningViewController'", PlanningViewController.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupTabPlanningViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields so that any later unbind call fails the check above.
    this.target = null;

    target.previous = null;
    target.next = null;
    target.tvPlanningTitle = null;
    target.tvPlanningSubtitle = null;
    target.vHeaderDivider = null;
    target.btnSettings = null;
    target.planningViewController = null;
  }
}
