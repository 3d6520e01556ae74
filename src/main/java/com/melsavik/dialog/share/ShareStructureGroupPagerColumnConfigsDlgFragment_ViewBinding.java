/*
 * ButterKnife binding that fills the fragment's four @BindView fields from the inflated root view
 * and clears them again on unbind. Utils.findRequiredViewAsType throws if an id is absent from the
 * layout or the view has another type.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ShareStructureGroupPagerColumnConfigsDlgFragment_ViewBinding implements Unbinder {
  /**
   * Held until unbind; null marks the bindings as cleared.
   */
  private ShareStructureGroupPagerColumnConfigsDlgFragment target;

  public ShareStructureGroupPagerColumnConfigsDlgFragment_ViewBinding(
      ShareStructureGroupPagerColumnConfigsDlgFragment target, View source) {
    this.target = target;

    // The column list uses the lv_tabs id, the same id the tabs page layout binds.
    target.mColumnConfigListView = Utils.findRequiredViewAsType(source, R.id.lv_tabs, "field 'mColumnConfigListView'", ListView.class);
    target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'mCbSelectAll'", CheckBox.class);
    target.mTxtNoColumnConfigs = Utils.findRequiredViewAsType(source, R.id.txt_no_tabs, "field 'mTxtNoColumnConfigs'", TypefaceTextView.class);
    target.mTxtSelectAll = Utils.findRequiredViewAsType(source, R.id.txt_select_all, "field 'mTxtSelectAll'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    ShareStructureGroupPagerColumnConfigsDlgFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are nulled.
    this.target = null;

    target.mColumnConfigListView = null;
    target.mCbSelectAll = null;
    target.mTxtNoColumnConfigs = null;
    target.mTxtSelectAll = null;
  }
}
