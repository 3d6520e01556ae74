/*
 * Looks up each view that PlanningYearViewController binds and assigns it to the matching field,
 * then clears those fields again in unbind.
 */
package com.melsavik.controllers;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningYearViewController_ViewBinding implements Unbinder {
  private PlanningYearViewController target;

  public PlanningYearViewController_ViewBinding(PlanningYearViewController target) {
    // The controller is itself the view that holds the inflated layout, so it also serves as the
    // search root.
    this(target, target);
  }

  public PlanningYearViewController_ViewBinding(PlanningYearViewController target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if an ID is missing or its view has another type, so the
    // layout must contain all five views.
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TypefaceTextView.class);
    target.rlHeader = Utils.findRequiredViewAsType(source, R.id.layout_header, "field 'rlHeader'", RelativeLayout.class);
    target.rlArrowPrevious = Utils.findRequiredViewAsType(source, R.id.arrow_previous, "field 'rlArrowPrevious'", RelativeLayout.class);
    target.rlArrowNext = Utils.findRequiredViewAsType(source, R.id.arrow_next, "field 'rlArrowNext'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    PlanningYearViewController target = this.target;
    // target is nulled by the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPager = null;
    target.tvTitle = null;
    target.rlHeader = null;
    target.rlArrowPrevious = null;
    target.rlArrowNext = null;
  }
}
