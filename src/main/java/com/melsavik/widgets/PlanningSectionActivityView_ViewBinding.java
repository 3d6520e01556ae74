/*
 * Binds the title text and the exercise icon of a PlanningSectionActivityView, looking them up in
 * source or in the view itself, and nulls both on unbind, which throws if called twice.
 */
package com.melsavik.widgets;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.melsavik.additio.R;
import com.melsavik.custom.TypefaceTextView;

public class PlanningSectionActivityView_ViewBinding implements Unbinder {
  private PlanningSectionActivityView target;

  @UiThread
  public PlanningSectionActivityView_ViewBinding(PlanningSectionActivityView target) {
    this(target, target);
  }

  @UiThread
  public PlanningSectionActivityView_ViewBinding(PlanningSectionActivityView target, View source) {
    this.target = target;

    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'tvTitle'", TypefaceTextView.class);
    // Both views are required; the view's constructor relies on ivDidacticProgram being set here
    // before it applies the group color.
    target.ivDidacticProgram = Utils.findRequiredViewAsType(source, R.id.iv_didacticProgram, "field 'ivDidacticProgram'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PlanningSectionActivityView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that a repeated unbind fails the null check.
    this.target = null;

    target.tvTitle = null;
    target.ivDidacticProgram = null;
  }
}
