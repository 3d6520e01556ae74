/*
 * Links PlanningAlertDialog's eight view fields to views found by id under source when the binding
 * is built, and sets them back to null in unbind. A binding can be unbound only once, and dropping
 * the target reference stops the binding from holding on to the dialog.
 */
package com.melsavik.custom;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import butterknife.Unbinder;
import butterknife.internal.Utils;
import com.melsavik.additio.R;

/**
 * Binds the annotated views of PlanningAlertDialog from the inflated layout. Each lookup throws if the view
 * is missing or has another type.
 */
public class PlanningAlertDialog_ViewBinding implements Unbinder {
  private PlanningAlertDialog target;

  public PlanningAlertDialog_ViewBinding(PlanningAlertDialog target, View source) {
    this.target = target;

    // The quoted field name is used in the exception message when the lookup fails.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'tvTitle'", TypefaceTextView.class);
    target.btnPositive = Utils.findRequiredViewAsType(source, R.id.btnPositive, "field 'btnPositive'", Button.class);
    target.btnNegative = Utils.findRequiredViewAsType(source, R.id.btnNegative, "field 'btnNegative'", Button.class);
    target.imgNegative = Utils.findRequiredViewAsType(source, R.id.imgNegative, "field 'imgNegative'", ScaledImageView.class);
    target.imgPositive = Utils.findRequiredViewAsType(source, R.id.imgPositive, "field 'imgPositive'", ScaledImageView.class);
    target.btnCancel = Utils.findRequiredViewAsType(source, R.id.btnCancel, "field 'btnCancel'", Button.class);
    target.llNegative = Utils.findRequiredViewAsType(source, R.id.llNegative, "field 'llNegative'", LinearLayout.class);
    target.llPositive = Utils.findRequiredViewAsType(source, R.id.llPositive, "field 'llPositive'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    PlanningAlertDialog target = this.target;
    // Since the first call nulls target, a second unbind throws rather than passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // From here on the dialog's view fields are null, so code that still uses them after unbind
    // gets a NullPointerException.
    target.tvTitle = null;
    target.btnPositive = null;
    target.btnNegative = null;
    target.imgNegative = null;
    target.imgPositive = null;
    target.btnCancel = null;
    target.llNegative = null;
    target.llPositive = null;
  }
}
