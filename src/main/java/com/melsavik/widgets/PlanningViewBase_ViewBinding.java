/*
 * Connects PlanningViewBase fields to the views of its layout by id and later clears them. The
 * constructor looks up each view with a required lookup, which throws when an id is missing from
 * the source or has the wrong type, so either all fields are set or construction fails. unbind
 * sets every bound field back to null and may run only once per binding.
 */
package com.melsavik.widgets;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningViewBase_ViewBinding implements Unbinder {
  private PlanningViewBase target;

  public PlanningViewBase_ViewBinding(PlanningViewBase target) {
    // Uses the target view itself as the root to search, for when the layout is the view's own
    // content.
    this(target, target);
  }

  /**
   * Lookups search the given source view, which may be a root other than the target.
   */
  public PlanningViewBase_ViewBinding(PlanningViewBase target, View source) {
    this.target = target;

    target.planningSectionHandlerFake = Utils.findRequiredView(source, R.id.planningSectionHandlerFake, "field 'planningSectionHandlerFake'");
    target.tvPlanningDate = Utils.findRequiredViewAsType(source, R.id.tv_planning_date, "field 'tvPlanningDate'", TextView.class);
    target.tvPlanningGroup = Utils.findRequiredViewAsType(source, R.id.tv_planning_group, "field 'tvPlanningGroup'", TextView.class);
    target.etPlanningTitle = Utils.findRequiredViewAsType(source, R.id.et_planning_title, "field 'etPlanningTitle'", EditText.class);
    target.tvPlanningUnit = Utils.findRequiredViewAsType(source, R.id.tv_planning_unit, "field 'tvPlanningUnit'", TextView.class);
    target.btnConfig = Utils.findRequiredViewAsType(source, R.id.btn_config, "field 'btnConfig'", ImageView.class);
    target.btnShowItems = Utils.findRequiredViewAsType(source, R.id.btn_show_items, "field 'btnShowItems'", ImageView.class);
    target.rlProjectLinked = Utils.findRequiredViewAsType(source, R.id.rl_project_linked, "field 'rlProjectLinked'", RelativeLayout.class);
    target.txtProjectLinked = Utils.findRequiredViewAsType(source, R.id.txt_project_linked, "field 'txtProjectLinked'", TypefaceTextView.class);
    target.icOpenExternal = Utils.findRequiredViewAsType(source, R.id.ic_open_external, "field 'icOpenExternal'", ImageView.class);
    target.llPlanningSections = Utils.findRequiredViewAsType(source, R.id.ll_planning_sections, "field 'llPlanningSections'", LinearLayout.class);
    target.rlAddPlanningSection = Utils.findRequiredViewAsType(source, R.id.rl_addPlanningSection, "field 'rlAddPlanningSection'", RelativeLayout.class);
    target.llPlanningHeader = Utils.findRequiredView(source, R.id.llPlanningHeader, "field 'llPlanningHeader'");
  }

  @Override
  public void unbind() {
    PlanningViewBase target = this.target;
    // A second call throws here because the first call set this.target to null before clearing the
    // fields, so the target is never touched twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.planningSectionHandlerFake = null;
    target.tvPlanningDate = null;
    target.tvPlanningGroup = null;
    target.etPlanningTitle = null;
    target.tvPlanningUnit = null;
    target.btnConfig = null;
    target.btnShowItems = null;
    target.rlProjectLinked = null;
    target.txtProjectLinked = null;
    target.icOpenExternal = null;
    target.llPlanningSections = null;
    target.rlAddPlanningSection = null;
    target.llPlanningHeader = null;
  }
}
