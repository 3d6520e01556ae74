/*
 * Connects ImportInfoDlgFragment's annotated view fields to the views of an inflated layout and
 * clears them again. The constructor looks up each id in the source view and assigns the result to
 * the fragment. unbind nulls every field and releases the fragment, so each binding can be unbound
 * only once.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class ImportInfoDlgFragment_ViewBinding implements Unbinder {
  private ImportInfoDlgFragment target;

  @UiThread
  public ImportInfoDlgFragment_ViewBinding(ImportInfoDlgFragment target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent or the view has another type, naming the field in the
    // message.
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TextView.class);
    target.tvImportInfo = Utils.findRequiredViewAsType(source, R.id.tv_import_info, "field 'tvImportInfo'", TextView.class);
    target.btnMoreInfo = Utils.findRequiredViewAsType(source, R.id.btn_more_info, "field 'btnMoreInfo'", Button.class);
    target.cbBoxNoShowMore = Utils.findRequiredViewAsType(source, R.id.cb_no_show_more, "field 'cbBoxNoShowMore'", CheckBox.class);
    target.lblCheckboxNoShowMore = Utils.findRequiredViewAsType(source, R.id.lbl_checkbox_no_show_more, "field 'lblCheckboxNoShowMore'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImportInfoDlgFragment target = this.target;
    // A second unbind call fails here because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtCancel = null;
    target.tvImportInfo = null;
    target.btnMoreInfo = null;
    target.cbBoxNoShowMore = null;
    target.lblCheckboxNoShowMore = null;
  }
}
