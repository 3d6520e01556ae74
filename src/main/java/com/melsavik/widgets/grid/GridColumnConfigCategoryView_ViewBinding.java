/*
 * Connects the five @BindView fields of GridColumnConfigCategoryView to views in its inflated
 * layout and releases them again. Each id is looked up under source, the view itself when only the
 * target is given, and Utils.findRequiredViewAsType fails when a view is missing or of another
 * type. unbind nulls the same fields and throws if called a second time.
 */
package com.melsavik.widgets.grid;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class GridColumnConfigCategoryView_ViewBinding implements Unbinder {
  private GridColumnConfigCategoryView target;

  @UiThread
  public GridColumnConfigCategoryView_ViewBinding(GridColumnConfigCategoryView target) {
    this(target, target);
  }

  @UiThread
  public GridColumnConfigCategoryView_ViewBinding(GridColumnConfigCategoryView target, View source) {
    this.target = target;

    target.columnConfigCategoryHeader = Utils.findRequiredViewAsType(source, R.id.ll_column_config_category_header, "field 'columnConfigCategoryHeader'", ViewGroup.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TextView.class);
    target.gridColumnChildren = Utils.findRequiredViewAsType(source, R.id.grid_column_children, "field 'gridColumnChildren'", LinearLayout.class);
    target.viewColumnCategoryCell = Utils.findRequiredViewAsType(source, R.id.v_column_category_cell, "field 'viewColumnCategoryCell'", LinearLayout.class);
    target.ivAdd = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'ivAdd'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GridColumnConfigCategoryView target = this.target;
    // A null target marks bindings already cleared, so a second unbind throws rather than passing
    // silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.columnConfigCategoryHeader = null;
    target.tvTitle = null;
    target.gridColumnChildren = null;
    target.viewColumnCategoryCell = null;
    target.ivAdd = null;
  }
}
