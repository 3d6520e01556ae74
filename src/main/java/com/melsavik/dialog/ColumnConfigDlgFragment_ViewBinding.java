/*
 * Connects two container views of ColumnConfigDlgFragment to its fields through ButterKnife. The
 * constructor looks each one up by id and fails if a view is missing or is not a ViewGroup. unbind
 * sets both fields back to null and releases the target.
 */
package com.melsavik.dialog;

import android.view.View;
import android.view.ViewGroup;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class ColumnConfigDlgFragment_ViewBinding implements Unbinder {
  private ColumnConfigDlgFragment target;

  public ColumnConfigDlgFragment_ViewBinding(ColumnConfigDlgFragment target, View source) {
    this.target = target;

    target.llUseFormulaConditionalvalueContainer = Utils.findRequiredViewAsType(source, R.id.ll_use_formula_conditionalvalue_container, "field 'llUseFormulaConditionalvalueContainer'", ViewGroup.class);
    target.rlUseFormulaConditionalvalue = Utils.findRequiredViewAsType(source, R.id.rl_use_formula_conditionalvalue, "field 'rlUseFormulaConditionalvalue'", ViewGroup.class);
  }

  @Override
  public void unbind() {
    ColumnConfigDlgFragment target = this.target;
    // A second call to unbind throws instead of clearing the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.llUseFormulaConditionalvalueContainer = null;
    target.rlUseFormulaConditionalvalue = null;
  }
}
