/*
 * Fills and clears the fragment's two ButterKnife-bound views. The constructor finds layout_top
 * and iv_add in the source view and casts them, and findRequiredViewAsType throws if either view
 * is missing. unbind nulls both fields and drops the target, so a second call throws
 * IllegalStateException.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class FormulaFxDlgPagerColumnConfigs_ViewBinding implements Unbinder {
  private FormulaFxDlgPagerColumnConfigs target;

  public FormulaFxDlgPagerColumnConfigs_ViewBinding(FormulaFxDlgPagerColumnConfigs target,
      View source) {
    this.target = target;

    target.layoutTop = Utils.findRequiredViewAsType(source, R.id.layout_top, "field 'layoutTop'", LinearLayout.class);
    target.btnAddColumnConfigs = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'btnAddColumnConfigs'", ImageView.class);
  }

  @Override
  public void unbind() {
    FormulaFxDlgPagerColumnConfigs target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.layoutTop = null;
    target.btnAddColumnConfigs = null;
  }
}
