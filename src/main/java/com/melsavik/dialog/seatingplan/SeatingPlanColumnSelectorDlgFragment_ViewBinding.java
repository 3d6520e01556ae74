/*
 * Connects the fragment's seven @BindView fields to views in its inflated layout. The constructor
 * looks up each id in source and casts it to the field's type; a missing view fails at once with
 * the quoted field name in the message. unbind nulls every field and the target, and it may be
 * called only once.
 */
package com.melsavik.dialog.seatingplan;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class SeatingPlanColumnSelectorDlgFragment_ViewBinding implements Unbinder {
  private SeatingPlanColumnSelectorDlgFragment target;

  public SeatingPlanColumnSelectorDlgFragment_ViewBinding(SeatingPlanColumnSelectorDlgFragment target,
      View source) {
    this.target = target;

    // findRequiredViewAsType fails if the id is absent from the layout or the view is of another
    // type; the quoted text names the field in that error.
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btn_cancel, "field 'btnCancel'", TypefaceTextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'tvTitle'", TypefaceTextView.class);
    target.etTabs = Utils.findRequiredViewAsType(source, R.id.edit_tabs, "field 'etTabs'", EditText.class);
    target.txtNoColumns = Utils.findRequiredViewAsType(source, R.id.txt_no_columns, "field 'txtNoColumns'", TypefaceTextView.class);
    target.mColumnConfigListView = Utils.findRequiredViewAsType(source, R.id.lv_columns, "field 'mColumnConfigListView'", ListView.class);
    target.llAdd = Utils.findRequiredViewAsType(source, R.id.layout_add, "field 'llAdd'", ViewGroup.class);
    target.ivAdd = Utils.findRequiredViewAsType(source, R.id.iv_add, "field 'ivAdd'", ImageView.class);
  }

  @Override
  public void unbind() {
    SeatingPlanColumnSelectorDlgFragment target = this.target;
    // A second unbind call finds target already null and throws.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    // The target is cleared before the fields, so the bindings count as released even though the
    // fields are nulled afterwards.
    this.target = null;

    target.btnCancel = null;
    target.tvTitle = null;
    target.etTabs = null;
    target.txtNoColumns = null;
    target.mColumnConfigListView = null;
    target.llAdd = null;
    target.ivAdd = null;
  }
}
