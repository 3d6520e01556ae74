/*
 * Connects LoginDlgFragment's three annotated view fields to views in the inflated layout and
 * clears them again. The constructor finds each view by id in source, failing with the field's
 * name if a view is absent. It also casts the social-login row to LinearLayout.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;

public class LoginDlgFragment_ViewBinding implements Unbinder {
  private LoginDlgFragment target;

  @UiThread
  public LoginDlgFragment_ViewBinding(LoginDlgFragment target, View source) {
    this.target = target;

    target.btnLoginGoogle = Utils.findRequiredView(source, R.id.btn_login_google, "field 'btnLoginGoogle'");
    target.btnLoginMicrosoft = Utils.findRequiredView(source, R.id.btn_login_microsoft, "field 'btnLoginMicrosoft'");
    target.llSocialLogins = Utils.findRequiredViewAsType(source, R.id.ll_social_logins, "field 'llSocialLogins'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginDlgFragment target = this.target;
    // target is nulled before the fields are cleared, so a second unbind throws
    // IllegalStateException instead of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.btnLoginGoogle = null;
    target.btnLoginMicrosoft = null;
    target.llSocialLogins = null;
  }
}
