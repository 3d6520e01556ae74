/*
 * Binds the single title view of a PlanningSectionActivitySubitemView and releases it on unbind,
 * which may run only once before it throws.
 */
package com.melsavik.widgets;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningSectionActivitySubitemView_ViewBinding implements Unbinder {
  private PlanningSectionActivitySubitemView target;

  @UiThread
  public PlanningSectionActivitySubitemView_ViewBinding(PlanningSectionActivitySubitemView target) {
    this(target, target);
  }

  @UiThread
  public PlanningSectionActivitySubitemView_ViewBinding(PlanningSectionActivitySubitemView target,
                                                        View source) {
    this.target = target;

    // Throws if tv_title is missing from source or is not a TypefaceTextView.
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TypefaceTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlanningSectionActivitySubitemView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that a second unbind fails the null check.
    this.target = null;

    target.tvTitle = null;
  }
}
