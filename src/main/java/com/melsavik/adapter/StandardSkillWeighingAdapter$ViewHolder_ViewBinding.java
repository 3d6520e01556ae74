/*
 * Connects one weighing-row layout to a StandardSkillWeighingAdapter.ViewHolder by looking up each
 * child view in the inflated row and storing it in the holder's fields; unbind releases them
 * again.
 */
package com.melsavik.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.ExtendedEditText;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillWeighingAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StandardSkillWeighingAdapter.ViewHolder target;

  public StandardSkillWeighingAdapter$ViewHolder_ViewBinding(
      StandardSkillWeighingAdapter.ViewHolder target, View source) {
    this.target = target;

    // Utils.findRequiredViewAsType throws if the id is absent from the row layout or has another
    // view type, and the quoted field name goes into that error message.
    target.description = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'description'", TypefaceTextView.class);
    target.viewColor = Utils.findRequiredView(source, R.id.view_group_color, "field 'viewColor'");
    target.cbSelected = Utils.findRequiredViewAsType(source, R.id.cb_selected, "field 'cbSelected'", CheckBox.class);
    target.llEditWeighing = Utils.findRequiredViewAsType(source, R.id.ll_standard_skill_weighing, "field 'llEditWeighing'", LinearLayout.class);
    target.etWeighing = Utils.findRequiredViewAsType(source, R.id.et_standard_skill_weighing, "field 'etWeighing'", ExtendedEditText.class);
  }

  @Override
  public void unbind() {
    StandardSkillWeighingAdapter.ViewHolder target = this.target;
    // The target is nulled before the fields are cleared, so a second unbind call on the same
    // binder fails here instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.description = null;
    target.viewColor = null;
    target.cbSelected = null;
    target.llEditWeighing = null;
    target.etWeighing = null;
  }
}
