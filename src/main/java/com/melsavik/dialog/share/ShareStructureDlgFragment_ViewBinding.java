/*
 * Binds the share dialog's header, footer, form and share-with-school views from an inflated view
 * tree into the fields of a ShareStructureDlgFragment, and clears those same fields on unbind. The
 * constructor must run after a layout containing every listed id has been inflated, because each
 * lookup is required. A binding can be unbound only once, and subclasses chain both steps for
 * their own fields.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.FloatLabeledEditText;
import com.melsavik.custom.TypefaceTextView;

public class ShareStructureDlgFragment_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind; unbind sets it to null so that a second call can be
   * detected.
   */
  private ShareStructureDlgFragment target;

  /**
   * Each lookup uses ButterKnife's required-view helper, which throws an IllegalStateException
   * naming the quoted field if the id is absent from source or the view has another class. A
   * layout missing any of these sixteen ids therefore fails here rather than later with a null
   * field.
   */
  public ShareStructureDlgFragment_ViewBinding(ShareStructureDlgFragment target, View source) {
    this.target = target;

    target.vHeaderDefault = Utils.findRequiredViewAsType(source, R.id.share_structure_header_default, "field 'vHeaderDefault'", ViewGroup.class);
    target.vHeaderBack = Utils.findRequiredViewAsType(source, R.id.share_structure_header_back, "field 'vHeaderBack'", ViewGroup.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.ll_back, "field 'btnBack'", ViewGroup.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'tvTitle'", TypefaceTextView.class);
    target.tvTitleBack = Utils.findRequiredViewAsType(source, R.id.txt_title_back, "field 'tvTitleBack'", TypefaceTextView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'btnCancel'", TypefaceTextView.class);
    target.btnOk = Utils.findRequiredViewAsType(source, R.id.txt_ok, "field 'btnOk'", TypefaceTextView.class);
    target.llShareStructureForm = Utils.findRequiredViewAsType(source, R.id.ll_share_structure_form, "field 'llShareStructureForm'", ViewGroup.class);
    target.txtWarningSelect = Utils.findRequiredViewAsType(source, R.id.txt_warning_select, "field 'txtWarningSelect'", TypefaceTextView.class);
    target.txtWarningUnselect = Utils.findRequiredViewAsType(source, R.id.txt_warning_unselect, "field 'txtWarningUnselect'", TypefaceTextView.class);
    target.editName = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'editName'", FloatLabeledEditText.class);
    target.editDescription = Utils.findRequiredViewAsType(source, R.id.edit_description, "field 'editDescription'", FloatLabeledEditText.class);
    target.llShareWithSchool = Utils.findRequiredViewAsType(source, R.id.ll_share_with_school, "field 'llShareWithSchool'", LinearLayout.class);
    target.tvShareWithSchool = Utils.findRequiredViewAsType(source, R.id.txt_share_with_school, "field 'tvShareWithSchool'", TypefaceTextView.class);
    target.chckShareWithSchool = Utils.findRequiredViewAsType(source, R.id.chck_share_with_school, "field 'chckShareWithSchool'", CheckBox.class);
    target.vSharedFooter = Utils.findRequiredViewAsType(source, R.id.share_structure_footer, "field 'vSharedFooter'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    ShareStructureDlgFragment target = this.target;
    // Guards against a second unbind; the local copy keeps the target reachable for the nulling
    // below after the field itself is cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulls every field the constructor set, so the fragment stops holding views from a hierarchy
    // that is being destroyed.
    target.vHeaderDefault = null;
    target.vHeaderBack = null;
    target.btnBack = null;
    target.tvTitle = null;
    target.tvTitleBack = null;
    target.btnCancel = null;
    target.btnOk = null;
    target.llShareStructureForm = null;
    target.txtWarningSelect = null;
    target.txtWarningUnselect = null;
    target.editName = null;
    target.editDescription = null;
    target.llShareWithSchool = null;
    target.tvShareWithSchool = null;
    target.chckShareWithSchool = null;
    target.vSharedFooter = null;
  }
}
