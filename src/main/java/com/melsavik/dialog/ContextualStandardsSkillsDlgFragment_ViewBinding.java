/*
 * Binds the fragment's seven annotated view fields to views in the inflated layout and clears them
 * again on unbind. The constructor does every lookup at once and fails if an id is missing or a
 * view has the wrong type. unbind nulls each field and allows a single call.
 */
package com.melsavik.dialog;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ContextualStandardsSkillsDlgFragment_ViewBinding implements Unbinder {
  private ContextualStandardsSkillsDlgFragment target;

  public ContextualStandardsSkillsDlgFragment_ViewBinding(
      ContextualStandardsSkillsDlgFragment target, View source) {
    this.target = target;

    // The contextual menu is looked up as a plain View, so no type check is made for this field.
    target.vContextualMenu = Utils.findRequiredView(source, R.id.ll_contextual_menu, "field 'vContextualMenu'");
    target.vgTitle = Utils.findRequiredViewAsType(source, R.id.layout_title, "field 'vgTitle'", ViewGroup.class);
    target.tvDescription = Utils.findRequiredViewAsType(source, R.id.tv_description, "field 'tvDescription'", TypefaceTextView.class);
    target.rlRelatedColumns = Utils.findRequiredViewAsType(source, R.id.rl_related_columns, "field 'rlRelatedColumns'", RelativeLayout.class);
    target.lvAssociatedColumnConfigs = Utils.findRequiredViewAsType(source, R.id.lv_associated_columns, "field 'lvAssociatedColumnConfigs'", ListView.class);
    target.txtEditButton = Utils.findRequiredViewAsType(source, R.id.txt_edit, "field 'txtEditButton'", TypefaceTextView.class);
    target.txtEditWeightsButton = Utils.findRequiredViewAsType(source, R.id.txt_edit_weightings, "field 'txtEditWeightsButton'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    ContextualStandardsSkillsDlgFragment target = this.target;
    // A second call finds target already null and throws, so each binding is cleared at most once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vContextualMenu = null;
    target.vgTitle = null;
    target.tvDescription = null;
    target.rlRelatedColumns = null;
    target.lvAssociatedColumnConfigs = null;
    target.txtEditButton = null;
    target.txtEditWeightsButton = null;
  }
}
