/*
 * Looks up nine views of the configuration page by id and stores them in that fragment's fields,
 * then sets them back to null on unbind. The constructor does all the binding at once, so the
 * layout must already be inflated when it runs. Each instance can be unbound only once.
 */
package com.melsavik.dialog.tab;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

/**
 * Binds the annotated views of TabStandardSkillPagerConfigFragment from the inflated layout. Each lookup throws if the view
 * is missing or has another type.
 */
public class TabStandardSkillPagerConfigFragment_ViewBinding implements Unbinder {
  /**
   * The fragment whose fields are filled; set to null on unbind, which is how a repeated unbind is
   * detected.
   */
  private TabStandardSkillPagerConfigFragment target;

  public TabStandardSkillPagerConfigFragment_ViewBinding(TabStandardSkillPagerConfigFragment target, View source) {
    this.target = target;

    // The quoted field name only goes into the exception message, so a missing view is reported by
    // the fragment field it was meant for.
    target.txtNoItems = Utils.findRequiredViewAsType(source, R.id.txt_no_standard_skill_items, "field 'txtNoItems'", TypefaceTextView.class);
    target.lvStandardSkill = Utils.findRequiredViewAsType(source, R.id.lv_standard_skill, "field 'lvStandardSkill'", ListView.class);
    target.llBack = Utils.findRequiredViewAsType(source, R.id.ll_back, "field 'llBack'", ViewGroup.class);
    target.txtInfoLabel = Utils.findRequiredViewAsType(source, R.id.tv_standard_skill_selector_label, "field 'txtInfoLabel'", TypefaceTextView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TextView.class);
    target.llSelectAll = Utils.findRequiredViewAsType(source, R.id.ll_select_all, "field 'llSelectAll'", ViewGroup.class);
    target.mTxtSelectAll = Utils.findRequiredViewAsType(source, R.id.txt_select_all, "field 'mTxtSelectAll'", TypefaceTextView.class);
    target.mCbSelectAll = Utils.findRequiredViewAsType(source, R.id.cb_select_all, "field 'mCbSelectAll'", CheckBox.class);
    target.lblTotalPercent = Utils.findRequiredViewAsType(source, R.id.txt_weighing_total, "field 'lblTotalPercent'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    TabStandardSkillPagerConfigFragment target = this.target;
    // A second unbind of the same binding throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the fragment must not use these views.
    target.txtNoItems = null;
    target.lvStandardSkill = null;
    target.llBack = null;
    target.txtInfoLabel = null;
    target.txtTitle = null;
    target.llSelectAll = null;
    target.mTxtSelectAll = null;
    target.mCbSelectAll = null;
    target.lblTotalPercent = null;
  }
}
