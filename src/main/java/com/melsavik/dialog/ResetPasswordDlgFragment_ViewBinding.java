/*
 * A ButterKnife-style binder. Its constructor finds four views by id in the inflated layout and
 * assigns them to the fragment's package-private fields, and unbind sets those fields back to
 * null. findRequiredViewAsType throws if an id is missing or a view has a different type, so the
 * layout and the field types must agree.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class ResetPasswordDlgFragment_ViewBinding implements Unbinder {
  private ResetPasswordDlgFragment target;

  @UiThread
  public ResetPasswordDlgFragment_ViewBinding(ResetPasswordDlgFragment target, View source) {
    this.target = target;

    target.editPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'editPassword'", EditText.class);
    target.editRepeatPassword = Utils.findRequiredViewAsType(source, R.id.et_repeat_password, "field 'editRepeatPassword'", EditText.class);
    target.btnUpdatePassword = Utils.findRequiredViewAsType(source, R.id.btn_update_password, "field 'btnUpdatePassword'", Button.class);
    target.txtClose = Utils.findRequiredViewAsType(source, R.id.txt_close, "field 'txtClose'", TypefaceTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ResetPasswordDlgFragment target = this.target;
    // unbind works only once. target is cleared on the first call, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.editPassword = null;
    target.editRepeatPassword = null;
    target.btnUpdatePassword = null;
    target.txtClose = null;
  }
}
