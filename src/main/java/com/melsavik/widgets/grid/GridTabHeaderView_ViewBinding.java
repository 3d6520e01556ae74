/*
 * Binds the two header containers of a GridTabHeaderView by looking each id up as a required view
 * of its type in a source view and assigning it to the target's field. unbind nulls both fields
 * and the target reference, and a second call throws IllegalStateException.
 */
package com.melsavik.widgets.grid;

import android.view.View;
import android.widget.GridLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class GridTabHeaderView_ViewBinding implements Unbinder {
  private GridTabHeaderView target;

  public GridTabHeaderView_ViewBinding(GridTabHeaderView target) {
    // With a single argument, the target view itself is the source searched for the ids.
    this(target, target);
  }

  public GridTabHeaderView_ViewBinding(GridTabHeaderView target, View source) {
    this.target = target;

    target.llColumnConfigHeader = Utils.findRequiredViewAsType(source, R.id.ll_column_config_header, "field 'llColumnConfigHeader'", LinearLayout.class);
    target.gridStandardSkills = Utils.findRequiredViewAsType(source, R.id.grid_standard_skills, "field 'gridStandardSkills'", GridLayout.class);
  }

  @Override
  public void unbind() {
    GridTabHeaderView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llColumnConfigHeader = null;
    target.gridStandardSkills = null;
  }
}
