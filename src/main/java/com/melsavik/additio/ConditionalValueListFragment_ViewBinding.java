/*
 * Butter Knife binder that sets fragmentContainer from the inflated view, failing if that view is
 * missing, and clears the field again on unbind.
 */
package com.melsavik.additio;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ConditionalValueListFragment_ViewBinding implements Unbinder {
  private ConditionalValueListFragment target;

  public ConditionalValueListFragment_ViewBinding(ConditionalValueListFragment target, View source) {
    this.target = target;

    target.fragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'fragmentContainer'", RelativeLayout.class);
  }

  @Override
  public void unbind() {
    ConditionalValueListFragment target = this.target;
    // A second unbind throws, because the first one set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.fragmentContainer = null;
  }
}
