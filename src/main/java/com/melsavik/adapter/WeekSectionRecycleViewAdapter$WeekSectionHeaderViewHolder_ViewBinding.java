/*
 * Wires a week-section header holder to its inflated row by looking up its title view by id.
 * unbind() releases that reference and may run only once.
 */
package com.melsavik.adapter;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class WeekSectionRecycleViewAdapter$WeekSectionHeaderViewHolder_ViewBinding implements Unbinder {
  private WeekSectionRecycleViewAdapter.WeekSectionHeaderViewHolder target;

  public WeekSectionRecycleViewAdapter$WeekSectionHeaderViewHolder_ViewBinding(WeekSectionRecycleViewAdapter.WeekSectionHeaderViewHolder target,
      View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.list_header_title, "field 'txtTitle'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    WeekSectionRecycleViewAdapter.WeekSectionHeaderViewHolder target = this.target;
    // A second unbind() finds the target already cleared and throws rather than silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
  }
}
