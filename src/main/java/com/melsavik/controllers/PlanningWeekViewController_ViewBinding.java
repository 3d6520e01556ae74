/*
 * Fills PlanningWeekViewController's view fields from a source view. It binds single views for the
 * content area, the previous and next arrows, the header and its title. It also binds five lists
 * holding one view per weekday in order one to seven, plus one list of the weekend columns and
 * headers. unbind nulls every field and drops the target, so the controller must not touch these
 * views after it; both run on the UI thread.
 */
package com.melsavik.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningWeekViewController_ViewBinding implements Unbinder {
  private PlanningWeekViewController target;

  @UiThread
  public PlanningWeekViewController_ViewBinding(PlanningWeekViewController target) {
    // The controller is its own source, so its inflated children are searched.
    this(target, target);
  }

  @UiThread
  public PlanningWeekViewController_ViewBinding(PlanningWeekViewController target, View source) {
    this.target = target;

    // The content view and header are bound as plain View, while the arrows are ViewGroup, so only
    // ViewGroup methods are available on them.
    target.layoutWeekContentView = Utils.findRequiredView(source, R.id.layout_week_content_view, "field 'layoutWeekContentView'");
    target.previous = Utils.findRequiredViewAsType(source, R.id.arrow_previous, "field 'previous'", ViewGroup.class);
    target.next = Utils.findRequiredViewAsType(source, R.id.arrow_next, "field 'next'", ViewGroup.class);
    target.navigationHeader = Utils.findRequiredView(source, R.id.layout_header, "field 'navigationHeader'");
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.title, "field 'tvTitle'", TypefaceTextView.class);
    // Index i holds the column for weekday i+1 and lines up with the same index in
    // planningLabelWeekdays, planningAddEventButtons, planningWeekdayHeaders and
    // planningLabelDates. For example, index 5 is ll_weekday6, paired with tv_weekday6,
    // btn_planning_add_event6, planning_weekday_header6 and tv_day6. Required lookups throw
    // instead of returning null, so listFilteringNull removes nothing and the list always has
    // seven entries.
    target.weekdayColumns = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.ll_weekday1, "field 'weekdayColumns'", RecyclerView.class),
        Utils.findRequiredViewAsType(source, R.id.ll_weekday2, "field 'weekdayColumns'", RecyclerView.class),
        Utils.findRequiredViewAsType(source, R.id.ll_weekday3, "field 'weekdayColumns'", RecyclerView.class),
        Utils.findRequiredViewAsType(source, R.id.ll_weekday4, "field 'weekdayColumns'", RecyclerView.class),
        Utils.findRequiredViewAsType(source, R.id.ll_weekday5, "field 'weekdayColumns'", RecyclerView.class),
        Utils.findRequiredViewAsType(source, R.id.ll_weekday6, "field 'weekdayColumns'", RecyclerView.class),
        Utils.findRequiredViewAsType(source, R.id.ll_weekday7, "field 'weekdayColumns'", RecyclerView.class)
    );
    // These are the same objects already bound at indexes 5 and 6 of weekdayColumns and
    // planningWeekdayHeaders. The order is the two columns, then the two headers, giving four
    // entries. They are typed as plain View so columns and headers fit one list.
    target.weekendViews = Utils.listFilteringNull(
        Utils.findRequiredView(source, R.id.ll_weekday6, "field 'weekendViews'"),
        Utils.findRequiredView(source, R.id.ll_weekday7, "field 'weekendViews'"),
        Utils.findRequiredView(source, R.id.planning_weekday_header6, "field 'weekendViews'"),
        Utils.findRequiredView(source, R.id.planning_weekday_header7, "field 'weekendViews'")
    );
    // Weekday name labels, indexed like weekdayColumns.
    target.planningLabelWeekdays = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.tv_weekday1, "field 'planningLabelWeekdays'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_weekday2, "field 'planningLabelWeekdays'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_weekday3, "field 'planningLabelWeekdays'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_weekday4, "field 'planningLabelWeekdays'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_weekday5, "field 'planningLabelWeekdays'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_weekday6, "field 'planningLabelWeekdays'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_weekday7, "field 'planningLabelWeekdays'", TextView.class)
    );
    // One add-event button per weekday, indexed like weekdayColumns and bound as ImageView.
    target.planningAddEventButtons = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.btn_planning_add_event1, "field 'planningAddEventButtons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.btn_planning_add_event2, "field 'planningAddEventButtons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.btn_planning_add_event3, "field 'planningAddEventButtons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.btn_planning_add_event4, "field 'planningAddEventButtons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.btn_planning_add_event5, "field 'planningAddEventButtons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.btn_planning_add_event6, "field 'planningAddEventButtons'", ImageView.class),
        Utils.findRequiredViewAsType(source, R.id.btn_planning_add_event7, "field 'planningAddEventButtons'", ImageView.class)
    );
    // Headers six and seven also appear in weekendViews, so a change to either affects both lists.
    target.planningWeekdayHeaders = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.planning_weekday_header1, "field 'planningWeekdayHeaders'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.planning_weekday_header2, "field 'planningWeekdayHeaders'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.planning_weekday_header3, "field 'planningWeekdayHeaders'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.planning_weekday_header4, "field 'planningWeekdayHeaders'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.planning_weekday_header5, "field 'planningWeekdayHeaders'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.planning_weekday_header6, "field 'planningWeekdayHeaders'", LinearLayout.class),
        Utils.findRequiredViewAsType(source, R.id.planning_weekday_header7, "field 'planningWeekdayHeaders'", LinearLayout.class)
    );
    // Date labels tv_day1 to tv_day7, indexed like weekdayColumns; they are separate from the
    // weekday name labels.
    target.planningLabelDates = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.tv_day1, "field 'planningLabelDates'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_day2, "field 'planningLabelDates'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_day3, "field 'planningLabelDates'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_day4, "field 'planningLabelDates'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_day5, "field 'planningLabelDates'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_day6, "field 'planningLabelDates'", TextView.class),
        Utils.findRequiredViewAsType(source, R.id.tv_day7, "field 'planningLabelDates'", TextView.class)
    );
  }

  @Override
  @CallSuper
  public void unbind() {
    PlanningWeekViewController target = this.target;
    // Clearing target first means a second unbind fails here instead of repeating the work.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Only the field references are dropped; the views and the lists' contents are left unchanged.
    target.layoutWeekContentView = null;
    target.previous = null;
    target.next = null;
    target.navigationHeader = null;
    target.tvTitle = null;
    target.weekdayColumns = null;
    target.weekendViews = null;
    target.planningLabelWeekdays = null;
    target.planningAddEventButtons = null;
    target.planningWeekdayHeaders = null;
    target.planningLabelDates = null;
  }
}
