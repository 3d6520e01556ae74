/*
 * Copies each view PlanningViewController needs from a source view into that controller's fields,
 * and sets them back to null in unbind. The binder keeps the target only until unbind, so any
 * later unbind call throws.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class PlanningViewController_ViewBinding implements Unbinder {
  private PlanningViewController target;

  @UiThread
  public PlanningViewController_ViewBinding(PlanningViewController target) {
    // With no separate source, the controller itself is searched, since it inflates the planning
    // layout into its own children.
    this(target, target);
  }

  @UiThread
  public PlanningViewController_ViewBinding(PlanningViewController target, View source) {
    this.target = target;

    // Each lookup throws when the id is absent or the view has another type, so a missing layout
    // element fails at bind time rather than later.
    target.mPlanningWeekViewController = Utils.findRequiredViewAsType(source, R.id.planning_week_view_controller, "field 'mPlanningWeekViewController'", PlanningWeekViewController.class);
    target.mPlanningYearViewController = Utils.findRequiredViewAsType(source, R.id.planning_year_view_controller, "field 'mPlanningYearViewController'", PlanningYearViewController.class);
    target.llWeek = Utils.findRequiredViewAsType(source, R.id.ll_week, "field 'llWeek'", LinearLayout.class);
    target.llYear = Utils.findRequiredViewAsType(source, R.id.ll_year, "field 'llYear'", LinearLayout.class);
    target.vWeek = Utils.findRequiredView(source, R.id.v_week, "field 'vWeek'");
    target.vYear = Utils.findRequiredView(source, R.id.v_year, "field 'vYear'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PlanningViewController target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlanningWeekViewController = null;
    target.mPlanningYearViewController = null;
    target.llWeek = null;
    target.llYear = null;
    target.vWeek = null;
    target.vYear = null;
  }
}
