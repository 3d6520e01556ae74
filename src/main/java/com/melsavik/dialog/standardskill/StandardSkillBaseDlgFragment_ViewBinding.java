/*
 * Binds the base dialog's eight header, title and button fields from an inflated root view,
 * looking each up by id and type so a missing or mismatched view fails at bind time with the field
 * name in the message. unbind clears those fields to null and drops the target, so it works once
 * per binding; a second call throws IllegalStateException.
 */
package com.melsavik.dialog.standardskill;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillBaseDlgFragment_ViewBinding implements Unbinder {
  private StandardSkillBaseDlgFragment target;

  public StandardSkillBaseDlgFragment_ViewBinding(StandardSkillBaseDlgFragment target,
      View source) {
    // Kept so unbind can null the same fields later.
    this.target = target;

    target.vHeaderDefault = Utils.findRequiredViewAsType(source, R.id.standard_skill_header_default, "field 'vHeaderDefault'", ViewGroup.class);
    target.vHeaderBack = Utils.findRequiredViewAsType(source, R.id.standard_skill_header_back, "field 'vHeaderBack'", ViewGroup.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.ll_back, "field 'btnBack'", ViewGroup.class);
    target.txtTitleBack = Utils.findRequiredViewAsType(source, R.id.txt_title_back, "field 'txtTitleBack'", TypefaceTextView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.txtSave = Utils.findRequiredViewAsType(source, R.id.txt_save, "field 'txtSave'", TypefaceTextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
    target.txtInfoTarget = Utils.findRequiredViewAsType(source, R.id.tv_standard_skill_selector_info_target, "field 'txtInfoTarget'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    StandardSkillBaseDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is released before the fields are cleared, so any repeated call fails at the null
    // check above.
    this.target = null;

    target.vHeaderDefault = null;
    target.vHeaderBack = null;
    target.btnBack = null;
    target.txtTitleBack = null;
    target.txtTitle = null;
    target.txtSave = null;
    target.txtCancel = null;
    target.txtInfoTarget = null;
  }
}
