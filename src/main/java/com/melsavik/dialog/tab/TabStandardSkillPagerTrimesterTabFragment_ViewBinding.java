/*
 * Binds the fragment's annotated view fields: the constructor looks up each of the six views by id
 * in the inflated root and assigns it, failing if a view is missing or of another type. unbind
 * drops the target reference and sets each of those fields back to null, so the fragment must not
 * use them afterwards.
 */
package com.melsavik.dialog.tab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class TabStandardSkillPagerTrimesterTabFragment_ViewBinding implements Unbinder {
  private TabStandardSkillPagerTrimesterTabFragment target;

  public TabStandardSkillPagerTrimesterTabFragment_ViewBinding(
      TabStandardSkillPagerTrimesterTabFragment target, View source) {
    this.target = target;

    target.mTabListView = Utils.findRequiredViewAsType(source, R.id.lv_tabs, "field 'mTabListView'", ListView.class);
    target.mTxtNoTabs = Utils.findRequiredViewAsType(source, R.id.txt_no_tabs, "field 'mTxtNoTabs'", TypefaceTextView.class);
    target.llSelectAll = Utils.findRequiredViewAsType(source, R.id.ll_select_all, "field 'llSelectAll'", ViewGroup.class);
    target.mTxtSelectAll = Utils.findRequiredViewAsType(source, R.id.txt_select_all, "field 'mTxtSelectAll'", TypefaceTextView.class);
    target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'mCbSelectAll'", CheckBox.class);
    target.btnBack = Utils.findRequiredViewAsType(source, R.id.ll_back, "field 'btnBack'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    TabStandardSkillPagerTrimesterTabFragment target = this.target;
    // A second unbind finds target already null and throws IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTabListView = null;
    target.mTxtNoTabs = null;
    target.llSelectAll = null;
    target.mTxtSelectAll = null;
    target.mCbSelectAll = null;
    target.btnBack = null;
  }
}
