/*
 * Attaches an AssociatedColumnsStandardSkillConfigAdapter.ViewHolder to the views of one
 * configuration row: the frame, description, color swatch, checkbox, weight container and weight
 * field. The constructor fills each holder field by id and casts it to the declared type. unbind
 * drops the target and nulls the same fields, so the holder no longer keeps the row's views.
 */
package com.melsavik.adapter;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class AssociatedColumnsStandardSkillConfigAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AssociatedColumnsStandardSkillConfigAdapter.ViewHolder target;

  public AssociatedColumnsStandardSkillConfigAdapter$ViewHolder_ViewBinding(AssociatedColumnsStandardSkillConfigAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.itemLayout = Utils.findRequiredViewAsType(source, R.id.list_item_frame_layout, "field 'itemLayout'", FrameLayout.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'description'", TypefaceTextView.class);
    // viewColor is declared as a plain View, so it is looked up without a type cast.
    target.viewColor = Utils.findRequiredView(source, R.id.view_group_color, "field 'viewColor'");
    target.cbSelected = Utils.findRequiredViewAsType(source, R.id.cb_selected, "field 'cbSelected'", CheckBox.class);
    target.llEditWeigth = Utils.findRequiredViewAsType(source, R.id.ll_standard_skill_weigth, "field 'llEditWeigth'", LinearLayout.class);
    target.etWeight = Utils.findRequiredViewAsType(source, R.id.et_standard_skill_weigth, "field 'etWeight'", EditText.class);
  }

  @Override
  public void unbind() {
    AssociatedColumnsStandardSkillConfigAdapter.ViewHolder target = this.target;
    // Throws on a repeated call, because the first call has already nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemLayout = null;
    target.description = null;
    target.viewColor = null;
    target.cbSelected = null;
    target.llEditWeigth = null;
    target.etWeight = null;
  }
}
