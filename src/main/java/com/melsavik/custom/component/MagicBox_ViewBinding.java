/*
 * Looks up six required views of a MagicBox by id in a source view and assigns them to its fields,
 * throwing if any is missing or of the wrong type; unbind() sets those fields back to null.
 */
package com.melsavik.custom.component;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.grid.GridColumnValueView;

public class MagicBox_ViewBinding implements Unbinder {
  private MagicBox target;

  public MagicBox_ViewBinding(MagicBox target) {
    // The MagicBox itself is the view searched, so every id must lie inside its own hierarchy.
    this(target, target);
  }

  public MagicBox_ViewBinding(MagicBox target, View source) {
    this.target = target;

    target.btnConfig = Utils.findRequiredViewAsType(source, R.id.btn_config, "field 'btnConfig'", ImageView.class);
    target.btnClose = Utils.findRequiredViewAsType(source, R.id.btn_close, "field 'btnClose'", ImageView.class);
    target.columnValueCellView = Utils.findRequiredViewAsType(source, R.id.grid_column_value, "field 'columnValueCellView'", GridColumnValueView.class);
    target.viewFragment = Utils.findRequiredViewAsType(source, R.id.fragment, "field 'viewFragment'", ViewGroup.class);
    target.magicBoxContainer = Utils.findRequiredViewAsType(source, R.id.magic_box_container, "field 'magicBoxContainer'", ViewGroup.class);
    target.rlTriangle = Utils.findRequiredViewAsType(source, R.id.rl_triangle, "field 'rlTriangle'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    MagicBox target = this.target;
    // Unbinding works once; a second call throws because target has already been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnConfig = null;
    target.btnClose = null;
    target.columnValueCellView = null;
    target.viewFragment = null;
    target.magicBoxContainer = null;
    target.rlTriangle = null;
  }
}
