/*
 * Binds the column-configuration dialog's fields: the base binding runs first for the shared
 * header and buttons, then eighteen subclass views are looked up by id, covering two skill tabs
 * with their titles and underline views, the info and empty-list labels, two list views, two
 * select-all rows with text and checkbox, and the weight label. The two underline views are
 * fetched as plain View and the rest are cast to their field types; any missing id throws during
 * construction. unbind reverses this: subclass fields are cleared first, then the base binding
 * clears its own.
 */
package com.melsavik.dialog.standardskill;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillColumnConfigDlgFragment_ViewBinding extends StandardSkillBaseDlgFragment_ViewBinding {
  /**
   * Held separately from the base class's private target because it is typed to the subclass whose
   * extra fields it clears.
   */
  private StandardSkillColumnConfigDlgFragment target;

  public StandardSkillColumnConfigDlgFragment_ViewBinding(
      StandardSkillColumnConfigDlgFragment target, View source) {
    // Base fields are bound before the subclass fields, so a failure in the shared header stops
    // construction first.
    super(target, source);

    this.target = target;

    target.llSkillsTabs = Utils.findRequiredViewAsType(source, R.id.layout_skills_tabs, "field 'llSkillsTabs'", LinearLayout.class);
    target.llKeySkillsTab = Utils.findRequiredViewAsType(source, R.id.layout_key_skills, "field 'llKeySkillsTab'", LinearLayout.class);
    target.tvKeySkillsTabTitle = Utils.findRequiredViewAsType(source, R.id.txt_key_skills, "field 'tvKeySkillsTabTitle'", TextView.class);
    // Fetched without a type check since the field is a plain View.
    target.lineKeySkills = Utils.findRequiredView(source, R.id.line_key_skills, "field 'lineKeySkills'");
    target.llSpecificSkillsTab = Utils.findRequiredViewAsType(source, R.id.layout_specific_skills, "field 'llSpecificSkillsTab'", LinearLayout.class);
    target.tvSpecificSkillsTabTitle = Utils.findRequiredViewAsType(source, R.id.txt_specific_skills, "field 'tvSpecificSkillsTabTitle'", TextView.class);
    target.lineSpecificSkills = Utils.findRequiredView(source, R.id.line_specific_skills, "field 'lineSpecificSkills'");
    target.txtInfoLabel = Utils.findRequiredViewAsType(source, R.id.tv_standard_skill_selector_label, "field 'txtInfoLabel'", TypefaceTextView.class);
    target.txtNoItems = Utils.findRequiredViewAsType(source, R.id.txt_no_standard_skill_items, "field 'txtNoItems'", TypefaceTextView.class);
    target.lvStandardSkill = Utils.findRequiredViewAsType(source, R.id.lv_standard_skill, "field 'lvStandardSkill'", ListView.class);
    target.lvSpecificSkill = Utils.findRequiredViewAsType(source, R.id.lv_specific_skill, "field 'lvSpecificSkill'", ListView.class);
    target.llSelectAll = Utils.findRequiredViewAsType(source, R.id.ll_select_all, "field 'llSelectAll'", ViewGroup.class);
    target.mTxtSelectAll = Utils.findRequiredViewAsType(source, R.id.txt_select_all, "field 'mTxtSelectAll'", TypefaceTextView.class);
    target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'mCbSelectAll'", CheckBox.class);
    target.llSelectAllSpecific = Utils.findRequiredViewAsType(source, R.id.ll_select_all_specific, "field 'llSelectAllSpecific'", ViewGroup.class);
    target.mTxtSelectAllSpecific = Utils.findRequiredViewAsType(source, R.id.txt_select_all_specific, "field 'mTxtSelectAllSpecific'", TypefaceTextView.class);
    target.mCbSelectAllSpecific = Utils.findRequiredViewAsType(source, R.id.cb_select_all_specific, "field 'mCbSelectAllSpecific'", CheckBox.class);
    target.mTxtWeightLabel = Utils.findRequiredViewAsType(source, R.id.txt_standard_skill_weight, "field 'mTxtWeightLabel'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    StandardSkillColumnConfigDlgFragment target = this.target;
    // A repeated call throws here, before the base unbind is reached.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llSkillsTabs = null;
    target.llKeySkillsTab = null;
    target.tvKeySkillsTabTitle = null;
    target.lineKeySkills = null;
    target.llSpecificSkillsTab = null;
    target.tvSpecificSkillsTabTitle = null;
    target.lineSpecificSkills = null;
    target.txtInfoLabel = null;
    target.txtNoItems = null;
    target.lvStandardSkill = null;
    target.lvSpecificSkill = null;
    target.llSelectAll = null;
    target.mTxtSelectAll = null;
    target.mCbSelectAll = null;
    target.llSelectAllSpecific = null;
    target.mTxtSelectAllSpecific = null;
    target.mCbSelectAllSpecific = null;
    target.mTxtWeightLabel = null;

    // The base unbind runs last and clears the shared header and button fields with the same
    // once-only check.
    super.unbind();
  }
}
