/*
 * ButterKnife binding that assigns the tabs page's four @BindView fields from the inflated root
 * view and nulls them on unbind. Utils.findRequiredViewAsType throws if an id is missing or the
 * view has another type.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ShareStructureGroupPagerTabsDlgFragment_ViewBinding implements Unbinder {
  /**
   * Null after unbind, which marks the bindings as cleared.
   */
  private ShareStructureGroupPagerTabsDlgFragment target;

  public ShareStructureGroupPagerTabsDlgFragment_ViewBinding(
      ShareStructureGroupPagerTabsDlgFragment target, View source) {
    this.target = target;

    target.mTabListView = Utils.findRequiredViewAsType(source, R.id.lv_tabs, "field 'mTabListView'", ListView.class);
    target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'mCbSelectAll'", CheckBox.class);
    target.mTxtNoTabs = Utils.findRequiredViewAsType(source, R.id.txt_no_tabs, "field 'mTxtNoTabs'", TypefaceTextView.class);
    target.mTxtSelectAll = Utils.findRequiredViewAsType(source, R.id.txt_select_all, "field 'mTxtSelectAll'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    ShareStructureGroupPagerTabsDlgFragment target = this.target;
    // Unbinding twice throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target reference is dropped before its fields are nulled.
    this.target = null;

    target.mTabListView = null;
    target.mCbSelectAll = null;
    target.mTxtNoTabs = null;
    target.mTxtSelectAll = null;
  }
}
