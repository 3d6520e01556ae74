/*
 * Generated ButterKnife binding for ShareStructureCodeDlgFragment. The constructor looks up each
 * annotated id in the inflated view and assigns it to the matching field, and
 * Utils.findRequiredViewAsType throws if a view is missing or has the wrong type. unbind hands the
 * fields back to null.
 */
package com.melsavik.dialog.share;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ShareStructureCodeDlgFragment_ViewBinding implements Unbinder {
  private ShareStructureCodeDlgFragment target;

  public ShareStructureCodeDlgFragment_ViewBinding(ShareStructureCodeDlgFragment target,
      View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'txtTitle'", TypefaceTextView.class);
    target.txtOk = Utils.findRequiredViewAsType(source, R.id.txt_ok, "field 'txtOk'", TypefaceTextView.class);
    target.txtCancel = Utils.findRequiredViewAsType(source, R.id.txt_cancel, "field 'txtCancel'", TypefaceTextView.class);
    target.txtCode = Utils.findRequiredViewAsType(source, R.id.txt_code, "field 'txtCode'", TypefaceTextView.class);
    target.btnCopy = Utils.findRequiredViewAsType(source, R.id.btn_copy_code, "field 'btnCopy'", Button.class);
    target.btnSend = Utils.findRequiredViewAsType(source, R.id.btn_send, "field 'btnSend'", TypefaceTextView.class);
    target.txtCodeTitle = Utils.findRequiredViewAsType(source, R.id.tv_code_title, "field 'txtCodeTitle'", TypefaceTextView.class);
  }

  @Override
  public void unbind() {
    ShareStructureCodeDlgFragment target = this.target;
    // The target is cleared before the fields, so a second unbind call hits this check and throws
    // instead of running silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
    target.txtOk = null;
    target.txtCancel = null;
    target.txtCode = null;
    target.btnCopy = null;
    target.btnSend = null;
    target.txtCodeTitle = null;
  }
}
