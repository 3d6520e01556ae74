/*
 * Binds the planner controller's five view fields to views found under a source view, and clears
 * them again on unbind.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.R;
import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.custom.TypefaceTextView;

public class CalendarPlannerViewController_ViewBinding implements Unbinder {
  private CalendarPlannerViewController target;

  public CalendarPlannerViewController_ViewBinding(CalendarPlannerViewController target) {
    this(target, target);
  }

  /**
   * Each lookup requires the view to exist with the given type. The title uses the butterknife R
   * id, while the other views use the app's ids.
   */
  public CalendarPlannerViewController_ViewBinding(CalendarPlannerViewController target,
      View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'txtTitle'", TypefaceTextView.class);
    target.previous = Utils.findRequiredViewAsType(source, com.melsavik.additio.R.id.layout_previous, "field 'previous'", RelativeLayout.class);
    target.next = Utils.findRequiredViewAsType(source, com.melsavik.additio.R.id.layout_next, "field 'next'", RelativeLayout.class);
    target.listViewCalendarPlanner = Utils.findRequiredViewAsType(source, com.melsavik.additio.R.id.lv_calendar_planner, "field 'listViewCalendarPlanner'", RecyclerView.class);
    target.layoutMain = Utils.findRequiredViewAsType(source, com.melsavik.additio.R.id.layout_main, "field 'layoutMain'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    CalendarPlannerViewController target = this.target;
    // A second unbind throws, because the first one clears the target reference.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls each bound field so the controller holds no views after unbinding.
    target.txtTitle = null;
    target.previous = null;
    target.next = null;
    target.listViewCalendarPlanner = null;
    target.layoutMain = null;
  }
}
