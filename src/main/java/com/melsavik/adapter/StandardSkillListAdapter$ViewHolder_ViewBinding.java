/*
 * Binds the default item row's description, color strip, checkbox, weight container and weight
 * field to a ViewHolder, and nulls them on unbind. Lookups go through ButterKnife's Utils, which
 * fail when a view id is missing or of the wrong type; the holder's id and position are set by the
 * adapter, not here. unbind clears the stored holder first, so a second call throws
 * IllegalStateException.
 */
package com.melsavik.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillListAdapter$ViewHolder_ViewBinding implements Unbinder {
  private StandardSkillListAdapter.ViewHolder target;

  public StandardSkillListAdapter$ViewHolder_ViewBinding(StandardSkillListAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.description = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'description'", TypefaceTextView.class);
    target.viewColor = Utils.findRequiredView(source, R.id.view_group_color, "field 'viewColor'");
    target.cbSelected = Utils.findRequiredViewAsType(source, R.id.cb_selected, "field 'cbSelected'", CheckBox.class);
    target.llEditWeigth = Utils.findRequiredViewAsType(source, R.id.ll_standard_skill_weigth, "field 'llEditWeigth'", LinearLayout.class);
    target.etWeight = Utils.findRequiredViewAsType(source, R.id.et_standard_skill_weigth, "field 'etWeight'", EditText.class);
  }

  @Override
  public void unbind() {
    StandardSkillListAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.description = null;
    target.viewColor = null;
    target.cbSelected = null;
    target.llEditWeigth = null;
    target.etWeight = null;
  }
}
