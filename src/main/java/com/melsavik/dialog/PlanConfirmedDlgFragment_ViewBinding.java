/*
 * Binds the plan-confirmed dialog's message text and return button to the fragment's fields by
 * view id; findRequiredViewAsType fails if a view is missing or has another type. unbind nulls
 * both fields and the stored target, so a second call throws IllegalStateException.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanConfirmedDlgFragment_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which is how a repeated unbind is detected.
   */
  private PlanConfirmedDlgFragment target;

  public PlanConfirmedDlgFragment_ViewBinding(PlanConfirmedDlgFragment target, View source) {
    this.target = target;

    target.txtMessage2 = Utils.findRequiredViewAsType(source, R.id.plan_confirmed_text_2, "field 'txtMessage2'", TypefaceTextView.class);
    target.btnReturn = Utils.findRequiredViewAsType(source, R.id.btn_return_app, "field 'btnReturn'", Button.class);
  }

  @Override
  public void unbind() {
    PlanConfirmedDlgFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtMessage2 = null;
    target.btnReturn = null;
  }
}
