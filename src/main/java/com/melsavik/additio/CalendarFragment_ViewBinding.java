/*
 * Connects CalendarFragment's @BindView fields to the views of its inflated layout and later
 * releases them. The constructor looks up each id under the given root view and assigns it to the
 * fragment's package-private field, and unbind drops those references again; ButterKnife.bind in
 * the fragment's onCreateView is what creates this object.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.controllers.CalendarMonthViewController;
import com.melsavik.controllers.CalendarPlannerViewController;
import com.melsavik.custom.TypefaceTextView;

public class CalendarFragment_ViewBinding implements Unbinder {
  private CalendarFragment target;

  public CalendarFragment_ViewBinding(CalendarFragment target, View source) {
    this.target = target;

    // Every lookup is required: if an id is absent or its view has another type, ButterKnife
    // raises an error whose message names the quoted field, so the layout must keep all nine ids.
    target.mCalendarPlannerViewController = Utils.findRequiredViewAsType(source, R.id.calendar_planner_view_controller, "field 'mCalendarPlannerViewController'", CalendarPlannerViewController.class);
    target.mCalendarMonthViewController = Utils.findRequiredViewAsType(source, R.id.calendar_month_view_controller, "field 'mCalendarMonthViewController'", CalendarMonthViewController.class);
    target.txtPlanner = Utils.findRequiredViewAsType(source, R.id.txt_planner, "field 'txtPlanner'", TypefaceTextView.class);
    target.txtMonth = Utils.findRequiredViewAsType(source, R.id.txt_month, "field 'txtMonth'", TypefaceTextView.class);
    target.layoutPlanner = Utils.findRequiredViewAsType(source, R.id.layout_planner, "field 'layoutPlanner'", LinearLayout.class);
    target.layoutMonth = Utils.findRequiredViewAsType(source, R.id.layout_month, "field 'layoutMonth'", LinearLayout.class);
    // The two indicator views are only shown or hidden by the fragment, so they are bound as plain
    // View with no type check.
    target.viewPlanner = Utils.findRequiredView(source, R.id.view_planner, "field 'viewPlanner'");
    target.viewMonth = Utils.findRequiredView(source, R.id.view_month, "field 'viewMonth'");
    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.frame_container, "field 'fragmentContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CalendarFragment target = this.target;
    // A second unbind call fails here, because target is cleared before the fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCalendarPlannerViewController = null;
    target.mCalendarMonthViewController = null;
    target.txtPlanner = null;
    target.txtMonth = null;
    target.layoutPlanner = null;
    target.layoutMonth = null;
    target.viewPlanner = null;
    target.viewMonth = null;
    target.fragmentContainer = null;
  }
}
