/*
 * Connects an AssociatedColumnsStandardSkillAdapter.ViewHolder to the title and weight views of
 * one inflated row, and later detaches them. The constructor fills both holder fields from the row
 * by id. unbind clears them and can run only once for each binding.
 */
package com.melsavik.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class AssociatedColumnsStandardSkillAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AssociatedColumnsStandardSkillAdapter.ViewHolder target;

  /**
   * Each lookup casts the found view to the field's declared type. A required view that is missing
   * from the row makes binding fail here, before the adapter can write to the holder.
   */
  public AssociatedColumnsStandardSkillAdapter$ViewHolder_ViewBinding(AssociatedColumnsStandardSkillAdapter.ViewHolder target,
      View source) {
    this.target = target;

    target.txtColumnTitle = Utils.findRequiredViewAsType(source, R.id.txt_associated_column_title, "field 'txtColumnTitle'", TypefaceTextView.class);
    target.txtWeight = Utils.findRequiredViewAsType(source, R.id.et_column_standard_skill_weight, "field 'txtWeight'", TextView.class);
  }

  @Override
  public void unbind() {
    AssociatedColumnsStandardSkillAdapter.ViewHolder target = this.target;
    // A second call finds target already null and throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtColumnTitle = null;
    target.txtWeight = null;
  }
}
