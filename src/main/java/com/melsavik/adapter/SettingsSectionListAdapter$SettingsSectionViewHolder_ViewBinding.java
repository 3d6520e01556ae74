/*
 * Binds an item row view holder to its layout: the constructor looks up the description, label,
 * caret image and switch in the source view and stores them on the holder, failing if any of them
 * is missing or of another type, and unbind clears all four again.
 */
package com.melsavik.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class SettingsSectionListAdapter$SettingsSectionViewHolder_ViewBinding implements Unbinder {
  private SettingsSectionListAdapter.SettingsSectionViewHolder target;

  public SettingsSectionListAdapter$SettingsSectionViewHolder_ViewBinding(
      SettingsSectionListAdapter.SettingsSectionViewHolder target, View source) {
    this.target = target;

    target.description = Utils.findRequiredViewAsType(source, R.id.txt_description, "field 'description'", TypefaceTextView.class);
    target.label = Utils.findRequiredViewAsType(source, R.id.txt_label, "field 'label'", TypefaceTextView.class);
    target.imgCaret = Utils.findRequiredViewAsType(source, R.id.img_caret, "field 'imgCaret'", ImageView.class);
    target.swActive = Utils.findRequiredViewAsType(source, R.id.sw_active, "field 'swActive'", Switch.class);
  }

  @Override
  public void unbind() {
    SettingsSectionListAdapter.SettingsSectionViewHolder target = this.target;
    // Unbind may run once per binding; a repeat call finds target null and throws rather than
    // clearing the fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.description = null;
    target.label = null;
    target.imgCaret = null;
    target.swActive = null;
  }
}
