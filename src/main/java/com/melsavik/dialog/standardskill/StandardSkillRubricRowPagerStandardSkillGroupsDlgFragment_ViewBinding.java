/*
 * Copies the three views the fragment needs from the inflated layout into its fields, failing if
 * any id is missing or the view has the wrong type. unbind nulls those fields, and calling it a
 * second time throws IllegalStateException.
 */
package com.melsavik.dialog.standardskill;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment_ViewBinding implements Unbinder {
  private StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment target;

  public StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment_ViewBinding(
      StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment target, View source) {
    this.target = target;

    target.txtInfoLabel = Utils.findRequiredViewAsType(source, R.id.tv_standard_skill_selector_label, "field 'txtInfoLabel'", TypefaceTextView.class);
    target.txtNoItems = Utils.findRequiredViewAsType(source, R.id.txt_no_standard_skill_items, "field 'txtNoItems'", TypefaceTextView.class);
    target.folderListView = Utils.findRequiredViewAsType(source, R.id.rv_folder_list_items, "field 'folderListView'", RecyclerView.class);
  }

  @Override
  public void unbind() {
    StandardSkillRubricRowPagerStandardSkillGroupsDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before the fields are nulled, so a repeated call fails at the check
    // above.
    this.target = null;

    target.txtInfoLabel = null;
    target.txtNoItems = null;
    target.folderListView = null;
  }
}
