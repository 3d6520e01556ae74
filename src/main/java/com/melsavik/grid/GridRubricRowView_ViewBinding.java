/*
 * Connects GridRubricRowView's annotated fields to the views of its inflated layout and later
 * releases them. The constructor looks each id up in the source view and assigns the result into
 * the row's fields; unbind clears them again.
 */
package com.melsavik.grid;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class GridRubricRowView_ViewBinding implements Unbinder {
  private GridRubricRowView target;

  public GridRubricRowView_ViewBinding(GridRubricRowView target) {
    this(target, target);
  }

  /**
   * Each lookup throws if the id is absent from source or, for the typed ones, has the wrong
   * class, so a layout mismatch fails here at construction.
   */
  public GridRubricRowView_ViewBinding(GridRubricRowView target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_grid_rubric_row_title, "field 'tvTitle'", TypefaceTextView.class);
    target.tvText = Utils.findRequiredViewAsType(source, R.id.tv_grid_rubric_row_text, "field 'tvText'", TypefaceTextView.class);
    target.tvMark = Utils.findRequiredViewAsType(source, R.id.tv_grid_rubric_row_mark, "field 'tvMark'", TypefaceTextView.class);
    target.tvSkills = Utils.findRequiredViewAsType(source, R.id.tv_grid_rubric_row_skills, "field 'tvSkills'", TypefaceTextView.class);
    target.tvStandards = Utils.findRequiredViewAsType(source, R.id.tv_grid_rubric_row_standards, "field 'tvStandards'", TypefaceTextView.class);
    target.scrollText = Utils.findRequiredView(source, R.id.scroll_grid_rubric_row, "field 'scrollText'");
  }

  @Override
  public void unbind() {
    GridRubricRowView target = this.target;
    // A second unbind throws because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvTitle = null;
    target.tvText = null;
    target.tvMark = null;
    target.tvSkills = null;
    target.tvStandards = null;
    target.scrollText = null;
  }
}
