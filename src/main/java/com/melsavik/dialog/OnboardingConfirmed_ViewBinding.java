/*
 * Connects the two OnboardingConfirmed view fields to views in the inflated layout and clears them
 * again. The constructor looks up each id and fails if a view is missing or has the wrong type;
 * unbind sets the fields to null and throws if called a second time.
 */
package com.melsavik.dialog;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class OnboardingConfirmed_ViewBinding implements Unbinder {
  private OnboardingConfirmed target;

  public OnboardingConfirmed_ViewBinding(OnboardingConfirmed target, View source) {
    this.target = target;

    target.txtModifySettings = Utils.findRequiredViewAsType(source, R.id.tv_onboarding_confirmed_text, "field 'txtModifySettings'", TypefaceTextView.class);
    target.btnStart = Utils.findRequiredViewAsType(source, R.id.btn_onboarding_confirmed_start, "field 'btnStart'", Button.class);
  }

  @Override
  public void unbind() {
    OnboardingConfirmed target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtModifySettings = null;
    target.btnStart = null;
  }
}
