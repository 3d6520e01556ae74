/*
 * Binds the seating plan dialog's views into a SeatingPlanDlgFragment with Butter Knife. The
 * constructor fills the column-selector and selected-column containers, the selected-column title
 * and the remove control from the given view. unbind clears them again and refuses to run a second
 * time.
 */
package com.melsavik.dialog;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class SeatingPlanDlgFragment_ViewBinding implements Unbinder {
  private SeatingPlanDlgFragment target;

  public SeatingPlanDlgFragment_ViewBinding(SeatingPlanDlgFragment target, View source) {
    this.target = target;

    target.rlColumnSelector = Utils.findRequiredViewAsType(source, R.id.layout_column_selector, "field 'rlColumnSelector'", ViewGroup.class);
    target.rlColumnSelected = Utils.findRequiredViewAsType(source, R.id.layout_column_selected, "field 'rlColumnSelected'", ViewGroup.class);
    target.tvTitleColumnSelected = Utils.findRequiredViewAsType(source, R.id.txt_title_column_selected, "field 'tvTitleColumnSelected'", TypefaceTextView.class);
    // Fetched as a plain View with no type cast, unlike the three lookups above; it must still
    // exist in source, or the constructor throws.
    target.flRemoveColumnSelected = Utils.findRequiredView(source, R.id.fl_remove_column_selected, "field 'flRemoveColumnSelected'");
  }

  @Override
  public void unbind() {
    SeatingPlanDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlColumnSelector = null;
    target.rlColumnSelected = null;
    target.tvTitleColumnSelected = null;
    target.flRemoveColumnSelected = null;
  }
}
