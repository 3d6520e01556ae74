/*
 * Binds a section header view holder to its layout: the constructor finds the title text view in
 * the source view and stores it on the holder, and unbind clears it again.
 */
package com.melsavik.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class SettingsSectionListAdapter$SettingsSectionHeaderViewHolder_ViewBinding implements Unbinder {
  private SettingsSectionListAdapter.SettingsSectionHeaderViewHolder target;

  public SettingsSectionListAdapter$SettingsSectionHeaderViewHolder_ViewBinding(
      SettingsSectionListAdapter.SettingsSectionHeaderViewHolder target, View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.list_header_title, "field 'txtTitle'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    SettingsSectionListAdapter.SettingsSectionHeaderViewHolder target = this.target;
    // A second unbind call throws because the first one already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
  }
}
