/*
 * Connects each bound field of TabStandardSkillPagerEditorFragment to its view in the inflated
 * layout, looking each one up by id, and clears those fields again on unbind.
 * ButterKnife.bind(self, rootView) in the fragment's onCreateView runs this constructor.
 */
package com.melsavik.dialog.tab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class TabStandardSkillPagerEditorFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null marks the bindings as cleared.
   */
  private TabStandardSkillPagerEditorFragment target;

  public TabStandardSkillPagerEditorFragment_ViewBinding(
      TabStandardSkillPagerEditorFragment target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is missing from the layout or
    // the view has another type.
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TextView.class);
    target.lblTabStandardSkillEnable = Utils.findRequiredViewAsType(source, R.id.txt_tab_standardskill_average_enable_title, "field 'lblTabStandardSkillEnable'", TextView.class);
    target.chckTabStandardSkillEnable = Utils.findRequiredViewAsType(source, R.id.chck_tab_standardskill_average_enable, "field 'chckTabStandardSkillEnable'", CheckBox.class);
    target.lblTabStandardSkillRow = Utils.findRequiredViewAsType(source, R.id.txt_tab_standardskill_average_row_title, "field 'lblTabStandardSkillRow'", TextView.class);
    target.chckTabStandardSkillRow = Utils.findRequiredViewAsType(source, R.id.chck_tab_standardskill_average_row, "field 'chckTabStandardSkillRow'", CheckBox.class);
    target.lblTabStandardSkillConditionalColors = Utils.findRequiredViewAsType(source, R.id.txt_tab_standardskill_conditional_colors_title, "field 'lblTabStandardSkillConditionalColors'", TextView.class);
    target.chckTabStandardSkillConditionalColors = Utils.findRequiredViewAsType(source, R.id.chck_tab_standardskill_conditional_colors, "field 'chckTabStandardSkillConditionalColors'", CheckBox.class);
    target.lblTabStandardSkillConfig = Utils.findRequiredViewAsType(source, R.id.tv_tab_standardskill_average_config_title, "field 'lblTabStandardSkillConfig'", TextView.class);
    target.llTabStandardSkillConfig = Utils.findRequiredViewAsType(source, R.id.ll_tab_standardskill_average_config, "field 'llTabStandardSkillConfig'", ViewGroup.class);
    target.btnTabStandardSkillConfig = Utils.findRequiredViewAsType(source, R.id.tab_standardskill_average_config, "field 'btnTabStandardSkillConfig'", TextView.class);
    target.llTabStandardSkillTrimesterConfig = Utils.findRequiredViewAsType(source, R.id.ll_tab_standardskill_trimester_config, "field 'llTabStandardSkillTrimesterConfig'", ViewGroup.class);
    target.lblTabStandardSkillTrimesterConfig = Utils.findRequiredViewAsType(source, R.id.tv_tab_standardskill_trimester_config_title, "field 'lblTabStandardSkillTrimesterConfig'", TypefaceTextView.class);
    target.btnTabStandardSkillTrimesterConfig = Utils.findRequiredViewAsType(source, R.id.tab_standardskill_trimester_config, "field 'btnTabStandardSkillTrimesterConfig'", TextView.class);
    target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TextView.class);
    // The list keeps lookup order, iv_caret then iv_caret_trimester. Both lookups are required, so
    // it holds two views.
    target.ivArrows = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.iv_caret, "field 'ivArrows'", ImageView.class), 
        Utils.findRequiredViewAsType(source, R.id.iv_caret_trimester, "field 'ivArrows'", ImageView.class));
  }

  @Override
  public void unbind() {
    TabStandardSkillPagerEditorFragment target = this.target;
    // A second unbind throws instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After unbind every view field is null, so fragment code that touches the views must not run
    // after this point.
    target.txtTitle = null;
    target.lblTabStandardSkillEnable = null;
    target.chckTabStandardSkillEnable = null;
    target.lblTabStandardSkillRow = null;
    target.chckTabStandardSkillRow = null;
    target.lblTabStandardSkillConditionalColors = null;
    target.chckTabStandardSkillConditionalColors = null;
    target.lblTabStandardSkillConfig = null;
    target.llTabStandardSkillConfig = null;
    target.btnTabStandardSkillConfig = null;
    target.llTabStandardSkillTrimesterConfig = null;
    target.lblTabStandardSkillTrimesterConfig = null;
    target.btnTabStandardSkillTrimesterConfig = null;
    target.txtSave = null;
    target.txtCancel = null;
    target.ivArrows = null;
  }
}
