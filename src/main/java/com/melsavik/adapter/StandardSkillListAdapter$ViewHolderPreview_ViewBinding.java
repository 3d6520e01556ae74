/*
 * Binds the preview row's views to the fields of a ViewHolderPreview and clears them again. The
 * constructor looks up each view by id in the inflated row and fails through ButterKnife's Utils
 * if one is missing or of the wrong type. unbind drops the stored holder and nulls the fields, so
 * it may run only once per binding, since a second call finds no holder and throws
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

public class StandardSkillListAdapter$ViewHolderPreview_ViewBinding implements Unbinder {
  private StandardSkillListAdapter.ViewHolderPreview target;

  public StandardSkillListAdapter$ViewHolderPreview_ViewBinding(
      StandardSkillListAdapter.ViewHolderPreview target, View source) {
    this.target = target;

    // The quoted string names the field in the error raised when the view is absent.
    target.description = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'description'", TypefaceTextView.class);
    target.viewColor = Utils.findRequiredView(source, R.id.view_group_color, "field 'viewColor'");
    target.cbSelected = Utils.findRequiredViewAsType(source, R.id.cb_selected, "field 'cbSelected'", CheckBox.class);
    target.llEditWeigth = Utils.findRequiredViewAsType(source, R.id.ll_standard_skill_weigth, "field 'llEditWeigth'", LinearLayout.class);
    target.etWeight = Utils.findRequiredViewAsType(source, R.id.et_standard_skill_weigth, "field 'etWeight'", EditText.class);
  }

  @Override
  public void unbind() {
    StandardSkillListAdapter.ViewHolderPreview target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the reference before the fields is what makes unbind one-shot.
    this.target = null;

    target.description = null;
    target.viewColor = null;
    target.cbSelected = null;
    target.llEditWeigth = null;
    target.etWeight = null;
  }
}
